package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.StorageProvider;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.SettingsFragment;
import app.filename.DocumentFileUtils;
import app.filename.UuidGenerator;
import app.image.ImageFrame;
import app.image.StaticFrame;
import app.pdf.TextMatcher;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base for loaders that run tasks on background executors and then report back through
 * mainHandler; finished tasks are offered to bounded pools so they can be reused.
 */
@SuppressWarnings("unchecked")
public abstract class PageLoader {

  /**
   * Processor count clamped to 4..8, e.g. 2 cores give 4 threads and 12 cores give 8.
   */
  private static final int threadCount = Math.min(8, Math.max(4, java.lang.Runtime.getRuntime().availableProcessors()));
  private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
  private static String charsetName = "UTF-8";
  protected final ThreadPoolExecutor decodeExecutor;
  protected final ThreadPoolExecutor renderExecutor;
  protected final ThreadPoolExecutor ioExecutor;
  protected final Handler mainHandler;
  private final Queue decodeQueue;
  private final Queue cacheQueue;
  private final Queue decodeResults;
  private final Queue freeRenderTasks;
  private final Queue freeFileTasks;
  private final Queue freeDeleteTasks;
  private final Queue freeMergeTasks;
  private final Queue bitmapTaskPool;
  private final Queue fileTaskPool;
  private final Queue downloadPool;
  private final Queue folderTaskPool;
  private final Queue closeAll;
  private final Queue bufferPool;
  private final Queue pendingCloses;

  private final ScheduledThreadPoolExecutor scheduler;

  private PageLoader.DownloadNotifier currentTask = null;


 // Queue that silently rejects new elements once its capacity is reached.
 protected static class BoundedQueue extends LinkedBlockingQueue {
    private int capacity;

    BoundedQueue(int capacity) {
      this.capacity = capacity;
    }

    @Override
    public boolean offer(Object o) {
      // When full, offer returns false and the element is dropped instead of blocking, so a pool
      // never holds more than its capacity of spare tasks.
      return size() < capacity ? super.offer(o) : false;
    }

    BoundedQueue() {
      // Pools default to 30 spare entries.
      this(30);
    }

  }


 protected interface ResultCallback {
    void onPageReady(ImageFrame frame, int pageCount);
  }

 public interface ItemCallback {
    ComicDatabase.BrowsableItem getItem();
    void onItemResult(ImageFrame frame, int pageCount, boolean available);
  }

 public interface ListCallback {
    void onListLoaded(List items, boolean available);
  }

 // Work item run on a background executor; handleMessage2 is then called on the main thread.
 public abstract class MessageTask implements Runnable {

    public void handleMessage2(Message message) {
    }


 }

  public class CacheRemoveTask extends MessageTask {

    private Uri uri;
    private long id;

    public void setTarget(Uri uri, long id) {
      this.id = id;
      this.uri = uri;
    }

    /**
     * Unlike the other tasks, this one returns itself to its pool from the background thread and
     * never posts to mainHandler.
     */
    @Override
    public void run() {
      MainApplication application = (MainApplication) ReaderApplication.getInstance();
      ComicDatabase.getInstance(application).clearLocal(application, uri, id);
      // Fields are reset before pooling so a reused task does not keep the previous target.
      uri = null;
      id = 0L;
      PageLoader.getPendingReloads(PageLoader.this).offer(this);
    }

  }

  private class FileSaveTask extends MessageTask {
    Uri uri;

    @Override
    public void handleMessage2(Message message) {
      getFinishedBitmaps(PageLoader.this).offer(this);
    }

    public void setUri(Uri uri) {
      this.uri = uri;
    }

    @Override
    public void run() {
      DocumentFileUtils.delete(ReaderApplication.getInstance(), uri);
      uri = null;
      mainHandler.obtainMessage(0, this).sendToTarget();
    }

  }

  private class OpenTask extends MessageTask {

    private Uri uri = null;
    private boolean keepOpen = false;
    private WeakReference readerRef = null;
    private ComicDatabase.CacheEntry entry = null;

    @Override
    public void handleMessage2(Message message) {
      // The reader is only weakly held; if it has been collected, the resolved entry is simply not
      // delivered.
      AbstractPageReader reader = (AbstractPageReader) readerRef.get();
      if (reader != null) {
        reader.onLoadFinished(entry);
        readerRef.clear();
      }
      readerRef = null;
      uri = null;
      getPendingRecycles(PageLoader.this).offer(this);
    }

    void setOpen(Uri uri, boolean keepOpen, AbstractPageReader reader) {
      this.uri = uri;
      this.keepOpen = keepOpen;
      readerRef = new WeakReference(reader);
    }

    @Override
    public void run() {
      AbstractPageReader reader = (AbstractPageReader) readerRef.get();
      // Resolving is skipped when the reader is gone or no longer wants the load, but the message
      // is still posted so the task reaches handleMessage2 and is pooled.
      if (reader != null && reader.isLoadRequested()) {
        ReaderApplication application = ReaderApplication.getInstance();
        ComicDatabase database = ComicDatabase.getInstance(application);
        // With find-next-in-folder enabled a full resolve is always done; otherwise the cheaper
        // entry lookup is tried first and resolve is only the fallback when it returns null.
        if (AppSettings.isFindNextComicInFolder(application)) {
          entry = database.resolve(application, uri, keepOpen);
        } else {
          entry = database.resolveEntry(application, uri, keepOpen);
          if (entry == null) {
            entry = database.resolve(application, uri, keepOpen);
          }
        }
      }
      mainHandler.obtainMessage(0, this).sendToTarget();
    }

  }

  private abstract class AbstractTask extends MessageTask implements ResultCallback {
    int width, height;
    String rootPath = null;
    ComicDatabase.BrowsableItem item = null;
    WeakReference ownerRef = null;
    int pageCount = -1;
    ImageFrame frame = null;
    boolean available = false;
    TextMatcher matcher = new TextMatcher();
    BitmapFactory.Options options = new BitmapFactory.Options();

    abstract void onFinished();

    abstract void deliver(Object target, ImageFrame frame, boolean available);

    abstract Object currentTarget();

    /**
     * Covers are cached as cover-<id>.webp under the covers path, e.g. id 42 gives cover-42.webp.
     * On a miss the image is decoded from its source, the page count is stored only when known (>
     * 0), and the frame is written to the cache.
     */
    private boolean loadCover(long id, Uri uri, Uri uri2) {
      File file = new File(UiUtils.getCoversPath(rootPath));
      boolean result = true;
      if (!file.exists()) {
        file.mkdir();
      }
      File file2 = new File(file, "cover-" + id + ".webp");
      if (file2.exists()) {
        result = decodeFile(file2);
      } else {
        result = loadFromUri(uri, uri2);
        if (result) {
          if (pageCount > 0) {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicPageCount(id, pageCount);
          }
          PageLoader.saveFrame(PageLoader.this, file2, frame);
        }
      }
      return result;
    }

    /**
     * options is reused across requests, so every output and input field is reset before decoding.
     * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
     */
    private boolean decodeFile(File file) {
      options.inSampleSize = 0;
      options.outHeight = 0;
      options.outWidth = 0;
      options.outMimeType = null;
      options.inJustDecodeBounds = false;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      options.inTempStorage = obtainBuffer(PageLoader.this);
      Bitmap bitmap = null;
      try {
        bitmap = BitmapFactory.decodeFile(file.getPath(), options);
      } catch (Throwable error) {
        if (error instanceof OutOfMemoryError) {
          ReaderApplication.showToastRes(2131951915);
        }
        bitmap = null;
      } finally {
        // The temp buffer is returned in finally so it goes back to the pool even when decoding
        // throws.
        returnBuffer(PageLoader.this, options.inTempStorage);
        options.inTempStorage = null;
      }
      if (bitmap != null) {
        this.frame = new StaticFrame(bitmap);
        // The frame is acquired here and released in handleMessage2.
        this.frame.acquire();
        return true;
      } else {
        return false;
      }
    }

    /**
     * Folder thumbnails are keyed by a UUID derived from the folder URI, so the same folder always
     * maps to the same cache file.
     */
    private boolean loadByUri(Uri uri) {
      File file = new File(UiUtils.getFoldersPath(rootPath));
      boolean result = true;
      if (!file.exists()) {
        file.mkdir();
      }
      UUID uuid = UuidGenerator.fromUri(uri, true);
      File file2 = new File(file, uuid + ".webp");
      if (file2.exists()) {
        result = decodeFile(file2);
      } else {
        result = loadFromUri(uri, null);
        if (result) {
          PageLoader.saveFrame(PageLoader.this, file2, frame);
        }
      }
      return result;
    }

    /**
     * Source order: a local URI is used directly; otherwise a separate cover URI is treated as
     * local; otherwise server sources are decoded remotely. Network URIs are used only when
     * thumbnail streaming is enabled, and anything else yields false.
     */
    public boolean loadFromUri(Uri uri, Uri uri2) {
      boolean remote = true;
      Uri finalUri;
      if (UriHelper.isLocalUri(uri)) {
        remote = false;
        finalUri = uri;
      } else if (uri2 != null) {
        remote = false;
        finalUri = uri2;
      } else {
        if (SourceRouter.isServerSource(uri)) {
          remote = true;
        } else if (SourceRouter.isNetworkUri(uri) && AppSettings.isStreamThumbs(ReaderApplication.getInstance())) {
          remote = false;
        } else {
          return false;
        }
        finalUri = uri;
      }
      if (remote) {
        return decodeImage(finalUri, height, width, this);
      } else if ("pdf".equals(UiUtils.getExtension(finalUri.getPath()))) {
        return decodePdf(PageLoader.this, finalUri, height, width, this);
      } else {
        return decodeUri(PageLoader.this, matcher, finalUri, options, width, height, this);
      }
    }

    @Override
    public void run() {
      // what codes: 2 means the target is gone and nothing is delivered, 0 means no image and an
      // empty result is delivered, 1 means an image was loaded.
      int what = 2;
      if (currentTarget() != null) {
        ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
        what = 0;
        ComicDatabase.BrowsableItem stored = database.queryComicItem(item.getUri3(), false);
        long id;
        Uri uri, uri2;
        // A stored database record takes precedence over the fields of the requested item.
        if (stored != null) {
          id = stored.getId();
          available = stored.isAvailable();
          uri = stored.getUri3();
          uri2 = stored.getCoverUri();
        } else {
          id = item.getId();
          available = item.isAvailable();
          uri = item.getUri3();
          uri2 = item.getCoverUri();
        }
        // id > 0 means the comic has a database row and a cover cache file. Directories try their
        // own thumbnail first, then fall back to the cover of their first file.
        if (id > 0) {
          if (loadCover(id, uri, uri2)) {
            what = 1;
          }
        } else if (item.isDirectory()) {
          if (loadByUri(item.getUri3())) {
            what = 1;
          } else {
            stored = database.findFirstFile(item.getUri3());
            if (stored != null && stored.getId() > 0) {
              if (loadCover(stored.getId(), stored.getUri3(), stored.getCoverUri())) {
                what = 1;
                available = stored.isAvailable();
              }
            }
          }
        }
      }
      mainHandler.obtainMessage(what, this).sendToTarget();
    }

    public void setRequest(String rootPath, ComicDatabase.BrowsableItem item, Object ownerRef, int width, int height) {
      this.rootPath =  rootPath;
      this.width = width;
      this.height = height;
      this.item = item;
      this.ownerRef = new WeakReference(ownerRef);
    }

    @Override
    public void onPageReady(ImageFrame frame, int count) {
      // A null frame is ignored, leaving any earlier frame and page count in place.
      if (frame != null) {
        this.frame = frame;
        this.frame.acquire();
        this.pageCount = count;
      }
    }

    @Override
    public void handleMessage2(Message message) {
      Object target = currentTarget();
      int what = message.what;
      if (what == 1) {
        deliver(target, frame, available);
      } else if (what == 0) {
        deliver(target, null, false);
      }
      item = null;
      pageCount = -1;
      ownerRef.clear();
      ownerRef = null;
      if (frame != null) {
        frame.release();
      }
      frame = null;
      available = false;
      onFinished();
    }

  }


 private class CoverTask extends MessageTask {
    private WeakReference activityRef;
    private ComicDatabase.Comic comic;

    CoverTask(BrowserActivity activity, ComicDatabase.Comic comic) {
      activityRef = new WeakReference(activity);
      this.comic = comic;
    }

    @Override
    public void handleMessage2(Message message) {
      BrowserActivity activity = (BrowserActivity) activityRef.get();
      if (activity != null) {
        ReaderApplication.getInstance().evictAllCaches();
        if (message.what == 0) {
          Uri dataUri = comic.getDataUri();
          Uri sourceUri = comic.source.getUri2();
          ReaderActivity.startReader(activity, comic.id, sourceUri, dataUri, comic.getTitle());
        } else {
          activity.promptPending = true;
        }
        activityRef.clear();
      }
      activityRef = null;
      comic = null;
    }

    /**
     * Every path here posts what 0, whether authentication succeeds or fails or the activity is
     * already gone.
     */
    @Override
    public void run() {
      BrowserActivity activity = (BrowserActivity) activityRef.get();
      if (activity != null) {
        ComicDatabase.Comic current = comic;
        CoverTask task = this;
        SourceRouter.authenticate(ReaderApplication.getInstance(), current.source.getUri2(),
            false, () -> {
              // Only touch the storage source when running off the main thread.
              if (Looper.myLooper() != Looper.getMainLooper()) {
                StorageProvider provider = SourceRouter.createFolderSource(current.source.getUri2(), true);
                if (provider != null) {
                  ComicDatabase.getInstance(activity).applyItem(provider, current);
                }
              }
              task.getOuter().mainHandler.obtainMessage(0, task).sendToTarget();
            }, () -> {
              task.getOuter().mainHandler.obtainMessage(0, task).sendToTarget();
            });
      } else {
        mainHandler.obtainMessage(0, this).sendToTarget();
      }
    }

    private PageLoader getOuter() {
      return PageLoader.this;
    }

  }

  private class FolderTask extends MessageTask {
    private WeakReference listRef;
    private List items;
    private boolean evictFolders;
    private List comics;
    private int nextIssues = 0;
    private final ComicDatabase.ComicStats stats = new ComicDatabase.ComicStats(0, 0L);
    private List extras;
    private int progressCount;

    @Override
    public void handleMessage2(Message message) {
      ItemListFragment fragment = (ItemListFragment) listRef.get();
      if (fragment != null) {
        fragment.showItems(comics, items, extras, nextIssues, stats.count, stats.time, progressCount);
      }
      listRef.clear();
      items = null;
      comics = null;
      extras = null;
      listRef = null;
      nextIssues = 0;
      evictFolders = false;
      progressCount = 0;
      getPendingFlushes(PageLoader.this).offer(this);
    }

    public void setFolder(ItemListFragment fragment, boolean evictFolders2) {
      listRef = new WeakReference(fragment);
      evictFolders = evictFolders2;
    }

    @Override
    public void run() {
      // If the fragment has been collected, nothing is posted, so handleMessage2 does not run for
      // this request.
      ItemListFragment fragment = (ItemListFragment) listRef.get();
      if (fragment != null) {
        ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
        items = new ArrayList();
        comics = new ArrayList<>();
        database.buildItemList(comics, items);
        // Cached thumbnails of directory entries are dropped so they are rebuilt on next display.
        if (evictFolders) {
          for (ComicDatabase.Comic comic : (List<ComicDatabase.Comic>) comics) {
            if (comic.isDirectory()) {
              UriHelper.evictCachedThumbnail(comic);
            }
          }
        }
        // nextIssues stays 0 when suggestions are disabled.
        if (AppSettings.isMakeSuggestions(ReaderApplication.getInstance())) {
          nextIssues = database.countNextIssues();
        } else {
          nextIssues = 0;
        }
        progressCount = database.countComicsWithProgress();
        database.loadComicStats(stats);
        extras = fragment.receiver.loadItems(ReaderApplication.getInstance());
        mainHandler.obtainMessage(0, this).sendToTarget();
      }
    }

  }

  private class ResultTask extends MessageTask {
    private WeakReference adapterRef = null;
    private List comics = null;
    private long locationId = 0;
    private boolean removeFiles = false;

    @Override
    public void handleMessage2(Message message) {
      SettingsFragment.FolderAdapter adapter = (SettingsFragment.FolderAdapter) adapterRef.get();
      if (adapter != null) {
        adapter.submitList(comics);
      }
      adapterRef.clear();
      adapterRef = null;
      comics = null;
      getPendingHeaders(PageLoader.this).offer(this);
    }

    void setResult(SettingsFragment.FolderAdapter adapter, long locationId2, boolean removeFiles2) {
      adapterRef = new WeakReference(adapter);
      locationId = locationId2;
      removeFiles = removeFiles2;
    }

    @Override
    public void run() {
      ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
      long locationId = this.locationId;
      // A positive locationId deletes that location first, so the list loaded afterwards already
      // reflects the removal.
      if (locationId > 0) {
        database.deleteLocation(locationId, removeFiles);
      }
      comics = database.listComics(false);
      mainHandler.obtainMessage(0, this).sendToTarget();
    }

  }

}
