// Stand-in for the receiver of an operation's state (SuccessState or FailureState).
package unnamed;

public interface StateSink {
    void setState(Object state);
}
