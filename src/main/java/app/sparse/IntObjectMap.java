package app.sparse;

// Sorted mapping from int keys to objects, backed by parallel arrays.

public class IntObjectMap implements Cloneable {
    /**
     * Marker for an absent slot; get() skips it and insert() may reuse it.
     */
    private static final Object DELETED = new Object();
    /**
     * When set, gc() runs before index access or growth.
     */
    private boolean garbage = false;

    private int[] keys;
    private Object[] values;
    private int size;

    /**
     * Creates a new IntObjectMap containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * map will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public IntObjectMap(int initialCapacity) {
        // Both arrays start empty and shared; the first put grows through idealSize(1).
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        }
        else {
            initialCapacity = ArrayUtils.idealSize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * Creates a new IntObjectMap containing no mappings.
     */
    public IntObjectMap() {
        this(10);
    }

    /**
     * Removes all deleted items.
     */
    private void gc() {
        // Keeps live entries in order so keys stay sorted, and nulls vacated values so they can be
        // collected.
        int n = size;
        int o = 0;
        int[] key = keys;
        Object[] val = values;

        for (int i = 0; i < n; i++) {
            Object next = val[i];

            if (next != DELETED) {
                if (i != o) {
                    key[o] = key[i];
                    val[o] = next;
                    val[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        size = o;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.  Keys larger than all existing keys are appended directly.
     */
    public void put(int key, Object value) {
        // Only a key above the largest is appended here; smaller or equal keys go through insert()
        // to keep order and replace duplicates.
        if (size != 0 && key <= keys[size - 1]) {
            insert(key, value);
            return;
        }

        if (garbage && size >= keys.length)
            gc();

        int pos = size;

        if (pos >= keys.length) {
            int n = ArrayUtils.idealSize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    /**
     * Removes all mappings from this IntObjectMap. {@link #size()} will return 0 after this call.
     */
    public void clear() {
        // Stale keys remain but lie beyond size.
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    /**
     * Creates and returns a copy of this {@link IntObjectMap}.
     */
    @Override
    public IntObjectMap clone() {
        try {
            IntObjectMap clone = (IntObjectMap) super.clone();
            // The arrays are copied so both maps change independently; the values themselves are
            // shared.
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
            return clone;
        }
        catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public Object get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public Object get(int key, Object valueIfKeyNotFound) {
        int i = ArrayUtils.binarySearch(keys, size, key);

        // get() does not run gc(), so a deleted slot must be rejected here.
        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        }
        else {
            return values[i];
        }
    }

    /**
     * Returns the key from the <code>index</code>th key-value mapping that this
     * IntObjectMap stores.
     */
    public int keyAt(int index) {
        // Compacting first makes index count only live entries.
        if (garbage) gc();
        return keys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * IntObjectMap stores.
     */
    public Object valueAt(int index) {
        if (garbage) gc();
        return values[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value at its
     * sorted position, replacing the previous mapping from the specified key
     * if there was one.
     */
    public void insert(int key, Object value) {
        int i = ArrayUtils.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        }
        else {
            // The search encodes the insertion point as ~i: keys {2, 5, 9} and key 6 give -3, so i
            // becomes 2.
            i = ~i;

            // A deleted slot at the insertion point already lies between the right neighbours, so
            // it is reused without shifting.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (garbage && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~ArrayUtils.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = ArrayUtils.idealSize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shift the tail right by one to open slot i.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Returns the number of key-value mappings that this IntObjectMap
     * currently stores.
     */
    public int size() {
        if (garbage) gc();
        return size;
    }

    /**
     * Returns a string representation of this IntObjectMap.
     */
    @Override
    public String toString() {
        // size() runs gc(), so the loop below sees only live entries.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);

            // A map holding itself prints a placeholder rather than recursing forever.
            if (value != this) {
                buffer.append(value);
            }
            else {
                buffer.append("(this Map)");
            }
        }

        buffer.append('}');
        return buffer.toString();
    }
}
