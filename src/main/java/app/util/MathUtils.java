/*
 * Small numeric helpers: rounded linear interpolation, three-way comparison of ints and longs, and
 * the maximum of a varargs list.
 */
package app.util;

public abstract class MathUtils {
    /**
     * Moves from "from" toward "to" in proportion position/range and rounds, e.g. from 0, to 10,
     * position 3, range 4 gives 0 + 2.5*3 = 7.5, rounded to 8. A position at or past range returns
     * "to", which also covers range 0.
     */
    public static int interpolateRounded(int from, int to, int position, int range) {

        if (position >= range) {
            return Math.round((float) to);
        }


        float fraction = (float) (to - from) / (float) range;
        float interpolated = from + (fraction * position);


        return Math.round(interpolated);
    }

    public static int compareInts(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }


    public static int compareLongs(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * An empty argument list returns Long.MIN_VALUE.
     */
    public static long maxOf(long... longs) {
        long result = Long.MIN_VALUE;
        for (long val : longs) {
            result = Math.max(result, val);
        }
        return result;
    }
}
