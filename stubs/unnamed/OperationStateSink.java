// Stand-in for WorkManager's operation state holder: keeps the latest state it was given.
package unnamed;

public final class OperationStateSink implements StateSink {
    public volatile Object state;

    @Override
    public void setState(Object state) {
        this.state = state;
    }
}
