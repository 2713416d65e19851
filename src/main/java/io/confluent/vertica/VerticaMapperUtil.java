/*
 * Translates Kafka Connect schema types into Vertica column types for DDL. It decides whether a
 * record field still matches an existing column, and it registers columns on a stream writer
 * builder.
 */
package io.confluent.vertica;

import com.github.jcustenborder.vertica.VerticaColumnType;
import com.github.jcustenborder.vertica.VerticaStreamWriterBuilder;

import java.util.Objects;

import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema.Type;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerticaMapperUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(VerticaMapperUtil.class);


  public static String matchSchemaTypeToVerticaDataType(String schemaType, String schemaName) {
    //handle if field is logical type
    if (schemaName != null) {
      switch (schemaName) {
        case Decimal.LOGICAL_NAME:
          return "DECIMAL";
        case Date.LOGICAL_NAME:
          return "DATE";
        case Time.LOGICAL_NAME:
          return "TIME";
        case Timestamp.LOGICAL_NAME:
          return "TIMESTAMP";
        default:
          break;
      }
    }
    // For example, INT16 and INT64 both become INT; a type with no case here, such as ARRAY,
    // throws a ConnectException.
    switch (schemaType.toUpperCase()) {
      case "INT8":
      case "INT32":
      case "INT16":
      case "INT64":
        return "INT";
      case "FLOAT32":
      case "FLOAT64":
        return "FLOAT";
      case "BOOLEAN":
        return "BOOLEAN";
      case "STRING":
        return "VARCHAR(1024)";
      case "BYTES":
        return "VARBINARY(1024)";
      default:
        throw new ConnectException(String.format("%s type doesn't have a mapping to the SQL database column type", schemaType.toUpperCase()));
    }
  }

  //checks whether a sink record field matches an existing table column
  public static boolean matchFieldToVerticaColumn(Field field, VerticaDbStructure.VerticaColumn verticaColumn) {
    if (!field.name().equals(verticaColumn.getColumnName())) {
      return false;
    }
    String dataType = verticaColumn.getDataType().toUpperCase();
    String schemaType = field.schema().type().getName();
    // Strings, decimals and bytes are matched by prefix because the table reports sized types such
    // as VARCHAR(1024); decimals are expected as NUMERIC rather than the DECIMAL used at creation.
    if (schemaType.equals(Type.STRING.getName())) {
      if (!(dataType.startsWith("VARCHAR"))) {
        return false;
      }
    } else if (Decimal.LOGICAL_NAME.equals(field.schema().name())) {
      if (!dataType.startsWith("NUMERIC")) {
        return false;
      }
    } else if (schemaType.equals(Type.BYTES.getName())) {
      if (!dataType.startsWith("VARBINARY")) {
        return false;
      }
    } else if (!(matchSchemaTypeToVerticaDataType(schemaType, field.schema().name()).equals(dataType))) {
      return false;
    }
    //nullability must match
    if (field.schema().isOptional() != verticaColumn.isNullable()) {
      return false;
    }
    //Check default values are same or both are null
    if (!(Objects.isNull(field.schema().defaultValue())) && !(Objects.isNull(verticaColumn.getDefaultValue()))) {
      if (!field.schema().defaultValue().toString().equals(verticaColumn.getDefaultValue())) {
        return false;
      }
    }
    // Fails when only one side has a default.
    if ((!(Objects.isNull(field.schema().defaultValue()))) ^ (!(Objects.isNull(verticaColumn.getDefaultValue())))) {
      return false;
    }
    return true;
  }

  public static void mapVerticaColumn(VerticaStreamWriterBuilder builder, String columnName, String stype) {
    // INT is registered as INTEGER with a size of 8; any other value must name a VerticaColumnType
    // constant, or valueOf throws an IllegalArgumentException.
    if ("INT".equals(stype)) {
      LOGGER.trace("mapVerticaColumn() - '{}' = {}", columnName, VerticaColumnType.INTEGER);
      builder.column(columnName, VerticaColumnType.INTEGER, 8);
    } else {
      VerticaColumnType type = VerticaColumnType.valueOf(stype);
      LOGGER.trace("mapVerticaColumn() - '{}' = {}", columnName, type);
      builder.column(columnName, type);
    }
  }

  public static void mapVerticaColumn(VerticaStreamWriterBuilder builder, String columnName, int precision, int scale) {
    LOGGER.trace("mapVerticaColumn() - '{}' = {}({},{})", columnName, VerticaColumnType.NUMERIC, precision, scale);
    builder.column(columnName, VerticaColumnType.NUMERIC, precision, scale);
  }
}
