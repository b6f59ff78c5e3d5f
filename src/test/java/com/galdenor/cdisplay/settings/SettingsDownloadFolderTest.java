/*
 * Robolectric tests that drive the settings screen's download-folder controls and its all-files
 * switch, then check what is stored and what is shown. Each test grants all-files access first and
 * opens settings through SettingsLocationsTest.openSettings. Picker requests are read from the
 * shadow activity, and their results are fed back with receiveResult. StartApp.settle runs the
 * pending work before anything is asserted. The tree-picker test registers StorageDocuments under
 * the external storage documents authority so that the returned tree URI resolves to a folder.
 */
package com.galdenor.cdisplay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.image.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.io.File;

/** The download folder (system tree picker, folder picker) and the all-files access switch of the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsDownloadFolderTest {

  /** The system's external storage documents provider as far as a chosen folder goes: it exists and has a size. */
  public static class StorageDocuments extends ContentProvider {
    /**
     * Returning true reports the provider as loaded, so setupContentProvider can attach it.
     */
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the uri and all arguments and answers every query with one row holding a size of
     * 4096, so any document under this authority reads as present and non-empty.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
      cursor.addRow(new Object[] {4096L});
      return cursor;
    }
    /**
     * Every uri is typed as a directory, so the root of the picked tree counts as a folder.
     */
    @Override public String getType(Uri uri) { return DocumentsContract.Document.MIME_TYPE_DIR; }
    /**
     * Writes do nothing, because the test only reads through this provider.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void theTreePickersFolderBecomesTheDownloadFolder() throws Exception {
    // The grant comes first so that the settings screen opens with storage access before the
    // picker is used.
    MainActivityTest.grantAllFilesAccess();
    // The authority must match the one in the tree URI built below, or the resolver finds no
    // provider for the picked folder.
    Robolectric.setupContentProvider(StorageDocuments.class, "com.android.externalstorage.documents");
    Activity activity = SettingsLocationsTest.openSettings();

    activity.findViewById(R.id.button_open_tree).performClick();
    // Takes the request that the button started; the assert checks that it is the system tree
    // picker.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
    Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Comics");
    // Answers as the system picker would, with RESULT_OK and the tree URI as the data.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
    StartApp.settle();

    // The expected stored value is the document URI of the tree's root, built from the same id
    // "primary:Comics", and not the bare tree URI that was returned.
    Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Comics");
    assertEquals(folder, AppSettings.getDownloadFolder(activity));
    // The path label must show UiUtils.resolvePath of the stored uri.
    assertEquals(UiUtils.resolvePath(folder), ((TextView) activity.findViewById(R.id.folder_path)).getText().toString());
  }

  @Test
  public void theFolderPickerMakesAndChoosesANewFolder() throws Exception {
    // the picker opens on the primary volume (the app's default folder here is not on it)
    File saved = new File(MainActivityTest.grantAllFilesAccess(), "Saved");
    Activity activity = SettingsLocationsTest.openSettings();

    // A long click opens the in-app folder picker, not the system picker that a plain click
    // starts.
    activity.findViewById(R.id.button_open_tree).performLongClick();
    StartApp.settle();
    // The new-folder button belongs to the picker dialog on top, so dialog() is read only after
    // settling.
    SettingsLocationsTest.dialog().findViewById(R.id.btn_folder_picker_new_folder).performClick();
    StartApp.settle();
    // The name field is taken as the first child of the AppCompat dialog's custom panel.
    EditText name = (EditText) ((android.view.ViewGroup) SettingsLocationsTest.dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    name.setText("Saved");
    // Each clickButton presses the dialog on top. The first press confirms the name dialog and the
    // second confirms the picker, so swapping them would choose a folder before "Saved" exists.
    SettingsLocationsTest.clickButton(DialogInterface.BUTTON_POSITIVE);
    SettingsLocationsTest.clickButton(DialogInterface.BUTTON_POSITIVE);

    assertTrue(saved.isDirectory());
    assertEquals(Uri.fromFile(saved) + "/", AppSettings.getDownloadFolder(activity).toString());
    assertEquals(UiUtils.resolvePath(AppSettings.getDownloadFolder(activity)),
        ((TextView) activity.findViewById(R.id.folder_path)).getText().toString());
  }

  @Test
  public void theAllFilesSwitchShowsTheAccessTheSystemScreenLeft() throws Exception {
    // The grant is overridden right after: setting the manage-external-storage op to MODE_ERRORED
    // makes the screen open without access, which the assert on the switch confirms.
    MainActivityTest.grantAllFilesAccess();
    ((ShadowAppOpsManager) shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
    Activity activity = SettingsLocationsTest.openSettings();
    SwitchCompat allFiles = activity.findViewById(R.id.settings_all_files);
    assertFalse(allFiles.isChecked());

    // the switch opens the system screen; the user comes back without granting access
    allFiles.performClick();
    // The switch asks for the per-app all-files access screen, addressed by a "package:" uri with
    // the app's package name.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
    assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
    // The system screen returns RESULT_CANCELED with no data and the op still errored, so the
    // switch must stay off. This shows that it follows the real access and not the tap.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    StartApp.settle();

    assertFalse(allFiles.isChecked());
  }
}
