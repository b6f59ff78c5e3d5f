/*
 * Keeps library folders under FileObserver watch and mirrors file changes into ComicDatabase.
 * onStart loads the stored locations into records and starts a DirectoryObserver for each writable
 * folder. Each observer starts observers for its subfolders, and all of them are kept in one map
 * keyed by file path and shared through a reference count. Observer events, location changes,
 * reindex requests, removals, storage intents and rescan URIs all arrive as Messages and are
 * handled by handleMessage on this thread. So the two maps are only changed by this thread's own
 * calls.
 */
package app.telmetia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Message;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.StorageProvider;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.ReaderApplication;

import app.filename.DocumentFileUtils;
import app.filename.StorageVolumeReceiver;

public class MediaFileWatcher extends MessageThread {
    /**
     * Maps a file path to its DirectoryObserver. Each watched directory has one observer, shared
     * by every location that covers it.
     */
    private Map observers = new HashMap();
    /**
     * Maps a location id, cast to int, to the last ComicDatabase.Location seen for it.
     */
    private SparseArray records = new SparseArray();
    /**
     * Created in onStart and registered only after the initial scan. It forwards every intent it
     * receives as a code 4 message and is also passed to database loads.
     */
    private StorageVolumeReceiver receiver;

    MediaFileWatcher(FileWatchService owner) {
        super(owner);
    }

    /**
     * A folder with no resolvable file path gets no observer. If an observer already exists for
     * that path, acquire() raises its count and its registered children's counts instead of
     * opening a second FileObserver on the same directory.
     */
    public void startObserver(StorageProvider baseDocumentFile, int directoryCount, List volumes) {
        String filePath = TreeDocumentFile.getFilePath(getContext(), baseDocumentFile.getUri2(), volumes);
        if (filePath != null) {
            DirectoryObserver directoryObserver = (DirectoryObserver) this.observers.get(filePath);
            if (directoryObserver == null) {
                // The constructor scans the folder and may recursively start child observers, so
                // those are stored in the map before this one.
                DirectoryObserver directoryObserver2 = new DirectoryObserver(this, baseDocumentFile, filePath, directoryCount, volumes);
                this.observers.put(filePath, directoryObserver2);
                return;
            }
            DirectoryObserver.acquireObserver(directoryObserver);
        }
    }

    /**
     * Any failure while adding the file is reported to Crashlytics, with the path as a custom key,
     * and does not escape to the message loop.
     */
    private void insertEntry(StorageProvider baseDocumentFile) {
        ComicDatabase instance = ComicDatabase.getInstance(getContext());
        try {
            instance.addAndGetId(baseDocumentFile);
        } catch (Throwable e) {
                FirebaseCrashlytics instance2 = FirebaseCrashlytics.getInstance();
            if (baseDocumentFile != null) {
                instance2.setCustomKey("path", baseDocumentFile.getPath2());
            }
            instance2.recordException(e);
        }
    }

    /**
     * Same error handling as insertEntry, but clears the database paths that match the file's URI.
     */
    private void removeEntry(StorageProvider baseDocumentFile) {
        ComicDatabase instance = ComicDatabase.getInstance(getContext());
        try {
            instance.clearPathsByUri(baseDocumentFile.getUri2());
        } catch (Throwable e) {
                FirebaseCrashlytics instance2 = FirebaseCrashlytics.getInstance();
            if (baseDocumentFile != null) {
                instance2.setCustomKey("path", baseDocumentFile.getPath2());
            }
            instance2.recordException(e);
        }
    }

    /**
     * Static bridge that lets DirectoryObserver's constructor reach the private insertEntry.
     */
    static void insertFromObserver(MediaFileWatcher mediaFileWatcher, StorageProvider baseDocumentFile) {
        mediaFileWatcher.insertEntry(baseDocumentFile);
    }

    /**
     * Applies a new or changed location. For a known id the observer is swapped only when the URI
     * or writability changed: the old path is released, then a writable media-scheme URI is
     * watched, and anything else is reindexed. An unseen id is stored, then reindexed if it is
     * non-media or read-only, or watched if it is a folder.
     */
    private void updateRecord(ComicDatabase.Location location) {
        ComicDatabase.Location previous = (ComicDatabase.Location) this.records.get((int) location.id);
        List loadVolumes = StorageVolumeReceiver.loadVolumes(getContext());
        if (previous != null) {
            // The record is replaced before the comparison, so showResultMessage below indexes the
            // new location rather than the old one.
            this.records.put((int) location.id, location);
            if (!previous.uri.equals(location.uri) || previous.isWritable() != location.isWritable()) {
                stopObserverForUri(previous.uri, loadVolumes);
                if (UriHelper.isMediaScheme(location.uri) && location.isWritable()) {
                    startObserver(new TreeDocumentFile(location.uri), 1, loadVolumes);
                    return;
                }
                showResultMessage((int) location.id);
            }
        } else {
            this.records.append((int) location.id, location);
            if (!UriHelper.isMediaScheme(location.uri) || !location.isWritable()) {
                showResultMessage((int) location.id);
                return;
            }
            TreeDocumentFile treeDocumentFile = new TreeDocumentFile(location.uri);
            if (treeDocumentFile.isFolder()) {
                startObserver(treeDocumentFile, 1, loadVolumes);
            }
        }
    }

    /**
     * Unknown ids are ignored. Otherwise the location's observer is released, with database
     * notification, and the record is dropped.
     */
    private void removeRecord(int i) {
        ComicDatabase.Location location = (ComicDatabase.Location) this.records.get(i);
        if (location != null) {
            stopObserverForUri(location.uri, StorageVolumeReceiver.loadVolumes(getContext()));
            this.records.remove(i);
        }
    }

    private void handleStorageIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Uri data = intent.getData();
            if (data != null) {
                // The trailing slash keeps prefix matches on whole segments: "/storage/AB" becomes
                // "/storage/AB/", which does not match "/storage/ABC/x". UsbStorageReceiver's local
                // intents (DocumentFileUtils.toUri of a folder) already end with one.
                String path = data.getPath().endsWith("/") ? data.getPath() : data.getPath() + "/";
                // On mount, the volume root is reloaded into the database. Then every record under
                // the mount point that is a folder with no observer is watched again.
                if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                    File file = new File(path);
                    // A null media URI skips only the database reload; the re-watching loop below
                    // still runs.
                    Uri documentToMediaUri = TreeDocumentFile.toMediaUri(getContext(), DocumentFileUtils.toUri(file), null);
                    if (documentToMediaUri != null) {
                        ComicDatabase.getInstance(getContext()).loadComics(getContext(), this.receiver, documentToMediaUri);
                    }
                    List loadVolumes = StorageVolumeReceiver.loadVolumes(getContext());
                    for (int i = 0; i < this.records.size(); i++) {
                        ComicDatabase.Location location = (ComicDatabase.Location) this.records.valueAt(i);
                        String filePath = TreeDocumentFile.getFilePath(getContext(), location.uri, loadVolumes);
                        if (filePath != null && filePath.startsWith(path)) {
                            TreeDocumentFile treeDocumentFile = new TreeDocumentFile(location.uri);
                            if (((DirectoryObserver) this.observers.get(filePath)) == null && treeDocumentFile.isFolder()) {
                                startObserver(treeDocumentFile, 1, loadVolumes);
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.MEDIA_EJECT")) {
                    // On eject, each observer under the volume is stopped outright, ignoring
                    // refCount. The keys are copied to an array first because stop() removes
                    // entries from the map during the loop. The null check covers children already
                    // removed by their parent's stop.
                    for (Object obj : this.observers.keySet().toArray()) {
                        if (((String) obj).startsWith(path)) {
                            DirectoryObserver directoryObserver = (DirectoryObserver) this.observers.get(obj);
                            if (directoryObserver != null) {
                                DirectoryObserver.stopObserver(directoryObserver);
                            }
                        }
                    }
                }
            }
        }
    }

    // Escapes '%' and '#' so that Uri.parse keeps them inside the path segments.
    private static Uri.Builder appendEncodedPath(Uri.Builder builder, String path) {
        // Worked example: "issue #3.cbz" becomes "issue %233.cbz", and Uri.parse decodes it back
        // to the segment "issue #3.cbz" instead of cutting the name at a fragment. A name
        // containing '/' appends one segment per part.
        for (String segment : Uri.parse(path.replace("%", "%25").replace("#", "%23")).getPathSegments()) {
            builder.appendPath(segment);
        }
        return builder;
    }

    // Reduces an event mask to the single event type that is handled, in order of priority.
    private static int eventTypeOf(int event) {
        // Example: a mask of CREATE | MOVED_TO yields CREATE, because the checks run in this
        // order. A mask with none of the four bits, such as a modify event, yields 0.
        if ((event & FileObserver.CREATE) != 0)     return FileObserver.CREATE;
        if ((event & FileObserver.DELETE) != 0)     return FileObserver.DELETE;
        if ((event & FileObserver.MOVED_FROM) != 0) return FileObserver.MOVED_FROM;
        if ((event & FileObserver.MOVED_TO) != 0)   return FileObserver.MOVED_TO;
        return 0;
    }

    /**
     * Rescans a URI. If it has no media form the call ends; otherwise that form is reloaded into
     * the database. Then each record whose path starts with the URI's path and that is a folder
     * with no observer gets one.
     */
    private void handleUriMessage(Uri uri) {
        Uri documentToMediaUri = TreeDocumentFile.documentToMediaUri(uri, true);
        if (documentToMediaUri != null) {
            ComicDatabase.getInstance(getContext()).loadComics(getContext(), this.receiver, documentToMediaUri);
            List loadVolumes = StorageVolumeReceiver.loadVolumes(getContext());
            String filePath = TreeDocumentFile.getFilePath(getContext(), documentToMediaUri, loadVolumes);
            if (filePath != null) {
                for (int i = 0; i < this.records.size(); i++) {
                    ComicDatabase.Location location = (ComicDatabase.Location) this.records.valueAt(i);
                    String filePath2 = TreeDocumentFile.getFilePath(getContext(), location.uri, loadVolumes);
                    if (filePath2 != null && filePath2.startsWith(filePath)) {
                        TreeDocumentFile treeDocumentFile = new TreeDocumentFile(location.uri);
                        if (((DirectoryObserver) this.observers.get(filePath2)) == null && treeDocumentFile.isFolder()) {
                            startObserver(treeDocumentFile, 1, loadVolumes);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns one FileObserver event into database or observer changes. Events without a name are
     * dropped, as are events whose observer was stopped or fully released before the message was
     * handled (entry null).
     */
    public void processFileEvent(int event, DirectoryObserver directoryObserver, String fileName) {
        if (fileName != null && DirectoryObserver.getEntry(directoryObserver) != null) {
            Context context = getContext();
            boolean archivesAreComics = AppSettings.isArchivesAreComics(context);
            boolean pdfEnabled = AppSettings.isPdfEnabled(context);
            boolean foldersAreComics = AppSettings.isFoldersAreComics(context);
            boolean hiddenFolders = AppSettings.isHiddenFolders(context);
            Uri.Builder appendEncodedPath = appendEncodedPath(DirectoryObserver.getEntry(directoryObserver).getUri2().buildUpon(), fileName);
            // A name with no extension gets an empty trailing segment, so its URI ends with '/'.
            // For example "Vol 2" becomes ".../Vol%202/".
            Uri build = UiUtils.getExtension(fileName).isEmpty() ? appendEncodedPath.appendPath("").build() : appendEncodedPath.build();
            TreeDocumentFile treeDocumentFile = new TreeDocumentFile(build);
            int eventType = eventTypeOf(event);
            // These are the FileObserver constants: 64 MOVED_FROM, 128 MOVED_TO, 256 CREATE and
            // 512 DELETE. MOVED_FROM and DELETE both reach the removal step below; any other
            // value, including 0, returns.
            if (eventType != 64) {
                if (eventType == 128 || eventType == 256) {
                    // A new folder gets a child observer, unless folders count as comics and
                    // isAvailable accepts it; then it is stored as one entry. A new file is stored
                    // only if matchesFilter accepts it under the current settings.
                    if (treeDocumentFile.isFolder()) {
                        if (!foldersAreComics || !treeDocumentFile.isAvailable(archivesAreComics, pdfEnabled)) {
                            DirectoryObserver.registerChild(directoryObserver, context, treeDocumentFile, StorageVolumeReceiver.loadVolumes(getContext()));
                            return;
                        } else {
                            insertEntry(treeDocumentFile);
                            return;
                        }
                    } else if (ComicDatabase.matchesFilter(treeDocumentFile, archivesAreComics, pdfEnabled, hiddenFolders)) {
                        insertEntry(treeDocumentFile);
                        return;
                    } else {
                        return;
                    }
                } else if (eventType != 512) {
                    return;
                }
            }
            // A removed registered child folder has its observer stopped and its database children
            // handled. Any other path is removed as a single entry.
            if (!DirectoryObserver.handleChildRemoved(directoryObserver, context, treeDocumentFile, StorageVolumeReceiver.loadVolumes(getContext()))) {
                removeEntry(treeDocumentFile);
            }
        }
    }

    /**
     * Reindexes a stored location by id. It shows a toast for progress, then one for success or
     * failure, and a SecurityException counts as failure. Unknown ids do nothing, so the record
     * must be stored before this is called.
     */
    private void showResultMessage(int i) {
        ComicDatabase.Location location = (ComicDatabase.Location) this.records.get(i);
        if (location != null) {
            ReaderApplication.showToast(getContext().getString(R.string.indexing_library));
            try {
                if (ComicDatabase.getInstance(getContext()).indexFolder(getContext(), location.getAuthenticatedUri())) {
                    ReaderApplication.showToast(getContext().getString(R.string.comic_library_updated));
                } else {
                    ReaderApplication.showToast(getContext().getString(R.string.library_update_failed));
                }
            } catch (SecurityException unused) {
                ReaderApplication.showToast(getContext().getString(R.string.library_update_failed));
            }
        }
    }

    /**
     * Watches one directory for create, delete and move events. FileObserver calls onEvent on its
     * own thread, so events are forwarded to the watcher thread as messages. It keeps the paths of
     * child folders it started observers for, which lets acquire, release and stop walk the whole
     * subtree through the watcher's map.
     */
    private static class DirectoryObserver extends FileObserver {
        /**
         * The folder being watched. It is set to null after stop or the final release, and
         * processFileEvent uses that to drop late events.
         */
        private StorageProvider entry;
        /**
         * File paths of the subfolders this observer registered. The set is created on the first
         * addChild.
         */
        private Set childPaths = null;
        /**
         * Weak link to the watcher. It is cleared on stop or on the final release, after which
         * onEvent drops events.
         */
        private final WeakReference parentRef;
        /**
         * A new child observer inherits the parent's current count. acquire and release change
         * this observer and each registered child by one, and watching stops when the count
         * reaches zero.
         */
        private int refCount;
        /**
         * The key under which this observer is stored in the watcher's map.
         */
        private String path;

        DirectoryObserver(MediaFileWatcher mediaFileWatcher, StorageProvider baseDocumentFile, String filePath, int refCount, List volumes) {
            // The watched path is resolved again from the URI and volumes. filePath, which the
            // caller resolved the same way, is kept as the map key.
            super(TreeDocumentFile.getFilePath(mediaFileWatcher.getContext(), baseDocumentFile.getUri2(), volumes), FileObserver.MOVED_TO | FileObserver.MOVED_FROM | FileObserver.DELETE | FileObserver.CREATE);
            this.parentRef = new WeakReference(mediaFileWatcher);
            this.entry = baseDocumentFile;
            this.path = filePath;
            this.refCount = refCount;
            boolean archivesAreComics = AppSettings.isArchivesAreComics(mediaFileWatcher.getContext());
            boolean pdfEnabled = AppSettings.isPdfEnabled(mediaFileWatcher.getContext());
            boolean foldersAreComics = AppSettings.isFoldersAreComics(mediaFileWatcher.getContext());
            boolean hiddenFolders = AppSettings.isHiddenFolders(mediaFileWatcher.getContext());
            try {
                // Initial scan: each subfolder gets a child observer, or becomes an entry when
                // folders count as comics and isAvailable holds; every other child is inserted as
                // an entry. Any exception ends the scan quietly, but watching still starts.
                List<StorageProvider> listChildren = this.entry.listChildren(mediaFileWatcher.getContext(), archivesAreComics, pdfEnabled, false, hiddenFolders, volumes);
                if (listChildren != null) {
                    for (int i = 0; i < listChildren.size(); i++) {
                        StorageProvider baseDocumentFile2 = listChildren.get(i);
                        if (baseDocumentFile2.isFolder()) {
                            if (!foldersAreComics || !baseDocumentFile2.isAvailable(archivesAreComics, pdfEnabled)) {
                                addChild(mediaFileWatcher.getContext(), baseDocumentFile2, volumes);
                            } else {
                                MediaFileWatcher.insertFromObserver(mediaFileWatcher, baseDocumentFile2);
                            }
                        } else {
                            MediaFileWatcher.insertFromObserver(mediaFileWatcher, baseDocumentFile2);
                        }
                    }
                }
            } catch (Exception unused) {
            }
            startWatching();
        }

        static void registerChild(DirectoryObserver directoryObserver, Context context, StorageProvider baseDocumentFile, List volumes) {
            directoryObserver.addChild(context, baseDocumentFile, volumes);
        }

        static boolean handleChildRemoved(DirectoryObserver directoryObserver, Context context, StorageProvider baseDocumentFile, List volumes) {
            return directoryObserver.removeChild(context, baseDocumentFile, volumes);
        }

        /**
         * Starts or acquires an observer for the subfolder with this observer's count, then
         * records its path so later acquire, release and stop reach it. Nothing happens once the
         * watcher is gone.
         */
        private void addChild(Context context, StorageProvider baseDocumentFile, List volumes) {
            MediaFileWatcher mediaFileWatcher = (MediaFileWatcher) this.parentRef.get();
            if (mediaFileWatcher != null) {
                mediaFileWatcher.startObserver(baseDocumentFile, this.refCount, volumes);
                if (this.childPaths == null) {
                    this.childPaths = new HashSet();
                }
                String filePath = TreeDocumentFile.getFilePath(context, baseDocumentFile.getUri2(), volumes);
                if (filePath != null) {
                    this.childPaths.add(filePath);
                }
            }
        }

        /**
         * Returns true whenever the path is a registered child, even if the watcher is gone, so
         * the caller skips removeEntry. The child's observer is taken out of the map and stopped
         * with its subtree, and the database's listChildren is called for its URI with true.
         */
        private boolean removeChild(Context context, StorageProvider baseDocumentFile, List volumes) {
            String filePath;
            // filePath is resolved only when childPaths exists, which short-circuit evaluation
            // guarantees before it is read below.
            if (this.childPaths != null && this.childPaths.contains(filePath = TreeDocumentFile.getFilePath(context, baseDocumentFile.getUri2(), volumes))) {
                MediaFileWatcher mediaFileWatcher2 = (MediaFileWatcher) this.parentRef.get();
                if (mediaFileWatcher2 != null) {
                    DirectoryObserver directoryObserver = (DirectoryObserver) MediaFileWatcher.getObservers(mediaFileWatcher2).remove(filePath);
                    if (directoryObserver != null) {
                        directoryObserver.stop();
                    }
                    ComicDatabase.getInstance(mediaFileWatcher2.getContext()).listChildren(baseDocumentFile.getUri2(), true);
                    if (this.childPaths != null) {
                        this.childPaths.remove(filePath);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Tears down regardless of refCount. Each registered child is stopped first, then this
         * observer stops watching, leaves the map and drops its state, so queued events for it are
         * ignored.
         */
        private void stop() {
            MediaFileWatcher mediaFileWatcher = (MediaFileWatcher) this.parentRef.get();
            if (this.childPaths != null && mediaFileWatcher != null) {
                for (Object obj : this.childPaths) {
                    DirectoryObserver directoryObserver = (DirectoryObserver) MediaFileWatcher.getObservers(mediaFileWatcher).get((String) obj);
                    if (directoryObserver != null) {
                        directoryObserver.stop();
                    }
                }
            }
            stopWatching();
            if (mediaFileWatcher != null) {
                MediaFileWatcher.getObservers(mediaFileWatcher).remove(this.path);
            }
            this.entry = null;
            this.path = null;
            this.parentRef.clear();
            this.childPaths = null;
        }

        /**
         * Takes one reference off each registered child first, then off this observer. At zero it
         * stops watching, optionally notifies the database through listChildren(uri, false) and
         * leaves the map. Example: a folder acquired by two locations has refCount 2, so releasing
         * one location keeps it watched.
         */
        private void release(boolean notify) {
            MediaFileWatcher mediaFileWatcher = (MediaFileWatcher) this.parentRef.get();
            if (this.childPaths != null && mediaFileWatcher != null) {
                for (Object obj : this.childPaths) {
                    DirectoryObserver directoryObserver = (DirectoryObserver) MediaFileWatcher.getObservers(mediaFileWatcher).get((String) obj);
                    if (directoryObserver != null) {
                        directoryObserver.release(notify);
                    }
                }
            }
            int i = this.refCount - 1;
            this.refCount = i;
            if (i == 0) {
                stopWatching();
                if (mediaFileWatcher != null) {
                    ComicDatabase instance = ComicDatabase.getInstance(mediaFileWatcher.getContext());
                    if (notify) {
                        instance.listChildren(this.entry.getUri2(), false);
                    }
                    MediaFileWatcher.getObservers(mediaFileWatcher).remove(this.path);
                }
                this.entry = null;
                this.parentRef.clear();
                this.childPaths = null;
            }
        }

        static StorageProvider getEntry(DirectoryObserver directoryObserver) {
            return directoryObserver.entry;
        }

        static void acquireObserver(DirectoryObserver directoryObserver) {
            directoryObserver.acquire();
        }

        /**
         * Mirror of release without the zero check: it adds one here and to each registered child
         * still found in the map.
         */
        private void acquire() {
            this.refCount++;
            if (this.childPaths != null) {
                MediaFileWatcher mediaFileWatcher = (MediaFileWatcher) this.parentRef.get();
                if (mediaFileWatcher != null) {
                    for (Object obj : this.childPaths) {
                        DirectoryObserver directoryObserver = (DirectoryObserver) MediaFileWatcher.getObservers(mediaFileWatcher).get((String) obj);
                        if (directoryObserver != null) {
                            directoryObserver.acquire();
                        }
                    }
                }
            }
        }

        static void stopObserver(DirectoryObserver directoryObserver) {
            directoryObserver.stop();
        }

        static void releaseObserver(DirectoryObserver directoryObserver, boolean z) {
            directoryObserver.release(z);
        }

        /**
         * Runs on FileObserver's thread. It packs the mask, this observer and the name into a code
         * 0 message so that all handling happens on the watcher thread.
         */
        public void onEvent(int i, String str) {
            MessageThread messageThread = (MessageThread) this.parentRef.get();
            if (messageThread != null) {
                Message obtain = Message.obtain();
                obtain.what = 0;
                obtain.arg1 = i;
                obtain.obj = this;
                obtain.getData().putString("file", str);
                messageThread.enqueue(obtain);
            }
        }

        public void startWatching() {
            super.startWatching();
        }

        public void stopWatching() {
            super.stopWatching();
        }
    }

    /**
     * Static accessor that gives the nested observer access to the private map.
     */
    static Map getObservers(MediaFileWatcher mediaFileWatcher) {
        return mediaFileWatcher.observers;
    }

    /**
     * Runs at the end of run(). It unregisters the receiver and stops every FileObserver directly,
     * skipping the release bookkeeping. It then nulls both maps before the base class drains the
     * queue, so the watcher cannot handle messages afterwards.
     */
    @Override
    public void clearQueue() {
        this.receiver.unregister(getContext());
        this.receiver = null;
        for (DirectoryObserver directoryObserver : (Collection<DirectoryObserver>) this.observers.values()) {
            directoryObserver.stopWatching();
        }
        this.observers.clear();
        this.observers = null;
        this.records.clear();
        this.records = null;
        super.clearQueue();
    }

    @Override
    public void onStart() {
        // Each intent received is cloned into a code 4 message and handled later on this thread.
        this.receiver = new StorageVolumeReceiver() {
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                Message obtain = Message.obtain();
                obtain.what = 4;
                obtain.obj = intent.clone();
                MediaFileWatcher.this.enqueue(obtain);
            }
        };
        // Refreshes and loads the database, then records every stored location and watches each
        // one that is writable and a folder.
        ComicDatabase instance = ComicDatabase.getInstance(getContext());
        instance.refreshFromSettings(getContext());
        instance.loadComics(getContext(), this.receiver, null);
        instance.clearMissingLocalPaths(getContext(), this.receiver);
        try {
            List<ComicDatabase.Location> listComics = instance.listComics(false);
            List loadVolumes = StorageVolumeReceiver.loadVolumes(getContext());
            for (int i = 0; i < listComics.size(); i++) {
                ComicDatabase.Location location = listComics.get(i);
                this.records.append((int) location.id, location);
                TreeDocumentFile treeDocumentFile = new TreeDocumentFile(location.uri);
                if (location.isWritable() && treeDocumentFile.isFolder()) {
                    startObserver(treeDocumentFile, 1, loadVolumes);
                }
            }
            // The receiver is registered last, so mount events arrive only after the initial
            // observers exist. A StackOverflowError during setup is swallowed and leaves the
            // receiver unregistered.
            this.receiver.register(getContext());
        } catch (StackOverflowError ignored) {
        }
    }

    /**
     * Codes: 0 is a file event (arg1 mask, obj observer, "file" name), 1 a record added or changed
     * (obj location), 2 a reindex (arg1 id, sendFileId after signing in), 3 a record removed (arg1
     * id, sendPageId after a location is deleted), 4 a storage intent, and 7 a URI to rescan.
     * Other codes are ignored.
     */
    @Override
    public void handleMessage(Message message) {
        int i = message.what;
        if (i != 0) {
            if (i == 1) {
                updateRecord((ComicDatabase.Location) message.obj);
            } else if (i == 2) {
                showResultMessage(message.arg1);
            } else if (i == 3) {
                removeRecord(message.arg1);
            } else if (i == 4) {
                handleStorageIntent((Intent) message.obj);
            } else if (i == 7) {
                handleUriMessage((Uri) message.obj);
            }
        } else {
            // The observer in obj may have been stopped since the event was queued;
            // processFileEvent checks its entry for that case.
            processFileEvent(message.arg1, (DirectoryObserver) message.obj, message.getData().getString("file"));
        }
    }

    /**
     * Releases one reference on the observer for the URI's path, with database notification. It
     * then calls the database's listChildren for the URI with true, even when no observer existed.
     */
    void stopObserverForUri(Uri uri, List volumes) {
        DirectoryObserver directoryObserver;
        String filePath = TreeDocumentFile.getFilePath(getContext(), uri, volumes);
        if (filePath != null && (directoryObserver = (DirectoryObserver) this.observers.get(filePath)) != null) {
            DirectoryObserver.releaseObserver(directoryObserver, true);
        }
        ComicDatabase.getInstance(getContext()).listChildren(uri, true);
    }
}
