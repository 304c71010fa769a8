// Stand-in for the final receiver of relayed events; source tells which path delivered the event.
package unnamed;

public interface EventReceiver {
    void handleEvent(RelayEvent event, int source);
}
