package app.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.filename.DocumentFileUtils;
import app.image.ImageFrame;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.FolderHelper;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.SettingsFragment;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base for loaders that run reusable task objects on the executors and post their results back
 * through mainHandler, where each task's handleMessage2 runs.
 */
public abstract class PageLoader {
    /**
     * Pool size is the core count clamped to 4..8; 2 cores give 4 threads, 6 give 6 and 12 give 8.
     */
    private static final int threadCount = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));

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
    private final Queue cacheQueue;
    private final Queue decodeResults;
    private final Queue downloadPool;
    private final Queue dbRemovePool;
    private final Queue freeMergeTasks;
    private final Queue deletePool;
    private final Queue pendingCloses;
    private final Queue folderTaskPool;
    private final Queue closeAll;
    protected final Handler mainHandler;
    private final ScheduledThreadPoolExecutor scheduler;

    public abstract boolean decodeImage(Uri uri, int width, int height, ResultCallback callback);
    public interface ItemCallback {
        void onItemResult(ImageFrame frame, int position, boolean flag);
        ComicDatabase.BrowsableItem getItem();
    }
    protected interface ResultCallback {
        void onPageReady(ImageFrame frame, int position);
    }
    public interface ListCallback {
        void onListLoaded(List items, boolean accessDenied);
    }
    // Pool queue that silently drops offers once it holds its capacity.
    protected static class BoundedQueue extends LinkedBlockingQueue {
        private int capacity;

        BoundedQueue(int i) {
            super();
            this.capacity = i;
        }

        @Override
        public boolean offer(Object obj) {
            // The size check and the offer are two separate steps, so concurrent offers can each
            // pass the check; the capacity is a soft limit.
            if (this.size() < this.capacity) {
                return super.offer(obj);
            }
            return false;
        }

        BoundedQueue() {
            // A pool built with no argument keeps at most 30 idle tasks.
            this(30);
        }
    }
    /**
     * Messages built by these tasks carry the task itself as obj, and handleMessage2 is the hook
     * for them; it does nothing by default.
     */
    public abstract class MessageTask implements Runnable {

        public void handleMessage2(Message msg) {}
    }
    public class CacheRemoveTask extends MessageTask {
        private Uri uri;
        private long id;

        public void setTarget(Uri uri, long id) {
            this.id = id;
            this.uri = uri;
        }

        @Override
        public void run() {
            MainApplication app = (MainApplication) ReaderApplication.getInstance();
            ComicDatabase.getInstance(app).clearLocal(app, uri, id);
            // Fields are cleared before the task goes back to its pool, so an idle pooled task
            // holds no Uri.
            this.uri = null;
            this.id = 0;
            PageLoader.getPendingReloads(PageLoader.this).offer(this);
        }
    }
    public class PositionSaveTask extends MessageTask {
        long docId;
        Uri uri;

        public void init(long docId, Uri uri) {
            this.docId = docId;
            this.uri = uri;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicLocal(docId, uri);
            // Cleared before pooling, the same way as CacheRemoveTask.
            this.docId = 0;
            this.uri = null;
            PageLoader.getPendingCloses(PageLoader.this).offer(this);
        }
    }
    private class DownloadNotifier extends MessageTask {
        private long lastNotifyTime = 0;
        private MainApplication application = null;
        private NotificationManagerCompat notificationManager = null;
        private NotificationCompat.Builder progressBuilder = null;
        private String resolvedName = null;

        /**
         * Throttles updates to one per second unless force is set; lastNotifyTime advances even
         * when notifications are disabled, so the main-thread progress message is throttled as
         * well.
         */
        private void updateProgress(final ComicDatabase.Comic comic, boolean force, int progress) {
            long now = System.currentTimeMillis();
            if (!force && (now - this.lastNotifyTime) <= 1000) {
                return;
            }

            if (this.notificationManager.areNotificationsEnabled()) {
                int pending = ReaderApplication.getStorageHelper().pendingCount();
                String extra;
                // Builds a suffix such as "1 file left" or "3 files left"; with nothing pending
                // there is no suffix.
                if (pending > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Integer.toString(pending));
                    sb.append(" file");
                    if (pending > 1) {
                        sb.append("s");
                    }
                    extra = sb.toString() + " left";
                } else {
                    extra = null;
                }

                // A positive progress shows a determinate bar, and 42 with 3 pending gives the
                // text "42% -3 files left". A progress of zero shows the start text with a 0/0
                // bar.
                if (progress > 0) {
                    this.progressBuilder.HQLj(null);
                    this.progressBuilder.setProgress(100, progress, false);
                    extra = String.valueOf(progress) + "%" + (extra != null ? (" -" + extra) : "");
                } else {
                    this.progressBuilder.HQLj("Download is started.");
                    this.progressBuilder.setProgress(0, 0, false);
                }

                this.progressBuilder.Fi0V(extra);
                // A fixed notification id makes every update replace the same notification, and
                // the same id cancels it once the queue is drained.
                notificationManager.notify(6251456, this.progressBuilder.build());
            }

            Message msg = PageLoader.this.mainHandler.obtainMessage(2, this);
            msg.arg1 = progress;
            msg.getData().putLong("id", comic.id);
            msg.sendToTarget();
            this.lastNotifyTime = now;
        }

        @Override
        public void handleMessage2(Message msg) {
            // Message codes: 0 the queue is drained, 1 a file is finished, 2 progress, 3 a
            // download failed or was stopped.
            switch (msg.what) {
                case 0:
                    ReaderApplication.getStorageHelper().scheduleNext();
                    break;
                case 1: {
                    Bundle bundle = msg.getData();
                    ReaderApplication.getStorageHelper().notifyFinished(bundle.getLong("id"), (Uri) bundle.getParcelable("path"));
                    break;
                }
                case 2:
                    ReaderApplication.getStorageHelper().notifyProgress(msg.getData().getLong("id"), msg.arg1);
                    break;
                case 3:
                    ReaderApplication.getStorageHelper().notifyCancelled(msg.getData().getLong("id"));
                    break;
            }
        }

        /**
         * Drains the storage helper's queue on this worker thread. Each comic is copied to a temp
         * file first and then to its resolved destination.
         */
        @Override
        public void run() {
            application = (MainApplication) ReaderApplication.getInstance();
            File temp = application.getTempDir();
            this.notificationManager = NotificationManagerCompat.from(this.application);
            this.progressBuilder = new NotificationCompat.Builder(this.application, ReaderApplication.ensureChannelId(this.application));
            this.lastNotifyTime = 0;

            // The cancel broadcast only marks the helper as stalled; the copy callbacks below see
            // that flag and return false, which stops the running copy.
            BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ReaderApplication.getStorageHelper().stall();
                }
            };

            int sdk = Build.VERSION.SDK_INT;
            // The overload that takes a flags argument exists only from API 26.
            if (sdk >= 26) {
                this.application.registerReceiver(cancelReceiver, new IntentFilter("cdisplayex.download.cancel"), 4);
            } else {
                this.application.registerReceiver(cancelReceiver, new IntentFilter("cdisplayex.download.cancel"));
            }

            progressBuilder.lXLm(true).ueSg(1).setSmallIcon(android.R.drawable.stat_sys_download);

            Intent cancelIntent = new Intent("cdisplayex.download.cancel");
            // API 31 and above take a different PendingIntent flag value than older releases.
            int pendingFlags = sdk >= 31 ? 201326592 : 134217728;
            PendingIntent cancelPending = PendingIntent.getBroadcast(this.application, 1, cancelIntent, pendingFlags);
            progressBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, this.application.getResources().getString(2131951674), cancelPending);

            // The loop ends only when dequeue returns null.
            while (true) {
                ComicDatabase.Comic comic = ReaderApplication.getStorageHelper().dequeue();
                if (comic == null) {
                    break;
                }

                final ComicDatabase.Comic current = comic;
                this.updateProgress(current, true, 0);

                // A random UUID name keeps each download's temp file distinct inside the shared
                // temp directory.
                String name = UUID.randomUUID().toString() + ".tmp";
                Uri tempUri = DocumentFileUtils.toUri(new File(temp, name));
                Uri source = current.source.getSourceUri();
                this.progressBuilder.BsUX(current.getTitle());

                final boolean success = SourceRouter.isImageReadable(source, tempUri, new UiUtils.CopyCallback() {
                    @Override
                    public boolean onProgress(long done, long total) {
                        boolean stalled = ReaderApplication.getStorageHelper().isStalled();
                        if (!stalled) {
                            // Percent is done*100/total; 512 of 2048 bytes gives 25.
                            notifyProgress(DownloadNotifier.this, current, false, (int) ((done * 100) / total));
                        }
                        return !stalled;
                    }

                    @Override
                    public boolean checkLength(long len) {
                        boolean stalled = ReaderApplication.getStorageHelper().isStalled();
                        if (!stalled) {
                            notifyProgress(DownloadNotifier.this, current, true, 0);
                        }
                        return !stalled;
                    }

                    @Override
                    public void onError(String msg) {
                        // The string passed to onError is kept as resolvedName, and it becomes the
                        // destination name at the resolveDocumentUri call.
                        setResolvedName(DownloadNotifier.this, msg);
                    }
                });

                if (success) {
                    // Only a successful copy to a resolved destination reaches the "finished"
                    // path; continue skips the failure message and the temp-file delete below.
                    Uri destUri = this.application.resolveDocumentUri(current.source.getSourceUri(), this.resolvedName);
                    if (destUri != null && DocumentFileUtils.copy(this.application, tempUri, destUri)) {
                        // Records the new file location in the database on renderExecutor before
                        // the main thread hears of it.
                        PageLoader.this.notifyFileReady(current.id, destUri);
                        Message doneMsg = PageLoader.this.mainHandler.obtainMessage(1, this);
                        doneMsg.getData().putLong("id", current.id);
                        doneMsg.getData().putParcelable("path", destUri);
                        doneMsg.sendToTarget();
                        continue;
                    }
                }

                // Reached when the copy fails or is stalled, when no destination resolves, or when
                // the final copy fails. The temp file is then deleted.
                Message errMsg = PageLoader.this.mainHandler.obtainMessage(3, this);
                errMsg.getData().putLong("id", current.id);
                errMsg.sendToTarget();
                DocumentFileUtils.delete(this.application, tempUri);
            }

            // After the queue drains, all per-run state is released so the idle task holds no
            // Context, notification objects or receiver.
            if (this.notificationManager.areNotificationsEnabled()) {
                this.notificationManager.cancel(6251456);
            }
            this.application.unregisterReceiver(cancelReceiver);
            PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
            this.application = null;
            this.notificationManager = null;
            this.progressBuilder = null;
            this.resolvedName = null;
        }

        /**
         * Static bridges let the anonymous CopyCallback reach the private state of this notifier.
         */
        static void notifyProgress(DownloadNotifier notifier, ComicDatabase.Comic comic, boolean force, int progress) {
            notifier.updateProgress(comic, force, progress);
        }

        static void setResolvedName(DownloadNotifier notifier, String name) {
            notifier.resolvedName = name;
        }
    }
    private class QueryTask extends MessageTask {
        private Uri uri;
        private String query;
        private boolean selectFiles;
        private int batchSize;
        private boolean preserveOrder;
        private boolean renameFiles;
        private boolean recursive;
        private boolean limitSize;
        private boolean randomize;
        private boolean includeHidden;
        private boolean overwrite;
        private WeakReference callbackRef;
        private List results;

        @Override
        public void handleMessage2(Message msg) {
            // The callback is held weakly, so a caller that has gone away gets no result; the task
            // is still reset and pooled.
            ListCallback callback = (ListCallback) callbackRef.get();
            if (callback != null) {
                switch (msg.what) {
                    case 0:
                        callback.onListLoaded(results, false);
                        break;
                    case 1:
                        callback.onListLoaded(null, false);
                        break;
                    case 2:
                        callback.onListLoaded(results, true);
                        break;
                }
            }
            // Only some fields are reset here; the rest are overwritten by the next configure
            // call.
            uri = null;
            query = null;
            callbackRef.clear();
            callbackRef = null;
            results = null;
            limitSize = false;
            recursive = false;
            PageLoader.getFreeRenderTasks(PageLoader.this).offer(this);
        }

        public void configure(Uri uri, String query, boolean selectFiles, int batchSize, boolean preserveOrder, boolean renameFiles, boolean recursive, boolean limitSize, boolean randomize, boolean includeHidden, boolean overwrite, ListCallback handler) {
            this.uri = uri;
            this.query = query;
            this.selectFiles = selectFiles;
            this.batchSize = batchSize;
            this.preserveOrder = preserveOrder;
            this.renameFiles = renameFiles;
            this.recursive = recursive;
            this.limitSize = limitSize;
            this.randomize = randomize;
            this.includeHidden = includeHidden;
            this.overwrite = overwrite;
            this.callbackRef = new WeakReference<>(handler);
            this.results = null;
        }

        /**
         * The result starts as "failed", so an IOException or any other Throwable reports 1, and
         * only IOException shows a toast. A SecurityException reports 2, with the fallback list
         * when the location supports it, otherwise with null results.
         */
        @Override
        public void run() {
            // 0: loaded, 1: failed, 2: access denied
            int result = 1;
            try {
                ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
                Uri target = uri;
                this.results = db.queryFolder(target, selectFiles, batchSize, preserveOrder, renameFiles, limitSize, randomize, includeHidden, overwrite, true,
                        SourceRouter.buildQuery(target, query));
                result = 0;
            } catch (SecurityException ex) {
                if (FolderHelper.supportsFallback(uri)) {
                    this.results = ComicDatabase.getInstance(ReaderApplication.getInstance()).queryFolderFallback(uri, true, batchSize, randomize);
                }
                result = 2;
            } catch (IOException ex) {
                ReaderApplication.showToastRes(2131951686);
            } catch (Throwable tx) {}

            List loaded = this.results;
            // Directory details load here on the worker thread, before the list is posted, and
            // only when recursive is set.
            if (loaded != null && recursive) {
                for (ComicDatabase.Comic item : (List<ComicDatabase.Comic>) loaded) {
                    if (item.isDirectory()) {
                        FolderHelper.loadFolderDetails(item);
                    }
                }
            }
            PageLoader.this.mainHandler.obtainMessage(result, this).sendToTarget();
        }
    }
    private class ItemTask extends AbstractTask {
        @Override
        void recycle() {
            PageLoader.getFileTaskPool(PageLoader.this).offer(this);
        }

        void deliverResult(ItemCallback callback, ImageFrame frame, boolean flag) {
            if (callback != null) {
                callback.onItemResult(frame, position, flag);
            }
            // A decoded frame is cached under the item's Uri string. A null frame records the Uri
            // in missingFrames instead.
            if (frame != null) {
                ReaderApplication.getInstance().cacheFrame(item.getUri3().toString(), frame);
                return;
            }
            ReaderApplication.getInstance().missingFrames.add(item.getUri3().toString());
        }

        @Override
        void deliver(Object callback, ImageFrame frame, boolean flag) {
            deliverResult((ItemCallback) callback, frame, flag);
        }

        /**
         * Returns null when the callback has been collected or now shows a different item. This
         * keeps a late result out of a view that was reused for another Uri.
         */
        @Override
        ItemCallback getCallback() {
            Reference ref = this.callbackRef;
            if (ref != null) {
                ItemCallback callback = (ItemCallback) ref.get();
                if (callback != null && item.getUri3().equals(callback.getItem().getItemUri())) {
                    return callback;
                }
            }
            return null;
        }
    }

    public void enqueueItem(String str, ComicDatabase.Comic item, ItemCallback callback, int n, int max) {
        AbstractTask task = (ItemTask) freeRenderTasks.poll();
        if (task == null) {
            task = new ItemTask();
        }
        task.setRequest(str, item, callback, n, max);
        // Known schemes go to ioExecutor; every other Uri is handled on renderExecutor.
        if (SourceRouter.isKnownScheme2(item.getUri3())) {
            ioExecutor.execute(task);
        } else {
            renderExecutor.execute(task);
        }
    }

    public void enqueueFileOperation(Uri uri, String query, boolean selectFiles, int batchSize, boolean preserveOrder, boolean renameFiles, boolean recursive, boolean limitSize, boolean randomize, boolean includeHidden, boolean overwrite, ListCallback handler) {
        QueryTask task = (QueryTask) bitmapTaskPool.poll();
        if (task == null) {
            task = new QueryTask();
        }
        task.configure(uri, query, selectFiles, batchSize, preserveOrder, renameFiles, recursive, limitSize, randomize, includeHidden, overwrite, handler);
        decodeExecutor.execute(task);
    }

    public void enqueueFile(File file) {
        scheduleFileSave(DocumentFileUtils.toUri(file));
    }

    public void enqueueSettings(SettingsFragment.FolderAdapter adapter, long updateId, boolean flag) {
        ResultTask task = (ResultTask) closeAll.poll();
        if (task == null) {
            task = new ResultTask();
        }
        task.setResult(adapter, updateId, flag);
        decodeExecutor.execute(task);
    }

    public void dispatchDownload(BrowserActivity browser, ComicDatabase.Comic item) {
        // ComicTask sources get a CoverTask on ioExecutor. Anything else clears all caches and
        // opens the reader directly.
        if (item.source instanceof ComicDatabase.ComicTask) {
            ioExecutor.execute(new CoverTask(browser, item));
        } else {
            ReaderApplication.getInstance().evictAllCaches();

            final Uri dataUri = item.getDataUri();
            final Uri sourceUri = item.source.getSourceUri();
            ReaderActivity.startReader(browser, item.id, sourceUri, dataUri, item.getTitle());
        }
    }

    public void notifyFileReady(long taskId, Uri fileUri) {
        // Called from the download thread; the save runs on renderExecutor, so it does not block
        // the download loop.
        PositionSaveTask task = (PositionSaveTask) pendingCloses.poll();
        if (task == null) {
            task = new PositionSaveTask();
        }
        task.init(taskId, fileUri);
        renderExecutor.execute(task);
    }

    public void enqueueScan(Uri uri) {
        // Scan tasks are created fresh on every call rather than taken from a pool.
        OpenFileTask task = new OpenFileTask();
        task.setUri(uri);
        ioExecutor.execute(task);
    }
}
