/*
 * Robolectric tests of the settings screen's locations list (drag to reorder, tap to open, row
 * menu edit and remove, adding a folder location), plus static helpers that the other settings
 * tests share. openSettings launches the app and navigates to the settings fragment. tap finds
 * text across all windows and clicks its row. dialog and clickButton act on the top dialog.
 * addFolder seeds a location directly in ComicDatabase. Because the database is held in a static,
 * forgetDatabase clears it before each test so that rows added by one test do not show up in the
 * next.
 */
package com.galdenor.cdisplay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.image.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.BrowserActivity;

/** The locations list of the settings screen: drag to reorder, open, the row menu, and adding a location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsLocationsTest {

  /** ComicDatabase.getInstance keeps the first test's database in a static: each test starts without it. */
  @Before
  public void forgetDatabase() throws Exception {
    // getDeclaredField fails if the field is renamed, which stops every test here at setup.
    // setAccessible lets the reflective write go through whatever the field's access is.
    Field instance = ComicDatabase.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Starts the app and opens the settings screen the way the home screen's settings item does. */
  static Activity openSettings() throws Exception {
    // Navigation goes through openUrl with the settings uri. The assert fails early if anything
    // other than SettingsFragment2 ends up in fragment_frame.
    Activity activity = MainActivityTest.launch();
    ((BrowserActivity) activity).openUrl(UiUtils.settingsUri, null);
    StartApp.settle();
    assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
        .findFragmentById(R.id.fragment_frame) instanceof SettingsFragment2);
    return activity;
  }

  /** Taps the row or view that shows the text, in the activity and in every window shown over it (dialogs, popups). */
  static void tap(String text) throws Exception {
    // Only the first match is kept. With windows listed newest last, text shown both on the screen
    // and in a dialog is found in the older window.
    View view = null;
    for (View root : windows()) {
      view = view != null ? view : MainActivityTest.findText(root, text);
    }
    // The searched text is the failure message, so a missing label is named in the report.
    assertNotNull(text, view);
    // Climbs until the view is a direct child of an AdapterView (a list row) or has its own click
    // listener. A label inside a list row is therefore tapped as its row.
    while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) {
      view = (View) view.getParent();
    }
    // List rows are clicked through performItemClick with their position and id, because that call
    // is what reaches the AdapterView's item listener, and a plain view click does not.
    if (view.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view.getParent();
      int position = list.getPositionForView(view);
      list.performItemClick(view, position, list.getItemIdAtPosition(position));
    } else {
      view.performClick();
    }
    StartApp.settle();
  }

  /** The windows on screen, newest last. */
  static List<View> windows() throws Exception {
    // WindowManagerGlobal is a hidden platform class, reached by reflection. Its singleton's
    // mViews holds the root view of each added window. The list is copied so that windows opening
    // or closing later do not change what the caller iterates.
    Class<?> global = Class.forName("android.view.WindowManagerGlobal");
    Field views = global.getDeclaredField("mViews");
    views.setAccessible(true);
    return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
  }

  /** The dialog on top. */
  static Dialog dialog() {
    // Keeps the last shown dialog that is still showing and skips the ones no longer on screen. It
    // returns null when none is showing.
    Dialog top = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      top = dialog.isShowing() ? dialog : top;
    }
    return top;
  }

  /**
   * which is a DialogInterface.BUTTON_* constant. AppCompat's AlertDialog and the platform one are
   * unrelated classes, so each needs its own cast to reach getButton.
   */
  static void clickButton(int which) throws Exception {
    Dialog dialog = dialog();
    if (dialog instanceof AlertDialog) {
      ((AlertDialog) dialog).getButton(which).performClick();
    } else {
      ((android.app.AlertDialog) dialog).getButton(which).performClick();
    }
    StartApp.settle();
  }

  static List<ComicDatabase.Location> locations() {
    // Reads the locations in the database's own order; the drag test relies on this order to see
    // the swap.
    return ComicDatabase.getInstance(RuntimeEnvironment.getApplication()).listComics(false);
  }

  static ComicDatabase.Location addFolder(File root, String name) {
    // Makes the real directory and then upserts a location pointing at it. For example, "First"
    // becomes root/First with the path "/First".
    new File(root, name).mkdirs();
    return ComicDatabase.getInstance(RuntimeEnvironment.getApplication())
        .upsertComic(name, 0, "media", "", "", "primary", 0, "/" + name, null);
  }

  private static void touch(RecyclerView list, int action, float y) {
    // Builds a touch at x = 40 and the given y, timed now, with no meta state. The event is
    // recycled after dispatch because obtain takes it from a shared pool.
    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 40, y, 0);
    list.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void dragReordersTheSavedLocationsAndATapOpensOne() throws Exception {
    File root = MainActivityTest.grantAllFilesAccess();
    addFolder(root, "First");
    addFolder(root, "Second");
    Activity activity = openSettings();
    RecyclerView list = activity.findViewById(R.id.recycler_view);
    // Children 0 and 1 are the rows of "First" and "Second", in the order they were added.
    View first = list.getChildAt(0);
    View second = list.getChildAt(1);

    // long press the first row, drag it onto the second one and let go
    touch(list, MotionEvent.ACTION_DOWN, first.getTop() + 10);
    // Idling one second lets the long-press timeout pass, so the following moves drag the row
    // instead of scrolling the list.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // The first move stays at the press point; the second crosses into the second row, 15 px below
    // its top.
    touch(list, MotionEvent.ACTION_MOVE, first.getTop() + 10);
    touch(list, MotionEvent.ACTION_MOVE, second.getTop() + 15);
    touch(list, MotionEvent.ACTION_UP, second.getTop() + 15);
    StartApp.settle();
    // The drop must be written to the database, not just shown: "Second" is now first.
    assertEquals("Second", locations().get(0).name);
    assertEquals("First", locations().get(1).name);

    // A tap on a location row leaves settings for a BrowseFragment.
    tap("First");
    assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
        .findFragmentById(R.id.fragment_frame) instanceof BrowseFragment);
  }

  @Test
  public void rowMenuEditsAndDeletesALocation() throws Exception {
    File root = MainActivityTest.grantAllFilesAccess();
    addFolder(root, "Keep");
    ComicDatabase.Location gone = addFolder(root, "Gone");
    Activity activity = openSettings();
    RecyclerView list = activity.findViewById(R.id.recycler_view);

    // Row 0 is "Keep", so after the edit the first location in the database must be renamed.
    list.getChildAt(0).findViewById(R.id.button_menu).performClick();
    StartApp.settle();
    // The menu entries sit in a popup window, which tap searches along with dialogs.
    tap(activity.getString(R.string.action_edit));
    ((EditText) dialog().findViewById(R.id.nameEditText)).setText("Kept");
    clickButton(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Kept", locations().get(0).name);
    assertNotNull(MainActivityTest.findText(list, "Kept"));

    // Row 1 is "Gone"; removing it must leave one location and drop its name from the list.
    list.getChildAt(1).findViewById(R.id.button_menu).performClick();
    StartApp.settle();
    tap(activity.getString(R.string.listing_remove));
    assertEquals(1, locations().size());
    assertNull(MainActivityTest.findText(list, gone.name));
  }

  @Test
  public void addsAFolderLocationThroughTheTypeSheetAndTheEditor() throws Exception {
    new File(MainActivityTest.grantAllFilesAccess(), "Comics").mkdirs();
    Activity activity = openSettings();

    // The add button opens a sheet of location types; the collection entry leads to the editor
    // dialog.
    activity.findViewById(R.id.button_add).performClick();
    StartApp.settle();
    tap(activity.getString(R.string.for_collection));
    Dialog editor = dialog();
    ((EditText) editor.findViewById(R.id.nameEditText)).setText("My comics");
    // the folder button of the form opens the folder picker on the primary volume
    editor.findViewById(R.id.il_passwd).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    StartApp.settle();
    // "Comics" is the folder made at the start, which is listed in the picker.
    tap("Comics");
    // The first positive button confirms the picker and the second saves the editor; both act on
    // whichever dialog is on top.
    clickButton(DialogInterface.BUTTON_POSITIVE);
    clickButton(DialogInterface.BUTTON_POSITIVE);

    assertEquals("media://primary/Comics/", locations().get(0).fullUri.toString());
    assertNotNull(MainActivityTest.findText(activity.findViewById(R.id.recycler_view), "My comics"));
  }
}
