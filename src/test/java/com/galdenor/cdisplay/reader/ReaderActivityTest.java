/*
 * Builds comics as real files in a Comics folder registered as the media location "My comics".
 * open() opens a comic the way a row tap does: it finds the comic in ComicDatabase's listing of
 * that folder, passes it to BrowserActivity.onFilterSelected, and starts ReaderActivity from the
 * intent sent. shownColor lets the looper run with a draw each frame, then reads the screen's
 * middle pixel. Because each page is a single COLORS entry, that pixel tells which page is
 * showing. FolderFd lets a folder open as a descriptor on the host, which the folder-of-images
 * test needs. The tests cover the first page, tap, key and slider turns, right to left, turns
 * without the slide, moving to the next comic, the auto-colour preview, a broken file, resuming a
 * comic, a PDF and an image folder.
 */
package com.galdenor.cdisplay.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.browser.BrowseFragmentTest;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.settings.AppSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.BrowserActivity;
import app.core.DetachableFd;

/**
 * Reading a comic from the browse screen: the comic of the location's folder listing is opened as a tap on its row
 * opens it (BrowserActivity.onFilterSelected), and the reader is started from the intent that opening sent.
 * Pages are plain colours, so the colour in the middle of the reader's screen tells which page it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ReaderActivityTest.FolderFd.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
  /**
   * Page i is painted COLORS[i]: page 0 red, page 1 green, page 2 blue, so green on screen means
   * the second page.
   */
  private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

  /**
   * A folder opens read-only on the host as on a device (the JDK opens directories only as channels), and its
   * descriptor is handed over as DetachableFd hands over a file's.
   */
  @Implements(ParcelFileDescriptor.class)
  public static class FolderFd extends DetachableFd {
    /**
     * The read channel opened on a folder, kept in the shadow of the descriptor made for it; it
     * stays null for plain files, and detachFd uses that to tell the two cases apart.
     */
    private FileChannel folder;

    @Implementation
    protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
      // Plain files go through Robolectric's usual open unchanged.
      if (!file.isDirectory()) {
        return ShadowParcelFileDescriptor.open(file, mode);
      }
      // For a folder, the descriptor Robolectric manages is opened on /dev/null with the requested
      // mode. The folder itself is opened as a READ channel and stored in that descriptor's
      // shadow.
      ParcelFileDescriptor descriptor = ShadowParcelFileDescriptor.open(new File("/dev/null"), mode);
      try {
        ((FolderFd) Shadow.extract(descriptor)).folder = FileChannel.open(file.toPath(), StandardOpenOption.READ);
      } catch (IOException e) {
        // An IOException from the channel, such as a missing folder, becomes
        // FileNotFoundException, the one checked exception that open declares.
        throw new FileNotFoundException(e.getMessage());
      }
      return descriptor;
    }

    @Implementation
    @Override
    protected int detachFd() {
      // super.detachFd runs in both cases, so the /dev/null descriptor is detached as a file's
      // would be; for a folder only the returned number changes.
      int fd = super.detachFd();
      if (folder == null) {
        return fd;
      }
      try {
        // The channel's descriptor, read past the module wall that keeps sun.nio.ch closed.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // objectFieldOffset finds the channel class's private fd field, and getObject reads that
        // FileDescriptor object without opening the class to reflection. ReflectionHelpers then
        // reads the int fd field inside it.
        long offset = (long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
            .invoke(unsafe, folder.getClass().getDeclaredField("fd"));
        return ReflectionHelpers.getField(
            unsafe.getClass().getMethod("getObject", Object.class, long.class).invoke(unsafe, folder, offset), "fd");
      } catch (ReflectiveOperationException e) {
        // Any reflection failure becomes unchecked, so detachFd keeps the signature of the method
        // it shadows.
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The folder that holds the test comics, created again for each test under the storage root that
   * all-files access grants.
   */
  private File comics;
  /**
   * The browse activity, launched at most once per test and reused by every open() call.
   */
  private Activity browser;

  @Before
  public void setUp() throws Exception {
    comics = new File(MainActivityTest.grantAllFilesAccess(), "Comics");
    comics.mkdirs();
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication())
        .upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
  }

  private static Bitmap page(int color) {
    // A 60x90 page of one flat colour, so any pixel inside it has exactly that colour.
    Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  private void makeCbz() throws Exception {
    // Three.cbz holds page0.png to page2.png in COLORS order.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(comics, "Three.cbz")))) {
      for (int i = 0; i < COLORS.length; i++) {
        zip.putNextEntry(new ZipEntry("page" + i + ".png"));
        page(COLORS[i]).compress(Bitmap.CompressFormat.PNG, 100, zip);
        zip.closeEntry();
      }
    }
  }

  /** Opens the comic of the folder listing with this title as the browse screen's tap does, and starts the reader. */
  private ActivityController<ReaderActivity> open(String title) throws Exception {
    // Only the first call launches the browser; later calls, such as the second open in the resume
    // test, use the same one.
    if (browser == null) {
      browser = MainActivityTest.launch();
    }
    ComicDatabase.Comic comic = null;
    for (Object item : ComicDatabase.getInstance(browser).queryFolder(Uri.parse("media://primary/Comics/"),
        false, 0, false, false, false, false, false, false, true, null)) {
      if (title.equals(((ComicDatabase.Comic) item).getTitle())) {
        comic = (ComicDatabase.Comic) item;
      }
    }
    ((BrowserActivity) browser).promptPending = true;
    ((BrowserActivity) browser).onFilterSelected(comic);
    StartApp.settle();
    // The intent that opening sent is taken from the application's queue of started activities.
    Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // setup runs create, start and resume; the controller is returned so a test can drive the rest
    // of the reader's lifecycle itself.
    ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    StartApp.settle();
    return reader;
  }

  /** Lets the pager settle frame by frame and returns the colour in the middle of the reader's screen. */
  private static int shownColor(ReaderActivity reader) throws Exception {
    // 40 steps of 25 ms give one second of looper time, drawn after each step so that animations
    // tied to drawing advance; the final settle and draw give the colour read.
    for (int i = 0; i < 40; i++) {
      ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
      drawnColor(reader);
    }
    StartApp.settle();
    return drawnColor(reader);
  }

  /** Draws the reader's screen as it stands now and returns the colour in its middle. */
  private static int drawnColor(ReaderActivity reader) {
    View screen = reader.getWindow().getDecorView();
    // The whole decor view is drawn into a bitmap of its own size, so the middle pixel falls on
    // the page that is showing.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
  }

  @Test
  public void tappingACbzOpensTheReaderOnItsFirstPage() throws Exception {
    makeCbz();
    browser = MainActivityTest.launch();
    MainActivityTest.tapRow(browser, "My comics");
    BrowseFragmentTest.row(browser, "Three.cbz").itemView.performClick();
    StartApp.settle();
    Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    StartApp.settle();

    // The pager starts at item 0, and the middle of the screen shows red, the first page.
    assertEquals(0, reader.pager.getCurrentItem());
    assertEquals(Color.RED, shownColor(reader));
  }

  @Test
  public void tapKeyAndSliderTurnThePages() throws Exception {
    makeCbz();
    ReaderActivity reader = open("Three").get();
    // Waiting for the first page to show before the tap keeps the turn from racing the initial
    // load.
    shownColor(reader);

    // A tap on the right third reads on (its default control action 1).
    tap(reader, 0, 0.9f);
    // Green means the tap moved from page 0 to page 1.
    assertEquals(Color.GREEN, shownColor(reader));

    // The volume-down key, given the same action.
    AppSettings.setControlValue(reader, 19, 1);
    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(Color.BLUE, shownColor(reader));
    // The page info counts from 1: after two turns on a three-page comic it reads "3 / 3".
    assertEquals("3 / 3", reader.viewport.getPageInfoText());

    // The slider of the controls, dragged back to the start.
    reader.pageSlider.onProgressChanged(reader.pageSlider.bar, 0, true);
    assertEquals(Color.RED, shownColor(reader));
  }

  /** Taps the middle row of the page view at this fraction of its width. */
  private static void tap(ReaderActivity reader, int page, float across) {
    // The view of the page holder at this index takes the touches. With across 0.9 on a view 600
    // wide, x is 540, and y is always half the height.
    View view = reader.findPageHolderByIndex(page).view;
    long now = SystemClock.uptimeMillis();
    float x = view.getWidth() * across;
    float y = view.getHeight() * 0.5f;
    // A down and an up at the same point 50 ms apart form a press with no movement.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void rightToLeftReversesTheTapColumnsWhileItsSwitchIsOn() throws Exception {
    makeCbz();
    // Right to left is set on the application before the reader opens, so the reader starts in
    // that layout.
    AppSettings.setRightToLeft(RuntimeEnvironment.getApplication(), true);
    ReaderActivity reader = open("Three").get();
    shownColor(reader);

    // "Reverse right-to-left controls" is on by default: the left third reads on.
    tap(reader, 0, 0.1f);
    assertEquals(Color.GREEN, shownColor(reader));

    // Off, the right third reads on as it does left to right.
    AppSettings.setReverseRtl(reader, false);
    // Page 1 is showing by now, so the tap goes to its holder; on the right third with the reverse
    // switch off, it reads on to blue.
    tap(reader, 1, 0.9f);
    assertEquals(Color.BLUE, shownColor(reader));
  }

  @Test
  public void aKeyTurnLandsAtOnceWithSlideTransitionOff() throws Exception {
    makeCbz();
    ReaderActivity reader = open("Three").get();
    shownColor(reader);

    AppSettings.setSlideTransition(reader, false);
    // The volume-down key is given action 3, which here also turns to the next page.
    AppSettings.setControlValue(reader, 19, 3);
    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    // drawnColor draws once without idling the looper, so green proves that the page landed
    // without any animation frames.
    assertEquals(Color.GREEN, drawnColor(reader));
  }

  @Test
  public void draggingPastTheLastPageOpensTheNextComicInTheFolder() throws Exception {
    makeCbz();
    // The copy Tiny.cbz sorts after Three.cbz, so it is the next comic in the folder.
    Files.copy(new File(comics, "Three.cbz").toPath(), new File(comics, "Tiny.cbz").toPath());
    ReaderActivity reader = open("Three").get();
    // The slider moves straight to the last page, index 2.
    reader.pageSlider.onProgressChanged(reader.pageSlider.bar, 2, true);
    shownColor(reader);

    // A drag to the left across the last page, held while the next comic's cover comes in, then let go.
    View view = reader.findPageHolderByIndex(2).view;
    long now = SystemClock.uptimeMillis();
    float y = view.getHeight() * 0.5f;
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
    // The moves run from 0.8 down to 0.1 of the width. For i from 8 to 1, x is width * i / 10 at
    // now + 10 up to now + 80 ms, so the finger travels left across the page.
    for (int i = 8; i > 0; i--) {
      view.dispatchTouchEvent(MotionEvent.obtain(now, now + 90 - 10 * i, MotionEvent.ACTION_MOVE, view.getWidth() * i / 10f, y, 0));
    }
    // Holding the drag while the looper runs lets the next comic's cover load before the finger
    // lifts.
    shownColor(reader);
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
    StartApp.settle();

    Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("Tiny.cbz", next.getData().getLastPathSegment());
  }

  @Test
  public void theDownKeyOpensTheNextComic() throws Exception {
    makeCbz();
    // Two.cbz sorts after Three.cbz, so the down key's next comic is Two.cbz.
    Files.copy(new File(comics, "Three.cbz").toPath(), new File(comics, "Two.cbz").toPath());
    ReaderActivity reader = open("Three").get();
    shownColor(reader);

    // Its default control action 9, "Next comic", leaves this comic for the next one of the folder.
    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    StartApp.settle();
    // The reader must finish itself and send an intent for the next file, rather than stay open.
    assertTrue(reader.isFinishing());
    Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("Two.cbz", next.getData().getLastPathSegment());
  }

  @Test
  public void theAutoColorDialogPreviewsThePage() throws Exception {
    makeCbz();
    ReaderActivity reader = open("Three").get();
    shownColor(reader);

    // The auto_color button opens a DialogFragment under the tag "auto_color". A red middle in its
    // preview shows that it previews the page now showing.
    reader.findViewById(R.id.auto_color).performClick();
    StartApp.settle();
    DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("auto_color");
    ImageView preview = dialog.requireDialog().findViewById(R.id.preview);
    Bitmap image = ((BitmapDrawable) preview.getDrawable()).getBitmap();
    assertEquals(Color.RED, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
  }

  @Test
  public void aComicOfRandomBytesSaysItCouldNotBeOpened() throws Exception {
    byte[] bytes = new byte[4096];
    // The fixed seed makes the same 4096 bytes on every run; they are not a valid archive.
    new Random(26).nextBytes(bytes);
    Files.write(new File(comics, "Broken.cbz").toPath(), bytes);
    ReaderActivity reader = open("Broken").get();

    // Opening the broken file shows the open_failed toast, and the reader finishes instead of
    // showing pages.
    assertEquals(reader.getString(R.string.open_failed), ShadowToast.getTextOfLatestToast());
    assertTrue(reader.isFinishing());
  }

  @Test
  public void reopeningAComicReturnsToTheLastPageRead() throws Exception {
    makeCbz();
    ActivityController<ReaderActivity> first = open("Three");
    // The middle page: leaving on the last one marks the comic read instead.
    first.get().pageSlider.onProgressChanged(first.get().pageSlider.bar, 1, true);
    shownColor(first.get());
    // The first reader is finished and driven through pause, stop and destroy, so its exit path
    // has run before the comic is opened again.
    first.get().finish();
    first.pause().stop().destroy();
    StartApp.settle();

    ReaderActivity reader = open("Three").get();
    // The second reader opens on item 1, the page the first one left, shown green.
    assertEquals(1, reader.pager.getCurrentItem());
    assertEquals(Color.GREEN, shownColor(reader));
  }

  @Test
  public void aPdfOpens() throws Exception {
    try (PDDocument pdf = new PDDocument()) {
      // Two 60x90-point PDF pages, each filled edge to edge, the first green and the second blue.
      for (float[] rgb : new float[][] {{0, 1, 0}, {0, 0, 1}}) {
        PDPage pdfPage = new PDPage(new PDRectangle(60, 90));
        pdf.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
          content.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
          content.addRect(0, 0, 60, 90);
          content.fill();
        }
      }
      // The file is saved as Two.pdf, so its listing title is "Two".
      pdf.save(new File(comics, "Two.pdf"));
    }
    ReaderActivity reader = open("Two").get();

    assertEquals(2, reader.viewport.getGroupCount());
    assertEquals(Color.GREEN, shownColor(reader));
  }

  @Test
  public void aFolderOfImagesOpens() throws Exception {
    File album = new File(comics, "Album");
    album.mkdirs();
    for (int i = 0; i < 2; i++) {
      try (OutputStream out = new FileOutputStream(new File(album, i + ".png"))) {
        // 0.png is painted blue (COLORS[2]) and 1.png green (COLORS[1]). The first page showing
        // blue therefore shows that the images are ordered by file name.
        page(COLORS[2 - i]).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
    // Folders open as comics only with this setting, so it is set before open finds "Album".
    AppSettings.setFoldersAreComics(RuntimeEnvironment.getApplication(), true);
    ReaderActivity reader = open("Album").get();

    assertEquals(2, reader.viewport.getGroupCount());
    assertEquals(Color.BLUE, shownColor(reader));
  }
}
