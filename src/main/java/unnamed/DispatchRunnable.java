/*
 * Packs many unrelated deferred actions into one Runnable class. The constructor stores a kind
 * number plus two untyped slots, and run switches on kind, casts target and argument to the types
 * that branch expects, and performs the action. A caller must pair each kind with matching object
 * types, because a mismatch fails with ClassCastException only when run executes. Kinds 0 through
 * 28 have explicit branches. Any other value falls to the default, which does the same work as
 * kind 6 with target and argument swapped.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvenia.app.AgentBrowserPlugin;
import com.solvenia.app.AgentBrowserService;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

// Runs one of several deferred actions, chosen by kind, on the given target and argument.
public final class DispatchRunnable implements Runnable {
   /**
    * Selects the branch in run; what target and argument must hold depends entirely on this value.
    */
   public final int kind;
   public final Object target;
   public final Object argument;

   public DispatchRunnable(Object target, int kind, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         // Completes the command with a timeout error only if it is still the current one, so a
         // command already answered before this runs is left untouched.
         case 0: {
            BrowserCommands commands = (BrowserCommands)this.target;
            String commandId = (String)this.argument;
            if (commands.isCurrentCommand(commandId)) {
               commands.completeCommand(commandId, BrowserUtils.errorResult("Android browser command timed out on the phone."));
            }

            return;
         }
         // Kinds 1 to 3 forward straight to the named method with the casted objects and do
         // nothing else.
         case 1:
            ((ProxyInputConnection)this.target).sendKeyEvent((KeyEvent)this.argument);
            return;
         case 2:
            AgentBrowserPlugin.runPendingCall((AgentBrowserPlugin)this.target, (Activity)this.argument);
            return;
         case 3:
            AgentBrowserPlugin.runWithCall((AgentBrowserPlugin)this.target, (td0)this.argument);
            return;
         case 4: {
            AgentBrowserPresentation presentation = (AgentBrowserPresentation)this.target;
            String url = (String)this.argument;
            Response response;

            // execute() is synchronous, so this branch blocks its thread until a response or an
            // exception arrives; a failure here is logged and the branch ends with no response to
            // close.
            try {
               OkHttpClient httpClient = presentation.httpClient;
               // getClass() only forces a NullPointerException when the client is null, before any
               // request is built.
               httpClient.getClass();
               Request.Builder builder = new Request.Builder();
               builder.url(url);
               Request request = builder.build();
               response = httpClient.newCall(request).execute();
            } catch (Exception e) {
               AgentBrowserPresentation.logStatus("Debug bootstrap failed: ".concat(BrowserUtils.errorMessage(e)));
               return;
            }

            // Any Throwable while reading the body hands the response and the failure to
            // closeWithCause, then rethrows. An Exception is caught by the inner catch and logged;
            // an Error propagates out of run. On success the response is closed below.
            try {
               ResponseBody body = response.body();
               if (!response.isSuccessful() || body == null) {
                  throw new IllegalStateException("Debug bootstrap returned HTTP " + response.code() + ".");
               }

               JSONObject json = new JSONObject(body.string());
               // A missing key becomes an empty string before normalize; if normalize yields null
               // for either value, the branch aborts with the incomplete-bootstrap message.
               String controlUrl = StringUtil.normalize(json.optString("controlUrl", ""));
               String ticket = StringUtil.normalize(json.optString("ticket", ""));
               if (controlUrl == null || ticket == null) {
                  throw new IllegalStateException("Debug bootstrap is incomplete.");
               }

               // The follow-up is posted to the presentation's main handler, so it runs on that
               // handler's thread rather than the one doing the network call.
               presentation.mainHandler.post(new ViewportSettleTask(presentation, controlUrl, ticket, 3));
            } catch (Throwable failure) {
               try {
                  ValidationUtils.closeWithCause(response, failure);
                  throw failure;
               } catch (Exception e) {
                  AgentBrowserPresentation.logStatus("Debug bootstrap failed: ".concat(BrowserUtils.errorMessage(e)));
                  return;
               }
            }

            try {
               response.close();
            } catch (Exception e) {
               AgentBrowserPresentation.logStatus("Debug bootstrap failed: ".concat(BrowserUtils.errorMessage(e)));
            }

            return;
         }
         case 5: {
            IBinder binder = (IBinder)this.target;
            AgentBrowserService service = (AgentBrowserService)this.argument;
            // Detaches only when the triggering binder matches the service's current client binder
            // by BinderUtil.sameBinder; otherwise the branch does nothing.
            if (BinderUtil.sameBinder(binder, service.clientBinder)) {
               service.detachClient(true);
            }

            return;
         }
         case 6: {
            SerialTaskQueue queue = (SerialTaskQueue)this.target;
            Runnable task = (Runnable)this.argument;

            // The finally advances the queue even when the task throws, so one failing task does
            // not stall later ones; the exception still leaves run.
            try {
               task.run();
            } finally {
               queue.scheduleNext();
            }

            return;
         }
         case 7: {
            WorkRegistry registry = (WorkRegistry)this.target;
            String id = ((UUID)this.argument).toString();
            // Another null check by getClass(): the cancel never sees a null id.
            id.getClass();
            WorkCommands.cancelById(registry, id);
            return;
         }
         case 8:
            // Kinds 8 and 9 pass their objects straight to the updater plugin's static methods.
            CapacitorUpdaterPlugin.u((Number)this.target, (Runnable)this.argument);
            return;
         case 9:
            CapacitorUpdaterPlugin.Q((CapacitorUpdaterPlugin)this.target, (URL)this.argument);
            return;
         case 10: {
            UpdateManager manager = (UpdateManager)this.target;
            String bundleId = (String)this.argument;
            UpdaterLogger logger = manager.logger;
            // Every precondition below logs its own reason and returns, leaving the cache
            // directory as it was.
            if (manager.activity == null) {
               logger.log("Skip delta cache population: activity is null");
               return;
            }

            File bundleDir = manager.getBundleDirectory(bundleId);
            if (!bundleDir.exists()) {
               logger.log("Skip delta cache population: bundle dir missing");
               return;
            }

            // A fixed subdirectory of the activity's cache directory; a plain file at that path
            // aborts, and a missing directory is created with mkdirs.
            File cacheDir = new File(manager.activity.getCacheDir(), "capgo_downloads");
            if (cacheDir.exists() && !cacheDir.isDirectory()) {
               logger.log("Skip delta cache population: cache dir is not a directory");
               return;
            }

            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
               logger.log("Skip delta cache population: failed to create cache dir");
               return;
            }

            ArrayList<File> files = new ArrayList<>();
            manager.collectFiles(bundleDir, files);
            Iterator<File> iterator = files.iterator();

            // Copies each bundle file into the cache as "<hash>_<name>" unless it is already there.
            while(iterator.hasNext()) {
               File file = iterator.next();
               String hash = FileHasher.hashFile(file);
               // Files whose hash comes back empty are skipped. The cached name begins with the
               // content hash, so a file whose contents change gets a new entry beside the old one
               // rather than replacing it.
               if (!hash.isEmpty()) {
                  StringBuilder nameBuilder = new StringBuilder();
                  nameBuilder.append(hash);
                  nameBuilder.append("_");
                  nameBuilder.append(file.getName());
                  String cachedName = nameBuilder.toString();
                  File cachedFile = new File(cacheDir, cachedName);
                  if (!cachedFile.exists()) {
                     // A failed copy is logged and the loop continues.
                     try {
                        UpdateManager.copyFile(file, cachedFile);
                     } catch (IOException e) {
                        StringBuilder message = new StringBuilder("Delta cache copy failed: ");
                        message.append(file.getPath());
                        logger.log(message.toString());
                     }
                  }
               }
            }

            return;
         }
         case 11: {
            PendingCall call = (PendingCall)this.target;
            CallResult result = (CallResult)this.argument;
            // The result is not delivered on this thread; a ResultDelivery is handed to the call's
            // own executor.
            call.executor.execute(new ResultDelivery(result, call));
            return;
         }
         case 12: {
            DeferredProvider provider = (DeferredProvider)this.target;
            ValueProvider delegate = (ValueProvider)this.argument;
            // The delegate may be set only once. While it still equals NOT_PROVIDED, the handler
            // is taken and cleared and the delegate stored under the provider's lock, and the
            // handler is called after the lock is released. A later call reaches
            // Failures.stateError instead.
            if (provider.delegate == DeferredProvider.NOT_PROVIDED) {
               ProviderHandler handler;
               synchronized(provider) {
                  handler = provider.handler;
                  provider.handler = null;
                  provider.delegate = delegate;
               }

               // The waiting handler is told of the delegate; throws NullPointerException if no
               // handler was set.
               handler.onAvailable(delegate);
               return;
            }

            Failures.stateError("provide() can be called only once.");
            return;
         }
         case 13:
            deliverResult();
            return;
         case 14: {
            // Each pending match is sent Found with its query's result when the update's value
            // matches, otherwise the shared NotFound instance.
            Iterable matches = (List)this.target;
            StateUpdate update = (StateUpdate)this.argument;
            Iterator iterator = matches.iterator();

            while(iterator.hasNext()) {
               PendingMatch match = (PendingMatch)iterator.next();
               Object value = update.value;
               Query query = match.query;
               Outcome outcome;
               if (query.matches(value)) {
                  outcome = new Found(query.result());
               } else {
                  outcome = NotFound.INSTANCE;
               }

               ResultSink sink = match.sink;
               // getClass() makes a null sink fail with NullPointerException before delivery.
               sink.getClass();
               sink.deliver(outcome);
            }

            return;
         }
         case 15: {
            PriorityThreadConfig config = (PriorityThreadConfig)this.target;
            Runnable task = (Runnable)this.argument;
            // Priority and policy are applied to the thread executing this Runnable, before the
            // task; a null policy leaves that thread's current policy in place.
            android.os.Process.setThreadPriority(config.threadPriority);
            StrictMode.ThreadPolicy policy = config.threadPolicy;
            if(policy != null) {
               StrictMode.setThreadPolicy(policy);
            }

            task.run();
            return;
         }
         case 16: {
            ViewGroup viewGroup = (ViewGroup)this.target;
            viewGroup.endViewTransition(null);
            throw null;
         }
         case 17: {
            Callable callable = (Callable)this.target;
            BaseFuture future = (CompletableResult)((FutureHolder)this.argument).future;

            try {
               // The callable's value or its Exception settles the future; an Error from call is
               // not caught and leaves run.
               future.set(callable.call());
               return;
            } catch (Exception e) {
               future.setException(e);
               return;
            }
         }
         case 18:
            ((IntentHandler)this.target).handleIntent((Intent)this.argument);
            return;
         case 19: {
            ValueSupplier supplier = (ValueSupplier)this.target;
            TaskCompleter completer = (TaskCompleter)this.argument;

            try {
               // Same pattern as kind 17: the computed value completes the task, and an Exception
               // fails it through completer.task.
               completer.complete(supplier.compute());
               return;
            } catch (Exception e) {
               completer.task.fail(e);
               return;
            }
         }
         case 20: {
            JobService service = (JobInfoSchedulerService)this.target;
            JobParameters parameters = (JobParameters)this.argument;
            // Passing false tells the job scheduler the job is finished and should not be
            // rescheduled.
            service.jobFinished(parameters, false);
            return;
         }
         case 21:
            ((WebView)this.target).evaluateJavascript((String)this.argument, null);
            return;
         case 22: {
            MockCordovaWebViewImpl.CapacitorEvalBridgeMode bridgeMode = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode)this.target;
            // takeScript may return null, in which case nothing is evaluated.
            String script = ((PendingJsQueue)this.argument).takeScript();
            if (script != null) {
               bridgeMode.a.evaluateJavascript(script, null);
            }

            return;
         }
         case 23:
            notifyListeners();
            return;
         case 24:
            ((TypefaceCallback)this.target).onTypefaceLoaded((Typeface)this.argument);
            return;
         case 25: {
            ee.forgr.capacitor_updater.e updater = (ee.forgr.capacitor_updater.e)this.target;
            AlertDialog dialog = (AlertDialog)this.argument;
            dialog.dismiss();
            updater.e = false;
            return;
         }
         case 26:
            ((ee.forgr.capacitor_updater.e)this.target).g("Error switching preview: " + ((Exception)this.argument).getMessage());
            return;
         case 27:
            ((AlertDialog)this.target).setMessage("Downloading update " + (String)this.argument + "...");
            return;
         case 28: {
            EventRelay relay = (EventRelay)this.target;
            RelayEvent event = (RelayEvent)this.argument;
            ((EventReceiver)relay.receiver).handleEvent(event, 3);
            return;
         }
         default: {
            Runnable task = (Runnable)this.target;
            SerialTaskQueue queue = (SerialTaskQueue)this.argument;

            try {
               task.run();
            } finally {
               queue.scheduleNext();
            }

            return;
         }
      }
   }

   /**
    * Iterates while holding registry.lock, so code that changes the list under the same lock
    * cannot do so mid-loop; each listener receives the work id with false.
    */
   private final void notifyListeners() {
      ListenerRegistry registry = (ListenerRegistry)this.target;
      WorkId workId = (WorkId)this.argument;
      synchronized (registry.lock) {
         Iterator<ExecutionListener> iterator = registry.listeners.iterator();

         while (iterator.hasNext()) {
            iterator.next().onExecuted(workId, false);
         }

      }
   }

   /**
    * Under the set's lock: while values is still null, the provider is parked in pending; once
    * values exists, the provider is resolved with get() at once and its value added.
    */
   private final void deliverResult() {
      DeferredSet set = (DeferredSet)this.target;
      ValueProvider provider = (ValueProvider)this.argument;
      synchronized(set) {
         if (set.values == null) {
            set.pending.add(provider);
         } else {
            set.values.add(provider.get());
         }
      }
   }
}
