/*
 * Owns the background watcher thread: the constructor starts one, stopThread asks its loop to end,
 * and dispatch queues messages on it.
 */
package app.telmetia;

import android.content.Context;
import android.os.Message;

public class FileWatchService {
    private MediaFileWatcher watcherThread = null;

    public Context context;

    public FileWatchService(Context context) {
        this.context = context;
        this.watcherThread = new MediaFileWatcher(this);
        this.watcherThread.start();
    }

    public void stopThread() {
        this.watcherThread.resumeLoop();
    }

    public void dispatch(Message message) {
        // isRunning reports true whenever the loop is not live, and a fresh watcher is then
        // started to take the message.
        if (this.watcherThread.isRunning()) {
            this.watcherThread = new MediaFileWatcher(this);
            this.watcherThread.start();
        }
        this.watcherThread.enqueue(message);
    }
}
