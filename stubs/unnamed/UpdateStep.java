// Stand-in for one step of a Capgo preview switch; false means the step did not apply.
package unnamed;

public interface UpdateStep {
    boolean perform() throws Exception;
}
