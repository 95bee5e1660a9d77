// Stand-in for the Flutter method call, under the obfuscated names MainActivity uses.
package n0;

import java.util.Map;

public class j_2 {

    /** The method name. */
    public final String a;
    /** The arguments. */
    public final Object b;

    public j_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** The value of a key of the map argument; null when there are no arguments. */
    public Object a(String key) {
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }

    /** Whether the map argument has the key. */
    public boolean c(String key) {
        return b != null && ((Map<?, ?>) b).containsKey(key);
    }
}
