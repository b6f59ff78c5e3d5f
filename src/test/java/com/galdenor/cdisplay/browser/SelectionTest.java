/*
 * Drives the browse list's selection mode in a Robolectric run of the app, on the folder of comics
 * that BrowseFragmentTest writes and shows under the "My comics" home row. openComics runs before
 * every test, so each one starts on that folder's list with nothing selected. act long-presses a
 * row and fires a selection toolbar item by its numeric id, and confirm accepts the newest alert
 * dialog. Tests check the outcome through the rows that names returns, through the selection count
 * held by ReaderApplication's settings helper, or through the database's listing of the app's
 * read, unread and favourites URIs via list.
 */
package com.galdenor.cdisplay.browser;

import static com.galdenor.cdisplay.browser.BrowseFragmentTest.browse;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.names;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.google.android.material.card.MaterialCardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.DetachableFd;
import app.core.ReaderApplication;

/** The selection toolbar's actions on the comics of a folder on the primary volume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = DetachableFd.class)
public class SelectionTest {
  /**
   * The main activity that openComics launches for each test; every helper finds its views through
   * it.
   */
  Activity activity;

  /** BrowseFragmentTest's folder of comics, opened from its home row. */
  @Before
  public void openComics() throws Exception {
    // The comic files are written before the activity starts, so the folder's first listing
    // already includes them.
    new BrowseFragmentTest().makeComics();
    activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "My comics");
  }

  /** Long-presses the row and taps the selection toolbar's action, as the toolbar's menu does. */
  void act(String name, int action) throws Exception {
    // A long press enters selection mode with this row selected. settle lets the toolbar switch to
    // its selection menu before its visibility is checked.
    row(activity, name).itemView.performLongClick();
    StartApp.settle();
    Toolbar toolbar = activity.findViewById(R.id.action_bar);
    assertEquals(View.VISIBLE, toolbar.getVisibility());
    // Action ids are plain numbers handled by the selection menu, so 4 marks the comic read and 5
    // marks it unread in markReadThenUnread. The flags argument 0 asks for the default behaviour.
    toolbar.getMenu().performIdentifierAction(action, 0);
    StartApp.settle();
  }

  /**
   * Presses the positive button of the most recent dialog, which is the confirmation the delete
   * actions open; settle then runs the work that the press starts.
   */
  void confirm() throws Exception {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();
  }

  /** The file names the home row's list (read, unread, favourites, downloads) holds, as its BrowseFragment lists it. */
  List<String> list(Uri uri) throws Exception {
    List<String> names = new ArrayList<>();
    // ComicDatabaseTest's listing passes true as the second argument, but this one passes false.
    // Each entry's file name is the last path segment of its source URI.
    for (Object comic : ComicDatabase.getInstance(activity).queryFolder(uri, false, 0, false, false, false, false, false, false, true, null)) {
      names.add(((ComicDatabase.Comic) comic).source.getUri2().getLastPathSegment());
    }
    return names;
  }

  /**
   * The long press selects First.cbz, giving a count of 1. A tap on Second.cbz adds it (count 2)
   * and a second tap removes it (count 1). Menu item 10 then selects all three rows, the Sub
   * folder included, and every card reports checked.
   */
  @Test
  public void longPressSelectsTapsToggleAndSelectAllChecksEveryRow() throws Exception {
    row(activity, "First.cbz").itemView.performLongClick();
    StartApp.settle();
    row(activity, "Second.cbz").itemView.performClick();
    assertEquals(2, ReaderApplication.getSettingsHelper().size());
    row(activity, "Second.cbz").itemView.performClick();
    assertEquals(1, ReaderApplication.getSettingsHelper().size());
    ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(10, 0);
    StartApp.settle();
    assertEquals(3, ReaderApplication.getSettingsHelper().size());
    assertEquals(Arrays.asList("Sub", "First.cbz", "Second.cbz"), names(activity));
    for (String name : names(activity)) {
      assertTrue(name, ((MaterialCardView) row(activity, name).itemView).isChecked());
    }
  }

  /**
   * A pressed card shows checked only as touch feedback. ACTION_CANCEL clears it, and no click
   * completes, so the selection count stays 0.
   */
  @Test
  public void aRowShowsCheckedWhileItIsPressed() throws Exception {
    MaterialCardView first = (MaterialCardView) row(activity, "First.cbz").itemView;
    first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertTrue(first.isChecked());
    first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
    assertFalse(first.isChecked());
    assertEquals(0, ReaderApplication.getSettingsHelper().size());
  }

  /**
   * Item 4 puts First.cbz in the read list as its only entry. Item 5 empties that list again and
   * leaves First.cbz among the unread comics.
   */
  @Test
  public void markReadThenUnread() throws Exception {
    act("First.cbz", 4);
    assertEquals(Arrays.asList("First.cbz"), list(UiUtils.readUri));
    act("First.cbz", 5);
    assertEquals(Arrays.asList(), list(UiUtils.readUri));
    assertTrue(list(UiUtils.unreadUri).contains("First.cbz"));
  }

  /**
   * Item 6 makes First.cbz the only favourite, and item 7 empties the favourites list.
   */
  @Test
  public void favouriteThenUnfavourite() throws Exception {
    act("First.cbz", 6);
    assertEquals(Arrays.asList("First.cbz"), list(UiUtils.favoritesUri));
    act("First.cbz", 7);
    assertEquals(Arrays.asList(), list(UiUtils.favoritesUri));
  }

  /**
   * The list is reloaded after each action, and the flag is read from the row's freshly listed
   * item: available is true after item 12 and false after item 11.
   */
  @Test
  public void flagThenClearFlag() throws Exception {
    act("First.cbz", 12);
    browse(activity).reloadItems();
    StartApp.settle();
    assertTrue(row(activity, "First.cbz").item.available);
    act("First.cbz", 11);
    browse(activity).reloadItems();
    StartApp.settle();
    assertFalse(row(activity, "First.cbz").item.available);
  }

  /**
   * Item 1 deletes only after confirmation. The file goes from under the all-files-access root,
   * and the list keeps Sub and First.cbz in their order.
   */
  @Test
  public void deleteRemovesTheFileAndItsRow() throws Exception {
    act("Second.cbz", 1);
    confirm();
    assertFalse(new File(MainActivityTest.grantAllFilesAccess(), "Comics/Second.cbz").exists());
    assertEquals(Arrays.asList("Sub", "First.cbz"), names(activity));
  }

  /**
   * Item 3 copies First.cbz under the download folder and keeps its Comics subpath. Under the
   * Downloads home row the copy is the only entry. Item 2, once confirmed, removes it from both
   * the list and the disk.
   */
  @Test
  public void downloadCopiesToTheDownloadFolderAndDeleteLocalCopyRemovesIt() throws Exception {
    act("First.cbz", 3);
    File copy = new File(AppSettings.getDownloadFolder(activity).getPath(), "Comics/First.cbz");
    assertTrue(copy.exists());
    BrowseFragmentTest.back(activity);
    MainActivityTest.tapRow(activity, "Downloads");
    assertEquals(Arrays.asList("First.cbz"), names(activity));
    act("First.cbz", 2);
    confirm();
    assertEquals(Arrays.asList(), names(activity));
    assertFalse(copy.exists());
  }

  @Test
  public void seriesOpensTheSeriesOfTheSelection() throws Exception {
    act("First.cbz", 8);
    assertEquals(Uri.parse("app://series/First"), browse(activity).getBrowseUri());
    assertEquals(Arrays.asList("First.cbz"), names(activity));
  }

  /**
   * Item 9 on the Sub folder opens a naming dialog. After saving the folder as "Third shelf" and
   * going back, the home list shows that name.
   */
  @Test
  public void addSavesTheFolderAsANamedLocation() throws Exception {
    act("Sub", 9);
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.searchName)).setText("Third shelf");
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();
    BrowseFragmentTest.back(activity);
    assertNotNull(MainActivityTest.findText(activity.findViewById(android.R.id.list), "Third shelf"));
  }
}
