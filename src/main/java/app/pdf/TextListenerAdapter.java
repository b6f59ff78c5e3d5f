package app.pdf;

import com.galdenor.cdisplay.database.StorageProvider;

/**
 * Adapts an {@link EntryListener} to the {@link StorageProvider.ProgressListener}
 * interface by forwarding each progress callback to the listener.
 */
public final class TextListenerAdapter implements StorageProvider.ProgressListener {
    public final EntryListener listener;

    public TextListenerAdapter(EntryListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onProgress(String name, int offset, int size, int type) {
        // Argument order maps size to level and type to childCount. The int offset widens to a
        // long position.
        this.listener.onEntry(name, (long) offset, size, type);
    }
}
