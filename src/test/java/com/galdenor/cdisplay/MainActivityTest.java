/*
 * Shared helpers for the Robolectric tests, plus two home-screen tests. launch starts the
 * manifest's launcher activity and waits with StartApp.settle. findText searches a view tree for a
 * text, and tapRow and browseRow walk up from that text to the clickable row. grantAllFilesAccess
 * sets up the storage state and must run before launch in tests that read the primary volume.
 */
package com.galdenor.cdisplay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.database.ComicDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {

  /**
   * The device state the storage jobs need: an external storage directory and all-files access granted
   * (MANAGE_EXTERNAL_STORAGE's app op), as the user grants it in the system settings. Returns the primary volume's folder.
   */
  public static File grantAllFilesAccess() {
    Application app = RuntimeEnvironment.getApplication();
    // Registers an external storage directory named "external" in Robolectric's environment, which
    // the return value below then points at.
    ShadowEnvironment.addExternalDir("external");
    ((ShadowAppOpsManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(AppOpsManager.class)))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    return Environment.getExternalStorageDirectory();
  }

  /** Starts the manifest's launcher as the launcher intent does and returns it once the home list has loaded. */
  public static Activity launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The activity class is read from the launch intent's component, so the test follows whichever
    // activity the manifest marks as launcher.
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    StartApp.settle();
    return activity;
  }

  /**
   * Depth-first search in child order that returns the first TextView whose text equals the given
   * text, or null if none does; contentEquals compares against the CharSequence, so styled texts
   * match too.
   */
  public static View findText(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Clicks the list row that holds the text, as a tap on it would. */
  public static void tapRow(Activity activity, String text) throws Exception {
    View view = findText(activity.findViewById(android.R.id.list), text);
    assertNotNull("row " + text, view);
    // The text view itself usually has no click listener, so the loop climbs to the first ancestor
    // that has one, which is the row.
    while (!view.hasOnClickListeners()) {
      view = (View) view.getParent();
    }
    view.performClick();
    StartApp.settle();
  }

  /** The row of the browse list that shows the text, or null. */
  public static View browseRow(Activity activity, String text) {
    // Browse rows live under the fragment frame, unlike the home rows under android.R.id.list that
    // tapRow searches.
    View view = findText(activity.findViewById(R.id.fragment_frame), text);
    // A text that is not shown stays null, which callers assert on.
    while (view != null && !view.hasOnClickListeners()) {
      view = (View) view.getParent();
    }
    return view;
  }

  /** Deletes the browse row with this text: a long press selects it, then the toolbar's Delete and its confirmation. */
  public static void deleteRow(Activity activity, String text) throws Exception {
    browseRow(activity, text).performLongClick();
    StartApp.settle();
    ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(1, 0);
    StartApp.settle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.settle();
  }

  @Test
  public void homeListShowsRowsAndStoredLocationsAndARowOpensItsList() throws Exception {
    new File(grantAllFilesAccess(), "Comics").mkdirs();
    // Stores the location "My comics" for the Comics folder made above, which the home list must
    // then show.
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication())
        .upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
    Activity activity = launch();

    assertTrue(activity instanceof MainActivity);
    View list = activity.findViewById(android.R.id.list);
    for (String row : new String[] {"Internal Storage", "My comics", "Reading", "Series", "Folders", "Downloads"}) {
      assertNotNull(row, findText(list, row));
    }

    tapRow(activity, "Reading");
    assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
        .findFragmentById(R.id.fragment_frame) instanceof BrowseFragment);
  }

  @Test
  public void aVolumeRootGrantedBeforeAnySelectionReturnsToTheHomeList() throws Exception {
    Activity activity = launch();
    // Records a document-tree pick and hands its result straight back with a tree URI whose
    // document id is a volume with an empty path, that is, a volume root.
    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 12873);
    Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")));
    StartApp.settle();
    // Passes when the home list is shown again after the result is handled.
    assertNotNull(findText(activity.findViewById(android.R.id.list), "Internal Storage"));
  }
}
