/*
 * Builds a two-page PDF with PDFBox in the storage that MainActivityTest grants, lists its folder,
 * and opens it in ReaderActivity as the browse screen does. It waits until the viewport holds the
 * page list, then checks the page aspect ratios and the outline, and finally asks for the browse
 * thumbnail and checks its size and pixels. The listing, the thumbnail request and the polling
 * loop are PageLoaderTest's helpers, so both tests drive PageLoader the same way.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.reader.ReaderActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import app.image.ImageFrame;
import app.pdf.Bookmark;
import app.pdf.CacheEntry;

/** A PDF through PageLoader's tasks: the reader's page-size task (pages, sizes, outline) and the cover task. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DetachableFd.class)
public class PdfPagesTest {

  /** Two pages, 100x150 pt with its left half black and 300x200 pt, each with an outline entry. */
  private static void makePdf(File file) throws Exception {
    // The outline is attached to the catalog before any page exists; each loop pass then adds one
    // page and one outline item pointing at it.
    try (PDDocument pdf = new PDDocument()) {
      PDDocumentOutline outline = new PDDocumentOutline();
      pdf.getDocumentCatalog().setDocumentOutline(outline);
      for (PDRectangle size : new PDRectangle[] {new PDRectangle(100, 150), new PDRectangle(300, 200)}) {
        PDPage page = new PDPage(size);
        pdf.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
          // PDF coordinates start at the bottom-left, so a rectangle from the origin, half as wide
          // as the page and as tall as it, covers the left half. Filling with the default fill
          // colour paints it black.
          content.addRect(0, 0, size.getWidth() / 2, size.getHeight());
          content.fill();
        }
        PDOutlineItem item = new PDOutlineItem();
        // Read right after addPage, the page count is 1 on the first pass and 2 on the second,
        // giving "Part 1" and "Part 2".
        item.setTitle("Part " + pdf.getNumberOfPages());
        item.setDestination(page);
        outline.addLast(item);
      }
      // Saving inside the try-with-resources writes the file before the document is closed.
      pdf.save(file);
    }
  }

  @Test
  public void theReaderGetsThePagesSizesAndOutlineAndTheCoverShowsTheFirstPage() throws Exception {
    File root = new File(MainActivityTest.grantAllFilesAccess(), "Comics");
    root.mkdirs();
    makePdf(new File(root, "Book.pdf"));
    // Takes the first listed item, which this test expects to be Book.pdf, the only file it puts
    // in Comics.
    ComicDatabase.Comic comic = PageLoaderTest.list(Uri.parse("media://primary/Comics/")).get(0);

    // the reader as the browse screen starts it; it asks PageLoader for the page sizes
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
        .setData(comic.getUri3()).putExtra("id", comic.id).putExtra("title", comic.getTitle());
    // setup() takes the activity through create, start and resume; the page-size task answers
    // later, hence the polling below.
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    // getPages stays null until PageLoader's result has been posted to the main looper and
    // handled.
    PageLoaderTest.await(() -> reader.viewport.getPages() != null);
    List<?> pages = reader.viewport.getPages();
    assertEquals(2, pages.size());
    CacheEntry first = (CacheEntry) pages.get(0);
    CacheEntry second = (CacheEntry) pages.get(1);
    // Only ratios are compared, because the pixel size depends on the render scale: 100/150 is
    // about 0.667, checked within 0.01.
    assertEquals(100 / 150.0, first.width / (double) first.height, 0.01);
    assertEquals(300 / 200.0, second.width / (double) second.height, 0.01);
    // extraPages carries the outline as Bookmark entries, in the order they were added.
    List<?> outline = reader.viewport.extraPages;
    assertEquals(2, outline.size());
    assertEquals("Part 2", ((Bookmark) outline.get(1)).title);
    // Outline pages are counted from zero, so "Part 2" points at page 1.
    assertEquals(1, ((Bookmark) outline.get(1)).page);

    // the browse screen's cover: the first page, fitted to the 40x60 tile, its left half black
    Object[] cover = PageLoaderTest.thumbnail(comic);
    // The thumbnail callback also reports the page count, 2 here.
    assertEquals(2, cover[1]);
    Bitmap bitmap = ((ImageFrame) cover[0]).getBitmap();
    // The 40x60 tile has the same 2:3 ratio as the 100x150 pt first page, so the cover fills it
    // exactly.
    assertEquals(40, bitmap.getWidth());
    assertEquals(60, bitmap.getHeight());
    // Column 5 lies in the painted left half (columns 0 to 19). Column 35 lies in the unpainted
    // right half, which renders white.
    assertEquals(Color.BLACK, bitmap.getPixel(5, 30));
    assertEquals(Color.WHITE, bitmap.getPixel(35, 30));
  }
}
