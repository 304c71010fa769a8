package unnamed;

public class ResettableBuffer extends ViewModelBase {
    public static final StringUtil sharedPool = new StringUtil(19);
    public final ObjectList buffer;

    /**
     * A non-empty buffer at clear time goes to Failures.abort; otherwise the size is reset to 0.
     */
    @Override
    public final void onCleared() {
        ObjectList list = this.buffer;
        int size = list.size;
        Object[] items = list.items;
        if (size > 0) {
            items[0].getClass();
            Failures.abort();
        } else {
            for (int i = 0; i < size; i++) {
                items[i] = null;
            }

            list.size = 0;
        }
    }

    public ResettableBuffer() {
        this.buffer = new ObjectList();
    }
}
