/*
 * Drives the app's background work end to end under Robolectric, on a screen tall enough (h2000dp)
 * that the rows the tests look for get laid out. Each test writes small CBZ files into the storage
 * MainActivityTest grants, launches the main activity, and triggers work through dialogs, menus or
 * broadcasts. It then polls the database, the views or the notifications with waitFor while the
 * background threads run. indexedComics reads the database by path fragment, and row maps a title
 * to the clickable RecyclerView row.
 */
package com.galdenor.cdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.ConnectionDialog;

import app.filename.DocumentFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's background work: the file watcher, the storage volume receivers and the download queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BackgroundWorkTest {

  /**
   * Makes missing parent folders first; the archive holds one tiny entry, so it is quick to write
   * and to copy.
   */
  static void cbz(File file) throws Exception {
    file.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("01.png"));
      zip.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    }
  }

  /** Lets the main looper run until the condition holds (background threads go on meanwhile), then once more. */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // Up to 400 rounds of 25 ms, about 10 seconds; idling the main looper in each round lets
    // results posted by worker threads run.
    for (int i = 0; i < 400 && !condition.call(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    assertTrue(what, condition.call());
    // One more idle after the condition holds runs what was posted alongside the change, such as
    // view updates, before the caller asserts.
    ShadowLooper.idleMainLooper();
  }

  /** Comics stored with a path in the folder (each test has its own: the database outlives a test in this JVM). */
  static long indexedComics(String folder) {
    // The pattern "%/folder/%" matches any stored path containing that folder as a whole segment,
    // so each test counts only its own folder.
    return DatabaseUtils.longForQuery(ComicDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
        "select count(*) from comics where path like ?", new String[] {"%/" + folder + "/%"});
  }

  /** The row of a list that shows the text, or in the browse grid (no titles shown) the row of that comic. */
  static View row(Activity activity, String title) {
    // Looks for the visible text first; the grid shows no titles, so the loop below then matches
    // the holders' item titles.
    View view = MainActivityTest.findText(activity.findViewById(R.id.fragment_frame), title);
    RecyclerView list = activity.findViewById(R.id.recyclerview);
    // Only the children currently attached to the RecyclerView are searched, so a row scrolled out
    // of view is not found.
    for (int i = 0; view == null && list != null && i < list.getChildCount(); i++) {
      RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
      if (holder instanceof BrowseFragment.FileViewHolder && title.equals(((BrowseFragment.FileViewHolder) holder).item.title)) {
        view = holder.itemView;
      }
    }
    // Climbs to the RecyclerView's direct child so clicks land on the whole row; the result stays
    // null when nothing matched.
    while (view != null && !(view.getParent() instanceof RecyclerView)) {
      view = (View) view.getParent();
    }
    return view;
  }

  @Test
  public void aFolderLocationSavedInTheEditorIsIndexedByTheWatcherAndRemovingItDropsItsComics() throws Exception {
    File library = new File(MainActivityTest.grantAllFilesAccess(), "Library");
    cbz(new File(library, "Gamma 01.cbz"));
    cbz(new File(library, "Delta 02.cbz"));
    Activity activity = MainActivityTest.launch();

    // Opens the location editor for the Library folder's media URI, hosted by the fragment shown
    // in the main frame.
    ConnectionDialog.showEditor(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_frame),
        -1, null, false, false, false, null, null, Uri.parse("media://primary/Library"));
    // Lets the dialog come up so getLatestDialog returns the editor.
    StartApp.settle();
    AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) editor.findViewById(R.id.nameEditText)).setText("Library folder");
    ((EditText) editor.findViewById(R.id.et_path)).setText("/Library");
    // All three boxes are set before saving; the test then expects the watcher to index the
    // folder.
    for (int box : new int[] {R.id.cb_pinned, R.id.cb_lib, R.id.cb_live}) {
      ((CheckBox) editor.findViewById(box)).setChecked(true);
    }
    editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Passes only once both comics are stored in the database.
    waitFor("both comics indexed", () -> indexedComics("Library") == 2);

    // The series view shows the comics by name without their issue numbers, so the rows are looked
    // up as "Gamma" and "Delta".
    MainActivityTest.tapRow(activity, "Series");
    assertNotNull(row(activity, "Gamma"));
    assertNotNull(row(activity, "Delta"));

    // Remove the location from its home row's action sheet: the watcher must drop it, not index it again.
    activity.onBackPressed();
    StartApp.settle();
    // A long click on the location's home row opens its action sheet.
    row(activity, "Library folder").performLongClick();
    StartApp.settle();
    ListView actions = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    // Position 1, the sheet's second action, is the one this test uses to remove the location.
    actions.performItemClick(null, 1, 0);
    // A watcher that re-indexed the folder would keep the count above zero, and this wait would
    // time out.
    waitFor("comics of the removed location dropped", () -> indexedComics("Library") == 0);
  }

  @Test
  public void downloadingSelectedComicsCopiesThemWithANotificationWhoseCancelStopsOne() throws Exception {
    File comics = new File(MainActivityTest.grantAllFilesAccess(), "Comics");
    comics.mkdirs();
    // setLength makes a 1 GiB file without writing data, so the first copy takes long enough to be
    // cancelled.
    try (RandomAccessFile big = new RandomAccessFile(new File(comics, "Big 01.cbz"), "rw")) {
      big.setLength(1L << 30); // long enough to be cancelled while it copies
    }
    cbz(new File(comics, "Alpha 01.cbz"));
    cbz(new File(comics, "Beta 02.cbz"));
    // Registers the "My comics" location on the primary volume at /Comics directly in the
    // database, before the activity starts.
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication()).upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
    Activity activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "My comics");
    waitFor("folder listed", () -> row(activity, "Beta") != null);

    // The long click starts selection with Big, and the plain clicks add Alpha and Beta, so Big is
    // copied first.
    row(activity, "Big").performLongClick();
    row(activity, "Alpha").performClick();
    row(activity, "Beta").performClick();
    StartApp.settle();
    ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(3, 0);

    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    ShadowNotificationManager notifications = shadowOf(manager);
    // Exactly one notification means only the first comic is in progress.
    waitFor("progress notification of the first comic", () -> notifications.size() == 1);
    assertEquals(View.VISIBLE, row(activity, "Big").findViewById(R.id.list_progress_indicator).getVisibility());
    Notification progress = notifications.getAllNotifications().get(0);
    // A channel importance above none lets the notification be shown at all.
    assertTrue(manager.getNotificationChannel(progress.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
    assertEquals("Cancel", progress.actions[0].title.toString());
    // Firing the Cancel action's PendingIntent should stop Big's copy while the other two
    // continue.
    progress.actions[0].actionIntent.send();

    File folder = new File(new File(AppSettings.getDownloadFolder(activity).getPath()), "Comics");
    // The queue counts as drained when no notification is left and the last comic has arrived.
    waitFor("queue drained", () -> notifications.size() == 0 && new File(folder, "Beta 02.cbz").exists());
    // Equal lengths show the comics were copied in full.
    assertEquals(new File(comics, "Alpha 01.cbz").length(), new File(folder, "Alpha 01.cbz").length());
    assertEquals(new File(comics, "Beta 02.cbz").length(), new File(folder, "Beta 02.cbz").length());
    // The cancelled comic leaves no file behind, and its row's progress indicator is hidden again.
    assertFalse(new File(folder, "Big 01.cbz").exists());
    assertEquals(View.GONE, row(activity, "Big").findViewById(R.id.list_progress_indicator).getVisibility());
  }

  @Test
  public void storageVolumeBroadcastsReloadTheHomeListAndTheWatcherIndexesAMountedVolume() throws Exception {
    // The volume's folder sits next to the granted storage root and has the volume id as its name.
    File usb = new File(MainActivityTest.grantAllFilesAccess().getParentFile(), "ABCD-1234");
    // The location names the volume by the same id and points at /Books on it.
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication()).upsertComic("USB comics", 1, "media", "", "", "ABCD-1234", 0, "/Books", null);
    Activity activity = MainActivityTest.launch();
    // The comic is written only after launch, so it can be indexed only after the mount.
    cbz(new File(usb, "Books/Omega 01.cbz"));
    ShadowStorageManager storage = shadowOf(activity.getSystemService(StorageManager.class));
    // The volume is registered as mounted and removable, with an fsUuid equal to its id, before
    // the mount broadcast.
    storage.addStorageVolume(new StorageVolumeBuilder("ABCD-1234", usb, "USB drive", Process.myUserHandle(), "mounted")
        .setIsRemovable(true).setFsUuid("ABCD-1234").build());

    // Mounted, as UsbStorageReceiver's poller tells the app: a local broadcast of the volume folder's URI.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, DocumentFileUtils.toUri(usb)));
    // The mount must lead the watcher to index the location's single comic.
    waitFor("comics of the location on the mounted volume indexed", () -> indexedComics("Books") == 1);
    StartApp.settle();
    // The home list now shows the volume by its description.
    assertNotNull(MainActivityTest.findText(activity.findViewById(android.R.id.list), "USB drive"));

    // Ejected, as the system tells it.
    storage.resetStorageVolumeList();
    // The volume list is emptied first, so the reload the eject triggers finds no volume.
    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(usb)));
    StartApp.settle();
    // After the eject the volume's row is gone from the home list.
    assertNull(MainActivityTest.findText(activity.findViewById(android.R.id.list), "USB drive"));
  }
}
