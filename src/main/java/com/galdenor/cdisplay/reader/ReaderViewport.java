package com.galdenor.cdisplay.reader;

import com.galdenor.cdisplay.database.ComicDatabase;

import java.util.List;

/**
 * The reader as the reading screen and its dialogs see it (ReaderActivity.viewport): the page
 * reader, plus whether its pages are loaded yet.
 */
public abstract class ReaderViewport extends AbstractPageReader {
    /** Set once the page list is in, so there are pages to redraw. */
    public boolean loaded = false;

    ReaderViewport(ReaderActivity activity) {
        super(activity);
    }

    @Override
    public void setPages(List pages, List info, int lastRefreshTime, ComicDatabase.PageState data) {
        super.setPages(pages, info, lastRefreshTime, data);
        loaded = isReady();
    }
}
