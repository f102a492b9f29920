package collections;

import objects.ObjectEquality;

public abstract class ArrayUtils {
    /**
     * A null array returns false instead of throwing.
     */
    public static boolean containsInt(int[] array, int value) {
        if (array != null) {
            int index = 0;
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
     * A null array counts as empty; elements are compared with ObjectEquality.areEqual, not ==.
     */
    public static boolean containsObject(Object[] array, Object value) {
        int length = array != null ? array.length : 0;
        int index = 0;
        while (index < length) {
            if (!ObjectEquality.areEqual(array[index], value)) {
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
