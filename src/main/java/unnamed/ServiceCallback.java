/*
 * Dispatches a live-view client's Messages by their what code to the matching AgentBrowserService
 * handler. It returns false for unknown codes, so the Handler's own handleMessage runs. Detach and
 * keyboard-closed check the message with requireAttachedData before acting. Any RuntimeException
 * from a handler becomes an error sent to message.replyTo, tagged with the sessionId and requestId
 * from the message's data. The message then still counts as handled.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvenia.app.AgentBrowserService;

/**
 * Handles the live-view client's messages on the main thread: 1 attach, 2 resize, 3 detach,
 * 4 command, 5 touch, 6 keyboard closed. A failure is answered to the sender with an error.
 */
public final class ServiceCallback implements Handler.Callback {
    public final AgentBrowserService service;

    public ServiceCallback(int kind, AgentBrowserService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            switch (message.what) {
                case 1:
                    service.handleAttach(message);
                    break;
                case 2:
                    service.handleResize(message);
                    break;
                case 3:
                    // If requireAttachedData throws, detachClient is skipped and the sender gets
                    // an error reply instead.
                    service.requireAttachedData(message);
                    service.detachClient(true);
                    break;
                case 4:
                    service.handleCommand(message);
                    break;
                case 5:
                    service.handleTouch(message);
                    break;
                case 6: {
                    service.requireAttachedData(message);
                    AgentBrowserPresentation session = service.browserSession;
                    // With no session open, the message is accepted and nothing is cancelled.
                    if (session != null) {
                        session.cancelPending();
                    }
                    break;
                }
                default:
                    return false;
            }
        } catch (RuntimeException error) {
            // getData returns an empty Bundle when none was set, so both ids are then null.
            Bundle data = message.getData();
            AgentBrowserService.sendError(message.replyTo, data.getString("sessionId"),
                    data.getString("requestId"), BrowserUtils.errorMessage(error));
        }
        return true;
    }
}
