/*
 * Turns a configured table name, which may contain a ${topic} placeholder, into a schema and table
 * pair. parse matches the whole string against the qualified-identifier regex and prefers the
 * unquoted-contents groups for quoted parts. When only one identifier is given, it falls back to
 * the public schema. Instances are value objects, compared and hashed on both names.
 */
package io.confluent.vertica;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.errors.ConnectException;

public class SchemaTable {
    private static final Pattern PARSER_PATTERN = Pattern.compile(Constants.FULL_QUALIFIED_IDENTIFIER_REGEX);
    
    private final String schemaName;
    private final String tableName;

    /**
     * Replaces every literal ${topic}; for example, "${topic}_log" with topic orders becomes
     * "orders_log".
     */
    public static String replaceTopicName(String qualifiedName, String topicName) {
        return qualifiedName.replaceAll("\\$\\{topic}",topicName);
    }

    public static SchemaTable parse(final String qualifiedName, final String topicName) {
        return parse(replaceTopicName(qualifiedName, topicName));
    }

    public static SchemaTable parse(final String fqn) {
        final Matcher matcher = PARSER_PATTERN.matcher(fqn);
        if (!matcher.matches()) {
            throw new ConnectException(String.format("Invalid table name format: '%s'", fqn));
        }
        // Group numbers follow the regex layout: group 1 is the whole first identifier and 4 is
        // its inside when double-quoted; group 7 is the whole second identifier and 10 is its
        // inside. The inside keeps doubled quotes as written.
        final String firstWithoutQuotes = matcher.group(4);
        final String first = matcher.group(1);
        final String secondWithoutQuotes = matcher.group(10);
        final String second = matcher.group(7);
        String tableName = null;
        if (secondWithoutQuotes != null) {
            tableName = secondWithoutQuotes;
        } else if (second != null) {
            tableName = second;
        }
        String schemaName = null;
        if (firstWithoutQuotes != null) {
            schemaName = firstWithoutQuotes;
        } else if (first != null) {
            schemaName = first;
        }
        // A single identifier is the table: "orders" yields public.orders, while "s.orders" yields
        // schema s.
        if (tableName == null) {
            tableName = schemaName;
            schemaName = Constants.SCHEMA_NAMESPACE_DEFAULT_VALUE;
        }
        if (tableName == null) {
            throw new ConnectException(String.format("Invalid table name format: '%s'", fqn));
        }
        return new SchemaTable(schemaName, tableName);
    }

    public SchemaTable(final String schemaName, final String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }
    
    public String schemaName() {
        return schemaName;
    }
    
    public String tableName() {
        return tableName;
    }

    /**
     * Joins the names with a dot and does not re-add quotes.
     */
    public String toString() {
        return String.format("%s.%s", this.schemaName, this.tableName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((schemaName == null) ? 0 : schemaName.hashCode());
        result = prime * result
                + ((tableName == null) ? 0 : tableName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SchemaTable other = (SchemaTable) obj;
        return Objects.equals(this.schemaName,other.schemaName) && Objects.equals(this.tableName,other.tableName);
    }
}
