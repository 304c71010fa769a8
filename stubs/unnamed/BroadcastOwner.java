// Stand-in for a component that owns a broadcast receiver and reacts to its broadcast.
package unnamed;

public interface BroadcastOwner {
    void onBroadcast();
}
