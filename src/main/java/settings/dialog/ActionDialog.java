/*
 * Bottom-sheet menu for one stored location, offering edit, remove and authenticate. show puts the
 * location straight into a field. The click handler picks the action by row position, because all
 * three rows carry item id 0. Removing deletes the location, sends its id and reloads the target
 * list.
 */
package settings.dialog;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.ItemListFragment;
import app.core.ReaderApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.settings.ConnectionDialog;

public class ActionDialog extends ItemListSheet {
    private ComicDatabase.Location entry;

    public static void show(Fragment frag, ComicDatabase.Location l) {
        // Nothing is shown when the fragment is not attached to an activity.
        FragmentActivity activity = frag.getActivity();
        if (activity != null) {
            ActionDialog dialog = new ActionDialog();
            dialog.setTargetFragment(frag, 0);
            dialog.entry = l;
            dialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    @Override
    public void populateItems() {
        adapter.add(new Item(0, R.drawable.editor_alt, R.string.listing_edit));
        adapter.add(new Item(0, R.drawable.delete, R.string.listing_remove));
        adapter.add(new Item(0, R.drawable.auth, R.string.listing_authenticate));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Without a location there is nothing to act on, so a tap only closes the sheet.
        if (entry == null) {
            dismiss();
            return;
        }
        if (i == 0) {
            ConnectionDialog.showEditorFor(getTargetFragment(), entry);
        } else if (i == 1) {
            ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
            // The second argument tells deleteLocation whether the location's URI has a remote
            // scheme.
            db.deleteLocation(entry.id, SourceRouter.isRemoteScheme(entry.uri));
            ReaderApplication.getInstance().sendPageId(entry.id);
            Fragment f = getTargetFragment();
            // Only an ItemListFragment target is reloaded; any other target is left as it is.
            if (f instanceof ItemListFragment) {
                ItemListFragment fr = (ItemListFragment)f;
                fr.reload();
            }
        } else if (i == 2) {
            // The passed callback sends entry.id through sendFileId; the last argument is null.
            SourceRouter.authenticate(getActivity(), entry.uri, false,
                    () -> ReaderApplication.getInstance().sendFileId(entry.id), null);
        }
        // The sheet closes after every row, including when the authenticate request is only
        // started.
        dismiss();
    }
}
