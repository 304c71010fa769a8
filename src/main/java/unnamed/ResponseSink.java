package unnamed;

/** Where a control-socket command's reply goes: its presentation's socket. */
public final class ResponseSink {
    public final AgentBrowserPresentation presentation;

    public ResponseSink(AgentBrowserPresentation presentation) {
        this.presentation = presentation;
    }
}
