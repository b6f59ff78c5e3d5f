// Stand-in for the pdfium binding's PdfiumCore (the binding and its native library are not served by any
// registry), built on Apache PDFBox: opens a PDF from a file descriptor or a NetBufferAccess, gives page
// counts, page sizes and the table of contents, and renders pages into an android.graphics.Bitmap.
package com.galdenor.cdisplay.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.pdfium.util.Size;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {
    /** The screen density, which BaGg's page sizes in pixels are measured at. */
    private final int densityDpi;

    public PdfiumCore(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the whole document from the descriptor, which is then closed. */
    public PdfDocument openDocument(ParcelFileDescriptor fd) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new PdfDocument(Loader.loadPDF(in.readAllBytes()));
        }
    }

    /** Reads the whole document from the start of the access, which is then closed. */
    public PdfDocument openDocument(NetBufferAccess access) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            access.seek(0, 0);
            for (int n; (n = access.read(buffer, 0, buffer.length)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new PdfDocument(Loader.loadPDF(out.toByteArray()));
        } finally {
            access.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** Loads the page; an index out of range throws. */
    public void openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        return (int) pageSize(doc, pageIndex)[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        return (int) pageSize(doc, pageIndex)[1];
    }

    /** The page's size in pixels at the screen density. */
    public Size BaGg(PdfDocument doc, int pageIndex) {
        float[] size = pageSize(doc, pageIndex);
        return new Size((int) (size[0] * densityDpi / 72), (int) (size[1] * densityDpi / 72));
    }

    /** Width and height in points of the page as shown: its crop box, turned by its rotation. */
    private static float[] pageSize(PdfDocument doc, int pageIndex) {
        PDPage page = doc.document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0
                ? new float[] {box.getWidth(), box.getHeight()}
                : new float[] {box.getHeight(), box.getWidth()};
    }

    /**
     * Draws the whole page on white, scaled to drawWidth x drawHeight pixels, at (startX, startY);
     * the rest of the bitmap is kept.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawWidth, int drawHeight) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.translate(startX, startY);
            // PDFRenderer clears the page's area with the background colour first
            graphics.setBackground(Color.WHITE);
            float[] size = pageSize(doc, pageIndex);
            new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, graphics,
                    drawWidth / size[0], drawHeight / size[1]);
        } finally {
            graphics.dispose();
        }
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The table of contents: the outline's top entries, or an empty list when there is none. */
    public List<PdfDocument.BookmarkNode> HQLj(PdfDocument doc) throws IOException {
        List<PdfDocument.BookmarkNode> list = new ArrayList<PdfDocument.BookmarkNode>();
        PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addBookmarks(doc.document, outline, list);
        }
        return list;
    }

    private static void addBookmarks(PDDocument document, PDOutlineNode parent, List<PdfDocument.BookmarkNode> list)
            throws IOException {
        for (PDOutlineItem item : parent.children()) {
            PDPage page = item.findDestinationPage(document);
            PdfDocument.BookmarkNode node = new PdfDocument.BookmarkNode(item.getTitle(),
                    page == null ? -1 : document.getPages().indexOf(page));
            addBookmarks(document, item, node.getChildren());
            list.add(node);
        }
    }

    public void closeDocument(PdfDocument doc) throws IOException {
        doc.document.close();
    }
}
