/*
 * Checks that SchemaTable.parse gives a bare topic placeholder the public schema and keeps text
 * after the placeholder. Dots and spaces inside quoted names stay part of the name. A leading
 * digit, or three dotted parts, throws ConnectException.
 */
package io.confluent.vertica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.kafka.connect.errors.ConnectException;
import org.junit.jupiter.api.Test;

class SchemaTableTest {
  @Test
  void parsesTablesSchemasQuotedNamesAndRefusesInvalidOnes() {
    assertEquals(new SchemaTable("public", "orders"), SchemaTable.parse("${topic}", "orders"));
    assertEquals(new SchemaTable("sales", "orders_2"), SchemaTable.parse("sales.${topic}_2", "orders"));
    assertEquals(new SchemaTable("My Schema", "a.b"), SchemaTable.parse("\"My Schema\".\"a.b\""));
    assertThrows(ConnectException.class, () -> SchemaTable.parse("1orders"));
    assertThrows(ConnectException.class, () -> SchemaTable.parse("a.b.c"));
  }
}
