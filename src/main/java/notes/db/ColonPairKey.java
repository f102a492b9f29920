/*
 * A concrete ColonPair that adds a getter for the part after the colon.
 */
package notes.db;

public class ColonPairKey extends ColonPair {
    public ColonPairKey(String keyColonValue) {
        super(keyColonValue);
    }

    public ColonPairKey(String key, String value) { super(key, value); }

    public String getValue() {
        return value;
    }
}
