// Stand-in for the Flutter method call.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of a key of the map argument; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }

    /** Whether the map argument has the key. */
    public boolean hasArgument(String key) {
        return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
    }
}
