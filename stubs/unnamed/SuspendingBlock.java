// Stand-in for a compiled suspend lambda: creates the continuation that runs its body for a receiver
// and resumes completion with the body's result.
package unnamed;

public abstract class SuspendingBlock implements JobBlock {
    public abstract JobContinuation create(Object receiver, BlockCallback completion);
}
