package app.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} wrapper that reads the wrapped stream in blocks of
 * {@link #bufferSize} bytes into an internal buffer. Forward skips that stay
 * within the buffered block are served from the buffer; mark, reset and
 * markSupported are passed on to the wrapped stream.
 *
 * <p>The {@link #totalRead} counter tracks the absolute position of data that
 * has been fetched from the underlying stream, {@link #markPos} is the position
 * of the start of the buffer and {@link #bufferPos} the current offset within it.
 */
public class ReadAheadInputStream extends InputStream {
    private final int bufferSize;
    private final InputStream in;
    private byte[] buffer;
    private int bufferLimit;
    private int bufferPos;
    private int totalRead;
    private int markPos;

    /**
     * @param stream     the underlying input stream to read from
     * @param bufferSize the size of the internal read-ahead buffer in bytes
     */
    public ReadAheadInputStream(InputStream stream, int bufferSize) {
        this.totalRead = 0;
        this.buffer = null;
        this.bufferLimit = 0;
        this.in = stream;
        this.bufferSize = bufferSize;
        this.ensureBuffer();
    }

    /**
     * Allocates only while bufferLimit is below bufferSize. After construction with a positive
     * bufferSize this is a no-op. A bufferSize of 0 or less leaves buffer null.
     */
    void ensureBuffer() {
        if (this.bufferLimit < this.bufferSize) {
            if (this.bufferLimit > 0) {
                this.buffer = null;
            }
            this.buffer = new byte[this.bufferSize];
            this.bufferLimit = this.bufferSize;
            this.markPos = this.totalRead;
            this.bufferPos = 0;
        }
    }

    @Override
    public int available() throws IOException {
        return this.in.available();
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // mark and reset act on the wrapped stream only; buffer fields keep their values.
        this.in.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return this.in.markSupported();
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        one[0] = 0;
        int result = this.read(one, 0, 1);
        if (result == 1) {
            // The mask keeps a 0xFF byte as 255, distinct from the -1 end-of-stream value.
            return one[0] & 0xFF;
        }
        return -1;
    }

    @Override
    public synchronized void reset() throws IOException {
        this.in.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // target is an absolute position. Example: markPos 100, bufferPos 10 and n 50 give 160,
        // which is served from the buffer when totalRead is at least 160.
        int target = this.markPos + (int)n + this.bufferPos;
        if (target < this.markPos || target > this.totalRead) {
            // For a backward skip or one past the fetched data, the wrapped stream skips n itself.
            // The buffer is dropped by moving markPos to the new end.
            this.bufferPos = 0;
            long skipped = this.in.skip(n);
            this.totalRead += (int)skipped;
            this.markPos = this.totalRead;
            return skipped;
        }
        this.bufferPos = target - this.markPos;
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // This local counts bytes copied in this call, while this.totalRead is the stream-wide
        // fetch position.
        int totalRead = 0;
        int remaining = len;
        if (len <= 0) {
            return 0;
        }
        while (remaining > 0) {
            // Fetched bytes not yet consumed: this.totalRead minus (markPos + bufferPos).
            int available = this.totalRead - this.markPos - this.bufferPos;
            if (available > 0) {
                // Data available in buffer
                int toCopy = remaining < available ? remaining : available;
                System.arraycopy(this.buffer, this.bufferPos, b, off, toCopy);
                remaining -= toCopy;
                off += toCopy;
                totalRead += toCopy;
                this.bufferPos += toCopy;
            } else {
                // Need to fetch new data
                this.ensureBuffer();
                int bufLen = this.bufferSize;
                int startPos = this.bufferPos;
                // bufferLimit equals bufferSize after construction, so any positive bufferPos
                // resets startPos to 0 and each fetch fills from index 0.
                if (this.bufferLimit - startPos < bufLen) {
                    startPos = 0;
                }
                int fetched;
                try {
                    fetched = this.in.read(this.buffer, startPos, bufLen);
                    // At the end of the wrapped stream, the bytes copied so far are returned, or
                    // -1 if there are none.
                    if (fetched <= 0) {
                        if (totalRead > 0) {
                            return totalRead;
                        }
                        return -1;
                    }
                } catch (IOException e) {
                    // An IOException is not propagated; the call returns -1.
                    return -1;
                }
                // Sets the absolute position of buffer index 0, so markPos + bufferPos equals the
                // old end before fetched is added.
                this.markPos = this.totalRead - startPos;
                this.bufferPos = startPos;
                this.totalRead += fetched;
            }
        }
        return totalRead;
    }
}
