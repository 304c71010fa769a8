package unnamed;

/**
 * Kind 0 runs a viewport reload while its command is still the active one; kind 3 connects the
 * control socket with a bootstrap's URL and ticket; kind 19 shows an updater step's failure.
 */
public final class ViewportSettleTask implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public ViewportSettleTask(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (((BrowserCommands) target).isCurrentCommand((String) first)) {
                    ((Runnable) second).run();
                }
                return;
            case 3: {
                AgentBrowserPresentation presentation = (AgentBrowserPresentation) target;
                presentation.controlUrl = (String) first;
                presentation.deviceTicket = (String) second;
                presentation.connectControl();
                return;
            }
            default:
                ((ee.forgr.capacitor_updater.e) target).g((String) first + ((Exception) second).getMessage());
        }
    }
}
