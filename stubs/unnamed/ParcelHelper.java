// Stand-in for Play services' parcel helpers: the flag written before a value that is present.
package unnamed;

public final class ParcelHelper {
    public static final int marker = 1;

    private ParcelHelper() {
    }
}
