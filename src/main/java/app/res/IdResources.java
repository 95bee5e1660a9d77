/*
 * Holds a single integer resource identifier, assigned once in a static initializer.
 */
package app.res;

public final class IdResources {
    public static final int id;

    static {
        id = 2131034184;
    }
}
