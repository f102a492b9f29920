/*
 * Returns a random int from 1 through Integer.MAX_VALUE, never zero.
 */
package app.util;

import java.util.Random;

public abstract class RandomIds {
    public static int nextPositiveInt() {
        return 1 + new Random().nextInt(Integer.MAX_VALUE);
    }
}
