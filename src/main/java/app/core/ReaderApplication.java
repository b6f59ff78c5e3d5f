/*
 * Application-wide hub for the reader: it keeps the singleton instance that the static helpers
 * read, a per-task map of page readers, a 25-entry LRU of reference-counted bitmap frames, and
 * lazily created helper objects. Messages for the background bridge go through sendMessage, which
 * drops them until ensureMessageBridge has run. Storage roots are tracked in treeUris together
 * with a FIFO of roots awaiting an access result: requestTreeAccess starts a request and queues
 * the root, onTreeUriGranted or cancelPendingRoot consume it, and deleteDocument uses the stored
 * tree. onCreate must run before the static helpers, and the memory callbacks route into
 * trimCaches and evictAllCaches.
 */
package app.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.collection.LruCache;
import androidx.core.text.TextUtilsCompat;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.PageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.AppSettings2;

import app.base.BaseApplication;
import app.compat.ResourceLoader;
import app.filename.DocumentFileUtils;
import app.filename.FileCache;
import app.filename.UsbStorageReceiver;
import app.image.ImageFrame;
import app.image.RecycledBitmapDrawable;
import app.image.StaticFrame;
import app.telmetia.FileWatchService;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public abstract class ReaderApplication extends BaseApplication {
    /**
     * Set in onCreate; helpers that read it without a null check need onCreate to have run first.
     */
    private static ReaderApplication instance;
    /**
     * Cached by ensureChannelId after its first call, so the channel is registered at most once
     * per process.
     */
    private static String channelId;
    public HashSet itemSet = new HashSet<>();
    // storage roots mapped to the document tree granted for them (null while not granted)
    private HashMap<String, Uri> treeUris = null;
    // storage roots waiting for the result of an access request
    private Queue<String> pendingRoots = null;
    /**
     * Main-thread handler created on the first toast, so toasts can be requested from any thread.
     */
    private Handler mainHandler = null;
    /**
     * The cached layout direction; it is only valid while rtlChecked is true, and resetRtl clears
     * that flag.
     */
    private boolean rtl = false;
    private boolean rtlChecked = false;
    /**
     * Returns the reader bound to the activity's task, creating it on first request. Activities in
     * the same task share one reader, while separate tasks keep separate ones.
     */
    public PageReader getReader(ReaderActivity activity) {
        if (readerCache == null) {
            readerCache = new SparseArrayCompat();
        }
        PageReader reader = (PageReader) readerCache.get(activity.getTaskId());
        if (reader == null) {
            reader = new PageReader(activity);
            readerCache.put(activity.getTaskId(), reader);
        }
        return reader;
    }
    /**
     * Closes and forgets the task's reader and deletes its scratch folder under
     * cache/reader/<taskId>. The folder is only removed when a reader was cached for that task.
     */
    public void evictReader(int taskId) {
        if (readerCache != null) {
            final AbstractPageReader reader = (PageReader) readerCache.get(taskId);
            if (reader != null) {
                reader.close();
                readerCache.remove(taskId);
                UiUtils.deleteRecursively(getCacheDir().getPath() + "/reader/" + Integer.toString(taskId), true);
            }
        }
    }

    /**
     * Renders a drawable resource at a fixed size once and serves later requests from the bitmap
     * cache. Each call wraps the shared frame in a new drawable.
     */
    public RecycledBitmapDrawable getResourceBitmap(final Context context, final int resId, final int width, final int height) {
        final String key = String.format(Locale.US, "res://%d:%d:%d", resId, width, height);
        ImageFrame frame = getCachedBitmap(key);
        if (frame == null) {
            final Bitmap bitmap = renderDrawable(context, resId, width, height);
            // Rendering failed, for example from lack of memory. Nothing is cached, so a later
            // call retries.
            if (bitmap == null) {
                return null;
            }
            frame = new StaticFrame(bitmap);
            putCachedBitmap(key, frame);
        }

        return new RecycledBitmapDrawable(frame);
    }
    /**
     * Created by ensureMessageBridge; while it is null, sendMessage discards messages.
     */
    FileWatchService messageBridge = null;
    public void ensureMessageBridge() {
        if (messageBridge == null) {
            messageBridge = new FileWatchService(this);
        }
    }
    public void releaseMessageBridge() {
        if (messageBridge != null) {
            messageBridge.stopThread();
        }
    }
    /**
     * Posts the URI as the object of a message with what=7. A RemoteException is reported as a
     * toast rather than thrown.
     */
    public void sendOpenUri(final Uri uri) {
        try {
            getInstance().sendMessage(Message.obtain(null, 7, 0, 0, uri));
        } catch (final RemoteException ex) {
            showToast(ex.getLocalizedMessage());
        }
    }

    /**
     * Page readers keyed by task id, created lazily by getReader.
     */
    private SparseArrayCompat readerCache;
    /**
     * Frames keyed by string. The field is null until first use and again after evictAllCaches.
     */
    private LruCache<String, ImageFrame> bitmapCache;
    /**
     * The id is narrowed to int for arg1, so only its low 32 bits reach the receiver, e.g.
     * 4294967297 arrives as 1. The message has what=2.
     */
    public void sendFileId(final long id) {
        try {
            ReaderApplication.getInstance().sendMessage(Message.obtain(null, 2, (int)id, 0, null));
        } catch (final RemoteException ex) {
            showToast(ex.getLocalizedMessage());
        }
    }
    /**
     * Lazily builds the LRU. With the default size of one per entry it holds at most 25 frames.
     * Any frame leaving it, by eviction, removal or replacement, has its reference released.
     */
    private LruCache<String, ImageFrame> getBitmapCache() {
        if (bitmapCache == null) bitmapCache = new LruCache<String, ImageFrame>(25) {

            @Override
            protected void entryRemoved(final boolean evicted, final String key, final ImageFrame oldValue, final ImageFrame newValue) {
                // oldValue is the frame being dropped; releasing it balances the acquire done in
                // putCachedBitmap.
                if (oldValue != null) {
                    oldValue.release();
                }
            }

        };
        return bitmapCache;
    }

    /**
     * evictAll releases every frame through entryRemoved. Dropping the field afterwards lets the
     * next access build a fresh cache.
     */
    public void evictAllCaches() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }
    }

    /**
     * Created on the first getFileHelper call; trimCaches resets it when present.
     */
    private RemoteTaskRunner fileHelper;

    /**
     * Removing a key releases its frame via entryRemoved. This call also creates the cache if it
     * does not exist yet.
     */
    public void removeCached(String key) {
        getBitmapCache().remove(key);
    }

    /**
     * A null key yields null without touching the cache; a hit also marks the entry as most
     * recently used.
     */
    public ImageFrame getCachedBitmap(String key) {
        if (key != null) {
            return getBitmapCache().get(key);
        }
        return null;
    }

    /**
     * Takes a reference on behalf of the cache before inserting. If the key was already present,
     * the old frame is released by entryRemoved, so callers only manage their own references.
     */
    public void putCachedBitmap(String key, ImageFrame frame) {
        frame.acquire();
        getBitmapCache().put(key, frame);
    }

    /**
     * Sends the location as the message object with what=1; failures surface as a toast.
     */
    public void sendEntry(final ComicDatabase.Location c) {
        try {
            sendMessage(Message.obtain(null, 1, 0, 0, c));
        } catch (final RemoteException ex) {
            showToast(ex.getLocalizedMessage());
        }
    }

    /**
     * Prefers app-specific external storage and falls back to the internal cache directory when
     * that is unavailable. The folder is created on demand.
     */
    public File getTempDir() {
        File tempDir = getExternalFilesDir(".temp");
        if (tempDir == null) tempDir = new File(getCacheDir(), ".temp");
        if (!tempDir.exists()) tempDir.mkdir();
        return tempDir;
    }
    /**
     * The same int narrowing as in sendFileId applies to this id; the message has what=3.
     */
    public void sendPageId(final long id) {
        try {
            ReaderApplication.getInstance().sendMessage(Message.obtain(null, 3, (int)id, 0, null));
        } catch (final RemoteException ex) {
            showToast(ex.getLocalizedMessage());
        }
    }


    /**
     * Does nothing until ensureMessageBridge has created the bridge, so callers only see
     * exceptions thrown by dispatch.
     */
    public void sendMessage(Message msg) throws RemoteException {
        if (messageBridge != null) {
            messageBridge.dispatch(msg);
        }
    }

    public void removeResCache() {
        if (bitmapCache != null) {
            // Iterates over a snapshot so that removing entries does not disturb the loop. Each
            // removed frame is released through entryRemoved.
            for (String key : bitmapCache.snapshot().keySet()) {
                if (key.startsWith("res://")) {
                    bitmapCache.remove(key);
                }
            }
        }
    }
    /**
     * Falls back to the application context when none is given. The drawable is stretched to
     * exactly width by height.
     */
    private Bitmap renderDrawable(Context context, final int resId, int width, int height) {
        Drawable drawable = ResourceLoader.getDrawable(context != null ? context : this, resId);

        try {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (final Throwable error) {
            // Any failure, including zero or negative sizes rejected by createBitmap, yields null.
            // Only running out of memory is reported to the user.
            if (error instanceof OutOfMemoryError) {
                ReaderApplication.showToastRes(R.string.memory_insufficient_error);
            }
            return null;
        }
    }

    /**
     * On API 26 and later, the first call registers a low-importance channel with private
     * lock-screen visibility. The id is cached even if the notification manager is missing, so
     * registration is not retried.
     */
    public static final String ensureChannelId(Context context) {
        if (channelId == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = "com.galdenor.cdisplay.service";
                final NotificationChannel channel = new NotificationChannel(channelId, "CDisplayEx BackGround Service", NotificationManager.IMPORTANCE_LOW);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
            else {
                channelId = "";
            }
        }
        return channelId;
    }
    public static ReaderApplication getInstance() {
        return instance;
    }
    /**
     * Posts to the main looper so it can be called from worker threads. It reads the instance
     * without a null check, so it needs onCreate to have run.
     */
    public final static void showToastRes(final int resId) {
        ReaderApplication app = ReaderApplication.getInstance();
        if (app.mainHandler == null)
            app.mainHandler = new Handler(app.getMainLooper());

        app.mainHandler.post(() -> Toast.makeText(app, resId, Toast.LENGTH_SHORT).show());

    }

    /**
     * Lazily created per-instance helpers; this getter and the three after it each create their
     * object on the first call and return the same one afterwards.
     */
    public static RemoteTaskRunner getFileHelper() {
        ReaderApplication app = ReaderApplication.getInstance();
        if (app.fileHelper == null)
            app.fileHelper = new RemoteTaskRunner();

        return app.fileHelper;
    }

    private TransferQueue storageHelper = null;
    public static TransferQueue getStorageHelper() {
        ReaderApplication app = ReaderApplication.getInstance();
        if (app.storageHelper == null)
            app.storageHelper = new TransferQueue();

        return app.storageHelper;
    }

    private SelectionSet settingsHelper = null;
    public static SelectionSet getSettingsHelper() {
        ReaderApplication app = ReaderApplication.getInstance();
        if (app.settingsHelper == null)
            app.settingsHelper = new SelectionSet();

        return app.settingsHelper;
    }

    private FragmentCache diskCache= null;
    public static FragmentCache getDiskCache() {
        ReaderApplication app = ReaderApplication.getInstance();
        if (app.diskCache == null)
            app.diskCache = new FragmentCache();

        return app.diskCache;
    }

    /**
     * Does nothing before onCreate has set the instance; a null message is shown as "Error".
     */
    public static void showToast(final String message) {
        ReaderApplication app = ReaderApplication.getInstance();
        if (app != null) {
            if (app.mainHandler == null)
                app.mainHandler = new Handler(app.getMainLooper());

            app.mainHandler.post(() -> Toast.makeText(app, message != null ? message : "Error", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Opens a read-only descriptor, choosing the route by the kind of URI. Every failure returns
     * null rather than throwing.
     */
    public static ParcelFileDescriptor openFd(Uri uri) {
        // file: URIs are opened directly from their path.
        if (UriHelper.isFileUri(uri)) {
            try {
                return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (final Throwable e) {
                return null;
            }
        }
        else if (UriHelper.isMediaScheme(uri)) {
            try {
                if (!UriHelper.hasAllFilesAccess())
                    return ReaderApplication.getInstance().getContentResolver().openFileDescriptor(TreeDocumentFile.toDocumentUri(uri), "r");
            } catch (final Throwable error) {
                return null;
            }
            try {
                File file = TreeDocumentFile.toFile(ReaderApplication.getInstance(), uri, null);
                if (file != null) {
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } catch (final Throwable e) {
            }
            // Reached when the File mapping yields nothing or opening the file fails.
            return null;
        }

        // Any other scheme goes straight to the content resolver.
        try
        {
            return ReaderApplication.getInstance().getContentResolver().openFileDescriptor(uri, "r");
        } catch (final Throwable e)
        {
            return null;
        }

    }

    /**
     * Hands the raw descriptor to the caller, who then owns it and must close it; -1 signals that
     * opening failed.
     */
    public static int openDetachedFd(Uri uri) {
        ParcelFileDescriptor descriptor = openFd(uri);
        if (descriptor != null) {
            return descriptor.detachFd();
        }
        return -1;
    }

    /**
     * Forgets all grants and known roots; roots still waiting for a result stay queued.
     */
    public static void clearTreeUris() {
        ReaderApplication app = getInstance();
        if (app != null) {
            HashMap<String, Uri> treeUris = app.treeUris;
            if (treeUris != null) {
                treeUris.clear();
            }
        }
    }

    /**
     * True for any root the map knows, including roots whose grant is still null.
     */
    public static boolean hasTreeUri(String root) {
        ReaderApplication app = getInstance();
        if (app != null) {
            HashMap<String, Uri> treeUris = app.treeUris;
            if (treeUris != null) {
                return treeUris.containsKey(root);
            }
        }
        return false;
    }

    /**
     * A null treeUri records the root as needing access without a grant, which requestTreeAccess
     * treats as a reason to ask.
     */
    public static void putTreeUri(String root, Uri treeUri) {
        ReaderApplication app = getInstance();
        if (app != null) {
            if (app.treeUris == null) {
                app.treeUris = new HashMap<>();
            }
            app.treeUris.put(root, treeUri);
        }
    }

    /**
     * Roots are queued in request order, so each result is matched to the oldest outstanding
     * request.
     */
    public static void queuePendingRoot(String root) {
        ReaderApplication app = getInstance();
        if (app != null) {
            if (app.pendingRoots == null) {
                app.pendingRoots = new LinkedList<>();
            }
            app.pendingRoots.add(root);
        }
    }

    /**
     * Consumes the oldest pending root and records it as not granted. The root stays in treeUris,
     * so access is asked for again later.
     */
    public static void cancelPendingRoot() {
        ReaderApplication app = getInstance();
        if (app != null) {
            Queue<String> pendingRoots = app.pendingRoots;
            if (pendingRoots != null) {
                putTreeUri(pendingRoots.poll(), null);
            }
        }
    }

    /**
     * Pairs the granted tree with the oldest pending root; when the queue is empty the grant is
     * ignored.
     */
    public static void onTreeUriGranted(Uri treeUri) {
        ReaderApplication app = getInstance();
        if (app != null) {
            Queue<String> pendingRoots = app.pendingRoots;
            if (pendingRoots != null) {
                String root = pendingRoots.poll();
                if (root != null) {
                    if (app.treeUris == null) {
                        app.treeUris = new HashMap<>();
                    }
                    app.treeUris.put(root, treeUri);
                }
            }
        }
    }

    /**
     * Returns false when an access request was started for the storage root of the file,
     * true when nothing more can or needs to be done.
     */
    public static boolean requestTreeAccess(File file, Activity activity) {
        // Only roots already registered in treeUris are considered, and the first prefix match
        // decides. A root with a stored tree needs nothing more and returns true.
        ReaderApplication app = getInstance();
        if (app != null && app.treeUris != null) {
            String path = file.getPath();
            for (String root : app.treeUris.keySet()) {
                if (root != null && path.startsWith(root)) {
                    if (app.treeUris.get(root) == null) {
                        int sdk = Build.VERSION.SDK_INT;
                        // On API 24 to 28 the volume-scoped access intent is used. If the volume,
                        // the intent or a handling activity is missing, there is nothing more to
                        // try.
                        if (sdk >= 24 && sdk <= 28) {
                            StorageManager storageManager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
                            if (storageManager != null) {
                                StorageVolume volume = storageManager.getStorageVolume(file);
                                if (volume != null) {
                                    Intent intent = volume.createAccessIntent(null);
                                    if (intent != null) {
                                        try {
                                            activity.startActivityForResult(intent, 12873);
                                            // Queued only after the launch succeeds, so a failed
                                            // launch leaves no entry waiting for a result.
                                            queuePendingRoot(root);
                                            return false;
                                        } catch (ActivityNotFoundException e) {
                                            return true;
                                        }
                                    }
                                    return true;
                                }
                            }
                            return true;
                        }
                        // A root such as "/storage/ABCD-1234" splits into "", "storage" and
                        // "ABCD-1234". That yields the tree URI for "ABCD-1234:" on the platform's
                        // external-storage documents provider. Other root shapes fall through to
                        // true.
                        String[] parts = root.split("/");
                        if (parts.length == 3 && "storage".equals(parts[1])) {
                            final Uri treeUri = new Uri.Builder().scheme("content")
                                    .authority("com.android.externalstorage.documents").appendPath("tree")
                                    .appendPath(parts[2] + ":").build();
                            try {
                                // Taking the persistable permission only succeeds when this tree
                                // was granted before. In that case the grant is stored and no
                                // prompt is needed.
                                app.getContentResolver().takePersistableUriPermission(treeUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                putTreeUri(root, treeUri);
                                return true;
                            } catch (Throwable e) {
                                // Without a prior grant, a dialog is shown. Its negative button
                                // opens the system tree picker, starting at the volume root on API
                                // 26 and later, and queues the root for the result.
                                SourceRouter.applySavedLocale(activity);
                                ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, 2132017154);
                                AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                                builder.setTitle(2131951762).setMessage(2131951984)
                                        .setNegativeButton(2131951647, (dialog, which) -> {
                                            Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                            treeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            treeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            treeIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                            treeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                treeIntent.putExtra("android.provider.extra.INITIAL_URI",
                                                        DocumentsContract.buildDocumentUriUsingTree(treeUri,
                                                                DocumentsContract.getTreeDocumentId(treeUri)));
                                            }
                                            try {
                                                activity.startActivityForResult(treeIntent, 12873);
                                                ReaderApplication.queuePendingRoot(root);
                                            } catch (Throwable error) {
                                                error.printStackTrace();
                                            }
                                        }).setPositiveButton(2131951711, null);
                                builder.show();
                                // Returns false while the dialog is open; the root is only queued
                                // if the user opens the picker.
                                return false;
                            }
                        }
                    }
                    // The matching root either already has a grant or cannot be handled on this
                    // path; further roots are not checked.
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Deletes through the stored tree of the first root that prefixes the path. Returns false when
     * there is no grant or the tree URI is not of the form tree/<id>.
     */
    public static boolean deleteDocument(File file) {
        ReaderApplication app = getInstance();
        if (app != null && app.treeUris != null) {
            String path = file.getPath();
            for (String root : app.treeUris.keySet()) {
                if (root != null && path.startsWith(root)) {
                    Uri treeUri = app.treeUris.get(root);
                    if (treeUri != null) {
                        List<String> segments = treeUri.getPathSegments();
                        if (segments.size() == 2 && "tree".equals(segments.get(0))) {
                            // Builds the document id from the tree id plus the path below the
                            // root. E.g. tree "ABCD-1234:", root "/storage/ABCD-1234" and file
                            // "/storage/ABCD-1234/Comics/a.cbz" give "ABCD-1234:Comics/a.cbz"; the
                            // +1 skips the separating slash.
                            String documentId = segments.get(1) + path.substring(root.length() + 1);
                            try {
                                return DocumentsContract.deleteDocument(app.getContentResolver(),
                                        DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
                            } catch (Exception e) {
                                // A failure drops the grant, so the next requestTreeAccess asks
                                // for it again.
                                putTreeUri(root, null);
                                return false;
                            }
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Computed once and cached. Below API 33 the app's own language setting is used when set,
     * otherwise the default locale.
     */
    public static boolean isRtl() {
        ReaderApplication app = getInstance();
        if (!app.rtlChecked) {
            Locale locale;
            if (Build.VERSION.SDK_INT < 33) {
                String language = AppSettings2.getLanguage2(app);
                locale = language != null ? new Locale(language) : Locale.getDefault();
            } else {
                locale = Locale.getDefault();
            }
            app.rtl = TextUtilsCompat.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
            app.rtlChecked = true;
        }
        return app.rtl;
    }

    /**
     * Call after a language change so the next isRtl call recomputes the direction.
     */
    public static void resetRtl() {
        getInstance().rtlChecked = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else so the static helpers used during startup can reach the
        // instance.
        instance = this;
        SourceRouter.applySavedLocale(this);
        UiUtils.initCache(this);
        AppSettings.initializeDefaults(this);
        AppSettings2.applyNightMode(this);
        // Leftover per-task reader folders and temp files from an earlier process are removed at
        // startup, since evictReader never ran for them.
        UiUtils.deleteRecursively(getCacheDir().getPath() + "/reader", false);
        UiUtils.deleteRecursively(getTempDir().getPath(), false);

        // jCIFS 설정
        try {
            // SMB client settings: plain-text passwords disabled, an empty domain, and 5000 ms
            // response and socket timeouts. Failures while setting them are ignored.
            System.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
            System.setProperty("jcifs.smb.client.domain", "");
            System.setProperty("jcifs.smb.client.responseTimeout", "5000");
            System.setProperty("jcifs.smb.client.soTimeout", "5000");
        } catch (Throwable ignored) {
        }
        // The USB storage receiver is only created on API 30 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new UsbStorageReceiver(this);
        }

    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passing true keeps the disk cache while all in-memory caches are dropped.
        trimCaches(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        releaseMessageBridge();
    }
    @Override
    public void onTrimMemory(int level) {
        // 시스템 경고 권장 레벨에 따라 캐시 정리
        switch (level) {
            // Running-low, critical and complete levels keep the disk cache. UI-hidden and
            // background levels also clear it. Moderate levels only drop the bitmap LRU.
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                trimCaches(true);
                break;
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
                trimCaches(false);
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_MODERATE:
                evictAllCaches();
                break;

        }

        super.onTrimMemory(level);
    }
    /**
     * Always trims the file cache, the bitmap LRU, the file helper and the database's recycled
     * pool. The disk cache is only cleared when the argument is false.
     */
    public void trimCaches(boolean diskCacheOnly) {
        FileCache.trimCaches();
        evictAllCaches();
        if (fileHelper != null)
            fileHelper.reset();
        ComicDatabase database = ComicDatabase.getInstance(this);
        if (database != null)
            database.clearRecycledPool();

        if (diskCache != null) {
            if (!diskCacheOnly)
                diskCache.clear();
        }
    }
    /**
     * Creates a destination document in the download folder. When the base URI has at least two
     * segments, the document goes into a subfolder named after the second-to-last one.
     */
    public Uri resolveDocumentUri(Uri baseUri, String fileName) {
        Uri parent = AppSettings.getDownloadFolder(this);
        List<String> segments = baseUri.getPathSegments();
        if (segments != null && segments.size() > 1) {
            parent = DocumentFileUtils.getOrCreateDirectory(this, parent, segments.get(segments.size() - 2));
        }
        if (parent != null) {
            if (fileName != null) {
                return DocumentFileUtils.createFile(this, parent, fileName);
            } else if (segments != null && !segments.isEmpty()) {
                // E.g. base path /books/Series/vol1 gives folder "Series". With no fileName the
                // file is named "vol1.cbz", while "vol1.zip" keeps its name because it already
                // contains a dot.
                final String name = segments.get(segments.size() - 1);
                return DocumentFileUtils.createFile(this, parent, name.lastIndexOf('.') == -1 ? name + ".cbz" : name);
            }
        }
        // Null when no parent folder resolves, or when there is neither a fileName nor a path
        // segment.
        return null;
    }
}
