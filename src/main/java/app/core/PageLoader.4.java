package app.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.filename.DocumentFileUtils;
import app.image.ImageFrame;
import app.pdf.Bookmark;
import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;
import app.pdf.UriResolver;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.ImageUtils;
import com.galdenor.cdisplay.pdfium.PdfDocument;
import com.galdenor.cdisplay.pdfium.PdfiumCore;
import com.galdenor.cdisplay.pdfium.util.Size;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PageLoader {
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static String charsetName = "UTF-8";
    protected final ThreadPoolExecutor decodeExecutor;
    protected final ThreadPoolExecutor renderExecutor;
    protected final ThreadPoolExecutor ioExecutor;
    private final Queue bitmapTaskPool;
    private final Queue freeRenderTasks;
    private final Queue fileTaskPool;
    private final Queue decodeQueue;
    private final Queue freeFileTasks;
    private final Queue freeDeleteTasks;
    private final Queue freeUriTasks;
    private final Queue cleanPool;
    private final Queue decodeResults;
    private final Queue dbRemovePool;
    private final Queue freeMergeTasks;
    private final Queue imageTaskPool;
    private final Queue bufferPool;
    private final Queue freeOptionTasks;
    private final Queue pendingJoin;
    private final Queue closeAll;
    protected final Handler mainHandler;
    private final ScheduledThreadPoolExecutor scheduler;
    /**
     * offer refuses new items once capacity is reached and returns false instead of growing. The
     * default capacity is 30.
     */
    protected static class BoundedQueue extends LinkedBlockingQueue {
        private int capacity;
        BoundedQueue() {
            this(30);
        }
        BoundedQueue(int i) {
            capacity = i;
        }
        @Override
        public boolean offer(Object o) {
            if(size() < capacity) {
                return super.offer(o);
            }
            return false;
        }
    }
    protected interface ResultCallback {
        void onPageReady(ImageFrame i, int idx);
    }

    /**
     * Subclasses post messages with themselves as the message object. The default handleMessage2
     * does nothing.
     */
    public abstract class MessageTask implements Runnable {
        public void handleMessage2(Message msg) {
        }
    }

    private class ExtractTask extends MessageTask {
        private WeakReference readerRef;
        private ComicDatabase.PageState cacheEntry;
        UriResolver pageList;
        private int remaining;
        private int sessionId;

        /**
         * what selects the step. Below 1 closes the reader, 1 refreshes and stores the entries, 2
         * shows the pages, 3 shows a message and closes, and 4 and 5 drive the progress bar. Codes
         * 4 and 5 return early and keep the task in use. Every other code, including unlisted ones
         * such as 666, resets the fields and returns the task to its pool, even when the reader is
         * gone.
         */
        private void updateProgress(int what, int progress, int max, AbstractPageReader reader) {
            if (reader != null) {
                ReaderActivity host = reader.getHost();
                if (host != null) {
                    if (what < 1) {
                        host.closeReader();
                    } else if (what != 1) {
                        if (what != 2) {
                            if (what != 3) {
                                if (what == 4) {
                                    host.progressBar.setProgress(0);
                                    host.progressBar.setIndeterminate(true);
                                    host.progressBar.setVisibility(View.VISIBLE);
                                    host.statusText.setText(2131951732);
                                    host.statusText.setVisibility(View.VISIBLE);
                                    return;
                                } else if (what == 5) {
                                    // arg1 is the 1-based entry number and arg2 the entry count,
                                    // so the third of ten entries shows 3 of 10.
                                    host.progressBar.setMax(max);
                                    host.progressBar.setProgress(progress);
                                    host.progressBar.setIndeterminate(false);
                                    return;
                                }
                            } else {
                                ReaderApplication.showToastRes(2131952003);
                                host.closeReader();
                            }
                        } else {
                            // Pages are shown here without the refresh and save that code 1
                            // performs.
                            reader.setPages(pageList.entries, Bookmark.buildTree(pageList.entries), sessionId, cacheEntry);
                            host.progressBar.setVisibility(8);
                            host.statusText.setVisibility(8);
                        }
                    } else {
                        reader.refresh();
                        long docId = reader.getDocumentId();
                        if (docId > 0) {
                            CacheEntry.saveEntries(host, docId, pageList.entries);
                        }
                        host.progressBar.setVisibility(8);
                        host.statusText.setVisibility(8);
                    }
                }
                if (readerRef != null) {
                    readerRef.clear();
                }
            }
            // Cleared on every finishing path so that a pooled task holds no reader, settings or
            // page list between uses.
            readerRef = null;
            cacheEntry = null;
            pageList.entries = null;
            sessionId = -1;
            remaining = 0;
            getPendingThumbs(PageLoader.this).offer(this);
        }

        private File unpackPages(AbstractPageReader reader) {
            ReaderActivity host = reader.getHost();
            if (host != null) {
                // The resulting layout is cache/reader/taskId/unpack, with each level created when
                // missing.
                File cacheDir = new File(host.getCacheDir().getPath() + "/reader");
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                cacheDir = new File(cacheDir, Integer.toString(host.getTaskId()));
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                cacheDir = new File(cacheDir, "unpack");
                // Any earlier unpack under this task id is deleted first, so files from a previous
                // document cannot mix with these.
                if (cacheDir.exists()) {
                    ImageUtils.deleteFile(cacheDir.getPath(), true);
                }
                cacheDir.mkdir();
                // Two pooled buffers are held, this one for copying and readBuf for the stream.
                // Both go back in finally blocks on every exit path.
                byte[] buffer = obtainBuffer(PageLoader.this);
                List<CacheEntry> entries = new ArrayList<>();
                try {
                    entries.addAll(pageList.entries);
                    // Sorts a copy, so pageList.entries keeps its original order. The explicit
                    // comparisons avoid the overflow that subtracting fileIds could hit.
                    Collections.sort(entries, new Comparator<CacheEntry>() {
                        @Override
                        public int compare(CacheEntry o1, CacheEntry o2) {
                            if (o1.fileId < o2.fileId) {
                                return -1;
                            }
                            if (o1.fileId == o2.fileId) {
                                return 0;
                            }
                            return 1;
                        }
                    });
                    if (reader.isClosed()) {
                        return null;
                    }
                    mainHandler.obtainMessage(4, this).sendToTarget();
                    PdfDocumentStream pdfStream = new PdfDocumentStream();
                    byte[] readBuf = obtainBuffer(PageLoader.this);
                    pdfStream.open(reader.tempUri, readBuf);
                    try {
                        int i = 0;
                        while (i < entries.size()) {
                            CacheEntry entry = entries.get(i);
                            // An entry whose source cannot be opened is skipped, with no file and
                            // no progress message.
                            if (pdfStream.openSource(entry.fileId, entry.path, false, null)) {
                                // Checked per entry, so closing the reader abandons unpacking
                                // between pages. Files already written stay in the directory.
                                if (reader.isClosed()) {
                                    return null;
                                }
                                mainHandler.obtainMessage(5, i + 1, entries.size(), this).sendToTarget();
                                // Files are named by documentIndex plus the entry's extension, not
                                // by position in the sorted list.
                                File outFile = new File(cacheDir, Integer.toString(entry.documentIndex) + '.' + ImageUtils.getExtension(entry.path));
                                try {
                                    OutputStream outStream = new FileOutputStream(outFile);
                                    try {
                                        while (true) {
                                            int br = pdfStream.read(buffer);
                                            if (br == -1) {
                                                break;
                                            }
                                            outStream.write(buffer, 0, br);
                                        }
                                        outStream.flush();
                                    } finally {
                                        outStream.close();
                                        pdfStream.closeEntry();
                                    }
                                } catch (Throwable th) {
                                    // a page that cannot be written aborts the unpacking
                                    return null;
                                }
                            }
                            i++;
                        }
                    } finally {
                        pdfStream.close();
                        returnBuffer(PageLoader.this, readBuf);
                    }
                    return cacheDir;
                } finally {
                    returnBuffer(PageLoader.this, buffer);
                }
            }
            return null;
        }

        private ExtractTask() {
            readerRef = null;
            sessionId = -1;
            cacheEntry = null;
            remaining = 0;
            pageList = new UriResolver();
        }

        @Override
        public void run() {
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            // Stays 0 when the reader is gone, has no tempUri, or the open returns a state other
            // than 1 or 2. Code 0 closes the reader.
            int result = 0;
            if (!(reader == null || reader.tempUri == null)) {
                long docId = reader.getDocumentId();
                if (docId > 0) {
                    cacheEntry = ComicDatabase.getInstance(ReaderApplication.getInstance()).getReadingSettings(docId);
                }
                pageList.entries = new ArrayList();
                byte[] buffer = obtainBuffer(PageLoader.this);
                try {
                    int state = pageList.open(reader.tempUri, buffer);
                    if (state == 1) {
                        if (pageList.needsUnpack()) {
                            File dir = unpackPages(reader);
                            Uri uri;
                            // This failure posts 666, which recycles the task without touching the
                            // progress views or closing the reader.
                            if (dir == null || (uri = DocumentFileUtils.toUri(dir)) == null) {
                                pageList.close();
                                // unpacking failed
                                mainHandler.obtainMessage(666, this).sendToTarget();
                                return;
                            }
                            pageList.close();
                            pageList.entries.clear();
                            // From here on the reader reads from the unpacked directory, and the
                            // entry list is rebuilt from it.
                            reader.tempUri = uri;
                            pageList.open(reader.tempUri, buffer);
                        }
                        sessionId = pageList.getSessionId();
                        ReaderActivity host = reader.getHost();
                        if (host != null) {
                            docId = reader.getDocumentId();
                            // Code 2 applies when saveIfInvalid returns true for a known document,
                            // and it shows the pages without per-page loads. Otherwise the code is
                            // 1.
                            if (docId <= 0 || !CacheEntry.saveIfInvalid(host, docId, pageList.entries)) {
                                result = 1;
                            } else {
                                result = 2;
                            }
                        } else {
                            result = 1;
                        }
                    } else if (state == 2) {
                        result = 3;
                    }
                } finally {
                    returnBuffer(PageLoader.this, buffer);
                }
            }
            pageList.close();
            mainHandler.obtainMessage(result, this).sendToTarget();
        }

        public void setReader(AbstractPageReader reader) {
            readerRef = new WeakReference(reader);
        }

        @Override
        public void handleMessage2(Message msg) {
            AbstractPageReader reader = null;
            if (readerRef != null) {
                reader = (AbstractPageReader) readerRef.get();
            }
            // With code 1 and an open reader, the pages are shown at once and one load is started
            // per entry, and finishing waits for onTaskDone. A closed reader or any other code
            // goes straight to updateProgress.
            if (reader != null && msg.what == 1 && !reader.isClosed()) {
                remaining = pageList.entries.size();
                reader.setPages(pageList.entries, Bookmark.buildTree(pageList.entries), sessionId, cacheEntry);
                final Uri uri = reader.tempUri;
                final List pages = pageList.entries;
                for(int i=0; i<remaining; ++i) {
                    CacheEntry entry = (CacheEntry) pages.get(i);
                    loadUri(PageLoader.this, entry, uri, this);
                }
                return;
            }
            updateProgress(msg.what, msg.arg1, msg.arg2, reader);
        }

        /**
         * Runs once for each page load started in handleMessage2. When the count reaches zero, the
         * code 1 finishing step runs: it refreshes the reader, saves the entries and returns this
         * task to its pool.
         */
        public void onTaskDone() {
            remaining--;
            if (remaining == 0) {
                updateProgress(1, 0, 0, (AbstractPageReader) readerRef.get());
            }
        }
    }

    private class PageSizeTask extends MessageTask {
        private ComicDatabase.PageState cacheEntry;
        private List pageHeights;
        private List pageList;
        private WeakReference readerRef;

        /**
         * Max and the status text are set only while the bar is hidden, so the first call fixes
         * the maximum and later calls only move the progress.
         */
        private void showProgress(ReaderActivity host, int progress, int max) {
            if (host != null) {
                ProgressBar progressBar = host.progressBar;
                if(progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(0);
                    progressBar.setMax(max);
                    TextView statusText = host.statusText;
                    statusText.setVisibility(0);
                    statusText.setText(2131951651);
                }
                progressBar.setProgress(progress);
            }
        }

        @Override
        public void run() {
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (!(reader == null || reader.tempUri == null)) {
                long docId = reader.getDocumentId();
                if (docId > 0) {
                    cacheEntry = ComicDatabase.getInstance(ReaderApplication.getInstance()).getReadingSettings(docId);
                }
                int result = 0;
                try {
                    pageList = new ArrayList();
                    ReaderActivity host = reader.getHost();
                    if (host != null) {
                        PdfiumCore handle = new PdfiumCore(host);
                        PdfDocument doc;
                        // A network URI needs a NetBufferAccess. Without one, doc stays null and
                        // the task reports code 0, which only recycles it.
                        if (SourceRouter.isNetworkUri(reader.tempUri)) {
                            doc = null;
                            NetBufferAccess access = UriHelper.getNetBufferAccess(reader.tempUri);
                            if (access != null) {
                                doc = handle.fc1G(access);
                            }
                        } else {
                            doc = handle.BsUX(ReaderApplication.openParcelFd(reader.tempUri));
                        }
                        if (doc != null) {
                            int pageCount = handle.Vk8L(doc);
                            boolean cacheHit = false;
                            for (int i = 0; i < pageCount; i++) {
                                CacheEntry entry = new CacheEntry();
                                entry.fileId = i;
                                pageList.add(entry);
                            }
                            pageHeights = handle.HQLj(doc);
                            // An empty list becomes null, so it is handled the same as no list.
                            if (pageHeights != null && pageHeights.size() == 0) {
                                pageHeights = null;
                            }
                            long docId2 = reader.getDocumentId();
                            // When saveIfInvalid returns true, the size measuring and saveEntries
                            // are skipped.
                            if (docId2 > 0 && CacheEntry.saveIfInvalid(host, docId2, pageList)) {
                                cacheHit = true;
                            }
                            if (!cacheHit) {
                                try {
                                    // measuring stops at the first page without a usable size
                                    for(int j = 0; j < pageCount; ++j) {
                                        Size pageSize = handle.BaGg(doc, j);
                                        // Pages after the first unusable size keep the width and
                                        // height of a freshly created CacheEntry.
                                        if (pageSize == null || pageSize.getWidth() <= 0 || pageSize.getHeight() <= 0) {
                                            break;
                                        }
                                        CacheEntry entry2 = (CacheEntry) pageList.get(j);
                                        entry2.fileId = j;
                                        entry2.width = pageSize.getWidth();
                                        entry2.height = pageSize.getHeight();
                                    }
                                } finally {
                                    handle.QPAI(doc);
                                }
                                if (docId2 > 0) {
                                    CacheEntry.saveEntries(host, docId2, pageList);
                                }
                            }
                            // scale every page to about ten million pixels, keeping its aspect ratio
                            for (int i3 = 0; i3 < pageList.size(); i3++) {
                                CacheEntry entry3 = (CacheEntry) pageList.get(i3);
                                double aspectRatio = ((double) entry3.width) / ((double) entry3.height);
                                // For example, a 600 x 800 page has ratio 0.75, which gives height
                                // (int) sqrt(1e7 / 0.75) = 3651 and width (int)(3651 * 0.75) =
                                // 2738, about 10.0 million pixels.
                                entry3.height = (int) Math.sqrt(1.0E7d / aspectRatio);
                                entry3.width = (int) (((double) entry3.height) * aspectRatio);
                            }
                            result = 1;
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                mainHandler.obtainMessage(result, this).sendToTarget();
            }
        }

        @Override
        public void handleMessage2(Message msg) {
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (reader != null) {
                ReaderActivity host = reader.getHost();
                int code = msg.what;
                // Codes 2 and 3 update progress and return, keeping the task in use. Code 1 with a
                // host shows the pages. All other cases fall through to clear the fields and
                // return the task to its pool.
                if (code != 1) {
                    if (code == 2) {
                        showProgress(host, 0, msg.arg1);
                        return;
                    } else if (code == 3) {
                        showProgress(host, msg.arg1, msg.arg2);
                        return;
                    }
                } else if (host != null) {
                    host.progressBar.setVisibility(8);
                    host.statusText.setVisibility(8);
                    reader.isLoading = false;
                    // The session id passed here is PdfDocumentStream.STATE_OPEN, not a value read
                    // from the document.
                    reader.setPages(pageList, Bookmark.convertList(pageHeights), PdfDocumentStream.STATE_OPEN, cacheEntry);
                }
            }
            readerRef.clear();
            readerRef = null;
            cacheEntry = null;
            pageList = null;
            pageHeights = null;
            getPendingDecodes(PageLoader.this).offer(this);
        }

        public void setReader(AbstractPageReader reader) {
            readerRef = new WeakReference(reader);
        }

        private PageSizeTask() {
            cacheEntry = null;
        }
    }
}
