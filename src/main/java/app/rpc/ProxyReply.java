/*
 * Adapts a Flutter MethodCall and its Result to the reply-sink interface. The method name and
 * parameters are read from the call, and CallbackDelegate passes error and result straight to the
 * callback, so nothing is held back.
 */
package app.rpc;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ProxyReply extends ForwardingSink {
    public final MethodCall request;
    public final CallbackDelegate delegate;

    /**
     * The delegate is created once here, so getSink returns the same object for the life of this
     * reply.
     */
    public ProxyReply(MethodCall request, MethodChannel.Result callback) {
        this.request = request;
        this.delegate = new CallbackDelegate(callback);
    }

    @Override
    public ReplySink getSink() {
        return delegate;
    }

    @Override
    public Object getParameter(String param) {
        return request.argument(param);
    }

    @Override
    public String getMethod() {
        return request.method;
    }

    @Override
    public boolean hasParameter(String param) {
        return request.hasArgument(param);
    }


    /**
     * error goes to callback.error and result goes to callback.success.
     */
    public static class CallbackDelegate implements ReplySink{

        public final MethodChannel.Result callback;

        public CallbackDelegate(MethodChannel.Result callback) {
            this.callback = callback;
        }

        @Override
        public void error(String code, String message, Object data) {
            callback.error(code, message, data);
        }

        @Override
        public void result(Object result) {
            callback.success(result);
        }
    }
}
