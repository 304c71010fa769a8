package unnamed;

/** The state reply of a load check that waited for a given URL. */
public final class PageStateReplyCallback extends StateCallback {
    public PageStateReplyCallback(BrowserCommands commands) {
        super(null, commands);
    }
}
