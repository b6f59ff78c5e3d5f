/*
 * Stand-in for the MEGA SDK's MegaApiJava, written for this project: the SDK needs its native library and the
 * MEGA service, neither of which can be had. Its account is a folder of this machine, named by the system
 * property "mega.root" (by default the folder "mega" in the app's files dir):
 *
 *   account.properties   "email" and "password" of the account
 *   Cloud Drive/         the root node and everything under it
 *   Rubbish Bin/         the rubbish node, where moveNode puts what the app deletes
 *   Incoming Shares/     optional: each folder in it is a folder shared with the account (getInShares)
 *
 * login checks the email (any case) and password against account.properties; the session string it gives
 * (dumpSession, and what fastLogin takes) is the hex SHA-256 of the lower-case email, a newline and the
 * password, so changing the password ends every session. fetchNodes makes the drive and rubbish folders when
 * they are missing; until it has run, no node is found. A node's handle is taken from its path in the account,
 * so a node moved to the rubbish gets a new one. Requests and transfers run on a background thread and call
 * their listeners through runCallback (MegaApiAndroid: on the main looper); moveNode moves at once.
 */
package nz.pribenia.sdk;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MegaApiJava {
    static final String ROOT = "Cloud Drive";
    static final String RUBBISH = "Rubbish Bin";
    static final String IN_SHARES = "Incoming Shares";
    /** Thumbnails are halved while their shorter side stays at least this long. */
    private static final int THUMBNAIL_SIZE = 240;

    private static final ExecutorService worker = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "mega");
        thread.setDaemon(true);
        return thread;
    });

    /** The folder the SDK was given for its local data; the stand-in keeps nothing there. */
    protected final String basePath;
    private volatile String session;
    private volatile boolean nodesFetched;

    public MegaApiJava(String appKey, String userAgent, String basePath) {
        this.basePath = basePath;
    }

    /** Calls the runnable at once; MegaApiAndroid posts it to the main looper. */
    void runCallback(Runnable runnable) {
        runnable.run();
    }

    /** Nothing to do: no network is behind the stand-in. */
    public void retrySSLerrors(boolean enable) {
    }

    /** Nothing to do: every download is a copy of a file of the account. */
    public void setDownloadMethod(int method) {
    }

    public int isLoggedIn() {
        return session != null ? 1 : 0;
    }

    public void login(String email, String password, MegaRequestListenerInterface listener) {
        request(MegaRequest.TYPE_LOGIN, listener, () -> {
            Properties account = readAccount();
            if (account == null || !email.equalsIgnoreCase(account.getProperty("email"))
                    || !password.equals(account.getProperty("password"))) {
                return MegaError.API_ENOENT;
            }
            session = sessionOf(account);
            return MegaError.API_OK;
        });
    }

    public void fastLogin(String session, MegaRequestListenerInterface listener) {
        request(MegaRequest.TYPE_LOGIN, listener, () -> {
            Properties account = readAccount();
            if (account == null || !session.equals(sessionOf(account))) {
                return MegaError.API_ESID;
            }
            this.session = session;
            return MegaError.API_OK;
        });
    }

    public String dumpSession() {
        return session;
    }

    public void fetchNodes(MegaRequestListenerInterface listener) {
        request(MegaRequest.TYPE_FETCH_NODES, listener, () -> {
            if (session == null) {
                return MegaError.API_EACCESS;
            }
            new File(account(), ROOT).mkdirs();
            new File(account(), RUBBISH).mkdirs();
            nodesFetched = true;
            return MegaError.API_OK;
        });
    }

    public MegaNode getRootNode() {
        return folderNode(ROOT);
    }

    public MegaNode getRubbishNode() {
        return folderNode(RUBBISH);
    }

    public ArrayList<MegaNode> getInShares() {
        MegaNode shares = folderNode(IN_SHARES);
        return shares != null ? getChildren(shares) : new ArrayList<>();
    }

    /** Folders first, then by name, as the SDK's default order. */
    public ArrayList<MegaNode> getChildren(MegaNode parent) {
        ArrayList<MegaNode> children = new ArrayList<>();
        File[] files = parent.file.listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory())
                    .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File file : files) {
                children.add(node(file));
            }
        }
        return children;
    }

    public MegaNode getChildNode(MegaNode parent, String name) {
        File child = new File(parent.file, name);
        boolean isName = !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0;
        return isName && child.exists() ? node(child) : null;
    }

    /** Walks the path's names from the root node. */
    public MegaNode getNodeByPath(String path) {
        MegaNode node = getRootNode();
        for (String name : path.split("/")) {
            if (node != null && !name.isEmpty()) {
                node = getChildNode(node, name);
            }
        }
        return node;
    }

    public MegaNode getNodeByHandle(long handle) {
        return nodesFetched ? find(account(), handle) : null;
    }

    /** Moves the node's file or folder into newParent; a name taken there gets " (1)", " (2)", ... added. */
    public void moveNode(MegaNode node, MegaNode newParent) {
        File target = new File(newParent.file, node.getName());
        for (int i = 1; target.exists(); i++) {
            target = new File(newParent.file, node.getName() + " (" + i + ")");
        }
        node.file.renameTo(target);
    }

    /** Writes a JPEG of the node's image (the file itself, or a zip archive's first image by name). */
    public void getThumbnail(MegaNode node, String dstFilePath, MegaRequestListenerInterface listener) {
        request(MegaRequest.TYPE_GET_ATTR_FILE, listener, () -> {
            byte[] image = node.hasThumbnail() ? readImage(node.file) : null;
            Bitmap bitmap = image != null ? decodeThumbnail(image) : null;
            if (bitmap == null) {
                return MegaError.API_ENOENT;
            }
            try (OutputStream out = new FileOutputStream(dstFilePath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                bitmap.recycle();
            }
            return MegaError.API_OK;
        });
    }

    /**
     * A localPath ending with a separator is a folder, and the file goes into it under fileName (or the node's
     * name); any other localPath is the file itself. An existing file is overwritten.
     */
    public void startDownload(MegaNode node, String localPath, String fileName, String appData, boolean startFirst,
            MegaCancelToken cancelToken, int collisionCheck, int collisionResolution,
            MegaTransferListenerInterface listener) {
        File target = localPath.endsWith(File.separator)
                ? new File(localPath, fileName != null ? fileName : node.getName()) : new File(localPath);
        transfer(node, target, null, listener);
    }

    /** Copies the node into the stream, and closes it at the end. */
    public void startUnbufferedDownload(MegaNode node, OutputStream outputStream,
            MegaTransferListenerInterface listener) {
        transfer(node, null, outputStream, listener);
    }

    /** The transfer stops before its next block and finishes with API_EINCOMPLETE. */
    public void cancelTransfer(MegaTransfer transfer) {
        transfer.cancelled = true;
    }

    private interface Work {
        int run() throws Exception;
    }

    private void request(int type, MegaRequestListenerInterface listener, Work work) {
        MegaRequest request = new MegaRequest(type);
        runCallback(() -> listener.onRequestStart(this, request));
        worker.execute(() -> {
            int code;
            try {
                code = work.run();
            } catch (Exception e) {
                code = MegaError.API_EINTERNAL;
            }
            MegaError error = new MegaError(code);
            runCallback(() -> listener.onRequestFinish(this, request, error));
        });
    }

    /** A partly written target file is deleted when the transfer fails or is cancelled. */
    private void transfer(MegaNode node, File target, OutputStream stream, MegaTransferListenerInterface listener) {
        MegaTransfer transfer = new MegaTransfer(node.getSize());
        worker.execute(() -> {
            runCallback(() -> listener.onTransferStart(this, transfer));
            int code = MegaError.API_OK;
            try (InputStream in = new FileInputStream(node.file);
                    OutputStream out = target != null ? new FileOutputStream(target) : stream) {
                byte[] buffer = new byte[256 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (transfer.cancelled) {
                        code = MegaError.API_EINCOMPLETE;
                        break;
                    }
                    out.write(buffer, 0, n);
                    transfer.transferredBytes += n;
                    runCallback(() -> listener.onTransferUpdate(this, transfer));
                }
            } catch (IOException e) {
                code = MegaError.API_EINTERNAL;
            }
            if (code != MegaError.API_OK && target != null) {
                target.delete();
            }
            MegaError error = new MegaError(code);
            runCallback(() -> listener.onTransferFinish(this, transfer, error));
        });
    }

    private static File account() {
        String root = System.getProperty("mega.root");
        return root != null ? new File(root) : new File(ActivityThread.currentApplication().getFilesDir(), "mega");
    }

    private static Properties readAccount() throws IOException {
        File file = new File(account(), "account.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties account = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            account.load(in);
        }
        return account.getProperty("email") != null && account.getProperty("password") != null ? account : null;
    }

    private static String sessionOf(Properties account) throws Exception {
        String secret = account.getProperty("email").toLowerCase(Locale.ROOT) + "\n" + account.getProperty("password");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    private MegaNode folderNode(String name) {
        File folder = new File(account(), name);
        return nodesFetched && folder.isDirectory() ? node(folder) : null;
    }

    /** The handle is 48 bits (as MEGA's) of a name-based UUID of the path in the account. */
    private static MegaNode node(File file) {
        String path = file.getPath().substring(account().getPath().length());
        long handle = UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 16;
        return new MegaNode(file, handle);
    }

    private static MegaNode find(File folder, long handle) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                MegaNode node = node(file);
                MegaNode found = node.getHandle() == handle ? node : file.isDirectory() ? find(file, handle) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] readImage(File file) throws IOException {
        if (MegaNode.isImageName(file.getName())) {
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            }
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry first = null;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && MegaNode.isImageName(entry.getName())
                        && (first == null || entry.getName().compareToIgnoreCase(first.getName()) < 0)) {
                    first = entry;
                }
            }
            if (first == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(first)) {
                return readAll(in);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Bitmap decodeThumbnail(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }
}
