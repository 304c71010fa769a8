/*
 * A Runnable that, when run, calls awaitPageLoad once with its stored command id, view, URL and
 * deadline. The fourth argument is true exactly when completedUrl is non-null.
 */
package unnamed;

import android.webkit.WebView;

/** The first load check after an action; BrowserCommands.awaitPageLoad polls from there. */
public final class LoadCheckTask implements Runnable {
    public final BrowserCommands commands;
    public final String commandId;
    public final WebView view;
    public final String completedUrl;
    public final long deadline;

    public LoadCheckTask(BrowserCommands commands, String commandId, WebView view, String completedUrl, long deadline) {
        this.commands = commands;
        this.commandId = commandId;
        this.view = view;
        this.completedUrl = completedUrl;
        this.deadline = deadline;
    }

    @Override
    public void run() {
        commands.awaitPageLoad(commandId, view, completedUrl, completedUrl != null, deadline);
    }
}
