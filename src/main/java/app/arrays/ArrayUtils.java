package app.arrays;

import java.util.Arrays;

/**
 * Small primitive array helpers.
 */
public abstract class ArrayUtils {

    /** A new array with the value added at the end; a null array counts as empty. */
    public static int[] append(int[] array, int value) {
        if (array == null) {
            return new int[] { value };
        }
        int[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = value;
        return result;
    }

    /** The first index of the value, or -1. */
    public static int indexOf(long[] array, long value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The elements from index from (inclusive) to index to (exclusive). */
    public static long[] copyRange(long[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    public static Long[] boxLongs(long[] array) {
        Long[] result = new Long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    public static long[] unboxLongs(Long[] array) {
        long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }
}
