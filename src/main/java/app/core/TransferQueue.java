/*
 * Queues comics for background transfer by id and reports progress to listeners. enqueue() adds an
 * id to a FIFO deque plus an id-to-comic map and asks the file helper to schedule a job once per
 * run. A worker calls dequeue() to take the next comic, which becomes the current id, and calls
 * scheduleNext() when done so the job is scheduled again or the scheduled flag is cleared.
 * Cancelling the current item only sets the stalled flag, which a worker reads through isStalled.
 * Listeners are held weakly and pruned while notifying.
 */
package app.core;

import android.net.Uri;

import com.galdenor.cdisplay.database.ComicDatabase.Comic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class TransferQueue
{
	/**
	 * WeakReference entries; ones whose listener was collected are removed during notification.
	 */
	private final List listeners = new ArrayList<>();
	private final ArrayDeque pending = new ArrayDeque<>();
	private final Hashtable pendingById = new Hashtable<Long, Comic>();
	private final AtomicLong currentId = new AtomicLong();
	private int currentStatus = 0;
	private final AtomicBoolean stalled = new AtomicBoolean(false);
	private boolean scheduled = false;

	TransferQueue()
	{
	}

	public void notifyProgress(final long id, final int status)
	{
		currentStatus = status;
		currentId.set(id);
		// Walks backwards so removing entry i does not skip the one after it.
		for (var i = listeners.size() - 1; i >= 0; --i) {
			var listener = ((ProgressListener) ((WeakReference) listeners.get(i)).get());
			if (listener == null) {
				listeners.remove(i);
			} else {
				listener.onProgress(id, status);
			}
		}
	}

	public boolean isStalled()
	{
		return stalled.get();
	}

	public void removeListener(final ProgressListener listener)
	{
		for (int i = 0; i < listeners.size(); ++i) {
			Reference reference = (WeakReference) listeners.get(i);
			if (reference.get() == listener) {
				reference.clear();
				listeners.remove(i);
				break;
			}
		}
	}

	public void notifyFinished(final long id, final Uri storeUri)
	{
		currentId.set(0L);
		for (var i = listeners.size() - 1; i >= 0; --i) {
			var listener = ((ProgressListener) ((WeakReference) listeners.get(i)).get());
			if (listener == null) {
				listeners.remove(i);
			} else {
				listener.onFinished(id, storeUri);
			}
		}
	}

	public int pendingCount()
	{
		synchronized (this) {
			return pending.size();
		}
	}

	public boolean isQueued(final long id)
	{
		// Returns false without taking the lock when no job is scheduled.
		if (!scheduled) return false;
		synchronized (this) {
			return pendingById.get(id) != null;
		}
	}

	public void enqueue(final Comic item)
	{
		synchronized (this) {
			// Duplicate requests are ignored, both when the id is already running and when it is
			// already waiting.
			if (currentId.get() != item.id && pendingById.get(item.id) == null) {
				pending.add(item.id);
				pendingById.put(item.id, item);
				// Only an enqueue made while no job is scheduled calls scheduleJob; later ones are
				// picked up through scheduleNext.
				if (!scheduled) {
					ReaderApplication.getFileHelper().scheduleJob();
					scheduled = true;
				}
			}
		}
	}

	public void cancel(final long id)
	{
		boolean cancelled = false;
		synchronized (this) {
			// The running item cannot be taken out of the deque, so it is marked stalled and
			// listeners are told it was cancelled at once.
			if (currentId.get() == id) {
				stall();
				cancelled = true;
			} else {
				if (pendingById.remove(id) != null) {
					// The id is boxed to a Long and removed from the deque by equality; cancelled
					// is true only if the deque held it too.
					cancelled = pending.remove(id);
				}
			}
		}
		// Listeners are notified after the lock is released.
		if (cancelled) {
			notifyCancelled(id);
		}
	}

	public void scheduleNext()
	{
		synchronized (this) {
			if (pending.size() > 0) {
				ReaderApplication.getFileHelper().scheduleJob();
			} else {
				scheduled = false;
			}
		}
	}

	public void notifyCancelled(final long id)
	{
		// Clears currentId only if it still names this id, so a newer running item keeps its id.
		currentId.compareAndSet(id, 0L);
		for (var i = listeners.size() - 1; i >= 0; --i) {
			var listener = ((ProgressListener) ((WeakReference) listeners.get(i)).get());
			if (listener == null) {
				listeners.remove(i);
			} else {
				listener.onCancelled(id);
			}
		}
	}

	public void addListener(final ProgressListener listener)
	{
		// A listener already registered is ignored, compared by identity.
		for (var i = 0; i < listeners.size(); ++i) {
			var current = (ProgressListener) ((WeakReference) listeners.get(i)).get();
			if (current == listener) {
				return;
			}
		}
		listeners.add(new WeakReference(listener));
	}

	public int getStatus(final long id)
	{
		// Gives -1 when nothing is scheduled or the id is not the one running.
		if (scheduled && currentId.get() == id) return currentStatus;
		return -1;
	}

	public void stall()
	{
		stalled.set(true);
	}

	public Comic dequeue()
	{
		Comic item;
		synchronized (this) {
			// An empty queue returns null and leaves currentId and the stalled flag unchanged.
			if (pending.size() <= 0) {
				return null;
			}
			stalled.set(false);
			Long next = (Long) (pending.remove());
			currentId.set(next.longValue());
			item = (Comic) (pendingById.remove(next));
		}
		return item;
	}

	/**
	 * Callbacks for transfer events, each given the comic id; onFinished also receives the stored
	 * URI.
	 */
	public interface ProgressListener
	{
		void onProgress(final long id, final int status);

		void onFinished(final long id, final Uri storeUri);

		void onCancelled(final long id);
	}
}
