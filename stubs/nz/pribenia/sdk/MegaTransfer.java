/*
 * Stand-in for the MEGA SDK's MegaTransfer, written for this project (the SDK needs its native library and
 * the MEGA service, neither of which can be had): a download of MegaApiJava and its progress. The same object
 * is given to every callback of one transfer, so it reads the progress at the time it runs.
 */
package nz.pribenia.sdk;

public class MegaTransfer {
    private final long totalBytes;
    volatile long transferredBytes;
    volatile boolean cancelled;

    MegaTransfer(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }
}
