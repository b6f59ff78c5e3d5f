/*
 * Represents one entry on an FTP server as a storage item, identified by a Uri whose path is the
 * remote path. Size, timestamp and folder flag are either passed in or read lazily from an
 * FTPFile. That FTPFile comes from MLST, or is made up from a trailing slash when the server lacks
 * MLST, over a connection opened and released through the application's loader. Listing uses a
 * caller-supplied FTPClient with MLSD or LIST and wraps each entry in a new instance. File content
 * is streamed through a wrapper that completes the transfer and releases the connection on close.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import app.core.PageLoader;
import app.core.ReaderApplication;

import com.galdenor.cdisplay.R;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpDocumentFile extends StorageProvider {
    private FTPFile ftpFile = null;
    private Uri uri;
    /**
     * Size and timestamp use -1 for not yet known, and getSize2 and getModified then fill them
     * from the FTP entry.
     */
    private long size = -1;
    private long lastModified = -1;
    /**
     * -1 means unknown, 1 a folder and 0 a file; isFolder fills it from the FTP entry on first
     * use.
     */
    private int cachedFolderFlag = -1;

    FtpDocumentFile(Uri u, long size, long lastModified, boolean isFolder) {
        uri = u;
        this.size = size;
        this.lastModified = lastModified;
        this.cachedFolderFlag = isFolder ? 1 : 0;
    }

    /**
     * Child entry from a listing: the Uri is the parent's with the encoded name appended, and all
     * metadata comes from f.
     */
    FtpDocumentFile(Uri uri, FTPFile f) {
        ftpFile = f;
        this.uri = Uri.withAppendedPath(uri, Uri.encode(f.getName()));
    }

    /**
     * Resolves the entry at once with the given client; on any failure the client is disconnected
     * and IOException is thrown.
     */
    FtpDocumentFile(Uri uri, FTPClient client) throws IOException {
        this.uri = uri;
        String path = uri.getPath();
        if (path == null || path.length() == 0)
            path = "/";
        try {
            if (client.hasFeature("MLST"))
                ftpFile = client.mlistFile(path);
            else {
                ftpFile = new FTPFile();
                // Without MLST there is no metadata: a path ending in "/" becomes a directory
                // (type 1) and anything else a file (type 0).
                ftpFile.setType(path.endsWith("/") ? 1 : 0);
                ftpFile.setName(path);
            }
        } catch (Throwable ex) {
            client.disconnect();
            ftpFile = null;
        }
        if (ftpFile == null) {
            client.disconnect();
            throw new IOException();
        }
    }

    /**
     * Returns the cached entry or fetches it over a connection from the loader; after an
     * IOException or a null MLST reply it returns null, and the next call tries again.
     */
    private FTPFile resolveFtpFile() {
        if (ftpFile == null) {
            final PageLoader loader = ReaderApplication.getFileHelper();
            try {
                FTPClient client = loader.openConnection(uri);
                try {
                    if (client.hasFeature("MLST")) {
                        ftpFile = client.mlistFile(Uri.decode(uri.getPath()));
                        if (ftpFile == null)
                            client.disconnect();
                    } else {
                        String path = uri.getPath();
                        if (path == null || path.length() == 0)
                            path = "/";
                        ftpFile = new FTPFile();
                        ftpFile.setType(path.endsWith("/") ? 1 : 0);
                        ftpFile.setName(path);
                    }
                } finally {
                    // Releasing in finally returns the connection to the loader even when the
                    // lookup throws.
                    loader.releaseConnection(client);
                }
            } catch (IOException ex) {
                // the file stays unresolved when the connection fails
            }
        }
        return ftpFile;
    }

    /**
     * On success the returned stream owns the connection and releases it on close; on any failure
     * the connection is released here and null is returned.
     */
    public static InputStream openInputStream(Uri uri) {
        PageLoader loader = null;
        FTPClient client = null;
        try {
            loader = ReaderApplication.getFileHelper();
            client = loader.openConnection(uri);
            InputStream in = client.retrieveFileStream(Uri.decode(uri.getPath()));
            if (in != null)
                return releasingStream(in, loader, client);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (client != null) {
            try {
                loader.releaseConnection(client);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private static InputStream releasingStream(InputStream in, final PageLoader loader, final FTPClient client) {
        return new FilterInputStream(in) {
            private boolean closed;

            // The closed flag makes a second close do nothing; completePendingCommand reads the
            // transfer's final reply after the data stream closes and before the connection is
            // released.
            @Override
            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                try {
                    super.close();
                    client.completePendingCommand();
                } finally {
                    loader.releaseConnection(client);
                }
            }
        };
    }

    /**
     * A null array yields an empty list. With bNoSortOnSize only directories are kept; otherwise
     * each entry is kept when ComicDatabase.matchesFilter accepts it.
     */
    private static List listFiles(Uri uri, FTPFile[] ff, boolean bAllowDocuments, boolean bAllowImages, boolean bNoSortOnSize, boolean bApply) {
        List list = new ArrayList();
        if (ff != null) {
            if (bNoSortOnSize) {
                for (int i = 0; i < ff.length; ++i) {
                    FTPFile f = ff[i];
                    if (f.isDirectory())
                        list.add(new FtpDocumentFile(uri, f));
                }
            }
            else {
                for (int i = 0; i < ff.length; ++i) {
                    FtpDocumentFile file = new FtpDocumentFile(uri, ff[i]);
                    if (ComicDatabase.matchesFilter(file, bAllowDocuments, bAllowImages, bApply))
                        list.add(file);
                }
            }
        }
        return list;
    }

    @Override
    public boolean isAvailable(boolean block, boolean inAppOnly) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Object getHandle() {
        return resolveFtpFile();
    }

    @Override
    public int getIconId(boolean mainList) {
        if (mainList)
            return R.drawable.sxfc;
        if (isRootPath())
            return R.drawable.ftp;
        else
            return super.getIconId(mainList);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public boolean isFolder() {
        // If the entry cannot be resolved the flag stays -1, so this returns false and tries again
        // on the next call.
        if (cachedFolderFlag < 0 && resolveFtpFile() != null)
            cachedFolderFlag = ftpFile.isDirectory() ? 1 : 0;
        return cachedFolderFlag == 1;
    }

    public boolean isRootPath() {
        return "/".equals(uri.getLastPathSegment());
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public long getSize2() {
        if (size < 0) {
            FTPFile file = resolveFtpFile();
            if (file != null)
                size = file.getSize();
        }
        return size;
    }

    @Override
    public String getExtension() {
        // At the root the host name serves as the title.
        if (isRootPath())
            return uri.getHost();
        else
            return uri.getLastPathSegment();
    }

    @Override
    public String getPath2() {
        String path = uri.getPath();
        if ("".equals(path) || path == null)
            path = "/";
        return path;
    }

    /**
     * client_param must be a connected FTPClient. MLSD is used when the server offers it,
     * otherwise LIST; an IOException shows a toast and returns null rather than an empty list.
     */
    @Override
    public List listChildren(Context context, boolean bAllowDocuments, boolean bAllowImages, boolean no_sort_on_size, boolean bApply, Object client_param) {
        FTPClient client = (FTPClient) client_param;
        FTPFile[] ff = null;
        try {
            if (client.hasFeature("MLSD")) {
                ff = client.mlistDir(getPath2());
            } else {
                ff = client.listFiles(getPath2());
            }
        } catch (IOException ioex) {
            ReaderApplication.showToast(ioex.getLocalizedMessage());
            return null;
        }
        return listFiles(uri, ff, bAllowDocuments, bAllowImages, no_sort_on_size, bApply);
    }

    @Override
    public boolean delete() {
        // Hands the Uri and folder flag to the loader and reports success regardless.
        ReaderApplication.getFileHelper().deleteFromFtp(this.uri, isFolder());
        return true;
    }

    @Override
    public String getTitle() {
        return getExtension();
    }

    @Override
    public Uri getUri2() {
        return uri;
    }

    @Override
    public long getModified() {
        // Stays -1 when the entry or its timestamp is unavailable.
        if (lastModified < 0) {
            FTPFile file = resolveFtpFile();
            Calendar cal = file != null ? file.getTimestamp() : null;
            if (cal != null)
                lastModified = cal.getTimeInMillis();
        }
        return lastModified;
    }

}
