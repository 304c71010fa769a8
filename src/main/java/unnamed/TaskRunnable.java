/*
 * Another kind-dispatched Runnable that carries a name and three untyped arguments, which run
 * casts per kind. Kinds 0 and 1 forward to AgentBrowserPlugin, and kind 2 passes the name and
 * three strings to a UrlChecker callback. Kind 3 runs a traced action and records its outcome. Any
 * other kind, including the 4 set by the second constructor, runs an update step and posts UI
 * follow-ups.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Trace;

import com.solvenia.app.AgentBrowserPlugin;

// Runs one of several deferred actions, chosen by kind, with a name and up to three more arguments.
public final class TaskRunnable implements Runnable {

	public final Object target;
	public final Object arg1;
	public final Object arg3;
	public final Object arg2;
	public final String name;
	public final int kind;

	public TaskRunnable(Object target, String name, Object arg1, Object arg2, Object arg3, int kind) {
		this.kind = kind;
		this.target = target;
		this.name = name;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}

	/**
	 * Fixes kind at 4, so run always takes the default branch for objects built here.
	 */
	public TaskRunnable(ee.forgr.capacitor_updater.e updater, final UpdateStep step, final String name, String errorPrefix, final AlertDialog dialog) {
		this.kind = 4;
		this.target = updater;
		this.arg1 = step;
		this.name = name;
		this.arg2 = errorPrefix;
		this.arg3 = dialog;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		case 0:
			AgentBrowserPlugin.runDispatchLiveViewTouch((AgentBrowserPlugin) this.target, this.name, (Integer) this.arg1, (Boolean) this.arg2, (td0) this.arg3);
			return;
		case 1:
			AgentBrowserPlugin.runStart((AgentBrowserPlugin) this.target, this.name, (String) this.arg1, (String) this.arg2, (td0) this.arg3);
			return;
		case 2:
			((UrlChecker) this.target).callback.onResult(this.name, (String) this.arg1, (String) this.arg2, (String) this.arg3);
			return;
		case 3: {
			final TracedRunner runner = (TracedRunner) this.target;
			final TracedAction action = (TracedAction) this.arg1;
			final StateSink stateSink = (OperationStateSink) this.arg2;
			final ResultFuture future = (ResultFuture) this.arg3;
			runner.getClass();
			// Checked once, so a section is ended only if one was begun; the finally closes it
			// even when completing the sink or future throws. Success stores StringUtil.SUCCESS
			// and completes the future with it; any Throwable becomes a FailureState and fails the
			// future.
			boolean tracing = TraceUtil.isEnabled();

			try {
				if (tracing) {
					Trace.beginSection(TraceUtil.sectionName(this.name));
				}

				try {
					action.execute();
					SuccessState success = StringUtil.SUCCESS;
					stateSink.setState(success);
					future.complete(success);
				} catch (Throwable failure) {
					stateSink.setState(new FailureState(failure));
					future.fail(failure);
				}
			} finally {
				if (tracing) {
					Trace.endSection();
				}
			}

			return;
		}
		default:
			ee.forgr.capacitor_updater.e updater = (ee.forgr.capacitor_updater.e) this.target;

			UpdateStep step = (UpdateStep) this.arg1;
			String errorPrefix = (String) this.arg2;
			AlertDialog dialog = (AlertDialog) this.arg3;
			Activity activity = updater.b;
			try {
				// A false result posts an UpdaterUiTask carrying the name. An Exception is
				// reported with the prefix and posts a ViewportSettleTask of kind 19. Either way,
				// the finally posts DispatchRunnable kind 25 with the dialog.
				if (!step.perform()) {
					activity.runOnUiThread(new UpdaterUiTask(updater, this.name, 0));
				}
			} catch (Exception failure) {
				updater.f.b(errorPrefix + failure.getMessage());
				activity.runOnUiThread(new ViewportSettleTask(updater, errorPrefix, failure, 19));
			} finally {
				activity.runOnUiThread(new DispatchRunnable(updater, 25, dialog));
			}
		}
	}
}
