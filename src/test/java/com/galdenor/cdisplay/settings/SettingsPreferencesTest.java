/*
 * Robolectric tests of the settings screen's preferences: switches, chip spinners, the navigation
 * options, tap-zone controls, the reader cache size and the theme mode. Each test opens settings
 * through SettingsLocationsTest.openSettings and changes a control by clicking it, or by tapping
 * an entry in the picker it opens. It then checks the value stored through AppSettings or
 * AppSettings2 and, where there is one, the label the screen shows. The night mode is a
 * process-wide static, so it is reset after every test.
 */
package com.galdenor.cdisplay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.image.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.BrowserActivity;

/** The preferences of the settings screen: switches, chip spinners, navigation options, controls, cache size and theme. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsPreferencesTest {

  /**
   * Every test starts with all-files access granted, so the settings screen opens in its
   * storage-enabled state.
   */
  @Before
  public void storage() {
    MainActivityTest.grantAllFilesAccess();
  }

  /**
   * The theme test sets the default night mode to YES. Without this reset, that static would carry
   * into the tests that run after it.
   */
  @After
  public void followSystemTheme() {
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
  }

  private static void click(Activity activity, int id) throws Exception {
    activity.findViewById(id).performClick();
    StartApp.settle();
  }

  /**
   * Searches depth first for an ActionMenuItemView carrying the item id. The instanceof check in
   * the loop condition makes a plain leaf view return false.
   */
  private static boolean barShows(View view, int itemId) {
    if (view instanceof ActionMenuItemView) {
      return ((ActionMenuItemView) view).getItemData().getItemId() == itemId;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (barShows(((ViewGroup) view).getChildAt(i), itemId)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void switchesStoreTheirOwnValue() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();
    // Read before the clicks, so the assert below can show that the clicks left this value alone
    // and that each switch writes only its own key.
    boolean nextBook = AppSettings.isOriginalNextBook(activity);

    // One click on each switch: afterwards original filenames must be on and archives-as-comics
    // off.
    click(activity, R.id.settings_original_filename);
    click(activity, R.id.settings_zip);
    assertTrue(AppSettings.isUseOriginalFilename(activity));
    assertEquals(nextBook, AppSettings.isOriginalNextBook(activity));
    assertFalse(AppSettings.isArchivesAreComics(activity));
  }

  @Test
  public void syncAndStreamSwitchesStoreTheirValues() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();

    // One click each: the asserts expect Komga sync off, Google Drive sync on and PDF streaming
    // off afterwards.
    click(activity, R.id.checkSettingsKomga);
    click(activity, R.id.checkSettingsGoogleDrive);
    click(activity, R.id.checkSettingsStreamPdf);
    assertFalse(AppSettings2.isSyncRsKomga(activity));
    assertTrue(AppSettings2.isSyncRsGoogleDrive(activity));
    assertFalse(AppSettings2.isStreamOpen(activity));
  }

  @Test
  public void aChipSpinnersPickerStoresThePickedEntry() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();

    // Clicking the spinner opens its picker. Tapping "3" must both store 3 and show "3" as the
    // spinner's text.
    click(activity, R.id.settings_portrait_cols);
    SettingsLocationsTest.tap("3");
    assertEquals(3, AppSettings.getPortraitCols(activity));
    assertEquals("3", ((TextView) activity.findViewById(R.id.settings_portrait_cols)).getText().toString());
  }

  @Test
  public void aNavigationOptionPutsItsItemInTheBrowseBar() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();

    // The option is set here and checked on a different screen: the reading uri opens
    // BrowseFragment, whose bottom bar must then contain item 0.
    click(activity, R.id.settings_nav_favorites_bar);
    ((BrowserActivity) activity).openUrl(UiUtils.readingUri, null);
    StartApp.settle();
    // nav item 0 is the favorites list in BrowseFragment's bar
    assertTrue(barShows(activity.findViewById(R.id.bottom_app_bar), 0));
  }

  @Test
  public void aControlButtonTakesTheChosenAction() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();

    // tap_top_left is control 0. Its picker row is found through AppSettings' label resource for
    // action 5, so the test does not depend on the label's wording.
    click(activity, R.id.tap_top_left);
    SettingsLocationsTest.tap(activity.getString(AppSettings.getNavOptionLabelRes(5)));
    assertEquals(5, AppSettings.getControlAction(activity, 0));
    // The button's drawable must come from the icon resource of the chosen action.
    assertEquals(AppSettings.getIconResource(5),
        shadowOf(((ImageButton) activity.findViewById(R.id.tap_top_left)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void theCacheSizePickerStoresTheSizeAndUpdatesItsLabel() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();

    click(activity, R.id.cache_megapixels);
    NumberPicker picker = SettingsLocationsTest.dialog().findViewById(R.id.megapixels);
    EditText input = null;
    // Takes the picker's text field from among its children; if there are several EditText
    // children, the last one wins.
    for (int i = 0; i < picker.getChildCount(); i++) {
      input = picker.getChildAt(i) instanceof EditText ? (EditText) picker.getChildAt(i) : input;
    }
    // NumberPicker takes typed text only when its field loses focus. Focusing, typing and clearing
    // focus commits 30 before the dialog is confirmed.
    input.requestFocus();
    input.setText("30");
    input.clearFocus();
    SettingsLocationsTest.clickButton(DialogInterface.BUTTON_POSITIVE);

    assertEquals(30, AppSettings.getReaderCacheSize(activity));
    // The size label pairs the number with its unit, so 30 shows as "30 MP".
    assertEquals("30 MP", ((TextView) activity.findViewById(R.id.image_text)).getText().toString());
  }

  @Test
  public void theThemeModeAppliesNowAndAtTheNextStart() throws Exception {
    Activity activity = SettingsLocationsTest.openSettings();

    click(activity, R.id.spinnerSettingsModal);
    SettingsLocationsTest.tap("Dark");
    // Picking "Dark" stores 1 and applies MODE_NIGHT_YES at once, without a restart.
    assertEquals(1, AppSettings2.getNightModeAuto(activity));
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

    // a new process starts with the default mode until the application applies the stored one
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    // Running the application's onCreate again plays a new start, which must apply the stored mode
    // over the default set just before.
    RuntimeEnvironment.getApplication().onCreate();
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
  }
}
