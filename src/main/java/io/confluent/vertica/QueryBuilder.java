/*
 * Renders the COPY statement for one load each time toString is called, reading the builder
 * afresh, so it reflects the builder's current schema, table, columns, compression and load
 * method. The target and the column list come first, then the stream format, then a rejected-data
 * clause picked by the logging mode, and it always ends with NO COMMIT.
 */
package io.confluent.vertica;

import com.github.jcustenborder.vertica.VerticaStreamWriterBuilder;

import io.confluent.connect.utils.Strings;

import java.util.stream.Collectors;

import static io.confluent.vertica.VerticaDbStructure.quoteIdentifier;

/**
 * Builds the COPY statement that loads the stream of a {@link VerticaStreamWriterBuilder}, with the
 * reject clause of the rejected record logging mode ("log", "table" or "file").
 */
public class QueryBuilder {
  private final VerticaStreamWriterBuilder builder;
  private final String logMode;
  private final String rejectedDataPath;
  private final String rejectedDataExceptionPath;
  private final String rejectedTableSuffix;
  private final String rejectedTableSchema;

  public QueryBuilder(VerticaStreamWriterBuilder builder, String logMode, String rejectedDataPath,
      String rejectedDataExceptionPath, String rejectedTableSuffix, String rejectedTableSchema) {
    this.builder = builder;
    this.logMode = logMode;
    this.rejectedDataPath = rejectedDataPath;
    this.rejectedDataExceptionPath = rejectedDataExceptionPath;
    this.rejectedTableSuffix = rejectedTableSuffix;
    this.rejectedTableSchema = rejectedTableSchema;
  }

  @Override
  public String toString() {
    // Each name is quoted on its own by quoteIdentifier, and the columns are joined in the
    // builder's order inside parentheses. The compression and load method are appended by their
    // enum names, for example GZIP and AUTO.
    StringBuilder query = new StringBuilder("COPY ")
        .append(quoteIdentifier(builder.schema())).append('.').append(quoteIdentifier(builder.table()))
        .append(builder.columnInfos().stream().map(c -> quoteIdentifier(c.name()))
            .collect(Collectors.joining(", ", " (", ")")))
        .append(" FROM STDIN NATIVE ").append(builder.compressionType())
        .append(' ').append(builder.loadMethod());
    // A mode other than "table" or "file", such as "log" or null, adds no reject clause. The
    // equals calls are made on the literals, so a null mode does not throw.
    if ("table".equals(logMode)) {
      // A null or empty reject schema falls back to the target's schema. The reject table is named
      // as the target table plus the suffix, so orders with the suffix _rej gives orders_rej,
      // quoted as one identifier.
      String schema = Strings.isNullOrEmpty(rejectedTableSchema) ? builder.schema() : rejectedTableSchema;
      query.append(" REJECTED DATA AS TABLE ").append(quoteIdentifier(schema)).append('.')
          .append(quoteIdentifier(builder.table() + rejectedTableSuffix));
    } else if ("file".equals(logMode)) {
      // Both paths are placed inside single quotes exactly as configured.
      query.append(" REJECTED DATA '").append(rejectedDataPath)
          .append("' EXCEPTIONS '").append(rejectedDataExceptionPath).append('\'');
    }
    // NO COMMIT leaves the load inside the caller's transaction, so the caller has to commit or
    // roll back afterwards.
    return query.append(" NO COMMIT").toString();
  }
}
