package app.rpc;

import E3.i_2;
import E3.j_2;

/**
 * Answers through the given callback at once and stores nothing, unlike MapReply.
 */
public class ProxyReply extends ForwardingSink {
    public final i_2 request;
    public final CallbackDelegate delegate;

    /**
     * The callback is wrapped once here, and getSink always returns that same delegate.
     */
    public ProxyReply(i_2 request, j_2.d_2 callback) {
        this.request = request;
        this.delegate = new CallbackDelegate(callback);
    }

    @Override
    public ReplySink getSink() {
        return delegate;
    }

    @Override
    public Object getParameter(String param) {
        return request.a(param);
    }

    @Override
    public String getMethod() {
        return request.a;
    }

    @Override
    public boolean hasParameter(String param) {
        return request.c(param);
    }


    /**
     * error goes to callback.a and result goes to callback.b.
     */
    public static class CallbackDelegate implements ReplySink{

        public final j_2.d_2 callback;

        public CallbackDelegate(j_2.d_2 callback) {
            this.callback = callback;
        }

        @Override
        public void error(String code, String message, Object data) {
            callback.a(code, message, data);
        }

        @Override
        public void result(Object result) {
            callback.b(result);
        }
    }
}
