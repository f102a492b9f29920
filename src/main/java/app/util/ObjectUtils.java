/*
 * Equality check that treats two nulls as equal.
 */
package app.util;

public abstract class ObjectUtils {
    /**
     * A null "a" equals only a null "b"; otherwise a.equals(b) decides.
     */
    public static boolean equalsNullSafe(Object a, Object b) {

        if (a == null) {

            return (b == null);
        }

        return a.equals(b);
    }
}
