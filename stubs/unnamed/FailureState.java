// Stand-in for WorkManager's operation failure state: the throwable the operation failed with.
package unnamed;

public final class FailureState {
    public final Throwable throwable;

    public FailureState(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return "FAILURE (" + throwable.getMessage() + ")";
    }
}
