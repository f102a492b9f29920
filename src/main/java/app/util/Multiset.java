/*
 * Counts how many times each element has been added, using a HashMap from element to Integer
 * count. Elements are matched by equals and hashCode. An element's key is removed once its count
 * falls to zero, so only present elements appear in getElements and size.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Multiset {

    /**
     * Holds only counts of at least 1; remove deletes the key rather than storing 0.
     */
    private final HashMap counts = new HashMap();

    public void add(Object elem) {
        int currentCount = getCount(elem);

        counts.put(elem, currentCount + 1);
    }

    public void clear() {
        counts.clear();
    }

    /**
     * Returns a new list of the distinct elements, so changing it does not affect the multiset.
     */
    public List getElements() {

        return new ArrayList(counts.keySet());
    }

    public int getCount(Object elem) {

        if (counts.containsKey(elem)) {

            return (Integer)counts.get(elem);
        }

        return 0;
    }

    /**
     * Removing an absent element does nothing, since its count reads as 0 and the key is simply
     * removed.
     */
    public void remove(Object elem) {
        int currentCount = getCount(elem);

        if (currentCount > 1) {

            counts.put(elem, currentCount - 1);
        } else {

            counts.remove(elem);
        }
    }

    /**
     * Counts distinct elements, not total additions: adding "a" twice gives size 1.
     */
    public int size() {

        return counts.size();
    }
}
