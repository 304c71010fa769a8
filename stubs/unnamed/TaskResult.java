// Stand-in for a Play services task: the result future a TaskCompleter finishes.
package unnamed;

public final class TaskResult extends ResultFuture {
}
