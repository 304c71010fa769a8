// Stand-in for Firebase's optional provider: answers null until a real provider is set, then hands
// that provider's value.
package unnamed;

public final class DeferredProvider implements ValueProvider {
    public static final ValueProvider NOT_PROVIDED = () -> null;
    public ProviderHandler handler;
    public volatile ValueProvider delegate = NOT_PROVIDED;

    public DeferredProvider(ProviderHandler handler) {
        this.handler = handler;
    }

    @Override
    public Object get() {
        return delegate.get();
    }
}
