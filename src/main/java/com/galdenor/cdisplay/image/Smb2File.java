/*
 * Exposes a file or directory on an SMB share, addressed by a Uri, as an InputStream with seeking,
 * listing, existence checks and deletion, handing the real work to native methods. UriParts splits
 * the Uri into user, password, address, share and path, and every native call gets those five
 * values. Stats are loaded lazily through loadStats and setInfo, and each getter triggers them.
 * Reads go through a handle that open creates on demand and close releases, with a small
 * byte-bounded cache of short reads keyed by file offset.
 */
package com.galdenor.cdisplay.image;

import android.net.Uri;

import androidx.collection.LruCache;

import app.core.ReaderApplication;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.NetBufferAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public class Smb2File extends InputStream implements NetBufferAccess {
    /**
     * Sized in bytes rather than entries, so the limit passed in caps the total cached byte count.
     */
    static class BlockCache extends LruCache<Long, byte[]> {
        BlockCache(int maxSize) { super(maxSize); }
        @Override protected int sizeOf(Long key, byte[] value) { return value.length; }
    }

    public Uri uri;
    private UriParts parts;
    private int fileType;
    private long modified;
    private long size;
    private boolean writable;
    private boolean loaded;

    /**
     * Builds an entry whose stats are already known, so loaded is set and loadStats does nothing
     * later.
     */
    public Smb2File(Uri uri, int fileType, long size, long modified, boolean writable) {
        this.uri = uri;
        this.parts = null;
        this.fileType = fileType;
        this.modified = modified;
        this.size = size;
        this.writable = writable;
        this.loaded = true;
    }

    /**
     * Without fetchInfo the entry starts as type 1 with zero size and time and stays unloaded, so
     * the first getter call loads its stats.
     */
    public Smb2File(Uri uri, boolean fetchInfo) {
        this.uri = uri;
        this.parts = null;
        if (fetchInfo) loadStats();
        else {
            fileType = 1;
            modified = 0;
            size = 0;
            writable = false;
            loaded = false;
        }

    }

    private void loadStats() {
        if (loaded)
            return;
        // Root lists shares, a single segment is a share, anything deeper is queried natively
        switch (uri.getPathSegments().size()) {
            case 0: {
                // Type 3 marks the server root and type 2 a share; neither has a size or a time.
                setInfo(3, 0, 0, false);
                break;
            }
            case 1: {
                setInfo(2, 0, 0, false);
                break;
            }
            default: {
                UriParts parts = getParts();
                tu3m(parts.user, parts.password, parts.address, parts.share, parts.path);
                break;
            }
        }
    }

    /**
     * Parses the Uri once and reuses the result for later native calls.
     */
    private UriParts getParts() {
        if (parts == null)
            parts = new UriParts(uri);
        return parts;
    }

    public static boolean checkExists(final Uri uri) {
        UriParts parts = new UriParts(uri);
        return ZgvM(parts.user, parts.password, parts.address, parts.share, parts.path);
    }

    /**
     * Child Uris extend this entry's Uri by one segment, and type 1 children get an extra empty
     * segment appended.
     */
    private void addChild(int fileType, String name, long size, long modified, boolean writable) {
        Uri.Builder bld = uri.buildUpon().appendPath(name);
        if (fileType == 1)
            bld.appendPath("");
        Uri uri = bld.build();
        Smb2File file = new Smb2File(uri, fileType, size, modified, writable);
        entries.add(file);
    }

    private void setInfo(int fileType, long size, long modified, boolean writable) {
        this.fileType = fileType;
        this.size = size;
        this.modified = modified;
        this.writable = writable;
        loaded = true;
    }

    /**
     * Set only for the duration of listFiles, so addChild has a list to append to only while a
     * listing is running.
     */
    private List entries = null;
    public int listFiles(List entries) {
        this.entries = entries;
        UriParts parts = getParts();
        // A result of -111 shows the not-found message to the user, and the code is still returned
        // to the caller.
        int ret = DtuS(parts.user, parts.password, parts.address, parts.share, parts.path);
        if (ret == -111)
            ReaderApplication.showToastRes(R.string.msg_download_file_not_found);
        this.entries = null;
        return ret;
    }

    public boolean exists() {
        loadStats();
        // Any positive type counts as existing, which includes the root (3) and shares (2).
        return fileType > 0;
    }

    private long handle = 0;
    private long position = 0;
    public boolean open() {
        if (handle == 0) {
            UriParts parts = getParts();
            // The last argument tells the native side whether stats still need loading, and each
            // new handle starts with position 0 and a fresh 25 KiB cache.
            handle = ngmu(parts.user, parts.password, parts.address, parts.share, parts.path, !loaded);
            position = 0;
            cache = new BlockCache(25 * 1024);
            cachePos = 0;
        }
        return (handle != 0);
    }

    public void delete() {
        UriParts parts = getParts();
        // Calling exists here loads the stats before deletion if they are not yet known.
        BMej(parts.user, parts.password, parts.address, parts.share, parts.path, exists());
    }

    @Override
    public void close() {
        beQz(handle);
        // Zeroing the handle lets a later open create a new handle instead of reusing the closed
        // one.
        handle = 0;
        if (cache != null) {
            cache.evictAll();
            cache = null;
        }
        cachePos = 0;
    }

    public long getSize() {
        loadStats();
        return size;
    }

    public int getFileType() {
        loadStats();
        return fileType;
    }

    @Override
    public int read() throws IOException {
        byte buffer[] = new byte[1];
        // Masking with 0xFF maps the signed byte to 0..255, so a data byte of -1 is not confused
        // with end of stream.
        return read(buffer) == 1 ? (buffer[0] & 0xFF) : -1;
    }

    // whence: 0 = from start, 1 = from current position, 2 = from end
    @Override
    public long seek(long offset, int whence) {
        if (open()) {
            // For whence 2 the stored size is added and the seek is passed on as absolute; with
            // size 1000 and offset -10 the target becomes 990.
            if (whence == 2) {
                offset += size;
                whence = 0;
            }
            position = LgzR(handle, offset, whence);
        }
        return position;
    }

    @Override
    public long skip(long offset) {
        if (!open()) return 0;
        long start = position;
        // Seeks relative to the current position and returns the distance actually moved, which
        // may be less than requested.
        position = LgzR(handle, offset, 1);
        return position - start;
    }

    public boolean getWritable() {
        loadStats();
        return writable;
    }

    public long getModified() {
        loadStats();
        return modified;
    }

    private BlockCache cache = null;
    private int cachePos = 0;
    @Override
    public int read(byte buffer[], int offset, int size) {
        if (open()) {
            byte[] val = cache.get(position);
            // A cached block serves any request no longer than itself; for example, a cached
            // 512-byte block at offset 4096 answers a 100-byte read there, and the seek then moves
            // to 4196.
            if (val != null && val.length >= size) {
                System.arraycopy(val, 0, buffer, offset, size);
                seek(position + size, 0);
                return size;
            }
            else {
                int read = ANpR(handle, buffer, offset, size);
                // Small complete reads are cached by their offset
                if (read == size && size <= 512) {
                    val = Arrays.copyOfRange(buffer, offset, offset + size);
                    cache.put(position, val);
                }
                position += read;
                return read;
            }
        }
        return -1;
    }

    private native int ANpR(long p0, byte[] p1, int p2, int p3);

    private native void BMej(String p0, String p1, String p2, String p3, String p4, boolean p5);

    private native int DtuS(String p0, String p1, String p2, String p3, String p4);

    private native long LgzR(long p0, long p1, int p2);

    private static native boolean ZgvM(String p0, String p1, String p2, String p3, String p4);

    private native void beQz(long p0);

    private native long ngmu(String p0, String p1, String p2, String p3, String p4, boolean p5);

    private native boolean tu3m(String p0, String p1, String p2, String p3, String p4);

    static class UriParts {
        String user;
        String password;
        String address;
        String share;
        String path;

        UriParts(Uri uri) {
            try {
                // Resolves the host to a numeric address and keeps the raw host name if lookup
                // fails.
                address = InetAddress.getByName(uri.getHost()).getHostAddress();
            }
            catch (UnknownHostException e) {
                address = uri.getHost();
            }
            String userinfo = uri.getUserInfo();
            if (userinfo != null) {
                // Splits at the first colon only, so "bob:pa:ss" gives user "bob" and password
                // "pa:ss"; without a colon the password stays null.
                int pos = userinfo.indexOf(':');
                if (pos >= 0) {
                    user = userinfo.substring(0, pos);
                    password = userinfo.substring(pos + 1);
                }
                else
                    user = userinfo;
            }
            List<String> parts = uri.getPathSegments();
            // The first segment is the share and the rest are joined with '/'; segments [docs, a,
            // b.cbz] give share "docs" and path "a/b.cbz", while a single segment leaves path
            // null.
            if (parts.size() > 0) {
                share = parts.get(0);
                if (parts.size() > 1) {
                    StringBuilder path = new StringBuilder();
                    for (int i = 1; i < parts.size(); ++i) {
                        if (i > 1)
                            path.append('/');
                        path.append(parts.get(i));
                    }
                    this.path = path.toString();
                }
            }
        }
    }
}
