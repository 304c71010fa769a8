// Stand-in for Firebase Messaging: its context, the time of its last background sync, and the
// executor sync tasks run on.
package com.google.firebase.messaging;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.LabeledThreadFactory;

public final class FirebaseMessaging {
    private static ScheduledExecutorService syncExecutor;
    public final Context context;
    public volatile long lastSyncMillis;

    public FirebaseMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void enqueueTaskWithDelaySeconds(Runnable task, long delaySeconds) {
        if (syncExecutor == null) {
            syncExecutor = new ScheduledThreadPoolExecutor(1, new LabeledThreadFactory("Firebase-Messaging-Sync"));
        }
        syncExecutor.schedule(task, delaySeconds, TimeUnit.SECONDS);
    }
}
