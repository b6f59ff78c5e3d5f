// Stand-in for the pdfium binding's Size (the binding is not served by any registry), built on Apache PDFBox:
// a page size in pixels, as PdfiumCore.BaGg returns it.
package com.galdenor.cdisplay.pdfium.util;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
