// Stand-in for the pdfium binding's PdfDocument (the binding is not served by any registry), built on Apache
// PDFBox: an open document, as PdfiumCore's openDocument methods return it, and the outline's nodes.
package com.galdenor.cdisplay.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }

    /**
     * One entry of the table of contents: a title, the index of the page it points to
     * (-1 when it points to none) and the entries nested under it.
     */
    public static class BookmarkNode {
        private final String title;
        private final long page;
        private final List<BookmarkNode> children = new ArrayList<BookmarkNode>();

        BookmarkNode(String title, long page) {
            this.title = title;
            this.page = page;
        }

        public String getTitle() {
            return title;
        }

        public long getPage() {
            return page;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public List<BookmarkNode> getChildren() {
            return children;
        }
    }
}
