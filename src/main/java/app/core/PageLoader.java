package app.core;

import galnetia.EncodingSource;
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
import com.galdenor.cdisplay.image.ImageUtils;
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

public abstract class PageLoader {
    private static final int threadCount;
    private static final TimeUnit keepAliveUnit;
    private static String charsetName;
    private DownloadNotifier currentTask = null;
    protected final ThreadPoolExecutor decodeExecutor;
    protected final ThreadPoolExecutor renderExecutor;
    protected final ThreadPoolExecutor ioExecutor;
    private final Queue folderTaskPool = new BoundedQueue(30);
    private final Queue cleanPool = new BoundedQueue(30);
    private final Queue detailTaskPool = new BoundedQueue(30);
    private final Queue createTaskPool = new BoundedQueue(30);
    protected final Handler mainHandler;
    private final Queue downloadPool = new BoundedQueue(30);
    private final Queue decodeResults = new BoundedQueue(30);
    private final Queue deletePool = new BoundedQueue(30);
    private final Queue pendingJoin = new BoundedQueue(30);
    private final Queue freeUriTasks = new BoundedQueue(30);
    private final Queue freeDeleteTasks = new BoundedQueue(30);
    private final Queue fileTaskPool = new BoundedQueue(30);
    private final Queue bufferPool = new BoundedQueue(10);
    private final Queue releasePool = new BoundedQueue(30);
    private final Queue imageTaskPool = new BoundedQueue(30);
    private final Queue pendingBitmaps = new BoundedQueue(30);
    private final Queue freeRotateTasks = new BoundedQueue(30);
    private final Queue dbRemovePool = new BoundedQueue(30);
    private final Queue freeFileTasks = new BoundedQueue(30);
    private final Queue bitmapTaskPool = new BoundedQueue(30);
    private final Queue recyclePool = new BoundedQueue(30);
    private final Queue freeMergeTasks = new BoundedQueue(30);
    private final Queue cacheQueue = new BoundedQueue(30);
    private final Queue freeRenderTasks = new BoundedQueue(30);
    private final Queue freeOptionTasks = new BoundedQueue(30);
    private final ScheduledThreadPoolExecutor scheduler;

    PageLoader() {
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues extra work instead of
        // adding threads, so each pool runs at most threadCount threads and the maximum of 100 is
        // never reached.
        decodeExecutor = new ThreadPoolExecutor(threadCount, 100, 1L, keepAliveUnit, new LinkedBlockingQueue<Runnable>());
        renderExecutor = new ThreadPoolExecutor(threadCount, 100, 1L, keepAliveUnit, new LinkedBlockingQueue<Runnable>());
        ioExecutor = new ThreadPoolExecutor(threadCount, 100, 1L, keepAliveUnit, new LinkedBlockingQueue<Runnable>());
        // Every Message sent to this handler must carry a MessageTask in obj, or the cast throws
        // ClassCastException on the main thread.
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
                PageLoader.runMaintenance(PageLoader.this, false);
                // Rescheduling after each run spaces runs five minutes from the end of the
                // previous one. If runMaintenance throws, this line is skipped and the cycle
                // stops.
                PageLoader.getScheduler(PageLoader.this).schedule(this, 5L, TimeUnit.MINUTES);
            }
        }, 5L, TimeUnit.MINUTES);
    }

    static Queue freeUpdateTaskQueue(PageLoader loader) {
        return loader.freeFileTasks;
    }

    static Queue getDecodeResults(PageLoader loader) {
        return loader.decodeResults;
    }

    static byte[] obtainBuffer(PageLoader loader) {
        return loader.takeBuffer();
    }

    static Queue getPendingFlushes(PageLoader loader) {
        return loader.folderTaskPool;
    }

    static Queue getPendingReleases(PageLoader loader) {
        return loader.freeOptionTasks;
    }

    static void configureDecodeOptions(BitmapFactory.Options options) {
        configureOptions(options);
    }

    static Queue getPendingDecodes(PageLoader loader) {
        return loader.imageTaskPool;
    }

    // When the source reports UTF-8, turns every encoded byte into one char.
    private String convertEncoding(EncodingSource encodingSource, String value) {
        if (value == null || !charsetName.equals(encodingSource.getCharset())) {
            return value;
        }
        try {
            byte[] bytes = value.getBytes(charsetName);
            StringBuilder sb = new StringBuilder();
            // The enhanced loop widens each byte to an int. Negative bytes are shifted into
            // 128..255, so -61 becomes 195.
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

    static Queue getPendingThumbs(PageLoader loader) {
        return loader.freeRenderTasks;
    }

    static Queue getPendingBitmaps(PageLoader loader) {
        return loader.pendingBitmaps;
    }

    static Queue getFinishedBitmaps(PageLoader loader) {
        return loader.cleanPool;
    }

    static void loadUri(PageLoader loader, CacheEntry cacheEntry, Uri uri, UriLoadTask task) {
        loader.loadUriEntry(cacheEntry, uri, task);
    }

    static Bitmap decodeSampled(PageLoader loader, ReaderActivity readerActivity, int value, BitmapFactory.Options options) {
        return loader.decodeSampledBitmap(readerActivity, value, options);
    }

    static Bitmap ensureArgb(Bitmap bitmap) {
        return toArgb8888(bitmap);
    }

    static Queue getPendingHeaders(PageLoader loader) {
        return loader.downloadPool;
    }

    static void handleFileEntry(PageLoader loader, File file, ImageFrame imageFrame) {
        loader.handleFile(file, imageFrame);
    }

    static void returnBuffer(PageLoader loader, byte[] bArr) {
        loader.releaseBuffer(bArr);
    }

    /**
     * When the copy succeeds, the original is recycled and must not be used again. When the copy
     * returns null, the original comes back unchanged.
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
     * Reuses a pooled 4096-byte buffer when one is available. When the pool is empty it allocates
     * a new one, so it never returns null.
     */
    private byte[] takeBuffer() {
        byte[] bArr = (byte[]) this.bufferPool.poll();
        return bArr == null ? new byte[4096] : bArr;
    }

    static void finishTask(PageLoader loader, ReaderActivity readerActivity, int index, ImageFrame imageFrame) {
        loader.finishPage(readerActivity, index, imageFrame);
    }

    static void resetDecodeOptions(BitmapFactory.Options options) {
        resetOptions(options);
    }

    private boolean decodeImage(TextMatcher matcher, Uri uri, BitmapFactory.Options options, int targetWidth, int targetHeight, ResultCallback resultCallback) {
        Bitmap bitmapFromStream = null;
        int pageCount = 0;
        boolean success = false;
        byte[] buffer = takeBuffer();
        try {
            // Only a result of 1 goes on to decode. Exceptions thrown here or outside the inner
            // decode try propagate after the buffer is returned, and the callback is then not
            // invoked.
            if (matcher.open(uri, buffer) == 1) {
                pageCount = matcher.matchCount;
                if (pageCount > 0) {
                    PdfDocumentStream activeDocument = matcher;
                    long windowStart = matcher.bestOffset;
                    String query = matcher.searchText;
                    // A matcher holding a native source is released first, and the same URI and
                    // buffer are reopened as a plain PdfDocumentStream.
                    if (matcher.hasNativeSource()) {
                        matcher.releaseNative();
                        activeDocument = new PdfDocumentStream();
                        activeDocument.open(uri, buffer);
                    }
                    if (activeDocument.openSource(windowStart, query, false, null)) {
                        ReaderApplication app = ReaderApplication.getInstance();
                        Uri tempUri;
                        InputStream decodeInput;
                        if (activeDocument.hasNativeSource()) {
                            // The entry is copied to a temporary file and read from there.
                            tempUri = ImageUtils.copyStream(app, activeDocument, 0L, null, null);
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
                            // Sets up a bounds-only pass (inJustDecodeBounds is true), so the
                            // first decodeStream call fills outWidth and outHeight without
                            // allocating pixels.
                            resetOptions(options);
                            options.inTempStorage = takeBuffer();
                            Bitmap decoded = null;
                            try {
                                BitmapFactory.decodeStream(decodeInput, null, options);
                                options.inJustDecodeBounds = false;
                                if (tempUri != null) {
                                    decodeInput.close();
                                    decodeInput = DocumentFileUtils.openInputStream2(app, tempUri);
                                } else {
                                    // The bounds pass consumed the stream, so it must be rewound
                                    // before decoding pixels. A temporary file is reopened;
                                    // otherwise reset() has to return the document stream to its
                                    // first byte.
                                    decodeInput.reset();
                                }
                                applyOptionsConfig(options);
                                float targetRatio = (float) targetWidth / targetHeight;
                                float imageRatio = (float) options.outWidth / options.outHeight;
                                // Fits the dimension that constrains the image. For a 1080x1920
                                // target (ratio 0.5625) and a 1000x2000 image (ratio 0.5), the
                                // width is fitted: 1000x2000 becomes 1080x2160, and the height may
                                // exceed the target.
                                if (targetRatio > imageRatio) {
                                    options.inSampleSize = ImageUtils.computeSampleSize(options.outWidth, targetWidth, 1.0F);
                                } else {
                                    options.inSampleSize = ImageUtils.computeSampleSize(options.outHeight, targetHeight, 1.0F);
                                }
                                decoded = BitmapFactory.decodeStream(decodeInput, null, options);
                                if (decoded != null) {
                                    // Converting to RGB_565 before scaling halves the bytes per
                                    // pixel for both the decoded and the scaled bitmap.
                                    decoded = toRgb565(decoded);
                                    if (targetRatio > imageRatio) {
                                        bitmapFromStream = Bitmap.createScaledBitmap(decoded, targetWidth, (decoded.getHeight() * targetWidth) / decoded.getWidth(), true);
                                    } else {
                                        bitmapFromStream = Bitmap.createScaledBitmap(decoded, (decoded.getWidth() * targetHeight) / decoded.getHeight(), targetHeight, true);
                                    }
                                    // createScaledBitmap can return the same instance when the
                                    // size already matches, so the source is recycled only when a
                                    // new bitmap was made.
                                    if (!decoded.equals(bitmapFromStream)) {
                                        decoded.recycle();
                                    }
                                }
                            } catch (Throwable throwable) {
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
                                // Runs even after a failure: the temporary copy is closed and
                                // deleted, and the decode scratch buffer goes back to the pool.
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
                        activeDocument.closeSource();
                    }
                    activeDocument.releaseNative();
                }
                // Success means a bitmap was produced. The callback gets the page count as its
                // second argument in either case.
                success = bitmapFromStream != null;
            }
        } finally {
            releaseBuffer(buffer);
        }
        if (bitmapFromStream == null) {
            resultCallback.onPageReady(null, pageCount);
        } else {
            resultCallback.onPageReady(new StaticFrame(bitmapFromStream), pageCount);
        }
        return success;
    }

    static Queue getPendingRecycles(PageLoader loader) {
        return loader.freeRotateTasks;
    }

    private boolean renderPdfPage(Uri uri, int pageIndex, int targetHeight, int targetWidth, ResultCallback resultCallback) {
        Bitmap bitmap = null;
        int pageCount = 0;
        try {
            PdfiumCore pdfiumCore = new PdfiumCore(ReaderApplication.getInstance());
            PdfDocument pdfDocument;
            if (SourceRouter.isNetworkUri(uri)) {
                NetBufferAccess netBufferAccess = UriHelper.getNetBufferAccess(uri);
                // A network URI without a NetBufferAccess leaves the document null, and the
                // callback then gets null with a page count of 0.
                pdfDocument = netBufferAccess != null ? pdfiumCore.openDocument(netBufferAccess) : null;
            } else {
                pdfDocument = pdfiumCore.openLocalDocument(ReaderApplication.openParcelFd(uri));
            }
            if (pdfDocument != null) {
                try {
                    pageCount = pdfiumCore.getPageCount(pdfDocument);
                    pdfiumCore.openPage(pdfDocument, pageIndex);
                    double height = targetHeight;
                    double width = targetWidth;
                    int pageHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);
                    // Only one of the two target dimensions is recomputed from the page's
                    // width-to-height ratio. The other is kept as passed in.
                    double pageRatio = ((double) pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex)) / pageHeight;
                    if (height / width > pageRatio) {
                        targetWidth = (int) (height / pageRatio);
                    } else {
                        targetHeight = (int) (width * pageRatio);
                    }
                    bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
                    // -1 is 0xFFFFFFFF, opaque white, so the page is rendered over a white
                    // background.
                    bitmap.eraseColor(-1);
                    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0, targetWidth, targetHeight);
                } finally {
                    // The document is closed even if opening the page or rendering fails.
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
        if (bitmap != null) {
            resultCallback.onPageReady(new StaticFrame(bitmap), pageCount);
            success = true;
        } else {
            resultCallback.onPageReady(null, pageCount);
            success = false;
        }
        return success;
    }

    static Queue getPendingPages(PageLoader loader) {
        return loader.cacheQueue;
    }

    static Queue getPendingSaves(PageLoader loader) {
        return loader.recyclePool;
    }

    static Queue getPendingReloads(PageLoader loader) {
        return loader.freeUriTasks;
    }

    static {
        charsetName = "UTF-8";
        // Clamped to 4..8 threads: 2 cores give 4, 6 give 6, and 12 give 8.
        threadCount = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));
        keepAliveUnit = TimeUnit.SECONDS;
    }

    static Queue getPendingCloses(PageLoader loader) {
        return loader.pendingJoin;
    }

    private static void configureOptions(BitmapFactory.Options options) {
        // Below API 26, decoding always prefers ARGB_8888. From 26 on, the choice depends on
        // outConfig reported by a previous bounds pass.
        if (Build.VERSION.SDK_INT < 26) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else if (options.outConfig == Bitmap.Config.ARGB_8888) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            applyOptionsConfig(options);
        }
    }

    static ScheduledThreadPoolExecutor getScheduler(PageLoader loader) {
        return loader.scheduler;
    }

    /**
     * Clears outputs left by an earlier decode, so an Options object can be reused across pages
     * without stale sizes or MIME type.
     */
    private static void resetOptions(BitmapFactory.Options options) {
        options.inSampleSize = 0;
        options.outHeight = 0;
        options.outWidth = 0;
        options.outMimeType = null;
        if (Build.VERSION.SDK_INT >= 26) {
            BitmapOptionsReset.apply(options, null);
            BitmapOptionsClear.apply(options, null);
            BitmapOptionsCompat.apply(options, null);
        }
        options.inPreferredConfig = null;
        options.inJustDecodeBounds = true;
    }

    /**
     * Used as object pools. A full pool rejects an offered object, and that object is simply not
     * kept.
     */
    protected static class BoundedQueue extends LinkedBlockingQueue {
        private int capacity;

        /**
         * Refuses the element and returns false once capacity items are held, so the queue never
         * grows past its limit.
         */
        @Override 
        public boolean offer(Object o) {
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

    protected interface ResultCallback {
        void onPageReady(ImageFrame imageFrame, int pageIndex);
    }

    public class CacheRemoveTask extends MessageTask {
        private long id;
        private Uri uri;

        @Override 
        public void run() {
            MainApplication application = (MainApplication) ReaderApplication.getInstance();
            ComicDatabase.getInstance(application).clearLocal(application, this.uri, this.id);
            this.uri = null;
            this.id = 0L;
            // Fields are cleared before the task returns itself to the pool, so setTarget must be
            // called again before the task is reused.
            PageLoader.getPendingReloads(PageLoader.this).offer(this);
        }

        public void setTarget(Uri uri, long id) {
            this.id = id;
            this.uri = uri;
        }
    }

    public abstract class MessageTask implements Runnable {
        public void handleMessage2(Message message) {
        }
    }
}
