/*
 * Converts a request's SQL statement into a map with "sql" and "arguments" keys, or returns null
 * when the request carries no query.
 */
package app.rpc;

import app.sql.SqlStatement;

import java.util.HashMap;
import java.util.Map;

public abstract class QueryMaps  {

    public  static Map toSqlMap(RpcRequest request) {
        SqlStatement query = request.getQuery();

        if (query != null) {
            Map sqlMap = new HashMap();
            sqlMap.put("sql", query.getSql());
            sqlMap.put("arguments", query.getArguments());
            return sqlMap;
        } else {
            return null;
        }
    }


}
