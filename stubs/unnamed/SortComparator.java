// Stand-in for a file-list sort order: files by size, smallest first.
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator<Object> {
    @Override
    public int compare(Object first, Object second) {
        return Long.compare(((File) first).length(), ((File) second).length());
    }
}
