/*
 * Keeps one HikariCP connection pool for each distinct host, port, username and database, shared
 * process-wide through a static concurrent map. get builds a key from the config and creates a
 * pool only on the first request for that key. Later calls with an equal key return the same
 * DataSource, so settings such as password and maximum pool size come from the config that created
 * it.
 */
package io.confluent.vertica;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolOfPools {

    private final static Logger log = LoggerFactory.getLogger(PoolOfPools.class);

    private final static Map<Key, DataSource> DATASOURCES = Maps.newConcurrentMap();

    /**
     * Equality, ordering and hashing all use the same four fields, so equal keys always hash
     * alike.
     */
    static class Key implements Comparable<Key> {
        final String host;
        final int port;
        final String username;
        final String database;

        Key(String host, int port, String username, String database) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.database = database;
        }

        public int compareTo(Key that) {
            return ComparisonChain.start()
                .compare(this.host, that.host)
                .compare(this.port, that.port)
                .compare(this.username, that.username)
                .compare(this.database, that.database)
                .result();
        }

        public int hashCode() {
            return Objects.hash(host, port, username, database);
        }

        public boolean equals(Object obj) {
            if (obj instanceof Key) {
                return 0 == compareTo((Key) obj);
            }
            return false;
        }
    }

    static Key of(VerticaSinkConnectorConfig config) {
        return new Key(config.host(), config.port(), config.username(), config.database());
    }

    public static DataSource get(VerticaSinkConnectorConfig config) {
        final Key key = of(config);
        // computeIfAbsent on the concurrent map runs this builder at most once per key, even when
        // callers race.
        return DATASOURCES.computeIfAbsent(key, k -> {
            String jdbcUrl = String.format("jdbc:vertica://%s:%s/%s", 
                config.host(),
                config.port(),
                config.database()
            );
            log.info("Creating connection pool for {}", jdbcUrl);
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setUsername(config.username());
            hikariConfig.setPassword(config.password());
            hikariConfig.setDataSourceClassName(com.vertica.jdbc.DataSource.class.getName());
            hikariConfig.setMaximumPoolSize(config.maxConnectionPoolSize());
            // Connections come out with auto-commit off, so users of the pool must commit their
            // own work.
            hikariConfig.setAutoCommit(false);
            hikariConfig.addDataSourceProperty("database", config.database());
            hikariConfig.addDataSourceProperty("host", config.host());
            hikariConfig.addDataSourceProperty("port", config.port());
            return new HikariDataSource(hikariConfig);
        });
    }
}
