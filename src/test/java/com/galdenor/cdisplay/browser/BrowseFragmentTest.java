/*
 * Tests the browse fragment and the home list over three CBZ comics on the primary volume. Before
 * each test, makeComics clears the database singleton, grants storage, writes the comics and
 * stores the location. The tests then launch the app and navigate with tap, back and tapMenu, each
 * of which waits with StartApp.settle. names and row read the RecyclerView's FileViewHolders and
 * identify each row by the last segment of its item's URI, so the asserts compare file or folder
 * names in display order. Several helpers are public static so other tests can use them.
 */
package com.galdenor.cdisplay.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.SettingsFragment2;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.DetachableFd;

/** The browse and home screens' jobs on a folder of comics on the primary volume, started through the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = DetachableFd.class)
public class BrowseFragmentTest {
  /**
   * The Comics folder on the primary volume, set by makeComics before every test.
   */
  File comics;

  /** A CBZ with one page of one colour. */
  public static void cbz(File file, int color) throws Exception {
    // Parent folders are made first, so callers can write into Sub or into a new folder directly.
    file.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
    // The whole page is one colour, so any pixel of the cover, including the centre pixel that
    // centre reads, equals color.
    bitmap.eraseColor(color);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("page1.png"));
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
      zip.closeEntry();
    }
  }

  /** ComicDatabase.getInstance keeps the first test's database in a static: each test starts without it. */
  public static void forgetDatabase() throws Exception {
    // Reflection clears the private static field, so the next getInstance builds a new database.
    java.lang.reflect.Field instance = ComicDatabase.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Comics/First.cbz, Comics/Second.cbz and Comics/Sub/Third.cbz, stored as the location "My comics". */
  @Before
  public void makeComics() throws Exception {
    // Runs first, so the location stored below goes into a fresh database rather than the previous
    // test's.
    forgetDatabase();
    comics = new File(MainActivityTest.grantAllFilesAccess(), "Comics");
    new File(comics, "Sub").mkdirs();
    cbz(new File(comics, "First.cbz"), 0xffff0000);
    cbz(new File(comics, "Second.cbz"), 0xff00ff00);
    cbz(new File(comics, "Sub/Third.cbz"), 0xff0000ff);
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication())
        .upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
  }

  static BrowseFragment browse(Activity activity) {
    return (BrowseFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
  }

  /** The file or folder names of the rows shown, in order. */
  public static List<String> names(Activity activity) {
    List<String> names = new ArrayList<>();
    RecyclerView list = activity.findViewById(R.id.recyclerview);
    for (int i = 0; i < list.getChildCount(); i++) {
      Object holder = list.getChildViewHolder(list.getChildAt(i));
      // Only FileViewHolder rows carry a file item; other holders are skipped and add no name.
      if (holder instanceof BrowseFragment.FileViewHolder) {
        // getLastPathSegment ignores the trailing slash, so a folder URI ending in /Sub/ gives
        // Sub.
        names.add(((BrowseFragment.FileViewHolder) holder).item.source.getUri2().getLastPathSegment());
      }
    }
    return names;
  }

  public static BrowseFragment.FileViewHolder row(Activity activity, String name) {
    RecyclerView list = activity.findViewById(R.id.recyclerview);
    for (int i = 0; i < list.getChildCount(); i++) {
      Object holder = list.getChildViewHolder(list.getChildAt(i));
      if (holder instanceof BrowseFragment.FileViewHolder
          && name.equals(((BrowseFragment.FileViewHolder) holder).item.source.getUri2().getLastPathSegment())) {
        return (BrowseFragment.FileViewHolder) holder;
      }
    }
    // The error lists the names that are shown, which tells a missing row apart from a wrong
    // folder.
    throw new AssertionError("no row " + name + " in " + names(activity));
  }

  static void tap(Activity activity, String name) throws Exception {
    row(activity, name).itemView.performClick();
    StartApp.settle();
  }

  static void back(Activity activity) throws Exception {
    activity.onBackPressed();
    StartApp.settle();
  }

  /** Taps the bottom bar's menu item with this title, as the action menu does. */
  static void tapMenu(Activity activity, int title) throws Exception {
    Toolbar bar = activity.findViewById(R.id.bottom_app_bar);
    // Cast to MenuBuilder for performItemAction, which runs the item as the action menu would.
    MenuBuilder menu = (MenuBuilder) bar.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Items are matched by title text against the resource string, so an item's position in the
      // bar doesn't matter.
      if (activity.getString(title).contentEquals(item.getTitle())) {
        menu.performItemAction(item, 0);
        StartApp.settle();
        return;
      }
    }
    throw new AssertionError("no menu item " + activity.getString(title));
  }

  @Test
  public void homeRowsOpenTheirLists() throws Exception {
    Activity activity = MainActivityTest.launch();
    // Each home row is paired with the browse URI it must open.
    Object[][] rows = {{"Reading", UiUtils.readingUri}, {"Series", UiUtils.seriesUri}, {"Folders", UiUtils.folderUri},
        {"Read", UiUtils.readUri}, {"Unread", UiUtils.unreadUri}, {"Favorites", UiUtils.favoritesUri}, {"Downloads", UiUtils.downloadUri}};
    for (Object[] home : rows) {
      MainActivityTest.tapRow(activity, (String) home[0]);
      assertEquals(home[1], browse(activity).getBrowseUri());
      // Identity comparison picks out the unread row, which lists all three comics in one flat
      // list, including Third.cbz from Sub.
      if (home[1] == UiUtils.unreadUri) {
        assertEquals(Arrays.asList("First.cbz", "Second.cbz", "Third.cbz"), names(activity));
      }
      // Going back after each row returns to the home list for the next tapRow.
      back(activity);
    }
    activity.findViewById(6).performClick();
    StartApp.settle();
    assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof SettingsFragment2);
  }

  @Test
  public void locationOpensItsFoldersAndBackWalksTheHistory() throws Exception {
    Activity activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "My comics");
    // Folders come before files, and files are in name order.
    assertEquals(Arrays.asList("Sub", "First.cbz", "Second.cbz"), names(activity));
    tap(activity, "Sub");
    // The folder URI uses the media scheme with the volume as host, and it ends with a slash.
    assertEquals(Uri.parse("media://primary/Comics/Sub/"), browse(activity).getBrowseUri());
    assertEquals(Arrays.asList("Third.cbz"), names(activity));
    back(activity);
    assertEquals(Arrays.asList("Sub", "First.cbz", "Second.cbz"), names(activity));
    back(activity);
    assertNotNull(MainActivityTest.findText(activity.findViewById(android.R.id.list), "My comics"));
  }

  @Test
  public void startReopensTheLastFolderWithItsHistory() throws Exception {
    AppSettings.setHistoryEntry(RuntimeEnvironment.getApplication(), 0, Uri.parse("media://primary/Comics/Sub/"), "Sub");
    AppSettings.setHistoryEntry(RuntimeEnvironment.getApplication(), 1, Uri.parse("media://primary/Comics/"), "My comics");
    // History entry 0 is Sub and entry 1 is the location root. As the asserts below show, with
    // size 1 the launch reopens entry 0 and back goes to entry 1.
    AppSettings.setHistorySize(RuntimeEnvironment.getApplication(), 1);
    Activity activity = MainActivityTest.launch();
    assertEquals(Arrays.asList("Third.cbz"), names(activity));
    back(activity);
    assertEquals(Arrays.asList("Sub", "First.cbz", "Second.cbz"), names(activity));
  }

  @Test
  public void pullToRefreshListsANewComic() throws Exception {
    Activity activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "My comics");
    cbz(new File(comics, "New.cbz"), 0xff000000);
    // A pull ends in the layout calling its refresh listener; the test calls that listener as the layout does.
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
    // The listener is private, so reflection is used to reach it; the layout offers no public call
    // that runs it.
    java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    StartApp.settle();
    // New.cbz appears in name order, between First and Second.
    assertEquals(Arrays.asList("Sub", "First.cbz", "New.cbz", "Second.cbz"), names(activity));
  }

  public static int centre(ImageView view) {
    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    // Reads the pixel at half the width and half the height of the thumbnail's bitmap; for a
    // one-colour page, that is the page colour.
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void coversShowTheFirstPageOfArchivesAndPdfs() throws Exception {
    // Covers sits next to Comics at the volume root, outside the stored location, so the test
    // reaches it through Internal Storage.
    File covers = new File(comics.getParentFile(), "Covers");
    covers.mkdirs();
    cbz(new File(covers, "Archive.cbz"), 0xffff0000);
    try (PDDocument pdf = new PDDocument()) {
      // A 200 by 300 point page filled entirely with RGB 0, 1, 0, which the cover should show as
      // 0xff00ff00.
      PDPage page = new PDPage(new PDRectangle(200, 300));
      pdf.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
        content.setNonStrokingColor(0f, 1f, 0f);
        content.addRect(0, 0, 200, 300);
        content.fill();
      }
      pdf.save(new File(covers, "Document.pdf"));
    }
    Activity activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "Internal Storage");
    tap(activity, "Covers");
    // 0xffff0000 is the red that cbz wrote into Archive.cbz.
    assertEquals(0xffff0000, centre(row(activity, "Archive.cbz").thumbnail));
    assertEquals(0xff00ff00, centre(row(activity, "Document.pdf").thumbnail));
  }

  @Test
  public void sortSheetSortsLaysOutAndIgnoresArticles() throws Exception {
    Activity activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "My comics");
    tapMenu(activity, R.string.app_layout);
    // The layout sheet is a fragment added with an empty tag.
    View sheet = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("").getView();
    ListView sorts = sheet.findViewById(android.R.id.list);
    // Picks the second entry of the sort list; the assert shows that it reverses the file order
    // while still listing the folder first.
    sorts.performItemClick(sorts.getAdapter().getView(1, null, sorts), 1, 1);
    StartApp.settle();
    assertEquals(Arrays.asList("Sub", "Second.cbz", "First.cbz"), names(activity));
    // First.cbz is the newer, Second.cbz the larger: "Size" puts Second last, "Date added" First
    new File(comics, "First.cbz").setLastModified(4102444800000L);
    try (FileOutputStream grow = new FileOutputStream(new File(comics, "Second.cbz"), true)) {
      grow.write(new byte[4096]);
    }
    // The Size entry is found by its text, so the test doesn't depend on its position in the list.
    int size = 0;
    while (MainActivityTest.findText(sorts.getAdapter().getView(size, null, sorts), "Size") == null) {
      size++;
    }
    // After the file changes above, sorting by size lists First before Second.
    sorts.performItemClick(sorts.getAdapter().getView(size, null, sorts), size, size);
    StartApp.settle();
    assertEquals(Arrays.asList("Sub", "First.cbz", "Second.cbz"), names(activity));
    sheet.findViewById(R.id.layout_list).performClick();
    // The view mode is read back for this folder's browse URI.
    assertEquals(1, AppSettings.getViewMode(activity, browse(activity).getBrowseUri()));
    // The sort_mode view turns on sorting that ignores articles.
    sheet.findViewById(R.id.sort_mode).performClick();
    assertTrue(AppSettings.isSortUsingArticle(activity));
  }

  @Test
  public void searchFindsTitlesAndFollowsTheTargetMode() throws Exception {
    Activity activity = MainActivityTest.launch();
    activity.findViewById(androidx.appcompat.R.id.search_button).performClick();
    StartApp.settle();
    SearchView search = (SearchView) activity.findViewById(androidx.appcompat.R.id.search_bar).getParent();
    search.setQuery("Fir", false);
    // Advances the main looper's clock by one second, so callbacks that the query posted with a
    // delay run before settle.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    StartApp.settle();
    assertEquals(Arrays.asList("First.cbz"), names(activity));
    ((ViewGroup) search.findViewById(androidx.appcompat.R.id.search_edit_frame)).getChildAt(0).performClick();
    StartApp.settle();
    ListView modes = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    // Picks the second target, which is stored as search target 1.
    modes.performItemClick(modes.getChildAt(1), 1, 1);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    StartApp.settle();
    assertEquals(1, AppSettings.getSearchTarget(activity));
    search.setQuery("Sub", false);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    StartApp.settle();
    // The search's browse URI carries the target in its t parameter.
    assertEquals("1", browse(activity).getBrowseUri().getQueryParameter("t"));
    // With target 1, the query "Sub" finds the folder.
    assertEquals(Arrays.asList("Sub"), names(activity));
  }
}
