// Stand-in for a Play services messenger request: its id, message code and data, and the completer
// the reply finishes.
package unnamed;

import android.os.Bundle;

public final class IpcRequest {
    public final int id;
    public final int what;
    public final Bundle data;
    public final TaskCompleter completionSource = new TaskCompleter();

    public IpcRequest(int id, int what, Bundle data) {
        this.id = id;
        this.what = what;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Request { what=" + what + " id=" + id + " data=" + data + " }";
    }
}
