/*
 * Robolectric tests of the home screen's location dialogs: the long-press action sheet with edit,
 * remove and indexing; the live host check of the server form; and adding a folder either through
 * the in-app folder picker or, when all-files access is refused, through the system tree picker.
 * launchWithLocation seeds one location, "My comics" at "/Comics", and launches. action and
 * clickSheetRow pick action sheet rows by position, and save fills in the editor and confirms it.
 * Native graphics mode lets drawables paint real pixels, which the icon and thumbnail colour
 * checks read. ExternalStorageDocuments stands in for the primary volume's document provider.
 */
package settings.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.browser.BrowseFragmentTest;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.DetachableFd;

/** The home screen's location dialogs for a folder on the primary volume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp", shadows = DetachableFd.class)
public class LocationDialogsTest {

  /**
   * Clears the cached database first, so the seeded location is the only one the launched app
   * sees.
   */
  static Activity launchWithLocation() throws Exception {
    BrowseFragmentTest.forgetDatabase();
    new File(MainActivityTest.grantAllFilesAccess(), "Comics").mkdirs();
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication())
        .upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
    return MainActivityTest.launch();
  }

  static View list(Activity activity) {
    // The home screen's locations list is the view with android.R.id.list.
    return activity.findViewById(android.R.id.list);
  }

  /** The long-clickable home row of the location. */
  static View locationRow(Activity activity) {
    // Climbs from the label to its first long-clickable ancestor, the view that owns the long
    // press.
    View row = MainActivityTest.findText(list(activity), "My comics");
    while (!row.isLongClickable()) {
      row = (View) row.getParent();
    }
    return row;
  }

  /** Long-presses the location's home row and taps the ActionDialog row at this position. */
  static void action(Activity activity, int position) throws Exception {
    locationRow(activity).performLongClick();
    StartApp.settle();
    clickSheetRow(activity, position);
  }

  static void clickSheetRow(Activity activity, int position) throws Exception {
    // The action sheet is the DialogFragment found under the tag it is shown with.
    DialogFragment sheet = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("");
    ListView rows = sheet.requireView().findViewById(android.R.id.list);
    // getChildAt counts only laid-out children, so position equals the child index only while the
    // short sheet shows from its first row. The position is also passed as the item id.
    rows.performItemClick(rows.getChildAt(position), position, position);
    StartApp.settle();
  }

  /**
   * Sets the name, ticks pinned and confirms. The editor must be an AppCompat AlertDialog for the
   * cast to hold.
   */
  static void save(Dialog editor, String name) throws Exception {
    ((EditText) editor.findViewById(R.id.nameEditText)).setText(name);
    ((CheckBox) editor.findViewById(R.id.cb_pinned)).setChecked(true);
    ((AlertDialog) editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();
  }

  @Test
  public void editRenamesTheLocation() throws Exception {
    Activity activity = launchWithLocation();
    // Sheet row 0 is edit, 1 is remove and 2 indexes the location; these tests tie the sheet to
    // that order.
    action(activity, 0);
    save(ShadowDialog.getLatestDialog(), "Comic shelf");
    assertNotNull(MainActivityTest.findText(list(activity), "Comic shelf"));
    assertNull(MainActivityTest.findText(list(activity), "My comics"));
  }

  @Test
  public void removeDeletesTheLocation() throws Exception {
    Activity activity = launchWithLocation();
    action(activity, 1);
    assertNull(MainActivityTest.findText(list(activity), "My comics"));
    assertEquals(0, ComicDatabase.getInstance(activity).listComics(false).size());
  }

  @Test
  public void signInIndexesTheLocation() throws Exception {
    Activity activity = launchWithLocation();
    action(activity, 2);
    // Indexing is checked only through the toast it leaves.
    assertEquals(activity.getString(R.string.comic_library_updated), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aLongPressOnTheRowOpensTheActionSheetAndNotTheLocation() throws Exception {
    Activity activity = launchWithLocation();
    View row = locationRow(activity);
    long down = SystemClock.uptimeMillis();
    // A real press, not performLongClick: down, then idle 100 ms past the long-press timeout so
    // the long press fires, then up at the same point.
    row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
    row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    StartApp.settle();
    // The sheet must be open and the location not opened, meaning the up that ends a long press
    // must not also count as a tap.
    assertNotNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(""));
    assertFalse(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof BrowseFragment);
  }

  @Test
  public void theServerFormChecksTheHostAsItIsTyped() throws Exception {
    Activity activity = launchWithLocation();
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    ListView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    // The FTP entry is found by its label rather than by a fixed position in the add sheet.
    clickSheetRow(activity, sheet.getPositionForView(MainActivityTest.findText(sheet, "FTP server")));
    Dialog form = ShadowDialog.getLatestDialog();
    EditText host = form.findViewById(R.id.et_host);
    TextInputLayout hostLayout = form.findViewById(R.id.il_host);
    // "/" is rejected, and so is the long name ending in a hyphen. Each error must be there right
    // after setText, with no confirm click.
    host.setText("/");
    assertEquals("Invalid hostname", hostLayout.getError().toString());
    long start = System.nanoTime();
    host.setText("comicsonthebookshelfinthehall-");
    assertEquals("Invalid hostname", hostLayout.getError().toString());
    // 2_000_000_000 ns is 2 s, which bounds how long the second check may take.
    assertTrue("checked at once", System.nanoTime() - start < 2_000_000_000L);
  }

  @Test
  public void addsAFolderOfThisDeviceChosenInTheFolderPicker() throws Exception {
    Activity activity = launchWithLocation();
    new File(MainActivityTest.grantAllFilesAccess(), "Manga").mkdirs();
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    // Add-sheet row 0 is the folder-on-this-device entry, which opens the editor with a folder
    // button at the end of il_passwd.
    clickSheetRow(activity, 0);
    Dialog editor = ShadowDialog.getLatestDialog();
    TextInputLayout browse = editor.findViewById(R.id.il_passwd);
    // the folder button shows its image's own colours (its word), not one tint over them
    Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_folder_open);
    // The end icon is drawn at the image's own size into an ARGB_8888 bitmap, and one pixel is
    // compared with the decoded resource at (width / 6, height / 2), for example (8, 24) for a 48
    // px image. A single tint over the icon would change that pixel.
    Bitmap shown = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    browse.getEndIconDrawable().setBounds(0, 0, image.getWidth(), image.getHeight());
    browse.getEndIconDrawable().draw(new Canvas(shown));
    assertEquals(image.getPixel(image.getWidth() / 6, image.getHeight() / 2), shown.getPixel(image.getWidth() / 6, image.getHeight() / 2));
    browse.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    StartApp.settle();
    Dialog picker = ShadowDialog.getLatestDialog();
    // "Manga" was made just above, so the picker lists it beside "Comics".
    View manga = MainActivityTest.findText(picker.findViewById(android.R.id.list), "Manga");
    ListView folders = picker.findViewById(android.R.id.list);
    int position = folders.getPositionForView(manga);
    folders.performItemClick(manga, position, position);
    StartApp.settle();
    ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();
    save(editor, "Shelf");
    assertNotNull(MainActivityTest.findText(list(activity), "Shelf"));
    assertEquals(Uri.parse("media://primary/Manga/"), ((ComicDatabase.Location) ComicDatabase.getInstance(activity).listComics(false).get(1)).uri);
  }

  /**
   * The system's document provider for the primary volume (external storage documents), which Robolectric lacks, as a
   * plain provider (Robolectric's resolver calls the query form that DocumentsProvider refuses): document ids are
   * "primary:" and the path under the external storage directory, as on a device.
   */
  public static class ExternalStorageDocuments extends ContentProvider {
    /**
     * Maps a document id to its file under the external storage directory by dropping everything
     * up to the first ':'. For example, "primary:Manga/First.cbz" becomes <external
     * storage>/Manga/First.cbz.
     */
    static File file(String id) {
      return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // For a children uri, getDocumentId gives the parent's id. Child ids add "/" and the name,
      // except after a bare root id ending in ':'. For example, "primary:" plus "Manga" gives
      // "primary:Manga", and that plus "First.cbz" gives "primary:Manga/First.cbz".
      String id = DocumentsContract.getDocumentId(uri);
      List<String> ids = new ArrayList<>();
      if ("children".equals(uri.getLastPathSegment())) {
        for (String name : file(id).list()) {
          ids.add(id + (id.endsWith(":") ? "" : "/") + name);
        }
      } else {
        ids.add(id);
      }
      // The cursor uses the caller's projection. MatrixCursor's add by column name skips any
      // column not in it, so one row builder serves every projection.
      MatrixCursor cursor = new MatrixCursor(projection);
      for (String child : ids) {
        File file = file(child);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
      }
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The file is always opened read-only, whatever mode the caller asks for.
      return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      // MIME types are given per document by query's mime type column, not here.
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Writes do nothing; the test only lists and reads files.
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }

  @Test
  public void addsAndBrowsesAFolderGrantedThroughTheSystemPicker() throws Exception {
    BrowseFragmentTest.forgetDatabase();
    // The user declined all-files access: the folder is reached through the document tree the picker grants.
    MainActivityTest.grantAllFilesAccess();
    ((ShadowAppOpsManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
    // Writes Manga/First.cbz with the colour that the final assert reads back from the row's
    // thumbnail.
    BrowseFragmentTest.cbz(new File(Environment.getExternalStorageDirectory(), "Manga/First.cbz"), 0xffff0000);
    // The provider is registered under the authority that the tree uri below names.
    Robolectric.setupContentProvider(ExternalStorageDocuments.class, "com.android.externalstorage.documents");
    Activity activity = MainActivityTest.launch();
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    clickSheetRow(activity, 0);
    Dialog editor = ShadowDialog.getLatestDialog();
    ((TextInputLayout) editor.findViewById(R.id.il_passwd)).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    StartApp.settle();
    Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AManga")));
    save(editor, "Manga");
    // Opening the saved location must list the tree's files through the provider; the thumbnail
    // centre must be the colour passed to cbz.
    MainActivityTest.tapRow(activity, "Manga");
    assertEquals(Arrays.asList("First.cbz"), BrowseFragmentTest.names(activity));
    assertEquals(0xffff0000, BrowseFragmentTest.centre(BrowseFragmentTest.row(activity, "First.cbz").itemView.findViewById(R.id.list_image)));
  }
}

