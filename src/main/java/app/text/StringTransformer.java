/*
 * Abstract one-method type that maps a string to a transformed string.
 */
package app.text;

public abstract class StringTransformer {
    public abstract String transform(String text);
}
