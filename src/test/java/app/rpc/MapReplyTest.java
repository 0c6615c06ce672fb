/*
 * Checks the two reply adapters used for SQL calls. MapReply wraps one operation of a batch, given
 * as a map. QueryMaps.toSqlMap pulls that operation's sql and arguments. Its result or error is
 * appended to a shared reply list as a "result" or "error" map, unless the reply was made silent.
 * ProxyReply wraps a MethodCall and its MethodChannel.Result: it reads the method, SQL and
 * noResult flag from the call and passes each answer straight through.
 */
package app.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class MapReplyTest {
    @Test
    public void batchRepliesBecomeResultAndErrorMapsUnlessSilent() {
        MapReply insert = new MapReply(Map.of("method", "insert", "sql", "INSERT INTO t VALUES (?)", "arguments", List.of(7)), false);
        // toSqlMap keeps sql and arguments and drops the method key.
        assertEquals(Map.of("sql", "INSERT INTO t VALUES (?)", "arguments", List.of(7)), QueryMaps.toSqlMap(insert));
        insert.result(1L);
        List<Object> replies = new ArrayList<>();
        insert.addResultTo(replies);

        MapReply broken = new MapReply(Map.of("method", "query"), false);
        // An operation without sql gives null.
        assertNull(QueryMaps.toSqlMap(broken));
        broken.error("sqlite_error", "no such table", Map.of("sql", "SELECT"));
        broken.addErrorTo(replies);

        MapReply silent = new MapReply(Map.of("method", "execute"), true);
        silent.result(null);
        silent.addResultTo(replies);
        // A silent reply adds neither its result nor its error.
        silent.addErrorTo(replies);

        // The expected error map carries the keys code, message and data, taken from the three
        // arguments of error().
        Map<String, Object> error = new HashMap<>();
        error.put("code", "sqlite_error");
        error.put("message", "no such table");
        error.put("data", Map.of("sql", "SELECT"));
        assertEquals(List.of(Map.of("result", 1L), Map.of("error", error)), replies);
    }

    @Test
    public void proxyReplyReadsTheCallAndAnswersAtOnce() {
        List<String> answers = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object value) { answers.add("success " + value); }
            @Override public void error(String code, String message, Object details) { answers.add("error " + code); }
            @Override public void notImplemented() { answers.add("notImplemented"); }
        };
        ProxyReply reply = new ProxyReply(new MethodCall("execute", Map.of("sql", "DELETE FROM t", "noResult", true)), result);
        assertEquals("execute", reply.getMethod());
        // noResult true makes the reply silent.
        assertTrue(reply.isSilent());
        assertEquals("DELETE FROM t", reply.getQuery().getSql());
        reply.result(3);
        // Both answers are forwarded in order; being silent holds neither back.
        reply.error("closed", "database closed", null);
        assertEquals(List.of("success 3", "error closed"), answers);
    }
}
