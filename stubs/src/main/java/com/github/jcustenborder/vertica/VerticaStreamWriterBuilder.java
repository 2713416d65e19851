// Stand-in for the vertica-stream-writer library (not served by any registry): only the members the connector calls.
package com.github.jcustenborder.vertica;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VerticaStreamWriterBuilder {
  private String schema;
  private String table;
  private final List<VerticaColumnInfo> columnInfos = new ArrayList<>();
  private VerticaCompressionType compressionType = VerticaCompressionType.UNCOMPRESSED;
  private VerticaLoadMethod loadMethod = VerticaLoadMethod.AUTO;

  public VerticaStreamWriterBuilder schema(String schema) {
    this.schema = schema;
    return this;
  }

  public String schema() {
    return schema;
  }

  public VerticaStreamWriterBuilder table(String table) {
    this.table = table;
    return this;
  }

  public String table() {
    return table;
  }

  public VerticaStreamWriterBuilder column(String name, VerticaColumnType type) {
    return column(name, type, 0, 0);
  }

  /** A fixed-width column; every INTEGER is sent as eight bytes, whatever its width. */
  public VerticaStreamWriterBuilder column(String name, VerticaColumnType type, int size) {
    return column(name, type, 0, 0);
  }

  public VerticaStreamWriterBuilder column(String name, VerticaColumnType type, int precision, int scale) {
    columnInfos.add(new VerticaColumnInfo(name, type, scale));
    return this;
  }

  public List<VerticaColumnInfo> columnInfos() {
    return columnInfos;
  }

  public VerticaStreamWriterBuilder compressionType(VerticaCompressionType compressionType) {
    this.compressionType = compressionType;
    return this;
  }

  public VerticaCompressionType compressionType() {
    return compressionType;
  }

  public VerticaStreamWriterBuilder loadMethod(VerticaLoadMethod loadMethod) {
    this.loadMethod = loadMethod;
    return this;
  }

  public VerticaLoadMethod loadMethod() {
    return loadMethod;
  }

  public VerticaStreamWriter build(OutputStream outputStream) throws IOException {
    return new VerticaStreamWriter(this, outputStream);
  }
}
