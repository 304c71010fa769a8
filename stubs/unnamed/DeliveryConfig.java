// Stand-in for the Play services delivery settings: results go to listeners on the listener's own
// executor unless a call asks otherwise.
package unnamed;

public final class DeliveryConfig {
    public static final int DEFAULT_MODE = 0;

    private DeliveryConfig() {
    }
}
