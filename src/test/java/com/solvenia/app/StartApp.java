package com.solvenia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.HostBridge;

/**
 * The start command (not a *Test, so the normal test run skips it):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Launches MainActivity, asks the plug-in for getStatus as the page would and prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostBridge bridge = activity.getBridge();
        AtomicReference<String> callbackId = new AtomicReference<>();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<Boolean> success = new AtomicReference<>();
        bridge.addListener(new HostBridge.Listener() {
            @Override
            public void onResult(String id, boolean ok, JSONObject data) {
                // getStatus answers inside call(), before its id is returned, so every result is kept.
                if (callbackId.get() == null || callbackId.get().equals(id)) {
                    success.set(ok);
                    answer.set(data);
                }
            }

            @Override
            public void onEvent(String pluginName, String eventName, JSONObject data) {}
        });
        callbackId.set(bridge.call("AgentBrowser", "getStatus", new JSONObject()));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("getStatus did not answer", answer.get());
        System.out.println(answer.get().toString());
        assertTrue("getStatus was rejected: " + answer.get(), success.get());
    }
}
