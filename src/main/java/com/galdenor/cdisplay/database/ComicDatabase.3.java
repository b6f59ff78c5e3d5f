package com.galdenor.cdisplay.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import com.galdenor.cdisplay.image.ImageUtils;
import app.filename.DocumentFileUtils;
import app.filename.FileNameParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;

public class ComicDatabase extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "comics";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_SERIE = "serie";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_FOLDER = "folder";
    private static final String COLUMN_FOLDER_PATH = "folder_path";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_ORDER_PATH = "order_path";
    private static final String COLUMN_VOLUME = "volume";
    private static final String COLUMN_NUMBER_COUNT = "count";
    private static final String COLUMN_NUMBER_START = "num_start";
    private static final String COLUMN_NUMBER_VERSION = "num_version";
    private static final String COLUMN_NUMBER_END = "num_end";
    private static final String COLUMN_SEARCH_NAME = "search_name";
    private static final String COLUMN_YEAR = "year";
    private static final String COLUMN_CATEGORY = "category";
    private static final String COLUMN_LOC_TYPE = "loc_type";
    private static final String COLUMN_LENGTH = "length";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_LAST_PAGE = "last_page";
    private static final String COLUMN_PAGE_COUNT = "page_count";
    private static final String COLUMN_FAVORITE = "favorite";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_LAST_MODIFIED = "last_modified";
    private final Queue<Comic> entryPool = new LinkedBlockingQueue<>();
    private final Lock readLock = rwLock.readLock();

    // Looks up each entry in the comics table, first by path and then by its parsed name fields,
    // and inserts the entries that are not found.
    private void syncComics(List<com.galdenor.cdisplay.database.StorageProvider> items, List<Comic> results, boolean useNetwork, boolean excludeHidden, boolean strict, boolean includeStats, boolean defaultAvailable) {
        final List<Comic> deferred = new ArrayList<>();
        final String[] projection = {
                COLUMN_ID, COLUMN_LAST_PAGE, COLUMN_PAGE_COUNT, COLUMN_SERIE, COLUMN_TITLE,
                COLUMN_NUMBER_START, COLUMN_NUMBER_END, COLUMN_NUMBER_VERSION, COLUMN_VOLUME,
                COLUMN_NUMBER_COUNT, COLUMN_YEAR, COLUMN_STATUS, COLUMN_FAVORITE,
                "local", COLUMN_LAST_MODIFIED, COLUMN_DIRECTION
        };

        // The write lock taken here is held for the whole batch and released only after the
        // transaction ends in the outer finally. The nested acquireRead and acquireWrite calls
        // below run while it is still held.
        acquireWrite();
        SQLiteDatabase database = getWritableDatabase();
        // The path lookup cursor is kept and requeried for each entry.
        Cursor cursor = null;

        // Every update and insert in the loop goes into this one transaction.
        // setTransactionSuccessful is called in the finally, so whatever was written is committed
        // even when the loop throws.
        database.beginTransaction();
        try {
            int itemCount = items.size();
            for (int index = 0; index < itemCount; index++) {
                com.galdenor.cdisplay.database.StorageProvider provider = items.get(index);
                // Comic objects are reused from entryPool when one is available. A new one is
                // created only when the pool is empty.
                Comic comic = entryPool.poll();
                if (comic == null) {
                    comic = new Comic();
                }

                // Entries of this type skip the database entirely: fields are copied from the
                // provider and the entry is added to results. When inShareRoot is nonzero and
                // lastModified + size is positive, category is that sum minus one. For example, 2
                // + 3 gives locType 1 and category 4. A sum of zero or less sets locType 0 and
                // leaves category untouched.
                if (provider instanceof MegaDocumentFile) {
                    MegaDocumentFile mega = (MegaDocumentFile) provider;
                    comic.source = provider;
                    comic.id = mega.handle;
                    comic.title = mega.getUri2().getLastPathSegment();
                    comic.status = mega.isFolderNode;
                    if (mega.inShareRoot == 0) {
                        comic.locType = 2;
                        comic.category = -1;
                    } else {
                        int folderStatus = mega.lastModified + mega.size;
                        if (folderStatus > 0) {
                            comic.locType = 1;
                            comic.category = folderStatus - 1;
                        } else {
                            comic.locType = 0;
                        }
                    }
                    comic.favorite = mega.lastModified;
                    comic.ordering = mega.inShareRoot;
                    comic.pageCount = mega.size;
                    comic.lastPage = mega.lastPage;
                    comic.folder = mega.folder;
                    comic.available = mega.available;
                    comic.selected = mega.selected;
                    results.add(comic);
                    continue;
                }

                // This normalization must match getComicId, so that both methods look up the same
                // row for a given Uri.
                String normalizedPath = PathBuilder.normalizeUrl(provider.getUri2(), false, true, false);
                acquireRead();
                try {
                    // The first path query creates the cursor. Later entries rebind its single
                    // argument and requery it instead of opening a new cursor.
                    if (cursor == null) {
                        cursor = getReadableDatabase().query(TABLE_NAME, projection, "path = ?", new String[]{normalizedPath}, null, null, null);
                    } else {
                        SQLiteCursor pathCursor = (SQLiteCursor) cursor;
                        pathCursor.setSelectionArguments(new String[]{normalizedPath});
                        pathCursor.requery();
                    }

                    // Fields are read by position in projection, so reordering projection changes
                    // what each field receives. For example, index 1 is last_page and index 14 is
                    // last_modified.
                    if (cursor != null && cursor.moveToFirst()) {
                        comic.id = cursor.getInt(0);
                        comic.category = cursor.isNull(1) ? -1 : cursor.getInt(1);
                        comic.status = cursor.isNull(2) ? -1 : cursor.getInt(2);
                        comic.source = provider;
                        comic.title = cursor.getString(3);
                        comic.subtitle = cursor.getString(4);
                        comic.numStart = cursor.getInt(5);
                        comic.numEnd = cursor.getInt(6);
                        comic.numVersion = cursor.getInt(7);
                        comic.volume = cursor.getInt(8);
                        comic.count = cursor.getInt(9);
                        comic.year = cursor.getInt(10);
                        comic.locType = cursor.getInt(11);
                        comic.lastPage = cursor.getInt(12);
                        comic.uri = DocumentFileUtils.parseUri(cursor.getString(13));
                        if (!cursor.isNull(14)) {
                            // The stored value is scaled by 1000, so 1234 becomes 1234000.
                            comic.length = cursor.getLong(14) * 1000L;
                        }
                        int direction = cursor.getInt(15);
                        // A positive direction makes the entry available only when it is 2 or 4.
                        // Zero or a negative value falls back to defaultAvailable.
                        comic.available = (direction > 0) ? (direction == 2 || direction == 4) : defaultAvailable;
                    }
                } finally {
                    // Only a cursor that is not an SQLiteCursor is closed here, because the
                    // requery branch needs that cast. The kept SQLiteCursor is closed once, in the
                    // outer finally.
                    if (cursor != null && !(cursor instanceof SQLiteCursor)) {
                        cursor.close();
                        cursor = null;
                    }
                    releaseRead();
                }

                // The entry was found by path, so nothing is written and the stored values are
                // passed on.
                if (comic.id > 0L) {
                    applyTransition(provider, comic, comic.id, comic.locType, comic.length, comic.category, comic.status);
                    results.add(comic);
                    continue;
                }

                // Folders get no row when excludeHidden is false, or when they are unavailable.
                // They keep id 0, and they are queued for refreshStats only when includeStats is
                // set. An available folder with excludeHidden set falls through to the name
                // lookup.
                if (provider.isFolder() && (!excludeHidden || !provider.isAvailable(useNetwork, strict))) {
                    comic.source = provider;
                    comic.id = 0L;
                    if (includeStats) {
                        deferred.add(comic);
                    }
                    results.add(comic);
                    continue;
                }

                // Not found by path: look for a pathless entry with the same parsed name fields.
                FileNameParser parser = FileNameParser.obtain();
                try {
                    // The parser comes from a pool and is recycled in the finally below, so it
                    // must not be used after that.
                    parser.parseUri(provider.getUri2());

                    List<String> whereClauses = new ArrayList<>();
                    List<String> whereArgs = new ArrayList<>();
                    // Only pathless rows can match, so a row already bound to another path is
                    // never taken over.
                    whereClauses.add("path is null");

                    // A null or empty parsed value is matched against SQL NULL, not against an
                    // empty string.
                    if (parser.title == null || parser.title.isEmpty()) {
                        whereClauses.add("serie is null");
                    } else {
                        whereClauses.add("serie = ?");
                        whereArgs.add(parser.title);
                    }

                    if (parser.subtitle == null || parser.subtitle.isEmpty()) {
                        whereClauses.add("title is null");
                    } else {
                        whereClauses.add("title = ?");
                        whereArgs.add(parser.subtitle);
                    }

                    // A negative number matches rows stored with num_start -1, whatever their
                    // num_end and num_version are.
                    if (parser.number >= 0) {
                        whereClauses.add("num_start = ?");
                        whereClauses.add("num_end = ?");
                        whereClauses.add("num_version = ?");
                        whereArgs.add(Integer.toString(parser.number));
                        whereArgs.add(Integer.toString(parser.numberEnd));
                        whereArgs.add(Integer.toString(parser.subNumber));
                    } else {
                        whereClauses.add("num_start = -1");
                    }

                    // A volume or year of zero or less is matched as -1.
                    whereClauses.add("volume = ?");
                    if (parser.volume > 0) {
                        whereArgs.add(Integer.toString(parser.volume));
                    } else {
                        whereArgs.add("-1");
                    }

                    whereClauses.add("year = ?");
                    if (parser.year > 0) {
                        whereArgs.add(Integer.toString(parser.year));
                    } else {
                        whereArgs.add("-1");
                    }

                    // The clauses are joined with " and ". Each "?" has exactly one entry in
                    // whereArgs. With title, subtitle and number all set, that is 7 arguments.
                    StringBuilder selection = new StringBuilder(whereClauses.get(0));
                    for (int i = 1; i < whereClauses.size(); i++) {
                        selection.append(" and ");
                        selection.append(whereClauses.get(i));
                    }

                    String[] selectionArgs = new String[whereArgs.size()];
                    for (int i = 0; i < whereArgs.size(); i++) {
                        selectionArgs[i] = whereArgs.get(i);
                    }

                    acquireRead();
                    Cursor match = null;
                    try {
                        match = getReadableDatabase().query(TABLE_NAME, projection, selection.toString(), selectionArgs, null, null, null);
                        if (match != null && match.moveToFirst()) {
                            comic.id = match.getInt(0);
                            comic.category = match.isNull(1) ? -1 : match.getInt(1);
                            comic.status = match.isNull(2) ? -1 : match.getInt(2);
                            comic.source = provider;
                            comic.title = match.getString(3);
                            comic.subtitle = match.getString(4);
                            comic.numStart = match.getInt(5);
                            comic.numEnd = match.getInt(6);
                            comic.numVersion = match.getInt(7);
                            comic.volume = match.getInt(8);
                            comic.count = match.getInt(9);
                            comic.year = match.getInt(10);
                            comic.locType = match.getInt(11);
                            comic.lastPage = match.getInt(12);
                            comic.uri = DocumentFileUtils.parseUri(match.getString(13));
                            if (!match.isNull(14)) {
                                comic.length = match.getLong(14) * 1000L;
                            }
                            int direction = match.getInt(15);
                            comic.available = (direction == 2 || direction == 4);
                        }
                    } finally {
                        if (match != null) {
                            match.close();
                        }
                        releaseRead();
                    }

                    // A pathless row with matching name fields is bound to this path. Its id and
                    // stored reading state are kept.
                    if (comic.id > 0L) {
                        String[] updateArgs = {
                                normalizedPath,
                                ImageUtils.getDecodedUriString(provider.getUri2()),
                                ImageUtils.getParentPath(provider.getUri2()),
                                ImageUtils.getFileNameWithoutExtension(provider.getUri2()),
                                Integer.toString(provider.getKind()),
                                parser.folder,
                                Long.toString(comic.id)
                        };

                        acquireWrite();
                        try {
                            getWritableDatabase().execSQL(
                                    "update comics set path = ?, order_path = ?, folder_path = ?, search_name = ?, loc_type = ?, folder = ? where id = ?",
                                    updateArgs);
                        } finally {
                            releaseWrite();
                        }
                        applyTransition(provider, comic, comic.id, comic.locType, comic.length, comic.category, comic.status);
                        results.add(comic);
                        continue;
                    }

                    // The new row's values come from the parser and the provider. Status and
                    // favorite start at 0.
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_PATH, normalizedPath);
                    comic.source = provider;
                    values.put(COLUMN_SERIE, parser.title);
                    comic.title = parser.title;
                    values.put(COLUMN_TITLE, parser.subtitle);
                    comic.subtitle = parser.subtitle;
                    values.put(COLUMN_NUMBER_START, parser.number);
                    comic.numStart = parser.number;
                    values.put(COLUMN_NUMBER_END, parser.numberEnd);
                    comic.numEnd = parser.numberEnd;
                    values.put(COLUMN_NUMBER_VERSION, parser.subNumber);
                    comic.numVersion = parser.subNumber;
                    values.put(COLUMN_VOLUME, parser.volume);
                    comic.volume = parser.volume;
                    values.put(COLUMN_NUMBER_COUNT, parser.total);
                    comic.count = parser.total;
                    values.put(COLUMN_YEAR, parser.year);
                    comic.year = parser.year;
                    values.put(COLUMN_CATEGORY, getCategory(provider.getExtension(), provider.isFolder()));
                    values.put(COLUMN_STATUS, 0);
                    comic.locType = 0;
                    values.put(COLUMN_FAVORITE, 0);
                    comic.lastPage = 0;
                    values.put(COLUMN_LOC_TYPE, provider.getKind());
                    values.put(COLUMN_LENGTH, provider.getSize2());
                    values.put(COLUMN_DATE, provider.getModified());
                    values.put(COLUMN_ORDER_PATH, ImageUtils.getDecodedUriString(provider.getUri2()));
                    values.put(COLUMN_FOLDER_PATH, ImageUtils.getParentPath(provider.getUri2()));
                    values.put(COLUMN_SEARCH_NAME, ImageUtils.getFileNameWithoutExtension(provider.getUri2()));
                    values.put(COLUMN_FOLDER, parser.folder);

                    acquireWrite();
                    try {
                        // insert returns -1 on failure. The entry is still added to results, but
                        // no transition is applied.
                        comic.id = getWritableDatabase().insert(TABLE_NAME, null, values);
                    } finally {
                        releaseWrite();
                    }
                } finally {
                    parser.recycle();
                }

                if (comic.id > 0L) {
                    // For a new row, applyTransition receives locType 0, length 0 and category -1
                    // rather than the stored values.
                    applyTransition(provider, comic, comic.id, 0, 0L, -1, comic.status);
                }
                results.add(comic);
            }
            // Deferred folders are refreshed after the loop, while the transaction and the write
            // lock are still held.
            refreshStats(deferred, false);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                // The nested finally makes the commit, endTransaction and the lock release run
                // even if closing the cursor throws.
                database.setTransactionSuccessful();
                database.endTransaction();
                releaseWrite();
            }
        }
    }

    // Folders map to 0, archives to 1, PDF files to 3 and anything else to 2.
    public static int getCategory(String extension, boolean isFolder) {
        if (isFolder) {
            return 0;
        }

        // A switch on a null String throws NullPointerException, so getExtension has to return a
        // non-null value.
        switch (ImageUtils.getExtension(extension)) {
            case "7z":
            case "rar":
            case "tar":
            case "zip":
                return 1;
            case "pdf":
                return 3;
            default:
                return 2;
        }
    }

    static int compareNames(String left, String right) {
        return compareNullable(left, right);
    }

    /**
     * Returns the id of the row stored under the normalized path of uri, or 0 when there is no
     * such row.
     */
    private long getComicId(Uri uri) {
        String normalizedPath = PathBuilder.normalizeUrl(uri, false, true, false);
        String[] projection = {COLUMN_ID};
        Cursor cursor = null;

        acquireRead();
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, projection, "path = ?", new String[]{normalizedPath}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }

        return 0L;
    }

    static List loadContinuing(ComicDatabase database) {
        return database.queryContinuing();
    }

    static List loadUnread(ComicDatabase database) {
        return database.queryUnread();
    }

    static List loadCompleted(ComicDatabase database) {
        return database.queryCompleted();
    }
}
