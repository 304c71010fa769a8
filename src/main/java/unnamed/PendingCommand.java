package unnamed;

import org.json.JSONObject;

/** A command waiting in BrowserCommands, with the sink its reply goes to. */
public final class PendingCommand {
    public final String id;
    public final JSONObject payload;
    public final ResponseSink sink;

    public PendingCommand(String id, JSONObject payload, ResponseSink sink) {
        this.id = id;
        this.payload = payload;
        this.sink = sink;
    }
}
