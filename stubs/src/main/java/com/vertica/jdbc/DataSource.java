// Stand-in for the Vertica JDBC driver's DataSource. A Vertica server can't be had here, and the served
// driver only talks to one, so this hands on to a PostgreSQL server (stubs/vertica-db.sh starts one):
// it offers Vertica's catalog views v_catalog.tables and v_catalog.columns, and its connections turn the
// Vertica-only SQL that the connector sends into PostgreSQL.
package com.vertica.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.ds.PGSimpleDataSource;
import org.postgresql.jdbc.AutoSave;

public class DataSource extends PGSimpleDataSource {
  private static final Pattern QUOTED = Pattern.compile("\"(?:[^\"]|\"\")*\"|'(?:[^']|'')*'");
  private static final String CATALOG_SQL = """
      SELECT pg_advisory_xact_lock(5433);
      CREATE SCHEMA IF NOT EXISTS v_catalog;
      CREATE OR REPLACE VIEW v_catalog.tables AS
        SELECT c.oid::int8 AS table_id, n.nspname::varchar AS table_schema, c.relname::varchar AS table_name
        FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind IN ('r', 'p');
      CREATE OR REPLACE VIEW v_catalog.columns AS
        SELECT t.table_id, i.table_schema::varchar, i.table_name::varchar, i.column_name::varchar,
          CASE WHEN i.udt_name IN ('int2', 'int4', 'int8') THEN 'int'
            WHEN i.udt_name IN ('float4', 'float8') THEN 'float'
            WHEN i.udt_name = 'bool' THEN 'boolean'
            WHEN i.udt_name = 'bytea' THEN 'varbinary'
            WHEN i.udt_name = 'varchar' THEN 'varchar(' || i.character_maximum_length || ')'
            WHEN i.udt_name = 'numeric' THEN 'numeric(' || i.numeric_precision || ',' || i.numeric_scale || ')'
            ELSE i.udt_name::varchar END AS data_type,
          i.character_maximum_length AS data_type_length, i.numeric_precision, i.numeric_scale,
          i.is_nullable = 'YES' AS is_nullable, i.column_default, i.ordinal_position
        FROM information_schema.columns i
          JOIN v_catalog.tables t ON t.table_schema = i.table_schema AND t.table_name = i.table_name;
      """;

  private volatile boolean catalogReady;

  public DataSource() {
    setPortNumbers(new int[] {5433});
    setCurrentSchema("v_catalog,public");
    // like Vertica, a failed statement rolls back only itself, not the whole transaction
    setAutosave(AutoSave.ALWAYS);
  }

  public void setHost(String host) {
    setServerNames(new String[] {host});
  }

  public void setPort(int port) {
    setPortNumbers(new int[] {port});
  }

  public void setDatabase(String database) {
    setDatabaseName(database);
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    Connection connection = super.getConnection(user, password);
    if (!catalogReady) {
      try (Statement statement = connection.createStatement()) {
        connection.setAutoCommit(false);
        statement.execute(CATALOG_SQL);
        connection.commit();
        connection.setAutoCommit(true);
      }
      catalogReady = true;
    }
    return wrap(connection, VerticaConnection.class);
  }

  /** Passes every call on to the target, translating the SQL of prepare*, execute* and addBatch calls. */
  @SuppressWarnings("unchecked")
  private static <T> T wrap(Object target, Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy)) {
        return proxy;
      }
      if (args != null && args[0] instanceof String
          && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
        args[0] = translate((String) args[0]);
      }
      try {
        Object result = method.invoke(target, args);
        return name.equals("createStatement") ? wrap(result, Statement.class) : result;
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }

  /** Turns Vertica-only SQL into PostgreSQL, leaving quoted identifiers and literals alone. */
  static String translate(String sql) {
    StringBuilder result = new StringBuilder();
    Matcher quoted = QUOTED.matcher(sql);
    int last = 0;
    while (quoted.find()) {
      result.append(translateUnquoted(sql.substring(last, quoted.start()))).append(quoted.group());
      last = quoted.end();
    }
    return result.append(translateUnquoted(sql.substring(last))).toString();
  }

  private static String translateUnquoted(String sql) {
    return sql.replaceAll("(?i)\\s*DEFAULT INCLUDE SCHEMA PRIVILEGES", "")
        // PostgreSQL names a primary key's index after the constraint, and index names are unique per schema
        .replaceAll("(?i)CONSTRAINT\\s+\\w+\\s+PRIMARY KEY", "PRIMARY KEY")
        .replaceAll("(?i)\\s*\\bENABLED\\b", "")
        .replaceAll("(?i)\\bINT\\b", "BIGINT")
        .replaceAll("(?i)\\bVARBINARY\\(\\d+\\)", "BYTEA")
        .replaceAll("(?i)\\bDECIMAL\\b", "NUMERIC(37,15)");
  }
}
