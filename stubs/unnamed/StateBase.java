// Stand-in for the base of a library's state values.
package unnamed;

public abstract class StateBase {
}
