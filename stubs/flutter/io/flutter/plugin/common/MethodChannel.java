// Stand-in for the Flutter method channel.
package io.flutter.plugin.common;

public class MethodChannel {

    /** Handles the calls that the Dart side makes on the channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: success(value), or notImplemented(). */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Calls a method on the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, method, arguments);
    }
}
