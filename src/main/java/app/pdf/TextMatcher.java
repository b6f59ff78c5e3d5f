/*
 * Extends the document stream so that open registers it for entries reported by a folder source.
 * It counts those entries and keeps the title that FileNameParser.compareTitles ranks lowest, with
 * its position. releaseNative clears these values along with the native state.
 */
package app.pdf;

import app.filename.FileNameParser;

public class TextMatcher extends PdfDocumentStream implements EntryListener {
    public int matchCount;
    public String bestMatch;
    public long bestOffset;

    public TextMatcher() {
        this.matchCount = 0;
        this.bestMatch = null;
        this.bestOffset = 0;
    }

    @Override
    public void releaseNative() {
        super.releaseNative();
        this.matchCount = 0;
        this.bestOffset = 0;
        this.bestMatch = null;
    }

    @Override
    public void onEntry(String title, long position, int level, int childCount) {
        ++this.matchCount;
        if (this.bestMatch == null || FileNameParser.compareTitles(title, this.bestMatch, false) < 0) {
            this.bestMatch = title;
            this.bestOffset = position;
        }
    }
}
