/*
 * Passes error and result calls on to whatever sink the subclass returns from getSink.
 */
package app.rpc;

public abstract class ForwardingSink extends BaseReplySink  {

    public abstract ReplySink getSink();

    @Override
    public void error(String code, String message, Object data) {
        getSink().error(code, message, data);
    }

    @Override
    public void result(Object result) {
        getSink().result(result);
    }
}
