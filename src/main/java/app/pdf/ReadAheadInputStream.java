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
    private byte[] markData;
    private int markTotalRead;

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
        // mark and reset act on the wrapped stream; unconsumed buffered bytes are kept for reset.
        this.in.mark(readlimit);
        int avail = this.totalRead - this.markPos - this.bufferPos;
        this.markData = avail > 0
            ? java.util.Arrays.copyOfRange(this.buffer, this.bufferPos, this.bufferPos + avail)
            : new byte[0];
        this.markTotalRead = this.totalRead;
    }

    @Override
    public boolean markSupported() {
        return this.in.markSupported();
    }

    @Override
    public int read() throws IOException {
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
        if (this.markData != null) {
            if (this.markData.length > 0) {
                System.arraycopy(this.markData, 0, this.buffer, 0, this.markData.length);
            }
            this.totalRead = this.markTotalRead;
            this.markPos = this.totalRead - this.markData.length;
            this.bufferPos = 0;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // available is the count of fetched bytes not yet consumed. Example: markPos 100,
        // bufferPos 10 and totalRead 160 give 50, so a skip of up to 50 is served from the buffer.
        int available = this.totalRead - this.markPos - this.bufferPos;
        if (n < -this.bufferPos || n > available) {
            // For a backward skip the wrapped stream skips n itself; past the fetched data the
            // unconsumed bytes are counted and the wrapped stream skips the rest.
            // The buffer is dropped by moving markPos to the new end.
            long ahead = n > available ? available : 0;
            this.bufferPos = 0;
            long skipped = this.in.skip(n - ahead);
            this.totalRead += (int)skipped;
            this.markPos = this.totalRead;
            return ahead + skipped;
        }
        this.bufferPos += (int)n;
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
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
                    // An IOException is passed on, so a failed read is not taken for the end.
                    throw e;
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
