// Stand-in for a lookup outcome: Found or NotFound.
package unnamed;

public interface Outcome {
}
