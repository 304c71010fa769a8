// Stand-in for OkHttp's shared I/O constants.
package unnamed;

public final class IoUtil {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private IoUtil() {
    }
}
