/*
 * Membership tests on arrays: containsInt compares with ==, containsObject uses Objects.equals,
 * and a null array gives false in both.
 */
package collections;

import java.util.Objects;

public abstract class ArrayUtils {
    public static boolean containsInt(int[] array, int value) {
        if (array != null) {
            int index = 0;
            // This is a linear scan that returns on the first match, so duplicates make no
            // difference; an empty array returns false at once.
            while (index < array.length) {
                if (array[index] == value) {
                    return true;
                }
                ++index;
            }
        }
        return false;
    }

    /**
     * A null array counts as empty; elements are compared with Objects.equals, not ==.
     */
    public static boolean containsObject(Object[] array, Object value) {
        int length = array != null ? array.length : 0;
        int index = 0;
        while (index < length) {
            if (!Objects.equals(array[index], value)) {
                ++index;
                continue;
            }
            if (index >= 0) {
                return true;
            }
            break;
        }
        return false;
    }
}
