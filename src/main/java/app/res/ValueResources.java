/*
 * Holds a single integer dimension resource value, assigned once in a static initializer.
 */
package app.res;

public final class ValueResources {
    public static final int dimen;

    static {
        dimen = 2131165191;
    }
}
