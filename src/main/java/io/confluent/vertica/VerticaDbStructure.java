/*
 * Compares a Vertica table's columns with a sink record's fields, and creates the table or adds
 * columns when they differ. createOrAmendIfNecessary is the entry point. It reads column
 * definitions through getDbColumns, caching them per table in dbColumnCache. It then works out
 * which columns the record lacks and which fields the table lacks. From there it compares types,
 * checks the extra columns, adds columns through amendIfNecessary and alterTable, or creates the
 * table through createTableIfDoesNotExist. Each schema change ends in fieldsChanged, which drops
 * the table from both caches, and each SQLException is retried with jittered exponential backoff
 * up to config.maxRetries().
 */
package io.confluent.vertica;

import com.github.jcustenborder.vertica.VerticaStreamWriterBuilder;
import com.google.common.cache.Cache;

import io.confluent.connect.utils.RetryCounter;
import io.confluent.connect.utils.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerticaDbStructure {
  private static final Logger LOGGER = LoggerFactory.getLogger(VerticaDbStructure.class);
  private VerticaSinkConnectorConfig config;
  private VerticaStreamWriterBuilderHelper writerBuilderHelper;
  private Cache<String,VerticaStreamWriterBuilder> builderCache;
  /**
   * Column definitions read per table; an empty set, meaning no columns were found, is cached as
   * well until fieldsChanged removes the entry.
   */
  private Map<SchemaTable,Set<VerticaColumn>> dbColumnCache;

  public VerticaDbStructure(VerticaSinkConnectorConfig config, VerticaStreamWriterBuilderHelper writerBuilderHelper, Cache<String,VerticaStreamWriterBuilder> builderCache) {
    this.config = config;
    this.writerBuilderHelper = writerBuilderHelper;
    this.builderCache = builderCache;
    this.dbColumnCache = new HashMap<>();
  }


  /**
   * @param schemaTable Table to create or amend.
   * @param fields Fields of the sink record
   * @param connection connection
   * @param shouldAmend if true column alters are executed, if false only the need for an amend is reported
   * @return true if the table definition differs from the record fields or was amended.
   */
  public boolean createOrAmendIfNecessary(SchemaTable schemaTable, List<Field> fields, Connection connection, boolean shouldAmend, List<String> pkFields) {
    // One counter serves every pass of the loop below; nested calls keep their own counters and
    // turn their SQL failures into ConnectException, so only failures from reading or checking
    // columns are retried here.
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(1, config.maxRetries(), 1, TimeUnit.SECONDS);
    while(true) {
      try {
        Set<VerticaColumn> dbColumns;
        if(dbColumnCache.containsKey(schemaTable)) {
          dbColumns = dbColumnCache.get(schemaTable);
        } else {
          dbColumns = getDbColumns(schemaTable, connection);
          dbColumnCache.put(schemaTable, dbColumns);
        }
        // Extra columns are matched by exact name, while extra fields ignore case, so a field "ID"
        // against a column "id" yields one extra column and no extra field.
        Set<VerticaDbStructure.VerticaColumn> extraColumns = getExtraColumns(fields, dbColumns);
        Set<Field> extraFields = getExtraFields(fields, dbColumns);
        // When no name differs, every column has a field of the same exact name, so fieldMap.get
        // below never returns null; with no fields and no columns the loop is skipped and false is
        // returned.
        if (extraColumns.isEmpty() && extraFields.isEmpty()) {
          //check for datatypes
          boolean equal = true;
          Map<String, Field> fieldMap = new HashMap<>();
          fields.forEach(f -> fieldMap.put(f.name(), f));
          for (VerticaColumn column : dbColumns) {
            // A difference in type, nullability or default only reports true here; nothing is
            // altered on this path.
            if (!VerticaMapperUtil.matchFieldToVerticaColumn(fieldMap.get(column.getColumnName()), column)) {
              equal = false;
              break;
            }
          }
          if (equal) {
            return false;
          }
          return true;
        }
        boolean amend = false;
        if (!extraColumns.isEmpty()) {
          // Throws if any extra column outside the Kafka coordinates is NOT NULL without a
          // default, and removes those coordinate columns from extraColumns in place.
          assertIfExtraColumnsAcceptable(schemaTable, connection, extraColumns, fields);
          LOGGER.debug("Found columns that are present in the table but not in the sink record fields");
          amend = true;
          if (shouldAmend) {
            // Invalidates both caches for the table even though no DDL runs on this path.
            fieldsChanged(schemaTable);
          }
        }
        //add new fields
        if (!dbColumns.isEmpty() && !extraFields.isEmpty()) {
          LOGGER.debug("Found sink record fields that are not present as columns in the table.");
          amend = amendIfNecessary(schemaTable, extraFields, connection, shouldAmend);
        } else if (dbColumns.isEmpty()) {
          if (config.autoCreateTable()) {
            //create the table
            LOGGER.debug("found empty db columns, creating");
            // createTableIfDoesNotExist returns false on success, so the result after creating the
            // table is false.
            amend = createTableIfDoesNotExist(fields, schemaTable, connection, pkFields);
          } else {
            throw new ConnectException(String.format("Table %s does not exists and auto-creation is disabled", schemaTable));
          }
        }
        return amend;
      } catch (SQLException e) {
        LOGGER.warn("Failed to create or amend a table, re-attempting: ", e);
          // When the counter allows no further attempt, it throws, and the failure is rethrown as
          // a ConnectException carrying the retry error.
          try {
          retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
          retryCounter.close();
          throw new ConnectException("Failed to create or amend a table", retryEx);
        }
      }
    }
  }


  //this check just throws correct message
  private void assertIfExtraColumnsAcceptable(SchemaTable schemaTable, Connection connection, Set<VerticaDbStructure.VerticaColumn> extraColumns, List<Field> fields) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(Constants.COLUMN_DEFINITION_SQL);

    try {
      // The names are collected before the Kafka coordinate columns are removed, so the error
      // message lists every extra column.
      List<String> missingColumnNames = new ArrayList<>();
      extraColumns.forEach(c -> missingColumnNames.add(c.getColumnName()));
      extraColumns.removeIf(c -> c.getColumnName().equals(VerticaSinkConnectorConfig.KafkaKeyModeFields.__TOPIC.getName()));
      extraColumns.removeIf(c -> c.getColumnName().equals(VerticaSinkConnectorConfig.KafkaKeyModeFields.__PARTITION.getName()));
      extraColumns.removeIf(c -> c.getColumnName().equals(VerticaSinkConnectorConfig.KafkaKeyModeFields.__OFFSET.getName()));
      for (VerticaColumn column : extraColumns) {
        // For example, a column declared NOT NULL with no default and absent from the record stops
        // processing, while a nullable column passes.
        if (!column.isNullable() && Strings.isNullOrEmpty(column.getDefaultValue())) {
          throw new ConnectException(
              String.format(
                  "Table %s has columns %s which is not present in sink record field %s also is either not optional or do not have default value.",
                  schemaTable, missingColumnNames.toString(), fields.toString()));
        }
      }
    } finally {
      statement.close();
    }
  }

  /**
   * Returns the table columns whose names are absent from the record fields, compared
   * case-sensitively.
   */
  private Set<VerticaColumn> getExtraColumns(List<Field> fields, Set<VerticaDbStructure.VerticaColumn> dbColumns) {
    Set<VerticaColumn> extraColumns = new HashSet<>();
    Set<String> recordFields = new HashSet<>();
    for(Field field : fields) {
      recordFields.add(field.name());
    }
    for(VerticaColumn column : dbColumns) {
      if (!recordFields.contains(column.getColumnName())) {
        extraColumns.add(column);
      }
    }
    return extraColumns;
  }

  /**
   * @return always false
   */
  boolean createTableIfDoesNotExist(List<Field> fields, SchemaTable schemaTable, Connection connection, List<String> pkFields) {
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(1, config.maxRetries(), 1, TimeUnit.SECONDS);
    while (true) {
      try {
        // The query is rebuilt on each attempt and looks like CREATE TABLE IF NOT EXISTS "s"."t"
        // (__topic varchar(1024), __partition int, __offset int ,"id" INT NOT NULL, CONSTRAINT pk
        // PRIMARY KEY ( "id" ) ENABLED).
        StringBuilder createQuery = new StringBuilder();
        createQuery.append("CREATE TABLE IF NOT EXISTS ");
        createQuery.append(quoteIdentifier(schemaTable.schemaName())).append('.').append(quoteIdentifier(schemaTable.tableName()));
        createQuery.append(" (");
        // if configuration is set to kafka, we add the __topic, __partition, and __offset columns
        addKafkaCoordinatesIfRequired(createQuery);
        writeColumnsSpec(createQuery, fields);
        writePrimaryKeyConstraint(createQuery, pkFields);
        createQuery.append(")");
        Statement st = connection.createStatement();
        st.execute(createQuery.toString());
        st.close();
        break;
      } catch (SQLException e) {
        LOGGER.warn("Create table failed, re-attempting", e);
        try {
          retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
          retryCounter.close();
          // Once retries run out, the last SQLException is given as the cause.
          throw new ConnectException(String.format("Failed to create table : %s", schemaTable), e);
        }
      }
    }
    // Drops the cached column set (empty before creation) so the next call reads the new columns.
    fieldsChanged(schemaTable);
    return false;
  }

  private void addKafkaCoordinatesIfRequired(StringBuilder createQuery) {
    if (config.pkMode() == VerticaSinkConnectorConfig.PrimaryKeyMode.KAFKA) {
      //add the kafka coordinates
      createQuery.append(String.format("%s varchar(1024)", VerticaSinkConnectorConfig.KafkaKeyModeFields.__TOPIC.getName()));
      createQuery.append(String.format(", %s int", VerticaSinkConnectorConfig.KafkaKeyModeFields.__PARTITION.getName()));
      createQuery.append(String.format(", %s int ,", VerticaSinkConnectorConfig.KafkaKeyModeFields.__OFFSET.getName()));
    }
  }


  private void writePrimaryKeyConstraint(StringBuilder createQuery, List<String> pkFields) {
    if (pkFields.isEmpty()) {
      return;
    }
    StringBuilder keys = new StringBuilder();
    pkFields.forEach(key -> keys.append(quoteIdentifier(key) + ","));
    // Removes the trailing comma, so a key list ["a","b"] becomes "a","b" with each name quoted.
    keys.deleteCharAt(keys.length() - 1);
    createQuery.append(String.format(", CONSTRAINT pk PRIMARY KEY ( %s ) ENABLED", keys.toString()));
  }

  /**
   * Write all sink record fields to create table query.
   * @param queryBuilder String builder for query.
   * @param fields sink record fields
   */
  private void writeColumnsSpec(StringBuilder queryBuilder, List<Field> fields) {
    // Writes each field as "name" TYPE followed by DEFAULT, NULL or NOT NULL, with a comma after
    // every field.
    fields.forEach(field -> {
      queryBuilder.append(quoteIdentifier(field.name())).append(" ");
      String dataType = VerticaMapperUtil.matchSchemaTypeToVerticaDataType(field.schema().type().getName(), field.schema().name());
      queryBuilder.append(dataType);
      checkDefaultAndOptionalType(queryBuilder, field);
      queryBuilder.append(",");
    });
    // Removes the comma left after the last field.
    queryBuilder.deleteCharAt(queryBuilder.length() - 1);
  }

  /**
   * Write missing sink record fields to alter table table query.
   * @param queryBuilder String builder for query.
   * @param fields sink record fields
   */
  private void writeAlterTableSpec(StringBuilder queryBuilder, List<Field> fields, String table) {
    // Writes one ALTER TABLE … ADD statement per field, each ending in a semicolon; alterTable
    // runs the whole string in a single execute call.
    fields.forEach(field -> {
      queryBuilder.append("ALTER TABLE ").append(table).append(" ADD ");
      queryBuilder.append(quoteIdentifier(field.name())).append(" ");
      String dataType = VerticaMapperUtil.matchSchemaTypeToVerticaDataType(field.schema().type().getName(), field.schema().name());
      queryBuilder.append(dataType);
      checkDefaultAndOptionalType(queryBuilder, field);
      queryBuilder.append(";");
    });
  }

  /**
   * @return True if an amend table query was executed.
   */
  public boolean amendIfNecessary(SchemaTable schemaTable, Set<Field> extraFields, Connection connection, boolean shouldAmend) throws SQLException {
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(1, config.maxRetries(), 1, TimeUnit.SECONDS);
    if (extraFields.isEmpty()) {
      return false;
    }

    //if this is false we throw an exception before we do anything
    for (Field extraField : extraFields) {
      if (!extraField.schema().isOptional() && extraField.schema().defaultValue() == null) {
        throw new ConnectException(
            String.format(
                "Cannot ALTER %s to add missing field %s, as it is not optional and does not have a default value",
                schemaTable,
                extraField
            )
        );
      }
    }
    if (!config.autoEvolve()) {
      throw new ConnectException(
          String.format(
              "Table %s is missing fields (%s) and auto-evolution is disabled",
              schemaTable,
              extraFields
          )
      );
    }
    while (true) {
      try {
        // With shouldAmend false, nothing runs and true only reports that an amend is needed.
        if (shouldAmend) {
          alterTable(schemaTable, extraFields, connection);
          fieldsChanged(schemaTable);
        }
        return true;
      } catch (SQLException sqle) {
        LOGGER.warn("Failed to amend table, re-attempting: ", sqle);
        try {
          retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
          retryCounter.close();
          throw new ConnectException(String.format("Failed to amend table '%s' with additional fields", schemaTable.toString()), retryEx);
        }
      }
    }
  }

  /**
   * Alter table to add new sink record fields
   * @throws SQLException
   */
  void alterTable(SchemaTable schemaTable, Set<Field> missingFields, Connection connection) throws SQLException {
    StringBuilder alterQuery = new StringBuilder();
    Statement st = connection.createStatement();
    // The set is copied into a list, so the order of the ALTER statements follows the set's
    // iteration order.
    writeAlterTableSpec(alterQuery, new ArrayList<>(missingFields),
        quoteIdentifier(schemaTable.schemaName()) + "." + quoteIdentifier(schemaTable.tableName()));
    try {
      st.execute(alterQuery.toString());
    } finally {
      st.close();
    }
  }


  private void fieldsChanged(SchemaTable schemaTable) {
    // The writer-builder cache is keyed by the table's string form, whereas the column cache is
    // keyed by the SchemaTable itself.
    this.builderCache.invalidate(schemaTable.toString());
    this.dbColumnCache.remove(schemaTable);
  }

  /**
   * Returns the fields absent from the table; a field is dropped first on an exact name match,
   * then on a match that ignores case.
   */
  private Set<Field> getExtraFields(List<Field> fields, Set<VerticaColumn> dbColumns) {
    Set<Field> extraFields = new HashSet<>();
    List<String> dbColumnNames = new ArrayList<>();
    dbColumns.forEach(c -> dbColumnNames.add(c.getColumnName()));
    fields.forEach(field -> {
      if (!dbColumnNames.contains(field.name())) {
        extraFields.add(field);
      }
    });
    if (extraFields.isEmpty()) {
      return extraFields;
    }
    // check if column names is case-sensitive;
    Set<String> columnNamesLowerCase = new HashSet<>();
    for (String columnName : dbColumnNames) {
      columnNamesLowerCase.add(columnName.toLowerCase());
    }
    // Fewer lower-cased names than original names means two columns differ only by case, so a
    // case-insensitive match could hit either one.
    if (columnNamesLowerCase.size() != dbColumnNames.size()) {
      LOGGER.warn("Table has column names that differ only by case. Original columns={}", dbColumnNames);
    }
    Set<Field> extraFieldsIgnoreCase = new HashSet<>();
    for (Field missing : extraFields) {
      if (!columnNamesLowerCase.contains(missing.name().toLowerCase())) {
        extraFieldsIgnoreCase.add(missing);
      }
    }
    if (extraFieldsIgnoreCase.size() > 0) {
      LOGGER.info("Unable to find fields {} among column names {}", extraFieldsIgnoreCase, dbColumnNames);
    }
    return extraFieldsIgnoreCase;
  }

  Set<VerticaColumn> getDbColumns(SchemaTable schemaTable, Connection connection) throws SQLException{
    Set<VerticaColumn> columns = new HashSet<>();
    // Parameter 1 is the schema name and parameter 2 is the table name; each result row becomes
    // one column, read by the indexes in Constants, and no rows yields an empty set.
    try (PreparedStatement statement = connection.prepareStatement(Constants.COLUMN_DEFINITION_SQL)) {
      statement.setString(1, schemaTable.schemaName());
      statement.setString(2, schemaTable.tableName());
      ResultSet results = statement.executeQuery();
      while(results.next()) {
        VerticaColumn verticaColumn = new VerticaColumn(
            results.getString(Constants.INDEX_OF_COLUMN_NAME),
            results.getString(Constants.INDEX_OF_DATA_TYPE),
            results.getString(Constants.INDEX_OF_IS_NULLABLE),
            results.getString(Constants.INDEX_OF_COLUMN_DEFAULT)
        );
        columns.add(verticaColumn);
      }
    }
    return columns;
  }



  private boolean isColumnOptional(Field field) {
    return field.schema().isOptional();
  }

  static String quoteIdentifier(String name) {
    // Embedded double quotes are doubled, so my"col becomes "my""col".
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  private void checkDefaultAndOptionalType(StringBuilder queryBuilder, Field field) {
    // A default takes precedence over optionality; an optional string with the default it's
    // becomes DEFAULT 'it''s', and other defaults are written with their toString form.
    if (field.schema().defaultValue() != null) {
      queryBuilder.append(" DEFAULT ");
      if (field.schema().type().getName().equalsIgnoreCase("string")) {
        // quotes inside the literal are doubled so the value stays one SQL string
        queryBuilder.append('\'').append(String.valueOf(field.schema().defaultValue()).replace("'", "''")).append('\'');
      } else {
        queryBuilder.append(field.schema().defaultValue());
      }
    } else if (isColumnOptional(field)) {
      queryBuilder.append(" NULL");
    } else {
      // Not nullable and don't have default
      queryBuilder.append(" NOT NULL");
    }
  }

  public class VerticaColumn {
    public VerticaColumn(String columnName, String dataType, String isNullable, String defaultValue) {
      this.columnName = columnName;
      this.dataType = dataType;
      // Only "t" counts as nullable; any other value counts as not nullable, and a null value
      // throws a NullPointerException.
      this.isNullable = isNullable.equals("t");
      this.defaultValue = defaultValue;
    }

    private String columnName;
    private String dataType;
    private boolean isNullable;
    private String defaultValue;

    public boolean isNullable() {
      return this.isNullable;
    }

    public String getColumnName() {
      return this.columnName;
    }

    public String getDataType() {
      return dataType;
    }

    public String getDefaultValue() {
      return defaultValue;
    }
  }

}
