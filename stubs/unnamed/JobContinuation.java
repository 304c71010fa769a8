// Stand-in for the continuation a suspending block creates for one run of its body.
package unnamed;

public abstract class JobContinuation extends SuspendBlock {
    public JobContinuation(BlockCallback completion, BlockContext context) {
        super(completion, context);
    }
}
