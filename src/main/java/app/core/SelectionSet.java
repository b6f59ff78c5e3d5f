/*
 * Holds the user's current multi-selection of comics and applies bulk actions to it. Items sit in
 * an insertion-ordered map keyed by each source's URI, and the map is null whenever nothing is
 * selected. Write methods split each item three ways: a remote FolderEntry whose URI host is
 * "folder" or "series" is updated by name, a directory by its URI, and a single comic by database
 * id. The in-memory fields are changed to match, and the query methods read them back.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.ComicDatabase.Comic;
import com.galdenor.cdisplay.database.ComicDatabase.FolderEntry;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SelectionSet
{
	/**
	 * Keyed by source URI, so a comic added twice replaces its earlier entry. Created on the first
	 * add and set back to null by clear or dispose; insertion order makes the first added item
	 * come first.
	 */
	public LinkedHashMap<Uri, Comic> items;

	public SelectionSet()
	{
		items = null;
	}

	public void clear()
	{
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	public boolean isNotEmpty()
	{
		return items != null && !items.isEmpty();
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	public boolean containsItem(final Comic comic)
	{
		return items != null && items.containsKey(comic.source.getUri2());
	}

	public void addItem(final Comic comic)
	{
		if (items == null) {
			items = new LinkedHashMap<>();
		}
		items.put(comic.source.getUri2(), comic);
	}

	public void removeItem(final Comic comic)
	{
		if (items != null) {
			items.remove(comic.source.getUri2());
		}
	}

	public void setFlagged(final boolean set)
	{
		// true is stored as direction 2 and false as 1; for example, setFlagged(true) writes 2 for
		// every item.
		final int direction = set ? 2 : 1;
		if (items != null) {
			final ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
			for (Comic item : items.values()) {
				if (item.isRemote()) {
					var folder = (FolderEntry) item.source;
					// Hosts other than "folder" or "series" are skipped with no database write.
					switch (folder.getUri2().getHost()) {
					case "folder":
						db.setDirectionForFolder(folder.getName(), direction);
						break;
					case "series":
						db.setSeriesDirection2(folder.getName(), direction);
						break;
					}
					continue;
				} else if (item.isDirectory()) {
					db.setDirectionUnder(item.source.getUri2(), direction);
				} else {
					db.setDirection(item.id, direction);
					// Only single comics get their in-memory flag updated; folders are changed in
					// the database alone.
					item.available = set;
				}
			}
		}
	}

	/**
	 * True only when every item has a non-zero id, a writable source and is not remote; an empty
	 * or null set gives true.
	 */
	public boolean allSettled()
	{

		if (items != null) {
			for (Comic item : items.values()) {
				if (item.id != 0L && !item.source.isReadOnly() && !item.isRemote()) {
					continue;
				}
				return false;
			}
		}
		return true;
	}

	public void updateAll(final String tag, final int modeId)
	{
		if (items != null) {
			final ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
			final Collection<Comic> entries = items.values();
			// The whole collection goes to the database in one call instead of one call per item.
			db.storeEntries(entries, tag, modeId);
		}
	}

	/**
	 * Remote entries are read from their selected flag, and other items from lastPage, which
	 * setChecked sets to 1 or 0.
	 */
	public boolean anyChecked()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (item.isRemote()) {
					if (item.selected) return true;
					continue;
				}
				if (item.lastPage > 0) return true;
			}
		}
		return false;
	}

	/**
	 * Fails at the first item whose URI is not a media scheme; an empty set passes.
	 */
	public boolean allValid()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (!UriHelper.isMediaScheme(item.getUri3())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Writes the new state per item kind, clears cached counters on folder-like entries through
	 * applyMode, and clears the category on single comics; every item then gets locType set to
	 * modeId.
	 */
	public void setState(final int modeId)
	{
		if (items != null) {
			final ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
			for (Comic item : items.values()) {
				if (item.isRemote()) {
					var folder = (FolderEntry) item.source;
					switch (folder.getUri2().getHost()) {
					case "folder":
						db.setFolderStatus(folder.getName(), modeId);
						break;
					case "series":
						db.setSeriesStatus(folder.getName(), modeId);
						break;
					}
					applyMode(modeId, item);
				} else if (item.isDirectory()) {
					db.setStatusByFolderPath(item.source.getUri2(), modeId);
					applyMode(modeId, item);
				} else {
					db.setComicStatus(item.id, modeId);
					if (item.category >= 0) {
						item.category = -1;
					}
				}
				item.locType = modeId;
			}
		}
	}

	// Resets the cached counters of a folder-like entry for the new state
	private void applyMode(final int modeId, final Comic item)
	{
		// For mode 0, status moves into ordering. For mode 2 it moves into favorite, so status 5
		// gives favorite 5 with ordering and pageCount 0. Other modes only reset category.
		switch (modeId) {
		case 0:
			item.ordering = item.status;
			item.pageCount = 0;
			item.favorite = 0;
			break;
		case 2:
			item.pageCount = 0;
			item.ordering = 0;
			item.favorite = item.status;
			break;
		}
		item.category = -1;
	}

	public boolean hasUnchecked()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (item.isRemote()) {
					if (!item.selected) return true;
					continue;
				}
				// Items with id 0 never count as unchecked.
				if (item.id != 0L && item.lastPage <= 0) return true;
			}
		}
		return false;
	}

	public void refreshAll(final Context context, final boolean flush)
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (flush) {
					item.release(true);
				} else {
					// Without flush, the release waits until the URI has been authenticated, with
					// release(false) as the success callback.
					SourceRouter.authenticate(context, item.source.getUri2(), false, () -> item.release(false), null);
				}
			}
		}
	}

	public boolean hasModifiedFolders()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (item.isDirectory()) {
					// A folder with status above 0 counts as modified unless it is in state 2 and
					// favorite equals status, which is what applyMode(2) leaves behind. A comic
					// counts unless locType is 2 and its category is negative.
					if (item.status > 0 && (item.locType != 2 || item.status != item.favorite)) {
						return true;
					}
					continue;
				}
				if (item.locType != 2 || item.category >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only if every item has id 0 and is not remote; an empty set gives true.
	 */
	public boolean allReady()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (item.id == 0L && !item.isRemote()) {
					continue;
				}
				return false;
			}
		}
		return true;
	}

	public boolean allRemovable()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				// Same test as allSettled plus a non-null localUri.
				if (item.id != 0L && !item.source.isReadOnly() && !item.isRemote() && item.localUri != null) {
					continue;
				}
				return false;
			}
		}
		return true;
	}

	public boolean checkWritePermissions(final Activity activity)
	{
		if (items != null) {
			for (Comic item : items.values()) {
				// Only TreeDocumentFile sources are checked, and only while all-files access is
				// held; every other item is skipped.
				if (!(item.source instanceof TreeDocumentFile) || !UriHelper.hasAllFilesAccess()) continue;
				File file = (File) item.source.getHandle();
				// Stops with false at the first existing, non-writable file for which
				// requestTreeAccess returns false.
				if (file != null  &&  file.exists() && !file.canWrite()  &&  !ReaderApplication.requestTreeAccess(file, activity)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean hasPendingItems()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				if (item.isDirectory()) {
					// A folder is pending when it has a status and favorite plus pageCount is
					// above 0; a comic is pending whenever locType is not 0.
					if (item.status > 0 && item.favorite + item.pageCount > 0) return true;
					continue;
				}
				if (item.locType != 0) return true;
			}
		}
		return false;
	}

	public void enqueueAll(final Context context)
	{
		var storeHelper = ReaderApplication.getStorageHelper();
		if (items != null) {
			Iterator<Uri> iterator = items.keySet().iterator();
			while (iterator.hasNext()) {
				Uri uri = iterator.next();
				// The callback looks the comic up again by URI, so an item removed or a set
				// disposed before authentication finishes is not enqueued.
				SourceRouter.authenticate(context, uri, false, () -> {
					if (items != null) {
						var comic = items.get(uri);
						if (comic != null) {
							storeHelper.enqueue(comic);
						}
					}
				}, null);
			}
		}
	}

	public void dispose()
	{
		if (items != null) {
			Iterator iterator = items.values().iterator();
			while (iterator.hasNext()) {
				Comic item = (Comic) (iterator.next());
				// Marked dirty before the map is dropped; clear() empties the set without marking
				// items.
				item.dirty = true;
			}
			items.clear();
			items = null;
		}
	}

	public void setChecked(final boolean set)
	{
		if (items != null) {
			final ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
			for (Comic item : items.values()) {
				if (item.isRemote()) {
					var folder = (FolderEntry) item.source;
					switch (folder.getUri2().getHost()) {
					case "folder":
						db.setFavoriteType2(folder.getName(), set);
						break;
					case "series":
						db.setFavoriteType1(folder.getName(), set);
						break;
					}
					item.selected = set;
					continue;
				} else if (item.isDirectory()) {
					db.setFavoriteUnder(item.source.getUri2(), set);
				} else {
					db.setFavorite(item.id, set);
					if (item.category >= 0) {
						item.category = -1;
					}
				}
				// lastPage 1 or 0 is the marker that anyChecked and hasUnchecked read for
				// non-remote items.
				item.lastPage = set ? 1 : 0;
			}
		}
	}

	public String getFirstName()
	{
		if (items != null) {
			for (Comic item : items.values()) {
				// Returns the title of the first item in insertion order, or null when the set is
				// empty.
				return item.title;
			}
		}
		return null;
	}

	public boolean isSingleItem()
	{
		// A current URI that is a series never counts as a single item.
		final var item = ReaderApplication.getDiskCache().currentUri;
		if(UiUtils.isSeriesUri(item)) return false;
		if (items != null) {
			int index = 1;
			for (Comic comic : items.values()) {
				// With two items, the second pass sees index 2 and returns false; an empty set
				// returns true.
				if (index > 1) return false;
				++index;
				if (comic.title == null || comic.isRemote()) return false;
			}
		}
		return true;
	}
}
