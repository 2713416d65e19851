// Stand-in for the Vertica JDBC driver (a Vertica server can't be had here): see DataSource.
package com.vertica.jdbc;

import java.sql.Connection;

public interface VerticaConnection extends Connection {
}
