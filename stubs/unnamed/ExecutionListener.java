// Stand-in for WorkManager's execution listener: told when a piece of work stops running.
package unnamed;

public interface ExecutionListener {
    void onExecuted(WorkId workId, boolean needsReschedule);
}
