/*
 * Drives the app from its start screen against a running SMB server, in both SMB modes. Before
 * each test a plain TCP connection to port 445 must succeed. addBrowseAndRead first writes a
 * one-page red comic straight into SHARE on disk, so the app can then read it over SMB. It then
 * adds a location through the editor dialog and browses to the comic. It checks that the cover and
 * the reader's page are red, deletes the comic through the app and checks on disk that the file is
 * gone. The password test stores two locations directly in the database and compares each mode's
 * error toast.
 */
package com.galdenor.cdisplay.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.browser.BrowseFragmentTest;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.ConnectionDialog;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * SMB locations against the Samba server of tools/smb-test-server.sh (share "comics" on /tmp/cdisplay-smb, user and
 * password "cdisplay", on 127.0.0.1), in both modes of AppSettings.getSmbMode: 1 (jcifs, SMB1) and 2 (the native
 * library's SMB2 calls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmbLocationTest {
  /**
   * Files written under this directory are reached on the share as /comics/..., which is why the
   * path fields below are "/comics/" + folder + "/"; deletions made through the app are also
   * checked here.
   */
  private static final File SHARE = new File("/tmp/cdisplay-smb");

  @Before
  public void serverRuns() {
    // The socket is only a reachability check and try-with-resources closes it at once. A refused
    // or unreachable port fails every test with instructions, before the app can hang or fail
    // deeper in.
    try (Socket socket = new Socket("127.0.0.1", 445)) {
      // the server answers
    } catch (IOException e) {
      fail("no SMB server on 127.0.0.1:445; start it with tools/smb-test-server.sh (as root), as .ci/run does");
    }
  }

  /** A comic of one red page in SHARE/folder/Series. */
  private static void makeComic(String folder) throws IOException {
    // mkdirs creates the folder and Series levels together; it returns false when they already
    // exist, which is harmless here.
    File series = new File(SHARE, folder + "/Series");
    series.mkdirs();
    // the server's user "cdisplay" deletes in it
    series.setWritable(true, false);
    // The archive holds a single PNG entry, so the comic has exactly one page and its cover is
    // that page.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(series, "Comic.cbz")))) {
      zip.putNextEntry(new ZipEntry("page.png"));
      Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
      page.eraseColor(Color.RED);
      // The 60x90 red bitmap is written into the open entry; PNG is lossless, so the quality
      // argument has no effect and the decoded middle pixel stays exactly Color.RED.
      page.compress(Bitmap.CompressFormat.PNG, 100, zip);
      zip.closeEntry();
    }
  }

  /** Taps the row with this text in the root's view tree (a list row or a clickable view). */
  private static void tap(View root, String text) throws Exception {
    View view = MainActivityTest.findText(root, text);
    assertNotNull("row " + text, view);
    // The loop climbs from the matched text view until it reaches a view that has a click
    // listener, or one that sits directly in an AdapterView.
    while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
      view = (View) view.getParent();
    }
    // List rows have no click listener of their own, so the click goes through performItemClick
    // with the row's position and id; that runs the list's OnItemClickListener as a real tap
    // would.
    if (view.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view.getParent();
      int position = list.getPositionForView(view);
      list.performItemClick(view, position, list.getItemIdAtPosition(position));
    } else {
      view.performClick();
    }
    // Settling after the click lets the dialogs, fragments and loads it started finish before the
    // caller looks for the next view.
    StartApp.settle();
  }

  /**
   * Reads the pixel at half the width and half the height; a 60x90 bitmap is read at (30,45).
   */
  private static int middle(Bitmap bitmap) {
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  /**
   * From the start: adds the location in its editor, browses its folders there, lists it, shows the cover, reads it and
   * deletes it from the share.
   */
  private void addBrowseAndRead(int mode, String folder) throws Exception {
    // each mode in its own library, not in the previous test's with its deleted comic
    BrowseFragmentTest.forgetDatabase();
    // The comic must exist on disk before the app browses the share, so it is written before the
    // launch.
    makeComic(folder);
    // The mode is stored before the location is added, browsed and read, so every SMB call below
    // runs in this mode.
    AppSettings.setSmbMode(RuntimeEnvironment.getApplication(), mode);
    FragmentActivity activity = (FragmentActivity) MainActivityTest.launch();
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    // The floating button opens a dialog that lists location types; tapping the SMB row shows the
    // ConnectionDialog fragment that the loop below looks for.
    tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Network share (SMB)");
    ConnectionDialog editor = null;
    // The last ConnectionDialog among the activity's fragments becomes the editor.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof ConnectionDialog) {
        editor = (ConnectionDialog) fragment;
      }
    }
    AlertDialog dialog = (AlertDialog) editor.getDialog();
    ((EditText) dialog.findViewById(R.id.nameEditText)).setText("NAS");
    ((CheckBox) dialog.findViewById(R.id.cb_pinned)).setChecked(true);
    // The connection fields are filled directly through the dialog's fields; for the jcifs run the
    // path becomes "/comics/jcifs/".
    editor.hostEdit.setText("127.0.0.1");
    editor.userEdit.setText("cdisplay");
    editor.passwordEdit.setText("cdisplay");
    editor.pathEdit.setText("/comics/" + folder + "/");

    // the password field's folder button browses the share
    editor.passwordLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    StartApp.settle();
    // The password field's end icon opens the folder picker as the newest dialog. It must list
    // Series, which proves the login and path work before the location is saved.
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull("folder picker lists Series", MainActivityTest.findText(picker.findViewById(android.R.id.list), "Series"));
    // The picker's positive button accepts the folder, then the editor's positive button saves the
    // location; the row is named NAS and pinned.
    picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.settle();

    // The pinned NAS row opens the location, Series opens its folder, and Comic is the listed
    // title of Comic.cbz.
    tap(activity.findViewById(android.R.id.list), "NAS");
    tap(activity.findViewById(R.id.fragment_frame), "Series");
    View row = MainActivityTest.findText(activity.findViewById(R.id.fragment_frame), "Comic");
    // The loop climbs from the title text to the row container that holds the cover image view.
    while (row.findViewById(R.id.list_image) == null) {
      row = (View) row.getParent();
    }
    assertEquals("cover", Color.RED, middle(((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getBitmap()));

    tap(activity.findViewById(R.id.fragment_frame), "Comic");
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric only records started activities, so the reader is built from the intent the tap
    // sent.
    Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    StartApp.settle();
    View screen = reader.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // 40 steps of 25 ms give one second of main-looper time, with a draw after each step, so the
    // pager and the page load can advance before the middle pixel is read.
    for (int i = 0; i < 40; i++) {
      ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
      screen.draw(new Canvas(shot));
    }
    assertEquals("reader's page", Color.RED, middle(shot));
    reader.finish();

    // The comic is deleted through the app's row action. The file's absence on disk shows that the
    // delete reached the server.
    MainActivityTest.deleteRow(activity, "Comic");
    assertFalse("deleted from the share", new File(SHARE, folder + "/Series/Comic.cbz").exists());
  }

  @Test
  public void addedLocationListsFoldersShowsCoversAndOpensAComicWithJcifs() throws Exception {
    // Each mode uses its own folder, so the two runs never share a comic.
    addBrowseAndRead(1, "jcifs");
  }

  @Test
  public void addedLocationListsFoldersShowsCoversAndOpensAComicWithSmb2() throws Exception {
    addBrowseAndRead(2, "smb2");
  }

  @Test
  public void aWrongPasswordShowsTheErrorInBothModes() throws Exception {
    makeComic("password");
    Application app = RuntimeEnvironment.getApplication();
    // Both rows point to the same host, user and path and differ only in the password.
    ComicDatabase.getInstance(app).upsertComic("Right", 1, "smb", "cdisplay", "cdisplay", "127.0.0.1", 0, "/comics/password/", null);
    ComicDatabase.getInstance(app).upsertComic("Wrong", 1, "smb", "cdisplay", "wrong", "127.0.0.1", 0, "/comics/password/", null);
    // Indexed by mode - 1: mode 1 expects the server's logon message verbatim, and mode 2 expects
    // the app's folder_read_error string, so mode 2 reads errors[1].
    String[] errors = {"Logon failure: unknown user name or bad password.", app.getString(R.string.folder_read_error)};
    Activity activity = MainActivityTest.launch();
    // Both modes run on the same activity and the same two locations; only the stored mode changes
    // between passes.
    for (int mode = 1; mode <= 2; mode++) {
      AppSettings.setSmbMode(app, mode);
      // the right password first, so that a connection it leaves open can't let the wrong one in
      tap(activity.findViewById(android.R.id.list), "Right");
      // The right password must list Series, so a failure with the wrong one can be put down to
      // the password alone.
      assertNotNull(MainActivityTest.findText(activity.findViewById(R.id.fragment_frame), "Series"));
      activity.onBackPressed();
      StartApp.settle();
      tap(activity.findViewById(android.R.id.list), "Wrong");
      // The wrong password must show the mode's error toast, and no Series row may appear in the
      // fragment frame.
      assertEquals("mode " + mode, errors[mode - 1], ShadowToast.getTextOfLatestToast());
      assertEquals(null, MainActivityTest.findText(activity.findViewById(R.id.fragment_frame), "Series"));
      // Going back returns to the location list, so the next mode's taps find the Right and Wrong
      // rows again.
      activity.onBackPressed();
      StartApp.settle();
    }
  }
}
