/*
 * Reads the start receiver, surface and touch event by fixed keys with the class-checked getters.
 * These overloads exist only from API 33, so callers must check the SDK level first. A missing key
 * or a value of the wrong type yields null.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.Surface;

/** The typed parcelable getters of Android 13 and newer. */
public final class ParcelableExtras {
    private ParcelableExtras() {
    }

    public static ResultReceiver getResultReceiver(Intent intent) {
        return intent.getParcelableExtra("startResult", ResultReceiver.class);
    }

    public static Surface getSurface(Bundle data) {
        return data.getParcelable("surface", Surface.class);
    }

    public static MotionEvent getMotionEvent(Bundle data) {
        return data.getParcelable("touchEvent", MotionEvent.class);
    }
}
