// Stand-in for an input-method accessor: whether the input method is active, the view it serves and
// its input connection.
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class InputMethodHelper {
    public abstract boolean isActive(InputMethodManager manager);

    public abstract View getView(InputMethodManager manager);

    public abstract Object getConnection(InputMethodManager manager);
}
