package app.pdf;

import android.net.Uri;

import app.filename.FileNameParser;

import java.util.Collections;
import java.util.List;

/**
 * Lists a document's pages: open collects one CacheEntry per entry the source reports, in title
 * order, with the reported position as fileId and the place in that order as documentIndex.
 */
public class UriResolver extends PdfDocumentStream implements EntryListener {
    public List entries;

    @Override
    public int open(Uri uri, byte[] bufferBytes) {
        int state = super.open(uri, bufferBytes);
        Collections.sort(this.entries, (a, b) -> FileNameParser.compareTitles(((CacheEntry)a).path, ((CacheEntry)b).path, false));
        // An unpacked archive names its files by documentIndex, so listing them again gives the
        // same order.
        for (int i = 0; i < this.entries.size(); ++i)
            ((CacheEntry)this.entries.get(i)).documentIndex = i;
        return state;
    }

    /**
     * True for a solid archive (handle type 4), whose pages can only be read in order.
     */
    public boolean needsUnpack() {
        return getDocumentType() == 4;
    }

    public int getSessionId() {
        return getDocumentType();
    }

    @Override
    public void close() {
        super.close();
        releaseNative();
    }

    @Override
    public void onEntry(String title, long position, int level, int childCount) {
        CacheEntry entry = new CacheEntry();
        entry.fileId = position;
        entry.path = title;
        this.entries.add(entry);
    }
}
