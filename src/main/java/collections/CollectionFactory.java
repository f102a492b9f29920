/*
 * Builds unmodifiable maps and sets from fixed arguments or arrays. The backing collection depends
 * on size: an androidx ArrayMap or ArraySet up to 256 entries, otherwise a HashMap or HashSet with
 * load factor 1.0. Empty and one-element arrays instead get Collections' empty and singleton
 * forms. Duplicates collapse as the backing collection allows, so later map puts overwrite earlier
 * ones. Every caller here passes false for lowLoadFactor.
 */
package collections;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class CollectionFactory {
    public static Map mapOf(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3) {
        Map map = CollectionFactory.newMutableMap(3, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        // Equal keys shrink the result: if key1 equals key3, the map has two entries and that key
        // maps to value3.
        return Collections.unmodifiableMap(map);
    }

    public static Map mapOfArrays(Object[] keys, Object[] values) {
        int keyCount = keys.length;
        int valueCount = values.length;
        // Mismatched lengths throw before any work is done; keys of length 2 with values of length
        // 3 give the message "2 != 3".
        if (keyCount != valueCount) {
            throw new IllegalArgumentException("Key and values array lengths not equal: " + keyCount + " != " + valueCount);
        }
        // Length 0 returns the shared empty map and length 1 a singleton map; longer arrays are
        // copied pair by pair, with later duplicate keys winning.
        if (keyCount != 0) {
            if (keyCount != 1) {
                Map map = CollectionFactory.newMutableMap(keyCount, false);
                for (int i = 0; i < keys.length; ++i) {
                    map.put(keys[i], values[i]);
                }
                return Collections.unmodifiableMap(map);
            }
            return Collections.singletonMap(keys[0], values[0]);
        }
        return Collections.emptyMap();
    }

    public static Set setOf(Object first, Object second, Object third) {
        Set set = CollectionFactory.newMutableSet(3, false);
        set.add(first);
        set.add(second);
        set.add(third);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Lengths 0 and 1 use the shared empty and singleton sets, lengths 2 to 4 add elements one by
     * one, and anything longer is bulk-added; every branch returns an unmodifiable set.
     */
    public static Set setOfArray(Object ... elements) {
        int length = elements.length;
        if (length != 0) {
            if (length != 1) {
                if (length != 2) {
                    if (length != 3) {
                        if (length != 4) {
                            Set set = CollectionFactory.newMutableSet(length, false);
                            // For example, with 300 elements and lowLoadFactor false the limit is
                            // 256, so this is a HashSet with load factor 1.0.
                            Collections.addAll(set, elements);
                            return Collections.unmodifiableSet(set);
                        }
                        Object first = elements[0];
                        Object second = elements[1];
                        Object third = elements[2];
                        Object fourth = elements[3];
                        Set set = CollectionFactory.newMutableSet(4, false);
                        set.add(first);
                        set.add(second);
                        set.add(third);
                        set.add(fourth);
                        return Collections.unmodifiableSet(set);
                    }
                    return CollectionFactory.setOf(elements[0], elements[1], elements[2]);
                }
                Object first = elements[0];
                Object second = elements[1];
                Set set = CollectionFactory.newMutableSet(2, false);
                set.add(first);
                set.add(second);
                return Collections.unmodifiableSet(set);
            }
            return Collections.singleton(elements[0]);
        }
        return Collections.emptySet();
    }

    // Small collections use the compact implementation, larger ones a hash-based one.
    private static Map newMutableMap(int size, boolean lowLoadFactor) {
        // lowLoadFactor has no effect on maps, where the cutoff is always 256; a size of 300 gives
        // HashMap(300, 1.0f).
        return size <= 256 ? new ArrayMap(size) : new HashMap(size, 1.0f);
    }

    /**
     * The size serves only as the initial capacity, so duplicates added later leave the set
     * smaller than it.
     */
    private static Set newMutableSet(int size, boolean lowLoadFactor) {
        Set set;
        boolean useCompact = false;
        boolean defaultThreshold = true != lowLoadFactor;
        // The limit is 256 without lowLoadFactor and 128 with it. For example, size 200 gets a
        // ArraySet only when lowLoadFactor is false.
        if (size <= (defaultThreshold ? 1 : 0) * 128 + 128) {
            useCompact = true;
        }
        if (useCompact) {
            set = new ArraySet(size);
        } else {
            // A HashSet gets load factor 1.0 normally and 0.75 only when lowLoadFactor is true.
            float loadFactor = true != lowLoadFactor ? 1.0f : 0.75f;
            set = new HashSet(size, loadFactor);
        }
        return set;
    }
}
