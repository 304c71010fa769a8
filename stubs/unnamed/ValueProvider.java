// Stand-in for Firebase's component provider: hands out a value on demand.
package unnamed;

public interface ValueProvider {
    Object get();
}
