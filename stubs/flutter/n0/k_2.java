// Stand-in for the Flutter method channel, under the obfuscated names MainActivity uses.
package n0;

public class k_2 {

    /** Handles the calls that the Dart side makes on the channel. */
    public interface c_2 {
        void a(j_2 call, d_2 result);
    }

    /** The answer to one call: a(value), or b() for not implemented. */
    public interface d_2 {
        void a(Object result);

        void b();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public k_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** Calls a method on the Dart side. */
    public void c(String method, Object arguments) {
        messenger.send(name, method, arguments);
    }
}
