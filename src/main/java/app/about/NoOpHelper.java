/*
 * Holds one static method with an empty body, so calling it does nothing.
 */
package app.about;

public abstract class NoOpHelper {
    public static void doNothing() {

    }
}
