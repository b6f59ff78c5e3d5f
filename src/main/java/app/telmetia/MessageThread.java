/*
 * Runs a polling message loop on its own thread. run calls onStart, then passes queued messages to
 * handleMessage, sleeping 500 ms whenever the queue is empty. The loop ends when the flag is set
 * or the thread is interrupted, and clearQueue then recycles what is left. enqueue can be called
 * from any thread because the queue is concurrent.
 */
package app.telmetia;

import android.content.Context;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MessageThread extends Thread {
    private final ConcurrentLinkedQueue messageQueue;
    // True while the message loop is not running (before start and after it has been told to stop).
    private volatile boolean running = true;
    public FileWatchService owner;

    public abstract void handleMessage(Message message);

    public abstract void onStart();

    MessageThread(FileWatchService owner) {
        this.owner = owner;
        this.messageQueue = new ConcurrentLinkedQueue();
    }

    private void runLoop() {
        // Clearing the flag marks the loop live. resumeLoop sets it back to true, which ends the
        // loop after the current message or sleep.
        this.running = false;
        do {
            Message message = (Message) this.messageQueue.poll();
            if (message != null) {
                handleMessage(message);
                // Each message is recycled after handling, so handlers must not keep a Message
                // after they return.
                message.recycle();
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException unused) {
                    // An interrupt during the sleep marks the loop stopped and leaves at once; run
                    // still calls clearQueue afterwards.
                    this.running = true;
                    return;
                }
            }
        } while (!this.running);
    }

    public final void enqueue(Message message) {
        this.messageQueue.add(message);
    }

    public void clearQueue() {
        this.owner = null;
        while (true) {
            Message message = (Message) this.messageQueue.poll();
            if (message != null) {
                message.recycle();
            } else {
                return;
            }
        }
    }

    public final void resumeLoop() {
        this.running = true;
    }

    /**
     * owner is nulled in clearQueue, so this cannot be used once the thread has finished.
     */
    public Context getContext() {
        return this.owner.context;
    }

    Boolean isRunning() {
        return this.running;
    }

    public void run() {
        onStart();
        runLoop();
        clearQueue();
    }
}
