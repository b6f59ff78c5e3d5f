package com.galdenor.cdisplay.database;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import app.core.ReaderApplication;
import app.filename.FileNameParser;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *
 * Manages the comic library stored in an SQLite database
 */
public class ComicDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file and runs its
     * upgrade or downgrade callback when they differ.
     */
    private static final int VERSION = 26;
    /**
     * This is the database file name. Changing it makes SQLiteOpenHelper open or create a
     * different file rather than reuse the old one.
     */
    private static final String NAME = "cdisplay";
    private static ComicDatabase instance;

    public interface ComicTask {
        int getCount();

        int getStatus();

        int getPage();

        boolean accept(Comic comic);

        long getLength();

        boolean isActive();

        boolean handleError(int page, int msg, int total);
    }

    private final Queue entryPool = new LinkedBlockingQueue();

    /**
     * Java's ReentrantReadWriteLock cannot turn a held read lock into a write lock, so a thread
     * that holds the read lock and then asks for the write lock blocks forever. Callers must
     * release one lock before taking the other.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = this.rwLock.writeLock();
    private final Lock readLock = this.rwLock.readLock();

    private boolean pendingComics;
    private boolean pendingLocations;
    private boolean pendingSettings;
    private boolean changed;
    private boolean closed2 = false;
    private boolean closed = false;

    private ComicDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.pendingComics = false;
        this.pendingLocations = false;
        this.pendingSettings = false;
        this.changed = false;
    }

    /**
     * Puts a backslash before each '*' and appends one trailing '*', so "/a*b" becomes "/a\*b*".
     * An empty path gives just "*", and a null path throws.
     */
    private static String escapeGlob(String path) {
        StringBuilder encoded = new StringBuilder();

        for (int i = 0; i < path.length(); ++i) {
            char c = path.charAt(i);
            if (c == '*') {
                encoded.append('\\');
            }

            encoded.append(c);
        }

        encoded.append('*');
        return encoded.toString();
    }

    /**
     * Builds one aggregate row per distinct value of the field. The field is joined into the SQL
     * text, so it must be a column name chosen in code; only the filter is bound as an argument.
     * The outer select order fixes the column indexes that readGroups reads.
     */
    private List queryGroups(List results, String field, String type, String filter,
                           int favoriteMode, boolean navigation) {
        SQLiteDatabase db = this.getReadableDatabase();
        this.acquireRead();
        Cursor c = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select ");
            sb.append(field);
            sb.append(", sum(lib), sum(favorite), sum(case when lib = 1 " +
                "and (status <= 1 or last_page >= 0) then 1 else 0 end), " +
                "sum(case when status > 0 and last_page >= 0 then 1 else 0 " +
                "end),sum(case when status = 2 then 1 else 0 end), " +
                "sum(case when local is not null then 1 else 0 end), " +
                "sum(lib * length), max(lib * date), fav from " +
                "(select ");
            sb.append(field);
            sb.append(", id, favorite, status, local, last_page, length, " +
                "date, case when path is not null and ");
            sb.append(field);
            sb.append(" is not null and ");

            // Location prefix: the URI without its query string, followed by the glob wildcard
            sb.append("(select count(l.id) from locations l where " +
                "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                "limit 1) > 0");

            sb.append(" then 1 else 0 end as lib, ");
            // With a positive favoriteMode, each comic is joined to the favorites row of that type
            // with the same name, and fav carries that row's type. Navigation uses an inner join,
            // so only favorited groups appear; otherwise a left join keeps every group and leaves
            // fav null.
            if (favoriteMode > 0) {
                sb.append("type as fav from comics c ");
                if (navigation) {
                    sb.append("inner");
                } else {
                    sb.append("left");
                }

                sb.append(" join favorites f on f.type = ");
                sb.append(favoriteMode);
                sb.append(" and f.name = c.");
                sb.append(field);
                sb.append(") ");
            } else {
                sb.append("null as fav from comics c where c.");
                sb.append(field);
                sb.append(" is not null) ");
            }

            String[] args;
            // LIKE with '%' on both sides matches the filter anywhere in the value. Any '%' or '_'
            // typed in the filter also acts as a wildcard.
            if (filter != null) {
                sb.append("where ");
                sb.append(field);
                sb.append(" like ? ");
                args = new String[] {"%" + filter + "%"};
            } else {
                args = null;
            }

            sb.append("group by ");
            sb.append(field);
            String sql = sb.toString();
            c = db.rawQuery(sql, args);
            this.readGroups(results, c, type);
        } finally {
            if (c != null) {
                c.close();
            }

            this.releaseRead();
        }

        return results;
    }

    /**
     * Column indexes follow the select list in queryGroups: 0 is the field, 1 is sum(lib), 2 is
     * sum(favorite), and so on up to 9, which is fav.
     */
    private void readGroups(List result, Cursor cursor, String type) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int mask = cursor.getInt(1);
                // Groups where no comic lies in an active location have sum(lib) of 0 and are left
                // out.
                if (mask > 0) {
                    Uri uri = UiUtils.buildAppUriWithPath("app", type, cursor.getString(0));
                    FolderEntry item = new FolderEntry(uri);

                    item.pageCount = cursor.getInt(1);
                    item.level = cursor.getInt(2);
                    item.count = cursor.getInt(3);
                    item.version = cursor.getInt(4);
                    item.sortOrder = cursor.getInt(5);
                    item.index = cursor.getInt(6);
                    item.newestTime = cursor.getLong(7);
                    item.lastModified = cursor.getLong(8);
                    // fav is non-null only when the group matched a favorites row.
                    if (!cursor.isNull(9)) {
                        item.hasSubfolders = true;
                    }

                    item.oldestTime = 0;
                    item.hasCover = false;

                    result.add(item);
                }
            } while(cursor.moveToNext());

        }
    }

    /**
     * Fills per-folder totals into each item. Two cursors are created on first use and then re-run
     * with new arguments for later items; both are closed in the finally block. The read lock is
     * held only around each item's query.
     */
    private void refreshStats(List items, boolean folder) {
        Cursor statementA = null;
        Cursor statementB = null;
        final boolean nested = folder || AppSettings.isNestedStats(ReaderApplication.getInstance());

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            final Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                Comic comic = (Comic)iterator.next();
                // && binds tighter than ||. An item is processed when its source is not a
                // ComicTask, or when (stats are nested or the URI is not restricted) and the task
                // does not accept the comic.
                if (!(comic.source instanceof ComicTask) || (nested || !PathBuilder.isRestricted(comic.source.getUri2())) && !((ComicTask)comic.source).accept(comic)) {
                    final String path = PathBuilder.normalizeUrl(comic.source.getUri2(), true, false, false);
                    this.acquireRead();
                    try {
                        Cursor cursor;
                        // Without nesting, or for a URI that is not visible, only comics directly
                        // in this folder are counted. Otherwise the second query also counts
                        // folders whose path starts with this one.
                        if (!nested || !PathBuilder.isVisible(comic.source.getUri2())) {
                            if (statementA == null) {
                                statementA = db.rawQuery("select sum(1), sum(favorite), sum(case when status <= 1 or last_page >= 0 then 1 else 0 end), sum(case when status > 0 and last_page >= 0 then 1 else 0 end),sum(case when status = 2 then 1 else 0 end), sum(case when local is not null then 1 else 0 end), sum(length) from comics c where folder_path == ?", new String[]{path});
                            } else {
                                ((SQLiteCursor)statementA).setSelectionArguments(new String[]{path});
                                ((SQLiteCursor)statementA).requery();
                            }
                            cursor = statementA;
                        } else {
                            if (statementB == null) {
                                statementB = db.rawQuery("select sum(1), sum(favorite), sum(case when status <= 1 or last_page >= 0 then 1 else 0 end), sum(case when status > 0 and last_page >= 0 then 1 else 0 end),sum(case when status = 2 then 1 else 0 end), sum(case when local is not null then 1 else 0 end), sum(length) from comics c where folder_path glob(?||'*') and(select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", new String[]{path});
                            } else {
                                ((SQLiteCursor)statementB).setSelectionArguments(new String[]{path});
                                ((SQLiteCursor)statementB).requery();
                            }
                            cursor = statementB;
                        }

                        // An aggregate with no matching rows still returns one row with null sums.
                        // getInt reads those as 0, so count > 0 leaves the comic untouched.
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                int count = cursor.getInt(0);
                                if (count > 0) {
                                    int favorite = cursor.getInt(1);
                                    int lastPage = cursor.getInt(2);
                                    int pageCount = cursor.getInt(3);
                                    int status = cursor.getInt(4);
                                    int folderStatus = cursor.getInt(5);
                                    long date = cursor.getLong(6);
                                    comic.favorite = status;
                                    comic.ordering = lastPage;
                                    comic.pageCount = pageCount;
                                    comic.folder = folderStatus;
                                    comic.status = count;
                                    comic.date = date;
                                    // Column 2 is the number of comics with status <= 1 or
                                    // last_page >= 0. When it is 0, locType is 2 and category is
                                    // -1. Otherwise the sum of column 4 (status = 2) and column 3
                                    // (started) decides: for example, 3 + 1 gives locType 1 and
                                    // category 3.
                                    if (lastPage == 0) {
                                        comic.locType = 2;
                                        comic.category = -1;
                                    } else if (status + pageCount > 0) {
                                        comic.locType = 1;
                                        comic.category = status + pageCount - 1;
                                    } else {
                                        comic.locType = 0;
                                    }

                                    comic.lastPage = favorite;
                                }
                            } while(cursor.moveToNext());
                        }
                    } finally {
                        this.releaseRead();
                    }
                }
            }
        } finally {
            if (statementA != null) {
                statementA.close();
            }

            if (statementB != null) {
                statementB.close();
            }

        }

    }

    /**
     * Reads path, length and date from columns 0 to 2. Each call to collectEntries gets back the
     * list returned by the previous one. A positive limit stops after that many rows, so 100 stops
     * at the 100th row; 0 reads every row.
     */
    private void addComicsFromCursor(List items, Cursor cursor, int limit) {
        List entries = null;
        if (cursor.moveToFirst()) {
            int count = 0;

            do {
                ++count;
                Uri uri = Uri.parse(cursor.getString(0));
                long length = cursor.getLong(1);
                long time = cursor.getLong(2);
                entries = PathBuilder.collectEntries(this, entries, items, uri, length, time);
                if (limit > 0 && count == limit) {
                    break;
                }
            } while(cursor.moveToNext());

        }
    }

    /**
     * Roots are excluded unless archives is set. Of the rest, folders always pass and other
     * entries pass only if their extension is accepted as a document path.
     */
    public static boolean matchesFilter(StorageProvider source, boolean bookmarks, boolean documents, boolean archives) {
        return (archives || !source.isRoot()) && (source.isFolder() || UiUtils.isDocumentPath(source.getExtension(), bookmarks, documents));
    }


    /**
     * Nulls sort after any title and two nulls compare equal: ("a", null) gives -1 and (null, "a")
     * gives 1.
     */
    private static int compareNullable(String first, String second) {
        if (first != null) {
            return (second != null) ? FileNameParser.compareTitles(first, second, true) : -1;
        } else {
            return (second != null) ? 1 : 0;
        }
    }

    /**
     * The arguments list must be filled in the same order as the '?' marks in the clauses, because
     * they are joined in list order.
     */
    private List searchComics(String query) {
        List entries = new ArrayList();
        List clauses = new ArrayList();
        List arguments = new ArrayList();
        String[] selectionArgs;
        // By default the query is parsed into title, number, volume and year. Full-text mode
        // matches the whole query against search_name instead.
        final boolean filter = AppSettings.isFullTextSearch(ReaderApplication.getInstance());

        if (!filter) {
            final FileNameParser parser = FileNameParser.obtain();

            try {
                parser.parseFolder(query);
                clauses.add("path is not null");
                if (parser.title != null && !parser.title.isEmpty()) {
                    clauses.add("(serie like ? or title like ?)");
                    // Spaces become '%', so "spider man" becomes "%spider%man%": the words must
                    // appear in that order, with anything between them.
                    final String titleFilter = "%" + parser.title.replace(" ", "%") + "%";
                    arguments.add(titleFilter);
                    arguments.add(titleFilter);
                }
                // A comic matches when its issue range covers the parsed range, that is num_start
                // <= number and num_end >= numberEnd.
                if (parser.number >= 0 && parser.numberEnd >= 0) {
                    clauses.add("num_start <= ?");
                    clauses.add("num_end >= ?");
                    arguments.add(Integer.toString(parser.number));
                    arguments.add(Integer.toString(parser.numberEnd));
                }
                if (parser.volume > 0) {
                    clauses.add("volume = ?");
                    arguments.add(Integer.toString(parser.volume));
                }
                if (parser.year > 0) {
                    clauses.add("year = ?");
                    arguments.add(Integer.toString(parser.year));
                }

                // Location prefix: the URI without its query string, followed by the glob wildcard
                clauses.add("(select count(l.id) from locations l where " +
                        "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                        "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                        "limit 1) > 0");
            } finally {
                // The parser is recycled even when parsing throws.
                parser.recycle();
            }
        } else {
            clauses.add("path is not null");
            clauses.add("search_name like ?");

            // Location prefix: the URI without its query string, followed by the glob wildcard
            clauses.add("(select count(l.id) from locations l where " +
                    "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                    "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                    "limit 1) > 0");

            arguments.add("%" + query.replace(' ', '%') + "%");
        }

        if (clauses.size() > 0) {
            StringBuilder selection = new StringBuilder((String)clauses.get(0));

            for(int i = 1; i < clauses.size(); ++i) {
                selection.append(" and ");
                selection.append((String)clauses.get(i));
            }

            selectionArgs = new String[arguments.size()];

            for(int i = 0; i < arguments.size(); ++i) {
                selectionArgs[i] = (String)arguments.get(i);
            }

            Cursor cursor = null;
            String[] columns = new String[] {"path", "length", "date"};
            this.acquireRead();

            try {
                SQLiteDatabase db = this.getReadableDatabase();
                cursor = db.query("comics c", columns, selection.toString(), selectionArgs, (String)null, (String)null, (String)null);
                if (cursor != null) {
                    // Search results are capped at 100 rows.
                    this.addComicsFromCursor(entries, cursor, 100);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                this.releaseRead();
            }
        }

        return entries;
    }

    /**
     * The field is joined into the SQL text and must be a column name chosen in code; only the
     * value is bound.
     */
    private List queryByField(String field, String value) {
        List comics = new ArrayList();
        Cursor cursor = null;
        String[] args = new String[] {value};

        this.acquireRead();

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // Location prefix: the URI without its query string, followed by the glob wildcard
            String query = "select path, length, date from comics c " +
                    "where path is not null and " + field
                    + " = ? and (select count(l.id) from locations l where " +
                    "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                    "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                    "limit 1) > 0";

            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                this.addComicsFromCursor(comics, cursor, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.releaseRead();
        }

        return comics;
    }

    /**
     * Only comics with a local copy are returned. No location check is applied here.
     */
    private List queryLocal() {
        List comics = new ArrayList();
        Cursor cursor = null;

        this.acquireRead();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select path, length, date from comics c " +
                    "where path is not null and local is not null";

            cursor = db.rawQuery(query, (String[])null);
            if (cursor != null) {
                this.addComicsFromCursor(comics, cursor, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.releaseRead();
        }

        return comics;
    }

    private List queryCompleted() {
        List entries = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String[] columns = {"path",
                "length", "date"};

        this.acquireRead();

        try {
            // Location prefix: the URI without its query string, followed by the glob wildcard
            String selection = "path is not null and status = 2 and " +
                    "(select count(l.id) from locations l where " +
                    "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                    "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                    "limit 1) > 0";

            cursor = db.query("comics", columns, selection, null, null, null, null);
            if (cursor != null) {
                this.addComicsFromCursor(entries, cursor, 0);
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.releaseRead();
        }

        return entries;
    }

    /**
     * First collects comics in progress, then, when suggestions are enabled, adds unread comics
     * that follow the highest completed issue or volume.
     */
    private List queryContinuing() {
        List entries = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[] {"path", "length", "date"};
        this.acquireRead();
        Cursor cursor = null;

        try {
            cursor = db.query("comics", columns, "path is not null and status > 0 and last_page is not null", (String[])null, (String)null, (String)null, (String)null);
            if (cursor != null) {
                this.addComicsFromCursor(entries, cursor, 0);
                // This close is needed because the cursor variable is reused below, and the
                // finally block closes only the last cursor.
                cursor.close();
            }

            ReaderApplication app = ReaderApplication.getInstance();
            if (AppSettings.isMakeSuggestions(app)) {
                String query;
                // This mode matches a completed series within the same folder. The other matches
                // the same series with either the same year or the same folder. If the highest
                // completed num_end is 5, an unread comic with num_start 6 is suggested; if the
                // highest volume is 2, volume 3 is suggested.
                if (AppSettings.isFindNextComicInFolder(app)) {
                    // Location prefix: the URI without its query string, followed by the glob wildcard
                    query = "select path, length, date from comics c " +
                            "left join (select serie, folder_path, max(num_end) as num_end, " +
                            "max(volume) as volume from comics where status = 2 group by serie, " +
                            "folder_path) as r on r.serie = c.serie and r.folder_path = c.folder_path " +
                            "where path is not null and c.status = 0 and ((r.num_end >= 0 and " +
                            "c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume " +
                            "+ 1)) and (select count(l.id) from locations l where " +
                            "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                            "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                            "limit 1) > 0";
                } else {
                    // Location prefix: the URI without its query string, followed by the glob wildcard
                    query = "select path, length, date from comics c " +
                            "left join (select serie, year, folder_path, max(num_end) as num_end, " +
                            "max(volume) as volume from comics where status = 2 group by serie, " +
                            "folder_path, year) as r on r.serie = c.serie and " +
                            "(r.year = c.year or r.folder_path = c.folder_path) where " +
                            "path is not null and c.status = 0 and ((r.num_end >= 0 and " +
                            "c.num_start = r.num_end + 1) or (r.volume >= 0 and " +
                            "c.volume = r.volume + 1)) and " +
                            "(select count(l.id) from locations l where " +
                            "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                            "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                            "limit 1) > 0";
                }

                cursor = db.rawQuery(query, (String[])null);
                if (cursor != null) {
                    this.addComicsFromCursor(entries, cursor, 0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.releaseRead();
        }

        return entries;
    }

    private List queryUnread() {
        List entries = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String[] columns = {"path",
                "length", "date"};

        this.acquireRead();

        try {
            // Location prefix: the URI without its query string, followed by the glob wildcard
            String selection = "path is not null and status = 0 and " +
                    "(select count(l.id) from locations l where " +
                    "(l.flags & 2 = 0) and path glob(replace(l.uri, " +
                    "ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') " +
                    "limit 1) > 0";

            cursor = db.query("comics", columns, selection, null, null, null, null);
            if (cursor != null) {
                this.addComicsFromCursor(entries, cursor, 0);
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.releaseRead();
        }

        return entries;
    }

    private List listFolders(String filter) {
        List entries = new ArrayList();
        // favoriteMode 2 uses folder favorites; navigation false keeps groups that are not
        // favorited.
        return this.queryGroups(entries, "folder", "folder", filter, 2, false);
    }

    private void releaseRead() {
        this.readLock.unlock();
    }

    private List listSeries(String filter) {
        List entries = new ArrayList();
        // favoriteMode 1 uses series favorites; navigation false keeps groups that are not
        // favorited.
        return this.queryGroups(entries, "serie", "series", filter, 1, false);
    }

    /**
     * Only the first '/'-separated part of the authority gets the port. For example, "host/share"
     * with port 445 gives "host:445/share". A null or empty authority results in an empty
     * authority.
     */
    public static Uri.Builder buildUri(String scheme, String authority, int port, String path, String query) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(scheme);
        StringBuilder serverPart = new StringBuilder();
        if (authority != null) {
            String[] parts = authority.split("/");

            for(int i = 0; i < parts.length; ++i) {
                if (i == 0) {
                    serverPart.append(parts[i]);
                    if (port > 0) {
                        serverPart.append(":");
                        serverPart.append(port);
                    }
                } else {
                    serverPart.append('/');
                    serverPart.append(parts[i]);
                }
            }
        }

        if (serverPart.length() > 0) {
            b.encodedAuthority(serverPart.toString());
        } else {
            b.authority("");
        }

        // For file URIs of existing files, the canonical path is used, and the given path is kept
        // if that lookup fails. The query is added already encoded, exactly as given.
        if (UriHelper.isFileScheme(scheme)) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    b.path(file.getCanonicalPath());
                } catch (IOException e) {
                    b.path(path);
                }
            } else {
                b.path(path);
            }
        } else {
            b.path(path);
        }

        if (query != null) {
            b.encodedQuery(query);
        }

        return b;
    }

    private void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    private void acquireWrite() {
        this.writeLock.lock();
    }

    /**
     * Rewrites a location row only when its cleaned URI differs from the stored one. The write
     * lock is taken per row, so no read lock may be held by the caller.
     */
    private void fixLocationUris() {
        List comics = this.listComics(false);
        Iterator iterator = comics.iterator();

        while(iterator.hasNext()) {
            ComicRecord item = (ComicRecord) iterator.next();
            item.uri = PathBuilder.buildCleanUri(item.fullUri);
            if (!item.uri.equals(item.fullUri)) {
                String[] args = new String[] {PathBuilder.normalizeUrl(item.uri, true, true, false), Long.toString(item.id)};
                this.acquireWrite();

                try {
                    SQLiteDatabase db = this.getWritableDatabase();
                    db.execSQL("update locations set uri = ? where id = ?", args);
                } finally {
                    this.releaseWrite();
                }
            }
        }

    }
}
