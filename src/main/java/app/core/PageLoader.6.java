package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.ImageUtils;
import com.galdenor.cdisplay.pdfium.PdfDocumentHandle;
import com.galdenor.cdisplay.pdfium.PdfiumCore;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import app.image.ImageFrame;
import app.image.StaticFrame;
import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base for the page loading jobs. Each job type is a reusable task object that goes back into its
 * own pool once it has finished.
 */
public abstract class PageLoader {

    static private String charsetName = "UTF-8";
    protected interface ResultCallback {
        void onPageReady(ImageFrame source, int page);
    }

    private final ScheduledThreadPoolExecutor scheduler;
    protected final ThreadPoolExecutor ioExecutor;
    protected final ThreadPoolExecutor decodeExecutor;
    protected final ThreadPoolExecutor renderExecutor;
    protected final Handler mainHandler;
    private final Queue freeMergeTasks;
    private final Queue pendingRecycles;
    private final Queue freeUriTasks;
    private final Queue freeOptionTasks;
    private final Queue freeFileTasks;
    private final Queue freeRotateTasks;
    private final Queue freeRenderTasks;
    private final Queue cacheQueue;
    private final Queue fileTaskPool;
    private final Queue downloadPool;
    private final Queue decodeQueue;
    private final Queue decodeResults;
    private final Queue cleanPool;
    private final Queue bufferPool;
    private final Queue pendingReloads;
    private DownloadNotifier currentTask = null;

    // A background job that is also handed back to the main handler once it is done.
    public abstract class MessageTask implements Runnable  {
        public void handleMessage2(Message msg) {
        }
    }

    /**
     * Clears the local copy for one uri and id. setTarget must be called before every run, because
     * run resets both fields.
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
            // The fields are reset before the task goes back to the pool, so a reused task never
            // carries an old target.
            PageLoader.removeTaskPool(PageLoader.this).offer(this);
        }
    }

    private class SaveBitmapTask extends MessageTask {
        private File file;
        private ImageFrame bitmapHolder;

        public void setup(File pathPass, ImageFrame holder) {
            file = pathPass;
            // Takes a reference before storing the holder, so the bitmap stays alive until run
            // releases it in the finally block.
            holder.acquire();
            bitmapHolder = holder;
        }

        @Override
        public void run() {
            Bitmap bitmap = bitmapHolder.getPrimaryBitmap();
            try {
                if (bitmap != null) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // A failed or partial write is dropped silently. The holder is still
                        // released and the task is still pooled.
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 50, out);
                    } catch (IOException e) {
                        // write failures are ignored
                    }
                }
            } finally {
                bitmapHolder.release();
                bitmapHolder = null;
                file = null;
                PageLoader.saveTaskPool(PageLoader.this).offer(this);
            }
        }
    }

    private class RenderTask extends MessageTask {

        /**
         * This options object is created once per task and reused on every thumbnail decode.
         */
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
            AbstractPageReader reader = (AbstractPageReader) readerRef.get();
            if (reader != null) {
                ReaderActivity activity = reader.getHost();
                if (activity != null) {
                    if (thumbnail) {
                        if ((!cancelled)&&(result != null)) {
                            // Only an uncancelled thumbnail with a result reaches finishTask.
                            // showRender is called even when the task was cancelled or the result
                            // is null.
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
            // This drops the reference that run took with acquire. A receiver that keeps the frame
            // must hold its own reference.
            if (result != null) {
                result.release();
                result = null;
            }
            // readerRef is now null, so configure must be called before this task runs again.
            PageLoader.renderTaskPool(PageLoader.this).offer(this);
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
            // A weak reference keeps a queued task from holding the reader alive. If the reader is
            // gone, run draws nothing and still posts a message with what 0.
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
                    PdfDocumentHandle doc;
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
                            if (SourceRouter.isNetworkUri(reader.tempUri)) {
                                NetBufferAccess netBufferStream = UriHelper.getNetBufferAccess(reader.tempUri);
                                if (netBufferStream != null) {
                                    doc = pdfiumCore.fc1G(netBufferStream);
                                }
                            } else {
                                doc = pdfiumCore.BsUX(ReaderApplication.openParcelFd(reader.tempUri));
                            }
                            if (doc != null) {
                                try {
                                    pdfiumCore.ueSg(doc, pageIndex);
                                    int width = pdfiumCore.uR1Z(doc, pageIndex);
                                    int height = pdfiumCore.G9d2(doc, pageIndex);
                                    // The double cast avoids integer division. A 600 by 800 page
                                    // gives 0.75 here instead of 0.
                                    double ratio = width / (double) height;
                                    if (thumbnail) {
                                        // For a thumbnail, the height comes from the reader's
                                        // pageSpacing and the width follows the page aspect ratio.
                                        height = reader.pageSpacing;
                                    } else {
                                        // This caps the pixel count at 1e7 times scale squared, or
                                        // maxPixels if that is smaller. Example: scale 1.0,
                                        // maxPixels 4,000,000 and ratio 0.75 give height 2309 and
                                        // width 1731, about 3.99 million pixels. A maxPixels of 0
                                        // gives height 0, so createBitmap throws and the catch
                                        // below leaves result null.
                                        int area = Math.round(1e7f * scale * scale);
                                        height = (int) Math.sqrt(Math.min(area, maxPixels) / ratio);
                                    }
                                    int targetWidth = (int) (height * ratio);
                                    bm = Bitmap.createBitmap(
                                            targetWidth,
                                            height,
                                            AppSettings.isTrueColor(ReaderApplication.getInstance()) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
                                    );
                                    // A new bitmap starts transparent in ARGB_8888 and black in
                                    // RGB_565. Filling it with white first keeps the parts that
                                    // are not drawn white.
                                    bm.eraseColor(Color.WHITE);
                                    pdfiumCore.NupR(
                                            doc, bm, pageIndex,
                                            0, 0, targetWidth, height
                                    );
                                    renderResult = true;
                                } finally {
                                    // The document is closed even if drawing throws. The steps
                                    // below then work only on the bitmap, after the document is
                                    // closed.
                                    pdfiumCore.QPAI(doc);
                                }
                                bm = ImageUtils.applyEffects(bm, fitWidth);
                                if (autoColor) {
                                    backgroundColor = ImageUtils.getBitmapByteCount(bm);
                                }
                                if (!thumbnail) {
                                    bm = ImageUtils.cropBorders(bm, invert);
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
                            result = null;
                        }
                    }
                }
            }
            // The task itself travels as the message object. The main handler hands it back via
            // handleMessage2, which returns it to the pool.
            mainHandler.obtainMessage(renderResult ? 1 : 0, this).sendToTarget();
        }
    }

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
                    // what is 1 only when the whole page was copied to outputFile. Any other
                    // outcome reports a null file to the reader.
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
            PageLoader.cachePageTaskPool(PageLoader.this).offer(this);
        }

        /**
         * reader.getPage must return an entry for currentPage, because its fileId and path are
         * read directly.
         */
        public void setup(int currentPage, AbstractPageReader reader) {
            pageIndex = currentPage;
            uri = reader.tempUri;
            CacheEntry entry = reader.getPage(currentPage);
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
                            // The files go under cache/reader/<taskId>/. mkdir creates only one
                            // level, so the parent directory has to be created before the child.
                            outputDirectory = new File(activity.getCacheDir().getPath() + "/reader");
                            if (!outputDirectory.exists()) {
                                outputDirectory.mkdir();
                            }
                            outputDirectory = new File(outputDirectory, Integer.toString(activity.getTaskId()));
                            if (!outputDirectory.exists()) {
                                outputDirectory.mkdir();
                            }
                            // A random UUID name keeps concurrent tasks from writing to the same
                            // file. In practice the exists check below therefore passes.
                            outputFile = new File(outputDirectory, UUID.randomUUID().toString() + ".page");
                            if (!outputFile.exists()) {
                                // Two pooled buffers are used: this one is handed to the stream on
                                // open, and a separate one carries the copy loop.
                                byte[] downloadBuffer = PageLoader.obtainBuffer(PageLoader.this);
                                try {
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
                                            // The copy buffer goes back to the pool whether or not
                                            // the copy succeeded. A file left half-written by a
                                            // failure stays on disk.
                                            PageLoader.returnBuffer(PageLoader.this, buffer);
                                            downloader.closeSource();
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
                // The message is sent only when run completes normally. If anything throws, the
                // throwable propagates unchanged and handleMessage2 is never reached.
                mainHandler.obtainMessage(done ? 1 : 0, this).sendToTarget();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Rethrows checked exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked and erased, so the original throwable is thrown as it is. The
            // RuntimeException return type lets callers write throw sneakyThrow(t).
            throw (T) thrown;
        }
    }

}
