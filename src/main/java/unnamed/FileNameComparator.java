/*
 * Orders Files by a delegate comparator and breaks ties by name, with mode choosing both the
 * delegate's type and the tie rule. Mode 0 uses a SortComparator and then case-insensitive names;
 * any other mode chains another FileNameComparator and then case-sensitive compareTo.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator {
    public final Comparator delegate;
    public final int mode;

    public FileNameComparator(Comparator delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                int result = ((SortComparator)this.delegate).compare(first, second);
                // Tie example: "a.txt" against "B.txt" is negative in mode 0, since case is
                // ignored and a precedes b. In other modes compareTo makes it positive, since 'B'
                // (66) sorts before 'a' (97).
                if (result == 0) {
                    String firstName = ((File)first).getName();
                    String secondName = ((File)second).getName();
                    return String.CASE_INSENSITIVE_ORDER.compare(firstName, secondName);
                }
                return result;
            default:
            result = ((FileNameComparator)this.delegate).compare(first, second);
            if (result != 0) return result;
            {
                String firstName = ((File)first).getName();
                String secondName = ((File)second).getName();
                if (firstName == secondName) {
                	result = 0;
                } else if (firstName == null) {
                	result =  -1;
                } else if (secondName == null) {
                	result =  1;
                } else {
                	result =  firstName.compareTo(secondName);
                }
            }
            return result;
        }
    }
}
