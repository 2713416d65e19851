// Stand-in for the Vertica JDBC driver's VerticaCopyStream (a Vertica server can't be had here): it runs the
// connector's "COPY ... FROM STDIN NATIVE ..." against PostgreSQL by decoding the stream that the
// vertica-stream-writer stand-in writes and inserting its rows in the caller's transaction, one savepoint a
// row (the DataSource's connections set one before each statement). A row that the database refuses is left
// out; its number goes to getRejects() and, as the statement asks, to the reject table (REJECTED DATA AS
// TABLE) or the files (REJECTED DATA '...' EXCEPTIONS '...').
package com.vertica.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoInputStream;
import org.anarres.lzo.LzoLibrary;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class VerticaCopyStream {
  private static final Pattern COPY = Pattern.compile("COPY (\\S+) \\((.*)\\) FROM STDIN NATIVE (\\w+) \\w+"
      + "(?: REJECTED DATA AS TABLE (\\S+)| REJECTED DATA '([^']*)' EXCEPTIONS '([^']*)')? NO COMMIT", Pattern.DOTALL);

  private final VerticaConnection connection;
  private final Matcher copy;
  private final List<InputStream> streams = new ArrayList<>();
  private final List<Long> rejects = new ArrayList<>();
  private long rowNumber;

  /**
   * Only a statement of this one fixed shape is accepted; anything else throws here, whereas the
   * real driver sends the statement to the Vertica server, which parses the full COPY grammar.
   */
  public VerticaCopyStream(VerticaConnection connection, String sql) throws SQLException {
    this.connection = connection;
    this.copy = COPY.matcher(sql);
    if (!copy.matches()) {
      throw new SQLException("Syntax error in COPY statement: " + sql);
    }
  }

  public void start() throws SQLException {
    if (copy.group(4) != null) {
      try (Statement statement = connection.createStatement()) {
        statement.execute("CREATE TABLE IF NOT EXISTS " + copy.group(4)
            + " (row_number BIGINT, rejected_data VARCHAR(65000), rejected_reason VARCHAR(65000))");
      }
    }
  }

  public void addStream(InputStream stream) throws SQLException {
    streams.add(stream);
  }

  public void execute() throws SQLException {
    try {
      for (InputStream stream : streams) {
        load(new DataInputStream(decompress(stream)));
      }
    } catch (IOException e) {
      throw new SQLException("Could not read the COPY stream", e);
    }
    streams.clear();
  }

  public List<Long> getRejects() {
    return rejects;
  }

  /**
   * The stream is decompressed here in the client, chosen by the method word in the statement; any
   * other word reads the stream unchanged, whereas with the real driver the Vertica server handles
   * decompression.
   */
  private InputStream decompress(InputStream in) throws IOException {
    switch (copy.group(3)) {
      case "GZIP":
        return new GZIPInputStream(in);
      case "BZIP":
        return new BZip2CompressorInputStream(in);
      case "LZO":
        return new LzoInputStream(in, LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null));
      default:
        return in;
    }
  }

  private void load(DataInputStream in) throws IOException, SQLException {
    String[] types = new String[in.readInt()];
    for (int i = 0; i < types.length; i++) {
      types[i] = in.readUTF();
    }
    String insert = String.format("INSERT INTO %s (%s) VALUES (%s)",
        copy.group(1), copy.group(2), String.join(", ", Collections.nCopies(types.length, "?")));
    try (PreparedStatement statement = connection.prepareStatement(insert)) {
      byte[] nulls = new byte[(types.length + 7) / 8];
      while (in.read(nulls, 0, 1) > 0) {
        in.readFully(nulls, 1, nulls.length - 1);
        Object[] row = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          row[i] = (nulls[i / 8] & (1 << (i % 8))) != 0 ? null : readValue(in, types[i]);
          statement.setObject(i + 1, row[i]);
        }
        rowNumber++;
        try {
          statement.executeUpdate();
        } catch (SQLException e) {
          reject(row, e);
        }
      }
    }
  }

  private static Object readValue(DataInputStream in, String type) throws IOException {
    switch (type) {
      case "BOOLEAN":
        return in.readBoolean();
      case "INTEGER":
        return in.readLong();
      case "FLOAT":
        return in.readDouble();
      case "NUMERIC":
        return new BigDecimal(in.readUTF());
      case "DATE":
        return utc(in.readLong()).toLocalDate();
      case "TIME":
        return utc(in.readLong()).toLocalTime();
      case "TIMESTAMP":
        return utc(in.readLong());
      default:
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return type.equals("VARCHAR") ? new String(bytes, StandardCharsets.UTF_8) : bytes;
    }
  }

  private static LocalDateTime utc(long millis) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
  }

  private void reject(Object[] row, SQLException reason) throws SQLException, IOException {
    rejects.add(rowNumber);
    String data = Arrays.deepToString(row);
    if (copy.group(4) != null) {
      try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + copy.group(4)
          + " (row_number, rejected_data, rejected_reason) VALUES (?, ?, ?)")) {
        statement.setLong(1, rowNumber);
        statement.setString(2, data);
        statement.setString(3, reason.getMessage());
        statement.executeUpdate();
      }
    } else if (copy.group(5) != null) {
      append(copy.group(5), data);
      append(copy.group(6), "Row " + rowNumber + ": " + reason.getMessage());
    }
  }

  private static void append(String path, String line) throws IOException {
    Files.writeString(Path.of(path), line + System.lineSeparator(), StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
