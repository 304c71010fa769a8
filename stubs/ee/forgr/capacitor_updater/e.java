// Stand-in for the Capgo updater's preview menu: the activity it shows dialogs on, whether its
// progress dialog is showing, and its logger.
package ee.forgr.capacitor_updater;

import android.app.Activity;
import android.app.AlertDialog;

import unnamed.UpdaterLogger;

public final class e {
    public final Activity b;
    public boolean e;
    public final UpdaterLogger f = new UpdaterLogger();

    public e(Activity activity) {
        this.b = activity;
    }

    // Shows an error message in a dialog.
    public void g(String message) {
        new AlertDialog.Builder(b).setTitle("Capgo").setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
