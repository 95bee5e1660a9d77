// Stand-in for the Flutter engine's binary messenger: it joins each channel to the Dart side, which
// here is whoever plays it (the console, the tests).
package n0;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /** The Dart side: hears each call that the app makes on a channel. */
    public interface DartSide {
        void onCall(String channel, String method, Object arguments);
    }

    private final Map<String, k_2.c_2> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    void setHandler(String channel, k_2.c_2 handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, String method, Object arguments) {
        if (dartSide != null) dartSide.onCall(channel, method, arguments);
    }

    /** The Dart side calls a method on a channel; a channel with no handler answers notImplemented. */
    public void call(String channel, String method, Object arguments, k_2.d_2 result) {
        k_2.c_2 handler = handlers.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.a(new j_2(method, arguments), result);
        }
    }
}
