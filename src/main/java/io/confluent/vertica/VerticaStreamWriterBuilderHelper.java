/*
 * Builds a VerticaStreamWriterBuilder for one table. Compression and load settings come from the
 * connector config, and the schema and table names are unquoted. Column definitions are then
 * queried, and each column that passes the caller's filter is mapped by the leading word of its
 * type. NUMERIC columns also carry precision and scale parsed from the type text. A second method
 * wraps a Vertica connection and a COPY statement in a copy stream.
 */
package io.confluent.vertica;

import com.github.jcustenborder.vertica.VerticaStreamWriterBuilder;
import com.vertica.jdbc.VerticaConnection;
import com.vertica.jdbc.VerticaCopyStream;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerticaStreamWriterBuilderHelper {
    private static final Logger log = LoggerFactory.getLogger(VerticaStreamWriterBuilderHelper.class);
    private static final Pattern DATA_TYPE_PATTERN = Pattern.compile("^[a-z]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]+");

    /**
     * Read by getVerticaStreamWriterBuilder for the compression type and load method on every
     * builder it creates.
     */
    private VerticaSinkConnectorConfig config;

    public VerticaStreamWriterBuilderHelper(VerticaSinkConnectorConfig config) {
        this.config = config;
    }

    VerticaStreamWriterBuilder getVerticaStreamWriterBuilder(
            Connection connection,
            String schemaName,
            String tableName,
            Predicate<String> columnFilter
    ) throws SQLException {
        VerticaStreamWriterBuilder builder = new VerticaStreamWriterBuilder();
        builder.compressionType(this.config.compressionType());
        builder.loadMethod(this.config.loadMethod());
        // Unquoting happens before both the builder settings and the query parameters, so for
        // example "\"Orders\"" is matched as Orders.
        tableName = this.getValidIdentifierName(tableName);
        schemaName = this.getValidIdentifierName(schemaName);
        builder.table(tableName);
        builder.schema(schemaName);
        log.trace("Finding columns for '{}.{}'", schemaName, tableName);

        try (
                PreparedStatement statement = connection.prepareStatement(Constants.COLUMN_DEFINITION_SQL);
        ) {
            statement.setString(1, schemaName);
            statement.setString(2, tableName);

            try (
                    ResultSet results = statement.executeQuery();
            ) {
                while(results.next()) {
                    String columnName = results.getString(Constants.INDEX_OF_COLUMN_NAME);
                    String dataType = results.getString(Constants.INDEX_OF_DATA_TYPE);
                    // Columns rejected by the filter are skipped silently; only unparseable types
                    // produce a warning.
                    if (columnFilter.test(columnName)) {
                        // The pattern takes only the leading letters, so "varchar(80)" yields
                        // VARCHAR; type text starting with a non-letter is logged and the column
                        // is left out of the builder.
                        Matcher typeMatcher = DATA_TYPE_PATTERN.matcher(dataType);
                        if (!typeMatcher.find()) {
                            log.warn("Could not match '{}' for column '{}'", dataType, columnName);
                        } else {
                            String stype = typeMatcher.group(0).toUpperCase();
                            if ("NUMERIC".equals(stype)) {
                                // Precision and scale are the first two numbers in the type, e.g. numeric(p,s)
                                Matcher numericMatcher = NUMERIC_PATTERN.matcher(dataType);
                                // For "numeric(37,15)" the first find gives precision 37 and the
                                // second gives scale 15; the type text must hold two digit runs,
                                // because group() after a failed find throws
                                // IllegalStateException.
                                numericMatcher.find();
                                int precision = Integer.parseInt(numericMatcher.group());
                                numericMatcher.find();
                                int scale = Integer.parseInt(numericMatcher.group());
                                VerticaMapperUtil.mapVerticaColumn(builder, columnName, precision, scale);
                            } else {
                                VerticaMapperUtil.mapVerticaColumn(builder, columnName, stype);
                            }
                        }
                    }
                }

                // The statement and result set are both closed by try-with-resources once all rows
                // are read.
                return builder;
            }
        }
    }


    // Strips surrounding double quotes from a quoted identifier
    private String getValidIdentifierName(String identifier) {
        // The identifier must be non-empty, since charAt(0) throws on an empty string; a name
        // quoted on only one side is returned unchanged.
        return identifier.charAt(0) == '"' && identifier.charAt(identifier.length() - 1) == '"' ? identifier.substring(1, identifier.length() - 1) : identifier;
    }

    /**
     * Each call opens a new stream on the given connection for the given COPY statement.
     */
    VerticaCopyStream getCopyStream(VerticaConnection verticaConnection, String statement) throws SQLException {
        return new VerticaCopyStream(verticaConnection, statement);
    }
}
