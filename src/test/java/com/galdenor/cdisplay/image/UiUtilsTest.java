package com.galdenor.cdisplay.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.DetachableFd;
import app.core.PageLoaderTest;
import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;
import app.pdf.UriResolver;

/** The native library's jobs: an archive's pages in order, a page read into a bitmap, and the page effects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DetachableFd.class)
public class UiUtilsTest {

  private static File file(String name) {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
  }

  @Test
  public void listsAnArchivesPagesInNaturalOrderAndReadsOneIntoABitmap() throws Exception {
    Uri cbz = Uri.fromFile(PageLoaderTest.makeCbz(file("Book.cbz"), "10.png", "1.png", "2.png"));

    // as PageLoader's ExtractTask lists the pages
    UriResolver pageList = new UriResolver();
    pageList.entries = new ArrayList();
    assertEquals(1, pageList.open(cbz, new byte[4096]));
    assertFalse(pageList.needsUnpack());
    List<String> names = new ArrayList<>();
    for (Object entry : pageList.entries) {
      names.add(((CacheEntry) entry).path);
    }
    pageList.close();
    assertEquals(List.of("1.png", "2.png", "10.png"), names);

    // as the reader's page task reads one: a bounds pass, a rewind, the pixels
    CacheEntry page = (CacheEntry) pageList.entries.get(1);
    PdfDocumentStream stream = new PdfDocumentStream();
    assertEquals(1, stream.open(cbz, new byte[4096]));
    assertTrue(stream.openSource(page.fileId, page.path, false, null));
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(stream, null, options);
    stream.rewind(null);
    options.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
    stream.closeSource();
    stream.releaseNative();
    assertEquals(60, bitmap.getWidth());
    assertEquals(90, bitmap.getHeight());
    assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
  }

  @Test
  public void cropAndWhiteBalanceChangeAPageAsTheReaderExpects() {
    // a white page with a dark grey block at (10,20)-(59,49): cropping keeps only the block
    Bitmap page = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
    page.eraseColor(Color.WHITE);
    for (int y = 20; y < 50; y++) {
      for (int x = 10; x < 60; x++) {
        page.setPixel(x, y, Color.rgb(40, 40, 40));
      }
    }
    Bitmap cropped = UiUtils.cropBorders(page, true);
    assertEquals(50, cropped.getWidth());
    assertEquals(30, cropped.getHeight());

    // white balance (AutoColorDialog's contrast) stretches a dull page's range to black and white
    Bitmap dull = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    dull.eraseColor(Color.rgb(100, 100, 100));
    for (int x = 0; x < 10; x++) {
      dull.setPixel(x, 0, Color.rgb(180, 180, 180));
    }
    UiUtils.applyContrast(dull, 10);
    assertEquals(Color.BLACK, dull.getPixel(5, 5));
    assertEquals(Color.WHITE, dull.getPixel(5, 0));
  }
}
