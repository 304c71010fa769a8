// Stand-in for the empty lookup outcome.
package unnamed;

public final class NotFound implements Outcome {
    public static final NotFound INSTANCE = new NotFound();

    private NotFound() {
    }
}
