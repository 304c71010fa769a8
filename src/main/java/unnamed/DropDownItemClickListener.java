/*
 * Turns a click in a dropdown popup into a selection on its spinner, then closes the popup.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class DropDownItemClickListener implements AdapterView.OnItemClickListener {
    public final SpinnerDropdown popup;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AdapterView spinner = popup.spinner;
        spinner.setSelection(position);
        // The click callback fires only if the spinner has a listener, and it uses the adapter's
        // id for that position.
        if (spinner.getOnItemClickListener() != null) {
            spinner.performItemClick(view, position, popup.adapter.getItemId(position));
        }

        // The popup is dismissed in every case, after the selection is applied.
        popup.dismiss();
    }

    public DropDownItemClickListener(SpinnerDropdown popup) {
        this.popup = popup;
    }
}
