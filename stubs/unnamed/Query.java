// Stand-in for a lookup query: whether a value satisfies it, and what a match yields.
package unnamed;

public interface Query {
    boolean matches(Object value);

    Object result();
}
