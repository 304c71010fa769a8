package unnamed;

import android.content.DialogInterface;

import com.solvenia.app.AgentBrowserService;

/**
 * A presentation dismissed from outside, for example when its display goes away, stops the
 * service. closeSession clears browserSession before it dismisses, so its own dismiss is ignored.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final AgentBrowserService service;
    public final AgentBrowserPresentation session;

    public DismissListener(AgentBrowserService service, int kind, AgentBrowserPresentation session) {
        this.service = service;
        this.session = session;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (service.browserSession == session) {
            service.stopService();
        }
    }
}
