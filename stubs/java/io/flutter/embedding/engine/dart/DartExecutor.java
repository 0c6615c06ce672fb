// Stand-in for Flutter's DartExecutor: an in-memory two-sided messenger between app handlers and a fake "Dart side".
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    /** Catch-all Dart-side receiver for app messages on channels without a Dart handler. */
    public interface DartListener {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> appHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(appHandlers, channel, handler);
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryReply reply = once(callback);
        ByteBuffer m = atStart(message);
        BinaryMessageHandler handler = dartHandlers.get(channel);
        DartListener listener = dartListener;
        if (handler != null) {
            handler.onMessage(m, reply);
        } else if (listener != null) {
            listener.onMessage(channel, m, reply);
        } else {
            reply.reply(null);
        }
    }

    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        put(dartHandlers, channel, handler);
    }

    public void setDartMessageListener(DartListener listener) {
        dartListener = listener;
    }

    /** Delivers a message from the Dart side to the app handler for channel; replies null when there is none. */
    public void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        Once r = once(reply);
        BinaryMessageHandler handler = appHandlers.get(channel);
        if (handler == null) {
            r.reply(null);
            return;
        }
        try {
            handler.onMessage(atStart(message), r);
        } catch (Exception e) {
            // Like the engine: log, and answer with an empty reply.
            System.err.println("Uncaught exception in binary message listener on " + channel);
            e.printStackTrace();
            if (!r.done.get()) {
                r.reply(null);
            }
        }
    }

    private static void put(Map<String, BinaryMessageHandler> map, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }

    // A buffer with position > 0 is taken as written up to its position (Flutter's convention); otherwise as a whole.
    private static ByteBuffer atStart(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer copy = message.duplicate();
        if (copy.position() != 0) {
            copy.flip();
        }
        return copy;
    }

    private static Once once(BinaryReply target) {
        return new Once(target);
    }

    private static final class Once implements BinaryReply {
        final AtomicBoolean done = new AtomicBoolean(false);
        private final BinaryReply target;

        Once(BinaryReply target) {
            this.target = target;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (target != null) {
                target.reply(atStart(reply));
            }
        }
    }
}
