/*
 * Gives the tests a base connector configuration and plain JDBC access to the PostgreSQL database
 * on localhost:5433, used to set up tables and to read rows back. settings returns a fresh mutable
 * map on each call, so a test may add or remove keys. execute and query each open and close their
 * own connection, so every statement runs in its own autocommitted session.
 */
package io.confluent.vertica;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings and the database of the tests: the PostgreSQL stand-in that stubs/vertica-db.sh starts. */
class Db {
  /**
   * Overrides come in key, value pairs and replace or add to the defaults. For example,
   * settings("pk.mode", "kafka") keeps every default and adds pk.mode. An odd count throws
   * ArrayIndexOutOfBoundsException on the last key.
   */
  static Map<String, String> settings(String... overrides) {
    Map<String, String> settings = new HashMap<>(Map.of(
        "vertica.host", "localhost",
        "vertica.port", "5433",
        "vertica.database", "vertica",
        "vertica.username", "vertica",
        "vertica.password", "vertica",
        "auto.create", "true",
        "max.retries", "1"));
    for (int i = 0; i < overrides.length; i += 2) {
      settings.put(overrides[i], overrides[i + 1]);
    }
    return settings;
  }

  static void execute(String sql) throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  /** The rows of a query, each as a list of its values. */
  static List<List<Object>> query(String sql) throws SQLException {
    List<List<Object>> rows = new ArrayList<>();
    try (Connection connection = connect(); Statement statement = connection.createStatement();
         ResultSet results = statement.executeQuery(sql)) {
      while (results.next()) {
        List<Object> row = new ArrayList<>();
        // JDBC numbers columns from 1, so the loop runs up to the column count inclusive. Values
        // keep the driver's Java types, for example Long for a bigint.
        for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
          row.add(results.getObject(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  /**
   * The URL and credentials match the defaults in settings, so tests read the same database the
   * task writes to.
   */
  static Connection connect() throws SQLException {
    return DriverManager.getConnection("jdbc:postgresql://localhost:5433/vertica", "vertica", "vertica");
  }
}
