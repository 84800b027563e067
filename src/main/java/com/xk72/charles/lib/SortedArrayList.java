package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list kept in the order of its comparator. Elements that compare equal stay in the order they
 * were added in, and are told apart by identity.
 */
public class SortedArrayList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    private final Comparator<? super T> comparator;

    public SortedArrayList(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    /**
     * Adds the element in its place, after those that compare equal to it, unless the list holds it
     * already.
     *
     * @return its index, or -1 when it was there
     */
    public int addSortedIfAbsent(T element) {
        // Starts at the first element that compares equal and walks through the equal run looking
        // for this very object. When the loop ends, i is just past the run, so a new element goes
        // after its equals.
        int i = lowerBound(element);
        for (; i < size() && comparator.compare(get(i), element) == 0; i++) {
            if (get(i) == element) {
                return -1;
            }
        }
        add(i, element);
        return i;
    }

    /**
     * @return the index the element had, or -1 when the list did not hold it
     */
    public int removeSorted(T element) {
        // indexOf finds the element by identity within its run. The int overload of remove then
        // removes by index.
        int i = indexOf(element);
        if (i >= 0) {
            remove(i);
        }
        return i;
    }

    /**
     * Finds the element among those that compare equal to it; one whose order has changed since it
     * was added is looked for through the whole list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int indexOf(Object o) {
        T element = (T) o;
        for (int i = lowerBound(element); i < size() && comparator.compare(get(i), element) == 0; i++) {
            if (get(i) == element) {
                return i;
            }
        }
        // An element whose sort key changed since it was added may sit outside its run. This scan
        // covers the whole list and matches by equals.
        return super.indexOf(o);
    }

    /**
     * The first index whose element does not come before the given one.
     */
    private int lowerBound(T element) {
        int low = 0;
        int high = size();
        while (low < high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (comparator.compare(get(mid), element) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
