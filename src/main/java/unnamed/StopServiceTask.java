package unnamed;

import com.solvenia.app.AgentBrowserService;

/** Stops the service; posted when the browser has no ticket to connect with. */
public final class StopServiceTask implements Runnable {
    public final AgentBrowserService service;

    public StopServiceTask(int kind, AgentBrowserService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopService();
    }
}
