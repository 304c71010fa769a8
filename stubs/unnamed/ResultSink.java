// Stand-in for the receiver of a lookup outcome.
package unnamed;

public interface ResultSink {
    void deliver(Outcome outcome);
}
