package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class PopupTouchListener implements View.OnTouchListener {
	
	public final DropDownPopup popup;
	
    public PopupTouchListener(DropDownPopup popup) {
        this.popup = popup;
    }

    // A press inside the popup schedules the task; releasing cancels it.
    @Override
    public final boolean onTouch(View view, MotionEvent event) {    	
        ShowDropDownTask task = this.popup.showDropDownTask;
        Handler handler = this.popup.handler;
        PopupWindow popupWindow = this.popup.popupWindow;
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        // Bounds are half-open, x in [0, width). The task runs
        // after 250 ms unless released first.
        if (action == MotionEvent.ACTION_DOWN && popupWindow != null && popupWindow.isShowing() && x >= 0 && x < popupWindow.getWidth() && y >= 0 && y < popupWindow.getHeight()) {
        	handler.postDelayed(task, 250L);
        } else if (action == MotionEvent.ACTION_UP) {
        	handler.removeCallbacks(task);
        }

        // Returns false, so the event is never consumed here.
        return false;
    }
}
