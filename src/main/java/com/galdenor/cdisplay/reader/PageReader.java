package com.galdenor.cdisplay.reader;

/**
 * The reader of one task's document. ReaderApplication keeps it per task, so it outlives a
 * re-created ReaderActivity (rotation) and is closed when the task's reader is evicted.
 */
public class PageReader extends ReaderViewport {
    public PageReader(ReaderActivity activity) {
        super(activity);
    }
}
