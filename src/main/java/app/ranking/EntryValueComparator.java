/*
 * Orders map entries by their values from largest to smallest, treating each value as Comparable.
 */
package app.ranking;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator {

	@Override
    public final int compare(Object o1, Object o2) {
        Map.Entry e1 = (Map.Entry)o1;
        Map.Entry e2 = (Map.Entry)o2;
        return ((Comparable)e2.getValue()).compareTo(e1.getValue());
    }

}
