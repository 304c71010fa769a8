// Stand-in for an event passed through an EventRelay: its type and payload.
package unnamed;

public final class RelayEvent {
    public final String type;
    public final Object data;

    public RelayEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }
}
