// Stand-in for Firebase's deferred-provider handler: told when a provider becomes available.
package unnamed;

public interface ProviderHandler {
    void onAvailable(ValueProvider provider);
}
