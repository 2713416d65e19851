/*
 * Defines and reads the settings of a sink connector that writes to Vertica. The static conf()
 * builds the Kafka ConfigDef that names, types, defaults, ranges and UI groups every key. The
 * constructor hands raw settings to AbstractConfig, which checks them against that definition.
 * Typed accessors then turn the checked strings into ints, booleans, enums, lists or a clear-text
 * password. One accessor also fills date placeholders in the rejected-table suffix each time it is
 * called.
 */
package io.confluent.vertica;

import com.github.jcustenborder.vertica.VerticaCompressionType;
import com.github.jcustenborder.vertica.VerticaLoadMethod;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Bad or missing settings fail when the object is built, so every accessor below reads a value
 * that has already been parsed and checked.
 */
public class VerticaSinkConnectorConfig extends AbstractConfig {

  /**
   * Property keys. Each one is registered once in conf() and read by the accessor for that
   * setting.
   */
  public static final String HOST_CONFIG = "vertica.host";
  public static final String PORT_CONFIG = "vertica.port";
  public static final String DATABASE_CONFIG = "vertica.database";
  public static final String USERNAME_CONFIG = "vertica.username";
  public static final String PASSWORD_CONFIG = "vertica.password";
  public static final String MAX_CONNECTION_POOL_SIZE_CONFIG = "max.hikari.connection.pool.size";
  public static final String STREAM_BUILDER_CACHE_MS_CONFIG = "stream.builder.cache.ms";
  public static final String BUFFER_SIZE_BYTES_CONFIG = "vertica.buffer.size.bytes";
  public static final String TIMEOUT_MS_CONFIG = "vertica.timeout.ms";
  public static final String COMPRESSION_CONFIG = "vertica.compression";
  public static final String LOAD_METHOD_CONFIG = "vertica.load.method";
  public static final String EXPECTED_RECORDS_CONFIG = "expected.records";
  public static final String EXPECTED_TOPICS_CONFIG = "expected.topics";
  public static final String MAX_RETRIES_CONFIG = "max.retries";
  public static final String TABLE_NAME_FORMAT_CONFIG = "table.name.format";
  public static final String DELETE_ENABLED_CONFIG = "delete.enabled";
  public static final String AUTO_CREATE_CONFIG = "auto.create";
  public static final String AUTO_EVOLVE_CONFIG = "auto.evolve";
  public static final String PK_MODE_CONFIG = "pk.mode";
  public static final String PK_FIELDS_CONFIG = "pk.fields";
  public static final String REJECTED_LOGGING_MODE_CONFIG = "rejected.record.logging.mode";
  public static final String REJECTED_PATH_CONFIG = "rejected.record.path";
  public static final String REJECTED_EXCEPTION_PATH_CONFIG = "rejected.record.exception.path";
  public static final String REJECTED_TABLE_SUFFIX_CONFIG = "rejected.record.table.suffix";
  public static final String REJECTED_TABLE_SCHEMA_CONFIG = "rejected.record.table.schema";

  /**
   * UI group names. The display order in conf() starts again from 1 in each group.
   */
  private static final String CONNECTION_GROUP = "Connection";
  private static final String WRITES_GROUP = "Writes";
  private static final String DDL_GROUP = "DDL Support";
  /**
   * Matches a placeholder such as ${yyyyMMdd} and captures the text between the braces as group 1.
   * The [^}]+ needs at least one character, so an empty ${} is left as it is.
   */
  private static final Pattern DATE_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

  /**
   * Parsed from the lowercase pk.mode values by pkMode(). The constant names must match those
   * values once upper-cased.
   */
  public enum PrimaryKeyMode {
    NONE, KAFKA, RECORD_KEY, RECORD_VALUE
  }

  /**
   * Each constant holds a separate name string, returned by getName(). That string differs from
   * the constant's own name, so use getName() and not name() to read it.
   */
  public enum KafkaKeyModeFields {
    __TOPIC("__connect_topic"), __PARTITION("__connect_partition"), __OFFSET("__connect_offset");

    private final String name;

    KafkaKeyModeFields(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * AbstractConfig parses and validates the map against a fresh conf(). Host, database, username
   * and password have no default, so leaving any of them out fails here with a ConfigException, as
   * does a value out of range or not in an allowed list.
   */
  public VerticaSinkConnectorConfig(Map<?, ?> settings) {
    super(conf(), settings);
  }

  /**
   * Each call builds a new ConfigDef. Java evaluates the define arguments from left to right, so
   * ++order numbers the keys in the order they appear in the chain.
   */
  public static ConfigDef conf() {
    // Counter for the per-group display order. The Connection keys get 1 to 6. The assignment
    // order = 1 at stream.builder.cache.ms restarts it, so the Writes keys get 1 to 17. A second
    // reset gives auto.create 1 and auto.evolve 2.
    int order = 0;
    return new ConfigDef()
        .define(HOST_CONFIG, Type.STRING, Importance.HIGH, "The Vertica host to connect to.",
            CONNECTION_GROUP, ++order, Width.MEDIUM, "Host")
        .define(PORT_CONFIG, Type.INT, 5433, Range.between(1025, 65535), Importance.HIGH,
            "The port of the Vertica server.", CONNECTION_GROUP, ++order, Width.SHORT, "Port")
        .define(DATABASE_CONFIG, Type.STRING, Importance.HIGH, "The Vertica database to write to.",
            CONNECTION_GROUP, ++order, Width.MEDIUM, "Database")
        .define(USERNAME_CONFIG, Type.STRING, Importance.HIGH, "The user to connect as.",
            CONNECTION_GROUP, ++order, Width.MEDIUM, "Username")
        .define(PASSWORD_CONFIG, Type.PASSWORD, Importance.HIGH, "The password of the user.",
            CONNECTION_GROUP, ++order, Width.MEDIUM, "Password")
        .define(MAX_CONNECTION_POOL_SIZE_CONFIG, Type.INT, 10, Range.atLeast(1), Importance.LOW,
            "The largest number of connections in the HikariCP pool.", CONNECTION_GROUP, ++order, Width.SHORT,
            "Connection pool size")
        .define(STREAM_BUILDER_CACHE_MS_CONFIG, Type.INT, 300000, Range.between(1000, Integer.MAX_VALUE),
            Importance.LOW, "How long the column layout of a table is cached, in milliseconds.", WRITES_GROUP,
            order = 1, Width.SHORT, "Stream builder cache")
        .define(BUFFER_SIZE_BYTES_CONFIG, Type.INT, 1048576, Importance.LOW,
            "The initial size of the buffer that one COPY stream is written to, in bytes.", WRITES_GROUP,
            ++order, Width.SHORT, "Buffer size")
        .define(TIMEOUT_MS_CONFIG, Type.INT, 60000, Range.between(10000, Integer.MAX_VALUE), Importance.MEDIUM,
            "How long a COPY may run before its transaction is rolled back, in milliseconds.", WRITES_GROUP,
            ++order, Width.SHORT, "Timeout")
        .define(COMPRESSION_CONFIG, Type.STRING, "UNCOMPRESSED",
            ValidString.in("UNCOMPRESSED", "BZIP", "GZIP", "LZO"), Importance.LOW,
            "The compression of the COPY stream.", WRITES_GROUP, ++order, Width.SHORT, "Compression")
        .define(LOAD_METHOD_CONFIG, Type.STRING, "AUTO", ValidString.in("AUTO", "DIRECT", "TRICKLE"),
            Importance.LOW, "The load method of the COPY statement.", WRITES_GROUP, ++order, Width.SHORT,
            "Load method")
        .define(EXPECTED_RECORDS_CONFIG, Type.INT, 10000, Importance.LOW,
            "The number of records per table that one put() is expected to hold.", WRITES_GROUP, ++order,
            Width.SHORT, "Expected records")
        .define(EXPECTED_TOPICS_CONFIG, Type.INT, 500, Importance.LOW,
            "The number of tables that one put() is expected to write to.", WRITES_GROUP, ++order,
            Width.SHORT, "Expected topics")
        .define(MAX_RETRIES_CONFIG, Type.INT, 10, Range.atLeast(0), Importance.MEDIUM,
            "How often a failed database operation is retried before the task fails.", WRITES_GROUP, ++order,
            Width.SHORT, "Max retries")
        .define(TABLE_NAME_FORMAT_CONFIG, Type.STRING, "${topic}", Importance.MEDIUM,
            "The table to write to, as 'table' or 'schema.table'; ${topic} is replaced by the record's topic.",
            WRITES_GROUP, ++order, Width.MEDIUM, "Table name format")
        .define(DELETE_ENABLED_CONFIG, Type.BOOLEAN, false, Importance.MEDIUM,
            "Whether a record with a null value deletes the row of its key (pk.mode=record_key).",
            WRITES_GROUP, ++order, Width.SHORT, "Enable deletes")
        .define(PK_MODE_CONFIG, Type.STRING, "none", ValidString.in("none", "kafka", "record_key", "record_value"),
            Importance.HIGH, "Where the primary key columns come from.", WRITES_GROUP, ++order, Width.MEDIUM,
            "Primary key mode")
        .define(PK_FIELDS_CONFIG, Type.LIST, Collections.emptyList(), Importance.MEDIUM,
            "The fields of the primary key; for a primitive record key, the one column name.", WRITES_GROUP,
            ++order, Width.LONG, "Primary key fields")
        .define(REJECTED_LOGGING_MODE_CONFIG, Type.STRING, "log", ValidString.in("log", "table", "file"),
            Importance.MEDIUM, "What happens to rows that the database rejects.", WRITES_GROUP, ++order,
            Width.SHORT, "Rejected record logging mode")
        .define(REJECTED_PATH_CONFIG, Type.STRING, "", Importance.LOW,
            "The file that rejected rows are written to (mode file).", WRITES_GROUP, ++order, Width.LONG,
            "Rejected record path")
        .define(REJECTED_EXCEPTION_PATH_CONFIG, Type.STRING, "", Importance.LOW,
            "The file that the reasons for rejected rows are written to (mode file).", WRITES_GROUP, ++order,
            Width.LONG, "Rejected record exception path")
        .define(REJECTED_TABLE_SUFFIX_CONFIG, Type.STRING, "_rejected", Importance.LOW,
            "The suffix of the table that rejected rows are saved to (mode table); a ${pattern} in it becomes "
                + "today's date in that pattern, e.g. _rejected_${yyyyMMdd}.", WRITES_GROUP, ++order,
            Width.MEDIUM, "Rejected record table suffix")
        .define(REJECTED_TABLE_SCHEMA_CONFIG, Type.STRING, "", Importance.LOW,
            "The schema of the rejected rows table (mode table); empty for the target table's schema.",
            WRITES_GROUP, ++order, Width.MEDIUM, "Rejected record table schema")
        .define(AUTO_CREATE_CONFIG, Type.BOOLEAN, false, Importance.MEDIUM,
            "Whether a missing table is created from the record schema.", DDL_GROUP, order = 1, Width.SHORT,
            "Auto-create")
        .define(AUTO_EVOLVE_CONFIG, Type.BOOLEAN, false, Importance.MEDIUM,
            "Whether columns are added for new record fields.", DDL_GROUP, ++order, Width.SHORT, "Auto-evolve");
  }

  public String host() {
    return getString(HOST_CONFIG);
  }

  public int port() {
    return getInt(PORT_CONFIG);
  }

  public String database() {
    return getString(DATABASE_CONFIG);
  }

  public String username() {
    return getString(USERNAME_CONFIG);
  }

  /**
   * Kafka stores PASSWORD settings as a Password object, which hides the value in toString().
   * value() returns the clear text, so the caller must keep it out of logs.
   */
  public String password() {
    return getPassword(PASSWORD_CONFIG).value();
  }

  public int maxConnectionPoolSize() {
    return getInt(MAX_CONNECTION_POOL_SIZE_CONFIG);
  }

  /**
   * At least 1000 because of the Range in conf().
   */
  public int streamBuilderCacheMs() {
    return getInt(STREAM_BUILDER_CACHE_MS_CONFIG);
  }

  /**
   * This key has no validator, so zero or negative ints pass validation and reach the caller
   * unchanged.
   */
  public int inputBufferSize() {
    return getInt(BUFFER_SIZE_BYTES_CONFIG);
  }

  /**
   * The Range in conf() makes this at least 10000 ms.
   */
  public int streamTimeoutMs() {
    return getInt(TIMEOUT_MS_CONFIG);
  }

  /**
   * valueOf is case-sensitive. It depends on the ValidString names UNCOMPRESSED, BZIP, GZIP and
   * LZO being spelled like the enum constants.
   */
  public VerticaCompressionType compressionType() {
    return VerticaCompressionType.valueOf(getString(COMPRESSION_CONFIG));
  }

  /**
   * Same reliance as compressionType(): AUTO, DIRECT and TRICKLE must equal the constant names
   * exactly.
   */
  public VerticaLoadMethod loadMethod() {
    return VerticaLoadMethod.valueOf(getString(LOAD_METHOD_CONFIG));
  }

  /**
   * Like expectedTopics(), this has no range, so any int is accepted.
   */
  public int expectedRecords() {
    return getInt(EXPECTED_RECORDS_CONFIG);
  }

  public int expectedTopics() {
    return getInt(EXPECTED_TOPICS_CONFIG);
  }

  /**
   * Zero is allowed by Range.atLeast(0).
   */
  public int maxRetries() {
    return getInt(MAX_RETRIES_CONFIG);
  }

  /**
   * Returns the raw format. The ${topic} placeholder is not replaced here.
   */
  public String getTableNameFormat() {
    return getString(TABLE_NAME_FORMAT_CONFIG);
  }

  public boolean deleteEnabled() {
    return getBoolean(DELETE_ENABLED_CONFIG);
  }

  public boolean autoCreateTable() {
    return getBoolean(AUTO_CREATE_CONFIG);
  }

  public boolean autoEvolve() {
    return getBoolean(AUTO_EVOLVE_CONFIG);
  }

  /**
   * Upper-cases with Locale.ROOT so the result does not depend on the default locale. For example,
   * "record_key" becomes RECORD_KEY.
   */
  public PrimaryKeyMode pkMode() {
    return PrimaryKeyMode.valueOf(getString(PK_MODE_CONFIG).toUpperCase(Locale.ROOT));
  }

  /**
   * Empty when unset, because the default is Collections.emptyList(). Items come from Kafka's
   * comma-separated LIST parsing.
   */
  public List<String> pkFields() {
    return getList(PK_FIELDS_CONFIG);
  }

  /**
   * Returns the raw lowercase value, which validation limits to log, table or file. It is not
   * mapped to an enum.
   */
  public String rejectedDataLogMode() {
    return getString(REJECTED_LOGGING_MODE_CONFIG);
  }

  /**
   * The default is an empty string, and nothing here checks that a path is set when the mode is
   * file.
   */
  public String rejectedDataPath() {
    return getString(REJECTED_PATH_CONFIG);
  }

  public String rejectedDataExceptionPath() {
    return getString(REJECTED_EXCEPTION_PATH_CONFIG);
  }

  /**
   * Every ${pattern} is replaced with the current local date-time, formatted using the captured
   * text as a DateTimeFormatter pattern. For example, "_rejected_${yyyyMMdd}" becomes "_rejected_"
   * followed by eight date digits. The clock is read on each call, so the result changes from one
   * day to the next. A bad pattern throws IllegalArgumentException here, not at validation, and a
   * suffix with no placeholder comes back unchanged.
   */
  public String getFormattedRejectedTableSuffix() {
    return DATE_PATTERN.matcher(getString(REJECTED_TABLE_SUFFIX_CONFIG))
        .replaceAll(m -> LocalDateTime.now().format(DateTimeFormatter.ofPattern(m.group(1))));
  }

  /**
   * Returned as set. The empty default is not replaced with another schema here.
   */
  public String rejectedTableSchema() {
    return getString(REJECTED_TABLE_SCHEMA_CONFIG);
  }
}
