// Stand-in for Guava's public settable future: the plain BaseFuture, completed by whoever holds it.
package unnamed;

public final class CompletableResult extends BaseFuture {
}
