// Stand-in for AppCompat's popup resize task: a drop-down still showing stops making room for the
// keyboard and is shown over it.
package unnamed;

import android.widget.PopupWindow;

public final class ShowDropDownTask implements Runnable {
    private final DropDownPopup popup;

    public ShowDropDownTask(DropDownPopup popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        PopupWindow window = popup.popupWindow;
        if (window.isShowing()) {
            window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            window.update();
        }
    }
}
