/*
 * Identity comparison of binders; a null binder never matches, even when current is null too.
 */
package unnamed;

import android.os.IBinder;

public final class BinderUtil {
    private BinderUtil() {
    }

    public static boolean sameBinder(IBinder binder, IBinder current) {
        return binder != null && binder == current;
    }
}
