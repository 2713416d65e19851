// Stand-in for the vertica-stream-writer library (not served by any registry): only the members the connector calls.
package com.github.jcustenborder.vertica;

public enum VerticaColumnType {
  BOOLEAN, INTEGER, FLOAT, VARCHAR, VARBINARY, NUMERIC, DATE, TIME, TIMESTAMP
}
