package com.galdenor.cdisplay.database;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class ComicDatabase extends SQLiteOpenHelper {

	private static ComicDatabase instance;

	private final Lock readLock = rwLock.readLock();
	private boolean closed = false;

	public class ItemQuery extends UriQuery {

		ItemQuery(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked, Object request) {
			return getSecondPending(ComicDatabase.this);
		}
	}
	
	public class CollectionQuery extends UriQuery {

		CollectionQuery(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked,
				Object request) {
			return getThirdPending(ComicDatabase.this);
		}
	}

	public class FavoritesQuery extends UriQuery {

		FavoritesQuery(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked,
				Object request) {
			List list = new ArrayList<>();
			// Results are ordered: series first, then folders, then favorite comics.
			findMatching(ComicDatabase.this, list, "serie", "series", null, 1, true);
			findMatching(ComicDatabase.this, list, "folder", "folder", null, 2, true);
			// The read lock is taken before the try, so release in the finally only runs once
			// acquisition has succeeded.
			acquireReadFor(ComicDatabase.this);
			Cursor r = null;
			try {
				// favorite comics whose path lies under a location without flag 2
				String sql="select path, length, date " +
					       "from comics c " +
				           "where path is not null and favorite = 1 " +
				               "and (select count(l.id) from locations l " +
				               "where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, " +
				               "replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";
				
				// Only the part of each location uri before its first '?' is used as a glob
				// prefix. For "/sdcard/comics?x=1", ltrim keeps "?x=1", replace removes it, and
				// the pattern is "/sdcard/comics*". Without '?', ltrim gives '' and the whole uri
				// is the prefix.
				r = ComicDatabase.this.getReadableDatabase().rawQuery(sql, null);
				if (r != null) {
					addComicsFor(ComicDatabase.this, list, r, 0);
				}
			} finally {
				// The cursor is closed before the lock is released, so no read on it outlives the
				// lock.
				if (r != null) {
					r.close();
				}
				releaseReadFor(ComicDatabase.this);
			}
			return list;
		}

	}

	public class SearchQuery extends UriQuery {
		SearchQuery(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked,
				Object request) {
			String data = getUri2().getQueryParameter("q");
			// A missing or non-numeric "t" throws NumberFormatException before "q" is checked.
			int type = Integer.parseInt(getUri2().getQueryParameter("t"));

			// no query or empty query
			if ((data == null) || data.isEmpty()) {
				return null;
			}

			// Types 0, 1 and 2 select the search kind. Any other value yields null, the same as an
			// empty query.
			switch (type) {
			case 0:
				return loadByName(ComicDatabase.this, data);
			case 1:
				return loadByFolder(ComicDatabase.this, data);
			case 2:
				return listByPath(ComicDatabase.this, data);
			default:
				return null;
			}
		}

		@Override
		public boolean isVisible() {
			String id = getUri2().getLastPathSegment();
			// the uri should not be empty
			if ((id == null) || id.isEmpty()) {
				return false;
			}
			return checkUri(ComicDatabase.this, getUri2());
		}
	}

	public class DownloadListSource extends UriQuery {

		DownloadListSource(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked,
				Object request) {
			return loadAll(ComicDatabase.this);
		}
	}

	private static class ComicRow {
		int length;
		String path;
		boolean favorite;
		int category;
		long comicId;
	}
	
	/**
	 * A virtual folder backed by a uri. It is never available or root, has no path, and reports
	 * zero size and time. Its title is the uri's last path segment.
	 */
	public abstract static class UriQuery extends StorageProvider {
		private Uri uri;

		UriQuery(Uri uri2) {
			uri = uri2;
		}

		@Override
		public Object getHandle() {
			return null;
		}

		@Override
		public boolean isAvailable(boolean includeRoot, boolean validating) {
			return false;
		}

		@Override
		public boolean isReadOnly() {
			return false;
		}

		@Override
		public String getTitle() {
			return getExtension();
		}

		@Override
		public String getExtension() {
			return getUri2().getLastPathSegment();
		}

		@Override
		public String getPath2() {
			return null;
		}

		@Override
		public long getSize2() {
			return 0;
		}

		@Override
		public long getModified() {
			return 0;
		}

		@Override
		public boolean isRoot() {
			return false;
		}

		@Override
		public boolean isFolder() {
			return true;
		}

		@Override
		public boolean isVisible() {
			return false;
		}
		
		@Override
		public Uri getUri2() {
			return uri;
		}
		
		@Override
		public int getKind() {
			return -1;
		}
	}


	public static class ComicStats {
		public int count;
		public long time;

		public ComicStats(int readed, long duration) {
			this.count = readed;
			this.time = duration;
		}
	}

	public interface BrowsableItem {
		public long getId();

		public boolean isDirectory();

		public boolean isAvailable();

		public Uri getUri3();

		public Uri getCoverUri();
	}
}
