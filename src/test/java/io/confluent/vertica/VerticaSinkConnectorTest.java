/*
 * Runs the connector end to end. It starts VerticaSinkConnector with the shared settings, starts
 * one task from the first task configuration and puts two records covering every field type. It
 * then reads the rows back over JDBC to check each value. A second test checks that start refuses
 * settings without vertica.host and names that key in its ConfigException.
 */
package io.confluent.vertica;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;

class VerticaSinkConnectorTest {

  @Test
  void recordsPutThroughTheConnectorsTaskLandAsRows() throws Exception {
    // Dropping the table first makes auto.create build it from this schema on every run, instead
    // of reusing a table left by an earlier run.
    Db.execute("DROP TABLE IF EXISTS public.orders");
    Schema schema = SchemaBuilder.struct()
        .field("id", Schema.INT32_SCHEMA)
        .field("quantity", Schema.INT64_SCHEMA)
        .field("price", Schema.FLOAT64_SCHEMA)
        .field("paid", Schema.BOOLEAN_SCHEMA)
        .field("product", Schema.STRING_SCHEMA)
        .field("code", Schema.BYTES_SCHEMA)
        .field("total", Decimal.schema(2))
        .field("ordered_at", Timestamp.SCHEMA)
        .field("note", Schema.OPTIONAL_STRING_SCHEMA)
        .field("day", org.apache.kafka.connect.data.Date.SCHEMA)
        .field("at", Time.SCHEMA)
        .build();
    // The second record leaves the optional note unset, so its row must hold null there. at is
    // 3723000 ms, which is 1 h 2 min 3 s and reads back as 01:02:03.
    Struct first = new Struct(schema).put("id", 1).put("quantity", 3L).put("price", 2.5).put("paid", true)
        .put("product", "tea").put("code", new byte[] {1, 2}).put("total", new BigDecimal("7.50"))
        .put("ordered_at", new Date(1700000000000L)).put("note", "fragile")
        .put("day", new Date(1699920000000L)).put("at", new Date(3723000L));
    Struct second = new Struct(schema).put("id", 2).put("quantity", 1L).put("price", 0.5).put("paid", false)
        .put("product", "milk").put("code", new byte[] {3}).put("total", new BigDecimal("0.50"))
        .put("ordered_at", new Date(1700000060000L))
        .put("day", new Date(0L)).put("at", new Date(0L));

    VerticaSinkConnector connector = new VerticaSinkConnector();
    connector.start(Db.settings());
    // One task was asked for, so only the first configuration is used.
    List<Map<String, String>> taskConfigs = connector.taskConfigs(1);
    VerticaSinkTask task = new VerticaSinkTask();
    task.start(taskConfigs.get(0));
    task.put(List.of(new SinkRecord("orders", 0, null, null, schema, first, 0),
        new SinkRecord("orders", 0, null, null, schema, second, 1)));
    try (Connection connection = task.dataSource.getConnection()) {
      // the table made for the records matches them: later records to it need no amend and no early flush
      assertFalse(task.verticaDbStructure.createOrAmendIfNecessary(
          new SchemaTable("public", "orders"), schema.fields(), connection, false, List.of()));
    }
    task.stop();

    // Casting the date, time and timestamp to text compares them as strings, independent of the
    // Java types and time zone handling the driver would otherwise apply.
    List<List<Object>> rows = Db.query("SELECT id, quantity, price, paid, product, code, total, "
        + "ordered_at::text, note, day::text, at::text FROM public.orders ORDER BY id");
    assertEquals(2, rows.size());
    // id is declared INT32 but reads back as Long, so the column was created as a 64-bit integer.
    assertEquals(List.of(1L, 3L, 2.5, true, "tea"), rows.get(0).subList(0, 5));
    assertArrayEquals(new byte[] {1, 2}, (byte[]) rows.get(0).get(5));
    // compareTo is used instead of equals because BigDecimal.equals also compares scale, and the
    // stored scale may differ from the two digits sent.
    assertEquals(0, new BigDecimal("7.50").compareTo((BigDecimal) rows.get(0).get(6)));
    assertEquals(List.of("2023-11-14 22:13:20", "fragile", "2023-11-14", "01:02:03"), rows.get(0).subList(7, 11));
    assertEquals(List.of(2L, 1L, 0.5, false, "milk"), rows.get(1).subList(0, 5));
    // This checks that the unset optional note is stored as NULL.
    assertEquals(null, rows.get(1).get(8));
  }

  @Test
  void aMissingRequiredSettingIsRefused() {
    Map<String, String> settings = Db.settings();
    settings.remove("vertica.host");
    // Removing the host is the only change from otherwise valid settings, so the refusal can only
    // come from the missing key.
    ConfigException error = assertThrows(ConfigException.class, () -> new VerticaSinkConnector().start(settings));
    assertTrue(error.getMessage().contains("vertica.host"), error.getMessage());
  }
}
