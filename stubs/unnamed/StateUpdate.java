// Stand-in for a state change published to pending matches: the new value.
package unnamed;

public final class StateUpdate {
    public final Object value;

    public StateUpdate(Object value) {
        this.value = value;
    }
}
