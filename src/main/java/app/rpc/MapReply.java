/*
 * Serves a request whose method and parameters come from a Map, with the method under the "method"
 * key. Replies are not sent out; ReplyCapture records them. The recorded values can then be
 * wrapped as {"error": {code, message, data}} or {"result": value}, appended to a list unless the
 * request is silent, or passed to a Flutter MethodChannel.Result.
 */
package app.rpc;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapReply extends ForwardingSink {

    public final Map values;
    public final boolean silent;

    public final ReplyCapture sink = new ReplyCapture();

    /**
     * Each call overwrites the values recorded before; error and result are stored in separate
     * fields, so both can be set at once.
     */
    public class ReplyCapture implements ReplySink{

        public String code;
        public String message;
        public Object data;
        public Object result;


        @Override
        public void error(String code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }

        @Override
        public void result(Object result) {
            this.result = result;
        }
    }





    public MapReply(Map values, boolean silent) {
        this.values = values;
        this.silent = silent;
    }


    @Override
    public ReplySink getSink() {
        return sink;
    }


    /**
     * Builds a new map on each call; fields with nothing recorded are stored as null.
     */
    public Map getErrorMap() {
        Map map = new HashMap();

        Map errorMap = new HashMap();
        errorMap.put("code", sink.code);
        errorMap.put("message", sink.message);
        errorMap.put("data", sink.data);
        map.put("error", errorMap);

        return map;
    }

    public Map getResultMap() {
        Map map = new HashMap();
        map.put("result", sink.result);
        return map;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public Object getParameter(String param) {
        return values.get(param);
    }

    @Override
    public String getMethod() {
        return (String) values.get("method");
    }

    @Override
    public boolean hasParameter(String param) {
        return values.containsKey(param);
    }

    /**
     * Sends only the recorded error fields through result.error; a recorded result is not passed
     * on here.
     */
    public void replyTo(MethodChannel.Result result) {
        result.error(sink.code, sink.message, sink.data);
    }

    /**
     * Silent requests add nothing to the list.
     */
    public void addErrorTo(List requests) {
        if (!isSilent()) {
            requests.add(getErrorMap());
        }
    }

    public void addResultTo(List requests) {
        if (!isSilent()) {
            requests.add(getResultMap());
        }
    }

}
