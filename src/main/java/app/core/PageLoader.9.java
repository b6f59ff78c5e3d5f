package app.core;

import galnetia.DirEntry;
import galnetia.ReadRequest;
import galnetia.WriteRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.filename.FileNameParser;
import app.image.ImageFrame;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.NetworkFile;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.StorageProvider;
import com.galdenor.cdisplay.image.ImageUtils;
import com.galdenor.cdisplay.image.Smb2File;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import jcifs.smb.SmbException;

public abstract class PageLoader {
    /**
     * Thread count is the processor count clamped to 4..8; for example 2 cores give 4, 6 cores
     * give 6 and 12 cores give 8.
     */
    private static final int threadCount = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));

    protected final ThreadPoolExecutor decodeExecutor;
    protected final ThreadPoolExecutor renderExecutor;
    protected final ThreadPoolExecutor ioExecutor;
    private final Queue idleTasks;
    private final Queue spareTasks;
    private final Queue readyTasks;
    private final Queue reusableTasks;
    private final Queue waitingTasks;
    private final Queue parkedTasks;
    private final Queue standbyTasks;
    private final Queue recycledTasks;
    private final Queue freeTasks;
    private final Queue cachedTasks;
    private final Queue heldTasks;
    private final Queue storedTasks;
    private final Queue keptTasks;
    private final Queue pooledTasks;
    private final Queue unusedTasks;
    protected final Handler mainHandler;
    private final ScheduledThreadPoolExecutor scheduledExecutor;

    // Rejects new elements once the queue holds its capacity.
    protected static class BoundedQueue extends LinkedBlockingQueue {
        private int capacity;

        BoundedQueue(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public boolean offer(Object o) {
            if (size() < capacity) {
                return super.offer(o);
            }
            return false;
        }

        BoundedQueue() {
            this(30);
        }
    }

    public interface ListCallback {
        void onListLoaded(List entries, boolean hasDelete);
    }

    protected interface ResultCallback {
        void onPageReady(ImageFrame frame, int searchId);
    }

    public abstract class MessageTask implements Runnable {
        public void handleMessage2(Message msg) {
        }
    }

    private class EntryUpdateTask extends MessageTask {
        int entryId;

        public void setEntryId(int entryId) {
            this.entryId = entryId;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).updateEntry(entryId);
        }

        private EntryUpdateTask() {
            super();
        }
    }

    private class ProgressLoadTask extends MessageTask {
        private Uri uri;
        private Uri target;
        private WeakReference viewRef;
        private String title = null;

        private void showProgress(ReaderActivity activity, int fraction) {
            if (activity == null) {
                return;
            }
            ProgressBar progressBar = activity.progressBar;
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(1000);
            TextView statusText = activity.statusText;
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.text_cleaning);
            progressBar.setProgress(fraction);
        }

        public void setRequest(Uri source, Uri dest, AbstractPageReader view) {
            view.isLoading = true;
            this.uri = source;
            this.viewRef = new WeakReference(view);
            this.target = dest;
        }

        @Override
        public void handleMessage2(Message msg) {
            // The reader is held weakly so a pending copy does not keep it alive. If it is gone,
            // the task still resets and returns to the pool.
            AbstractPageReader view = (AbstractPageReader) this.viewRef.get();
            if (view != null) {
                ReaderActivity activity = view.getHost();
                switch (msg.what) {
                    // Only what 1 (copy succeeded) opens the target; what 0 and a missing activity
                    // fall through to the reset below.
                    case 1:
                        if (activity != null) {
                            activity.progressBar.setVisibility(View.GONE);
                            activity.statusText.setVisibility(View.GONE);
                            // The old cover is deleted before the copied file is opened.
                            SourceRouter.deleteCover(view.getDocumentId(), this.uri);
                            view.open(this.target, this.title);
                            break;
                        }
                        break;
                    // Progress updates keep the task in use; only a final result recycles it.
                    case 2:
                        showProgress(activity, 0);
                        return;
                    case 3:
                        showProgress(activity, msg.arg1);
                        return;
                }
            }
            // References are cleared before pooling so a parked task holds no reader or URIs.
            this.viewRef.clear();
            this.viewRef = null;
            this.uri = null;
            this.target = null;
            this.title = null;
            getCleanPool(PageLoader.this).offer(this);
        }

        @Override
        public void run() {
            boolean success = false;
            final AbstractPageReader view = (AbstractPageReader) this.viewRef.get();
            if (view != null) {
                try {
                    // Content URIs are copied directly without progress callbacks; every other
                    // scheme goes through SourceRouter, which reports progress.
                    if ("content".equals(this.uri.getScheme())) {
                        if (ImageUtils.copyUriToFile(ReaderApplication.getInstance(), this.uri, 0L, this.target, null) != null) {
                            success = true;
                        }
                    } else {
                        success = SourceRouter.isImageReadable(this.uri, this.target, new ImageUtils.CopyCallback() {
                            @Override
                            public boolean checkLength(long length) {
                                // Once the reader's document id is 0, this returns false and no
                                // progress message is posted.
                                if (view.getDocumentId() == 0L) {
                                    return false;
                                }
                                PageLoader.this.mainHandler.obtainMessage(2, ProgressLoadTask.this).sendToTarget();
                                return true;
                            }

                            @Override
                            public boolean onProgress(long written, long total) {
                                if (view.getDocumentId() == 0L) {
                                    return false;
                                }
                                // Progress is scaled to 0..1000 to match setMax(1000), and
                                // multiplied as a long before dividing: 250 of 1000 bytes gives
                                // 250, 1 of 3 gives 333.
                                PageLoader.this.mainHandler.obtainMessage(3, (int) ((1000L * written) / total), 0, ProgressLoadTask.this).sendToTarget();
                                return true;
                            }

                            @Override
                            public void onError(String reason) {
                                // The error text becomes the title passed to view.open on the
                                // success path.
                                title = reason;
                            }
                        });
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            PageLoader.this.mainHandler.obtainMessage(success ? 1 : 0, this).sendToTarget();
        }

        private ProgressLoadTask() {
            super();
        }
    }

    /**
     * Caches the last selected entry and the last prepared name and index, so repeated calls with
     * the same arguments skip the underlying request.
     */
    private class CachedWriteRequest extends WriteRequest {
        private int lastIndex;
        private String lastName;
        private String lastPath;
        private String lastQuery;

        CachedWriteRequest(String format) {
            super(format);
        }

        @Override
        public void reset() throws IOException {
            // Caches are cleared before the base reset, so the next select or prepare always
            // reaches the base request; lastIndex -1 matches no real index.
            this.lastName = null;
            this.lastIndex = -1;
            this.lastPath = null;
            this.lastQuery = null;
            super.reset();
        }

        @Override
        public int writeEntry(String name, String alias) throws IOException {
            return super.writeEntry(name, PageLoader.resolveEntryName(PageLoader.this, this, alias));
        }

        @Override
        public boolean selectEntry(String path, String entry) throws IOException {
            // Entry matches when both are equal strings or both are null. Path must not be null
            // here.
            if (path.equals(this.lastPath) && ((entry != null && entry.equals(this.lastQuery)) || ((this.lastQuery != null && this.lastQuery.equals(entry)) || (this.lastQuery == null && entry == null)))) {
                return true;
            }
            // Only one entry stays selected, so the previous one is closed before switching.
            if (this.lastPath != null) {
                super.closeEntry();
            }
            this.lastPath = path;
            this.lastQuery = entry;
            return super.selectEntry(path, entry);
        }

        @Override
        public boolean closeEntry() throws IOException {
            // Closing with nothing selected is a no-op returning false and does not reach the base
            // request.
            if (this.lastPath != null) {
                this.lastPath = null;
                this.lastQuery = null;
                return super.closeEntry();
            }
            return false;
        }

        @Override
        public void prepare(String name, int index) throws IOException {
            // Prepare is skipped only while the request is still open with the same name and
            // index.
            if (isOpen() && name.equals(this.lastName) && this.lastIndex == index) {
                return;
            }
            this.lastName = name;
            this.lastIndex = index;
            super.prepare(name, index);
        }
    }

    /**
     * Read-side counterpart of CachedWriteRequest, with the same caching rules for select, close
     * and prepare.
     */
    private class CachedSession extends ReadRequest {
        private String lastPath;
        private String lastQuery;
        private int lastIndex;
        private String lastName;

        @Override
        public void reset() throws IOException {
            this.lastName = null;
            this.lastIndex = -1;
            this.lastPath = null;
            this.lastQuery = null;
            super.reset();
        }

        @Override
        public int writeEntry(String name, String alias) throws IOException {
            return super.writeEntry(name, PageLoader.resolveEntryName(PageLoader.this, this, alias));
        }

        @Override
        public boolean selectEntry(String path, String entry) throws IOException {
            if (path.equals(this.lastPath) && ((entry != null && entry.equals(this.lastQuery)) || ((this.lastQuery != null && this.lastQuery.equals(entry)) || (this.lastQuery == null && entry == null)))) {
                return true;
            }
            if (this.lastPath != null) {
                super.closeEntry();
            }
            this.lastPath = path;
            this.lastQuery = entry;
            return super.selectEntry(path, entry);
        }

        @Override
        public boolean closeEntry() throws IOException {
            if (this.lastPath != null) {
                this.lastPath = null;
                this.lastQuery = null;
                return super.closeEntry();
            }
            return false;
        }

        @Override
        public void prepare(String name, int index) throws IOException {
            if (isOpen() && name.equals(this.lastName) && this.lastIndex == index) {
                return;
            }
            this.lastName = name;
            this.lastIndex = index;
            super.prepare(name, index);
        }
    }

    private class OpenFileTask extends MessageTask {
        private Uri uri = null;

        void setUri(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                // Mode 0 uses Smb2File when it reports the file exists and otherwise falls back to
                // NetworkFile. Mode 1 uses only NetworkFile and mode 2 only Smb2File; any other
                // value does nothing.
                switch (AppSettings.getSmbMode(ReaderApplication.getInstance())) {
                    case 0:
                        if (Smb2File.checkExists(this.uri)) {
                            new Smb2File(this.uri, false).prefetch();
                            break;
                        } else {
                            NetworkFile.toSmbUrl(this.uri).refresh();
                            break;
                        }
                    case 1:
                        NetworkFile.toSmbUrl(this.uri).refresh();
                        break;
                    case 2:
                        new Smb2File(this.uri, false).prefetch();
                        break;
                }
            } catch (SmbException | MalformedURLException th) {
                th.printStackTrace();
            } finally {
                // The URI is cleared even when the refresh fails.
                this.uri = null;
            }
        }

        private OpenFileTask() {
            super();
        }
    }

    private class DirectoryWalkTask extends MessageTask {
        private Uri uri;
        private boolean recursive;

        private DirectoryWalkTask() {
            this.uri = null;
            this.recursive = false;
        }

        /**
         * Listing path example: trigger "/a" with base "" lists "/a"; with base "b" it lists
         * "/a/b". A recursive call passes that path as the new trigger, so "c" under it lists
         * "/a/b/c".
         */
        private void walk(ReadRequest conn, String triggerUri, String basePath) throws IOException {
            String relativePath = triggerUri;
            if (!basePath.equals("")) {
                relativePath = triggerUri + "/" + basePath;
            }
            DirEntry[] children = conn.listChildren(relativePath);
            if (children != null && children.length > 0) {
                for (DirEntry child : children) {
                    String name = child.getName();
                    // Skipping "." and ".." keeps the walk from revisiting the same or parent
                    // directory.
                    if (!name.equals(".") && !name.equals("..")) {
                        String path = triggerUri + "/" + basePath + "/" + name;
                        if (basePath.equals("")) {
                            path = triggerUri + "/" + name;
                        }
                        if (child.isDirectory()) {
                            walk(conn, relativePath, name);
                        } else {
                            conn.addFile(path);
                        }
                    }
                }
                // endDirectory runs after all children, so nested directories end before their
                // parent. An empty or null listing gets no endDirectory call.
                conn.endDirectory(relativePath);
            }
        }

        void setUri(Uri uri, boolean recursive) {
            this.uri = uri;
            this.recursive = recursive;
        }

        @Override
        public void run() {
            try {
                // The connection is released in the finally below even when the walk throws.
                ReadRequest conn = PageLoader.this.openConnection(this.uri);
                try {
                    if (this.recursive) {
                        walk(conn, this.uri.getPath(), "");
                    } else {
                        conn.addFile(this.uri.getPath());
                    }
                } finally {
                    PageLoader.this.releaseConnection(conn);
                }
            } catch (IOException th) {
                th.printStackTrace();
            } finally {
                this.uri = null;
            }
        }
    }

    private class PageUpdateTask extends MessageTask {
        int pageIndex;
        long bookId;
        Uri uri;
        SparseBooleanArray selectedPages;
        int totalPages;
        int currentPage;
        int scale;
        int offset;

        private PageUpdateTask() {
            super();
        }

        public void setup(long bookId, Uri uri, int pageIndex, int totalPages, int offset, int scale, int pageCount, SparseBooleanArray selectedPages) {
            this.bookId = bookId;
            this.uri = uri;
            this.currentPage = pageIndex;
            this.totalPages = totalPages;
            this.offset = offset;
            this.pageIndex = scale;
            this.scale = pageCount;
            // The selection is copied so later changes by the caller do not reach the saved state;
            // null stays null.
            this.selectedPages = selectedPages == null ? selectedPages : selectedPages.clone();
        }

        @Override
        public void run() {
            ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
            database.updateComicPageState(this.bookId, this.totalPages, this.offset, this.pageIndex, this.scale, this.selectedPages);
            StorageProvider task = SourceRouter.createFolderSource(this.uri, false);
            // Reaching the last index (page 9 of 10) sets status 2. Otherwise the last page and
            // status are written only when they differ from the stored page.
            if (this.currentPage + 1 == this.totalPages) {
                database.setComicStatus(this.bookId, 2);
                if (task instanceof ComicDatabase.ComicTask) {
                    ((ComicDatabase.ComicTask) task).handleError(2, -1, this.totalPages);
                }
            } else if (database.getLastPage(this.bookId) != this.currentPage) {
                database.setLastPageAndStatus(this.bookId, this.currentPage);
                if (task instanceof ComicDatabase.ComicTask) {
                    ((ComicDatabase.ComicTask) task).handleError(1, this.currentPage, this.totalPages);
                }
            }
            // References are dropped before the task goes back to its pool.
            this.uri = null;
            this.selectedPages = null;
            PageLoader.getPendingSaves(PageLoader.this).offer(this);
        }
    }

    private class ClearTask extends MessageTask {
        long id;

        private ClearTask() {
            super();
        }

        public void setId(long id) {
            this.id = id;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).clearPaths(this.id);
            // The id is reset to 0 before pooling so a reused task starts clean.
            this.id = 0L;
            PageLoader.getPendingReleases(PageLoader.this).offer(this);
        }
    }

    public class ComicUriTask extends MessageTask {
        long bookId;
        Uri uri;

        public ComicUriTask() {
            super();
        }

        public void setup(long bookId, Uri uri) {
            this.bookId = bookId;
            this.uri = uri;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicUri(this.bookId, this.uri);
            // Fields are cleared before pooling so the pool holds no URI.
            this.bookId = 0L;
            this.uri = null;
            PageLoader.getComicUriTaskPool(PageLoader.this).offer(this);
        }
    }

    public class ComicRefreshTask extends MessageTask {
        private Uri uri;
        private long bookId;

        public ComicRefreshTask() {
            super();
        }

        public void setup(Uri uri, long bookId) {
            this.bookId = bookId;
            this.uri = uri;
        }

        @Override
        public void run() {
            MainApplication application = (MainApplication) ReaderApplication.getInstance();
            ComicDatabase.getInstance(application).refreshComic(application, this.uri, this.bookId);
            // Fields are cleared before pooling so the pool holds no URI.
            this.uri = null;
            this.bookId = 0L;
            PageLoader.getComicRefreshTaskPool(PageLoader.this).offer(this);
        }
    }

    private class DownloadTask extends AbstractTask {
        private boolean keepAlive;
        private String sourceName;
        private Uri sourceUri;

        void deliver(AbstractPageReader reader, ImageFrame frame, boolean scale) {
            if (reader != null) {
                reader.setSearchResult(frame, this.sourceName);
            }
        }

        @Override
        void onFinished() {
        }

        @Override
        AbstractPageReader currentTarget() {
            AbstractPageReader reader = (AbstractPageReader) this.readerRef.get();
            // A reader counts as a target only while it reports itself render-ready for this
            // keepAlive value.
            if (reader != null && reader.isRenderReady(this.keepAlive)) {
                return reader;
            }
            return null;
        }

        @Override
        void dispatch(Object target, ImageFrame frame, boolean scale) {
            deliver((AbstractPageReader) target, frame, scale);
        }

        @Override
        public void run() {
            // With no target or no resolved entry, message 0 is posted with this task, and the
            // base run is skipped.
            if (currentTarget() != null) {
                ReaderApplication app = ReaderApplication.getInstance();
                ComicDatabase database = ComicDatabase.getInstance(app);
                if (AppSettings.isFindNextComicInFolder(app)) {
                    entry = database.resolve(app, this.sourceUri, this.keepAlive);
                } else {
                    entry = database.resolveEntry(app, this.sourceUri, this.keepAlive);
                }
                if (entry != null) {
                    // The parser is obtained and recycled around a single use to build the display
                    // name.
                    FileNameParser parser = FileNameParser.obtain();
                    parser.parseUri(entry.getUri3());
                    this.sourceName = parser.format(true);
                    parser.recycle();
                    super.run();
                    return;
                }
            }
            PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
        }

        private DownloadTask() {
            super();
        }
    }
}
