// Stand-in for a successful lookup outcome carrying its result.
package unnamed;

public final class Found implements Outcome {
    public final Object result;

    public Found(Object result) {
        this.result = result;
    }
}
