/*
 * Menu for the kind of location to add, with rows 0 to 2 for a collection folder, NAS and FTP. A
 * tap opens the connection editor with id -1L and a URI that holds only the scheme chosen by
 * uriForItem, which subclasses extend with more ids.
 */
package settings.dialog;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.settings.ConnectionDialog;

public class StorageTypeDialog extends ItemListSheet {

    public static void show(Fragment parent) {
        // The sheet is always created as a CloudStorageDialog, so the cloud rows appear as well.
        StorageTypeDialog dialog = new CloudStorageDialog();
        dialog.setTargetFragment(parent, 0);
        dialog.show(parent.getActivity().getSupportFragmentManager(), "");
    }

    Uri buildSchemeUri(String scheme) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(scheme);
        // For example, smb gives a URI whose only part is the scheme smb.
        return b.build();
    }

    @Override
    public void populateItems() {
        adapter.add(new Item(0, R.drawable.folder, R.string.for_collection));
        adapter.add(new Item(1, R.drawable.nas, R.string.for_nas));
        adapter.add(new Item(2, R.drawable.globe, R.string.for_ftp));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // l is the row position reported by ArrayAdapter, and it matches the item ids 0 to 2.
        ConnectionDialog.showEditor(getTargetFragment(), -1L, null,
                                    false, false, false,
                                    null, null, uriForItem(l));
        dismiss();
    }

    protected Uri uriForItem(long selected) {
        Uri uri = null;
        switch ((int) selected) {
            case 0:
                uri = buildSchemeUri("media");
                break;
            case 1:
                uri = buildSchemeUri("smb");
                break;
            case 2:
                uri = buildSchemeUri("ftp");
                break;
        }
        // Any id not listed here leaves uri null.
        return uri;
    }
}
