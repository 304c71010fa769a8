// Stand-in for AppCompat's spinner drop-down: a popup listing the spinner's items; a click selects
// the item on the spinner and closes the popup.
package unnamed;

import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public final class SpinnerDropdown extends DropDownPopup {
    public final AdapterView spinner;
    public final ListAdapter adapter;

    public SpinnerDropdown(AdapterView spinner, ListAdapter adapter) {
        super(new PopupWindow(spinner.getContext()));
        this.spinner = spinner;
        this.adapter = adapter;
        ListView list = new ListView(spinner.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new DropDownItemClickListener(this));
        popupWindow.setContentView(list);
    }
}
