// Stand-in for WorkManager's work id: the work's spec id and its generation.
package unnamed;

public final class WorkId {
    public final String workSpecId;
    public final int generation;

    public WorkId(String workSpecId, int generation) {
        this.workSpecId = workSpecId;
        this.generation = generation;
    }

    @Override
    public String toString() {
        return "WorkId(" + workSpecId + ", " + generation + ")";
    }
}
