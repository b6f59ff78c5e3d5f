package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import galnetia.ReadRequest;
import galnetia.RemoteFile;
import galnetia.SecureFtpClient;
import app.filename.DocumentFileUtils;
import app.image.ImageFrame;
import app.pdf.CacheEntry;
import app.pdf.PageSource;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

public abstract class PageLoader {
    private static final int POOL_SIZE = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private static String LIST_CHARSET = "UTF-8";

    private DownloadNotifier currentTask = null;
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
    private final Queue pendingBitmaps;
    private final Queue dbRemovePool;
    private final Queue freeMergeTasks;
    private final Queue deletePool;
    private final Queue getSecureClientPool;
    private final Queue imageTaskPool;
    private final Queue bufferPool;
    private final Queue freeOptionTasks;
    private final Queue pendingCloses;
    private final Queue pendingJoin;
    private final Queue folderTaskPool;
    private final Queue freeRotateTasks;
    private final Queue closeAll;

    protected final Handler mainHandler;

    protected interface ResultCallback {
        void onPageReady(ImageFrame frame, int token);
    }

    private class FileSaveTask extends BitmapOptions {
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

        private FileSaveTask() {
            super();
        }
    }

    private class PositionTask extends BitmapOptions {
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

    private class ClearTask extends BitmapOptions {
        long id;

        public void setId(long value) {
            this.id = value;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).clearPaths(id);
            id = 0L;
            getPendingReleases(PageLoader.this).offer(this);
        }

        private ClearTask() {
            super();
        }
    }

    public class PositionSaveTask extends BitmapOptions {
        long sortOrder;
        Uri uri;

        public PositionSaveTask() {
            super();
        }

        public void init(long cid, Uri uri2) {
            this.sortOrder = cid;
            this.uri = uri2;
        }

        @Override
        public void run() {
            ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicLocal(sortOrder, uri);
            sortOrder = 0L;
            uri = null;
            getPendingCloses(PageLoader.this).offer(this);
        }
    }

    public class CacheRemoveTask extends BitmapOptions {
        private Uri uri;
        private long cid;

        public CacheRemoveTask() {
            super();
        }

        public void setTarget(Uri uri2, long cid2) {
            this.cid = cid2;
            this.uri = uri2;
        }

        @Override
        public void run() {
            MainApplication mApp = (MainApplication) ReaderApplication.getInstance();
            ComicDatabase.getInstance(mApp).clearLocal(mApp, uri, cid);
            uri = null;
            cid = 0L;
            getPendingReloads(PageLoader.this).offer(this);
        }
    }

    private static void configureDecodeOptions(BitmapFactory.Options options) {
        if (Build.VERSION.SDK_INT >= 26 && "image/jpeg".equals(options.outMimeType)) {
            if (options.outConfig != Bitmap.Config.RGB_565) {
                if (!AppSettings.isSoftEncodeRgb565(ReaderApplication.getInstance())) {
                    if (options.outColorSpace == null || options.outColorSpace.getId() == -1) {
                        DecodeCompat.setPreferredColorSpace(options, ColorSpace.get(ColorSpace.Named.SRGB));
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

    static Bitmap callPrepareBitmap(Bitmap bitmap) {
        return prepareBitmap(bitmap);
    }

    private void returnBuffer(byte[] buffer) {
        bufferPool.offer(buffer);
    }

    static void callCloseConnections(PageLoader loader, boolean clear) {
        loader.closeConnections(clear);
    }

    private void scheduleSaveBitmap(File file, ImageFrame frame) {
        SaveBitmapTask task = (SaveBitmapTask) decodeResults.poll();
        if (task == null) {
            task = new SaveBitmapTask();
        }

        task.setup(file, frame);
        renderExecutor.execute(task);
    }

    private Bitmap decodeLocalFile(ReaderActivity activity, int page, BitmapFactory.Options options) {
        File file = activity.thumbFile(page);
        if (file.exists()) {
            options.inSampleSize = 0;
            options.outHeight = 0;
            options.outWidth = 0;
            options.outMimeType = null;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            options.inTempStorage = this.takeBuffer();

            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            } finally {
                this.returnBuffer(options.inTempStorage);
                options.inTempStorage = null;
            }
            return bitmap;
        }
        return null;
    }

    static Queue getFreeMergeTasks(PageLoader loader) {
        return loader.freeMergeTasks;
    }

    // Disconnects every pooled FTP and FTPS client; the pools are emptied only when clear is set.
    private void closeConnections(boolean clear) {
        synchronized (deletePool) {
            Object[] clients = deletePool.toArray();

            for (int index = 0; index < clients.length; ++index) {
                ReadRequest client = (ReadRequest) clients[index];
                if (client.isConnected()) {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                    }
                }
            }

            if (clear) {
                deletePool.clear();
            }
        }

        synchronized (getSecureClientPool) {
            Object[] clients = getSecureClientPool.toArray();

            for (int index = 0; index < clients.length; ++index) {
                SecureFtpClient client = (SecureFtpClient) clients[index];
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

    static boolean callRenderPdfPage(PageLoader loader, Uri uri, int page, int width, int height, ResultCallback callback) {
        return loader.renderPdfPage(uri, page, width, height, callback);
    }

    private boolean loadUriSample(Uri uri, int width, int height, ResultCallback callback) {
        return renderPdfPage(uri, 0, width, height, callback);
    }

    static String callBuildEntryPath(PageLoader loader, RemoteFile file, String path) {
        return loader.buildEntryPath(file, path);
    }

    static boolean callDecodeSource(PageLoader loader, PageSource source, Uri uri, BitmapFactory.Options options, int width, int height, ResultCallback callback) {
        return loader.decodeSource(source, uri, options, width, height, callback);
    }

    static void callConfigureDecodeOptions(BitmapFactory.Options options) {
        configureDecodeOptions(options);
    }

    static boolean callLoadUriSample(PageLoader loader, Uri uri, int width, int height, ResultCallback callback) {
        return loader.loadUriSample(uri, width, height, callback);
    }

    static Queue getFreeRenderTasks(PageLoader loader) {
        return loader.freeRenderTasks;
    }

    static Queue getFreeUriTasks(PageLoader loader) {
        return loader.freeUriTasks;
    }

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

    public void scheduleImageTask(long id, Uri uri, int position, int first, int last, int width, int height, SparseBooleanArray selection) {
        PageUpdateTask task = (PageUpdateTask) imageTaskPool.poll();
        if (task == null) {
            task = new PageUpdateTask();
        }

        task.setParams(id, uri, position, first, last, width, height, selection);
        renderExecutor.execute(task);
    }

    void scheduleIdle() {
        if (currentTask == null) {
            currentTask = new DownloadNotifier();
        }

        ioExecutor.execute(currentTask);
    }

    public void scheduleOpen(Uri uri, boolean active, AbstractPageReader reader) {
        OpenTask task = (OpenTask) freeRotateTasks.poll();
        if (task == null) {
            task = new OpenTask();
        }

        task.setOpen(uri, active, reader);
        decodeExecutor.execute(task);
    }

    public void scheduleFolderLoad(Uri uri, boolean keepAlive, int width, int height, AbstractPageReader reader) {
        DownloadTask task = new DownloadTask();

        DownloadTask.setSourceUri(task, uri);
        DownloadTask.setKeepAlive(task, keepAlive);
        DownloadTask.setSourceName(task, null);
        task.setRequest(reader.getHost().getCacheDir().getPath(), null, reader, width, height);
        decodeExecutor.execute(task);
    }

    public void scheduleFileSave(Uri uri) {
        FileSaveTask task = (FileSaveTask) downloadPool.poll();
        if (task == null) {
            task = new FileSaveTask();
        }
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    void clearAll() {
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
        deletePool.clear();
        getSecureClientPool.clear();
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

    public void scheduleText(int pos, AbstractPageReader reader, String text) {
        SavePageTask task = (SavePageTask) cleanPool.poll();
        if (task == null) {
            task = new SavePageTask();
        }

        task.setup(pos, reader, text);
        renderExecutor.execute(task);
    }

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

    public void scheduleRender(int pos, String text, AbstractPageReader reader, boolean active, boolean batchMode, boolean enhance, int bgColor, float alpha) {
        PageRenderTask task = (PageRenderTask) cacheQueue.poll();
        if (task == null) {
            task = new PageRenderTask();
        }

        task.configure(pos, text, reader, active, batchMode, enhance, bgColor, alpha);
        decodeExecutor.execute(task);
    }

    public ReadRequest openConnection(Uri uri) throws IOException {
        ReadRequest client;
        boolean secure = "ftps".equals(uri.getScheme());
        boolean fresh;
        if (secure) { //加密的 ftps
            synchronized (getSecureClientPool) {
                client = (ReadRequest) getSecureClientPool.poll();
            }

            if (client != null) {
                fresh = !client.isConnected();
            } else {  //取新的加密 FtpClient
                CachedWriteRequest secureClient = new CachedWriteRequest("TLS");
                client = secureClient;
                secureClient.setProtocol("TLS");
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
                client = (ReadRequest) deletePool.poll();  //取回上次未用完的 FtpClient
            }

            if (client != null) {
                fresh = !client.isConnected();
            } else {
                client = new CachedSession();  //取新的 FtpClient
                fresh = true;
            }
        }

        int port = uri.getPort();
        client.setTimeout(1000);
        client.connect(uri.getHost(), port < 0 ? 21 : port);
        boolean loggedIn = false;
        String userinfo = uri.getUserInfo();
        if (userinfo != null) {
            String[] parts = userinfo.split(":");
            if (parts.length > 0) {
                //使用可能为空的用户，和空密码
                loggedIn = parts.length > 1 ? client.login(parts[0], parts[1]) : client.login(parts[0], "");
                if (client.sendCommand("OPTS", "UTF8 ON") || client.isFeatureSupported("UTF8")) {
                    client.setCharset(LIST_CHARSET);
                }
            }
        }

        if (!loggedIn) {  //用户不行, 或没有设置用户
            client.loginAnonymous();
        }

        if (fresh) {
            client.setDataTimeout(300L);
            client.setFileType(2); //Binary
            client.enterPassiveMode();
            if (secure) {
                SecureFtpClient secureClient = (SecureFtpClient) client;
                secureClient.setProtectionBufferSize(0L);
                secureClient.setProtectionLevel("P");
            }
        }

        return client;
    }

    public void scheduleFolder(ItemListFragment fragment, boolean batchMode) {
        FolderTask task = (FolderTask) folderTaskPool.poll();
        if (task == null) {
            task = new FolderTask();
        }
        task.setFolder(fragment, batchMode);
        decodeExecutor.execute(task);
    }

    public void scheduleUriRemove(Uri uri, long id) {
        CacheRemoveTask task = (CacheRemoveTask) pendingJoin.poll();
        if (task == null) {
            task = new CacheRemoveTask();
        }

        task.setTarget(uri, id);
        renderExecutor.execute(task);
    }

    public void scheduleRemove(int pos) {
        PositionTask task = (PositionTask) dbRemovePool.poll();
        if (task == null) {
            task = new PositionTask();
        }
        task.setPosition(pos);
        renderExecutor.execute(task);
    }

    public void releaseConnection(ReadRequest client) {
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

    public void scheduleUriRename(Uri source, Uri target, AbstractPageReader reader) {
        ProgressLoadTask task = (ProgressLoadTask) freeMergeTasks.poll();
        if (task == null) {
            task = new ProgressLoadTask();
        }

        task.setRequest(source, target, reader);
        ioExecutor.execute(task);
    }

    public void scheduleRange(int pos, AbstractPageReader reader, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, boolean fifthFlag, int color, float scale) {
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

    public void scheduleUriPreview(Uri uri, boolean flag) {
        DirectoryWalkTask task = new DirectoryWalkTask();
        task.setUri(uri, flag);
        ioExecutor.execute(task);
    }
}
