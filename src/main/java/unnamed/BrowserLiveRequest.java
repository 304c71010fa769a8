package unnamed;

/** The page's request for a live view: its session and where on the page it sits. */
public final class BrowserLiveRequest {
    public final String sessionId;
    public LiveViewBounds bounds;

    public BrowserLiveRequest(String sessionId, LiveViewBounds bounds) {
        this.sessionId = sessionId;
        this.bounds = bounds;
    }
}
