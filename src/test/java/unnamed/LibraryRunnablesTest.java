/*
 * Robolectric tests that run DispatchRunnable under several kinds and check the helpers each kind
 * drives: a serial queue that keeps going after a failing task, a download cache keyed by file
 * hash, a set-once provider and a deferred set, futures that carry a callable's failure, a traced
 * runner that reports to a state sink, and an updater step whose failure is logged, shown and
 * closes its progress dialog. Each test builds its own objects, and the dialog test idles the main
 * looper so that work posted to the main thread runs before its checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryRunnablesTest {

    @Test
    public void serialQueueSchedulesTheNextTaskEvenWhenOneThrows() {
        List<Runnable> handedOver = new ArrayList<>();
        // The queue hands tasks to this list instead of to an executor, so the test runs them by
        // hand and counts how many were handed over.
        SerialTaskQueue queue = new SerialTaskQueue(handedOver::add);
        Runnable failing = () -> { throw new IllegalStateException("fails"); };
        queue.execute(failing);
        queue.execute(failing);
        queue.execute(failing);
        // Three tasks were queued but only one was handed over, so the test expects the queue to
        // pass on one task at a time.
        assertEquals(1, handedOver.size());

        assertThrows(IllegalStateException.class, handedOver.get(0)::run);
        // Running the handed-over task rethrows its failure, yet the second task is still handed
        // over, so one failing task does not stall the queue.
        assertEquals(2, handedOver.size());
        // Default kind: task as target, queue as argument.
        assertThrows(IllegalStateException.class, new DispatchRunnable(failing, 99, queue)::run);
        // That run also counts as a finished task, so the third queued task is handed over.
        assertEquals(3, handedOver.size());
    }

    @Test
    public void deltaCacheCopiesEachBundleFileOnceUnderItsHash() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager manager = new UpdateManager(activity, new UpdaterLogger());
        File index = write(new File(manager.getBundleDirectory("b1"), "index.html"), "<html>");
        // The nested path checks that the cache name uses only the file's base name, as in
        // "<hash>_app.js" on the cache check below.
        File script = write(new File(manager.getBundleDirectory("b1"), "js/app.js"), "app()");
        File cache = new File(activity.getCacheDir(), "capgo_downloads");
        // The entry for index.html is seeded with different text, so reading "kept" afterwards
        // shows that an existing cache entry is left as it is.
        File cachedIndex = write(new File(cache, FileHasher.hashFile(index) + "_index.html"), "kept");

        new DispatchRunnable(manager, 10, "b1").run();

        assertEquals("kept", Files.readString(cachedIndex.toPath()));
        assertEquals("app()", Files.readString(new File(cache, FileHasher.hashFile(script) + "_app.js").toPath()));
        // Exactly two entries, one per bundle file, means nothing was copied twice.
        assertEquals(2, cache.list().length);
    }

    @Test
    public void deferredProviderIsSetOnceAndDeferredSetQueuesUntilResolved() {
        List<Object> told = new ArrayList<>();
        // The handler records the value that is available when the provider is set.
        DeferredProvider provider = new DeferredProvider(available -> told.add(available.get()));
        assertNull(provider.get());
        new DispatchRunnable(provider, 12, (ValueProvider) () -> "token").run();
        assertEquals("token", provider.get());
        assertEquals(List.of("token"), told);
        assertNull(provider.handler);
        // The handler was dropped after the first set, and a second set throws.
        assertThrows(IllegalStateException.class, new DispatchRunnable(provider, 12, (ValueProvider) () -> "other")::run);

        DeferredSet set = new DeferredSet();
        new DispatchRunnable(set, 13, (ValueProvider) () -> "early").run();
        // Before resolve() the provider only waits in the pending set, so values stays null.
        assertNull(set.values);
        set.resolve();
        // After resolve() a provider goes straight into values.
        new DispatchRunnable(set, 13, (ValueProvider) () -> "late").run();
        assertEquals(Set.of("early", "late"), set.values);
    }

    @Test
    public void callableKindsPutFailuresIntoTheirFutures() throws Exception {
        // Runnable::run runs the task on the calling thread, so the future is already complete
        // when the constructor returns.
        FutureHolder holder = new FutureHolder(Runnable::run, () -> { throw new IOException("read failed"); });
        assertTrue(assertThrows(ExecutionException.class, holder.future::get).getCause() instanceof IOException);

        assertEquals(42, TaskCompleter.call(Runnable::run, () -> 42).get());
        TaskResult failed = TaskCompleter.call(Runnable::run, () -> { throw new IOException("no answer"); });
        assertEquals("no answer", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
    }

    @Test
    public void tracedRunnerRecordsSuccessAndFailureInSinkAndFuture() throws Exception {
        TracedRunner runner = new TracedRunner(Runnable::run);
        OperationStateSink sink = new OperationStateSink();

        ResultFuture succeeded = runner.launch("prune", sink, () -> { });
        assertSame(StringUtil.SUCCESS, sink.state);
        assertSame(StringUtil.SUCCESS, succeeded.get());

        IllegalStateException failure = new IllegalStateException("db locked");
        ResultFuture failed = runner.launch("prune", sink, () -> { throw failure; });
        // The sink holds a FailureState wrapping the very same throwable that the future reports
        // as its cause.
        assertSame(failure, ((FailureState) sink.state).throwable);
        assertSame(failure, assertThrows(ExecutionException.class, failed::get).getCause());
    }

    @Test
    public void failedUpdaterStepIsLoggedShownAndItsDialogDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ee.forgr.capacitor_updater.e updater = new ee.forgr.capacitor_updater.e(activity);
        AlertDialog progress = new AlertDialog.Builder(activity).setMessage("Switching...").show();
        // The flag is set as if the progress dialog were showing, so the test can check that the
        // failure clears it.
        updater.e = true;

        new TaskRunnable(updater, () -> { throw new IOException("disk full"); }, "switch", "Failed to switch: ", progress).run();
        // The dismissal, error dialog and log entry can be posted to the main thread, so the
        // looper is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(progress.isShowing());
        assertFalse(updater.e);
        assertEquals("Failed to switch: disk full", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(ShadowLog.getLogsForTag("CapacitorUpdater").stream().anyMatch(log -> log.msg.equals("Failed to switch: disk full")));
    }

    private static File write(File file, String text) throws IOException {
        // Parent folders are created first, so nested paths such as js/app.js can be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }
}
