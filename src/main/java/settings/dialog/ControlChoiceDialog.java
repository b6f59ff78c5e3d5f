/*
 * Lets the user pick the action for one reader control. show packs the control id and the id of
 * the matching button in the target fragment into the arguments. onCreateView reads them along
 * with the currently stored action. A tap saves the chosen action id and swaps the button's icon.
 * onResume checks the row of the current action.
 */
package settings.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.core.ReaderApplication;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.SettingsFragment2;

public class ControlChoiceDialog extends ItemListSheet {
    /**
     * These are the keys under which show stores its two ids in the arguments bundle.
     */
    private static String controlIdKey = "CONTROL_ID";
    private static String resIdKey = "RES_ID";
    private int controlId;
    private int targetViewId;
    private int currentValue;

    private void addItem(int id) {
        adapter.add(new Item(id, AppSettings.getIconResource(id), AppSettings.getNavOptionLabelRes(id)));
    }

    public static void show(Fragment parent, int controlId, int viewId) {
        Bundle args = new Bundle();
        args.putInt(controlIdKey, controlId);
        args.putInt(resIdKey, viewId);
        ControlChoiceDialog dialog = new ControlChoiceDialog();
        dialog.setTargetFragment(parent, 0);
        dialog.setArguments(args);
        dialog.show(parent.getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void populateItems() {
        // Row order differs from id order, for example row 6 has id 8. Handlers read ids from the
        // Items, so the order only affects display.
        addItem(1);
        addItem(2);
        addItem(3);
        addItem(4);
        addItem(5);
        addItem(6);
        addItem(8);
        addItem(9);
        addItem(7);
        addItem(10);
        addItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must already be set, as show does, and they are read before the base class
        // builds the view.
        controlId = getArguments().getInt(controlIdKey);
        targetViewId = getArguments().getInt(resIdKey);
        currentValue = AppSettings.getControlAction(ReaderApplication.getInstance(), controlId);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The Item's own id is used here rather than l, because in this list the row position and
        // the id differ.
        Item clicked = (Item)adapter.getItem(i);
        if (clicked != null) {
            AppSettings.setControlValue(ReaderApplication.getInstance(), controlId, clicked.itemId);
            // The target must be a SettingsFragment2, or this cast fails.
            SettingsFragment2 frag = (SettingsFragment2)getTargetFragment();
            View v = frag.getView();
            if (v != null) {
                ImageButton btn = (ImageButton)v.findViewById(targetViewId);
                if (btn != null) {
                    btn.setImageResource(AppSettings.getIconResource(clicked.itemId));
                }
            }
        }
        dismiss();
    }

    @Override
    public void onResume() {
        // The base onResume creates and fills the adapter on first resume, so the search must come
        // after it. The loop stops at the first match; if no row has the current value, nothing is
        // checked.
        super.onResume();
        for (int i = 0; i < adapter.getCount(); i++) {
            Item curr = adapter.getItem(i);
            if (curr != null) {
                if (curr.itemId == currentValue) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }
}
