/*
 * Kafka Connect sink task that loads records into Vertica tables. put groups records by target
 * schema and table in insertion order, creates each schema once, and creates or amends tables when
 * a record's fields require it. Buffered rows are flushed before a table change or a delete, so
 * the change applies after the earlier writes. Each flush encodes rows into an in-memory buffer
 * and feeds it to a Vertica COPY stream on a background thread, waiting up to a timeout. The batch
 * commits once at the end, and SQL failures cause the whole batch to be retried with exponential
 * backoff.
 */
package io.confluent.vertica;

import com.github.jcustenborder.vertica.VerticaColumnInfo;
import com.github.jcustenborder.vertica.VerticaStreamWriter;
import com.github.jcustenborder.vertica.VerticaStreamWriterBuilder;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.vertica.jdbc.VerticaConnection;
import com.vertica.jdbc.VerticaCopyStream;

import io.confluent.connect.utils.RetryCounter;
import io.confluent.connect.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerticaSinkTask extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(VerticaSinkTask.class);
  /**
   * A single worker runs each COPY import so write can wait on it with a timeout; stop shuts it
   * down.
   */
  ExecutorService executorService = Executors.newSingleThreadExecutor();
  /**
   * Schema names already created by this task, mapped to themselves. Nothing ever removes entries,
   * so each schema's CREATE statement runs at most once per task lifetime.
   */
  Map<String, String> createdSchemas = new HashMap<String, String>();

  VerticaDbStructure verticaDbStructure;
  VerticaSinkConnectorConfig config;
  DataSource dataSource;
  VerticaStreamWriterBuilderHelper writerBuilderHelper;
  /**
   * Stream writer builders keyed by the "schema.table" string. Entries expire a fixed time after
   * they are written, after which the column layout is read again. VerticaDbStructure receives the
   * same cache.
   */
  Cache<String, VerticaStreamWriterBuilder> builderCache;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    config = new VerticaSinkConnectorConfig(settings);
    dataSource = PoolOfPools.get(config);
    writerBuilderHelper = new VerticaStreamWriterBuilderHelper(config);
    builderCache = CacheBuilder.newBuilder()
        .expireAfterWrite(config.streamBuilderCacheMs(), TimeUnit.MILLISECONDS)
        .build();
    verticaDbStructure = new VerticaDbStructure(config, writerBuilderHelper, builderCache);
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    // An empty batch returns without borrowing a connection or committing anything.
    if (records.isEmpty()) {
      return;
    }

    // LinkedHashMultimap keeps tables and their records in arrival order, so flushes write rows in
    // the order they were received. The two config values only size the map.
    final LinkedHashMultimap<SchemaTable, SinkRecord> multimap = LinkedHashMultimap.create(
        config.expectedTopics(), 
        config.expectedRecords()
    );
    // One counter covers the whole batch. It starts at a 1-second backoff and throws once the
    // configured maximum retries is exceeded.
    final RetryCounter retryCounter = RetryCounter.usingExponentialJitter(1, config.maxRetries(),
      1L, TimeUnit.SECONDS);

    // Each attempt borrows a fresh connection and processes the full record collection again from
    // the start.
    while (true) {
      try (Connection connection = dataSource.getConnection()) {
        // The Vertica-specific connection is needed to build COPY streams and to prepare the
        // delete statement.
        final VerticaConnection verticaConnection = connection.unwrap(VerticaConnection.class);
        List<String> pkFields = null;
        for (SinkRecord record : records) {
          SchemaTable schemaTable = getSchemaTable(record);
          final String tableName = schemaTable.tableName();
          final String schemaName = schemaTable.schemaName();
          // If schema creation throws, computeIfAbsent stores nothing, so a later record or
          // attempt tries again.
          createdSchemas.computeIfAbsent(schemaName, schema -> createSchemaIfRequired(connection, schema));
          // Keys are recomputed for every record because key and value schemas can differ between
          // records.
          pkFields = getPrimaryKeys(record);

          boolean isPkModeRecordKey = config.pkMode() == VerticaSinkConnectorConfig.PrimaryKeyMode.RECORD_KEY;
          // A tombstone is a record with a null value but a non-null key. It becomes a delete only
          // when primary key mode is record_key and deletes are enabled; every other case fails
          // the batch.
          if (checkTombstoneRecord(record)) {
            log.debug("Tombstone record found {}.", record);
            if (isPkModeRecordKey) {
              if (config.deleteEnabled()) {
                log.debug("Preparing delete statement for record={}.", record);
                // Flush buffered records first so the delete applies after earlier writes
                writeRecordsToVertica(multimap, connection, verticaConnection);
                deleteRow(record, schemaName, tableName, verticaConnection, pkFields);
              } else {
                throw new ConnectException(String.format("Record value cannot be null when primary key mode is record_key and delete.enabled is configured as false %s.", record));
              }
            } else {
              throw new ConnectException(String.format("Record value cannot be null when primary key mode is %s for %s", config.pkMode().name(), record));
            }
          } else {
            List<Field> fields = new ArrayList<>();
            prepareDbFields(pkFields, record, fields);
            // The first call passes false. When it returns true, the buffered rows are written
            // before the second call with true, so rows queued before the table change reach the
            // table first.
            boolean amendStatus = verticaDbStructure
                .createOrAmendIfNecessary(schemaTable, fields, connection, false, pkFields);
            if (amendStatus) {
              writeRecordsToVertica(multimap, connection, verticaConnection);
              verticaDbStructure
                  .createOrAmendIfNecessary(schemaTable, fields, connection, true, pkFields);
            }
            multimap.put(schemaTable, record);
          }
        }

        // Writes whatever is still buffered. Writes and deletes from this attempt are then
        // committed together, and break leaves the retry loop.
        writeRecordsToVertica(multimap, connection, verticaConnection);
        log.trace("put() - committing transaction");
        connection.commit();
        break;
      } catch (SQLException e) {
        log.warn("Putting records in Vertica failed, re-attempting: ", e);
        try {
          retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
          retryCounter.close();
          throw new ConnectException("Failed to put records in Vertica", retryEx);
        }
      }
    }
  }

  /**
   * Substitutes the record's topic into the configured table name format and parses the result
   * into a schema and table. Any parse failure becomes a ConnectException that names the generated
   * value and the config property to correct.
   */
  protected SchemaTable getSchemaTable(SinkRecord record) {
    final String tableNameFormat = config.getTableNameFormat();
    final String fqn = SchemaTable.replaceTopicName(tableNameFormat, record.topic());
    try {
      return SchemaTable.parse(fqn);
    } catch (Throwable t) {
      throw new ConnectException(String.format("Table %s is not a valid name, and was generated for record topic '%s' " +
              "(partition=%d, offset=%d) and using connector config '%s=%s'. " +
              "Correct the connector configuration, possibly by quoting the table name and/or schema name in the '%s' property.",
          fqn,
          record.topic(), record.kafkaPartition(), record.kafkaOffset(),
          VerticaSinkConnectorConfig.TABLE_NAME_FORMAT_CONFIG, config.getTableNameFormat(),
          VerticaSinkConnectorConfig.TABLE_NAME_FORMAT_CONFIG)
      );
    }
  }

  /**
   * The default namespace is skipped. Otherwise the Constants SQL template is formatted with the
   * name and executed. The name is returned so it can serve as the computeIfAbsent value.
   */
  private String createSchemaIfRequired(Connection connection, String schemaName) {
    if (schemaName.equalsIgnoreCase(Constants.SCHEMA_NAMESPACE_DEFAULT_VALUE)) {
      return schemaName;
    }
    try (Statement statement = connection.createStatement()) {
      String query = String.format(Constants.VERTICA_SCHEMA_SQL, schemaName);
      statement.execute(query);
    } catch (Exception ex) {
      throw new ConnectException("Error in creating schema " + schemaName, ex);
    }
    return schemaName;
  }

  /**
   * In record_key mode the key columns are added first. A primitive key becomes one field named
   * after the first pk.fields entry, using the key's schema. A struct key contributes its fields
   * listed in pkFields. Every value-schema field is then appended; in other modes only the value
   * fields are added.
   */
  private void prepareDbFields(List<String> pkFields, SinkRecord record, List<Field> fields) {
    if (config.pkMode() == VerticaSinkConnectorConfig.PrimaryKeyMode.RECORD_KEY) {
      if (record.key() == null) {
        throw new ConnectException("Record key cannot be null when 'pk.mode' is record_key");
      }
      if (record.keySchema().schema().type().isPrimitive()) {
        Field field = new Field(config.pkFields().get(0), 1, record.keySchema().schema());
        fields.add(field);
      } else {
        pkFields.forEach(field -> {
          fields.add(record.keySchema().field(field));
        });
      }
    }
    fields.addAll(record.valueSchema().fields());
  }

  private boolean checkTombstoneRecord(SinkRecord record) {
    return record.value() == null && record.key() != null;
  }

  /**
   * Parameters and WHERE clauses are built by walking the same key schema fields in the same
   * order, so parameter i+1 always matches the i-th "= ?" placeholder.
   */
  private void deleteRow(SinkRecord record, String schemaName, String tablename, VerticaConnection verticaConnection, List<String> pkFields) throws SQLException {

    final List<Object> parameters = getDeleteParameters(record, pkFields);
    try (PreparedStatement stmt = verticaConnection.prepareStatement(getDeleteQuery(record, schemaName, tablename, pkFields))) {
      for (int i = 0; i < parameters.size(); i++) {
        stmt.setObject(i + 1, parameters.get(i));
      }
      int recordsDeleted = stmt.executeUpdate();
      log.debug("{} record(s) has been deleted from vertica table {}.", recordsDeleted, tablename);
    }
  }

  /**
   * String-typed key parts are bound as strings via toString. Others are bound as their Connect
   * objects. A primitive key yields exactly one parameter.
   */
  private List<Object> getDeleteParameters(SinkRecord record, List<String> pkFields) {
    List<Object> parameters = new ArrayList<>();
    if (record.keySchema().schema().type().isPrimitive()) {
      if (record.keySchema().equals(Schema.STRING_SCHEMA)) {
        parameters.add(record.key().toString());
      } else {
        parameters.add(record.key());
      }
    } else {
      Struct keys = (Struct) record.key();
      for (final Field field : record.keySchema().fields()) {
        if (pkFields.contains(field.name())) {
          if (field.schema().equals(Schema.STRING_SCHEMA)) {
            parameters.add(keys.get(field.name()).toString());
          } else {
            parameters.add(keys.get(field.name()));
          }
        }
      }
    }
    return parameters;
  }

  /**
   * Wraps the name in double quotes and doubles any embedded quote, for example my"col becomes
   * "my""col".
   */
  private static String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /**
   * Example: schema public, table orders, and a struct key with id and region both in pkFields
   * give DELETE from "public"."orders" WHERE "id" = ? AND "region" = ?. A primitive key gives a
   * single clause on the first pk field.
   */
  private String getDeleteQuery(SinkRecord record, String schemaName, String tableName, List<String> pkFields) {

    List<String> whereClauses = new ArrayList<>();
    String clause = "%s = ?";
    if (record.keySchema().schema().type().isPrimitive()) {
      whereClauses.add(String.format(clause, quoteIdentifier(pkFields.get(0))));
    } else {
      List<Field> keyFields = record.keySchema().fields();

      for (final Field field : keyFields) {
        if (pkFields.contains(field.name())) {
          whereClauses.add(String.format(clause, quoteIdentifier(field.name())));
        }

      }
    }

    String deleteQuery = "DELETE from ".concat(String.format("%s.%s", quoteIdentifier(schemaName), quoteIdentifier(tableName)))
        .concat(" WHERE ").concat(String.join(" AND ", whereClauses));
    log.trace("Prepared delete query : {} ", deleteQuery);
    return deleteQuery;
  }

  /**
   * Returns a new list each call. kafka mode uses the fixed Kafka coordinate column names, none
   * returns an empty list, and the record modes derive names from the key or value schema.
   */
  private List<String> getPrimaryKeys(SinkRecord record) {

    List<String> pk = new ArrayList<>();
    switch (config.pkMode()) {
      case KAFKA:
        pk.addAll(Constants.DEFAULT_KAFKA_PK_NAMES);
        return pk;
      case NONE:
        return pk;
      case RECORD_KEY:
        return recordKeyModeKeyGenerator(record);
      case RECORD_VALUE:
        return recordValueModeKeyGenerator(record);
      default:
        return pk;
    }
  }

  private List<String> recordValueModeKeyGenerator(SinkRecord record) {

    return getPrimaryKeyfromSchema(record.valueSchema());
  }

  /**
   * An empty pk.fields makes every schema field a key field. Otherwise the configured names are
   * returned in config order and each one must exist. For example, config [id] with fields [id,
   * name] gives [id]; config [x] throws.
   */
  private List<String> getPrimaryKeyfromSchema(final Schema schema) {
    final List<String> pkFields = new ArrayList<>();
    final List<String> pkFieldConfigList = config.pkFields();
    List<String> recordFields = new ArrayList<>();
    schema.fields().forEach(field -> recordFields.add(field.name()));
    if (pkFieldConfigList.isEmpty()) {
      return recordFields;
    }
    pkFieldConfigList.forEach(field -> {
      if (recordFields.contains(field)) {
        pkFields.add(field);
      } else {
        throw new ConnectException(String.format("%s field is not present in the record %s ", field, schema));
      }
    });
    return pkFields;
  }


  /**
   * A primitive key has no field names, so pk.fields must name exactly one column for it. A struct
   * key is resolved against its own schema.
   */
  private List<String> recordKeyModeKeyGenerator(SinkRecord record) {
    final List<String> pkFields = new ArrayList<>();
    if (record.key() != null) {
      if (record.keySchema().schema().type().isPrimitive()) {
        if (config.pkFields().size() != 1) {
          throw new ConnectException("When Record key is primitive, exactly 1 field needs to be specified in pk.fields config.");
        } else {
          pkFields.add(config.pkFields().get(0));
          return pkFields;
        }
      } else {
        return getPrimaryKeyfromSchema(record.keySchema());
      }
    } else {
      throw new ConnectException("Kafka Record key cannot be null, when pk.mode is record_key.");
    }

  }

  /**
   * Tables are written in the order they were first seen. The map is cleared afterwards so a later
   * flush in the same put does not write these rows again.
   */
  void writeRecordsToVertica(Multimap<SchemaTable, SinkRecord> recordsByTable, Connection connection, VerticaConnection verticaConnection) {
    for (SchemaTable schemaTable : recordsByTable.keySet()) {
      if (!recordsByTable.get(schemaTable).isEmpty()) {
        String schemaName = schemaTable.schemaName();
        String tableName = schemaTable.tableName();
        // each table is written with the primary key fields of its own records
        List<String> pkFields = getPrimaryKeys(recordsByTable.get(schemaTable).iterator().next());
        createWriterAndWriteRecordsToDB(recordsByTable.get(schemaTable), connection, verticaConnection, schemaName, tableName, pkFields);
      }
    }
    recordsByTable.clear();
  }

  /**
   * Derives the filter, builds the COPY statement and runs the import for one table. On an SQL, IO
   * or cache-loading failure it rebuilds and retries with its own counter.
   */
  public void createWriterAndWriteRecordsToDB(Collection<SinkRecord> tableRecords, Connection connection, VerticaConnection verticaConnection, String schemaName, String tableName, List<String> pkFields) {
    log.trace("put() - Processing records for table '{}'", tableName);

    // Keep Kafka key columns, primary key columns and columns present in the value schema
    final Predicate<String> filter = columnName ->
        Constants.DEFAULT_KAFKA_PK_NAMES.contains(columnName) || pkFields.contains(columnName)
            || tableRecords.stream()
            .findFirst()
            .map(ConnectRecord::valueSchema)
            .map(schema -> schema.field(columnName) != null)
            .orElse(false);

    final String schemaTable = String.format("%s.%s", schemaName, tableName);

    final RetryCounter retryCounter = RetryCounter.usingExponentialJitter(1, config.maxRetries(),
      1L, TimeUnit.SECONDS);
    while (true) {
      try {
        VerticaStreamWriterBuilder builder = builderCache.get(schemaTable, () ->
            writerBuilderHelper.
                getVerticaStreamWriterBuilder(verticaConnection, schemaName, tableName, filter));

        // The rejected-table schema is created on every attempt, since this call bypasses the
        // createdSchemas map.
        if (!Strings.isNullOrEmpty(config.rejectedTableSchema())) {
          createSchemaIfRequired(connection, config.rejectedTableSchema());
        }

        final String statement = new QueryBuilder(builder, config.rejectedDataLogMode(),
            config.rejectedDataPath(), config.rejectedDataExceptionPath(),
            config.getFormattedRejectedTableSuffix(), config.rejectedTableSchema()).toString();

        log.trace("put() - Creating VerticaCopyStream with statement: {}",
            statement);
        VerticaCopyStream copyStream = writerBuilderHelper
            .getCopyStream(verticaConnection, statement);

        // The stream is started before rows are written; write then feeds it the encoded buffer
        // and runs execute.
        copyStream.start();
        write(connection, tableRecords, builder, copyStream, pkFields);
        break;
      } catch (SQLException | IOException | ExecutionException e) {
        log.warn("Write to Vertica failed, re-attempting: ", e);
        try {
          retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
          retryCounter.close();
          throw new ConnectException("Failed to write records to Vertica",
            retryEx);
        }
      }
    }
  }

  /**
   * Rows are fully encoded before the import begins. The writer is closed before the buffer is
   * read, so its output is complete when the bytes are copied into the input stream.
   */
  private void write(Connection connection, Collection<SinkRecord> tableRecords, VerticaStreamWriterBuilder builder, VerticaCopyStream copyStream, List<String> pkFields) throws IOException, SQLException {
    final Stopwatch stopwatch = Stopwatch.createStarted();

    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(config.inputBufferSize());
    int count = 0;

    try (VerticaStreamWriter writer = builder.build(outputStream)) {
      for (SinkRecord record : tableRecords) {
        // A null key counts as non-primitive here, so getValues then treats the key as a (null)
        // Struct.
        boolean isRecordKeyPrimitive = null != record.key() && record.keySchema().schema().type().isPrimitive();
        final Object[] values = getValues(writer, record, pkFields, isRecordKeyPrimitive);
        log.trace("Writing row");
        writer.write(values);
        count++;
      }
      log.info("Wrote {} record(s) to stream", count);
    }

    final ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
    outputStream.close();

    // The COPY runs on the executor so the caller can bound the wait. SQL errors are wrapped and
    // later surface as ExecutionException.
    final Future<?> importFuture = executorService.submit(() -> {
      try {
        copyStream.addStream(inputStream);
        copyStream.execute();
      } catch (SQLException e) {
        throw new ConnectException(e);
      }
    });

    log.info("Waiting for import to complete.");
    try {
      checkRejectedRecords(connection, copyStream, stopwatch, importFuture, count);
    } catch (InterruptedException | ExecutionException e) {
      log.error("Exception thrown", e);
      throw new SQLException("Import into Vertica failed", e);
    } finally {
      inputStream.close();
    }
  }

  /**
   * Fills one slot per writer column, in column order. In kafka mode the first N columns, where N
   * is the number of Kafka coordinate names, take topic, partition and offset. In record_key mode,
   * pk columns are read from the key: the whole primitive key for the first pk field, or the named
   * struct field. Every other column is read from the value struct by name. Example: struct key
   * {id} and value {name} fill id from the key and name from the value.
   */
  private Object[] getValues(VerticaStreamWriter writer, SinkRecord record, List<String> pkFields, boolean isRecordKeyPrimitive) {
    Struct key = null;
    if (!isRecordKeyPrimitive) {
      key = (Struct) record.key();
    }
    final Struct value = (Struct) record.value();
    int i = 0;

    final Object[] values = new Object[writer.columns().size()];
    for (VerticaColumnInfo columnInfo : writer.columns()) {
      if (config.pkMode() == VerticaSinkConnectorConfig.PrimaryKeyMode.KAFKA && i < Constants.DEFAULT_KAFKA_PK_NAMES.size()) {
        values[i] = getKafkaKeyColumnValue(columnInfo, record);
        i++;
      } else {
        boolean isKeyColumn = config.pkMode() == VerticaSinkConnectorConfig.PrimaryKeyMode.RECORD_KEY && pkFields.contains(columnInfo.name());
        if (isKeyColumn && isRecordKeyPrimitive && columnInfo.name().equals(config.pkFields().get(0).trim())) {
          values[i] = adaptValue(columnInfo, record.key());
          i++;
        } else if (isKeyColumn && !isRecordKeyPrimitive) {
          values[i] = adaptValue(columnInfo, key.get(columnInfo.name()));
          i++;
        } else {
          values[i] = adaptValue(columnInfo, value.get(columnInfo.name()));
          i++;
        }
      }
    }

    return values;
  }

  /**
   * Maps the Kafka coordinate column names to the record's topic, partition and offset; any other
   * name yields null.
   */
  private Object getKafkaKeyColumnValue(VerticaColumnInfo columnInfo, SinkRecord record) {

    switch (columnInfo.name()) {
      case "__connect_topic":
        return adaptValue(columnInfo, record.topic());
      case "__connect_partition":
        return adaptValue(columnInfo, record.kafkaPartition());
      case "__connect_offset":
        return adaptValue(columnInfo, record.kafkaOffset());
      default:
        return null;
    }
  }

  /**
   * Waits up to the stream timeout. On timeout the import is cancelled, the transaction is rolled
   * back, and a ConnectException ends the retry loop. Rejected rows are only logged with their row
   * numbers and do not fail the batch.
   */
  private void checkRejectedRecords(Connection connection, VerticaCopyStream copyStream, Stopwatch stopwatch, Future<?> importFuture, int count) throws InterruptedException, ExecutionException, SQLException {
    try {
      importFuture.get(config.streamTimeoutMs(), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      log.warn("Import exceeded timeout of {} ms. Rolling back", config.streamTimeoutMs(), e);
      importFuture.cancel(true);
      connection.rollback();
      throw new ConnectException(String.format("Import exceeded timeout of %d ms", config.streamTimeoutMs()), e);
    }
    log.info("put() - Imported {} record(s) in {} millisecond(s).", count, stopwatch.elapsed(TimeUnit.MILLISECONDS));

    final int rejectedCount = copyStream.getRejects().size();
    if (rejectedCount > 0) {
      log.warn("put() - Rejected {} record(s).", rejectedCount);
      for (final Long rejectedRow : copyStream.getRejects()) {
        log.warn("Rejected row {}", rejectedRow);
      }
    }
  }

  /**
   * INTEGER columns get Integer, Short and Byte widened to Long. NUMERIC columns get numbers and
   * strings as BigDecimal; for example, Integer 7 becomes 7 and the string "12.30" becomes 12.30
   * with scale 2. Everything else passes through unchanged.
   */
  private Object adaptValue(VerticaColumnInfo columnInfo, Object value) {
    if ("INTEGER".equals(columnInfo.type().name())) {
      if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
        return ((Number) value).longValue();
      }
    } else if ("NUMERIC".equals(columnInfo.type().name())) {
      if (value instanceof Float) {
        return BigDecimal.valueOf((Float) value);
      } else if (value instanceof Double) {
        return BigDecimal.valueOf((Double) value);
      } else if (value instanceof Byte) {
        return BigDecimal.valueOf((Byte) value);
      } else if (value instanceof Short) {
        return BigDecimal.valueOf((Short) value);
      } else if (value instanceof Integer) {
        return BigDecimal.valueOf((Integer) value);
      } else if (value instanceof Long) {
        return BigDecimal.valueOf((Long) value);
      } else if (value instanceof String) {
        return new BigDecimal(value.toString());
      }
    }
    return value;
  }

  private void retryOperation(RetryCounter retryCounter) {
    try {
      retryCounter.backoffAfterFailedAttempt();
    } catch (RetryCounter.RetryCounterException retryEx) {
      retryCounter.close();
      throw new ConnectException("Max retry attempt exceeded.", retryEx);
    }
  }

  @Override
  public void stop() {
    if (executorService != null) {
      executorService.shutdown();
    }
  }
}
