/*
 * Extends the storage-type menu with six cloud rows placed after the three base rows, and maps
 * each one to a URI that holds only a scheme. The drive row asks for confirmation before carrying
 * on. Any id this class doesn't know falls back to the base mapping.
 */
package settings.dialog;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings2;

public class CloudStorageDialog extends StorageTypeDialog {
    /**
     * These constants can serve as case labels because each is a final field with a literal value.
     * They must also equal row positions, since ArrayAdapter reports the position as the id l:
     * driveId 3 is the fourth row, after rows 0 to 2.
     */
    private final int driveId = 3;
    private final int dropboxId = 4;
    private final int onedriveId = 5;
    private final int megaId = 6;
    private final int kmgId = 7;
    private final int kvtId = 8;

    @Override
    public void populateItems() {
        // The base rows are added first so they keep positions 0 to 2.
        super.populateItems();
        adapter.add(new Item(driveId, R.drawable.gdrive, R.string.for_gdrive));
        adapter.add(new Item(dropboxId, R.drawable.dropbox, R.string.for_dropbox));
        adapter.add(new Item(onedriveId, R.drawable.onedrive, R.string.for_onedrive));
        adapter.add(new Item(megaId, R.drawable.mega, R.string.for_mega));
        adapter.add(new Item(kmgId, R.drawable.kloudmeg, R.string.for_kmg));
        adapter.add(new Item(kvtId, R.drawable.kvt, R.string.for_kvl));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (l == driveId) {
            // For the drive row, the base click is handed to showConfirmDialog as a callback,
            // together with the warning string and driveRemovalKey, instead of running at once.
            UiUtils.showConfirmDialog(getActivity(), R.string.warn_drive_rm, AppSettings2.driveRemovalKey,
                    () -> {
                super.onItemClick(adapterView, view, i, l);
            });
        } else {
            super.onItemClick(adapterView, view, i, l);
        }
    }

    @Override
    protected Uri uriForItem(long selected) {
        Uri uri = null;
        switch ((int) selected) {
            case driveId:
                uri = buildSchemeUri("drive");
                break;
            case dropboxId:
                uri = buildSchemeUri("dropbox");
                break;
            case onedriveId:
                uri = buildSchemeUri("onedrive");
                break;
            case megaId:
                uri = buildSchemeUri("mega");
                break;
            case kmgId:
                uri = buildSchemeUri("kmg");
                break;
            case kvtId:
                uri = buildSchemeUri("kvt");
                break;
            default:
                // Ids 0 to 2 are resolved by the base class, which returns null for any other id.
                uri = super.uriForItem(selected);
        }
        return uri;
    }
}
