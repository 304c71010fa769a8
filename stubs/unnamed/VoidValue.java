// Stand-in for Kotlin's Unit: the value a coroutine is first resumed with.
package unnamed;

public final class VoidValue {
    public static final VoidValue INSTANCE = new VoidValue();

    private VoidValue() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
