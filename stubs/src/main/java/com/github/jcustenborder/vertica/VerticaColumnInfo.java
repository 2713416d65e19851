// Stand-in for the vertica-stream-writer library (not served by any registry): only the members the connector calls.
package com.github.jcustenborder.vertica;

public class VerticaColumnInfo {
  private final String name;
  private final VerticaColumnType type;
  private final int scale;

  VerticaColumnInfo(String name, VerticaColumnType type, int scale) {
    this.name = name;
    this.type = type;
    this.scale = scale;
  }

  public String name() {
    return name;
  }

  public VerticaColumnType type() {
    return type;
  }

  int scale() {
    return scale;
  }
}
