package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.image.ImageFrame;

/** PageLoader's browse tasks as BrowseFragment asks for them: a folder listing and a comic's thumbnail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DetachableFd.class)
public class PageLoaderTest {

  /** A CBZ of 60x90 PNG pages named as given, in that order: the first red, the second green, the next blue. */
  public static File makeCbz(File file, String... names) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < names.length; i++) {
        Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        page.eraseColor(i == 0 ? Color.RED : i == 1 ? Color.GREEN : Color.BLUE);
        zip.putNextEntry(new ZipEntry(names[i]));
        page.compress(Bitmap.CompressFormat.PNG, 100, zip);
      }
    }
    return file;
  }

  /** Runs the main looper until the condition holds (the tasks post their results there). */
  public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  static List<ComicDatabase.Comic> list(Uri folder) throws InterruptedException {
    android.content.Context app = RuntimeEnvironment.getApplication();
    List<List<ComicDatabase.Comic>> result = new ArrayList<>();
    PageLoader.ListCallback callback = (items, denied) -> result.add(items);
    // as BrowseFragment.reloadItems asks for a listing
    ReaderApplication.getFileHelper().enqueueFileOperation(folder, null, SourceRouter.isEnabled(folder),
        AppSettings.getSortMode(app, folder), AppSettings.isOriginalSort(app), false, false, true,
        AppSettings.isHiddenFolders(app), AppSettings.isRightToLeft(app), AppSettings.isSortUsingArticle(app), callback);
    await(() -> !result.isEmpty());
    return result.get(0);
  }

  /** Asks for a comic's thumbnail as BrowseFragment's rows do; returns {frame, page count} once it has come. */
  static Object[] thumbnail(ComicDatabase.Comic comic) throws InterruptedException {
    Object[] result = new Object[2];
    PageLoader.ItemCallback callback = new PageLoader.ItemCallback() {
      @Override
      public void onItemResult(ImageFrame frame, int count, boolean available) {
        result[0] = frame;
        result[1] = count;
      }

      @Override
      public ComicDatabase.BrowsableItem getItem() {
        return comic;
      }
    };
    ReaderApplication.getFileHelper().enqueueItem(
        RuntimeEnvironment.getApplication().getCacheDir().getPath(), comic, callback, 40, 60);
    await(() -> result[1] != null);
    return result;
  }

  @Test
  public void listsAFolderOfComicsAndMakesTheirThumbnails() throws Exception {
    File root = new File(com.galdenor.cdisplay.MainActivityTest.grantAllFilesAccess(), "Comics");
    new File(root, "Annual").mkdirs();
    makeCbz(new File(root, "Saga 2.cbz"), "1.png", "2.png");
    makeCbz(new File(root, "Saga 10.cbz"), "1.png");
    try (FileOutputStream out = new FileOutputStream(new File(root, "Broken.cbz"))) {
      out.write(new byte[] {'P', 'K', 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xff, 0, 0x7f, 9});
    }
    Uri folder = Uri.parse("media://primary/Comics/");

    List<ComicDatabase.Comic> items = list(folder);
    List<String> titles = new ArrayList<>();
    for (ComicDatabase.Comic item : items) {
      titles.add(item.getUri3().getLastPathSegment());
    }
    // folders first, then the separator row, then the comics in natural order
    assertEquals(java.util.Arrays.asList("Annual", null, "Broken.cbz", "Saga 2.cbz", "Saga 10.cbz"), titles);
    // a second listing reuses the pooled task
    assertEquals(5, list(folder).size());

    // the cover is the first page, scaled to the tile; the page count comes with it
    Object[] thumb = thumbnail(items.get(3));
    assertEquals(2, thumb[1]);
    assertEquals(40, ((ImageFrame) thumb[0]).getWidth());
    assertEquals(Color.RED, ((ImageFrame) thumb[0]).getBitmap().getPixel(10, 10));

    // a corrupt archive gets no thumbnail and is remembered, so its row is not asked again
    assertNull(thumbnail(items.get(2))[0]);
    assertTrue(ReaderApplication.getInstance().itemSet.contains(items.get(2).getUri3().toString()));
  }
}
