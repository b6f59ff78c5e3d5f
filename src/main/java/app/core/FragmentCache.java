/*
 * Keeps a back-navigation history of (Uri, argument) pairs next to a small LRU cache of Fragments
 * keyed by Uri. navigate pushes the current pair and opens the target. back pops the newest pair
 * and reopens it. Both go through openFragment, which reuses a cached Fragment or builds one by
 * Uri kind, then records the new current pair and persists it through AppSettings. Spent history
 * entries are pooled for reuse, and restoreHistory rebuilds the history from the saved slots.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import androidx.fragment.app.Fragment;

import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.SettingsFragment2;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FragmentCache
{
    /**
     * Optional hooks for cached fragments: release runs when the cache drops one, suspend runs
     * from suspendAll.
     */
    public interface Releasable
    {
        public void release();

        public void suspend();
    }

    /**
     * Stays null until the first openFragment, which is how navigate knows there is nothing to
     * push yet.
     */
    public Uri currentUri;

    private final Queue<HistoryEntry> recycledEntries = new LinkedBlockingQueue<HistoryEntry>();

    private String currentArg = null;

    /**
     * Ordered oldest first, newest last; back pops from the end.
     */
    private final List<HistoryEntry> history = new ArrayList<HistoryEntry>();

    /**
     * Holds at most five fragments, because sizeOf counts each as one. entryRemoved runs on
     * eviction, on evictAll, and when put replaces a key's value.
     */
    private final LruCache<Uri, Fragment> fragmentCache = new LruCache<Uri, Fragment>(5)
    {
        @Override
        protected void entryRemoved(boolean evicted, Uri key, Fragment oldValue, Fragment newValue)
        {
            if (oldValue instanceof Releasable)
            {
                ((Releasable) oldValue).release();
            }
            // Undoes the retain flag set in putFragment, so a dropped fragment is no longer kept
            // across configuration changes.
            oldValue.setRetainInstance(false);
        }

        @Override
        protected int sizeOf(Uri key, Fragment value)
        {
            return 1;
        }
    };

    FragmentCache()
    {
    }

    private void persistHistory(Context context)
    {
        // Query Uris are never saved. Slot 0 holds the current pair and slots 1 to 15 hold the
        // newest non-query history entries, newest first. Example: history [A, Q, C] with Q a
        // query Uri and current D gives slot 0 D, slot 1 C, slot 2 A, and size 2.
        if (!UiUtils.isQueryUri(currentUri))
        {
            AppSettings.setHistoryEntry(context, 0, currentUri, currentArg);
            int size = 0;
            for (int i = history.size() - 1; i >= 0; --i)
            {
                HistoryEntry entry = history.get(i);
                if (!UiUtils.isQueryUri(entry.uri))
                {
                    ++size;
                    AppSettings.setHistoryEntry(context, size, entry.uri, entry.arg);
                    if (size == 15)
                    {
                        break;
                    }
                }
            }
            AppSettings.setHistorySize(context, size);
        }
    }

    private Fragment openFragment(Context context, Uri uri, String arg)
    {
        // get also marks the Uri most recently used, so it is evicted last.
        Fragment fragment = fragmentCache.get(uri);
        if (null == fragment)
        {
            if (UiUtils.isHomeUri(uri))
            {
                fragment = new DatabaseAdapter();
            }
            else if (UiUtils.isSettingsUri(uri))
            {
                fragment = new SettingsFragment2();
            }
            else
            {
                BrowseFragment browse = new BrowseFragment();
                fragment = browse;
                browse.setBrowseArguments(uri, arg);
            }
            putFragment(uri, fragment);
        }

        currentUri = uri;
        currentArg = arg;
        // Persisted on every open, so back and reload also refresh the saved slots.
        persistHistory(context);

        return fragment;
    }

    public void clear()
    {
        // Each fragment passes through entryRemoved and is released. History and the current pair
        // are kept.
        fragmentCache.evictAll();
        recycledEntries.clear();
    }

    public void suspendAll()
    {
        for (Fragment fragment : fragmentCache.snapshot().values())
        {
            if (fragment instanceof Releasable)
            {
                ((Releasable) fragment).suspend();
            }
        }
    }

    public Fragment navigate(Context context, Uri uri, String arg)
    {
        if (currentUri != null)
        {
            HistoryEntry recycled = recycledEntries.poll();
            if (null == recycled)
            {
                recycled = new HistoryEntry();
            }

            recycled.uri = currentUri;
            recycled.arg = currentArg;

            history.add(recycled);
        }
        // Checked after the push, so history never passes 50 entries; the oldest is cleared and
        // pooled.
        if (history.size() > 50)
        {
            HistoryEntry recycled = history.remove(0);

            recycled.uri = null;
            recycled.arg = null;

            recycledEntries.offer(recycled);
        }
        return openFragment(context, uri, arg);
    }

    public void putFragment(Uri uri, Fragment fragment)
    {
        // The identity check matters because putting the same fragment again would make LruCache
        // call entryRemoved on it and release the fragment still in use.
        if (fragment != fragmentCache.get(uri))
        {
            fragmentCache.put(uri, fragment);
            fragment.setRetainInstance(true);
        }
    }

    public Fragment back(Context context)
    {
        Fragment fragment;
        int size = history.size();
        if (size > 0)
        {
            // The current pair is not pushed, so repeated back calls walk further into the past.
            // An empty history returns null.
            HistoryEntry recycled = history.remove(size - 1);
            fragment = openFragment(context, recycled.uri, recycled.arg);

            recycled.uri = null;
            recycled.arg = null;
            recycledEntries.offer(recycled);
        }
        else
        {
            fragment = null;
        }
        return fragment;
    }

    public void restoreHistory(Context context)
    {
        // Reads from the highest slot down to 1 and appends, so the oldest saved entry comes first
        // and slot 1 ends up newest. Slot 0 and slots without a Uri are skipped, and existing
        // history is not cleared.
        for (int i = AppSettings.getHistorySize(context); i > 0; --i)
        {
            Uri uri = AppSettings.getHistoryUri(context, i);
            if (null != uri)
            {
                String arg = AppSettings.getHistoryTitle(context, i);

                HistoryEntry recycled = recycledEntries.poll();
                if (null == recycled)
                {
                    recycled = new HistoryEntry();
                }

                recycled.uri = uri;
                recycled.arg = arg;

                history.add(recycled);
            }
        }
    }

    public Fragment reload(Context context)
    {
        return openFragment(context, currentUri, currentArg);
    }

    private static final class HistoryEntry
    {
        Uri uri;
        String arg;
    }
}
