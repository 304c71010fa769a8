// Stand-in for WorkManager's operation body: the work a TracedRunner runs.
package unnamed;

public interface TracedAction {
    void execute() throws Exception;
}
