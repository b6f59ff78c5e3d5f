package app.pdf;

/**
 * Callback for entries reported while a source is read.
 */
public interface EntryListener {
    /**
     * Called for each reported entry.
     *
     * @param title      the name of the entry
     * @param position   the position value reported with the entry
     * @param level      the first value reported with the entry
     * @param childCount the second value reported with the entry
     */
    void onEntry(String title, long position, int level, int childCount);
}
