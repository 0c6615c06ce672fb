package host;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the app for the start and the tests: sends method calls, messages and
 * event-channel listens to the engine's messenger, waits on the main looper for the reply, and
 * reports what the app sends to Dart (method calls and events) as lines.
 */
public final class DartSide {
    public static final long TIMEOUT_MS = 20000;

    private final DartExecutor executor;
    private final Consumer<String> printer;
    private final Set<String> listening = new HashSet<>();
    /** Everything the app sent to Dart, as printed lines. */
    public final List<String> received = new ArrayList<>();

    public DartSide(FlutterEngine engine, Consumer<String> printer) {
        this.executor = engine.getDartExecutor();
        this.printer = printer;
        this.executor.setDartMessageListener(this::fromApp);
    }

    /** The outcome of one call: success with a value, an error, notImplemented or no answer. */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success": return "success " + Json.write(value);
                case "error": return "error " + code + ": " + message + (value == null ? "" : " " + Json.write(value));
                default: return kind;
            }
        }
    }

    /** Call arguments as Dart sends them: a map of the given keys and values, in pairs. */
    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return args;
    }

    public Reply call(String channel, String method, Object arguments) {
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        ByteBuffer[] answer = new ByteBuffer[1];
        boolean[] answered = new boolean[1];
        runOnMain(() -> executor.dispatchFromDart(channel, message, reply -> {
            answer[0] = reply;
            answered[0] = true;
        }));
        if (!waitFor(() -> answered[0], TIMEOUT_MS)) {
            return new Reply("no answer", null, null, null);
        }
        return toReply(answer[0]);
    }

    /** Sends a call without waiting for it; its reply is reported as "reply METHOD: ..." when it comes. */
    public void send(String channel, String method, Object arguments) {
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        runOnMain(() -> executor.dispatchFromDart(channel, message, reply -> {
            String line = "reply " + method + ": " + toReply(reply);
            received.add(line);
            printer.accept(line);
        }));
    }

    private static Reply toReply(ByteBuffer answer) {
        if (answer == null) {
            return new Reply("notImplemented", null, null, null);
        }
        try {
            return new Reply("success", StandardMethodCodec.INSTANCE.decodeEnvelope(answer), null, null);
        } catch (FlutterException e) {
            return new Reply("error", e.details, e.code, e.getMessage());
        }
    }

    public <T> Object message(String channel, MessageCodec<T> codec, T value) {
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        runOnMain(() -> executor.dispatchFromDart(channel, codec.encodeMessage(value), reply -> {
            answer[0] = codec.decodeMessage(reply);
            answered[0] = true;
        }));
        waitFor(() -> answered[0], TIMEOUT_MS);
        return answer[0];
    }

    public Reply listen(String channel, Object arguments) {
        listening.add(channel);
        return call(channel, "listen", arguments);
    }

    public Reply cancel(String channel) {
        Reply reply = call(channel, "cancel", null);
        listening.remove(channel);
        return reply;
    }

    private void fromApp(String channel, ByteBuffer message, io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
        String line;
        if (listening.contains(channel)) {
            if (message == null) {
                line = "event " + channel + ": end of stream";
            } else {
                try {
                    line = "event " + channel + ": " + Json.write(StandardMethodCodec.INSTANCE.decodeEnvelope(message));
                } catch (FlutterException e) {
                    line = "event " + channel + ": error " + e.code + ": " + e.getMessage();
                }
            }
        } else {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            line = "call " + channel + " " + call.method + " " + Json.write(call.arguments);
        }
        received.add(line);
        printer.accept(line);
        if (reply != null) {
            reply.reply(null);
        }
    }

    /** Runs the main looper (and so the fake clock) for the given time. */
    public static void idle(long millis) {
        long[] done = {0};
        waitFor(() -> (done[0] += 5) > millis, millis * 10);
    }

    /** Runs the main looper in 5 ms steps of both clocks, letting other threads work, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static void runOnMain(Runnable runnable) {
        runnable.run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
