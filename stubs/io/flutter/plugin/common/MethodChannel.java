// Stand-in for Flutter's embedding (a host program that no registry serves): a named method channel.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** One handler per name on the messenger: the last one set wins, null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** The Dart side records the call; it sends no answer back. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(new BinaryMessenger.ToDart(name, "invoke", method, arguments));
    }
}
