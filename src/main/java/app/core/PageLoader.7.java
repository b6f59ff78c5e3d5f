package app.core;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import app.filename.DocumentFileUtils;
import app.pdf.CacheEntry;
import app.pdf.PdfSource;
import com.google.android.material.snackbar.Snackbar;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.ImageUtils;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PageLoader {
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static String charsetName = "UTF-8";
    private DownloadNotifier currentTask = null;
    protected final ThreadPoolExecutor decodeExecutor;
    protected final ThreadPoolExecutor renderExecutor;
    protected final ThreadPoolExecutor ioExecutor;
    private final Queue cacheQueue;
    private final Queue decodeQueue;
    private final Queue decodeResults;
    private final Queue freeFileTasks;
    private final Queue freeMergeTasks;
    private final Queue bitmapTaskPool;
    private final Queue freeUriTasks;
    private final Queue freeBitmapTasks;
    private final Queue savePageTasks;
    private final Queue bufferPool;
    private final Queue freeOptionTasks;
    protected final Handler mainHandler;
    private final ScheduledThreadPoolExecutor scheduler;

    public abstract class MessageTask implements Runnable {
        public void handleMessage2(Message message) {}
    }

    // Copies one page into the shared pictures folder and reports the outcome on the main thread.
    private class SavePageTask extends MessageTask {
        private int pageIndex = -1;
        private Uri uri = null;
        private long pageId = -1;
        private String cachePageName = null;
        private boolean pdfSave = false;
        private String name = null;
        private Uri result = null;
        private WeakReference activity = null;
        PdfSource pdfSource = new PdfSource();

        /**
         * Must be called before run(); it captures the page's cache entry and whether the reader
         * is in PDF mode.
         */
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
            // The host is held weakly so a queued save does not keep a closed screen alive; if it
            // is gone, no message is shown but the task is still reset and pooled.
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
            // Resetting every field first lets the pooled task be set up again from a clean state;
            // this instance must not be touched after it is offered back.
            PageLoader.savePageTaskPool(PageLoader.this).offer(this);
        }

        @Override
        public void run() {
            try {
                // A holder object is needed because the render callback cannot assign a local; it
                // stays 0 unless a page is fully written.
                AtomicInteger state = new AtomicInteger();

                Context context = ReaderApplication.getInstance();
                if (context != null) {
                    File file = new File(ReaderApplication.getInstance().getTempDir(), UUID.randomUUID().toString());
                    if (!file.exists()) {
                        if (pdfSave) {
                            // PDF pages are rendered at 1920 by 1080 and stored as JPEG at quality
                            // 80; a null bitmap leaves the state at 0.
                            PageLoader.renderBitmap(PageLoader.this, uri, pageIndex, 1920, 1080, (bitmap, page) -> {
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    if (bitmap != null) {
                                        bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, output);
                                        // The bitmap is released only after compress has finished
                                        // writing it out.
                                        bitmap.release();
                                        state.set(1);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            });
                        } else {
                            // Both pooled buffers are returned in finally blocks so a failed open
                            // or read cannot drain the pool.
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
                                        // The source is closed, and the native side released, only
                                        // if its open call succeeded.
                                        pdfSource.closeSource();
                                    }
                                    pdfSource.releaseNative();
                                }
                            } finally {
                                PageLoader.returnBuffer(PageLoader.this, buffer);
                            }
                        }

                        if (name != null) {
                            // Page numbers shown to the user start at 1, so index 0 of "Book"
                            // becomes "Book (page 1)".
                            name = String.format(Locale.US, "%s (page %d)", name, pageIndex + 1);
                        } else {
                            name = String.format(Locale.US, "page %d", pageIndex + 1);
                        }
                        // An empty extension falls back to "jpeg" wherever a file name is built.
                        String ext = ImageUtils.getExtension(cachePageName);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Only the header is decoded, to learn the MIME type without
                            // allocating pixels.
                            options.inJustDecodeBounds = true;
                            options.inTempStorage = PageLoader.obtainBuffer(PageLoader.this);
                            try {
                                BitmapFactory.decodeFile(file.getPath(), options);
                            } finally {
                                // The borrowed buffer goes back to the pool even when decoding
                                // throws, and the reference is cleared so the options object no
                                // longer holds it.
                                PageLoader.returnBuffer(PageLoader.this, options.inTempStorage);
                                options.inTempStorage = null;
                            }
                            if (options.outMimeType != null && options.outMimeType.startsWith("image/")) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                                values.put(MediaStore.Images.Media.MIME_TYPE, options.outMimeType);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // From Q on, the media store chooses the location from this
                                    // relative path, so no file path or collision check is needed.
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CDisplayEx");
                                } else {
                                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CDisplayEx/";
                                    File dir = new File(path);
                                    if (dir.exists() || dir.mkdirs()) {
                                        File target = new File(dir, String.format(Locale.US, "%s.%s", name, ext.isEmpty() ? "jpeg" : ext));
                                        // Below Q an existing file is never overwritten: "page
                                        // 1.jpeg" is followed by "page 1(1).jpeg", then "page
                                        // 1(2).jpeg", until a free name is found.
                                        for (int i = 1; target.exists(); i++) {
                                            target = new File(dir, String.format(Locale.US, "%s(%d).%s",
                                                    name, i, ext.isEmpty() ? "jpeg" : ext));
                                        }
                                        values.put(MediaStore.Images.Media.DATA, target.getPath());
                                    }
                                }
                                result = context.getContentResolver().insert(image, values);
                            } else {
                                // A file whose bounds do not decode to an image MIME type is
                                // reported as failed, and the early return skips the final message
                                // so only one message is sent.
                                mainHandler.obtainMessage(0, this).sendToTarget();
                                return;
                            }
                        } else {
                            String suffix = ext.isEmpty() ? "jpeg" : ext;
                            name = String.format(Locale.US, "%s.%s", name, suffix);
                            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            File out = new File(root, "CDisplayEx");
                            out.mkdirs();
                            File target = new File(out, name);
                            // Before N the target is addressed directly as a file, without the
                            // media store and without checking for an existing name.
                            result = DocumentFileUtils.toUri(target);
                        }
                        // A failed insert leaves the result null, and nothing is copied.
                        if (result != null) {
                            DocumentFileUtils.copy(context, DocumentFileUtils.toUri(file), result);
                        }
                    }
                }
                // The outcome reported is the state set while the temporary copy was written; 1
                // shows the success message and 0 shows the failure message.
                mainHandler.obtainMessage(state.get(), this).sendToTarget();
            } catch (Throwable undeclared) {
                // Any checked exception leaves run() as it is, without being wrapped.
                throw sneakyThrow(undeclared);
            }
        }

        // Lets checked exceptions leave run() unchanged.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
