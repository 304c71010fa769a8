// Stand-in for WorkManager's operation success state.
package unnamed;

public final class SuccessState {
    @Override
    public String toString() {
        return "SUCCESS";
    }
}
