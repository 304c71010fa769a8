// Stand-in for androidx's ViewModel: clear() runs onCleared once, when the owner goes away.
package unnamed;

public abstract class ViewModelBase {
    private boolean cleared;

    public final void clear() {
        if (!cleared) {
            cleared = true;
            onCleared();
        }
    }

    protected void onCleared() {
    }
}
