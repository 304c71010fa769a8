/*
 * Holds a single integer code, fixed at construction, as a StateBase value.
 */
package unnamed;

public final class ErrorCodeHolder extends StateBase {
    public final int code;

    public ErrorCodeHolder(int code) {
        this.code = code;
    }
}
