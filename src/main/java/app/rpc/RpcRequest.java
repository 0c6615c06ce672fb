/*
 * Describes a request that is also its own reply sink: method, parameters, optional query and
 * flags.
 */
package app.rpc;

import app.sql.SqlStatement;

public interface RpcRequest extends ReplySink {

    Object getParameter(String param);
    SqlStatement getQuery();
    boolean isSilent();
    Integer getPriority();
    boolean isBatched();
    String getMethod();
    boolean hasParameter(String param);
    Boolean isCacheable();

}
