/*
 * Collects shared constants: Vertica type names for generated columns, a catalog query that lists
 * a table's columns along with the 1-based result positions read from it, a schema-creation
 * template, the Kafka-coordinate key column names, and the identifier regexes used to split a
 * qualified table name.
 */
package io.confluent.vertica;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /* Vertica Supported Data Type Constants */
    public static final String INTEGER = "int";
    public static final String FLOAT = "float";
    public static final String VARCHAR = "varchar(1024)";
    public static final String BOOLEAN = "boolean";
    public static final String TIMESTAMP = "timestamp";
    public static final String VARBINARY = "varbinary(1024)";

    public static final String PARAMETER_VERTICA_SIZE = "vertica.size";
    public static final String PARAMETER_VERTICA_TYPE = "vertica.type";

    /**
     * Binds the schema name first, then the table name, and returns one row per column in declared
     * order.
     */
    public static final String COLUMN_DEFINITION_SQL 
        = "SELECT\n" +
        "  c.column_name,\n" +
        "  c.data_type,\n" +
        "  c.data_type_length,\n" +
        "  c.numeric_precision,\n" +
        "  c.numeric_scale,\n" +
        "  c.is_nullable,\n" +
        "  c.column_default\n" +
        "FROM columns c\n" +
        "  INNER JOIN tables t\n" +
        "    ON c.table_id = t.table_id\n" +
        "WHERE\n" +
        " c.table_schema = ? \n" +
        " AND t.table_name = ? \n" +
        "ORDER BY c.ordinal_position;";
        
    public static final String VERTICA_SCHEMA_SQL 
        = "CREATE SCHEMA IF NOT EXISTS %s DEFAULT INCLUDE SCHEMA PRIVILEGES;";

    /**
     * These are 1-based JDBC positions in COLUMN_DEFINITION_SQL's select list; for example,
     * is_nullable is the sixth selected column.
     */
    public static final int INDEX_OF_COLUMN_NAME = 1;
    public static final int INDEX_OF_DATA_TYPE = 2;
    public static final int INDEX_OF_IS_NULLABLE = 6;
    public static final int INDEX_OF_COLUMN_DEFAULT = 7;

    public final static List<String> DEFAULT_KAFKA_PK_NAMES 
        = Arrays.asList("__connect_topic", "__connect_partition", "__connect_offset");

    /**
     * Matches either an unquoted name or a double-quoted name in which an embedded quote is
     * written twice.
     */
    public static final String VERTICA_IDENTIFIER_REGEX = "([a-zA-Z_][a-zA-Z_$0-9]*)|([\"](([^\"]|[\"][\"])+)[\"])";
    public static final int INDEX_OF_SCHEMA_NAMESPACE = 1;
    public static final int INDEX_OF_TABLE_NAME = 2;
    /**
     * An identifier, optionally followed by a dot and a second identifier, so both "t" and "s.t"
     * match.
     */
    public static final String FULL_QUALIFIED_IDENTIFIER_REGEX
        = String.format("(%s)([.](%s))?", VERTICA_IDENTIFIER_REGEX, VERTICA_IDENTIFIER_REGEX);

    public static final String SCHEMA_NAMESPACE_DEFAULT_VALUE = "public";
}
