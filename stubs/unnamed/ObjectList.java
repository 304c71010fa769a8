// Stand-in for androidx.collection's mutable object list: items in an array that grows as needed.
package unnamed;

import java.util.Arrays;

public final class ObjectList {
    public Object[] items = new Object[16];
    public int size;

    public void add(Object item) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = item;
    }
}
