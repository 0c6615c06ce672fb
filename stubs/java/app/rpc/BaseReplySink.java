// Stand-in for the base operation class of the third-party SQLite plugin (sqflite, pub.dev, not on Maven):
// reads a request's query ("sql", "arguments") and its "noResult" flag from the request's parameters.
package app.rpc;

import app.sql.SqlStatement;

import java.util.List;

public abstract class BaseReplySink implements RpcRequest {
    /** The request's SQL and its arguments, or null when it carries no "sql". */
    @Override
    @SuppressWarnings("unchecked")
    public SqlStatement getQuery() {
        String sql = (String) getParameter("sql");
        return sql == null ? null : new SqlStatement(sql, (List<Object>) getParameter("arguments"));
    }

    /** A request that asks for no result is answered with nothing. */
    @Override
    public boolean isSilent() {
        return Boolean.TRUE.equals(getParameter("noResult"));
    }

    // Nothing in the code asks for these; a request here has no priority, batch flag or cache setting.
    @Override
    public Integer getPriority() {
        return null;
    }

    @Override
    public boolean isBatched() {
        return false;
    }

    @Override
    public Boolean isCacheable() {
        return null;
    }
}
