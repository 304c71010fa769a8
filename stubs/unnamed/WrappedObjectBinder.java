// Stand-in for Play services' object wrapper: a binder that carries an object within the process.
package unnamed;

import android.os.Binder;

public final class WrappedObjectBinder extends Binder {
    public final Object wrapped;

    public WrappedObjectBinder(Object wrapped) {
        this.wrapped = wrapped;
    }
}
