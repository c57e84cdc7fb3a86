/*
 * Appends into a reflectively typed array, doubling it when full, so items is a real T[] that can
 * be passed on; only the first size slots count.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/** A growable list over a typed array: items[0] to items[size - 1] are the entries. */
public class GrowableArray<T> {
    public T[] items;
    public int size = 0;

    @SuppressWarnings("unchecked")
    public GrowableArray(Class<T> type) {
        items = (T[]) Array.newInstance(type, 16);
    }

    public void add(T item) {
        if (size == items.length) {
            // For example the 17th add grows 16 slots to 32.
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = item;
    }

    public void clear() {
        // Nulls the used slots so cleared items can be collected; the capacity is kept.
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
