/*
 * Queues IPC requests onto the current IpcConnection and returns each request's task. getInstance
 * lazily creates one shared client with the application context and a one-thread scheduled
 * executor. send is synchronized, so replacing the connection and enqueuing happen atomically with
 * respect to other sends.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class MessengerIpcClient {
   public static MessengerIpcClient instance;
   public IpcConnection queue = new IpcConnection(this);
   public int nextId = 1;
   public final ScheduledExecutorService executor;
   public final Context context;

   public MessengerIpcClient(Context context, ScheduledExecutorService executor) {
      this.executor = executor;
      // Keeps the application context, so the shared client does not retain an activity or other
      // short-lived context passed in.
      this.context = context.getApplicationContext();
   }

   public static synchronized MessengerIpcClient getInstance(Context context) {
      // Only the first caller's context is used; later calls return the existing instance whatever
      // context they pass.
      if(instance == null) {
         instance = new MessengerIpcClient(context, Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, new LabeledThreadFactory("MessengerIpcClient"))));
      }

      return instance;
   }

   public final synchronized TaskResult send(IpcRequest request) {
      if(Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
         String description = request.toString();
         StringBuilder builder = new StringBuilder(description.length() + 9);
         builder.append("Queueing ");
         builder.append(description);
         Log.d("MessengerIpcClient", builder.toString());
      }

      // A connection that no longer accepts requests is replaced by a fresh one.
      if(!this.queue.enqueue(request)) {
         IpcConnection connection = new IpcConnection(this);
         this.queue = connection;
         connection.enqueue(request);
      }

      return request.completionSource.task;
   }
}
