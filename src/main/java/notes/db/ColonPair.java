/*
 * Holds a key and a value that are parsed from, or turned back into, "key:value" text.
 */
package notes.db;

abstract class ColonPair {
    String key = "";
    String value = "";

    public ColonPair(String keyColonValue) {
        // Limit 2 splits only at the first colon: "a:b:c" gives key "a" and value "b:c", and text
        // with no colon leaves the value empty.
        String[] parts = keyColonValue.split(":", 2);
        if (parts.length > 0) {
            key = parts[0];
        }
        if (parts.length > 1) {
            value = parts[1];
        }
    }

    public ColonPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
