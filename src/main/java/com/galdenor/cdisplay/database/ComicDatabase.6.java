package com.galdenor.cdisplay.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseBooleanArray;
import app.core.ReaderApplication;
import com.galdenor.cdisplay.settings.AppSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import app.filename.DocumentFileUtils;
import app.filename.StorageVolumeReceiver;

public class ComicDatabase extends SQLiteOpenHelper {

    public interface BrowsableItem {
        long getId();

        boolean isDirectory();

        boolean isAvailable();

        android.net.Uri getUri();

        android.net.Uri getCoverUri();
    }

    /**
     * A stored comic entry; it is never a directory, and isAvailable reports the local field.
     */
    public static class CacheEntry implements BrowsableItem {

        public long id;
        public boolean local;
        public android.net.Uri uri;
        public android.net.Uri coverUri;

        CacheEntry(long id, boolean local, android.net.Uri uri, android.net.Uri coverUri) {
            this.id = id;
            this.local = local;
            this.uri = uri;
            this.coverUri = coverUri;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @Override
        public boolean isAvailable() {
            return local;
        }

        @Override
        public android.net.Uri getUri() {
            return uri;
        }

        @Override
        public android.net.Uri getCoverUri() {
            return coverUri;
        }
    }

    public class PageState {
        public int lastPage = 0;
        public int direction = 0;
        public int crop = 0;
        public int color = 0;
        public SparseBooleanArray bookmarks = null;
    }

    private final Queue<Comic> entryPool = new LinkedBlockingQueue<>();
    private boolean pendingComics, pendingLocations, pendingSettings, closed2, closed, changed;

    /**
     * Clears the local column of comics whose stored local uri reports size 0 while its storage
     * volume is accessible. Entries on a volume that cannot be accessed keep their value.
     */
    public void clearMissingLocalPaths(
            Context context,
            StorageVolumeReceiver storageVolumeReceiver) {
        ArrayList<Long> ids = new ArrayList<>();
        final String localPath = Environment.getExternalStorageDirectory().getPath();
        // Ids are gathered under the read lock, and the cursor is closed before the write lock is
        // taken, so both locks are never held together.
        acquireRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase()
                    .rawQuery("select id, local from comics where local is not null", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Uri uri = DocumentFileUtils.parseUri(cursor.getString(1));
                    final long size = DocumentFileUtils.hasSize(context, uri);
                    if (0 == size && storageVolumeReceiver.canAccessUri(context, uri)) {
                        ids.add(cursor.getLong(0));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
        if (ids.size() > 0) {
            acquireWrite();
            try {
                for (int x = 0; x < ids.size(); ++x) {
                    final Object[] bindArgs = {ids.get(x)};
                    // One update statement runs per collected id.
                    getWritableDatabase().execSQL("update comics set local = null where id = ?", bindArgs);
                }
            } finally {
                releaseWrite();
            }
            ids.clear();
        }
    }

    public void setSeriesDirection2(String serie, int direction) {
        final Object[] bindArgs = {direction, serie};
        acquireWrite();
        try {
            // Only comics whose path lies under at least one location with flags bit 2 clear are
            // changed. The nested expression cuts each location uri at its first '?': for
            // "abc?q=1" it yields "abc", and a uri without '?' is kept whole. The glob "abc*" then
            // matches every path under that location. The count subquery always returns exactly
            // one row, so "limit 1" does not change the test.
            getWritableDatabase().execSQL("update comics set direction = ? where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", bindArgs);
        } finally {
            releaseWrite();
        }
    }

    public void setComicStatus(long id, int status) {
        final Object[] bindArgs = {status, id};
        acquireWrite();
        try {
            // Setting a status also clears last_page.
            getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where id = ?", bindArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Fills dest with one entry per location that opens and removes the others from locations,
     * leaving both lists index-aligned.
     */
    public void buildItemList(List<BrowsableItem> dest, List<Location> locations) {
        loadLocations(true, locations);
        LoaderState.LoaderHolder items = new LoaderState.LoaderHolder();
        // x advances only on success, because remove shifts the next location into slot x.
        for (int x = 0; x < locations.size(); ) {
            Location loc = locations.get(x);
            // Entries come from entryPool when available; a reused entry has its source, id and
            // title overwritten below.
            Comic entry = entryPool.poll();
            if (entry == null) {
                entry = new Comic();
            }
            items.source = null;
            items.handle = null;
            if (PathBuilder.openSource(this, loc.getUrl(), items, null, true)) {
                entry.source = items.source;
                // Location entries carry id 0.
                entry.id = 0;
                entry.title = loc.name;
                dest.add(entry);
                ++x;
            } else {
                locations.remove(x);
            }
        }
        // Stats are refreshed only when the nested-stats setting is on.
        if (AppSettings.isNestedStats(ReaderApplication.getInstance())) {
            refreshStats(dest, true);
        }
    }

    public void setFolderStatus(String folder, int status) {
        final Object[] bindArgs = {status, folder};
        acquireWrite();
        try {
            if (status == 2) {
                // Status 2 is written only to comics under some location, without the flags filter
                // that the series variant applies. Other statuses apply to every comic in the
                // folder.
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", bindArgs);
            } else {
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder = ?", bindArgs);
            }
        } finally {
            releaseWrite();
        }
    }

    public void setStatusByFolderPath(android.net.Uri uri, int status) {
        final Object[] bindArgs = {status, PathBuilder.normalizeUrl(uri, true, false, false)};
        final String folderSql = " folder_path glob(? || '*')";
        acquireWrite();
        try {
            // The bound prefix is followed by '*', so the folder and everything beneath it match.
            getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where" + folderSql, bindArgs);
        } finally {
            releaseWrite();
        }
    }

    public void setLastPageAndStatus(long id, int lastPage) {
        final Object[] bindArgs = {lastPage, 1, id};
        acquireWrite();
        try {
            // Binding 1 into max(?, status) raises status to at least 1 and never lowers a higher
            // one: 0 becomes 1, 2 stays 2.
            getWritableDatabase().execSQL("update comics set last_page = ?, status = max(?, status), last_modified = strftime('%s','now', 'utc') where id = ?", bindArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Returns a PageState with all defaults when no row matches the id.
     */
    public PageState getReadingSettings(long id) {
        String[] columns = {"last_page", "direction", "crop", "color", "bookmarks"};
        String[] whereArgs = {Long.toString(id)};
        PageState state = new PageState();
        acquireRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("comics",
                    columns,
                    "id = ?",
                    whereArgs,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                state.lastPage = cursor.getInt(0);
                // A negative stored page is clamped to 0.
                if (state.lastPage < 0) {
                    state.lastPage = 0;
                }
                state.direction = cursor.getInt(1);
                state.crop = cursor.getInt(2);
                state.color = cursor.getInt(3);
                // Bookmarks are stored as comma-separated page numbers: "3,7,12" marks pages 3, 7
                // and 12 as true.
                final String val = cursor.getString(4);
                if (val != null) {
                    state.bookmarks = new SparseBooleanArray();
                    for (String page : val.split(",")) {
                        state.bookmarks.put(Integer.parseInt(page), true);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
        return state;
    }

    public void setSeriesStatus(String serie, int status) {
        final Object[] bindArgs = {status, serie};
        acquireWrite();
        try {
            if (status == 2) {
                // Same location test as setSeriesDirection2, including the flags bit 2 filter,
                // applied only when the status is 2.
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", bindArgs);
            } else {
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where serie = ?", bindArgs);
            }
        } finally {
            releaseWrite();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE comics ( id INTEGER PRIMARY KEY AUTOINCREMENT, last_page INTEGER, page_count INTEGER, path TEXT, serie TEXT, title TEXT, folder TEXT, local TEXT, date INTEGER, num_start INTEGER, num_end INTEGER, num_version INTEGER, volume INTEGER, count INTEGER, year INTEGER, category INTEGER,  length INTEGER,  status INTEGER,  favorite INTEGER,  loc_type INTEGER, direction INTEGER, crop INTEGER, color INTEGER, order_path TEXT, folder_path TEXT, search_name TEXT, bookmarks TEXT, last_modified INTEGER)");
        createIndex(db, "comics", "path", true);
        createIndex(db, "comics", "serie", false);
        createIndex(db, "comics", "folder", false);
        createIndex(db, "comics", "year", false);
        createIndex(db, "comics", "category", false);
        createIndex(db, "comics", "status", false);
        createIndex(db, "comics", "favorite", false);
        createIndex(db, "comics", "loc_type", false);
        createIndex(db, "comics", "date", false);
        createIndex(db, "comics", "folder_path", false);
        createIndex(db, "comics", "last_modified", false);
        createIndex(db, "comics", "order_path", false);
        createIndex(db, "comics", "volume", false);
        createIndex(db, "comics", "num_start", false);
        createIndex(db, "comics", "num_end", false);
        createIndex(db, "comics", "num_version", false);
        db.execSQL("CREATE TABLE locations( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT, full_uri TEXT, user TEXT,  password TEXT,  flags INTEGER, ordering INTEGER)");
        db.execSQL("CREATE TABLE favorites(type INTEGER, name TEXT, PRIMARY KEY(type, name))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step x upgrades from version x to x+1, so a database several versions behind runs
        // every intermediate step in order. Cases without a break share the same step's work.
        for (int x = oldVersion; x < newVersion; x++) {
            switch (x) {
                case 1:
                // Versions 1 and 2 are not migrated: the tables are dropped and rebuilt empty, and
                // all preferences are cleared.
                case 2:
                    db.execSQL("DROP TABLE COMICS;");
                    db.execSQL("DROP TABLE LOCATIONS;");
                    onCreate(db);
                    AppSettings.clearAllPrefs(ReaderApplication.getInstance());
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    db.execSQL("alter table comics add column order_path TEXT");
                    db.execSQL("alter table comics add column search_name TEXT");
                    createIndex(db, "comics", "order_path", false);
                    break;
                case 6:
                case 7:
                case 8:
                    // These steps change no schema; they only set flags for work done after the
                    // upgrade.
                    pendingComics = true;
                    break;
                case 9:
                    pendingSettings = true;
                    break;
                case 10:
                    pendingComics = true;
                    break;
                case 11:
                    db.execSQL("alter table comics add column folder TEXT");
                    createIndex(db, "comics", "folder", false);
                    pendingComics = true;
                    break;
                case 12:
                    db.execSQL("alter table comics add column direction INTEGER");
                    db.execSQL("alter table comics add column crop INTEGER");
                    db.execSQL("alter table comics add column color INTEGER");
                    db.execSQL("alter table comics add column local TEXT");
                    db.execSQL("alter table comics add column date INTEGER");
                    createIndex(db, "comics", "date", false);
                    pendingComics = true;
                    pendingLocations = true;
                    pendingSettings = true;
                    break;
                case 13:
                    db.execSQL("alter table comics add column folder_path TEXT");
                    db.execSQL("alter table comics add column bookmarks TEXT");
                    createIndex(db, "comics", "folder_path", false);
                    changed = true;
                    pendingSettings = true;
                    break;
                case 14:
                    db.execSQL("alter table comics add column last_modified INTEGER");
                    createIndex(db, "comics", "last_modified", false);
                    break;
                case 15:
                    AppSettings.decrementAspectRatios();
                    break;
                case 16:
                    AppSettings.ensureThumbsOffset(ReaderApplication.getInstance());
                    break;
                case 17:
                    pendingComics = true;
                    break;
                case 18:
                    pendingComics = true;
                    break;
                case 19:
                    db.execSQL("alter table locations add column full_uri TEXT");
                    db.execSQL("update locations set full_uri = uri");
                    closed2 = true;
                    break;
                case 20:
                    closed = true;
                    break;
                case 21:
                    createIndex(db, "comics", "order_path", false);
                    db.execSQL("CREATE TABLE favorites(type INTEGER, name TEXT, PRIMARY KEY(type, name))");
                    break;
                case 22:
                    final ReaderApplication application = ReaderApplication.getInstance();
                    if (AppSettings.isUseOriginalFilename(application)) {
                        AppSettings.setOriginalSort(application, true);
                    }
                    break;
                case 23:
                    db.execSQL("alter table comics add column num_version INTEGER");
                    createIndex(db, "comics", "volume", false);
                    createIndex(db, "comics", "num_start", false);
                    createIndex(db, "comics", "num_end", false);
                    createIndex(db, "comics", "num_version", false);
                    pendingComics = true;
                    break;
                case 24:
                    pendingComics = true;
                    break;
                case 25:
                    // LIKE is case-insensitive for ASCII here, so any location uri starting with
                    // "drive:" in any case sets the preference.
                    try (Cursor cursor = db.rawQuery("select id from locations where uri like 'drive:%'", null)) {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                final ReaderApplication app = ReaderApplication.getInstance();
                                AppSettings.setBooleanPref(app, AppSettings.DRIVE_REMOVAL_KEY, true);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Tries the database first, then falls back to listing the folder and returns the first child
     * that is not a directory. Any Throwable along the way ends in null.
     */
    public BrowsableItem findFirstFile(android.net.Uri uri) {
        try {
            final CacheEntry entry = queryComicItem(uri, true);
            if (entry != null) {
                return entry;
            }
            final ReaderApplication application = ReaderApplication.getInstance();
            final List<Comic> children =
                    loadItems(uri,
                            true,
                            0,
                            false,
                            false, false, false,
                            AppSettings.isRightToLeft(application),
                            AppSettings.isSortUsingArticle(application),
                            false, null);
            for (final Comic comic : children) {
                if (!comic.isDirectory()) {
                    return comic;
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public CacheEntry queryComicItem(android.net.Uri uri, boolean spreadLimit) {
        String query;
        String[] args;
        // With spreadLimit the uri is matched by exact folder_path. Otherwise only app: uris with
        // host "series" or "folder" are handled, using the last path segment as the value, and
        // anything else yields null.
        if (spreadLimit) {
            args = new String[]{PathBuilder.normalizeUrl(uri, true, false, false)};
            // st reorders statuses so that rows with status 1, or status 2 with a positive
            // last_page, come first (st 0). Status 0 comes next (st 1), then status 2 with no
            // progress (st 2), and other statuses keep their own value. Only the first row in this
            // order is returned.
            query = "select id, path, local, direction, (case status when 0 then 1 when 1 then 0 when 2 then (case when last_page > 0 then 0 else 2 end) else status end) as st from comics where  folder_path = ? and path is not null order by st ASC, serie ASC, year ASC, volume ASC, num_start ASC, num_version ASC";
        } else if ("app".equals(uri.getScheme())) {
            final String loc = uri.getHost();
            switch (loc) {
                case "series" ->
                    query = "select id, path, local, direction, (case status when 0 then 1 when 1 then 0 when 2 then (case when last_page > 0 then 0 else 2 end) else status end) as st from comics where (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and serie = ? and path is not null order by st ASC, year ASC, volume ASC, num_start ASC, num_version ASC";
                case "folder" ->
                    query = "select id, path, local, direction, (case status when 0 then 1 when 1 then 0 when 2 then (case when last_page > 0 then 0 else 2 end) else status end) as st from comics where (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and folder = ?    and path is not null order by st ASC, serie ASC, year ASC, volume ASC, num_start ASC, num_version ASC";
                default -> {
                    return null;
                }
            }
            args = new String[]{uri.getLastPathSegment()};
        } else {
            return null;
        }
        final ReaderApplication application = ReaderApplication.getInstance();
        final boolean rightToLeft = AppSettings.isRightToLeft(application);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, args);
            final List<Location> locations = listComics(false);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean isRightToLeft;
                    final int dir = cursor.getInt(3);
                    // A stored direction above zero overrides the global setting; 2 and 4 mean
                    // right-to-left, every other positive value left-to-right.
                    if (dir > 0) {
                        isRightToLeft = (dir == 2 || dir == 4);
                    } else {
                        isRightToLeft = rightToLeft;
                    }
                    return new CacheEntry(cursor.getInt(0), isRightToLeft,
                            resolveLocationUri(android.net.Uri.parse(cursor.getString(1)), locations),
                            DocumentFileUtils.parseUri(cursor.getString(2)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void applyComicTransition(StorageProvider provider,
                                     Comic entry) {
        applyTransition(provider, null, entry.id,
                entry.locType, entry.length, entry.category, entry.status);
    }

    /**
     * Walks every child of uri, clears the paths of stored comics under the folder that the walk
     * no longer found, and saves every entry found. Returns false when the source cannot be
     * opened, the walk fails, or the query throws.
     */
    public boolean indexFolder(
            Context context,
            android.net.Uri uri) {
        final String[] args = new String[1];
        Cursor cursor = null;
        // The folder used for the glob is normalized with the query removed, while locUri keeps it
        // for opening the source.
        final String folder = PathBuilder.normalizeUrl(uri
                .buildUpon()
                .query(null)
                .build(),
                true, true, false);
        android.net.Uri locUri = PathBuilder.normalizeUri(uri);
        final String[] columns = {"id", "path"};
        args[0] = toGlobPattern(folder);

        final List<CacheEntry> items = new ArrayList<>();
        final HashMap entries = new HashMap<>();
        final boolean archivesAreComics = AppSettings.isArchivesAreComics(context);
        final boolean pdfEnabled = AppSettings.isPdfEnabled(context);
        final boolean hideHidden = AppSettings.isHiddenFolders(context);
        final LoaderState.LoaderHolder items2 = new LoaderState.LoaderHolder();
        if (!PathBuilder.openSource(this, locUri, items2, null, false)) {
            return false;
        }
        final Stack<Object> stack = new Stack<>();
        stack.push(items2.source);
        if (!collectAllChildren(
                context,
                stack,
                archivesAreComics,
                pdfEnabled,
                hideHidden,
                items2.handle,
                entries)) {
            // The handle is released on both the failure and the success path, before the database
            // is touched.
            if (items2.handle != null) {
                LoaderState.releaseHandle(items2.handle);
            }
            return false;
        }
        if (items2.handle != null) {
            LoaderState.releaseHandle(items2.handle);
        }
        try {
            final SQLiteDatabase db;
            acquireRead();
            try {
                db = getReadableDatabase();
                cursor = db.query("comics",
                        columns,
                        "path is not null and path glob ?",
                        args,
                        null,
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final long id = cursor.getLong(0);
                            final android.net.Uri uri2 = android.net.Uri.parse(cursor.getString(1));
                            // entries is keyed by uri string; a stored path missing from it is
                            // collected for clearing.
                            if (null == entries.get(uri2.toString())) {
                                items.add(new CacheEntry(id, false, uri2, null));
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                releaseRead();
            }
        } catch (final Exception e) {
            ReaderApplication.showToast(e.getLocalizedMessage());
            return false;
        }
        // Stale paths are cleared before the walked entries are saved.
        clearComicPaths(items);
        saveAll(entries.values());
        return true;
    }

}
