package app.pdf;

import android.net.Uri;

import app.core.ReaderApplication;

import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.StorageProvider;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads either from a {@link StorageProvider} stream or
 * through a native handle. When opened via {@link #open(Uri, byte[])}, the URI
 * is first resolved to a StorageProvider; otherwise a file descriptor or a
 * NetBufferAccess is handed to {@link UiUtils} to open a native handle.
 *
 * <p>The first 1024 bytes read from an opened source are kept in the shared
 * buffer so that {@link #reset()} can replay them without reopening the source.
 */
public class PdfDocumentStream extends InputStream {
    /**
     * Set by open and cleared by releaseNative. Bulk reads copy into it, so it needs room for 1024
     * bytes while an entry is read.
     */
    private byte[] cacheBuffer;
    private StorageProvider dataSource;
    private InputStream currentStream;
    private FileOutputStream cacheFile;
    /**
     * cachePos counts bytes consumed from the current entry. cacheLen counts how many of the first
     * ones sit in cacheBuffer, and it never exceeds 1024.
     */
    private int cachePos;
    private int cacheLen;
    private long sourceOffset;
    private String sourceKey;
    /**
     * Zero means no handle is held; releaseNative returns it to zero.
     */
    private long nativeHandle;

    public static int STATE_EMPTY = 0;
    public static int STATE_READY = 3;
    public static int STATE_OPEN = 5;
    public static int STATE_NATIVE = 2;

    public PdfDocumentStream() {
        this.nativeHandle = 0;
        this.dataSource = null;
        this.currentStream = null;
        this.cachePos = 0;
        this.cacheLen = 0;
        this.sourceOffset = 0;
        this.sourceKey = null;
    }

    /**
     * Checks whether the stream is backed by a valid native handle.
     *
     * @return true if no StorageProvider is used and the native handle check passes
     */
    public boolean hasNativeSource() {
        // True only when no StorageProvider is set and UiUtils.BaGg reports nonzero.
        return (this.dataSource == null && UiUtils.BaGg(this.nativeHandle) != 0);
    }

    /**
     * Returns the document type indicator from the native layer, or
     * {@link #STATE_NATIVE} if the stream is backed by a StorageProvider.
     *
     * @return the document type code
     */
    public int getDocumentType() {
        // Provider-backed streams report STATE_NATIVE without consulting the native layer.
        if (this.dataSource != null)
            return STATE_NATIVE;
        return UiUtils.BsUX(this.nativeHandle);
    }

    /**
     * Opens the URI for reading. Uses a StorageProvider when the URI maps to one,
     * otherwise opens a native handle from a file descriptor or a NetBufferAccess.
     *
     * @param uri         the Uri of the document
     * @param bufferBytes the shared byte buffer for cache operations, or null
     * @return 0 if the URI is null, 1 if a StorageProvider is used, otherwise the native open result
     */
    public int open(Uri uri, byte[] bufferBytes) {
        if (uri == null)
            return 0;

        this.cacheBuffer = bufferBytes;

        // Try to resolve as a folder source first
        this.dataSource = SourceRouter.createFolderSource(uri, false);
        if (this.dataSource != null) {
            // Forward reported entries if this class implements EntryListener
            if (this instanceof EntryListener) {
                this.dataSource.setProgressListener(new TextListenerAdapter((EntryListener)this));
            }
            // 1 marks provider mode. nativeHandle is not touched on this path.
            return 1;
        }

        NetBufferAccess sourceRef = null;
        int fd = -1;

        // For local or content-scheme URIs, get a file descriptor directly
        if (UriHelper.isLocalUri(uri) || UriHelper.isContentScheme(uri)) {
            // Local and content URIs pass a descriptor with a null sourceRef. Other schemes pass
            // fd -1 with a NetBufferAccess.
            fd = ReaderApplication.openDetachedFd(uri);
        } else {
            // For all other schemes, read through a NetBufferAccess
            sourceRef = UriHelper.getNetBufferAccess(uri);
        }

        // Open the native handle with the file descriptor or source reference
        return UiUtils.G9d2(fd, sourceRef, this);
    }

    /**
     * Releases the native handle and the StorageProvider held by this stream
     * and clears the shared cache buffer reference.
     */
    public void releaseNative() {
        // The cacheBuffer and handle that read and closeSource use are cleared here, so
        // closeSource is meant to run first.
        this.cacheBuffer = null;
        if (this.nativeHandle != 0) {
            UiUtils.fc1G(this.nativeHandle);
            // Zeroing the handle makes a repeated call skip the native close.
            this.nativeHandle = 0;
        }
        this.dataSource = null;
    }

    @Override
    public void close() {
        this.closeSource();
    }

    /**
     * Opens the entry identified by key at the given offset for reading.
     *
     * @param offset     the offset passed to the source
     * @param key        the file key or path identifier within the source
     * @param sequential the flag passed on to the source
     * @param cacheFile  a local file that receives the data read, or null
     * @return true if the source was opened successfully
     */
    public boolean openSource(long offset, String key, boolean sequential, File cacheFile) {
        // Offset and key are stored before opening so that rewind can reopen the same entry.
        this.sourceOffset = offset;
        this.sourceKey = key;
        if (cacheFile != null) {
            try {
                // If the cache file cannot be created, it is dropped and reading continues without
                // it.
                this.cacheFile = new FileOutputStream(cacheFile);
            } catch (FileNotFoundException e) {
                this.cacheFile = null;
            }
        }

        // In provider mode, success means a non-null Java stream.
        if (this.dataSource != null) {
            this.currentStream = this.dataSource.openStream(key, offset, sequential);
            return (this.currentStream != null);
        }

        return UiUtils.HQLj(this.nativeHandle, offset, key, sequential);
    }

    /**
     * Closes the currently open data source stream and resets the read state.
     * Flushes and closes any cache file.
     */
    public void closeSource() {
        // Whenever currentStream is null, closeNativeStream is called on nativeHandle.
        if (this.currentStream != null) {
            try {
                this.currentStream.close();
            } catch (IOException e) {
            }
            this.currentStream = null;
        } else {
            UiUtils.uR1Z(this.nativeHandle);
        }

        // Zeroing cachePos and cacheLen empties the replay buffer, so the next entry starts
        // caching from its own first byte.
        this.cachePos = 0;
        this.cacheLen = 0;
        this.sourceOffset = 0;
        this.sourceKey = null;

        // The cache file is flushed and closed last. IO errors during close are ignored.
        if (this.cacheFile != null) {
            try {
                this.cacheFile.flush();
                this.cacheFile.close();
            } catch (IOException e) {
            }
            this.cacheFile = null;
        }
    }

    @Override
    public int read() throws IOException {
        int result;
        if (this.currentStream != null)
            result = this.currentStream.read();
        else
            result = UiUtils.yPrv(this.nativeHandle);

        // This path neither serves from nor fills cacheBuffer. Every byte value, zero included,
        // advances cachePos.
        if (result >= 0)
            ++this.cachePos;

        return result;
    }

    @Override
    public synchronized void reset() {
        // Always rewinds to the start of the entry without a cache file; any mark is ignored.
        this.rewind(null);
    }

    @Override
    public long skip(long n) throws IOException {
        // InputStream.skip reads the skipped bytes through read, so they advance cachePos and can
        // enter the cache.
        return super.skip(n);
    }

    /**
     * Moves the read position back to the start of the opened source.
     *
     * @param cacheFile optional file for cache writes after rewind
     */
    public synchronized void rewind(File cacheFile) {
        // When everything read so far sits in cacheBuffer, setting cachePos to 0 replays it from
        // memory.
        if (this.cachePos <= this.cacheLen) {
            // Small position — just reset the in-memory cache pointer
            this.cachePos = 0;
        } else {
            // Save state and reopen the source at its start offset
            long offset = this.sourceOffset;
            // Offset and key are captured before closeSource clears them.
            String key = this.sourceKey;
            this.closeSource();
            // The entry is reopened with the sequential flag false. closeSource zeroed cacheLen,
            // so the cache refills from the new start.
            this.openSource(offset, key, false, cacheFile);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int cacheHits = 0;
        int remaining = len;

        // Serve as much as possible from the in-memory cache first
        if (this.cachePos < this.cacheLen) {
            int available = this.cacheLen - this.cachePos;
            // A request that fits in the cache returns without reading the source.
            if (len <= available) {
                System.arraycopy(this.cacheBuffer, this.cachePos, b, off, len);
                this.cachePos += len;
                return len;
            }
            System.arraycopy(this.cacheBuffer, this.cachePos, b, off, available);
            this.cachePos += available;
            cacheHits += available;
            off += available;
            remaining -= available;
        }

        // Read remaining bytes from the source
        int bytesRead;
        if (this.currentStream != null)
            bytesRead = this.currentStream.read(b, off, remaining);
        else
            bytesRead = UiUtils.I7dW(this.nativeHandle, b, off, remaining);
        // At the end of the source, bytes already served from the cache are still returned;
        // otherwise the negative result passes through.
        if (bytesRead < 0) {
            if (cacheHits > 0)
                return cacheHits;
            return bytesRead;
        }

        // Append newly read data to the cache buffer and optional cache file
        if (bytesRead > 0) {
            // Every byte taken from the source goes to the cache file, including bytes past 1024.
            // Replayed bytes are not written again.
            if (this.cacheFile != null)
                this.cacheFile.write(b, off, bytesRead);
            int newPos = this.cachePos + bytesRead;
            // Only data that extends the cached prefix, ending at or below 1024, is cached, and
            // only when a buffer is set. Example: cachePos 1000 plus 100 bytes
            // gives 1100, so nothing is copied and cacheLen stays 1000.
            if (this.cacheBuffer != null && this.cachePos == this.cacheLen && newPos <= 1024) {
                System.arraycopy(b, off, this.cacheBuffer, this.cachePos, bytesRead);
                this.cacheLen = newPos;
            }
            // cachePos advances even past the cache, and rewind compares it against cacheLen.
            this.cachePos = newPos;
        }

        return cacheHits + bytesRead;
    }
}
