/*
 * Runs the reader's background work on three thread pools and returns the results to the main
 * thread. Each job is a MessageTask subclass. A public schedule method takes an idle instance from
 * that type's bounded pool or creates a new one, fills its fields and submits it. run() works off
 * the main thread and, for most tasks, posts a Message whose obj is the task, so mainHandler calls
 * its handleMessage2 on the main thread to deliver the result, clear the fields and return the
 * task to its pool. Decoders share pooled 4096-byte buffers and common BitmapFactory.Options
 * rules, and FTP clients are pooled between openConnection and releaseConnection.
 */
package app.core;

import org.apache.commons.net.ftp.FTP;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.pdfium.PdfDocument;
import com.galdenor.cdisplay.pdfium.PdfiumCore;
import com.galdenor.cdisplay.reader.ReaderActivity;
import app.filename.DocumentFileUtils;
import app.image.ImageFrame;
import app.image.StaticFrame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;
import app.pdf.TextMatcher;
import android.graphics.ColorSpace;
import android.util.SparseBooleanArray;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.settings.AppSettings;
import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.galdenor.cdisplay.database.FolderHelper;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.SettingsFragment;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.pdf.Bookmark;
import app.pdf.UriResolver;
import com.galdenor.cdisplay.pdfium.util.Size;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import app.filename.MimeTypeDetector;
import app.filename.WebpFrameParser;
import app.image.AnimatedFrame;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;
import org.apache.commons.net.ftp.FTPFile;
import app.filename.FileNameParser;
import com.galdenor.cdisplay.database.NetworkFile;
import com.galdenor.cdisplay.database.StorageProvider;
import com.galdenor.cdisplay.image.Smb2File;
import java.net.MalformedURLException;
import jcifs.smb.SmbException;
import app.filename.UuidGenerator;

/**
 * Subclasses only supply the abstract decodeImage(Uri, int, int, ResultCallback), which
 * AbstractTask.loadFromUri calls for server sources. The unchecked suppression covers the raw
 * Queue and WeakReference fields, whose polled or dereferenced values are cast to concrete task
 * and view types throughout.
 */
@SuppressWarnings("unchecked")
public abstract class PageLoader {
    /**
     * Core size of each of the three executors and of the scheduler. The static block clamps the
     * processor count to the range 4..8, so a 2-core device still gets 4 threads and a 12-core
     * device gets 8.
     */
    private static final int threadCount;
    /**
     * Unit for the 1L keep-alive passed to every executor, so threads above the core size would
     * end after one idle second.
     */
    private static final TimeUnit keepAliveUnit;
    /**
     * Encoding name that convertEncoding compares against a client's control encoding, and that
     * openConnection installs as that encoding when the server accepts UTF-8 after login.
     */
    private static String charsetName;
    /**
     * Single DownloadNotifier created lazily by scheduleJob. Later calls resubmit this same
     * instance rather than creating another one, so all runs share its fields.
     */
    private DownloadNotifier currentTask = null;
    /**
     * Each executor queues work in an unbounded LinkedBlockingQueue. A ThreadPoolExecutor only
     * adds threads beyond its core size when the queue refuses a task, so these pools stay at
     * threadCount threads and the maximum of 100 is never used; surplus tasks wait in the queue.
     */
    protected final ThreadPoolExecutor decodeExecutor;
    protected final ThreadPoolExecutor renderExecutor;
    protected final ThreadPoolExecutor ioExecutor;
    /**
     * Recycle pools, one per task type. A task is polled from its pool when scheduled and offered
     * back when it finishes. The pool names do not follow the task names: for example,
     * folderTaskPool holds FolderTask while deletePool holds idle plain FTP clients.
     */
    private final Queue folderTaskPool = new BoundedQueue(30);
    private final Queue cleanPool = new BoundedQueue(30);
    private final Queue detailTaskPool = new BoundedQueue(30);
    private final Queue createTaskPool = new BoundedQueue(30);
    /**
     * Created in the constructor on the main Looper, so every handleMessage2 call runs on the main
     * thread.
     */
    protected final Handler mainHandler;
    private final Queue downloadPool = new BoundedQueue(30);
    private final Queue decodeResults = new BoundedQueue(30);
    /**
     * Idle plain FTP clients (CachedSession) waiting for reuse. openConnection polls this queue
     * and closeConnections walks it while holding its monitor, and releaseConnection offers
     * clients back to it.
     */
    private final Queue deletePool = new BoundedQueue(30);
    private final Queue pendingJoin = new BoundedQueue(30);
    private final Queue freeUriTasks = new BoundedQueue(30);
    private final Queue freeDeleteTasks = new BoundedQueue(30);
    private final Queue fileTaskPool = new BoundedQueue(30);
    /**
     * Keeps at most 10 spare byte arrays for reuse. takeBuffer allocates a new 4096-byte array
     * when this is empty, so the bound only limits reuse and not how many buffers can exist at
     * once.
     */
    private final Queue bufferPool = new BoundedQueue(10);
    private final Queue imageTaskPool = new BoundedQueue(30);
    private final Queue pendingBitmaps = new BoundedQueue(30);
    private final Queue freeRotateTasks = new BoundedQueue(30);
    private final Queue dbRemovePool = new BoundedQueue(30);
    private final Queue freeFileTasks = new BoundedQueue(30);
    private final Queue bitmapTaskPool = new BoundedQueue(30);
    private final Queue freeMergeTasks = new BoundedQueue(30);
    private final Queue cacheQueue = new BoundedQueue(30);
    private final Queue freeRenderTasks = new BoundedQueue(30);
    private final Queue freeOptionTasks = new BoundedQueue(30);
    private final Queue decodeQueue = new BoundedQueue(30);
    /**
     * Idle FTPS clients (CachedWriteRequest), locked and walked the same way as deletePool.
     */
    private final Queue getSecureClientPool = new BoundedQueue(30);
    private final Queue pendingCloses = new BoundedQueue(30);
    private final Queue closeAll = new BoundedQueue(30);
    /**
     * Runs only the recurring maintenance job set up in the constructor.
     */
    private final ScheduledThreadPoolExecutor scheduler;

    PageLoader() {
        decodeExecutor = new ThreadPoolExecutor(threadCount, 100, 1L, keepAliveUnit, new LinkedBlockingQueue<Runnable>());
        renderExecutor = new ThreadPoolExecutor(threadCount, 100, 1L, keepAliveUnit, new LinkedBlockingQueue<Runnable>());
        ioExecutor = new ThreadPoolExecutor(threadCount, 100, 1L, keepAliveUnit, new LinkedBlockingQueue<Runnable>());
        // Every message posted through this handler carries the posting task as obj, so the task
        // decides what its own what, arg1 and arg2 values mean.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                ((MessageTask) message.obj).handleMessage2(message);
            }
        };
        scheduler = new ScheduledThreadPoolExecutor(threadCount);
        // Runs every five minutes and reschedules itself each time.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Passing false disconnects every idle pooled FTP and FTPS client but keeps them
                // in their pools. openConnection then finds them disconnected and sets them up
                // again as fresh clients.
                PageLoader.runMaintenance(PageLoader.this, false);
                // Because the job reschedules itself only after its pass finishes, passes are five
                // minutes apart from the end of one pass to the start of the next, not at a fixed
                // rate.
                PageLoader.getScheduler(PageLoader.this).schedule(this, 5L, TimeUnit.MINUTES);
            }
        }, 5L, TimeUnit.MINUTES);
    }

    /**
     * Static accessors like this one let the inner task classes reach a private pool or helper of
     * the outer instance. freeFileTasks holds idle PageRenderTask2 instances.
     */
    static Queue freeUpdateTaskQueue(PageLoader loader) {
        return loader.freeFileTasks;
    }

    /**
     * decodeResults holds idle SaveBitmapTask instances; scheduleSaveBitmap polls it and
     * SaveBitmapTask.run offers itself back.
     */
    static Queue getDecodeResults(PageLoader loader) {
        return loader.decodeResults;
    }

    /**
     * Hands out a scratch array from the shared buffer pool; callers pair it with returnBuffer,
     * usually in a finally block.
     */
    static byte[] obtainBuffer(PageLoader loader) {
        return loader.takeBuffer();
    }

    /**
     * folderTaskPool holds idle FolderTask instances for loadHome.
     */
    static Queue getPendingFlushes(PageLoader loader) {
        return loader.folderTaskPool;
    }

    /**
     * freeOptionTasks holds idle ClearTask instances used by scheduleDelete.
     */
    static Queue getPendingReleases(PageLoader loader) {
        return loader.freeOptionTasks;
    }

    /**
     * Picks the output config for a true-colour still decode; see configureOptions.
     */
    static void applyConfig(BitmapFactory.Options options) {
        configureOptions(options);
    }

    /**
     * decodeQueue holds idle PageSizeTask instances used by scheduleRead in PDF mode.
     */
    static Queue getPendingDecodes(PageLoader loader) {
        return loader.decodeQueue;
    }

    // When the source reports UTF-8, turns every encoded byte into one char.
    private String convertEncoding(FTP encodingSource, String value) {
        // Only a client whose control encoding has been switched to UTF-8 is converted, and null
        // passes through. Iterating the byte array into an int widens each signed byte, and the
        // step below lifts negative values by 256. For "é", UTF-8 gives bytes -61 and -87, which
        // become 195 and 169, so the result is the two chars with those codes.
        if (value == null || !charsetName.equals(encodingSource.getControlEncoding())) {
            return value;
        }
        try {
            byte[] bytes = value.getBytes(charsetName);
            StringBuilder sb = new StringBuilder();
            for (int i : bytes) {
                if (i <= 0) {
                    i += 256;
                }
                sb.append((char) i);
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * fileTaskPool holds idle ExtractTask instances for default-mode scheduleRead.
     */
    static Queue getPendingThumbs(PageLoader loader) {
        return loader.fileTaskPool;
    }

    /**
     * pendingBitmaps holds idle SizeDecodeTask instances used by scheduleUriTask.
     */
    static Queue getPendingBitmaps(PageLoader loader) {
        return loader.pendingBitmaps;
    }

    /**
     * downloadPool holds idle FileSaveTask instances.
     */
    static Queue getFinishedBitmaps(PageLoader loader) {
        return loader.downloadPool;
    }

    /**
     * Queues a SizeDecodeTask on renderExecutor that reads one entry's bounds into cacheEntry and
     * then calls task.onTaskDone on the main thread.
     */
    static void loadUri(PageLoader loader, CacheEntry cacheEntry, Uri uri, ExtractTask task) {
        loader.scheduleUriTask(cacheEntry, uri, task);
    }

    /**
     * Full decode of the saved thumbnail for a page, or null when that file does not exist; see
     * decodeLocalFile.
     */
    static Bitmap decodeSampled(PageLoader loader, ReaderActivity readerActivity, int value, BitmapFactory.Options options) {
        return loader.decodeLocalFile(readerActivity, value, options);
    }

    /**
     * Keeps ARGB_8888 bitmaps and converts any other config to RGB_565.
     */
    static Bitmap ensureArgb(Bitmap bitmap) {
        return toArgb8888(bitmap);
    }

    /**
     * closeAll holds idle ResultTask instances used by enqueueSettings.
     */
    static Queue getPendingHeaders(PageLoader loader) {
        return loader.closeAll;
    }

    /**
     * Writes the frame's bitmap to file as WebP on renderExecutor.
     */
    static void saveFrame(PageLoader loader, File file, ImageFrame imageFrame) {
        loader.scheduleSaveBitmap(file, imageFrame);
    }

    /**
     * Gives a scratch array back to the shared buffer pool.
     */
    static void returnBuffer(PageLoader loader, byte[] bArr) {
        loader.releaseBuffer(bArr);
    }

    /**
     * Returns an RGB_565 version of bitmap. The input is recycled only when the copy succeeds.
     * Bitmap.copy returns null when it fails, and then the input comes back unchanged in its own
     * config, so callers cannot assume the result is RGB_565.
     */
    private static Bitmap toRgb565(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            Bitmap copyBitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
            if (copyBitmap != null) {
                bitmap.recycle();
                return copyBitmap;
            }
        }
        return bitmap;
    }

    // Bitmaps that are not ARGB_8888 are converted to RGB_565.
    private static Bitmap toArgb8888(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return toRgb565(bitmap);
        }
        return bitmap;
    }

    /**
     * The caller owns the returned array until it passes it to releaseBuffer and must not use it
     * after that, because another task may take it next.
     */
    private byte[] takeBuffer() {
        byte[] bArr = (byte[]) this.bufferPool.poll();
        return bArr == null ? new byte[4096] : bArr;
    }

    /**
     * Saves a thumbnail for the page only when the reader's thumb file for that page does not
     * exist yet.
     */
    static void finishTask(PageLoader loader, ReaderActivity readerActivity, int index, ImageFrame imageFrame) {
        loader.queueMissingFile(readerActivity, index, imageFrame);
    }

    /**
     * Puts Options into bounds-only mode with cleared outputs; see resetOptions.
     */
    static void prepareOptions(BitmapFactory.Options options) {
        resetOptions(options);
    }

    /**
     * Decodes the entry that the matcher picks as its best match into a scaled RGB_565 cover and
     * reports it to resultCallback together with matchCount. It opens the source with a pooled
     * buffer, opens the chosen entry, decodes bounds only, restarts the stream, chooses a sample
     * size, decodes, and then scales so one side equals the target. When the method returns
     * normally, the callback has been called once, with null if any step failed, and the return
     * value says whether a bitmap was made.
     */
    private boolean decodeImage(TextMatcher matcher, Uri uri, BitmapFactory.Options options, int targetWidth, int targetHeight, ResultCallback resultCallback) {
        Bitmap bitmapFromStream = null;
        int pageCount = 0;
        boolean success = false;
        byte[] buffer = takeBuffer();
        try {
            // A result other than 1 from open leaves pageCount at 0 and success false, and the
            // callback still receives null.
            if (matcher.open(uri, buffer) == 1) {
                pageCount = matcher.matchCount;
                if (pageCount > 0) {
                    // The matcher itself is used as the entry stream unless it holds a native
                    // source.
                    PdfDocumentStream activeDocument = matcher;
                    long windowStart = matcher.bestOffset;
                    String query = matcher.bestMatch;
                    // The chosen offset and name were copied out above, so releasing the matcher's
                    // native source does not lose them. A new PdfDocumentStream is then opened on
                    // the same uri and buffer to read the entry.
                    if (matcher.hasNativeSource()) {
                        matcher.releaseNative();
                        activeDocument = new PdfDocumentStream();
                        activeDocument.open(uri, buffer);
                    }
                    // Positions the stream on the chosen entry. When this fails, no decode happens
                    // and the callback gets null.
                    if (activeDocument.openSource(windowStart, query, false, null)) {
                        ReaderApplication app = ReaderApplication.getInstance();
                        Uri tempUri;
                        InputStream decodeInput;
                        // A native-backed entry is first copied to a temporary Uri and decoded
                        // from there. Otherwise the entry stream itself is decoded and later
                        // rewound with reset().
                        if (activeDocument.hasNativeSource()) {
                            // The entry is copied to a temporary file and read from there.
                            tempUri = UiUtils.copyToUri(app, activeDocument, 0L, null, null);
                            if (tempUri != null) {
                                try {
                                    decodeInput = DocumentFileUtils.openInputStream2(app, tempUri);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    decodeInput = null;
                                }
                            } else {
                                decodeInput = null;
                            }
                        } else {
                            tempUri = null;
                            decodeInput = activeDocument;
                        }
                        if (decodeInput != null) {
                            // resetOptions sets inJustDecodeBounds, so this first decodeStream
                            // only fills outWidth, outHeight and outMimeType.
                            resetOptions(options);
                            // A second pooled array serves as BitmapFactory scratch space. The
                            // finally block returns it, together with clearing the field, in every
                            // outcome.
                            options.inTempStorage = takeBuffer();
                            Bitmap decoded = null;
                            try {
                                BitmapFactory.decodeStream(decodeInput, null, options);
                                options.inJustDecodeBounds = false;
                                // The bounds pass used up the stream, so it must start again: the
                                // temporary file is simply reopened, while the direct entry stream
                                // relies on reset() going back to its start.
                                if (tempUri != null) {
                                    decodeInput.close();
                                    decodeInput = DocumentFileUtils.openInputStream2(app, tempUri);
                                } else {
                                    decodeInput.reset();
                                }
                                applyOptionsConfig(options);
                                // The side that limits the fit decides the sample size. With a
                                // 300x400 target (ratio 0.75) and a 1200x1000 image (ratio 1.2),
                                // the target is narrower, so height decides and computeSampleSize
                                // gets 1000 and 400. A target wider than the image lets width
                                // decide instead.
                                float targetRatio = (float) targetWidth / targetHeight;
                                float imageRatio = (float) options.outWidth / options.outHeight;
                                if (targetRatio > imageRatio) {
                                    options.inSampleSize = UiUtils.computeSampleSize(options.outWidth, targetWidth, 1.0F);
                                } else {
                                    options.inSampleSize = UiUtils.computeSampleSize(options.outHeight, targetHeight, 1.0F);
                                }
                                decoded = BitmapFactory.decodeStream(decodeInput, null, options);
                                if (decoded != null) {
                                    // The decoded bitmap is converted to RGB_565 before scaling,
                                    // so the scaled copy is made from that config.
                                    decoded = toRgb565(decoded);
                                    // Scaling keeps proportions and pins one side to the target.
                                    // Continuing the example, a decode that came back as 600x500
                                    // becomes (600*400)/500 = 480 wide by 400 high; integer
                                    // division rounds the free side down.
                                    if (targetRatio > imageRatio) {
                                        bitmapFromStream = Bitmap.createScaledBitmap(decoded, targetWidth, (decoded.getHeight() * targetWidth) / decoded.getWidth(), true);
                                    } else {
                                        bitmapFromStream = Bitmap.createScaledBitmap(decoded, (decoded.getWidth() * targetHeight) / decoded.getHeight(), targetHeight, true);
                                    }
                                    // createScaledBitmap can hand back its input when no scaling
                                    // is needed, so the decoded bitmap is recycled only when it is
                                    // a different object from the result.
                                    if (!decoded.equals(bitmapFromStream)) {
                                        decoded.recycle();
                                    }
                                }
                            } catch (Throwable throwable) {
                                // Only an OutOfMemoryError shows a toast; any other failure
                                // quietly yields a null result, and the partial bitmaps are
                                // recycled.
                                if (throwable instanceof OutOfMemoryError) {
                                    ReaderApplication.showToastRes(R.string.not_enough_memory);
                                }
                                if (decoded != null) {
                                    decoded.recycle();
                                }
                                if (bitmapFromStream != null) {
                                    bitmapFromStream.recycle();
                                    bitmapFromStream = null;
                                }
                            } finally {
                                // A temporary file is closed and deleted in every outcome. The
                                // direct entry stream is left open here and closed by closeSource
                                // below.
                                if (tempUri != null) {
                                    try {
                                        decodeInput.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    DocumentFileUtils.delete(ReaderApplication.getInstance(), tempUri);
                                }
                                releaseBuffer(options.inTempStorage);
                                options.inTempStorage = null;
                            }
                        }
                        // closeSource runs only when openSource succeeded, while releaseNative
                        // below runs whenever open returned 1 and matches were found.
                        activeDocument.closeSource();
                    }
                    activeDocument.releaseNative();
                }
                success = bitmapFromStream != null;
            }
        } finally {
            // The first pooled buffer goes back whether the decode worked, failed or threw.
            releaseBuffer(buffer);
        }
        if (bitmapFromStream == null) {
            resultCallback.onPageReady(null, pageCount);
        } else {
            // The callback receives a new StaticFrame wrapping the scaled bitmap;
            // AbstractTask.onPageReady acquires it.
            resultCallback.onPageReady(new StaticFrame(bitmapFromStream), pageCount);
        }
        return success;
    }

    /**
     * freeRotateTasks holds idle OpenTask instances used by scheduleOpen.
     */
    static Queue getPendingRecycles(PageLoader loader) {
        return loader.freeRotateTasks;
    }

    /**
     * Renders one PDF page with Pdfium into a white RGB_565 bitmap and reports it with the
     * document's page count. One requested size is kept and the other is enlarged to the page's
     * proportions, so the bitmap covers the requested box. With 1920 and 1080 for the first and
     * second size and an A4 page (842/595, about 1.415), 1920/1080 is about 1.778, which exceeds
     * 1.415, so the second size becomes 1920/1.415, about 1356.
     */
    private boolean renderPdfPage(Uri uri, int pageIndex, int targetHeight, int targetWidth, ResultCallback resultCallback) {
        Bitmap bitmap = null;
        int pageCount = 0;
        try {
            PdfiumCore pdfiumCore = new PdfiumCore(ReaderApplication.getInstance());
            PdfDocument pdfDocument;
            // Network Uris are opened through a NetBufferAccess and other Uris through a file
            // descriptor. A null access leaves the document null, so nothing is rendered,
            // pageCount stays 0 and the callback gets null.
            if (SourceRouter.isNetworkUri(uri)) {
                NetBufferAccess netBufferAccess = UriHelper.getNetBufferAccess(uri);
                pdfDocument = netBufferAccess != null ? pdfiumCore.openDocument(netBufferAccess) : null;
            } else {
                pdfDocument = pdfiumCore.openDocument(ReaderApplication.openFd(uri));
            }
            if (pdfDocument != null) {
                try {
                    pageCount = pdfiumCore.getPageCount(pdfDocument);
                    pdfiumCore.openPage(pdfDocument, pageIndex);
                    double height = targetHeight;
                    double width = targetWidth;
                    int pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);
                    // Only one of the two target dimensions is recomputed from the page's
                    // height-to-width ratio. The other is kept as passed in.
                    double pageRatio = pageHeight / (double) pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex);
                    if (height / width > pageRatio) {
                        targetWidth = (int) (height / pageRatio);
                    } else {
                        targetHeight = (int) (width * pageRatio);
                    }
                    bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
                    // -1 as an int colour has all bits set, which is opaque white, so blank areas
                    // of the page show white and not black.
                    bitmap.eraseColor(-1);
                    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0, targetWidth, targetHeight);
                } finally {
                    // The document is closed in finally, even when rendering throws; the outer
                    // catch then recycles the half-made bitmap.
                    pdfiumCore.closeDocument(pdfDocument);
                }
            }
        } catch (Throwable throwable) {
            if (throwable instanceof OutOfMemoryError) {
                ReaderApplication.showToastRes(R.string.not_enough_memory);
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        boolean success;
        // As in the image decoder, the callback is called with null on failure and the boolean
        // result mirrors whether a frame was delivered.
        if (bitmap != null) {
            resultCallback.onPageReady(new StaticFrame(bitmap), pageCount);
            success = true;
        } else {
            resultCallback.onPageReady(null, pageCount);
            success = false;
        }
        return success;
    }

    /**
     * cacheQueue holds idle PageRenderTask instances used by scheduleFileRender.
     */
    static Queue getPendingPages(PageLoader loader) {
        return loader.cacheQueue;
    }

    /**
     * imageTaskPool holds idle PageUpdateTask instances used by scheduleImageTask.
     */
    static Queue getPendingSaves(PageLoader loader) {
        return loader.imageTaskPool;
    }

    /**
     * pendingJoin holds idle CacheRemoveTask instances used by scheduleUriRemove.
     */
    static Queue getPendingReloads(PageLoader loader) {
        return loader.pendingJoin;
    }

    /**
     * ComicUriTask offers itself back to detailTaskPool when it finishes.
     */
    static Queue getComicUriTaskPool(PageLoader loader) {
        return loader.detailTaskPool;
    }

    /**
     * ComicRefreshTask offers itself back to createTaskPool when it finishes.
     */
    static Queue getComicRefreshTaskPool(PageLoader loader) {
        return loader.createTaskPool;
    }

    static {
        charsetName = "UTF-8";
        // Example: 2 processors give max(4, 2) = 4, and 16 processors give min(8, 16) = 8, so
        // every pool has between 4 and 8 core threads.
        threadCount = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));
        keepAliveUnit = TimeUnit.SECONDS;
    }

    /**
     * pendingCloses holds idle PositionSaveTask instances used by notifyFileReady.
     */
    static Queue getPendingCloses(PageLoader loader) {
        return loader.pendingCloses;
    }

    /**
     * Sets the config for a true-colour still decode. Below API 26 it is always ARGB_8888. From
     * API 26, outConfig from the bounds pass is available, so an image reported as ARGB_8888 keeps
     * it and anything else follows the RGB_565 rules of applyOptionsConfig.
     */
    private static void configureOptions(BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT < 26) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else if (options.outConfig == Bitmap.Config.ARGB_8888) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            applyOptionsConfig(options);
        }
    }

    /**
     * Gives the self-rescheduling maintenance job access to the scheduler.
     */
    static ScheduledThreadPoolExecutor getScheduler(PageLoader loader) {
        return loader.scheduler;
    }

    /**
     * Puts a reused Options object into a bounds-only state. The out fields are cleared so that
     * values left by a previous decode cannot be read as this image's size or type when the next
     * pass fails to set them. The colour-space fields exist only from API 26, which is why the
     * helpers are called only there.
     */
    private static void resetOptions(BitmapFactory.Options options) {
        // An inSampleSize of 0 is treated by BitmapFactory like 1, meaning no subsampling.
        options.inSampleSize = 0;
        options.outHeight = 0;
        options.outWidth = 0;
        options.outMimeType = null;
        if (Build.VERSION.SDK_INT >= 26) {
            BitmapOptions.setColorSpace(options, null);
            BitmapOptionsUtil.setOutConfig(options, null);
            BitmapOptionsUtil.setColorSpace(options, null);
        }
        options.inPreferredConfig = null;
        options.inJustDecodeBounds = true;
    }

    /**
     * LinkedBlockingQueue whose offer returns false once size reaches capacity instead of growing.
     * Returning a task or client to a full pool therefore simply drops it for garbage collection.
     */
    protected static class BoundedQueue<E> extends LinkedBlockingQueue<E> {
        private int capacity;

        @Override 
        public boolean offer(E o) {
            if (size() < this.capacity) {
                return super.offer(o);
            }
            return false;
        }

        BoundedQueue(int capacity) {
            this.capacity = capacity;
        }

        BoundedQueue() {
            this(30);
        }
    }

    /**
     * Receives a decoded frame, or null on failure. The decoders in this class pass the document's
     * page count or the matcher's count as the second argument.
     */
    protected interface ResultCallback {
        void onPageReady(ImageFrame imageFrame, int pageIndex);
    }

    /**
     * Writes the given value with ComicDatabase.setSortOrder on renderExecutor and posts no
     * message back.
     */
    private class PositionTask extends MessageTask {
        int position;

        public void setPosition(int value) {
            this.position = value;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setSortOrder(position);
        }

        private PositionTask() {
            super();
        }
    }

    /**
     * From API 26, a JPEG not already reported as RGB_565 gets RGB_565 when the soft-encode
     * setting is off, after forcing sRGB when the reported colour space is null or has id -1. With
     * the setting on, it gets RGB_565 only when the colour space id is 0. Any other JPEG keeps the
     * caller's inPreferredConfig. Every other image type, and every image below API 26, is decoded
     * as RGB_565.
     */
    private static void applyOptionsConfig(BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT >= 26 && "image/jpeg".equals(options.outMimeType)) {
            if (options.outConfig != Bitmap.Config.RGB_565) {
                if (!AppSettings.isSoftEncodeRgb565(ReaderApplication.getInstance())) {
                    if (options.outColorSpace == null || options.outColorSpace.getId() == -1) {
                        BitmapOptions.setColorSpace(options, ColorSpace.get(ColorSpace.Named.SRGB));
                    }

                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                } else if (options.outColorSpace != null && options.outColorSpace.getId() == 0) {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
            }
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

    }

    /**
     * Same conversion as toRgb565; used for pages decoded when the true-colour setting is off.
     */
    static Bitmap copyBitmap(Bitmap bitmap) {
        return toRgb565(bitmap);
    }

    /**
     * The array must not be null, because LinkedBlockingQueue rejects null elements. When the pool
     * already holds 10 arrays, the offer fails and the array is dropped.
     */
    private void releaseBuffer(byte[] buffer) {
        bufferPool.offer(buffer);
    }

    /**
     * Entry point for the maintenance job and for reset; clear decides whether the pools are
     * emptied.
     */
    static void runMaintenance(PageLoader loader, boolean clear) {
        loader.closeConnections(clear);
    }

    /**
     * SaveBitmapTask.setup acquires the frame, so it stays valid after the caller releases its own
     * hold.
     */
    private void scheduleSaveBitmap(File file, ImageFrame frame) {
        SaveBitmapTask task = (SaveBitmapTask) decodeResults.poll();
        if (task == null) {
            task = new SaveBitmapTask();
        }

        task.setup(file, frame);
        renderExecutor.execute(task);
    }

    /**
     * Decodes the page's saved thumbnail in full as RGB_565, with no bounds pass and no sampling.
     * It returns null when the file does not exist or the decode fails, and it never throws for a
     * file that does not exist.
     */
    private Bitmap decodeLocalFile(ReaderActivity activity, int page, BitmapFactory.Options options) {
        File file = activity.thumbFile(page);
        if (file.exists()) {
            options.inSampleSize = 0;
            options.outHeight = 0;
            options.outWidth = 0;
            options.outMimeType = null;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            // The pooled scratch array is handed back in finally even when decodeFile throws, and
            // the field is cleared so the Options object does not keep it.
            options.inTempStorage = this.takeBuffer();

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            } finally {
                this.releaseBuffer(options.inTempStorage);
                options.inTempStorage = null;
            }
            return bitmap;
        }
        return null;
    }

    /**
     * freeMergeTasks holds idle ProgressLoadTask instances used by scheduleUriRename.
     */
    static Queue getFreeMergeTasks(PageLoader loader) {
        return loader.freeMergeTasks;
    }

    // Disconnects every pooled FTP and FTPS client; the pools are emptied only when clear is set.
    private void closeConnections(boolean clear) {
        // Holding the pool's monitor while taking a toArray snapshot means only clients idle at
        // that moment are touched. A client a task has already polled from the pool is not in the
        // snapshot and keeps its connection.
        synchronized (deletePool) {
            Object[] clients = deletePool.toArray();

            for (int index = 0; index < clients.length; ++index) {
                FTPClient client = (FTPClient) clients[index];
                // Errors while disconnecting are ignored. CachedSession.disconnect also forgets
                // its cached host, port and login, so the next connect and login go to the server.
                if (client.isConnected()) {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                    }
                }
            }

            // With clear false, the clients stay pooled; openConnection sees them as not connected
            // and gives them the full fresh setup again.
            if (clear) {
                deletePool.clear();
            }
        }

        synchronized (getSecureClientPool) {
            Object[] clients = getSecureClientPool.toArray();

            for (int index = 0; index < clients.length; ++index) {
                FTPSClient client = (FTPSClient) clients[index];
                if (client.isConnected()) {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                    }
                }
            }

            if (clear) {
                getSecureClientPool.clear();
            }
        }
    }

    /**
     * Reuses a SizeDecodeTask and runs it on renderExecutor, not on decodeExecutor, where
     * ExtractTask itself runs.
     */
    private void scheduleUriTask(CacheEntry entry, Uri uri, ExtractTask extractTask) {
        SizeDecodeTask task = (SizeDecodeTask) pendingBitmaps.poll();
        if (task == null) {
            task = new SizeDecodeTask();
        }

        task.setArgs(entry, uri, extractTask);
        renderExecutor.execute(task);
    }

    static Queue getCleanPool(PageLoader loader) {
        return loader.cleanPool;
    }

    /**
     * Renders one PDF page for SavePageTask; see renderPdfPage.
     */
    static boolean renderBitmap(PageLoader loader, Uri uri, int page, int width, int height, ResultCallback callback) {
        return loader.renderPdfPage(uri, page, width, height, callback);
    }

    /**
     * Cover decode of a PDF always renders its first page.
     */
    private boolean loadUriSample(Uri uri, int width, int height, ResultCallback callback) {
        return renderPdfPage(uri, 0, width, height, callback);
    }

    /**
     * Lets the FTP subclasses route command arguments through convertEncoding.
     */
    static String resolveEntryName(PageLoader loader, FTPClient file, String path) {
        return loader.convertEncoding(file, path);
    }

    /**
     * Cover decode from an archive or document through a TextMatcher; see the private decodeImage.
     */
    static boolean decodeUri(PageLoader loader, TextMatcher source, Uri uri, BitmapFactory.Options options, int width, int height, ResultCallback callback) {
        return loader.decodeImage(source, uri, options, width, height, callback);
    }

    /**
     * Applies the RGB_565 rules for still decodes when the true-colour setting is off.
     */
    static void applyRgbConfig(BitmapFactory.Options options) {
        applyOptionsConfig(options);
    }

    /**
     * Used by AbstractTask.loadFromUri for files whose extension is pdf.
     */
    static boolean decodePdf(PageLoader loader, Uri uri, int width, int height, ResultCallback callback) {
        return loader.loadUriSample(uri, width, height, callback);
    }

    static Queue getFreeRenderTasks(PageLoader loader) {
        return loader.freeRenderTasks;
    }

    static Queue getFreeUriTasks(PageLoader loader) {
        return loader.freeUriTasks;
    }

    /**
     * An existing thumbnail file is never overwritten, so only the first frame delivered for a
     * page is saved.
     */
    private void queueMissingFile(ReaderActivity activity, int page, ImageFrame frame) {
        File file = activity.thumbFile(page);
        if (!file.exists()) {
            scheduleSaveBitmap(file, frame);
        }

    }

    static Queue getBitmapTaskPool(PageLoader loader) {
        return loader.bitmapTaskPool;
    }

    static Queue getFreeDeleteTasks(PageLoader loader) {
        return loader.freeDeleteTasks;
    }

    /**
     * Records reading progress through PageUpdateTask on renderExecutor. setup clones a non-null
     * selection, so later changes by the caller do not reach the stored state.
     */
    public void scheduleImageTask(long id, Uri uri, int position, int first, int last, int width, int height, SparseBooleanArray selection) {
        PageUpdateTask task = (PageUpdateTask) imageTaskPool.poll();
        if (task == null) {
            task = new PageUpdateTask();
        }

        task.setup(id, uri, position, first, last, width, height, selection);
        renderExecutor.execute(task);
    }

    /**
     * Every call submits the same DownloadNotifier, whose run loop keeps taking comics until the
     * storage helper's queue is empty.
     */
    void scheduleJob() {
        if (currentTask == null) {
            currentTask = new DownloadNotifier();
        }

        ioExecutor.execute(currentTask);
    }

    /**
     * OpenTask resolves the comic for uri on decodeExecutor and hands the resolved entry to
     * reader.onLoadFinished on the main thread.
     */
    public void scheduleOpen(Uri uri, boolean active, AbstractPageReader reader) {
        OpenTask task = (OpenTask) freeRotateTasks.poll();
        if (task == null) {
            task = new OpenTask();
        }

        task.setOpen(uri, active, reader);
        decodeExecutor.execute(task);
    }

    /**
     * A DownloadTask is always created fresh because its onFinished does nothing, so it is never
     * pooled. It starts with no item, uses the reader's cache directory as the root for saved
     * covers, and the reader is its weakly held owner.
     */
    public void scheduleFolderLoad(Uri uri, boolean keepAlive, int width, int height, AbstractPageReader reader) {
        DownloadTask task = new DownloadTask();

        task.sourceUri = uri;
        task.keepAlive = keepAlive;
        task.sourceName = null;
        task.setRequest(reader.getHost().getCacheDir().getPath(), null, reader, width, height);
        decodeExecutor.execute(task);
    }

    /**
     * FileSaveTask passes the Uri to DocumentFileUtils.delete on ioExecutor and recycles itself
     * after its main-thread message.
     */
    public void scheduleFileSave(Uri uri) {
        FileSaveTask task = (FileSaveTask) downloadPool.poll();
        if (task == null) {
            task = new FileSaveTask();
        }
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    /**
     * Empties the task pools listed here and the spare buffer pool. Pooled FTP clients are then
     * disconnected and dropped on renderExecutor, which keeps the network calls off the caller's
     * thread.
     */
    void reset() {
        bitmapTaskPool.clear();
        freeRenderTasks.clear();
        fileTaskPool.clear();
        decodeQueue.clear();
        freeFileTasks.clear();
        freeDeleteTasks.clear();
        freeUriTasks.clear();
        cleanPool.clear();
        cacheQueue.clear();
        decodeResults.clear();
        downloadPool.clear();
        pendingBitmaps.clear();
        dbRemovePool.clear();
        freeMergeTasks.clear();
        imageTaskPool.clear();
        bufferPool.clear();
        freeOptionTasks.clear();
        pendingCloses.clear();
        pendingJoin.clear();
        folderTaskPool.clear();
        freeRotateTasks.clear();
        closeAll.clear();

        renderExecutor.execute( () -> {
            closeConnections(true);
        });
    }

    /**
     * Does nothing when the reader already has pages. DEFAULT_MODE loads the archive's page list
     * with ExtractTask. TYPE_PDF first marks the reader as loading and measures pages with
     * PageSizeTask. Other modes schedule nothing.
     */
    public void scheduleRead(AbstractPageReader reader) {
        if (reader.getPages() == null) {
            int mode = reader.displayMode;
            if (mode == AbstractPageReader.DEFAULT_MODE) {
                ExtractTask task = (ExtractTask) fileTaskPool.poll();
                if (task == null) {
                    task = new ExtractTask();
                }

                task.setReader(reader);
                decodeExecutor.execute(task);
            } else if (mode == AbstractPageReader.TYPE_PDF) {
                reader.isLoading = true;
                PageSizeTask task = (PageSizeTask) decodeQueue.poll();
                if (task == null) {
                    task = new PageSizeTask();
                }

                task.setReader(reader);
                decodeExecutor.execute(task);
            }
        }
    }

    /**
     * SavePageTask copies the page into the pictures collection and shows a Snackbar with the
     * outcome; text, which may be null, becomes the base of the saved name.
     */
    public void scheduleText(int pos, AbstractPageReader reader, String text) {
        SavePageTask task = (SavePageTask) cleanPool.poll();
        if (task == null) {
            task = new SavePageTask();
        }

        task.setup(pos, reader, text);
        renderExecutor.execute(task);
    }

    /**
     * Positions that the reader rejects are ignored. Otherwise CachePageTask extracts the page to
     * a cache file for reader.onPageFileReady.
     */
    public void scheduleRow(int pos, AbstractPageReader reader) {
        if (reader.isValidPage(pos)) {
            CachePageTask task = (CachePageTask) freeUriTasks.poll();
            if (task == null) {
                task = new CachePageTask();
            }

            task.setup(pos, reader);
            decodeExecutor.execute(task);
        }
    }

    public void scheduleDelete(long id) {
        ClearTask task = (ClearTask) freeOptionTasks.poll();
        if (task == null) {
            task = new ClearTask();
        }
        task.setId(id);
        renderExecutor.execute(task);
    }

    /**
     * Arguments reach PageRenderTask.configure by position: text is the file path, active,
     * batchMode and enhance become nightMode, trackBackground and cropToFit, bgColor becomes the
     * pixel cap and alpha the scale.
     */
    public void scheduleFileRender(int pos, String text, AbstractPageReader reader, boolean active, boolean batchMode, boolean enhance, int bgColor, float alpha) {
        PageRenderTask task = (PageRenderTask) cacheQueue.poll();
        if (task == null) {
            task = new PageRenderTask();
        }

        task.configure(pos, text, reader, active, batchMode, enhance, bgColor, alpha);
        decodeExecutor.execute(task);
    }

    /**
     * Returns a connected, logged-in client for the uri's host and port, using 21 when the uri has
     * no port, and reuses a pooled client when one is idle. Callers must hand the client back
     * through releaseConnection. Session settings are applied only to fresh clients, which
     * includes new instances and pooled ones found disconnected, because a reused connected client
     * keeps its earlier settings.
     */
    public FTPClient openConnection(Uri uri) throws IOException {
        FTPClient client;
        // Only the exact scheme "ftps" selects the TLS client; any other scheme gets a plain FTP
        // client.
        boolean secure = "ftps".equals(uri.getScheme());
        boolean fresh;
        if (secure) { //加密的 ftps
            synchronized (getSecureClientPool) {
                client = (FTPClient) getSecureClientPool.poll();
            }

            if (client != null) {
                fresh = !client.isConnected();
            } else {  //取新的加密 FtpClient
                // Builds the FTPS subclass with protocol "TLS", and setAuthValue sets the AUTH
                // command argument to the same value.
                CachedWriteRequest secureClient = new CachedWriteRequest("TLS");
                client = secureClient;
                secureClient.setAuthValue("TLS");
                // Accepts any server certificate when the user chose to ignore SSL warnings
                if (AppSettings.isIgnoreSslWarnings(ReaderApplication.getInstance())) {
                    secureClient.setTrustManager(new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] certificates, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certificates, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    });
                }
                fresh = true;
            }
        } else {
            synchronized (deletePool) {
                client = (FTPClient) deletePool.poll();  //取回上次未用完的 FtpClient
            }

            if (client != null) {
                fresh = !client.isConnected();
            } else {
                client = new CachedSession();  //取新的 FtpClient
                fresh = true;
            }
        }

        int port = uri.getPort();
        // One-second connect timeout. For a pooled client already connected to the same host and
        // port, the overridden connect returns at once without network traffic.
        client.setConnectTimeout(1000);
        client.connect(uri.getHost(), port < 0 ? 21 : port);
        boolean loggedIn = false;
        String userinfo = uri.getUserInfo();
        if (userinfo != null) {
            // The limit of 2 keeps colons inside the password: "user:pa:ss" gives "user" and
            // "pa:ss", while "user" alone logs in with an empty password.
            String[] parts = userinfo.split(":", 2);
            if (parts.length > 0) {
                //使用可能为空的用户，和空密码
                loggedIn = parts.length > 1 ? client.login(parts[0], parts[1]) : client.login(parts[0], "");
                // After the login attempt, UTF-8 is chosen when the server accepts OPTS UTF8 ON or
                // lists a UTF8 feature. This also switches on convertEncoding for every later
                // command argument sent by the subclasses.
                if (client.doCommand("OPTS", "UTF8 ON") || client.hasFeature("UTF8")) {
                    client.setControlEncoding(charsetName);
                }
            }
        }

        if (!loggedIn) {  //用户不行, 或没有设置用户
            // Also reached when a user was given but login returned false. For the pooled
            // subclasses, a repeated anonymous login on the same connection returns true without
            // contacting the server.
            client.login("anonymous", "");
        }

        if (fresh) {
            // Keep-alive of 300 seconds for the control connection during long transfers.
            client.setControlKeepAliveTimeout(300L);
            client.setFileType(2); //Binary
            client.enterLocalPassiveMode();
            if (secure) {
                FTPSClient secureClient = (FTPSClient) client;
                // PBSZ 0 followed by PROT P is the standard FTPS step that asks for a protected
                // data channel, and it must follow the TLS control handshake before any transfer.
                secureClient.execPBSZ(0L);
                secureClient.execPROT("P");
            }
        }

        return client;
    }

    /**
     * FolderTask builds the home screen lists from the database on decodeExecutor; batchMode
     * controls whether cached folder thumbnails are evicted first.
     */
    public void loadHome(ItemListFragment fragment, boolean batchMode) {
        FolderTask task = (FolderTask) folderTaskPool.poll();
        if (task == null) {
            task = new FolderTask();
        }
        task.setFolder(fragment, batchMode);
        decodeExecutor.execute(task);
    }

    /**
     * CacheRemoveTask runs ComicDatabase.clearLocal on renderExecutor and returns itself to its
     * pool straight from run, without a main-thread step.
     */
    public void scheduleUriRemove(Uri uri, long id) {
        CacheRemoveTask task = (CacheRemoveTask) pendingJoin.poll();
        if (task == null) {
            task = new CacheRemoveTask();
        }

        task.setTarget(uri, id);
        renderExecutor.execute(task);
    }

    /**
     * Runs PositionTask, which stores pos with setSortOrder, on renderExecutor.
     */
    public void clearComicType(int pos) {
        PositionTask task = (PositionTask) dbRemovePool.poll();
        if (task == null) {
            task = new PositionTask();
        }
        task.setPosition(pos);
        renderExecutor.execute(task);
    }

    /**
     * Only the two pooled subclasses return to a pool, still connected and logged in, so the next
     * openConnection can skip connect and login. Any other FTPClient is disconnected here. When a
     * pool already holds 30 clients, the offer fails and the client is not kept.
     */
    public void releaseConnection(FTPClient client) {
        if (client instanceof CachedSession) {
            deletePool.offer(client);
        } else if (client instanceof CachedWriteRequest) {
            getSecureClientPool.offer(client);
        } else {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * ProgressLoadTask copies source to target on ioExecutor with progress shown in the reader.
     * setRequest marks the reader as loading.
     */
    public void scheduleUriRename(Uri source, Uri target, AbstractPageReader reader) {
        ProgressLoadTask task = (ProgressLoadTask) freeMergeTasks.poll();
        if (task == null) {
            task = new ProgressLoadTask();
        }

        task.setRequest(source, target, reader);
        ioExecutor.execute(task);
    }

    /**
     * The five flags reach both tasks by position with matching roles: the first marks a
     * thumbnail, the second is passed to UiUtils.applyEffects, the third marks a cancelled
     * request, the fourth turns on background-colour tracking, and the fifth is passed to
     * UiUtils.cropBorders. Invalid positions and other display modes schedule nothing.
     */
    public void scheduleRangeTask(int pos, AbstractPageReader reader, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, boolean fifthFlag, int color, float scale) {
        if (reader.isValidPage(pos)) {
            int mode = reader.displayMode;
            if (mode == AbstractPageReader.DEFAULT_MODE) {
                PageRenderTask2 task = (PageRenderTask2) freeFileTasks.poll();
                if (task == null) {
                    task = new PageRenderTask2();
                }

                task.setup(pos, reader, firstFlag, secondFlag, thirdFlag, fourthFlag, fifthFlag, color, scale);
                this.decodeExecutor.execute(task);
            } else if (mode == AbstractPageReader.TYPE_PDF) {
                RenderTask task = (RenderTask) freeDeleteTasks.poll();
                if (task == null) {
                    task = new RenderTask();
                }

                task.configure(pos, reader, firstFlag, secondFlag, thirdFlag, fourthFlag, fifthFlag, color, scale);
                this.decodeExecutor.execute(task);
            }

        }
    }

    /**
     * A new FtpDeleteTask per call; flag selects a recursive directory delete instead of a single
     * deleteFile.
     */
    public void deleteFromFtp(Uri uri, boolean flag) {
        FtpDeleteTask task = new FtpDeleteTask();
        task.setUri(uri, flag);
        ioExecutor.execute(task);
    }

    /**
     * Implemented by subclasses for server sources; AbstractTask.loadFromUri calls it for Uris
     * that SourceRouter.isServerSource accepts.
     */
    public abstract boolean decodeImage(Uri uri, int width, int height, ResultCallback callback);
    /**
     * Target for thumbnails loaded by ItemTask. getItem lets the task check that the callback
     * still shows the item it asked for.
     */
    public interface ItemCallback {
        void onItemResult(ImageFrame frame, int position, boolean flag);
        ComicDatabase.BrowsableItem getItem();
    }

    /**
     * accessDenied is true only when the query threw a SecurityException.
     */
    public interface ListCallback {
        void onListLoaded(List<ComicDatabase.Comic> items, boolean accessDenied);
    }

    /**
     * Downloads queued comics on ioExecutor. Each comic is copied to a random temporary file under
     * the app's temp directory, then copied to the destination the application resolves. Progress
     * appears in an ongoing notification with a cancel action and goes to the storage helper
     * through main-thread messages.
     */
    private class DownloadNotifier extends MessageTask {
        private long lastNotifyTime = 0;
        private MainApplication application = null;
        private NotificationManagerCompat notificationManager = null;
        private NotificationCompat.Builder progressBuilder = null;
        private String resolvedName = null;

        /**
         * Updates the notification and the storage helper, at most once per second unless force is
         * set.
         */
        private void updateProgress(final ComicDatabase.Comic comic, boolean force, int progress) {
            long now = System.currentTimeMillis();
            // Example: after an update at 10000 ms, a call at 10600 ms without force is skipped,
            // while one at 11001 ms goes through; forced calls always go through.
            if (!force && (now - this.lastNotifyTime) <= 1000) {
                return;
            }

            if (this.notificationManager.areNotificationsEnabled()) {
                // Builds the notification subtext: 3 pending files give "3 files left" and 1 gives
                // "1 file left". With progress 42 the text becomes "42% -3 files left".
                int pending = ReaderApplication.getStorageHelper().pendingCount();
                String extra;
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

                if (progress > 0) {
                    this.progressBuilder.setContentText(null);
                    this.progressBuilder.setProgress(100, progress, false);
                    extra = String.valueOf(progress) + "%" + (extra != null ? (" -" + extra) : "");
                } else {
                    // Progress 0 shows the started text and no progress values; positive progress
                    // replaces the text with a bar out of 100.
                    this.progressBuilder.setContentText("Download is started.");
                    this.progressBuilder.setProgress(0, 0, false);
                }

                this.progressBuilder.setSubText(extra);
                notificationManager.notify(6251456, this.progressBuilder.build());
            }

            // The progress message is sent even when notifications are disabled, so the storage
            // helper is still told.
            Message msg = PageLoader.this.mainHandler.obtainMessage(2, this);
            msg.arg1 = progress;
            msg.getData().putLong("id", comic.id);
            msg.sendToTarget();
            this.lastNotifyTime = now;
        }

        @Override
        public void handleMessage2(Message msg) {
            // Message codes: 0 means the download loop ended, 1 means a comic finished with its id
            // and destination path, 2 carries progress in arg1, and 3 reports a failed or
            // cancelled comic.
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

        @Override
        public void run() {
            // Per-run state is set up at the start of every run and cleared in the finally block
            // below, so the same instance can run again for the next batch.
            application = (MainApplication) ReaderApplication.getInstance();
            File temp = application.getTempDir();
            this.notificationManager = NotificationManagerCompat.from(this.application);
            this.progressBuilder = new NotificationCompat.Builder(this.application, ReaderApplication.ensureChannelId(this.application));
            this.lastNotifyTime = 0;

            // The cancel broadcast only stalls the storage helper. The copy callbacks below then
            // return false, which stops the current copy and sends it down the failure path.
            BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ReaderApplication.getStorageHelper().stall();
                }
            };

            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 26) {
                this.application.registerReceiver(cancelReceiver, new IntentFilter("cdisplayex.download.cancel"), 4);
            } else {
                this.application.registerReceiver(cancelReceiver, new IntentFilter("cdisplayex.download.cancel"));
            }

            // The notification is ongoing, so the user cannot swipe it away while downloads run;
            // it is cancelled in the finally block.
            progressBuilder.setOngoing(true).setPriority(1).setSmallIcon(android.R.drawable.stat_sys_download);

            Intent cancelIntent = new Intent("cdisplayex.download.cancel");
            int pendingFlags = sdk >= 31 ? 201326592 : 134217728;
            PendingIntent cancelPending = PendingIntent.getBroadcast(this.application, 1, cancelIntent, pendingFlags);
            progressBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, this.application.getResources().getString(2131951674), cancelPending);

            try {
            while (true) {
                // The loop ends when dequeue returns null.
                ComicDatabase.Comic comic = ReaderApplication.getStorageHelper().dequeue();
                if (comic == null) {
                    break;
                }

                final ComicDatabase.Comic current = comic;
                // A forced update with progress 0 makes the notification appear at once for each
                // new comic, whatever the throttle says.
                this.updateProgress(current, true, 0);

                // A random UUID name keeps each download's temporary file separate from earlier
                // ones in the same directory.
                String name = UUID.randomUUID().toString() + ".tmp";
                Uri tempUri = DocumentFileUtils.toUri(new File(temp, name));
                Uri source = current.source.getUri2();
                this.progressBuilder.setContentTitle(current.getTitle());

                // Copies the source into tempUri. Any callback that returns false stops the copy,
                // which then counts as a failure.
                final boolean success = SourceRouter.isImageReadable(source, tempUri, new UiUtils.CopyCallback() {
                    @Override
                    public boolean onProgress(long done, long total) {
                        boolean stalled = ReaderApplication.getStorageHelper().isStalled();
                        if (!stalled) {
                            // Percent of bytes copied: 512 of 2048 bytes gives (512*100)/2048 =
                            // 25. Non-forced calls are throttled to one per second.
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
                        // The string reported through onError is kept and later passed to
                        // resolveDocumentUri as the name part of the destination.
                        setResolvedName(DownloadNotifier.this, msg);
                    }
                });

                // On success, the destination is resolved and the temporary file is copied there;
                // the comic is then marked local on renderExecutor through notifyFileReady, and
                // what 1 is posted. continue skips the failure message below.
                if (success) {
                    Uri destUri = this.application.resolveDocumentUri(current.source.getUri2(), this.resolvedName);
                    if (destUri != null && DocumentFileUtils.copy(this.application, tempUri, destUri)) {
                        PageLoader.this.notifyFileReady(current.id, destUri);
                        Message doneMsg = PageLoader.this.mainHandler.obtainMessage(1, this);
                        doneMsg.getData().putLong("id", current.id);
                        doneMsg.getData().putParcelable("path", destUri);
                        doneMsg.sendToTarget();
                        continue;
                    }
                }

                // Reached when the copy failed or stalled, the destination could not be resolved,
                // or the second copy failed; the storage helper gets what 3 and the temporary file
                // is deleted.
                Message errMsg = PageLoader.this.mainHandler.obtainMessage(3, this);
                errMsg.getData().putLong("id", current.id);
                errMsg.sendToTarget();
                DocumentFileUtils.delete(this.application, tempUri);
            }
            } finally {
                // When the loop ends, all per-run state is released so the idle task holds no
                // Context, notification objects or receiver.
                if (this.notificationManager.areNotificationsEnabled()) {
                    this.notificationManager.cancel(6251456);
                }
                // The receiver registered at the start of run is always unregistered here, even
                // when the loop throws.
                this.application.unregisterReceiver(cancelReceiver);
                // what 0 is sent as the last message, so scheduleNext runs on the main thread
                // after every result message of this run.
                PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
                this.application = null;
                this.notificationManager = null;
                this.progressBuilder = null;
                this.resolvedName = null;
            }
        }

        static void notifyProgress(DownloadNotifier notifier, ComicDatabase.Comic comic, boolean force, int progress) {
            notifier.updateProgress(comic, force, progress);
        }

        static void setResolvedName(DownloadNotifier notifier, String name) {
            notifier.resolvedName = name;
        }
    }
    /**
     * Lists a folder through ComicDatabase on decodeExecutor and hands the list to a weakly held
     * ListCallback. The boolean settings pass straight through to queryFolder, and recursive also
     * loads details for each subfolder before delivery.
     */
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
        /**
         * Weak reference, so a queued query does not keep its fragment alive; a callback that has
         * been collected gets no result.
         */
        private WeakReference callbackRef;
        private List results;

        @Override
        public void handleMessage2(Message msg) {
            ListCallback callback = (ListCallback) callbackRef.get();
            if (callback != null) {
                // what 0 delivers the list, 1 delivers null, and 2 delivers whatever the fallback
                // produced with accessDenied true.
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
            // Only these fields are cleared before pooling; configure overwrites all the other
            // settings on the next use.
            uri = null;
            query = null;
            callbackRef.clear();
            callbackRef = null;
            results = null;
            limitSize = false;
            recursive = false;
            // bitmapTaskPool holds idle QueryTask instances for enqueueFileOperation.
            PageLoader.getBitmapTaskPool(PageLoader.this).offer(this);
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

        @Override
        public void run() {
            // 0: loaded, 1: failed, 2: access denied
            int result = 1;
            try {
                ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
                Uri target = uri;
                // The query string is passed to SourceRouter.parseAuthData together with the
                // target, and its result is the last argument of queryFolder.
                this.results = db.queryFolder(target, selectFiles, batchSize, preserveOrder, renameFiles, limitSize, randomize, includeHidden, overwrite, true,
                        SourceRouter.parseAuthData(target, query));
                result = 0;
            } catch (SecurityException ex) {
                // A SecurityException uses the limited fallback listing when FolderHelper supports
                // it and always reports what 2, so results can be null when no fallback applies.
                if (FolderHelper.supportsFallback(uri)) {
                    this.results = ComicDatabase.getInstance(ReaderApplication.getInstance()).queryFolderFallback(uri, true, batchSize, randomize);
                }
                result = 2;
            } catch (IOException ex) {
                // An IOException shows a toast and leaves result at 1 with null results. Any other
                // Throwable reports 1 without a message.
                ReaderApplication.showToastRes(2131951686);
            } catch (Throwable tx) {}

            List loaded = this.results;
            // Subfolder details load here on the background thread, so the callback receives fully
            // filled directory entries.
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
    /**
     * Loads a browser thumbnail through AbstractTask. Remote items run on ioExecutor and others on
     * renderExecutor, and the task returns to freeRenderTasks when done.
     */
    private class ItemTask extends AbstractTask {
        @Override
        void onFinished() {
            PageLoader.getFreeRenderTasks(PageLoader.this).offer(this);
        }

        /**
         * Results are delivered first; then a frame is cached under the item's Uri string.
         */
        void deliverResult(ItemCallback callback, ImageFrame frame, boolean flag) {
            if (callback != null) {
                callback.onItemResult(frame, pageCount, flag);
            }
            // A decoded frame is cached under the item's Uri string. A null frame records the Uri
            // in itemSet instead.
            if (frame != null) {
                ReaderApplication.getInstance().putCachedBitmap(item.getUri3().toString(), frame);
                return;
            }
            ReaderApplication.getInstance().itemSet.add(item.getUri3().toString());
        }

        @Override
        void deliver(Object callback, ImageFrame frame, boolean flag) {
            deliverResult((ItemCallback) callback, frame, flag);
        }

        /**
         * Returns the callback only while it still shows the same item, compared by Uri. A
         * callback that now shows a different item gets nothing, although the cache is still
         * filled.
         */
        @Override
        ItemCallback currentTarget() {
            Reference ref = this.ownerRef;
            if (ref != null) {
                ItemCallback callback = (ItemCallback) ref.get();
                if (callback != null && item.getUri3().equals(callback.getItem().getUri3())) {
                    return callback;
                }
            }
            return null;
        }
    }

    /**
     * str becomes the root path under which cover and folder thumbnails are stored, and n and max
     * are the target width and height.
     */
    public void enqueueItem(String str, ComicDatabase.Comic item, ItemCallback callback, int n, int max) {
        AbstractTask task = (ItemTask) freeRenderTasks.poll();
        if (task == null) {
            task = new ItemTask();
        }
        task.setRequest(str, item, callback, n, max);
        // Remote schemes go to ioExecutor; every other Uri is handled on renderExecutor.
        if (SourceRouter.isRemoteScheme(item.getUri3())) {
            ioExecutor.execute(task);
        } else {
            renderExecutor.execute(task);
        }
    }

    /**
     * QueryTask lists the folder on decodeExecutor; see QueryTask for the result codes.
     */
    public void enqueueFileOperation(Uri uri, String query, boolean selectFiles, int batchSize, boolean preserveOrder, boolean renameFiles, boolean recursive, boolean limitSize, boolean randomize, boolean includeHidden, boolean overwrite, ListCallback handler) {
        QueryTask task = (QueryTask) bitmapTaskPool.poll();
        if (task == null) {
            task = new QueryTask();
        }
        task.configure(uri, query, selectFiles, batchSize, preserveOrder, renameFiles, recursive, limitSize, randomize, includeHidden, overwrite, handler);
        decodeExecutor.execute(task);
    }

    /**
     * FileSaveTask passes this Uri to DocumentFileUtils.delete.
     */
    public void enqueueFile(File file) {
        scheduleFileSave(DocumentFileUtils.toUri(file));
    }

    /**
     * ResultTask optionally deletes the location updateId, with flag deciding whether files are
     * removed, and then sends the new comic list to the adapter.
     */
    public void enqueueSettings(SettingsFragment.FolderAdapter adapter, long updateId, boolean flag) {
        ResultTask task = (ResultTask) closeAll.poll();
        if (task == null) {
            task = new ResultTask();
        }
        task.setResult(adapter, updateId, flag);
        decodeExecutor.execute(task);
    }

    /**
     * Comics whose source is a ComicTask are first authenticated on ioExecutor through CoverTask.
     * Any other comic evicts all caches and starts the reader at once on the calling thread.
     */
    public void dispatchDownload(BrowserActivity browser, ComicDatabase.Comic item) {
        if (item.source instanceof ComicDatabase.ComicTask) {
            ioExecutor.execute(new CoverTask(browser, item));
        } else {
            ReaderApplication.getInstance().evictAllCaches();

            final Uri dataUri = item.getDataUri();
            final Uri sourceUri = item.source.getUri2();
            ReaderActivity.startReader(browser, item.id, sourceUri, dataUri, item.getTitle());
        }
    }

    /**
     * Marks the comic as stored locally at fileUri, on renderExecutor, with PositionSaveTask.
     */
    public void notifyFileReady(long taskId, Uri fileUri) {
        PositionSaveTask task = (PositionSaveTask) pendingCloses.poll();
        if (task == null) {
            task = new PositionSaveTask();
        }
        task.init(taskId, fileUri);
        renderExecutor.execute(task);
    }

    public void deleteFromSmb(Uri uri) {
        // Delete tasks are created fresh on every call rather than taken from a pool.
        SmbDeleteTask task = new SmbDeleteTask();
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    /**
     * Loads an archive's page list for a reader. The run on decodeExecutor opens reader.tempUri
     * with UriResolver, unpacking to cache files first when needed. The main thread then either
     * sets the pages straight away or sets them and starts one SizeDecodeTask per entry, finishing
     * through onTaskDone when every size is known. The task returns to its pool only from
     * updateProgress.
     */
    private class ExtractTask extends MessageTask {
        private WeakReference readerRef;
        private ComicDatabase.PageState cacheEntry;
        UriResolver pageList;
        /**
         * Number of SizeDecodeTasks still outstanding. It is only changed on the main thread, in
         * handleMessage2 and onTaskDone, so it needs no lock.
         */
        private int remaining;
        private int sessionId;

        /**
         * Handles what 0 (close the reader), 1 (all sizes known: refresh and save entries), 2 (set
         * pages without measuring), 3 (toast and close), 4 (show unpack progress) and 5 (advance
         * unpack progress). Codes 4 and 5 return early so the task stays in use; every other code
         * falls through to reset the fields and return the task to its pool.
         */
        private void updateProgress(int what, int progress, int max, AbstractPageReader reader) {
            if (reader != null) {
                ReaderActivity host = reader.getHost();
                if (host != null) {
                    // what 0 comes from run when the reader or its tempUri was gone, or open
                    // returned a state other than 1 or 2.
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
                            // what 2 means the document id was positive and
                            // CacheEntry.saveIfInvalid returned true, so the page list is handed
                            // over without a size pass.
                            reader.setPages(pageList.entries, Bookmark.buildTree(pageList.entries), sessionId, cacheEntry);
                            host.progressBar.setVisibility(8);
                            host.statusText.setVisibility(8);
                        }
                    } else {
                        // what 1 arrives from onTaskDone after the last SizeDecodeTask. The reader
                        // refreshes with the measured sizes, and for a positive document id the
                        // entries are saved.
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
            readerRef = null;
            cacheEntry = null;
            // Nulling entries does not affect the reader, which already holds the list reference
            // it got from setPages.
            pageList.entries = null;
            sessionId = -1;
            remaining = 0;
            getPendingThumbs(PageLoader.this).offer(this);
        }

        /**
         * Copies every entry, in ascending fileId order, into cache/reader/<taskId>/unpack as
         * <documentIndex>.<extension>. It posts what 4 before starting and what 5 with (i + 1,
         * total) per entry. It returns null when the host is gone, the reader closes, or a write
         * fails. Any existing unpack folder is deleted first, so no files from an earlier unpack
         * remain.
         */
        private File unpackPages(AbstractPageReader reader) {
            ReaderActivity host = reader.getHost();
            if (host != null) {
                File cacheDir = new File(host.getCacheDir().getPath() + "/reader");
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                cacheDir = new File(cacheDir, Integer.toString(host.getTaskId()));
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                cacheDir = new File(cacheDir, "unpack");
                if (cacheDir.exists()) {
                    UiUtils.deleteRecursively(cacheDir.getPath(), true);
                }
                cacheDir.mkdir();
                byte[] buffer = obtainBuffer(PageLoader.this);
                List<CacheEntry> entries = new ArrayList<>();
                try {
                    entries.addAll(pageList.entries);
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
                    // Sent only after sorting and the closed check, so a reader that closed in the
                    // meantime never shows the unpack status.
                    mainHandler.obtainMessage(4, this).sendToTarget();
                    PdfDocumentStream pdfStream = new PdfDocumentStream();
                    byte[] readBuf = obtainBuffer(PageLoader.this);
                    pdfStream.open(reader.tempUri, readBuf);
                    try {
                        int i = 0;
                        while (i < entries.size()) {
                            CacheEntry entry = entries.get(i);
                            // Entries whose source cannot be opened are skipped without a file,
                            // and the index still advances.
                            if (pdfStream.openSource(entry.fileId, entry.path, false, null)) {
                                if (reader.isClosed()) {
                                    return null;
                                }
                                // Example: on the 3rd of 40 entries, arg1 is 3 and arg2 is 40,
                                // which updateProgress uses as progress and max.
                                mainHandler.obtainMessage(5, i + 1, entries.size(), this).sendToTarget();
                                // Files are named by document index, so an entry with
                                // documentIndex 7 and a jpg extension is written as 7.jpg.
                                File outFile = new File(cacheDir, Integer.toString(entry.documentIndex) + '.' + UiUtils.getExtension(entry.path));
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
                                        pdfStream.closeSource();
                                    }
                                } catch (Throwable th) {
                                    // a page that cannot be written aborts the unpacking
                                    return null;
                                }
                            }
                            i++;
                        }
                    } finally {
                        // The extraction stream and its read buffer are released on every exit,
                        // including the early null returns above.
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

        /**
         * sessionId -1 and an empty resolver mark an idle task; updateProgress puts the same
         * values back before pooling.
         */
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
            int result = 0;
            // A missing reader or tempUri skips all work and posts what 0, which reaches
            // updateProgress and returns the task to its pool.
            if (!(reader == null || reader.tempUri == null)) {
                long docId = reader.getDocumentId();
                if (docId > 0) {
                    cacheEntry = ComicDatabase.getInstance(ReaderApplication.getInstance()).getReadingSettings(docId);
                }
                // A fresh list each run, because the previous list was handed to the reader.
                pageList.entries = new ArrayList();
                byte[] buffer = obtainBuffer(PageLoader.this);
                try {
                    // State 1 means the source opened and lists its pages, state 2 becomes what 3,
                    // and any other state leaves result at 0.
                    int state = pageList.open(reader.tempUri, buffer);
                    if (state == 1) {
                        // After unpacking, reader.tempUri points at the unpack folder and the
                        // resolver is reopened there, so every later page task reads the extracted
                        // files.
                        if (pageList.needsUnpack()) {
                            File dir = unpackPages(reader);
                            Uri uri;
                            if (dir == null || (uri = DocumentFileUtils.toUri(dir)) == null) {
                                pageList.close();
                                // unpacking failed
                                mainHandler.obtainMessage(666, this).sendToTarget();
                                return;
                            }
                            pageList.close();
                            pageList.entries.clear();
                            reader.tempUri = uri;
                            pageList.open(reader.tempUri, buffer);
                        }
                        sessionId = pageList.getSessionId();
                        ReaderActivity host = reader.getHost();
                        if (host != null) {
                            docId = reader.getDocumentId();
                            // result 1 asks the main thread to measure every entry; result 2 skips
                            // measuring when the document id is positive and saveIfInvalid returns
                            // true.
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
            // The resolver is closed before posting, and the entry list survives close for the
            // main thread to use.
            mainHandler.obtainMessage(result, this).sendToTarget();
        }

        public void setReader(AbstractPageReader reader) {
            readerRef = new WeakReference(reader);
        }

        /**
         * For what 1 with a live, open reader, the pages are set and one SizeDecodeTask is queued
         * per entry. The task then returns without recycling, because it stays in use until
         * onTaskDone counts down to zero. Every other case goes to updateProgress.
         */
        @Override
        public void handleMessage2(Message msg) {
            AbstractPageReader reader = null;
            if (readerRef != null) {
                reader = (AbstractPageReader) readerRef.get();
            }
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
         * Called on the main thread from SizeDecodeTask.handleMessage2. With 3 entries, the third
         * call brings remaining to 0 and finishes with updateProgress(1).
         */
        public void onTaskDone() {
            remaining--;
            if (remaining == 0) {
                updateProgress(1, 0, 0, (AbstractPageReader) readerRef.get());
            }
        }
    }

    /**
     * Builds the page list of a PDF for the reader on decodeExecutor. It creates one entry per
     * page, fills page sizes from Pdfium unless saveIfInvalid returns true, and normalises every
     * entry to about ten million pixels. It then posts what 1 on success or 0 on failure, and on
     * the main thread hands the list, with the converted HQLj result, to reader.setPages.
     */
    private class PageSizeTask extends MessageTask {
        private ComicDatabase.PageState cacheEntry;
        private List pageHeights;
        private List pageList;
        private WeakReference readerRef;

        /**
         * The first call shows the bar and status text and sets the maximum; later calls only move
         * the progress.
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
                        if (SourceRouter.isNetworkUri(reader.tempUri)) {
                            doc = null;
                            NetBufferAccess access = UriHelper.getNetBufferAccess(reader.tempUri);
                            if (access != null) {
                                doc = handle.openDocument(access);
                            }
                        } else {
                            doc = handle.openDocument(ReaderApplication.openFd(reader.tempUri));
                        }
                        if (doc != null) {
                            // Entries are created for every page before measuring, so a page whose
                            // size cannot be read keeps only its fileId.
                            int pageCount = handle.getPageCount(doc);
                            boolean cacheHit = false;
                            for (int i = 0; i < pageCount; i++) {
                                CacheEntry entry = new CacheEntry();
                                entry.fileId = i;
                                pageList.add(entry);
                            }
                            // An empty HQLj result is stored as null, so Bookmark.convertList
                            // receives null rather than an empty list.
                            pageHeights = handle.HQLj(doc);
                            if (pageHeights != null && pageHeights.size() == 0) {
                                pageHeights = null;
                            }
                            long docId2 = reader.getDocumentId();
                            // When CacheEntry.saveIfInvalid returns true for a positive id, the
                            // document is closed at once and the measuring below is skipped.
                            if (docId2 > 0 && CacheEntry.saveIfInvalid(host, docId2, pageList)) {
                                cacheHit = true;
                                handle.closeDocument(doc);
                            }
                            if (!cacheHit) {
                                try {
                                    // measuring stops at the first page without a usable size
                                    for(int j = 0; j < pageCount; ++j) {
                                        // BaGg gives the size of page j; a null or non-positive
                                        // size stops the loop, leaving later entries unmeasured.
                                        Size pageSize = handle.BaGg(doc, j);
                                        if (pageSize == null || pageSize.getWidth() <= 0 || pageSize.getHeight() <= 0) {
                                            break;
                                        }
                                        CacheEntry entry2 = (CacheEntry) pageList.get(j);
                                        entry2.fileId = j;
                                        entry2.width = pageSize.getWidth();
                                        entry2.height = pageSize.getHeight();
                                    }
                                } finally {
                                    handle.closeDocument(doc);
                                }
                                if (docId2 > 0) {
                                    CacheEntry.saveEntries(host, docId2, pageList);
                                }
                            }
                            // scale every page to about ten million pixels, keeping its aspect ratio
                            for (int i3 = 0; i3 < pageList.size(); i3++) {
                                CacheEntry entry3 = (CacheEntry) pageList.get(i3);
                                // Example: a 600x800 page has ratio 0.75, so height = sqrt(1e7 /
                                // 0.75) = 3651 and width = 3651 * 0.75 = 2738, about 9.996 million
                                // pixels.
                                double aspectRatio = ((double) entry3.width) / ((double) entry3.height);
                                entry3.height = (int) Math.sqrt(1.0E7d / aspectRatio);
                                entry3.width = (int) (((double) entry3.height) * aspectRatio);
                            }
                            result = 1;
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // result 0 covers a missing host, a document that failed to open, and any
                // exception; handleMessage2 then only resets the task.
                mainHandler.obtainMessage(result, this).sendToTarget();
            }
        }

        @Override
        public void handleMessage2(Message msg) {
            // Code 1 hides the progress views, clears isLoading and sets the pages with
            // PdfDocumentStream.STATE_OPEN as the session. Codes 2 and 3 only show progress and
            // keep the task in use; every other code just resets it.
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (reader != null) {
                ReaderActivity host = reader.getHost();
                int code = msg.what;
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

	/**
	 * Renders one archive page on decodeExecutor. A thumbnail first tries the saved thumb file and
	 * then SourceRouter.createPreviewSource. Otherwise the entry is extracted to a unique cache
	 * file and decoded: PDF pages by Pdfium, full-page GIF by GifDecoder, full-page WebP by
	 * WebpFrameParser, and anything else as a sampled still. The frame is acquired here and
	 * released after delivery.
	 */
	private class PageRenderTask2 extends MessageTask {
		/**
		 * Passed to UiUtils.applyEffects for PDF pages and to limitPixels or scaleToHeight for
		 * images.
		 */
		private boolean cropEnabled = false;
		/**
		 * Passed to UiUtils.cropBorders for full PDF pages and to limitPixels for full still
		 * images.
		 */
		private boolean rotateEnabled = false;
		/**
		 * When set, backgroundColor is taken from the rendered page or the first animation frame.
		 */
		private boolean fitToWidth = false;
		/**
		 * Opaque black until fitToWidth replaces it; handleMessage2 puts Color.BLACK back before
		 * pooling.
		 */
		private int backgroundColor = 0xff000000;
		private boolean thumbnail = false;
		private boolean cancelled = false;
		private Uri fileUri = null;
		private long pageKey = -1;
		private String pageName = null;
		private int pageIndex = -1;
		private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		private PdfDocumentStream pageStream = new PdfDocumentStream();
		private ImageFrame result = null;
		private WeakReference<AbstractPageReader> readerRef = null;
		/**
		 * Upper bound on the pixel count of a full-page render, applied after scaling by scale
		 * squared.
		 */
		private int maxPixels = 0;
		private float scale = 1;
		private File cacheFile = null;

		/**
		 * The entry's fileId and path are copied at setup, so the task renders the page it was
		 * given even if the reader's list changes before it runs.
		 */
		public void setup(int page, AbstractPageReader ctx, boolean thumb, boolean crop,
						  boolean cancel, boolean fitToWidth, boolean rotate, int maxPix, float scale) {
			this.fitToWidth = fitToWidth;
			this.cropEnabled = crop;
			this.cancelled = cancel;
			this.rotateEnabled = rotate;
			this.thumbnail = thumb;
			this.pageIndex = page;
			this.fileUri = ctx.tempUri;
			CacheEntry entry = ctx.getPage(pageIndex);
			this.pageKey = entry.fileId;
			this.pageName = entry.path;
			this.maxPixels = maxPix;
			this.scale = scale;
			this.readerRef = new WeakReference<AbstractPageReader>(ctx);
		}

		@Override
		public void handleMessage2(Message message) {
			// Thumbnails not marked cancelled that produced a frame are saved through finishTask
			// before showRender. Full pages receive the cache file together with the frame; it is
			// not deleted here.
			AbstractPageReader ctx = this.readerRef.get();
			if(ctx != null) {
				ReaderActivity host = ctx.getHost();
				if(host != null) {
					if(thumbnail) {
						if (!cancelled && this.result != null)
							finishTask(PageLoader.this, host, this.pageIndex, this.result);
						ctx.showRender(this.pageIndex, this.result, this.cancelled);
					}
					else ctx.onRenderComplete(this.pageIndex, this.result, this.backgroundColor,
							this.scale, cacheFile);
				}
			}

			cacheFile = null;
			fileUri = null;
			thumbnail = false;
			pageKey = -1;
			pageIndex = -1;
			pageName = null;
			readerRef.clear();
			readerRef = null;
			backgroundColor = Color.BLACK;

			// Releases the acquire taken in run. SaveBitmapTask, queued above through finishTask,
			// took its own acquire in setup, so the frame stays usable there.
			if(this.result != null) {
				this.result.release();
				this.result = null;
			}

			freeUpdateTaskQueue(PageLoader.this).offer(this);
		}

		@Override
		public void run() {
			boolean success = false;
			AbstractPageReader ctx = this.readerRef.get();

			// isPageRendered decides whether the page still needs this render; otherwise nothing
			// is decoded and what 0 is posted.
			if (ctx != null && ctx.isPageRendered(this.pageIndex, thumbnail, cancelled, scale)) {
				if (thumbnail && !cancelled) {
					// A thumbnail request that is not marked cancelled first uses the thumb file
					// already saved for that page, which skips extraction.
					Bitmap bitmap = decodeSampled(PageLoader.this, ctx.getHost(), pageIndex, decodeOptions);

					if (bitmap == null) {
						// Without a saved thumb, the preview source keyed by file, page and fileId
						// is tried before a full extraction.
						this.result = SourceRouter.createPreviewSource(fileUri, pageIndex,pageKey);
						if (this.result != null) {
							this.result.acquire();
							success = true;
						}
					} else {
						this.result = new StaticFrame(bitmap);
						this.result.acquire();
						success = true;
					}
				}

				if (!success) {
					byte[] buffer = obtainBuffer(PageLoader.this);
					Bitmap bitmap = null;
					try {
						this.cacheFile = null;

						{
							ReaderActivity host = ctx.getHost();
							if (host != null) {
								// Each page gets a unique file under a folder for the current task
								// id.
								File parent = new File(host.getCacheDir().getPath() + "/reader");
								if (!parent.exists())
									parent.mkdir();
								File subFolder = new File(parent, Integer.toString(host.getTaskId()));
								if (!subFolder.exists())
									subFolder.mkdir();
								this.cacheFile = new File(subFolder, UUID.randomUUID().toString() + ".page");
							}
						}

						// open must return 1 and the entry must open, with cacheFile as the
						// extraction target; otherwise no decode runs and result stays null.
						if (pageStream.open(fileUri, buffer) == 1 &&
								pageStream.openSource(pageKey, pageName, false, this.cacheFile)) {
							prepareOptions(this.decodeOptions);
							Object tempStore = obtainBuffer(PageLoader.this);
							this.decodeOptions.inTempStorage = (byte[]) tempStore;

							try {
								// Despite the local name, this is the true-colour setting; it
								// chooses ARGB_8888 over RGB_565 for rendered and decoded bitmaps.
								boolean isFile = AppSettings.isTrueColor(ReaderApplication.getInstance());

								// The rest of the entry is read through and the source closed
								// before Pdfium opens cacheFile, so the file holds the whole
								// entry.
								if (MimeTypeDetector.isPdfStream(pageStream)) {
									pageStream.skip(Integer.MAX_VALUE);
									pageStream.closeSource();
									PdfiumCore core = new PdfiumCore(ctx.getHost());
									PdfDocument doc = core.openDocument(ParcelFileDescriptor.open(cacheFile,
											ParcelFileDescriptor.MODE_READ_ONLY));

									if (doc != null) {
										int w, h;

										try {
											core.openPage(doc, 0);
											double ratio = (double) core.getPageWidthPoint(doc, 0) / core.getPageHeightPoint(doc, 0);

											// Example for a full page with scale 1, maxPixels
											// 8000000 and width/height ratio 0.75: the target is
											// capped to 8000000, h = sqrt(8000000 / 0.75) = 3265
											// and w = 3265 * 0.75 = 2448.
											if (thumbnail) {
												h = ctx.pageSpacing;
											} else {
												int target = Math.round(10000000 * scale * scale);
												if (target > maxPixels) target = maxPixels;
												h = (int) Math.sqrt(target / ratio);
											}

											w = (int) (h * ratio);
											bitmap = Bitmap.createBitmap(w, h, isFile ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
											bitmap.eraseColor(0xffffffff);
											core.renderPageBitmap(doc, bitmap, 0, 0, 0, w, h);
										} finally {
											core.closeDocument(doc);
										}

										// Effects run on every PDF render, while cropBorders below
										// applies only to full pages.
										bitmap = UiUtils.applyEffects(bitmap, this.cropEnabled);

										if (fitToWidth) {
											this.backgroundColor = UiUtils.getBitmapByteCount(bitmap);
										}

										if (!this.thumbnail) {
											bitmap = UiUtils.cropBorders(bitmap, this.rotateEnabled);
										}

										this.result = new StaticFrame(bitmap);
										this.result.acquire();
									}
								} else {
									// The stream is rewound to the start of the entry for a
									// bounds-only pass whose outMimeType picks the branch below.
									pageStream.rewind(cacheFile);
									BitmapFactory.decodeStream(pageStream, null, decodeOptions);

									// GIF is animated only for full pages, and WebP frames are
									// parsed only for full pages; thumbnails of any type fall
									// through to the still decode.
									if (this.thumbnail || !"image/gif".equals(decodeOptions.outMimeType)) {
										if (!this.thumbnail && "image/webp".equals(decodeOptions.outMimeType)) {
											pageStream.rewind(cacheFile);

											Canvas testCanvas = new Canvas();

											// If parseFrames reports failure, any partly built
											// animation is released, so the still decode below
											// runs instead.
											if (!WebpFrameParser.parseFrames(pageStream, (data, frameIndex, duration, background, blend, reset, lastFrame) -> {
												if (this.result == null) {
													// The first frame sets the sample size from the
													// whole image's bounds, and every later frame is
													// decoded with that same inSampleSize.
													this.result = new AnimatedFrame(this.decodeOptions.outWidth, this.decodeOptions.outHeight);
													this.result.acquire();
													int targetPixels = Math.round(decodeOptions.outWidth * decodeOptions.outHeight * this.scale * this.scale);
													if (targetPixels >= this.maxPixels) targetPixels = this.maxPixels;
													this.decodeOptions.inSampleSize = UiUtils.computeSampleSizeForPixels(decodeOptions.outWidth, decodeOptions.outHeight, targetPixels, ctx.density);
													this.decodeOptions.inJustDecodeBounds = false;
												}

												Bitmap frameBmp = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

												if (frameBmp != null) {
													// A blended frame that does not reset is drawn over
													// a mutable copy of the previous composed frame; the
													// separate frame bitmap is recycled.
													if (blend && !reset) {
														Bitmap prev = this.result.getBitmap();

														if (prev != null) {
															Bitmap copy = prev.copy(prev.getConfig(), true);
															testCanvas.setBitmap(copy);
															testCanvas.drawBitmap(frameBmp, 0, 0, null);
															testCanvas.setBitmap(null);
															frameBmp.recycle();
															frameBmp = copy;
														}
													}

													Bitmap proc;
													if (isFile) {
														proc = ensureArgb(frameBmp);
													} else {
														proc = copyBitmap(frameBmp);
													}

													// The first frame sets the background: the WebP's
													// own background value when non-zero, otherwise the
													// value computed from the frame bitmap.
													if (this.fitToWidth && frameIndex == 0) {
														this.backgroundColor = background == 0 ? UiUtils.getBitmapByteCount(proc) : background;
													}
													((AnimatedFrame) this.result).addFrame(proc, duration);
												}
											})) {
												if (result != null) {
													result.release();
													result = null;
												}
											}
											testCanvas.setBitmap(null);
										}
									} else {
										// The GIF entry is read to the end so cacheFile is
										// complete, and GifDecoder then reads that file.
										pageStream.skip(Integer.MAX_VALUE);
										pageStream.closeSource();

										try (FileInputStream inStream = new FileInputStream(cacheFile)) {
											BufferedInputStream buffStream = new BufferedInputStream(inStream);
											GifDecoder gifDrawable = new GifDecoder(new InputSource.InputStreamSource(buffStream));
											int count = gifDrawable.getNumberOfFrames();

											if (count > 0) {
												this.result = new AnimatedFrame(gifDrawable.getWidth(), gifDrawable.getHeight());
												this.result.acquire();
												bitmap = Bitmap.createBitmap(gifDrawable.getWidth(), gifDrawable.getHeight(), Bitmap.Config.ARGB_8888);

												for (int i = 0; i < count; i++) {
													gifDrawable.seekToFrame(i, bitmap);
													// The pixel target comes from the bounds pass and
													// the maxPixels cap; each frame is copied to the
													// chosen config and limited before being added.
													int target = Math.min(Math.round(decodeOptions.outWidth * decodeOptions.outHeight * this.scale * this.scale), this.maxPixels);
													Bitmap.Config conf = isFile ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
													Bitmap fr = UiUtils.limitPixels(bitmap.copy(conf, true), target, this.cropEnabled, false);

													if (i == 0 && this.fitToWidth) {
														this.backgroundColor = UiUtils.getBitmapByteCount(fr);
													}

													((AnimatedFrame) this.result).addFrame(fr, gifDrawable.getFrameDuration(i));
												}

												// One shared ARGB_8888 bitmap receives every seek,
												// and it is recycled once all frames have been
												// copied out.
												bitmap.recycle();
											}
										}
									}
								}

								// Nothing produced yet: decode the page as a single still image.
								if (this.result == null) {
									int target;
									if (this.thumbnail) {
										target = ctx.pageSpacing;
										// Thumbnails sample by height against pageSpacing, which
										// is also the height passed to scaleToHeight below.
										decodeOptions.inSampleSize = UiUtils.computeSampleSize(decodeOptions.outHeight, target, 1);
									} else {
										target = Math.round(decodeOptions.outWidth * decodeOptions.outHeight * this.scale * this.scale);
										if (target >= this.maxPixels) target = this.maxPixels;
										decodeOptions.inSampleSize = UiUtils.computeSampleSizeForPixels(decodeOptions.outWidth, decodeOptions.outHeight, target, ctx.density);
									}

									// Clearing the out sizes means a failed decode cannot leave
									// the bounds from the first pass behind.
									decodeOptions.inJustDecodeBounds = false;
									decodeOptions.outHeight = 0;
									decodeOptions.outWidth = 0;

									if (isFile) {
										applyConfig(decodeOptions);
									} else {
										applyRgbConfig(decodeOptions);
									}

									// The stream is rewound again because the bounds pass consumed
									// it.
									pageStream.rewind(cacheFile);
									bitmap = BitmapFactory.decodeStream(pageStream, null, decodeOptions);

									if (bitmap != null) {
										if (isFile) {
											bitmap = ensureArgb(bitmap);
										} else {
											bitmap = copyBitmap(bitmap);
										}

										if (this.fitToWidth) {
											this.backgroundColor = UiUtils.getBitmapByteCount(bitmap);
										}

										// Thumbnails are scaled to the pageSpacing height, while
										// full pages are limited to maxPixels.
										bitmap = this.thumbnail ? UiUtils.scaleToHeight(bitmap, target, this.cropEnabled) :
												UiUtils.limitPixels(bitmap, this.maxPixels, this.cropEnabled, this.rotateEnabled);

										this.result = new StaticFrame(bitmap);
										this.result.acquire();
									}
								}
							} catch (Throwable err) {
								// A failure drops any result and recycles the bitmap in progress;
								// only OutOfMemoryError shows a toast.
								if (err instanceof OutOfMemoryError) {
									ReaderApplication.showToastRes(R.string.render_out_of_memory);
								}
								this.result = null;
								if (bitmap != null) {
									bitmap.recycle();
								}
							} finally {
								returnBuffer(PageLoader.this, this.decodeOptions.inTempStorage);
								this.decodeOptions.inTempStorage = null;
							}
							// The entry source is closed only on the path where open and
							// openSource succeeded.
							pageStream.closeSource();
						}
						pageStream.releaseNative();
					} finally {
						returnBuffer(PageLoader.this, buffer);
					}
					success = this.result != null;
				}
			}

			// The cache file is kept only for a full page with a result, because it is handed to
			// onRenderComplete. Otherwise it is deleted here.
			File file = this.cacheFile;
			if (file != null && (this.result == null || this.thumbnail)) {
				file.delete();
				this.cacheFile = null;
			}

			// what 1 marks success; handleMessage2 reads the fields, not the code.
			PageLoader.this.mainHandler.obtainMessage(success ? 1 : 0, this).sendToTarget();
		}
	}

    /**
     * Runs ComicDatabase.clearLocal for the uri and id on renderExecutor and returns itself to its
     * pool straight from run; it posts no message.
     */
    public class CacheRemoveTask extends MessageTask {

        private Uri uri;
        private long id;

        public void setTarget(Uri passedUri, long fileId) {
            id = fileId;
            uri = passedUri;
        }

        @Override
        public void run() {
            MainApplication app = (MainApplication) ReaderApplication.getInstance();
            ComicDatabase database = ComicDatabase.getInstance(app);
            database.clearLocal(app, uri, id);
            uri = null;
            id = 0;
            PageLoader.getPendingReloads(PageLoader.this).offer(this);
        }
    }

    /**
     * Writes a frame's primary bitmap to a file as WebP at quality 50 on renderExecutor. Write
     * failures are ignored, and the frame is released in every case.
     */
    private class SaveBitmapTask extends MessageTask {
        private File file;
        private ImageFrame bitmapHolder;

        public void setup(File pathPass, ImageFrame holder) {
            file = pathPass;
            // Acquiring before storing keeps the bitmap alive after the caller releases its own
            // hold.
            holder.acquire();
            bitmapHolder = holder;
        }

        @Override
        public void run() {
            Bitmap bitmap = bitmapHolder.getPrimaryBitmap();
            try {
                if (bitmap != null) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 50, out);
                    } catch (IOException e) {
                        // write failures are ignored
                    }
                }
            } finally {
                // The release pairs with the acquire in setup, and the task returns to its pool
                // even when compress throws.
                bitmapHolder.release();
                bitmapHolder = null;
                file = null;
                PageLoader.getDecodeResults(PageLoader.this).offer(this);
            }
        }
    }

    /**
     * Renders one page of a PDF opened in the reader, on decodeExecutor. A thumbnail not marked
     * cancelled first uses the saved thumb file; otherwise Pdfium renders the page to a size
     * derived from scale, maxPixels or pageSpacing, then applies effects and, for full pages,
     * border cropping.
     */
    private class RenderTask extends MessageTask {

        private BitmapFactory.Options options = new BitmapFactory.Options();
        private boolean fitWidth = false;
        private boolean invert = false;
        private boolean autoColor = false;
        private int backgroundColor = Color.BLACK;
        private boolean thumbnail = false;
        private boolean cancelled = false;
        private int pageIndex = -1;
        private ImageFrame result = null;
        private int maxPixels = 0;
        private float scale = 1.0f;
        private WeakReference readerRef = null;

        @Override
        public void handleMessage2(Message msg) {
            // Thumbnails not marked cancelled that produced a frame are saved through finishTask
            // before showRender; full pages go to onRenderComplete with no cache file.
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (reader != null) {
                ReaderActivity activity = reader.getHost();
                if (activity != null) {
                    if (thumbnail) {
                        if ((!cancelled)&&(result != null)) {
                            PageLoader.finishTask(PageLoader.this, activity, pageIndex, result);
                        }
                        reader.showRender(pageIndex, result, cancelled);
                    }
                    else {
                        reader.onRenderComplete(pageIndex, result, backgroundColor, scale, null);
                    }
                }
            }

            thumbnail = false;
            pageIndex = -1;
            readerRef.clear();
            readerRef = null;
            if (result != null) {
                result.release();
                result = null;
            }
            PageLoader.getFreeDeleteTasks(PageLoader.this).offer(this);
        }

        public void configure(
                int pageToCommand,
                AbstractPageReader commandReader,
                boolean isThumbnail,
                boolean fitWidthRender,
                boolean isCancelled,
                boolean useAutoColor,
                boolean invertColors,
                int maxPixelRequestPass,
                float scalePass
        ) {
            fitWidth = fitWidthRender;
            invert = invertColors;
            autoColor = useAutoColor;
            thumbnail = isThumbnail;
            cancelled = isCancelled;
            pageIndex = pageToCommand;
            readerRef = new WeakReference<>(commandReader);
            maxPixels = maxPixelRequestPass;
            scale = scalePass;
        }

        @Override
        public void run() {
            boolean renderResult = false;
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (reader != null) {
                if (reader.isPageRendered(pageIndex, thumbnail, cancelled, scale)) {
                    PdfiumCore pdfiumCore;
                    PdfDocument doc;
                    if (thumbnail && !cancelled) {
                        Bitmap decoded = PageLoader.decodeSampled(PageLoader.this, reader.getHost(), pageIndex, options);
                        if (decoded != null) {
                            result = new StaticFrame(decoded);
                            result.acquire();
                            renderResult = true;
                        }
                    }
                    if (!renderResult) {
                        doc = null;
                        Bitmap bm = null;
                        try {
                            pdfiumCore = new PdfiumCore(reader.getHost());
                            // Network Uris open through NetBufferAccess; a null access leaves doc
                            // null, so the render is skipped and what 0 is sent.
                            if (SourceRouter.isNetworkUri(reader.tempUri)) {
                                NetBufferAccess netBufferStream = UriHelper.getNetBufferAccess(reader.tempUri);
                                if (netBufferStream != null) {
                                    doc = pdfiumCore.openDocument(netBufferStream);
                                }
                            } else {
                                doc = pdfiumCore.openDocument(ReaderApplication.openFd(reader.tempUri));
                            }
                            if (doc != null) {
                                try {
                                    pdfiumCore.openPage(doc, pageIndex);
                                    int width = pdfiumCore.getPageWidthPoint(doc, pageIndex);
                                    int height = pdfiumCore.getPageHeightPoint(doc, pageIndex);
                                    double ratio = width / (double) height;
                                    // Full pages aim for ten million pixels times scale squared,
                                    // capped at maxPixels. With scale 1.5 the aim is 22500000, and
                                    // with maxPixels 8000000 the cap wins.
                                    if (thumbnail) {
                                        height = reader.pageSpacing;
                                    } else {
                                        int area = Math.round(1e7f * scale * scale);
                                        height = (int) Math.sqrt(Math.min(area, maxPixels) / ratio);
                                    }
                                    int targetWidth = (int) (height * ratio);
                                    bm = Bitmap.createBitmap(
                                            targetWidth,
                                            height,
                                            AppSettings.isTrueColor(ReaderApplication.getInstance()) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
                                    );
                                    // White background, so transparent page areas do not show the
                                    // bitmap's default colour.
                                    bm.eraseColor(Color.WHITE);
                                    pdfiumCore.renderPageBitmap(
                                            doc, bm, pageIndex,
                                            0, 0, targetWidth, height
                                    );
                                    renderResult = true;
                                } finally {
                                    pdfiumCore.closeDocument(doc);
                                }
                                // applyEffects and the rest of the post-processing run after the
                                // document is closed.
                                bm = UiUtils.applyEffects(bm, fitWidth);
                                if (autoColor) {
                                    backgroundColor = UiUtils.getBitmapByteCount(bm);
                                }
                                if (!thumbnail) {
                                    bm = UiUtils.cropBorders(bm, invert);
                                }
                                result = new StaticFrame(bm);
                                result.acquire();
                            }
                        } catch (Throwable t) {
                            if (t instanceof OutOfMemoryError) {
                                ReaderApplication.showToastRes(2131951915);
                            }
                            if (bm != null) {
                                bm.recycle();
                            }
                            // On any exception the frame is dropped. renderResult may already be
                            // true, in which case what 1 is still sent, but with a null result.
                            result = null;
                        }
                    }
                }
            }
            mainHandler.obtainMessage(renderResult ? 1 : 0, this).sendToTarget();
        }
    }

    /**
     * Extracts one page entry to a new file under cache/reader/<taskId> on decodeExecutor and
     * gives that file, or null on failure, to reader.onPageFileReady on the main thread. Only
     * readers that are still attached are served.
     */
    private class CachePageTask extends MessageTask {
        private int pageIndex = -1;
        private Uri uri = null;
        private long pageId = -1;
        private String pageKey = null;
        private WeakReference readerRef = null;
        PdfDocumentStream downloader = new PdfDocumentStream();
        File outputFile = null;

        @Override
        public void handleMessage2(Message msg) {
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (reader != null) {
                if (reader.isAttached()) {
                    boolean done = (msg.what == 1);
                    if (done) {
                        reader.onPageFileReady(pageIndex, outputFile);
                    }
                    else {
                        reader.onPageFileReady(pageIndex, null);
                    }
                }
            }
            pageIndex = -1;
            uri = null;
            pageId = -1;
            pageKey = null;
            readerRef.clear();
            readerRef = null;
            outputFile = null;
            PageLoader.getFreeUriTasks(PageLoader.this).offer(this);
        }

        public void setup(int currentPage, AbstractPageReader reader) {
            pageIndex = currentPage;
            uri = reader.tempUri;
            CacheEntry entry = reader.getPage(currentPage);
            // The entry's fileId and path are copied at setup, so the task extracts the page it
            // was given.
            pageId = entry.fileId;
            pageKey = entry.path;
            readerRef = new WeakReference<>(reader);
        }

        @Override
        public void run() {
            try {
                boolean done = false;
                File outputDirectory;
                AbstractPageReader reader = (AbstractPageReader) readerRef.get();
                if (reader != null) {
                    if (reader.isAttached()) {
                        ReaderActivity activity = reader.getHost();
                        if (activity != null) {
                            outputDirectory = new File(activity.getCacheDir().getPath() + "/reader");
                            if (!outputDirectory.exists()) {
                                outputDirectory.mkdir();
                            }
                            outputDirectory = new File(outputDirectory, Integer.toString(activity.getTaskId()));
                            if (!outputDirectory.exists()) {
                                outputDirectory.mkdir();
                            }
                            outputFile = new File(outputDirectory, UUID.randomUUID().toString() + ".page");
                            if (!outputFile.exists()) {
                                byte[] downloadBuffer = PageLoader.obtainBuffer(PageLoader.this);
                                try {
                                    // Both pooled buffers are returned on every path: the copy
                                    // buffer right after the copy, and the download buffer in
                                    // finally.
                                    if (downloader.open(uri, downloadBuffer) == 1) {
                                        if (downloader.openSource(pageId, pageKey, false, null)) {
                                            byte[] buffer = PageLoader.obtainBuffer(PageLoader.this);
                                            boolean copied = false;
                                            try {
                                                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                                                try {
                                                    int bytesRead;
                                                    while((bytesRead = downloader.read(buffer)) != -1) {
                                                        fileOutputStream.write(buffer, 0, bytesRead);
                                                    }
                                                    fileOutputStream.flush();
                                                } finally {
                                                    fileOutputStream.close();
                                                }
                                                copied = true;
                                            } catch (Throwable t) {
                                                // a failed copy is reported as a missing page file
                                            }
                                            PageLoader.returnBuffer(PageLoader.this, buffer);
                                            downloader.closeSource();
                                            // done is true only when the whole copy finished; a
                                            // failure reports null to the reader.
                                            done = copied;
                                        }
                                        downloader.releaseNative();
                                    }
                                } finally {
                                    PageLoader.returnBuffer(PageLoader.this, downloadBuffer);
                                }
                            }
                        }
                    }
                }
                mainHandler.obtainMessage(done ? 1 : 0, this).sendToTarget();
            } catch (Throwable t) {
                // Any Throwable leaves run() unchanged through sneakyThrow, which does not wrap
                // it.
                throw sneakyThrow(t);
            }
        }

        // Rethrows checked exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Because of erasure, the cast to T is not checked at run time, so the exact throwable
            // is rethrown. The return type only lets callers write throw sneakyThrow(t); the
            // method never returns.
            throw (T) thrown;
        }
    }

    // Copies one page into the shared pictures folder and reports the outcome on the main thread.
    private class SavePageTask extends MessageTask {
        /**
         * Page identity and mode are copied from the reader at setup. result is the destination
         * Uri, and activity is held weakly so the Snackbar appears only while the host exists.
         */
        private int pageIndex = -1;
        private Uri uri = null;
        private long pageId = -1;
        private String cachePageName = null;
        private boolean pdfSave = false;
        private String name = null;
        private Uri result = null;
        private WeakReference activity = null;
        PdfDocumentStream pdfSource = new PdfDocumentStream();

        public void setup(int index, AbstractPageReader pageReader, String name) {
            pageIndex = index;
            uri = pageReader.tempUri;
            activity = new WeakReference(pageReader.getHost());
            CacheEntry entry = pageReader.getPage(index);
            pageId = entry.fileId;
            cachePageName = entry.path;
            pdfSave = pageReader.displayMode == AbstractPageReader.TYPE_PDF;
            this.name = name;
        }

        @Override
        public void handleMessage2(Message message) {
            // what 1 with a destination shows success with an Open action; what 1 without one, and
            // what 0, show the failure message.
            AppCompatActivity activity = (AppCompatActivity) this.activity.get();
            if (activity != null) {
                if (message.what == 1) {
                    // Kept locally: the field is cleared below, before the action can be clicked.
                    Uri result = this.result;
                    if (result != null) {
                        Snackbar.make(activity.getWindow().getDecorView(), R.string.file_saved, Snackbar.LENGTH_LONG)
                                .setAction(R.string.open_file, view -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(result, "image/*");
                                    activity.startActivity(intent);
                                }).show();
                    } else {
                        Snackbar.make(activity.getWindow().getDecorView(), R.string.save_failed, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(activity.getWindow().getDecorView(), R.string.save_failed, Snackbar.LENGTH_LONG).show();
                }
            }
            pageIndex = -1;
            uri = null;
            pageId = -1;
            cachePageName = null;
            pdfSave = false;
            name = null;
            this.activity.clear();
            this.activity = null;
            result = null;
            PageLoader.getCleanPool(PageLoader.this).offer(this);
        }

        @Override
        public void run() {
            try {
                // An AtomicInteger holds the outcome because a lambda can only capture effectively
                // final locals, and the render callback must change it.
                AtomicInteger state = new AtomicInteger();

                Context context = ReaderApplication.getInstance();
                if (context != null) {
                    File file = new File(ReaderApplication.getInstance().getTempDir(), UUID.randomUUID().toString());
                    if (!file.exists()) {
                        if (pdfSave) {
                            // PDF pages are rendered through renderBitmap with 1920 and 1080 and
                            // written as JPEG at quality 80. The callback releases the frame and
                            // sets the state to 1 only when a frame arrived.
                            PageLoader.renderBitmap(PageLoader.this, uri, pageIndex, 1920, 1080, (bitmap, page) -> {
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    if (bitmap != null) {
                                        bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, output);
                                        bitmap.release();
                                        state.set(1);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            });
                        } else {
                            // Other pages copy the entry's raw bytes into the temporary file; the
                            // state becomes 1 only when the whole copy finished.
                            byte[] buffer = PageLoader.obtainBuffer(PageLoader.this);
                            try {
                                if (pdfSource.open(uri, buffer) == 1) {
                                    if (pdfSource.openSource(pageId, cachePageName, false, null)) {
                                        byte[] tmp = PageLoader.obtainBuffer(PageLoader.this);
                                        try {
                                            try (OutputStream output = new FileOutputStream(file)) {
                                                int r;
                                                while ((r = pdfSource.read(tmp)) != -1) {
                                                    output.write(tmp, 0, r);
                                                }
                                                output.flush();
                                            }
                                            state.set(1);
                                        } catch (Throwable e) {
                                            // A failed copy leaves the state at 0, which reports the save as failed.
                                        } finally {
                                            PageLoader.returnBuffer(PageLoader.this, tmp);
                                        }
                                        pdfSource.closeSource();
                                    }
                                    pdfSource.releaseNative();
                                }
                            } finally {
                                PageLoader.returnBuffer(PageLoader.this, buffer);
                            }
                        }

                        // Example: name "Vol 1" and pageIndex 4 give "Vol 1 (page 5)", and a null
                        // name gives "page 5".
                        if (name != null) {
                            name = String.format(Locale.US, "%s (page %d)", name, pageIndex + 1);
                        } else {
                            name = String.format(Locale.US, "page %d", pageIndex + 1);
                        }
                        // The extension comes from the entry path even for a rendered PDF page; an
                        // empty extension is replaced by "jpeg" where it is used.
                        String ext = UiUtils.getExtension(cachePageName);
                        // From API 24, a bounds decode of the temporary file supplies the MIME
                        // type stored in MediaStore.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            options.inTempStorage = PageLoader.obtainBuffer(PageLoader.this);
                            try {
                                BitmapFactory.decodeFile(file.getPath(), options);
                            } finally {
                                PageLoader.returnBuffer(PageLoader.this, options.inTempStorage);
                                options.inTempStorage = null;
                            }
                            // A file the bounds decode cannot identify as an image is deleted and
                            // reported as a failure, without going through the state.
                            if (options.outMimeType != null && options.outMimeType.startsWith("image/")) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                                values.put(MediaStore.Images.Media.MIME_TYPE, options.outMimeType);
                                // From API 29, RELATIVE_PATH places the image under Pictures.
                                // Older versions set an explicit DATA path with a counter: if
                                // "page 5.jpg" exists, "page 5(1).jpg" is tried, then "page
                                // 5(2).jpg", and so on.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CDisplayEx");
                                } else {
                                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CDisplayEx/";
                                    File dir = new File(path);
                                    if (dir.exists() || dir.mkdirs()) {
                                        File target = new File(dir, String.format(Locale.US, "%s.%s", name, ext.isEmpty() ? "jpeg" : ext));
                                        for (int i = 1; target.exists(); i++) {
                                            target = new File(dir, String.format(Locale.US, "%s(%d).%s",
                                                    name, i, ext.isEmpty() ? "jpeg" : ext));
                                        }
                                        values.put(MediaStore.Images.Media.DATA, target.getPath());
                                    }
                                }
                                result = context.getContentResolver().insert(image, values);
                            } else {
                                file.delete();
                                mainHandler.obtainMessage(0, this).sendToTarget();
                                return;
                            }
                        } else {
                            // Below API 24, the destination is a plain file under Pictures, and
                            // result is that file's Uri.
                            String suffix = ext.isEmpty() ? "jpeg" : ext;
                            name = String.format(Locale.US, "%s.%s", name, suffix);
                            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            File out = new File(root, "CDisplayEx");
                            out.mkdirs();
                            File target = new File(out, name);
                            result = DocumentFileUtils.toUri(target);
                        }
                        // A failed copy sets the state back to 0. result stays set, but
                        // handleMessage2 shows the failure message because what is 0.
                        if (result != null && !DocumentFileUtils.copy(context, DocumentFileUtils.toUri(file), result)) {
                            state.set(0);
                        }
                        file.delete();
                    }
                }
                // The outcome reported is the state set while the copies were written; 1
                // shows the success message and 0 shows the failure message.
                mainHandler.obtainMessage(state.get(), this).sendToTarget();
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        // Lets checked exceptions leave run() unchanged.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Marks the comic docId as stored locally at uri on renderExecutor, then returns itself to
     * pendingCloses without a main-thread step.
     */
    public class PositionSaveTask extends MessageTask {
        long docId;
        Uri uri;

        public PositionSaveTask() {
        }

        public void init(long docId, Uri uri) {
            this.docId = docId;
            this.uri = uri;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicLocal(this.docId, this.uri);
            this.docId = 0L;
            this.uri = null;
            PageLoader.getPendingCloses(PageLoader.this).offer(this);
        }
    }

    /**
     * Base for every job: run does the work on an executor, and handleMessage2 receives the
     * messages that run posts with the task as obj.
     */
    public abstract class MessageTask implements Runnable {
        // Called on the handler's thread with the message that run() posted
        public void handleMessage2(Message msg) {}
    }

    /**
     * Renders a page that already exists as a file at filePath, on decodeExecutor. A bounds pass
     * reads the MIME type: no type with a PDF signature renders page 0 with Pdfium, GIF becomes an
     * animation, WebP goes through the frame parser, and anything without a frame after that is
     * decoded as a sampled still. The result goes to onRenderComplete on the main thread.
     */
    private class PageRenderTask extends MessageTask {
        private boolean nightMode = false;
        private boolean cropToFit = false;
        private boolean trackBackground = false;
        private int pageIndex = -1;
        private WeakReference pageRef = null;
        private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        ImageFrame bitmapHolder = null;
        private String filePath;
        private int backgroundColor = 0xFF000000;
        private int maxPixels = 0;
        private float scale = 1.0f;


        @Override
        public void handleMessage2(Message msg) {
            // Only an attached reader receives the frame; the task then releases its own acquire
            // and returns to cacheQueue.
            AbstractPageReader reader = (AbstractPageReader) this.pageRef.get();
            if (reader != null && reader.isAttached()) {
                reader.onRenderComplete(this.pageIndex, this.bitmapHolder, this.backgroundColor, scale, null);
            }

            this.pageIndex = -1;
            this.pageRef.clear();
            this.pageRef = null;
            this.backgroundColor = 0xFF000000;
            if(this.bitmapHolder != null){
                this.bitmapHolder.release();
                this.bitmapHolder = null;
            }
            PageLoader.getPendingPages(PageLoader.this).offer(this);
        }
        public void configure(int pageIndex, String filePath, AbstractPageReader reader,
                              boolean nightMode, boolean trackBackground, boolean cropToFit,int maxPixels,float scale) {
            this.nightMode = nightMode;
            this.cropToFit = cropToFit;
            this.trackBackground = trackBackground;
            this.pageIndex = pageIndex;
            this.filePath = filePath;
            this.pageRef = new WeakReference<>(reader);
            this.maxPixels = maxPixels;
            this.scale = scale;
        }

        @Override
        public void run() {
            AbstractPageReader reader = (AbstractPageReader) this.pageRef.get();
            boolean success = false;

            if (reader != null && reader.isPageRendered(this.pageIndex, false, false, this.scale)) {
                PageLoader.prepareOptions(this.decodeOptions);
                Bitmap bitmap = null;
                this.decodeOptions.inTempStorage = PageLoader.obtainBuffer(PageLoader.this);
                try {
                    // prepareOptions set inJustDecodeBounds, so this call only fills outMimeType
                    // and the sizes.
                    BitmapFactory.decodeFile(this.filePath, this.decodeOptions);
                    boolean trueColor = AppSettings.isTrueColor(ReaderApplication.getInstance());
                    String mime = this.decodeOptions.outMimeType;
                    if (mime == null) {
                        // Files BitmapFactory cannot read may still be PDF documents
                        if (MimeTypeDetector.isPdfFile(filePath)) {
                            PdfiumCore core = new PdfiumCore(reader.getHost());
                            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filePath),
                                    ParcelFileDescriptor.MODE_READ_ONLY);
                            PdfDocument doc = core.openDocument(fd);
                            if (doc != null) {
                                try {
                                    int pageIndex = 0;
                                    core.openPage(doc, pageIndex);
                                    int width = core.getPageWidthPoint(doc, pageIndex);
                                    int height = core.getPageHeightPoint(doc, pageIndex);
                                    double prescale = width / (double) height;
                                    // Example: scale 1 and maxPixels 6000000 cap the area at
                                    // 6000000; a ratio of 0.75 gives height sqrt(6000000 / 0.75) =
                                    // 2828 and width 2121.
                                    height = Math.min(Math.round(10000000 * this.scale * this.scale), maxPixels);
                                    height = (int) Math.sqrt(height / prescale);
                                    width = (int) (height * prescale);

                                    Bitmap.Config config = trueColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                                    bitmap = Bitmap.createBitmap(width, height, config);
                                    // Fill white background before rendering
                                    bitmap.eraseColor(0xFFFFFFFF);

                                    core.renderPageBitmap(doc, bitmap,
                                        pageIndex, 0, 0, width, height);
                                } finally {
                                    core.closeDocument(doc);
                                }

                                // nightMode goes to applyEffects and cropToFit to cropBorders for
                                // PDF pages.
                                bitmap = UiUtils.applyEffects(bitmap, this.nightMode);
                                if (this.trackBackground) {
                                    this.backgroundColor = UiUtils.getBitmapByteCount(bitmap);
                                }
                                bitmap = UiUtils.cropBorders(bitmap, this.cropToFit);
                                this.bitmapHolder = new StaticFrame(bitmap);
                                this.bitmapHolder.acquire();
                            }
                        }
                    } else if ("image/gif".equals(mime)) {
                        try (FileInputStream in = new FileInputStream(this.filePath)) {
                            BufferedInputStream bufferedInput = new BufferedInputStream(in);
                            InputSource.InputStreamSource src = new InputSource.InputStreamSource(bufferedInput);

                            GifDecoder drawable = new GifDecoder(src);

                            int frameCount = drawable.getNumberOfFrames();

                            if (frameCount > 0) {
                                // The animation keeps the GIF's full size, while each frame copy
                                // is limited to maxPixels.
                                this.bitmapHolder = new AnimatedFrame(drawable.getWidth(), drawable.getHeight());
                                this.bitmapHolder.acquire();
                                bitmap = Bitmap.createBitmap(drawable.getWidth(), drawable.getHeight(), Bitmap.Config.ARGB_8888);

                                for (int j = 0; j < frameCount; j++) {
                                    drawable.seekToFrame(j, bitmap);
                                    Bitmap copy = bitmap.copy(trueColor?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565, true);
                                    // nightMode goes to limitPixels, and border cropping is off
                                    // for animation frames.
                                    copy = UiUtils.limitPixels(copy,this.maxPixels,this.nightMode,false);
                                    if (j == 0 && this.trackBackground) {
                                        this.backgroundColor = UiUtils.getBitmapByteCount(copy);
                                    }

                                    ((AnimatedFrame) this.bitmapHolder).addFrame(copy, drawable.getFrameDuration(j));
                                }
                            }
                        }
                    } else if ("image/webp".equals(this.decodeOptions.outMimeType)) {

                        Canvas drawingCanvas  = new Canvas();
                        try (FileInputStream input = new FileInputStream(this.filePath)) {
                            if (!WebpFrameParser.parseFrames(input,
                                    (frameData, frameIndex, duration, frameBackground, overlay, dispose, blend) -> {
                                        if(this.bitmapHolder ==null) {
                                            // The first frame fixes the sample size for all
                                            // frames, based on the whole image's bounds.
                                            this.bitmapHolder= new AnimatedFrame(this.decodeOptions.outWidth,this.decodeOptions.outHeight);
                                            this.bitmapHolder.acquire();
                                            float ps = this.decodeOptions.outWidth * this.decodeOptions.outHeight * this.scale * this.scale;
                                            int pixels=Math.round(ps);
                                            if (pixels >= this.maxPixels) {
                                                pixels = this.maxPixels;
                                            }

                                            int sampleSize = UiUtils.computeSampleSizeForPixels(this.decodeOptions.outWidth, this.decodeOptions.outHeight, pixels, reader.density);
                                            this.decodeOptions.inSampleSize = sampleSize;
                                            this.decodeOptions.inJustDecodeBounds = false;
                                        }
                                        Bitmap frameBitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length, this.decodeOptions);
                                        if (frameBitmap != null) {
                                            // Draw the frame over a copy of the previous one
                                            if (overlay && !dispose) {
                                                Bitmap prev = this.bitmapHolder.getBitmap();
                                                if (prev != null) {
                                                    Bitmap composed = prev.copy(prev.getConfig(),  true);
                                                    drawingCanvas.setBitmap(composed);
                                                    drawingCanvas.drawBitmap(frameBitmap, 0, 0, null);
                                                    drawingCanvas.setBitmap(null);
                                                    frameBitmap.recycle();
                                                    frameBitmap = composed;
                                                }
                                            }

                                            // Frames follow the true-colour setting: ARGB_8888
                                            // when on, RGB_565 otherwise.
                                            frameBitmap=trueColor ?PageLoader.ensureArgb(frameBitmap):PageLoader.copyBitmap(frameBitmap);

                                            // Track background color from first frame
                                            if (this.trackBackground && frameIndex == 0) {
                                                this.backgroundColor = (frameBackground == 0) ? UiUtils.getBitmapByteCount(frameBitmap) : frameBackground;
                                            }

                                            ((AnimatedFrame)this.bitmapHolder).addFrame(frameBitmap, duration);
                                        }
                                    })) {
                                // A failed parse drops the partial animation, so the still decode
                                // below runs.
                                if(this.bitmapHolder!=null) {
                                    this.bitmapHolder.release();
                                    this.bitmapHolder=null;
                                }
                            }
                        }
                        drawingCanvas.setBitmap(null);
                    }
                    // Plain decode for anything no branch above produced a frame for
                    if(this.bitmapHolder==null){
                        // Pixel budget for the still decode. Example: a 2000x3000 image at scale 1
                        // gives 6000000, capped at maxPixels when that is lower.
                        float ps = this.decodeOptions.outWidth * this.decodeOptions.outHeight * this.scale * scale;
                        int pixels=Math.round(ps);
                        if (pixels >= this.maxPixels) {
                            pixels = this.maxPixels;
                        }
                        int sampleSize = UiUtils.computeSampleSizeForPixels(this.decodeOptions.outWidth, this.decodeOptions.outHeight, pixels, reader.density);
                        this.decodeOptions.inSampleSize=sampleSize;
                        this.decodeOptions.inJustDecodeBounds = false;
                        // Clearing the sizes keeps a failed decode from leaving the bounds values
                        // behind.
                        this.decodeOptions.outHeight = this.decodeOptions.outWidth = 0;
                        if(trueColor){
                            PageLoader.applyConfig(this.decodeOptions);
                        }else{
                            PageLoader.applyRgbConfig(this.decodeOptions);
                        }
                        bitmap = BitmapFactory.decodeFile(this.filePath, this.decodeOptions);
                        if(bitmap!=null) {
                            bitmap=trueColor ? PageLoader.ensureArgb(bitmap):PageLoader.copyBitmap(bitmap);
                            if (this.trackBackground) {
                                this.backgroundColor = UiUtils.getBitmapByteCount(bitmap);
                            }
                            // The decoded still is limited to maxPixels, with nightMode and
                            // cropToFit passed to limitPixels.
                            bitmap=UiUtils.limitPixels(bitmap,this.maxPixels,this.nightMode, this.cropToFit);

                            this.bitmapHolder = new StaticFrame(bitmap);
                            this.bitmapHolder.acquire();
                        }
                    }
                } catch (Throwable th) {
                    if (th instanceof OutOfMemoryError){
                        ReaderApplication.showToastRes(R.string.error_memory_fail);
                    }
                    if(bitmap!=null){
                        bitmap.recycle();
                    }
                    this.bitmapHolder = null;
                } finally {
                    // The scratch array returns to the pool on every path, including the exception
                    // path.
                    PageLoader.returnBuffer(PageLoader.this, this.decodeOptions.inTempStorage);
                    this.decodeOptions.inTempStorage=null;
                }
                success = this.bitmapHolder != null;
            }
            PageLoader.this.mainHandler.obtainMessage(success ? 1 : 0, this).sendToTarget();
        }
    }

    /**
     * Passes the Uri to DocumentFileUtils.delete on ioExecutor. The main-thread message only
     * returns the task to downloadPool.
     */
    private class FileSaveTask extends MessageTask {
        Uri uri;

        @Override
        public void handleMessage2(Message msg) {
            PageLoader.getFinishedBitmaps(PageLoader.this).offer(this);
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            DocumentFileUtils.delete(ReaderApplication.getInstance(), this.uri);
            this.uri = null;
            PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
        }
    }

    /**
     * Reads the bounds of one archive entry on renderExecutor. On the main thread, it writes width
     * and height into the shared CacheEntry and calls ExtractTask.onTaskDone. Because the sizes
     * are cleared first, an entry that cannot be opened or decoded records 0x0.
     */
    private class SizeDecodeTask extends MessageTask {
        private Uri uri = null;
        private ExtractTask callback = null;
        private CacheEntry sizeResult = null;
        private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        private PdfDocumentStream documentStream = new PdfDocumentStream();

        @Override
        public void handleMessage2(Message msg) {
            // The CacheEntry is changed only here, on the main thread, which is also where the
            // reader reads its page list.
            this.sizeResult.width = this.decodeOptions.outWidth;
            this.sizeResult.height = this.decodeOptions.outHeight;
            this.callback.onTaskDone();
            this.uri = null;
            this.sizeResult = null;
            this.callback = null;
            PageLoader.getPendingBitmaps(PageLoader.this).offer(this);
        }

        public void setArgs(CacheEntry result, Uri uri, ExtractTask callback) {
            this.uri = uri;
            this.sizeResult = result;
            this.callback = callback;
        }

        @Override
        public void run() {
            this.decodeOptions.outHeight = this.decodeOptions.outWidth = 0;
            byte[] tempBuffer = PageLoader.obtainBuffer(PageLoader.this);
            try {
                if (this.documentStream.open(this.uri, tempBuffer) == 1) {
                    // Unlike the other tasks, this one passes true as the third argument to
                    // openSource.
                    if (this.documentStream.openSource(this.sizeResult.fileId, this.sizeResult.path, true, null)) {
                        // Only the image bounds are read here
                        this.decodeOptions.inSampleSize = 0;
                        this.decodeOptions.outHeight = this.decodeOptions.outWidth = 0;
                        this.decodeOptions.outMimeType = null;
                        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        this.decodeOptions.inJustDecodeBounds = true;
                        this.decodeOptions.inTempStorage = PageLoader.obtainBuffer(PageLoader.this);
                        try {
                            BitmapFactory.decodeStream(this.documentStream, null, this.decodeOptions);
                        } catch (Throwable th) {
                        }
                        // Errors from the bounds decode are swallowed, and the scratch buffer and
                        // entry source are released afterwards.
                        PageLoader.returnBuffer(PageLoader.this, this.decodeOptions.inTempStorage);
                        this.decodeOptions.inTempStorage=null;
                        this.documentStream.closeSource();
                    }
                    this.documentStream.releaseNative();
                }
            } finally {
                PageLoader.returnBuffer(PageLoader.this, tempBuffer);
            }
            PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
        }
    }

    /**
     * Stores entryId with ComicDatabase.setSortOrder when run; it posts no message.
     */
    private class EntryUpdateTask extends MessageTask {
        int entryId;

        public void setEntryId(int entryId) {
            this.entryId = entryId;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setSortOrder(entryId);
        }

        private EntryUpdateTask() {
            super();
        }
    }

    /**
     * Copies source to target on ioExecutor while the reader shows progress in tenths of a
     * percent. On success it deletes the cover for the document and calls onTempFileReady with the
     * target and the string captured from onError.
     */
    private class ProgressLoadTask extends MessageTask {
        private Uri uri;
        private Uri target;
        private WeakReference viewRef;
        private String title = null;

        /**
         * The bar maximum is 1000, so the values from run are in tenths of a percent.
         */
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
            AbstractPageReader view = (AbstractPageReader) this.viewRef.get();
            if (view != null) {
                ReaderActivity activity = view.getHost();
                switch (msg.what) {
                    // Only what 1 (copy succeeded) opens the target; what 0 hides the progress
                    // views, and both end in the reset below.
                    case 0:
                        if (activity != null) {
                            activity.progressBar.setVisibility(View.GONE);
                            activity.statusText.setVisibility(View.GONE);
                        }
                        view.isLoading = false;
                        break;
                    case 1:
                        if (activity != null) {
                            activity.progressBar.setVisibility(View.GONE);
                            activity.statusText.setVisibility(View.GONE);
                            SourceRouter.deleteCover(view.getDocumentId(), this.uri);
                            view.onTempFileReady(this.target, this.title);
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
            this.viewRef.clear();
            this.viewRef = null;
            this.uri = null;
            this.target = null;
            this.title = null;
            getFreeMergeTasks(PageLoader.this).offer(this);
        }

        @Override
        public void run() {
            boolean success = false;
            final AbstractPageReader view = (AbstractPageReader) this.viewRef.get();
            if (view != null) {
                try {
                    // content Uris are copied with UiUtils.copyUri and send no progress messages.
                    if ("content".equals(this.uri.getScheme())) {
                        if (UiUtils.copyUri(ReaderApplication.getInstance(), this.uri, 0L, this.target, null) != null) {
                            success = true;
                        }
                    } else {
                        success = SourceRouter.isImageReadable(this.uri, this.target, new UiUtils.CopyCallback() {
                            @Override
                            public boolean checkLength(long length) {
                                // A document id of 0 stops the copy, because returning false ends
                                // the transfer.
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
                                // Progress in tenths of a percent: 3 MB written of 8 MB gives
                                // (1000 * 3) / 8 = 375.
                                PageLoader.this.mainHandler.obtainMessage(3, (int) ((1000L * written) / total), 0, ProgressLoadTask.this).sendToTarget();
                                return true;
                            }

                            @Override
                            public void onError(String reason) {
                                title = reason;
                            }
                        });
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            // what 1 only when the copy reported success; exceptions are printed and give what 0.
            PageLoader.this.mainHandler.obtainMessage(success ? 1 : 0, this).sendToTarget();
        }

        private ProgressLoadTask() {
            super();
        }
    }

    /**
     * FTPS client that remembers its host, port and login. Repeating a connect or login with the
     * same values returns at once without a server round trip, and every command argument goes
     * through convertEncoding.
     */
    private class CachedWriteRequest extends FTPSClient {
        private int lastIndex;
        private String lastName;
        private String lastPath;
        private String lastQuery;

        CachedWriteRequest(String format) {
            super(format);
        }

        @Override
        public void disconnect() throws IOException {
            // Forgetting the cached host and login makes the next connect and login reach the
            // server.
            this.lastName = null;
            this.lastIndex = -1;
            this.lastPath = null;
            this.lastQuery = null;
            super.disconnect();
        }

        @Override
        public int sendCommand(String name, String alias) throws IOException {
            // Command arguments are converted through convertEncoding, which changes them only
            // while the control encoding is UTF-8.
            return super.sendCommand(name, PageLoader.resolveEntryName(PageLoader.this, this, alias));
        }

        @Override
        public boolean login(String path, String entry) throws IOException {
            // The same user with an equal password, both null counting as equal, returns true
            // without a server round trip. A different login first logs out the current user.
            if (path.equals(this.lastPath) && ((entry != null && entry.equals(this.lastQuery)) || ((this.lastQuery != null && this.lastQuery.equals(entry)) || (this.lastQuery == null && entry == null)))) {
                return true;
            }
            if (this.lastPath != null) {
                super.logout();
            }
            this.lastPath = path;
            this.lastQuery = entry;
            return super.login(path, entry);
        }

        @Override
        public boolean logout() throws IOException {
            // Logs out only when a login is remembered; otherwise it returns false without sending
            // anything.
            if (this.lastPath != null) {
                this.lastPath = null;
                this.lastQuery = null;
                return super.logout();
            }
            return false;
        }

        @Override
        public void connect(String name, int index) throws IOException {
            // A connected client asked for the same host and port keeps its connection, its login
            // and its control encoding.
            if (isConnected() && name.equals(this.lastName) && this.lastIndex == index) {
                return;
            }
            this.lastName = name;
            this.lastIndex = index;
            // A new control connection is logged out and is opened in the default encoding, which
            // convertEncoding relies on.
            this.lastPath = null;
            setControlEncoding(FTP.DEFAULT_CONTROL_ENCODING);
            super.connect(name, index);
        }
    }

    /**
     * Plain FTP version of CachedWriteRequest, with the same caching of host, port and login and
     * the same routing of command arguments through convertEncoding.
     */
    private class CachedSession extends FTPClient {
        private String lastPath;
        private String lastQuery;
        private int lastIndex;
        private String lastName;

        @Override
        public void disconnect() throws IOException {
            this.lastName = null;
            this.lastIndex = -1;
            this.lastPath = null;
            this.lastQuery = null;
            super.disconnect();
        }

        @Override
        public int sendCommand(String name, String alias) throws IOException {
            return super.sendCommand(name, PageLoader.resolveEntryName(PageLoader.this, this, alias));
        }

        @Override
        public boolean login(String path, String entry) throws IOException {
            // Same comparison as CachedWriteRequest.login: an identical user and password skip the
            // server call.
            if (path.equals(this.lastPath) && ((entry != null && entry.equals(this.lastQuery)) || ((this.lastQuery != null && this.lastQuery.equals(entry)) || (this.lastQuery == null && entry == null)))) {
                return true;
            }
            if (this.lastPath != null) {
                super.logout();
            }
            this.lastPath = path;
            this.lastQuery = entry;
            return super.login(path, entry);
        }

        @Override
        public boolean logout() throws IOException {
            if (this.lastPath != null) {
                this.lastPath = null;
                this.lastQuery = null;
                return super.logout();
            }
            return false;
        }

        @Override
        public void connect(String name, int index) throws IOException {
            // Reusing the live connection here is what lets openConnection skip connect for pooled
            // clients.
            if (isConnected() && name.equals(this.lastName) && this.lastIndex == index) {
                return;
            }
            this.lastName = name;
            this.lastIndex = index;
            // A new control connection is logged out and is opened in the default encoding, which
            // convertEncoding relies on.
            this.lastPath = null;
            setControlEncoding(FTP.DEFAULT_CONTROL_ENCODING);
            super.connect(name, index);
        }
    }

    /**
     * Deletes an SMB file on ioExecutor. Mode 0 uses Smb2File when the file exists there and the
     * jcifs path otherwise, mode 1 always uses jcifs, and mode 2 always uses Smb2File; any other
     * mode deletes nothing.
     */
    private class SmbDeleteTask extends MessageTask {
        private Uri uri = null;

        void setUri(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                switch (AppSettings.getSmbMode(ReaderApplication.getInstance())) {
                    case 0:
                        if (Smb2File.checkExists(this.uri)) {
                            new Smb2File(this.uri, false).delete();
                            break;
                        } else {
                            NetworkFile.toSmbUrl(this.uri).delete();
                            break;
                        }
                    case 1:
                        NetworkFile.toSmbUrl(this.uri).delete();
                        break;
                    case 2:
                        new Smb2File(this.uri, false).delete();
                        break;
                }
            } catch (SmbException | MalformedURLException th) {
                th.printStackTrace();
            } finally {
                this.uri = null;
            }
        }

        private SmbDeleteTask() {
            super();
        }
    }

    private class FtpDeleteTask extends MessageTask {
        private Uri uri;
        private boolean recursive;

        private FtpDeleteTask() {
            this.uri = null;
            this.recursive = false;
        }

        /**
         * Deletes a directory tree depth first. Example: with uri path "/comics", walk(conn,
         * "/comics", "") deletes "/comics/a.cbz", calls walk(conn, "/comics", "x") for subfolder
         * x, which deletes "/comics/x/p.jpg" and removes "/comics/x", and finally removes
         * "/comics".
         */
        private void walk(FTPClient conn, String triggerUri, String basePath) throws IOException {
            String relativePath = triggerUri;
            if (!basePath.equals("")) {
                relativePath = triggerUri + "/" + basePath;
            }
            FTPFile[] children = conn.listFiles(relativePath);
            if (children != null && children.length > 0) {
                for (FTPFile child : children) {
                    String name = child.getName();
                    // The "." and ".." entries that some servers list are skipped; following them
                    // would recurse into the same folder or its parent.
                    if (!name.equals(".") && !name.equals("..")) {
                        String path = triggerUri + "/" + basePath + "/" + name;
                        if (basePath.equals("")) {
                            path = triggerUri + "/" + name;
                        }
                        if (child.isDirectory()) {
                            walk(conn, relativePath, name);
                        } else {
                            conn.deleteFile(path);
                        }
                    }
                }
            }
            // removeDirectory runs after all children, so nested directories end before their
            // parent, and an empty directory is removed as well.
            conn.removeDirectory(relativePath);
        }

        void setUri(Uri uri, boolean recursive) {
            this.uri = uri;
            this.recursive = recursive;
        }

        @Override
        public void run() {
            try {
                // A connection failure throws IOException before the try, so nothing is released;
                // otherwise the client always goes back through releaseConnection.
                FTPClient conn = PageLoader.this.openConnection(this.uri);
                try {
                    if (this.recursive) {
                        walk(conn, this.uri.getPath(), "");
                    } else {
                        conn.deleteFile(this.uri.getPath());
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

    /**
     * Saves reading progress for a book on renderExecutor. The state values go to
     * updateComicPageState. Reaching the last page stores status 2, and a page different from the
     * saved one stores the new last page; in both cases a ComicTask storage source is notified
     * through handleError.
     */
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
            // A null selection stays null; otherwise a clone is stored so the caller can keep
            // changing its own array.
            this.selectedPages = selectedPages == null ? selectedPages : selectedPages.clone();
        }

        @Override
        public void run() {
            ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
            database.updateComicPageState(this.bookId, this.totalPages, this.offset, this.pageIndex, this.scale, this.selectedPages);
            StorageProvider task = SourceRouter.createFolderSource(this.uri, false);
            // Example: with 24 pages, page index 23 is the last page, so status 2 is stored; for
            // any other page, the last page is written only when it differs from the stored one.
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
            this.uri = null;
            this.selectedPages = null;
            PageLoader.getPendingSaves(PageLoader.this).offer(this);
        }
    }

    /**
     * Clears the stored paths for id with ComicDatabase.clearPaths on renderExecutor and returns
     * itself to freeOptionTasks directly from run.
     */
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
            this.id = 0L;
            PageLoader.getPendingReleases(PageLoader.this).offer(this);
        }
    }

    /**
     * Marks bookId as stored locally at uri and returns itself to detailTaskPool straight from
     * run.
     */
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
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicLocal(this.bookId, this.uri);
            this.bookId = 0L;
            this.uri = null;
            PageLoader.getComicUriTaskPool(PageLoader.this).offer(this);
        }
    }

    /**
     * Runs ComicDatabase.clearLocal for uri and bookId and returns itself to createTaskPool
     * straight from run.
     */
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
            ComicDatabase.getInstance(application).clearLocal(application, this.uri, this.bookId);
            this.uri = null;
            this.bookId = 0L;
            PageLoader.getComicRefreshTaskPool(PageLoader.this).offer(this);
        }
    }

    /**
     * Finds the comic to show next for a reader and loads its cover through AbstractTask.run. It
     * uses resolve or resolveEntry depending on the find-next setting. The cover and the formatted
     * file name go to reader.setSearchResult.
     */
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
            AbstractPageReader reader = (AbstractPageReader) this.ownerRef.get();
            // The reader counts as a target only while isRenderReady accepts keepAlive; otherwise
            // nothing is delivered.
            if (reader != null && reader.isRenderReady(this.keepAlive)) {
                return reader;
            }
            return null;
        }

        @Override
        void deliver(Object target, ImageFrame frame, boolean scale) {
            deliver((AbstractPageReader) target, frame, scale);
        }

        @Override
        public void run() {
            if (currentTarget() != null) {
                ReaderApplication app = ReaderApplication.getInstance();
                ComicDatabase database = ComicDatabase.getInstance(app);
                if (AppSettings.isFindNextComicInFolder(app)) {
                    item = database.resolve(app, this.sourceUri, this.keepAlive);
                } else {
                    item = database.resolveEntry(app, this.sourceUri, this.keepAlive);
                }
                if (item != null) {
                    // FileNameParser instances are obtained and recycled, so the formatted name is
                    // copied into sourceName before recycle.
                    FileNameParser parser = FileNameParser.obtain();
                    parser.parseUri(item.getUri3());
                    this.sourceName = parser.format(true);
                    parser.recycle();
                    super.run();
                    return;
                }
            }
            // No ready reader, or no comic found, posts what 0, which delivers a null frame to the
            // reader if it is still ready.
            PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
        }

        private DownloadTask() {
            super();
        }
    }

  /**
   * Resolves the comic entry for a Uri on decodeExecutor and hands it, possibly null, to
   * reader.onLoadFinished on the main thread.
   */
  private class OpenTask extends MessageTask {

    private Uri uri = null;
    private boolean keepOpen = false;
    private WeakReference readerRef = null;
    private ComicDatabase.CacheEntry entry = null;

    @Override
    public void handleMessage2(Message message) {
      AbstractPageReader reader = (AbstractPageReader) readerRef.get();
      if (reader != null) {
        reader.onLoadFinished(entry);
        readerRef.clear();
      }
      readerRef = null;
      uri = null;
      entry = null;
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
      // When find-next is off, resolveEntry is tried first and resolve is used only when it
      // returns null; when find-next is on, only resolve is used.
      if (reader != null && reader.isLoadRequested()) {
        ReaderApplication application = ReaderApplication.getInstance();
        ComicDatabase database = ComicDatabase.getInstance(application);
        if (AppSettings.isFindNextComicInFolder(application)) {
          entry = database.resolve(application, uri, keepOpen);
        } else {
          entry = database.resolveEntry(application, uri, keepOpen);
          if (entry == null) {
            entry = database.resolve(application, uri, keepOpen);
          }
        }
      }
      // Posted even when the reader is gone or no load was requested, so the task always returns
      // to its pool.
      mainHandler.obtainMessage(0, this).sendToTarget();
    }

  }

  /**
   * Cover-loading core for ItemTask and DownloadTask. run picks a cached cover file or decodes one
   * from the item's Uris and saves it as WebP. handleMessage2 delivers the frame to the current
   * target: what 1 with the frame, what 0 with null, and what 2 (target gone) with nothing.
   */
  private abstract class AbstractTask extends MessageTask implements ResultCallback {
    int width, height;
    String rootPath = null;
    ComicDatabase.BrowsableItem item = null;
    WeakReference ownerRef = null;
    /**
     * -1 until onPageReady reports a count with a frame; only a positive count is saved to the
     * database.
     */
    int pageCount = -1;
    ImageFrame frame = null;
    boolean available = false;
    /**
     * The matcher and Options objects are reused for every request this pooled task handles.
     */
    TextMatcher matcher = new TextMatcher();
    BitmapFactory.Options options = new BitmapFactory.Options();

    abstract void onFinished();

    abstract void deliver(Object target, ImageFrame frame, boolean available);

    abstract Object currentTarget();

    /**
     * Covers of stored comics are cached as cover-<id>.webp under the covers path, so id 42 uses
     * cover-42.webp. On a cache miss the cover is decoded, the page count is saved when known, and
     * the frame is written to that file.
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
     * Decodes a cached cover file in full as RGB_565, with no sampling; the frame is acquired so
     * it stays valid until handleMessage2 releases it.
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
        returnBuffer(PageLoader.this, options.inTempStorage);
        options.inTempStorage = null;
      }
      if (bitmap != null) {
        this.frame = new StaticFrame(bitmap);
        this.frame.acquire();
        return true;
      } else {
        return false;
      }
    }

    /**
     * Folder thumbnails are cached under the folders path with a name derived from
     * UuidGenerator.fromUri, so the same folder Uri always maps to the same file.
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
     * Decides how to decode: a local uri or a local copy (uri2) is read directly, a server source
     * goes to the subclass decodeImage, and a network Uri is read directly only when stream-thumbs
     * is enabled; anything else returns false without decoding. Direct reads render page 0 for pdf
     * files and otherwise use the archive matcher.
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
      int what = 2;
      if (currentTarget() != null) {
        ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
        what = 0;
        // The database record for the item's Uri, when present, takes priority over the values in
        // the item.
        ComicDatabase.BrowsableItem stored = database.queryComicItem(item.getUri3(), false);
        long id;
        Uri uri, uri2;
        if (stored != null) {
          id = stored.getId();
          available = stored.isAvailable();
          uri = stored.getUri3();
          uri2 = stored.getLocalUri();
        } else {
          id = item.getId();
          available = item.isAvailable();
          uri = item.getUri3();
          uri2 = item.getLocalUri();
        }
        // Items with an id use their cover file. Folders use their own thumbnail and otherwise
        // fall back to the cover of the first file found inside.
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
              if (loadCover(stored.getId(), stored.getUri3(), stored.getLocalUri())) {
                what = 1;
                available = stored.isAvailable();
              }
            }
          }
        }
      }
      mainHandler.obtainMessage(what, this).sendToTarget();
    }

    /**
     * Owners are held weakly, so a recycled task never keeps a view or reader alive.
     */
    public void setRequest(String rootPath, ComicDatabase.BrowsableItem item, Object ownerRef, int width, int height) {
      this.rootPath =  rootPath;
      this.width = width;
      this.height = height;
      this.item = item;
      this.ownerRef = new WeakReference(ownerRef);
    }

    /**
     * Only a non-null frame is kept and acquired, so a failed decode leaves frame null and the
     * count unchanged.
     */
    @Override
    public void onPageReady(ImageFrame frame, int count) {
      if (frame != null) {
        this.frame = frame;
        this.frame.acquire();
        this.pageCount = count;
      }
    }

    @Override
    public void handleMessage2(Message message) {
      // The target is looked up again on the main thread, because the view may have moved to a
      // different item while run was working.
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
      // Releases the acquire from decodeFile or onPageReady; delivery targets that keep the frame
      // must hold it themselves.
      if (frame != null) {
        frame.release();
      }
      frame = null;
      available = false;
      onFinished();
    }

  }


 /**
  * Authenticates a comic's storage source on ioExecutor before opening it. On success it applies
  * the provider's data to the comic off the main thread and starts the reader; on failure it sets
  * promptPending on the activity.
  */
 private class CoverTask extends MessageTask {
    private WeakReference activityRef;
    private ComicDatabase.Comic comic;

    CoverTask(BrowserActivity activity, ComicDatabase.Comic comic) {
      activityRef = new WeakReference(activity);
      this.comic = comic;
    }

    @Override
    public void handleMessage2(Message message) {
      // Caches are evicted before either outcome. what 0 opens the reader, and what 1 only sets
      // promptPending.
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
     * Posts what 1 when authentication fails, and what 0 when it succeeds or the activity is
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
              task.getOuter().mainHandler.obtainMessage(1, task).sendToTarget();
            });
      } else {
        mainHandler.obtainMessage(0, this).sendToTarget();
      }
    }

    private PageLoader getOuter() {
      return PageLoader.this;
    }

  }

  /**
   * Builds the home screen data on decodeExecutor: comic and item lists, next-issue suggestions,
   * the count of comics with progress, overall stats, and the storage volumes. It then gives them
   * all to the fragment on the main thread.
   */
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
        // stats is filled in place by loadComicStats and reused by every run of this pooled task.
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
      ItemListFragment fragment = (ItemListFragment) listRef.get();
      if (fragment != null) {
        ComicDatabase database = ComicDatabase.getInstance(ReaderApplication.getInstance());
        items = new ArrayList();
        comics = new ArrayList<>();
        database.buildItemList(comics, items);
        // Folder thumbnails are evicted only when the caller asked for it, so they are rebuilt the
        // next time they are shown.
        if (evictFolders) {
          for (ComicDatabase.Comic comic : (List<ComicDatabase.Comic>) comics) {
            if (comic.isDirectory()) {
              UriHelper.evictCachedThumbnail(comic);
            }
          }
        }
        // The suggestion count is computed only when the setting is on; otherwise it is zero.
        if (AppSettings.isMakeSuggestions(ReaderApplication.getInstance())) {
          nextIssues = database.countNextIssues();
        } else {
          nextIssues = 0;
        }
        progressCount = database.countComicsWithProgress();
        database.loadComicStats(stats);
        extras = fragment.receiver.getVolumes(ReaderApplication.getInstance());
        mainHandler.obtainMessage(0, this).sendToTarget();
      }
    }

  }

  /**
   * Optionally deletes a stored location, then reloads the comic list for the settings adapter,
   * which receives it on the main thread.
   */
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
      // Only a positive id deletes a location; with zero, the task just reloads the list.
      if (locationId > 0) {
        database.deleteLocation(locationId, removeFiles);
      }
      comics = database.listComics(false);
      mainHandler.obtainMessage(0, this).sendToTarget();
    }

  }
}
