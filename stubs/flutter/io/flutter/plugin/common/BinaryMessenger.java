// Stand-in for the Flutter engine's binary messenger: it joins each channel to the Dart side, which
// here is whoever plays it (the console, the tests).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /** The Dart side: hears each call that the app makes on a channel. */
    public interface DartSide {
        void onCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, String method, Object arguments) {
        if (dartSide != null) dartSide.onCall(channel, method, arguments);
    }

    /** The Dart side calls a method on a channel; a channel with no handler answers notImplemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
