// Stand-in for Play services' task callable: computes a value or throws.
package unnamed;

public interface ValueSupplier {
    Object compute() throws Exception;
}
