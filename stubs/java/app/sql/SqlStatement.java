// Stand-in for the SQL command class of the third-party SQLite plugin (sqflite, pub.dev, not on Maven):
// an SQL text with its arguments.
package app.sql;

import java.util.List;

public final class SqlStatement {
    private final String sql;
    private final List<Object> arguments;

    public SqlStatement(String sql, List<Object> arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getArguments() {
        return arguments;
    }
}
