// Stand-in for the Capgo preview menu's UI notices. Kind 0, the only one used, shows the text as a
// short toast on the menu's activity.
package unnamed;

import android.widget.Toast;

public final class UpdaterUiTask implements Runnable {
    private final ee.forgr.capacitor_updater.e updater;
    private final String text;
    private final int kind;

    public UpdaterUiTask(ee.forgr.capacitor_updater.e updater, String text, int kind) {
        this.updater = updater;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            Toast.makeText(updater.b, text, Toast.LENGTH_SHORT).show();
        }
    }
}
