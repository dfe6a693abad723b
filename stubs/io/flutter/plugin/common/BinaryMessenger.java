// Stand-in for Flutter's embedding (a host program that no registry serves). It routes channels by
// name between the app and the Dart side. The Dart side (callFromDart, listenFromDart, cancelFromDart,
// toDart) is what a test or the start example uses in place of the Flutter app's Dart code. Values pass
// as Java objects, as after Flutter's standard codec.
package io.flutter.plugin.common;

import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BinaryMessenger {
    /** One message from the app to Dart: an "invoke" (method, arguments), an "event" or an event "error" (code, message). */
    public static final class ToDart {
        public final String channel;
        public final String kind;
        public final String method;
        public final Object value;

        public ToDart(String channel, String kind, String method, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.method = method;
            this.value = encoded(value);
        }

        /** The codec sends a copy: later changes to the app's list or map do not reach Dart. */
        private static Object encoded(Object value) {
            if (value instanceof List) {
                List<Object> copy = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    copy.add(encoded(item));
                }
                return copy;
            }
            if (value instanceof Map) {
                Map<Object, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    copy.put(entry.getKey(), encoded(entry.getValue()));
                }
                return copy;
            }
            return value instanceof byte[] ? ((byte[]) value).clone() : value;
        }

        @Override
        public String toString() {
            return channel + " " + kind + (method != null ? " " + method : "") + " " + value;
        }
    }

    /** The answer that a Dart call gets: kind is "success", "error" or "notImplemented"; null while pending. */
    public static class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        private void answer(String k) {
            mainThreadOnly();
            if (kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            kind = k;
        }

        @Override
        public void success(Object result) {
            answer("success");
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answer("error");
            errorCode = code;
            errorMessage = message;
            value = details;
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        @Override
        public String toString() {
            return kind == null ? "pending" : "error".equals(kind) ? "error " + errorCode + ": " + errorMessage : kind + " " + value;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final List<Consumer<ToDart>> dartListeners = new CopyOnWriteArrayList<>();
    /** Everything the app sent to Dart, in order. */
    public final List<ToDart> toDart = new CopyOnWriteArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** As Flutter's engine: replies and messages to Dart are taken on the platform (main) thread only. */
    static void mainThreadOnly() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("Not on the main thread: " + Thread.currentThread().getName());
        }
    }

    void sendToDart(ToDart message) {
        mainThreadOnly();
        toDart.add(message);
        for (Consumer<ToDart> listener : dartListeners) {
            listener.accept(message);
        }
    }

    // ---- the Dart side ----

    public void addDartListener(Consumer<ToDart> listener) {
        dartListeners.add(listener);
    }

    /**
     * Dart's invokeMethod: a channel without a handler answers notImplemented (MissingPluginException).
     * A RuntimeException from the handler is answered as the error "error" with its message.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        }
        return reply;
    }

    /**
     * Dart's receiveBroadcastStream(arguments).listen: events reach toDart under this channel. The
     * reply is the answer to the listen request: success, or the error "error" if onListen threw.
     */
    public Reply listenFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        Reply reply = new Reply();
        try {
            handler.onListen(arguments, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    sendToDart(new ToDart(channel, "event", null, event));
                }

                /** An error event: its code stands where an invoke has its method, its message as the value. */
                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    sendToDart(new ToDart(channel, "error", errorCode, errorMessage));
                }
            });
            reply.success(null);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    public Set<String> methodChannels() {
        return new TreeSet<>(methodHandlers.keySet());
    }

    public Set<String> eventChannels() {
        return new TreeSet<>(streamHandlers.keySet());
    }

    /** What the app sent on one channel so far. */
    public List<ToDart> sentOn(String channel) {
        List<ToDart> out = new ArrayList<>();
        for (ToDart m : toDart) {
            if (m.channel.equals(channel)) {
                out.add(m);
            }
        }
        return out;
    }
}
