/*
 * Exercises library classes under Robolectric by building each one directly and feeding it
 * intents, messages, parcels or motion events. The classes covered are broadcast receivers for
 * phone state, install status and connectivity changes, a Messenger IPC client, a binder that
 * serves certificate data, and popup and dropdown listeners. Each test checks only observable
 * effects: posted messages, plugin state, log lines, registered receivers, task results, reply
 * parcels, and pending handler callbacks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.firebase.messaging.FirebaseMessaging;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CoreAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryAndroidTest {
    /**
     * Robolectric's application, used as the context for intents, receivers and bound services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void receiverMapsPhoneStatesAndLogsOwnInstallStateExtras() {
        CoreAndroid core = new CoreAndroid();
        List<String> posted = new ArrayList<>();
        // Captures each message the receiver posts, in the form id:data.
        core.webView = () -> (id, data) -> posted.add(id + ":" + data);
        MultiBroadcastReceiver phone = new MultiBroadcastReceiver(2, core);
        // The middle, unrecognised state is expected to post nothing, so only ringing and idle
        // appear.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, "UNKNOWN", TelephonyManager.EXTRA_STATE_IDLE}) {
            phone.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state));
        }
        assertEquals(List.of("telephone:ringing", "telephone:idle"), posted);

        CapacitorUpdaterPlugin plugin = new CapacitorUpdaterPlugin();
        InstallListenerRegistry registry = new InstallListenerRegistry(new PlayLogger("PlayCore"));
        registry.listeners.add(new UpdaterInstallListener(plugin));
        MultiBroadcastReceiver install = new MultiBroadcastReceiver(5, registry);
        // An install status for another package must not reach the plugin.
        install.onReceive(app, new Intent().putExtra("package.name", "other.app").putExtra("install.status", 2));
        assertNull(plugin.installState);
        // For this app's own package the status reaches the plugin, and each extra is also logged
        // under the PlayCore tag as a key/value line.
        install.onReceive(app, new Intent().putExtra("package.name", app.getPackageName())
                .putExtra("install.status", 11).putExtra("bytes.downloaded", 5L));
        assertEquals(11, plugin.installState.installStatus);
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.equals("Key: bytes.downloaded; value: 5")));
    }

    @Test
    public void connectivityReceiverQueuesOneSyncThenUnregisters() {
        FirebaseMessaging messaging = new FirebaseMessaging(app);
        MultiBroadcastReceiver receiver = new MultiBroadcastReceiver();
        // The receiver holds a single pending task, which it clears once it runs.
        receiver.target = new MessagingSyncTask(messaging);
        receiver.registerConnectivityReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration adds exactly one receiver for CONNECTIVITY_ACTION.
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());

        receiver.onReceive(app, change);
        // A second broadcast must do nothing once the receiver has dropped its target and
        // unregistered itself.
        receiver.onReceive(app, change);

        assertNull(receiver.target);
        assertTrue(shadowOf(app).getReceiversForIntent(change).isEmpty());
    }

    @Test
    public void ipcClientReplacesAClosedConnectionAndTheReplyCompletesTheTask() throws Exception {
        // A main-looper handler that echoes q back under echo. It copies request.arg1 into the
        // reply and answers through replyTo.
        Handler service = new Handler(Looper.getMainLooper(), request -> {
            Message reply = Message.obtain(null, 0, request.arg1, 0);
            reply.getData().putString("echo", request.getData().getString("q"));
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return true;
        });
        // Binding to this component now yields the handler's binder, so the client talks to the
        // handler in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.google.android.gms", "Messaging"),
                new Messenger(service).getBinder());
        MessengerIpcClient client = new MessengerIpcClient(app, null);
        IpcConnection first = client.queue;
        // Closing the current connection first checks that send replaces a closed connection
        // instead of queueing on it.
        first.close(new IOException("gone"));
        Bundle data = new Bundle();
        data.putString("q", "hello");
        // Takes the next id from the client's own counter.
        IpcRequest request = new IpcRequest(client.nextId++, 1, data);

        TaskResult task = client.send(request);
        // Both the binding and the reply go through the main looper, so it must run before the
        // task is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(first, client.queue);
        assertSame(request.completionSource.task, task);
        assertEquals("hello", ((Bundle) task.get()).getString("echo"));
    }

    @Test
    public void certificateDataAnswersTransactionsOneAndTwo() throws Exception {
        byte[] bytes = new byte[25];
        bytes[0] = 7;
        // Transactions answer from this array. clone keeps the test's copy unchanged.
        CertificateData cert = new CertificateData(bytes) {
            @Override
            public byte[] getCertificateBytes() {
                return bytes.clone();
            }
        };
        // Code 1 replies with a binder that wraps the certificate bytes.
        Parcel reply = transact(cert, 1);
        assertArrayEquals(bytes, (byte[]) ((WrappedObjectBinder) reply.readStrongBinder()).wrapped);
        // Code 2 replies with Arrays.hashCode of the same bytes. Code 3 is not handled, so
        // transact returns false.
        assertEquals(Arrays.hashCode(bytes), transact(cert, 2).readInt());
        assertNull(transact(cert, 3));
    }

    @Test
    public void popupPressInsideSchedulesTheTaskAndReleaseCancelsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 100 by 50 size sets the bounds used below. x=99 is the last column inside the
        // 100-pixel width, and x=100 is just outside.
        PopupWindow window = new PopupWindow(new View(activity), 100, 50);
        DropDownPopup popup = new DropDownPopup(window);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        PopupTouchListener listener = new PopupTouchListener(popup);

        // A press inside is not consumed but schedules showDropDownTask.
        assertFalse(listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 99, 10, 0)));
        assertTrue(popup.handler.hasCallbacks(popup.showDropDownTask));
        // Releasing removes the pending task.
        listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 99, 10, 0));
        assertFalse(popup.handler.hasCallbacks(popup.showDropDownTask));
        // A press at x=100 falls outside columns 0 to 99, so nothing is scheduled.
        listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        assertFalse(popup.handler.hasCallbacks(popup.showDropDownTask));
    }

    @Test
    public void dropDownItemClickPerformsTheSpinnerClickAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView spinner = new ListView(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, List.of("a", "b", "c"));
        List<String> clicked = new ArrayList<>();
        spinner.setOnItemClickListener((parent, view, position, id) -> clicked.add(position + ":" + id));
        SpinnerDropdown dropdown = new SpinnerDropdown(spinner, adapter);
        dropdown.popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);

        // Position 2 and id 2 are expected to reach the spinner's listener unchanged, after which
        // the popup closes.
        new DropDownItemClickListener(dropdown).onItemClick(null, null, 2, 2);

        assertEquals(List.of("2:2"), clicked);
        assertFalse(dropdown.popupWindow.isShowing());
    }

    // The reply past its exception header, or null when the code was not handled.
    private static Parcel transact(CertificateData cert, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Binder stubs check this token on the incoming data before reading anything else, so it
        // goes first.
        data.writeInterfaceToken("com.google.android.gms.common.internal.ICertData");
        if (!cert.transact(code, data, reply, 0)) {
            return null;
        }
        // Consumes the exception header that a stub writes before its result, and throws if that
        // header records an exception.
        reply.readException();
        return reply;
    }
}
