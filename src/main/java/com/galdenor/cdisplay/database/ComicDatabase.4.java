package com.galdenor.cdisplay.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;
import app.filename.FileNameParser;
import com.galdenor.cdisplay.image.ImageUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

public class ComicDatabase extends SQLiteOpenHelper {

    /**
     * Status codes are kept in the comics status column and returned by ComicTask.getStatus().
     */
    private static final int TASK_NOT_SPECIFIED = 0;
    private static final int TASK_INCOMPLETE = 1;
    private static final int TASK_COMPLETED = 2;

    private static ComicDatabase instance;

    /**
     * handleError receives the earlier status, page and count when a task's length did not grow.
     */
    public interface ComicTask {
        boolean accept(Comic comic);

        boolean isActive();

        int getStatus();

        int getPage();

        int getCount();

        long getLength();

        boolean handleError(int status, int page, int count);
    }

    public static class CacheEntry implements ComicItem {
        public long id;
        public boolean local;
        public Uri uri;
        public Uri coverUri;

        CacheEntry(long id, boolean local, Uri uri, Uri coverUri) {
            this.id = id;
            this.local = local;
            this.uri = uri;
            this.coverUri = coverUri;
        }

        @Override
        public Uri getCoverUri() {
            return coverUri;
        }

        @Override
        public boolean isAvailable() {
            return local;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public Uri getUri3() {
            return uri;
        }
    }

    /**
     * Acts only when the source is an active ComicTask. A change is saved only when
     * task.getLength() is greater than previousLength; otherwise the task's handleError is called
     * with the earlier status, page and count. On the in-memory Comic, locType holds the status,
     * category the last page (-1 when there is none) and status the page count.
     */
    private void applyTransition(StorageProvider source, Comic existing, long id, int previousStatus, long previousLength, int previousPage, int previousCount) {
        if (source instanceof ComicTask task) {
            if (task.isActive()) {
                long length = task.getLength();
                int status = task.getStatus();

                // A completed comic that still has a last page counts as in progress
                if (previousStatus == TASK_COMPLETED && previousPage >= 0) {
                    previousStatus = TASK_INCOMPLETE;
                }

                // Pairs not listed here do nothing. These are not-specified to not-specified, and
                // completed to completed once the rewrite above has run.
                switch (previousStatus) {
                    case TASK_NOT_SPECIFIED -> {
                        switch (status) {
                            case TASK_INCOMPLETE -> {
                                if (length > previousLength) {
                                    setLastPageAndStatus(id, task.getPage());
                                    setComicPageCount(id, task.getCount());
                                    if (existing != null) {
                                        existing.locType = TASK_INCOMPLETE;
                                        existing.category = task.getPage();
                                        existing.status = task.getCount();
                                    }
                                } else if (task.handleError(TASK_NOT_SPECIFIED, 0, previousCount)) {
                                    clearLastModified(id);
                                }
                            }
                            case TASK_COMPLETED -> {
                                if (length > previousLength) {
                                    setComicStatus(id, TASK_COMPLETED);
                                    setComicPageCount(id, task.getCount());
                                    if (existing != null) {
                                        existing.locType = TASK_COMPLETED;
                                        existing.category = -1;
                                        existing.status = task.getCount();
                                    }
                                } else if (task.handleError(TASK_NOT_SPECIFIED, 0, previousCount)) {
                                    clearLastModified(id);
                                }
                            }
                        }
                    }
                    case TASK_INCOMPLETE -> {
                        switch (status) {
                            case TASK_NOT_SPECIFIED -> {
                                if (length > previousLength) {
                                    setComicStatus(id, TASK_NOT_SPECIFIED);
                                    if (existing != null) {
                                        existing.locType = TASK_NOT_SPECIFIED;
                                        existing.category = -1;
                                    }
                                } else {
                                    task.handleError(TASK_INCOMPLETE, previousPage, previousCount);
                                }
                            }
                            case TASK_INCOMPLETE -> {
                                // Incomplete to incomplete writes only when the page moved. The
                                // stored page count is always rewritten, but the in-memory count
                                // is copied only when it is positive.
                                if (previousPage != task.getPage()) {
                                    if (length > previousLength) {
                                        setLastPageAndStatus(id, task.getPage());
                                        setComicPageCount(id, task.getCount());
                                        if (existing != null) {
                                            existing.category = task.getPage();
                                            if (task.getCount() > 0) {
                                                existing.status = task.getCount();
                                            }
                                        }
                                    } else {
                                        task.handleError(TASK_INCOMPLETE, previousPage, previousCount);
                                    }
                                }
                            }
                            case TASK_COMPLETED -> {
                                if (length > previousLength) {
                                    setComicStatus(id, TASK_COMPLETED);
                                    setComicPageCount(id, task.getCount());
                                    if (existing != null) {
                                        existing.locType = TASK_COMPLETED;
                                        existing.category = -1;
                                        existing.status = task.getCount();
                                    }
                                } else {
                                    task.handleError(TASK_INCOMPLETE, previousPage, previousCount);
                                }
                            }
                        }
                    }
                    case TASK_COMPLETED -> {
                        switch (status) {
                            case TASK_NOT_SPECIFIED -> {
                                if (length > previousLength) {
                                    setComicStatus(id, TASK_NOT_SPECIFIED);
                                    if (existing != null) {
                                        existing.locType = TASK_NOT_SPECIFIED;
                                        existing.category = -1;
                                    }
                                } else {
                                    task.handleError(TASK_COMPLETED, 0, previousCount);
                                }
                            }
                            case TASK_INCOMPLETE -> {
                                if (length > previousLength) {
                                    setLastPageAndStatus(id, task.getPage());
                                    setComicPageCount(id, task.getCount());
                                    if (existing != null) {
                                        existing.category = task.getPage();
                                        existing.status = task.getCount();
                                    }
                                } else {
                                    task.handleError(TASK_COMPLETED, 0, previousCount);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first caller's context builds the single helper. Contexts passed later are ignored.
     */
    public static ComicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ComicDatabase(context);
        }
        return instance;
    }

    /**
     * Null keys sort after non-null keys, and two nulls compare equal. For example, ("a", null)
     * gives -1.
     */
    private static int compareSortKeys(String lhs, String rhs, Pattern pattern) {
        if (lhs != null) {
            if (rhs != null) {
                return FileNameParser.compare(lhs, rhs, pattern, true);
            } else {
                return -1;
            }
        } else {
            return rhs != null ? 1 : 0;
        }
    }

    static boolean checkUri(ComicDatabase db, Uri uri) {
        return db.invalidateUri(uri);
    }

    static List loadAll(ComicDatabase db) {
        return db.queryLocal();
    }

    static List loadByFolder(ComicDatabase db, String folder) {
        return db.listSeries(folder);
    }

    static List loadByName(ComicDatabase db, String name) {
        return db.searchComics(name);
    }

    /**
     * Any null argument returns null without touching the database. Only the first row is read:
     * column 0 is the id, 1 the comic URI, and 2 a nullable cover URI.
     */
    private CacheEntry queryComic(String sql, ArrayList argList) {
        SQLiteDatabase db;
        Cursor cursor = null;
        String[] args = new String[argList.size()];
        for (int i = 0; i < argList.size(); i++) {
            args[i] = (String) argList.get(i);
            if (args[i] == null) {
                return null;
            }
        }
        acquireRead();
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Uri coverUri = cursor.isNull(2) ? null : DocumentFileUtils.parseUri(cursor.getString(2));
                    Uri comicUri = Uri.parse(cursor.getString(1));
                    // Entries built here always report isAvailable() as false.
                    return new CacheEntry(cursor.getLong(0), false, comicUri, coverUri);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
        return null;
    }

    /**
     * Cached files are deleted before the path columns are cleared. An empty list does nothing.
     */
    private void clearComicPaths(List list) {
        if (list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                CacheEntry entry = (CacheEntry) iterator.next();
                deleteCachedFiles(entry.id);
            }
            acquireWrite();
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                try (SQLiteStatement statement = db.compileStatement("update comics set path = null, order_path = null, folder_path = null where id = ?")) {
                    iterator = list.iterator();
                    while (iterator.hasNext()) {
                        CacheEntry entry = (CacheEntry) iterator.next();
                        statement.bindLong(1, entry.id);
                        statement.execute();
                    }
                } finally {
                    // Marking success in finally commits the rows already updated, even if a later
                    // execute throws.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } finally {
                releaseWrite();
            }
        }
    }

    /**
     * Returns 0 unless saveAll produced exactly one id.
     */
    public long addAndGetId(StorageProvider source) {
        List list = new ArrayList();

        list.add(source);
        list = saveAll(list);

        if (list != null && list.size() == 1) {
            return (Long) list.get(0);
        }

        return 0;
    }

    /**
     * The URI is built and the location inserted under one write lock.
     */
    public Location upsertComic(String rawPath, int sourceType, String normalizedUrl, String user, String password, String host, int port, String path, String folder) {
        acquireWrite();
        try {
            SQLiteDatabase db = getWritableDatabase();
            Uri uri = buildUri(normalizedUrl, host, port, path, folder).build();
            return insertLocation(db, rawPath, sourceType, user, password, uri);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Returns one id for each item that matched or was relinked, in input order. New rows add ids
     * through the BatchInserter.
     */
    public List saveAll(Collection source) {
        List ids;
        FileNameParser fnp;
        BatchInserter statement = null;
        Cursor check = null;
        Cursor find = null;

        ids = new ArrayList<>();
        String where = null;
        String[] checkParams = new String[1];
        String[] columns = new String[]{"id", "date", "length", "status", "last_page", "last_modified", "page_count"};
        long id;
        long lastModified;
        long storedLength;
        int previousCount;
        int status;
        int page;
        try {
            Iterator iterator = source.iterator();
            while (iterator.hasNext()) {
                StorageProvider item = (StorageProvider) iterator.next();
                String normalized = SourceRouter.normalizeUrl(item.getUri2(), false, true, false);

                checkParams[0] = normalized;
                lastModified = 0;
                storedLength = item.getSize2();
                status = 0;
                previousCount = -1;
                page = -1;
                id = 0;
                boolean update = false;

                acquireRead();
                try {
                    // One cursor is reused for every item. Later items only swap the bound path
                    // and requery instead of compiling the query again.
                    if (check == null) {
                        check = getReadableDatabase().query("comics", columns, "path = ?", checkParams, null, null, null);
                    } else {
                        ((SQLiteCursor) check).setSelectionArguments(checkParams);
                        ((SQLiteCursor) check).requery();
                    }
                    if (check != null) {
                        if (check.moveToFirst()) {
                            id = check.getLong(0);
                            // Refresh date and length when no date is stored or the length changed
                            if (check.isNull(1) || storedLength != check.getLong(2)) {
                                update = true;
                            }
                            if (!check.isNull(3)) {
                                status = check.getInt(3);
                            }
                            if (!check.isNull(4)) {
                                page = check.getInt(4);
                            }
                            if (!check.isNull(5)) {
                                // The column holds seconds, and this converts it to milliseconds.
                                // For example, 5 becomes 5000. The result is passed to
                                // applyTransition in its previousLength position.
                                lastModified = 1000L * check.getInt(5);
                            }
                            if (!check.isNull(6)) {
                                previousCount = check.getInt(6);
                            }
                        }
                    }
                } finally {
                    releaseRead();
                }

                if (update) {
                    acquireWrite();
                    try {
                        Object[] updateParams = {item.getModified(), item.getSize2(), id};
                        SQLiteDatabase db = getWritableDatabase();
                        db.execSQL("update comics set date = ?, length = ? where id = ?", updateParams);
                    } finally {
                        releaseWrite();
                    }
                }

                if (id > 0) {
                    applyTransition(item, null, id, status, lastModified, page, previousCount);
                    ids.add(id);
                } else {
                    // When no row has this path, look for a row whose path was cleared and whose
                    // parsed name fields match. Such a row is relinked instead of inserting a
                    // duplicate.
                    fnp = FileNameParser.obtain();
                    try {
                        fnp.parseUri(item.getUri2());
                        List filters = new ArrayList();
                        List arguments = new ArrayList();
                        filters.add("path is null");
                        if (fnp.title != null && !fnp.title.isEmpty()) {
                            filters.add("serie = ?");
                            arguments.add(fnp.title);
                        } else {
                            filters.add("serie is null");
                        }
                        if (fnp.subtitle != null && !fnp.subtitle.isEmpty()) {
                            filters.add("title = ?");
                            arguments.add(fnp.subtitle);
                        } else {
                            filters.add("title is null");
                        }
                        // A missing issue number is matched as num_start = -1. Missing or
                        // non-positive volume and year are matched as -1.
                        if (fnp.number >= 0) {
                            filters.add("num_start = ?");
                            filters.add("num_end = ?");
                            filters.add("num_version = ?");
                            arguments.add(Integer.toString(fnp.number));
                            arguments.add(Integer.toString(fnp.numberEnd));
                            arguments.add(Integer.toString(fnp.subNumber));
                        } else {
                            filters.add("num_start = -1");
                        }
                        filters.add("volume = ?");
                        int value = fnp.volume;
                        if (value > 0) {
                            arguments.add(Integer.toString(value));
                        } else {
                            arguments.add("-1");
                        }
                        filters.add("year = ?");
                        value = fnp.year;
                        if (value > 0) {
                            arguments.add(Integer.toString(value));
                        } else {
                            arguments.add("-1");
                        }
                        final StringBuilder buffer = new StringBuilder((String) filters.get(0));
                        for (int i = 1; i < filters.size(); i++) {
                            buffer.append(" and ");
                            buffer.append(filters.get(i));
                        }
                        String[] argsFind = new String[arguments.size()];
                        for (int i = 0; i < arguments.size(); i++) {
                            argsFind[i] = (String) arguments.get(i);
                        }
                        String[] columnsFind = columns;

                        // The WHERE text depends on which name fields were parsed. The cached
                        // cursor is reused only when that text is identical, because requery can
                        // swap arguments but not placeholders.
                        if (find != null) {
                            if (!buffer.toString().equals(where)) {
                                find.close();
                                find = null;
                            }
                        }
                        where = buffer.toString();
                        acquireRead();
                        try {
                            if (find == null) {
                                find = getReadableDatabase().query("comics", columnsFind, where, argsFind, null, null, null);
                            } else {
                                ((SQLiteCursor) find).setSelectionArguments(argsFind);
                                ((SQLiteCursor) find).requery();
                            }
                            if (find != null) {
                                if (find.moveToFirst()) {
                                    id = find.getLong(0);
                                    if (!find.isNull(3)) {
                                        status = find.getInt(3);
                                    }
                                    if (!find.isNull(4)) {
                                        page = find.getInt(4);
                                    }
                                    if (!find.isNull(5)) {
                                        lastModified = 1000L * find.getInt(5);
                                    }
                                    if (!find.isNull(6)) {
                                        previousCount = find.getInt(6);
                                    }
                                }
                            }
                        } finally {
                            releaseRead();
                        }
                        // A relinked row gets its path-derived columns, loc_type and folder
                        // rewritten. Its stored date and length are left as they were.
                        if (id > 0) {
                            String[] insertParams = new String[7];
                            insertParams[0] = normalized;
                            insertParams[1] = ImageUtils.getDecodedUriString(item.getUri2());
                            insertParams[2] = ImageUtils.getParentPath(item.getUri2());
                            insertParams[3] = ImageUtils.getFileNameWithoutExtension(item.getUri2());
                            insertParams[4] = Integer.toString(item.getKind());
                            insertParams[5] = fnp.folder;
                            insertParams[6] = Long.toString(id);
                            acquireWrite();
                            try {
                                SQLiteDatabase db = getWritableDatabase();
                                db.execSQL("update comics set path = ?, order_path = ?, folder_path = ?, search_name = ?, loc_type = ?, folder = ? where id = ?", insertParams);
                            } finally {
                                releaseWrite();
                            }
                            applyTransition(item, null, id, status, lastModified, page, previousCount);
                            ids.add(id);
                        } else {
                            // New rows go through one BatchInserter, which receives the ids list.
                            // New ids reach the result only through it.
                            if (statement == null) {
                                statement = new BatchInserter(this, ids);
                            }
                            String path = normalized;
                            String serie = fnp.title;
                            String title = fnp.subtitle;
                            int number = fnp.number;
                            int subNumber = fnp.subNumber;
                            int end = fnp.numberEnd;
                            int volume = fnp.volume;
                            int total = fnp.total;
                            int year = fnp.year;
                            int category = getCategory(item.getExtension(), item.isFolder());

                            // Each row fills indexes 0 through 20 in a fixed order.
                            statement.startRow();
                            statement.putObject(0, path);
                            statement.putObject(1, serie);
                            statement.putObject(2, title);
                            statement.putInteger(3, number);
                            statement.putInteger(4, end);
                            statement.putInteger(5, subNumber);
                            statement.putInteger(6, volume);
                            statement.putInteger(7, total);
                            statement.putInteger(8, year);
                            statement.putInteger(9, category);
                            // Columns 10 to 12 come from an active task: status, then the last
                            // page (only when incomplete), then the page count. Without an active
                            // task they are 0, null and null.
                            if (item instanceof ComicTask task && task.isActive()) {
                                int taskStatus = task.getStatus();
                                statement.putInteger(10, taskStatus);
                                switch (taskStatus) {
                                    case TASK_NOT_SPECIFIED -> statement.putObject(11, null);
                                    case TASK_INCOMPLETE -> statement.putInteger(11, task.getPage());
                                    case TASK_COMPLETED -> statement.putInteger(11, null);
                                }
                                statement.putInteger(12, task.getCount());
                            } else {
                                statement.putInteger(10, 0);
                                statement.putObject(11, null);
                                statement.putObject(12, null);
                            }
                            statement.putInteger(13, 0);
                            statement.putInteger(14, item.getKind());
                            statement.putLong(15, item.getSize2());
                            statement.putLong(16, item.getModified());
                            statement.putObject(17, ImageUtils.getDecodedUriString(item.getUri2()));
                            statement.putObject(18, ImageUtils.getParentPath(item.getUri2()));
                            statement.putObject(19, ImageUtils.getFileNameWithoutExtension(item.getUri2()));
                            statement.putObject(20, fnp.folder);
                            statement.endRow();
                        }
                    } finally {
                        // The parser is pooled, so it is returned even when a query throws.
                        fnp.recycle();
                    }
                }
            }
        } finally {
            if (check != null) {
                check.close();
            }
            if (find != null) {
                find.close();
            }
            // Cursors and the inserter are closed on every exit, including after an exception
            // partway through the collection.
            if (statement != null) {
                statement.close();
            }
        }
        return ids;
    }

    public void storeEntries(Collection collection, String title, int type) {
        SQLiteDatabase db;

        db = getWritableDatabase();
        acquireWrite();
        try {
            Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                Comic comic = (Comic) iterator.next();
                Uri rawUri = comic.source.getUri2();
                String user = null;
                String password = null;

                if (SourceRouter.isCloud(rawUri)) {
                    Location location = findLocation(rawUri);
                    if (location == null) {
                        break;
                    }
                    user = location.user;
                    password = location.password;
                }
                else {
                    String userInfo = rawUri.getUserInfo();
                    if (userInfo != null) {
                        // Only the first two parts are kept. For example, "u:p:q" gives user "u"
                        // and password "p".
                        String[] parts = userInfo.split(":");
                        if (parts.length > 0) {
                            user = parts[0];
                            if (parts.length > 1) {
                                password = parts[1];
                            }
                        }
                        // Replacing the authority with the bare host drops both the user info and
                        // any port. For example, "u:p@host:8080" becomes "host".
                        rawUri = rawUri.buildUpon().authority(rawUri.getHost()).build();
                    }
                }
                // A non-empty title names every location. Otherwise each comic's own title is
                // used.
                String location = title != null && !title.isEmpty() ? title : comic.getTitle();
                Location row = insertLocation(db, location, type, user, password, rawUri);
                // Only writable rows are forwarded to the application.
                if (row.isWritable()) {
                    ReaderApplication.getInstance().sendEntry(row);
                }
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * Does nothing without a context or a configured download folder.
     */
    public void refreshFromSettings(Context context) {
        if (context != null) {
            Uri root = AppSettings.getDownloadFolder(context);
            if (root != null) {
                countValidEntries(context, root);
            }
        }
    }

    public List listComics(boolean requeryDialog) {
        List list = new ArrayList<>();
        loadLocations(requeryDialog, list);
        return list;
    }

    /**
     * Walks depth-first from the folder on top of the stack, collecting non-folder children into
     * remainingPath.
     */
    public boolean collectChildren(Context context, Stack path, boolean recursive, boolean archiveFormat, boolean libraryCategory, Object selectedPath, HashMap remainingPath) {
        List list;

        try {
            list = ((StorageProvider) path.peek()).listChildren(context, recursive, archiveFormat, false, libraryCategory, selectedPath);
        } catch (IOException e) {
            // A failed listing anywhere in the subtree makes the whole walk return false. Files
            // already put in remainingPath stay there.
            return false;
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                StorageProvider child = (StorageProvider) list.get(i);
                if (!child.isFolder()) {
                    // Files are keyed by normalized URL. A later file with the same key replaces
                    // the earlier one.
                    remainingPath.put(SourceRouter.normalizeUrl(child.getUri2(), false, true, false), child);
                } else {
                    // Skip folders already on the path to avoid cycles
                    boolean existingFolder = false;
                    // The loop compares against every stacked folder except the top one, so a
                    // folder reached again through a link is not descended twice.
                    for (int j = 0; j < path.size() - 1; j++) {
                        if (child.equals(path.get(j))) {
                            existingFolder = true;
                            break;
                        }
                    }
                    if (!existingFolder) {
                        path.push(child);
                        boolean collected;
                        // Popping in finally keeps the stack matching the recursion depth even
                        // when a child listing throws.
                        try {
                            collected = collectChildren(context, path, recursive, archiveFormat, libraryCategory, selectedPath, remainingPath);
                        } finally {
                            path.pop();
                        }
                        if (!collected) {
                            return false;
                        }
                    }
                }
            }
        }
        // A null listing counts as failure, just like an IOException.
        return list != null;
    }
}
