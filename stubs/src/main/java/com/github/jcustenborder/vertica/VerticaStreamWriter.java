// Stand-in for the vertica-stream-writer library (not served by any registry): only the members the connector calls.
// The rows are encoded in a layout of this stand-in's own, which com.vertica.jdbc.VerticaCopyStream reads:
// a header (column count, then each column's type name), then per row a null bitmap (one bit a column)
// followed by the values of the non-null columns; the whole stream compressed as the builder says.
package com.github.jcustenborder.vertica;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class VerticaStreamWriter implements AutoCloseable {
  private final List<VerticaColumnInfo> columns;
  private final DataOutputStream out;

  VerticaStreamWriter(VerticaStreamWriterBuilder builder, OutputStream outputStream) throws IOException {
    this.columns = List.copyOf(builder.columnInfos());
    this.out = new DataOutputStream(compress(builder.compressionType(), outputStream));
    out.writeInt(columns.size());
    for (VerticaColumnInfo column : columns) {
      out.writeUTF(column.type().name());
    }
  }

  private static OutputStream compress(VerticaCompressionType type, OutputStream out) throws IOException {
    switch (type) {
      case GZIP:
        return new GZIPOutputStream(out);
      case BZIP:
        return new BZip2CompressorOutputStream(out);
      case LZO:
        return new LzoOutputStream(out, LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null));
      default:
        return out;
    }
  }

  public List<VerticaColumnInfo> columns() {
    return columns;
  }

  public void write(Object[] row) throws IOException {
    byte[] nulls = new byte[(columns.size() + 7) / 8];
    for (int i = 0; i < columns.size(); i++) {
      if (row[i] == null) {
        nulls[i / 8] |= (byte) (1 << (i % 8));
      }
    }
    out.write(nulls);
    for (int i = 0; i < columns.size(); i++) {
      if (row[i] != null) {
        writeValue(columns.get(i), row[i]);
      }
    }
  }

  private void writeValue(VerticaColumnInfo column, Object value) throws IOException {
    switch (column.type()) {
      case BOOLEAN:
        out.writeBoolean((Boolean) value);
        break;
      case INTEGER:
        out.writeLong(((Number) value).longValue());
        break;
      case FLOAT:
        out.writeDouble(((Number) value).doubleValue());
        break;
      case NUMERIC:
        out.writeUTF(((BigDecimal) value).setScale(column.scale(), RoundingMode.HALF_UP).toPlainString());
        break;
      case DATE:
      case TIME:
      case TIMESTAMP:
        out.writeLong(((Date) value).getTime());
        break;
      default:
        byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
