// Stand-in for AppCompat's list popup: its popup window, the handler for its delayed work and the
// task that brings the drop-down in front of the keyboard.
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

public class DropDownPopup {
    public final PopupWindow popupWindow;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ShowDropDownTask showDropDownTask = new ShowDropDownTask(this);

    public DropDownPopup(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
        popupWindow.setTouchInterceptor(new PopupTouchListener(this));
    }

    public void dismiss() {
        popupWindow.dismiss();
        handler.removeCallbacks(showDropDownTask);
    }
}
