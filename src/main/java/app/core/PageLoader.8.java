package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import app.filename.DocumentFileUtils;
import app.filename.FilenameUtils;
import app.filename.WebpFrameParser;
import app.image.AnimatedFrame;
import app.image.ImageFrame;
import app.image.StaticFrame;
import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.pdfium.PdfDocument;
import com.galdenor.cdisplay.pdfium.PdfiumCore;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.settings.AppSettings;
import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Work is spread over render, I/O and decode executors, with results sent back through
 * mainHandler. Task objects are pooled: each task clears its fields and offers itself back to its
 * pool once finished, so a pooled instance holds no Uri, reader or bitmap.
 */
public abstract class PageLoader {
    protected final ThreadPoolExecutor renderExecutor;
    protected final ThreadPoolExecutor ioExecutor;
    protected final ThreadPoolExecutor decodeExecutor;
    protected final Handler mainHandler;

    private static String charsetName = "UTF-8";

    private final ScheduledThreadPoolExecutor scheduler;
    private final Queue pendingPages;
    private final Queue bitmapTaskPool;
    private final Queue freeDeleteTasks;
    private final Queue downloadPool;
    private final Queue freeRotateTasks;
    private final Queue freeMergeTasks;
    private final Queue cacheQueue;
    private final Queue freeUriTasks;
    private final Queue freeRenderTasks;
    private final Queue fileTaskPool;
    private final Queue pendingBitmaps;
    private final Queue finishedBitmaps;
    private final Queue pendingReloads;
    private final Queue freeFileTasks;

    /**
     * Saves a book's local Uri in the database. It returns itself to its pool at the end of run(),
     * without a message to mainHandler.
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
            PageLoader.getPositionSaveTaskPool(PageLoader.this).offer(this);
        }
    }

    /**
     * Clears a book's local data in the database, then clears its own fields and goes back to its
     * pool at the end of run().
     */
    public class CacheRemoveTask extends MessageTask {
        private Uri uri;
        private long bookId;

        public CacheRemoveTask() {
        }

        public void setTarget(Uri uri, long bookId) {
            this.bookId = bookId;
            this.uri = uri;
        }

        @Override
        public void run() {
            MainApplication app = (MainApplication) ReaderApplication.getInstance();
            ComicDatabase.getInstance(app).clearLocal(app, this.uri, this.bookId);
            this.uri = null;
            this.bookId = 0L;
            PageLoader.getCacheRemoveTaskPool(PageLoader.this).offer(this);
        }
    }

    /**
     * Subclasses run on a worker. Those that post themselves to mainHandler get handleMessage2 on
     * the handler thread, where results are delivered and the task is pooled again.
     */
    public abstract class MessageTask implements Runnable {
        // Called on the handler's thread with the message that run() posted
        public void handleMessage2(Message msg) {}
    }

    /**
     * Decodes one page into an ImageFrame: the first page of a PDF, an animated GIF, WebP frames,
     * or a plain bitmap. Use configure() before each run.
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
            // The result is delivered even on failure, when bitmapHolder may be null. A detached
            // or collected reader gets nothing, but the task is still reset and pooled.
            AbstractPageReader reader = (AbstractPageReader) this.pageRef.get();
            if (reader != null && reader.isAttached()) {
                reader.onRenderComplete(this.pageIndex, this.bitmapHolder, this.backgroundColor, scale, null);
            }

            this.pageIndex = -1;
            this.pageRef.clear();
            this.pageRef = null;
            this.backgroundColor = 0xFF000000;
            // Balances the acquire() made in run(). The reader gets no reference from this task
            // once it is pooled.
            if(this.bitmapHolder != null){
                this.bitmapHolder.release();
                this.bitmapHolder = null;
            }
            PageLoader.getPageRenderTaskPool(PageLoader.this).offer(this);
        }
        public void configure(int pageIndex, String filePath, AbstractPageReader reader,
                              boolean nightMode, boolean trackBackground, boolean cropToFit,int maxPixels,float scale) {
            this.nightMode = nightMode;
            this.cropToFit = cropToFit;
            this.trackBackground = trackBackground;
            this.pageIndex = pageIndex;
            this.filePath = filePath;
            // Held weakly so a queued task does not keep a closed reader alive.
            this.pageRef = new WeakReference<>(reader);
            this.maxPixels = maxPixels;
            this.scale = scale;
        }

        @Override
        public void run() {
            AbstractPageReader reader = (AbstractPageReader) this.pageRef.get();
            boolean success = false;

            // A page the reader no longer needs is skipped. It still posts a message so the task
            // is pooled.
            if (reader != null && reader.isPageRendered(this.pageIndex, false, false, this.scale)) {
                PageLoader.prepareOptions(this.decodeOptions);
                Bitmap bitmap = null;
                this.decodeOptions.inTempStorage = PageLoader.obtainBuffer(PageLoader.this);
                try {
                    // The decoded bitmap is discarded. This call is kept for outMimeType and
                    // outWidth/outHeight, which choose the branch and the sample size. A null mime
                    // means BitmapFactory did not recognise the file.
                    BitmapFactory.decodeFile(this.filePath, this.decodeOptions);
                    boolean trueColor = AppSettings.isTrueColor(ReaderApplication.getInstance());
                    String mime = this.decodeOptions.outMimeType;
                    if (mime == null) {
                        // Files BitmapFactory cannot read may still be PDF documents
                        if (FilenameUtils.isPdfFile(filePath)) {
                            PdfiumCore core = new PdfiumCore(reader.getHost());
                            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filePath),
                                    ParcelFileDescriptor.MODE_READ_ONLY);
                            PdfDocument doc = core.openDocument(fd);
                            if (doc != null) {
                                try {
                                    // This local shadows the field, so a PDF file always renders
                                    // its first page. this.pageIndex only labels the result.
                                    int pageIndex = 0;
                                    core.openPage(doc, pageIndex);
                                    int width = core.getPageWidthPoint(doc, pageIndex);
                                    int height = core.getPageHeightPoint(doc, pageIndex);
                                    // The pixel budget is min(round(10,000,000 × scale²),
                                    // maxPixels), split by the page's aspect ratio. For a 600×800
                                    // pt page at scale 1 with maxPixels 4,000,000: ratio 0.75,
                                    // height = sqrt(4,000,000 / 0.75) ≈ 2309, width ≈ 1731, about
                                    // 4.0 MP.
                                    double prescale = width / (double) height;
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
                                    // Closes the document even when rendering throws.
                                    core.closeDocument(doc);
                                }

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
                                this.bitmapHolder = new AnimatedFrame(drawable.getWidth(), drawable.getHeight());
                                this.bitmapHolder.acquire();
                                // seekToFrame draws every frame into this one scratch bitmap. Each
                                // frame is therefore copied before the next seek overwrites it.
                                bitmap = Bitmap.createBitmap(drawable.getWidth(), drawable.getHeight(), Bitmap.Config.ARGB_8888);

                                for (int j = 0; j < frameCount; j++) {
                                    drawable.seekToFrame(j, bitmap);
                                    Bitmap copy = bitmap.copy(trueColor?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565, true);
                                    copy = UiUtils.limitPixels(copy,this.maxPixels,this.nightMode,false);
                                    // Only the first frame sets the background colour.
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
                                        // The first frame creates the holder and fixes one sample
                                        // size for all frames. The budget is outWidth × outHeight
                                        // × scale², capped at maxPixels. For example, 2000×3000 at
                                        // scale 1 gives 6,000,000, which is cut to maxPixels.
                                        if(this.bitmapHolder ==null) {
                                            this.bitmapHolder= new AnimatedFrame(this.decodeOptions.outWidth,this.decodeOptions.outHeight);
                                            this.bitmapHolder.acquire();
                                            float ps = this.decodeOptions.outWidth * this.decodeOptions.outHeight * this.scale * this.scale;
                                            int pixels=Math.round(ps);
                                            if (pixels >= this.maxPixels) {
                                                pixels = this.maxPixels;
                                            }

                                            int sampleSize = UiUtils.computeSampleSizeForPixels(this.decodeOptions.outWidth, this.decodeOptions.outHeight, pixels, reader.density);
                                            this.decodeOptions.inSampleSize = sampleSize;
                                            // Without this the earlier bounds-only settings would
                                            // make decodeByteArray return no pixels.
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
                                                    // The raw partial frame is no longer needed once
                                                    // drawn over the copy. The composite takes its
                                                    // place.
                                                    frameBitmap.recycle();
                                                    frameBitmap = composed;
                                                }
                                            }

                                            frameBitmap=trueColor ?PageLoader.ensureArgb(frameBitmap):PageLoader.copyBitmap(frameBitmap);

                                            // Track background color from first frame
                                            if (this.trackBackground && frameIndex == 0) {
                                                // A frameBackground of 0 falls back to a colour
                                                // computed from the bitmap.
                                                this.backgroundColor = (frameBackground == 0) ? UiUtils.getBitmapByteCount(frameBitmap) : frameBackground;
                                            }

                                            ((AnimatedFrame)this.bitmapHolder).addFrame(frameBitmap, duration);
                                        }
                                    })) {
                                // When frame parsing fails, the partly built animation is dropped.
                                // bitmapHolder becomes null, so the plain decode below runs
                                // instead.
                                if(this.bitmapHolder!=null) {
                                    this.bitmapHolder.release();
                                    this.bitmapHolder=null;
                                }
                            }
                        }
                        // Detaches the last composed bitmap from the canvas.
                        drawingCanvas.setBitmap(null);
                    }
                    // Plain decode for anything no branch above produced a frame for
                    if(this.bitmapHolder==null){
                        // Same pixel budget as the WebP path: source pixels × scale², capped at
                        // maxPixels.
                        float ps = this.decodeOptions.outWidth * this.decodeOptions.outHeight * this.scale * scale;
                        int pixels=Math.round(ps);
                        if (pixels >= this.maxPixels) {
                            pixels = this.maxPixels;
                        }
                        int sampleSize = UiUtils.computeSampleSizeForPixels(this.decodeOptions.outWidth, this.decodeOptions.outHeight, pixels, reader.density);
                        this.decodeOptions.inSampleSize=sampleSize;
                        this.decodeOptions.inJustDecodeBounds = false;
                        // Cleared after the sample size is computed from them, so the real decode
                        // reports its own size.
                        this.decodeOptions.outHeight = this.decodeOptions.outWidth = 0;
                        if(trueColor){
                            PageLoader.applyConfig(this.decodeOptions);
                        }else{
                            PageLoader.applyLowColorConfig(this.decodeOptions);
                        }
                        bitmap = BitmapFactory.decodeFile(this.filePath, this.decodeOptions);
                        if(bitmap!=null) {
                            bitmap=trueColor ? PageLoader.ensureArgb(bitmap):PageLoader.copyBitmap(bitmap);
                            if (this.trackBackground) {
                                this.backgroundColor = UiUtils.getBitmapByteCount(bitmap);
                            }
                            bitmap=UiUtils.limitPixels(bitmap,this.maxPixels,this.nightMode, this.cropToFit);

                            this.bitmapHolder = new StaticFrame(bitmap);
                            this.bitmapHolder.acquire();
                        }
                    }
                } catch (Throwable th) {
                    // Any failure, not only memory, ends with a null holder, so success is false
                    // and the reader gets null.
                    if (th instanceof OutOfMemoryError){
                        ReaderApplication.showToastRes(R.string.error_memory_fail);
                    }
                    if(bitmap!=null){
                        bitmap.recycle();
                    }
                    this.bitmapHolder = null;
                } finally {
                    // Always hands the shared scratch buffer back, on success or failure.
                    PageLoader.returnBuffer(PageLoader.this, this.decodeOptions.inTempStorage);
                    this.decodeOptions.inTempStorage=null;
                }
                success = this.bitmapHolder != null;
            }
            // The message what is 1 on success and 0 otherwise. The task itself is the message
            // object, so handleMessage2 runs on this same instance.
            PageLoader.this.mainHandler.obtainMessage(success ? 1 : 0, this).sendToTarget();
        }
    }

    /**
     * Deletes a document Uri on a worker. It is pooled again only after its message reaches the
     * handler thread.
     */
    private class FileSaveTask extends MessageTask {
        Uri uri;

        @Override
        public void handleMessage2(Message msg) {
            PageLoader.getFileSaveTaskPool(PageLoader.this).offer(this);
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
     * Reads a page's width and height into a CacheEntry. The entry is written and the callback
     * called on the handler thread in handleMessage2, not on the worker.
     */
    private class SizeDecodeTask extends MessageTask {
        private Uri uri = null;
        private ExtractTask callback = null;
        private CacheEntry sizeResult = null;
        private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        private PdfDocumentStream documentStream = new PdfDocumentStream();

        @Override
        public void handleMessage2(Message msg) {
            // A decode that failed or threw leaves 0 × 0 here, because run() zeroes the bounds
            // first.
            this.sizeResult.width = this.decodeOptions.outWidth;
            this.sizeResult.height = this.decodeOptions.outHeight;
            this.callback.onFinished();
            this.uri = null;
            this.sizeResult = null;
            this.callback = null;
            PageLoader.getSizeDecodeTaskPool(PageLoader.this).offer(this);
        }

        public void setArgs(CacheEntry result, Uri uri, ExtractTask callback) {
            this.uri = uri;
            this.sizeResult = result;
            this.callback = callback;
        }

        @Override
        public void run() {
            // This buffer backs the document stream. A second pooled buffer serves as
            // BitmapFactory's inTempStorage. Both go back to the pool.
            byte[] tempBuffer = PageLoader.obtainBuffer(PageLoader.this);
            try {
                if (this.documentStream.open(this.uri, tempBuffer) == 1) {
                    if (this.documentStream.openSource(this.sizeResult.fileId, this.sizeResult.path, true, null)) {
                        // Only the image bounds are read here
                        this.decodeOptions.inSampleSize = 0;
                        this.decodeOptions.outHeight = this.decodeOptions.outWidth = 0;
                        this.decodeOptions.outMimeType = null;
                        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        this.decodeOptions.inJustDecodeBounds = true;
                        this.decodeOptions.inTempStorage = PageLoader.obtainBuffer(PageLoader.this);
                        try {
                            // Decode errors are ignored. The zeroed bounds are then reported as
                            // the size.
                            BitmapFactory.decodeStream(this.documentStream, null, this.decodeOptions);
                        } catch (Throwable th) {
                        }
                        PageLoader.returnBuffer(PageLoader.this, this.decodeOptions.inTempStorage);
                        this.decodeOptions.inTempStorage=null;
                        this.documentStream.closeSource();
                    }
                    // The native stream is released whether or not the source opened, but only
                    // when open() returned 1.
                    this.documentStream.releaseNative();
                }
            } finally {
                PageLoader.returnBuffer(PageLoader.this, tempBuffer);
            }
            PageLoader.this.mainHandler.obtainMessage(0, this).sendToTarget();
        }
    }



}
