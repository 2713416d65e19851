/*
 * Drives VerticaSinkTask directly through start, put and stop, then checks the resulting tables,
 * keys, rows and errors in the PostgreSQL database. It covers auto.evolve, auto.create, the kafka,
 * record_key and record_value key modes, delete.enabled, rejected records written to a table or to
 * files, compression, failures and timeouts, and the port setting. Each test starts a task through
 * start, which drops the named table and stops any earlier task first. The after-each hook stops
 * the task still running, so a failed assertion does not leave a task running into the next test.
 */
package io.confluent.vertica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the task writes as Kafka Connect drives it (start, put, stop), read back from the PostgreSQL stand-in. */
class VerticaSinkTaskTest {
  /**
   * Shared key and value schemas. record fills fields by position, so ID_PRODUCT's values must be
   * given as id first, then product.
   */
  private static final Schema PRODUCT = SchemaBuilder.struct().field("product", Schema.STRING_SCHEMA).build();
  private static final Schema ID_PRODUCT = SchemaBuilder.struct()
      .field("id", Schema.INT32_SCHEMA).field("product", Schema.STRING_SCHEMA).build();
  private static final Schema ID_KEY = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA).build();

  /**
   * Holds the task started last, so that the next start and the after-each hook can stop it.
   */
  private VerticaSinkTask task;

  @AfterEach
  void stopTask() {
    if (task != null) {
      task.stop();
    }
  }

  /**
   * The table name goes into the DROP statement as given, which is why a caller passes an already
   * quoted name when the table needs quotes.
   */
  private VerticaSinkTask start(String table, String... overrides) throws Exception {
    Db.execute("DROP TABLE IF EXISTS public." + table);
    stopTask();
    task = new VerticaSinkTask();
    task.start(Db.settings(overrides));
    return task;
  }

  /**
   * values must follow the schema's field order. A null schema gives a null value, which is a
   * tombstone. Every record goes to partition 0 at offset 42, which the kafka key mode test reads
   * back.
   */
  private static SinkRecord record(String topic, Schema keySchema, Object key, Schema schema, Object... values) {
    Struct value = null;
    if (schema != null) {
      value = new Struct(schema);
      for (int i = 0; i < values.length; i++) {
        value.put(schema.fields().get(i), values[i]);
      }
    }
    return new SinkRecord(topic, 0, keySchema, key, schema, value, 42);
  }

  /**
   * Looks up the key columns by table name alone, in key order, regardless of schema.
   */
  private static List<String> primaryKey(String table) throws Exception {
    return Db.query("SELECT column_name FROM information_schema.key_column_usage WHERE table_name = '"
        + table + "' ORDER BY ordinal_position").stream().map(row -> (String) row.get(0)).toList();
  }

  @Test
  void aNewOptionalFieldAddsAColumnOnlyWhenAutoEvolveIsOn() throws Exception {
    Schema withNote = SchemaBuilder.struct().field("product", Schema.STRING_SCHEMA)
        .field("note", Schema.OPTIONAL_STRING_SCHEMA).build();
    // The first record has no note and the second adds one. With auto.evolve, the note column is
    // added during the put and the first row holds null there.
    start("evolve", "auto.evolve", "true").put(List.of(record("evolve", null, null, PRODUCT, "tea"),
        record("evolve", null, null, withNote, "milk", "cold")));
    // Arrays.asList is used because List.of rejects null elements.
    assertEquals(List.of(Arrays.asList("tea", null), List.of("milk", "cold")),
        Db.query("SELECT product, note FROM public.evolve ORDER BY product DESC"));

    // start drops the table again, so it is rebuilt from PRODUCT without note. With auto.evolve
    // off, the wider schema must then be refused instead of altering the table.
    start("evolve").put(List.of(record("evolve", null, null, PRODUCT, "tea")));
    ConnectException error = assertThrows(ConnectException.class,
        () -> task.put(List.of(record("evolve", null, null, withNote, "milk", "cold"))));
    assertTrue(error.getMessage().contains("auto-evolution is disabled"), error.getMessage());
  }

  @Test
  void aMissingTableIsRefusedWhenAutoCreateIsOff() throws Exception {
    start("not_created", "auto.create", "false");
    ConnectException error = assertThrows(ConnectException.class,
        () -> task.put(List.of(record("not_created", null, null, PRODUCT, "tea"))));
    // The message is compared exactly, including its wording "does not exists", so any change to
    // the text breaks this test.
    assertEquals("Table public.not_created does not exists and auto-creation is disabled", error.getMessage());
  }

  @Test
  void kafkaKeyModeStoresEachRecordsCoordinates() throws Exception {
    // In kafka mode the row holds topic, partition 0 and offset 42 ahead of the value fields, and
    // those three columns form the key in that order.
    start("kafka_keyed", "pk.mode", "kafka").put(List.of(record("kafka_keyed", null, null, PRODUCT, "tea")));
    assertEquals(List.of(List.of("kafka_keyed", 0L, 42L, "tea")), Db.query("SELECT * FROM public.kafka_keyed"));
    assertEquals(List.of("__connect_topic", "__connect_partition", "__connect_offset"), primaryKey("kafka_keyed"));
  }

  @Test
  void recordKeyModeKeysTheTableByAPrimitiveOrAStructKey() throws Exception {
    // A primitive key takes its column name from pk.fields. The INT32 key 7 reads back as Long 7.
    start("primitive_keyed", "pk.mode", "record_key", "pk.fields", "id")
        .put(List.of(record("primitive_keyed", Schema.INT32_SCHEMA, 7, PRODUCT, "tea")));
    assertEquals(List.of(List.of(7L, "tea")), Db.query("SELECT * FROM public.primitive_keyed"));
    assertEquals(List.of("id"), primaryKey("primitive_keyed"));

    // start drops only struct_keyed, so the second table this put writes to is dropped here.
    Schema codeKey = SchemaBuilder.struct().field("code", Schema.STRING_SCHEMA).build();
    Db.execute("DROP TABLE IF EXISTS public.code_keyed");
    // One put carries records for two topics, each written to its own table. Without pk.fields,
    // the struct key's own field names become the key columns: id for one table, code for the
    // other.
    start("struct_keyed", "pk.mode", "record_key").put(List.of(
        record("struct_keyed", ID_KEY, new Struct(ID_KEY).put("id", 8), PRODUCT, "milk"),
        record("code_keyed", codeKey, new Struct(codeKey).put("code", "c1"), PRODUCT, "tea")));
    assertEquals(List.of(List.of(8L, "milk")), Db.query("SELECT * FROM public.struct_keyed"));
    assertEquals(List.of(List.of("c1", "tea")), Db.query("SELECT * FROM public.code_keyed"));
    assertEquals(List.of("id"), primaryKey("struct_keyed"));

    // On the same task, with the table already in place, a record with a null key is refused in
    // record_key mode.
    ConnectException error = assertThrows(ConnectException.class,
        () -> task.put(List.of(record("struct_keyed", null, null, PRODUCT, "tea"))));
    assertEquals("Kafka Record key cannot be null, when pk.mode is record_key.", error.getMessage());
  }

  @Test
  void recordValueModeKeysTheTableByTheNamedValueFields() throws Exception {
    // Here pk.fields names a value field, so id is taken from the value and the table gets no
    // extra key column.
    start("value_keyed", "pk.mode", "record_value", "pk.fields", "id")
        .put(List.of(record("value_keyed", null, null, ID_PRODUCT, 9, "tea")));
    assertEquals(List.of(List.of(9L, "tea")), Db.query("SELECT * FROM public.value_keyed"));
    assertEquals(List.of("id"), primaryKey("value_keyed"));
  }

  @Test
  void aTombstoneDeletesItsRowOnlyWhenDeletesAreEnabled() throws Exception {
    // Keys 1 and 2 are written, then a null value for key 1 deletes that row within the same put,
    // leaving only key 2.
    start("deletes", "pk.mode", "record_key", "pk.fields", "id", "delete.enabled", "true").put(List.of(
        record("deletes", Schema.INT32_SCHEMA, 1, PRODUCT, "tea"),
        record("deletes", Schema.INT32_SCHEMA, 2, PRODUCT, "milk"),
        record("deletes", Schema.INT32_SCHEMA, 1, null)));
    assertEquals(List.of(List.of(2L, "milk")), Db.query("SELECT * FROM public.deletes"));

    // The restart drops the table and runs without delete.enabled, where the same kind of
    // tombstone must throw. Only the start of the message is checked.
    start("deletes", "pk.mode", "record_key", "pk.fields", "id");
    ConnectException error = assertThrows(ConnectException.class,
        () -> task.put(List.of(record("deletes", Schema.INT32_SCHEMA, 2, null))));
    assertTrue(error.getMessage().startsWith("Record value cannot be null when primary key mode is record_key "
        + "and delete.enabled is configured as false"), error.getMessage());
  }

  @Test
  void rejectedRowsAreLeftOutAndSavedToTheRejectTableOrFiles(@TempDir Path dir) throws Exception {
    // The asserted reason shows that a value this long is refused as too long, which sends its row
    // to the rejects.
    String tooLong = "x".repeat(2000);
    // The suffix setting's ${yyyyMMdd} is expected to become today's date in that pattern, so the
    // expected reject table name is built the same way here.
    String suffix = "_rejected_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    // Dropping the rejects schema with CASCADE removes any reject table left by an earlier run, so
    // the read below sees only this run's rows.
    Db.execute("DROP SCHEMA IF EXISTS rejects CASCADE");
    // The quoted format keeps the hyphen in the table name. The reject table goes to the rejects
    // schema instead of the target's.
    start("\"rejecting-orders\"", "table.name.format", "\"${topic}\"", "rejected.record.logging.mode", "table",
        "rejected.record.table.schema", "rejects", "rejected.record.table.suffix", "_rejected_${yyyyMMdd}").put(List.of(
        record("rejecting-orders", null, null, PRODUCT, "tea"), record("rejecting-orders", null, null, PRODUCT, tooLong)));
    assertEquals(List.of(List.of("tea")), Db.query("SELECT * FROM public.\"rejecting-orders\""));
    List<List<Object>> rejected = Db.query("SELECT rejected_data, rejected_reason FROM rejects.\"rejecting-orders" + suffix + '"');
    assertEquals("[" + tooLong + "]", rejected.get(0).get(0));
    assertTrue(rejected.get(0).get(1).toString().contains("too long"));

    Path rows = dir.resolve("rows.txt");
    Path reasons = dir.resolve("reasons.txt");
    // In file mode each rejected row becomes one line in the rows file and its reason goes to the
    // exceptions file, while the good row still lands in the table.
    start("rejecting", "rejected.record.logging.mode", "file", "rejected.record.path", rows.toString(),
        "rejected.record.exception.path", reasons.toString()).put(List.of(
        record("rejecting", null, null, PRODUCT, tooLong), record("rejecting", null, null, PRODUCT, "milk")));
    assertEquals(List.of(List.of("milk")), Db.query("SELECT * FROM public.rejecting"));
    assertEquals(List.of("[" + tooLong + "]"), Files.readAllLines(rows));
    assertTrue(Files.readString(reasons).contains("too long"));

    // A rows path inside a directory that does not exist makes the put fail with ConnectException
    // once a row is rejected.
    start("rejecting", "rejected.record.logging.mode", "file", "rejected.record.path",
        dir.resolve("missing/rows.txt").toString(), "rejected.record.exception.path", reasons.toString());
    assertThrows(ConnectException.class, () -> task.put(List.of(record("rejecting", null, null, PRODUCT, tooLong))));
  }

  @Test
  void eachCompressionWritesTheRows() throws Exception {
    // Each pass starts a fresh task and table and stores the compression name as the product, so
    // each pass checks only its own row.
    for (String compression : List.of("GZIP", "BZIP", "LZO")) {
      start("compressed", "vertica.compression", compression)
          .put(List.of(record("compressed", null, null, ID_PRODUCT, 1, compression)));
      assertEquals(List.of(List.of(1L, compression)), Db.query("SELECT * FROM public.compressed"));
    }
  }

  @Test
  void aDatabaseFailurePastMaxRetriesFailsThePut() throws Exception {
    // With delete.enabled, the tombstone targets a table that was never created, so the database
    // fails. The error surfaces as the generic put message rather than the database's own.
    start("never_created", "pk.mode", "record_key", "pk.fields", "id", "delete.enabled", "true");
    ConnectException error = assertThrows(ConnectException.class,
        () -> task.put(List.of(record("never_created", Schema.INT32_SCHEMA, 1, null))));
    assertEquals("Failed to put records in Vertica", error.getMessage());

    // The first put creates the table and stores tea. The 10000 ms timeout is what the later put
    // must exceed.
    start("slow", "vertica.timeout.ms", "10000").put(List.of(record("slow", null, null, PRODUCT, "tea")));
    // A second connection locks the table inside an open transaction, so the background put
    // blocks. Sleeping 12000 ms outlasts the 10000 ms timeout before the rollback releases the
    // lock.
    try (Connection lock = Db.connect()) {
      lock.setAutoCommit(false);
      lock.createStatement().execute("LOCK TABLE public.slow");
      CompletableFuture<Void> put = CompletableFuture.runAsync(
          () -> task.put(List.of(record("slow", null, null, PRODUCT, "milk"))));
      Thread.sleep(12000);
      lock.rollback();
      // get wraps the task's exception in ExecutionException, so the message is read from its
      // cause.
      ExecutionException timedOut = assertThrows(ExecutionException.class, put::get);
      assertTrue(timedOut.getCause().getMessage().contains("timeout of 10000 ms"), timedOut.getCause().getMessage());
    }
    // Only tea remains, so the timed-out put's milk row was not committed.
    assertEquals(List.of(List.of("tea")), Db.query("SELECT * FROM public.slow"));
  }

  @Test
  void theConfiguredPortReachesTheDataSource() {
    // The task is kept in the field so the after-each hook stops it. Since start fails, a message
    // naming localhost:5439 shows that the configured port, not the default, reached the data
    // source.
    task = new VerticaSinkTask();
    RuntimeException error = assertThrows(RuntimeException.class,
        () -> task.start(Db.settings("vertica.port", "5439")));
    assertTrue(error.getMessage().contains("localhost:5439"), error.getMessage());
  }
}
