/*
 * Stores a comic library in SQLite: a comics table with one row per known file, holding its parsed
 * series, number, volume and year, its reading status, favorite flag and reading direction; a
 * locations table of user-added roots with credentials and flags; and a favorites table of series
 * and folder names. Listing goes through queryFolder. It picks a virtual source for app URIs or
 * opens a storage source, lists the children and passes them to syncComics, which matches each
 * child to a row (by path, then by parsed name on a pathless row, else by inserting one), and then
 * sorts the result. Reading progress reported by ComicTask providers is written back through
 * applyTransition and the small update methods. One ReentrantReadWriteLock serializes access: a
 * thread holding the write lock may also take the read lock, but never the reverse, so methods
 * release a read lock before they write. onUpgrade only records deferred work in flags, and
 * flushPendingChanges carries that work out later.
 */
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
import app.filename.DocumentFileUtils;
import app.filename.StorageVolumeReceiver;
import com.galdenor.cdisplay.MainApplication;
import android.content.ContentValues;
import android.content.UriPermission;
import android.util.SparseBooleanArray;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.Locale;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 *
 * Manages the comic library stored in an SQLite database
 *
 * Helper over the comics and locations tables. Every query here is wrapped in
 * acquireRead/releaseRead or acquireWrite/releaseWrite, and the release is in a finally block so a
 * failed query cannot leave the lock held.
 */
public class ComicDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions.
     * onUpgrade runs one case per step, and its switch ends at case 25, the step from 25 to 26.
     */
    private static final int VERSION = 26;
    private static final String NAME = "cdisplay";
    /**
     * Created by the first getInstance call; later calls return the same object and ignore their
     * context argument.
     */
    private static ComicDatabase instance;

    /**
     * Implemented by storage providers that carry reading progress. syncComics, saveAll and
     * applyItem pass such providers to applyTransition, which writes their state into the comics
     * row only while isActive is true. refreshStats also asks accept before counting statistics
     * for a folder.
     */
    public interface ComicTask {
        /**
         * In refreshStats, a task that returns true here keeps its comic from being filled with
         * folder statistics. A false return lets the statistics query run when nested statistics
         * are on or SourceRouter.isRestricted is false for the URI.
         */
        boolean accept(Comic comic);

        /**
         * When false, applyTransition ignores the task entirely, and saveAll inserts a new row
         * with status 0 and with no last page or page count.
         */
        boolean isActive();

        /**
         * Compared with TASK_NOT_SPECIFIED, TASK_INCOMPLETE and TASK_COMPLETED; any other value
         * leads to no write in applyTransition.
         */
        int getStatus();

        /**
         * The page written to last_page when the task reports an incomplete comic.
         */
        int getPage();

        /**
         * Written to page_count; setComicPageCount drops values of zero or less.
         */
        int getCount();

        /**
         * Compared with the stored last_modified scaled to milliseconds, and only a strictly
         * larger value lets applyTransition write. For example, a stored 1700000000 seconds
         * becomes 1700000000000 ms, and a task length equal to that calls handleError instead.
         */
        long getLength();

        /**
         * Called with the stored status, page and page count when the task's length is not newer.
         * Its result is used only in the not-specified branch, where true clears last_modified so
         * that a later report with any positive length counts as newer.
         */
        boolean handleError(int status, int page, int count);
    }

    /**
     * Recycled Comic objects for queryFolderFallback. The queue allows polling from several threads,
     * and clearRecycledPool empties it.
     */
    private final Queue<Comic> entryPool = new LinkedBlockingQueue<>();

    /**
     * Guards every cursor and statement issued through acquireRead and acquireWrite. The write
     * lock is reentrant and its holder may also take the read lock, which syncComics relies on. A
     * thread that holds only the read lock and asks for the write lock blocks forever, so each
     * method here releases its read lock before it writes.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = this.rwLock.writeLock();
    private final Lock readLock = this.rwLock.readLock();

    /**
     * Set by onUpgrade; flushPendingChanges then reparses every comic path through
     * updateComicMetadata and clears the flag.
     */
    private boolean pendingComics;
    /**
     * Set by upgrade step 12. It makes flushPendingChanges move files from the cache comics folder
     * into their document locations through removeStaleComicFiles.
     */
    private boolean pendingLocations;
    /**
     * Set by upgrade steps 9, 12 and 13; it makes flushPendingChanges call
     * AppSettings.clearHistory.
     */
    private boolean pendingSettings;
    /**
     * Set by upgrade step 13; it makes flushPendingChanges rewrite file paths and fill folder_path
     * through rebuildPaths.
     */
    private boolean changed;
    /**
     * Set by upgrade step 19; it makes flushPendingChanges recompute each location's uri from
     * full_uri in fixLocationUris.
     */
    private boolean closed2 = false;
    /**
     * Set by upgrade step 20; it makes flushPendingChanges delete the cached metas folder.
     */
    private boolean closed = false;

    /**
     * Private, so getInstance is the only way to obtain the helper. The pending flags all start
     * cleared and are set only by onUpgrade.
     */
    private ComicDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.pendingComics = false;
        this.pendingLocations = false;
        this.pendingSettings = false;
        this.changed = false;
    }

    /**
     * Puts each '*' in brackets (GLOB has no escape character) and appends one trailing '*', so
     * "/a*b" becomes "/a[*]b*". An empty path gives just "*", and a null path throws.
     */
    private static String escapeGlob(String path) {
        StringBuilder encoded = new StringBuilder();

        for (int i = 0; i < path.length(); ++i) {
            char c = path.charAt(i);
            if (c == '*') {
                encoded.append("[*]");
                continue;
            }

            encoded.append(c);
        }

        // Callers pass a folder URI, so the pattern matches the folder's own path and every stored
        // path that begins with it; loadComics, indexFolder and listChildren use it this way.
        encoded.append('*');
        return encoded.toString();
    }

    /**
     * Returns one FolderEntry per distinct value of field (serie or folder, as passed by
     * listSeries, listFolders and FavoritesQuery), appended to results, which is also returned. A
     * single grouped SQL statement does the counting, and readGroups turns its rows into entries.
     * field is spliced into the SQL text, so only column names may be passed; filter is bound as a
     * LIKE argument.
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
            // Outer aggregates per group, in column order: 0 the group value, 1 comics in the
            // library, 2 favorites, 3 library comics with status at most 1 or a non-negative last
            // page, 4 comics with status above 0 and a non-negative last page, 5 comics with
            // status 2, 6 comics with a local copy, 7 total length of library comics, 8 latest
            // date among library comics, 9 the favorites type or null.
            sb.append(", sum(lib), sum(favorite), sum(case when lib = 1 " +
                "and (status <= 1 or last_page >= 0) then 1 else 0 end), " +
                "sum(case when status > 0 and last_page >= 0 then 1 else 0 " +
                "end),sum(case when status = 2 then 1 else 0 end), " +
                "sum(case when local is not null then 1 else 0 end), " +
                "sum(lib * length), max(lib * date), fav from " +
                "(select ");
            // The inner select yields one row per comic with the fields the aggregates need plus a
            // lib flag. Multiplying length and date by lib keeps comics outside the library from
            // adding anything to columns 7 and 8.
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

            // lib is 1 only when the comic has a path and a group value and its path lies under at
            // least one location whose flag bit 2 is clear, the same test as Location.isBrowsable.
            sb.append(" then 1 else 0 end as lib, ");
            // favoriteMode selects the favorites type joined by name: listSeries passes 1 and
            // listFolders passes 2, matching setFavoriteType1 and setFavoriteType2. With 0 there
            // is no join, and every group gets a null fav column.
            if (favoriteMode > 0) {
                sb.append("type as fav from comics c ");
                // With navigation, the inner join keeps only favorited groups, as FavoritesQuery
                // needs. The left join keeps every group and leaves fav null where the name is not
                // a favorite.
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
                // Without a join, comics with a null group value are filtered out here. With a
                // join they stay in the inner rows, but they get lib 0 and so add nothing to
                // column 1.
                sb.append("null as fav from comics c where c.");
                sb.append(field);
                sb.append(" is not null) ");
            }

            String[] args;
            // The filter matches anywhere in the group value; for example, filter "bat" becomes
            // "%bat%". LIKE also treats any % or _ inside the filter as a wildcard.
            if (filter != null) {
                sb.append("where ");
                sb.append(field);
                sb.append(" like ? ");
                args = new String[] {"%" + filter + "%"};
            } else {
                args = null;
            }

            // One output row per distinct value; the where clause above applies to the inner rows
            // before they are grouped.
            sb.append("group by ");
            sb.append(field);
            String sql = sb.toString();
            // args stays null when no filter is given, which rawQuery accepts for a statement
            // without placeholders.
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
     * Rows whose library count (column 1) is zero are skipped, so a group appears only when at
     * least one of its comics lies under a browsable location. The remaining columns are copied
     * into FolderEntry fields, which syncComics later maps onto a Comic.
     */
    private void readGroups(List result, Cursor cursor, String type) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int mask = cursor.getInt(1);
                if (mask > 0) {
                    // The entry's URI is an app-scheme URI built from type (series or folder) and
                    // the group value. FolderEntry.listChildren later reads that host and last
                    // segment to list the group's comics.
                    Uri uri = UiUtils.buildAppUriWithPath("app", type, cursor.getString(0));
                    FolderEntry item = new FolderEntry(uri);

                    // Column-to-field mapping: 1 to pageCount, 2 to level, 3 to count, 4 to
                    // version, 5 to sortOrder, 6 to index, 7 to size and 8 to lastModified. For
                    // example, syncComics sets locType 2 when count (column 3) is 0.
                    item.pageCount = cursor.getInt(1);
                    item.level = cursor.getInt(2);
                    item.count = cursor.getInt(3);
                    item.version = cursor.getInt(4);
                    item.sortOrder = cursor.getInt(5);
                    item.index = cursor.getInt(6);
                    item.size = cursor.getLong(7);
                    item.lastModified = cursor.getLong(8);
                    // A non-null fav column marks the group as a favorite; syncComics copies
                    // hasSubfolders into Comic.selected.
                    if (!cursor.isNull(9)) {
                        item.hasSubfolders = true;
                    }

                    // syncComics copies oldestTime into Comic.id, so group entries carry id 0.
                    item.oldestTime = 0;
                    // syncComics copies hasCover into Comic.available, so group entries start as
                    // unavailable.
                    item.hasCover = false;

                    result.add(item);
                }
            } while(cursor.moveToNext());

        }
    }

    /**
     * Fills folder-like comics with statistics about the comics stored beneath them. Each
     * qualifying comic gets one aggregate row. That row covers either the comics whose folder_path
     * equals its normalized URI or, for nested statistics, every comic whose folder_path starts
     * with it and that lies under some location. Both statements are prepared on first use, re-run
     * with new arguments for later comics, and closed once at the end.
     */
    private void refreshStats(List items, boolean folder) {
        Cursor statementA = null;
        Cursor statementB = null;
        // folder is true when buildItemList asks for statistics of location roots; otherwise the
        // nested-statistics setting decides.
        final boolean nested = folder || AppSettings.isNestedStats(ReaderApplication.getInstance());

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            final Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                Comic comic = (Comic)iterator.next();
                // Providers that are not a ComicTask always get statistics. A ComicTask gets them
                // only when accept returns false and, in addition, nested mode is on or
                // SourceRouter.isRestricted is false for its URI.
                if (!(comic.source instanceof ComicTask) || (nested || !SourceRouter.isRestricted(comic.source.getUri2())) && !((ComicTask)comic.source).accept(comic)) {
                    // The folder key bound into the statement; with the prefix statement it
                    // becomes the start of a glob pattern.
                    final String path = SourceRouter.normalizeUrl(comic.source.getUri2(), true, false, false);
                    // The read lock is taken per comic rather than around the whole loop, so
                    // writers can run between comics. When called from syncComics, the thread
                    // already holds the write lock, and this nested read lock is allowed.
                    this.acquireRead();
                    try {
                        Cursor cursor;
                        // Uses the exact folder match unless nested mode is on and
                        // SourceRouter.isVisible reports the URI as visible; in that case the
                        // prefix statement counts the whole subtree.
                        if (!nested || !SourceRouter.isVisible(comic.source.getUri2())) {
                            // The cursor is created on first use. Later comics reuse it by
                            // swapping the selection argument and re-running the same SQL through
                            // SQLiteCursor.
                            if (statementA == null) {
                                // Columns: 0 row count, 1 favorites, 2 comics with status at most
                                // 1 or a non-negative last page, 3 comics started with a last
                                // page, 4 comics with status 2, 5 comics with a local copy, 6
                                // total length.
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

                        // An aggregate without GROUP BY returns exactly one row. When nothing
                        // matched, count is not positive and the comic keeps its previous fields.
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
                                    // Mapping onto the comic: favorite gets the completed count
                                    // (column 4), ordering gets column 2, pageCount the started
                                    // count (column 3), folder the local-copy count, status the
                                    // total count, date the summed length, and lastPage the
                                    // favorite count (column 1). syncComics uses the same mapping
                                    // for group entries.
                                    comic.favorite = status;
                                    comic.ordering = lastPage;
                                    comic.pageCount = pageCount;
                                    comic.folder = folderStatus;
                                    comic.status = count;
                                    comic.date = date;
                                    // A column 2 of zero gives locType 2 with category -1.
                                    // Otherwise, a positive started-plus-completed sum gives
                                    // locType 1 with category sum - 1; for example, 2 started and
                                    // 1 completed give category 2. A zero sum gives locType 0 and
                                    // leaves category untouched.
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
            // Both statements stay open across the loop so they can be reused, and are closed once
            // here, even when a query throws.
            if (statementA != null) {
                statementA.close();
            }

            if (statementB != null) {
                statementB.close();
            }

        }

    }

    /**
     * Expects the columns path, length and date, in that order. Each row is parsed and passed to
     * SourceRouter.collectEntries, which receives the value it returned for the previous row (null
     * for the first) and adds to items. A positive limit stops after that many rows, such as the
     * 100 passed by searchComics; 0 reads every row. An empty cursor leaves items unchanged.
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
                entries = SourceRouter.collectEntries(this, entries, items, uri, length, time);
                if (limit > 0 && count == limit) {
                    break;
                }
            } while(cursor.moveToNext());

        }
    }

    /**
     * Returns false for a root provider unless archives is set. Otherwise folders always pass, and
     * files pass when UiUtils.isDocumentPath accepts their extension under the bookmarks and
     * documents flags.
     */
    public static boolean matchesFilter(StorageProvider source, boolean bookmarks, boolean documents, boolean archives) {
        return (archives || !source.isRoot()) && (source.isFolder() || UiUtils.isDocumentPath(source.getExtension(), bookmarks, documents));
    }


    /**
     * Orders two nullable strings with FileNameParser.compareTitles, placing null after any
     * non-null value and treating two nulls as equal.
     */
    private static int compareNullable(String first, String second) {
        if (first != null) {
            return (second != null) ? FileNameParser.compareTitles(first, second, true) : -1;
        } else {
            return (second != null) ? 1 : 0;
        }
    }

    /**
     * Builds a WHERE clause for the comics table from a free-text query, runs it under the read
     * lock and returns up to 100 matching comics through addComicsFromCursor. Both modes require a
     * stored path and a location whose flag bit 2 is clear. The full-text setting decides whether
     * the query is parsed into name fields or matched against search_name.
     */
    private List searchComics(String query) {
        List entries = new ArrayList();
        List clauses = new ArrayList();
        List arguments = new ArrayList();
        String[] selectionArgs;
        final boolean filter = AppSettings.isFullTextSearch(ReaderApplication.getInstance());

        if (!filter) {
            final FileNameParser parser = FileNameParser.obtain();

            try {
                // The query is parsed like a folder name, and each field the parser finds adds one
                // clause. A query that yields no fields leaves only the path and location
                // conditions, which then match every library comic up to the limit.
                parser.parseFolder(query);
                clauses.add("path is not null");
                if (parser.title != null && !parser.title.isEmpty()) {
                    clauses.add("(serie like ? or title like ?)");
                    // Spaces become wildcards, so the words must appear in order with anything
                    // between them; for example, "dark knight" becomes "%dark%knight%". The same
                    // pattern is tried against serie and title.
                    final String titleFilter = "%" + parser.title.replace(" ", "%") + "%";
                    arguments.add(titleFilter);
                    arguments.add(titleFilter);
                }
                // Both ends of the parsed range are required. A row matches when its issue range
                // covers the parsed one; for example, a search for 5 (start 5, end 5) finds a row
                // with num_start 4 and num_end 6.
                if (parser.number >= 0 && parser.numberEnd >= 0) {
                    clauses.add("num_start <= ?");
                    clauses.add("num_end >= ?");
                    arguments.add(Integer.toString(parser.number));
                    arguments.add(Integer.toString(parser.numberEnd));
                }
                // Only positive parsed volumes and years restrict the search; 0 and negative
                // values add no clause.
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
                // The parser goes back to its pool even when parsing throws.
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

            // In full-text mode, the whole query is one pattern against search_name, the stored
            // file name without extension, with spaces turned into %.
            arguments.add("%" + query.replace(' ', '%') + "%");
        }

        // Always true here, because both branches add clauses. The clauses are joined with and,
        // and the arguments are copied in the same order as their placeholders.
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
                // Inside the location subquery, the bare path resolves to this comics row because
                // locations has no path column.
                cursor = db.query("comics c", columns, selection.toString(), selectionArgs, (String)null, (String)null, (String)null);
                if (cursor != null) {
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
     * Lists the library comics whose serie or folder column equals value exactly;
     * FolderEntry.listChildren calls it with field set to serie or folder. field is concatenated
     * into the SQL, while value is bound.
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

            // No limit: every matching row goes to addComicsFromCursor.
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
     * Lists every comic that has a stored path and a local copy, without the location test the
     * other lists apply; DownloadListSource shows this list.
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

    /**
     * Lists library comics with status 2 under a location whose flag bit 2 is clear;
     * CollectionQuery shows this list.
     */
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
     * Builds the reading list. It first takes every comic with a path, status above 0 and a last
     * page. When suggestions are enabled, it then adds the next unread issue of series whose
     * issues were completed. The two parts never repeat a row, because the first needs status
     * above 0 and the second status 0. Both cursors feed one list through addComicsFromCursor.
     */
    private List queryContinuing() {
        List entries = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[] {"path", "length", "date"};
        this.acquireRead();
        Cursor cursor = null;

        try {
            // This first part has no location test, so progress on comics outside every location
            // is listed too.
            cursor = db.query("comics", columns, "path is not null and status > 0 and last_page is not null", (String[])null, (String)null, (String)null, (String)null);
            if (cursor != null) {
                this.addComicsFromCursor(entries, cursor, 0);
                // Closed before the variable is reused for the suggestion query; the finally block
                // closes whichever cursor is left.
                cursor.close();
            }

            ReaderApplication app = ReaderApplication.getInstance();
            // Suggestions join each unread comic to the highest num_end and volume among completed
            // comics of its group. A comic qualifies when its num_start is one past that num_end
            // or its volume is one past that volume; for example, with issues 1 to 3 completed,
            // unread issue 4 is suggested.
            if (AppSettings.isMakeSuggestions(app)) {
                String query;
                // With in-folder lookup, the completed set is grouped by series and folder_path
                // and must share both. Otherwise it is grouped by series, folder_path and year,
                // and matches on series plus either the same year or the same folder.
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

                // Suggested rows are appended after the in-progress rows.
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

    /**
     * Folder groups, joined with favorites of type 2 so that favorited folders carry a non-null
     * fav; filter narrows the names with LIKE.
     */
    private List listFolders(String filter) {
        List entries = new ArrayList();
        return this.queryGroups(entries, "folder", "folder", filter, 2, false);
    }

    /**
     * Each call must match an earlier acquireRead on the same thread; unlocking a read lock the
     * thread does not hold throws IllegalMonitorStateException.
     */
    private void releaseRead() {
        this.readLock.unlock();
    }

    /**
     * Series groups, joined with favorites of type 1; SearchQuery type 2 reaches this through
     * listByPath.
     */
    private List listSeries(String filter) {
        List entries = new ArrayList();
        return this.queryGroups(entries, "serie", "series", filter, 1, false);
    }

    /**
     * Assembles a Uri.Builder from parts. The authority may carry extra '/'-separated segments,
     * and the port is inserted after the first one only; for example, authority "host/share" with
     * port 445 gives "host:445/share". A port of 0 or less adds nothing, and a null authority
     * results in an empty one.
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

        // For file-scheme URIs, an existing path is replaced by its canonical form, which resolves
        // symbolic links and . or .. parts. A missing file, or an IOException while resolving,
        // keeps the path as given.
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

        // The query is set already encoded, so callers pass it in its final form.
        if (query != null) {
            b.encodedQuery(query);
        }

        return b;
    }

    /**
     * SQLiteStatement.bindString rejects null, so null values are bound as SQL NULL instead.
     */
    private void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    /**
     * Blocks until no other thread holds either lock. Calling it while the same thread holds only
     * the read lock never returns, because a ReentrantReadWriteLock read hold cannot be upgraded
     * to a write hold.
     */
    private void acquireWrite() {
        this.writeLock.lock();
    }

    /**
     * Recomputes each location's uri column from its full_uri through SourceRouter.buildCleanUri
     * and writes it back only where the two differ; listComics(false) supplies every location,
     * enabled or not. flushPendingChanges runs it after upgrade step 19 has copied uri into the
     * new full_uri column.
     */
    private void fixLocationUris() {
        List comics = this.listComics(false);
        Iterator iterator = comics.iterator();

        while(iterator.hasNext()) {
            Location item = (Location) iterator.next();
            item.uri = SourceRouter.buildCleanUri(item.fullUri);
            if (!item.uri.equals(item.fullUri)) {
                // The stored form is normalized the same way insertLocation stores uri, and each
                // update takes and releases the write lock on its own.
                String[] args = new String[] {SourceRouter.normalizeUrl(item.uri, true, true, false), Long.toString(item.id)};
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

    /**
     * A lightweight result carrying a comic id, its URI and the URI of its local copy. The local
     * flag is what isAvailable reports: queryComic and most callers set it to false, while
     * queryComicItem stores the right-to-left reading direction in it. isDirectory always returns
     * false.
     */
    public static class CacheEntry implements BrowsableItem {
        public long id;
        public boolean local;
        public Uri uri;
        public Uri localUri;

        CacheEntry(long id, boolean local, Uri uri, Uri localUri) {
            this.id = id;
            this.local = local;
            this.uri = uri;
            this.localUri = localUri;
        }

        @Override
        public Uri getLocalUri() {
            return localUri;
        }

        @Override
        public boolean isAvailable() {
            return local;
        }

        @Override
        public Uri getUri3() {
            return uri;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }
    }

    /**
     * For every comic with this category and a path, deletes its cached cover and meta files. It
     * then clears the paths of comics with status above 0 and deletes the rows with status 0 or
     * less. Keeping read rows without a path lets syncComics and saveAll reattach their progress
     * by name later. Failures in the two writes are printed and swallowed.
     */
    private void applySortOrder(int category) {
        String[] columns = new String[] {
                "id", "path"
        };
        final String[] whereargs = new String[1];
        whereargs[0] = Integer.toString(category);
        acquireRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("comics", columns,
                    "category = ? and path is not null", whereargs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    deleteCachedFiles(id);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
            releaseRead();
        }
        // The read lock is released before the write lock is requested, because a read hold cannot
        // be upgraded.
        acquireWrite();
        try {
            getWritableDatabase().execSQL(
                    "update comics set path = null, order_path = null, folder_path = null where status > 0 and category = ?",
                    whereargs);
            getWritableDatabase().execSQL("delete from comics where category = ? and status <= 0",
                    whereargs);
        } catch (Throwable t1) {
            t1.printStackTrace();
        } finally {
            releaseWrite();
        }
    }

    /**
     * Upgrade pass for the changed flag. It rewrites file-scheme comic paths to the media form
     * returned by TreeDocumentFile.toMediaUri, fills folder_path for every other comic, and then
     * converts file-scheme location URIs. The list of storage volumes is loaded once and used for
     * all conversions.
     */
    private void rebuildPaths(SQLiteDatabase sqLiteDatabase) {
        final Object[] argsComic = new Object[4];
        final Object[] argsFileCache = new Object[2];
        List volumes = StorageVolumeReceiver.loadVolumes(ReaderApplication.getInstance());
        Cursor cursor = null;

        try {
            cursor = sqLiteDatabase.rawQuery("select id, path from comics where path is not null", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String s = cursor.getString(1);
                    Uri uri = Uri.parse(s);
                    if ("file".equals(uri.getScheme())) {
                        // A null result means the file path could not be mapped to any known
                        // volume.
                        Uri converted = TreeDocumentFile.toMediaUri(ReaderApplication.getInstance(), uri, volumes);
                        if (converted != null) {
                            // The path is normalized as a folder when it ends in '/' or has no
                            // extension, and as a file otherwise. order_path gets the decoded URL
                            // and folder_path the parent.
                            argsComic[0] = SourceRouter.normalizeUrl(
                                    converted,
                                    s.endsWith("/") || UiUtils.getExtension(s).isEmpty(),
                                    false,
                                    false
                            );
                            argsComic[1] = UiUtils.getDecodedUrl(converted);
                            argsComic[2] = UiUtils.getParentPath(converted);
                            argsComic[3] = cursor.getString(0);
                        } else {
                            // Unconvertible file paths are cleared together with order_path and
                            // folder_path. This leaves a pathless row that saveAll or syncComics
                            // may relink by name.
                            argsComic[0] = null;
                            argsComic[1] = null;
                            argsComic[2] = null;
                            argsComic[3] = cursor.getString(0);
                        }
                        sqLiteDatabase.execSQL(
                                "update comics set path = ?, order_path = ?, folder_path = ? where id = ?",
                                argsComic
                        );
                    } else {
                        // Non-file paths keep their path and only gain the folder_path column that
                        // upgrade step 13 added.
                        argsFileCache[0] = UiUtils.getParentPath(uri);
                        argsFileCache[1] = cursor.getString(0);
                        sqLiteDatabase.execSQL(
                                "update comics set folder_path = ? where id = ?",
                                argsFileCache
                        );
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t1) {
            // An exception in the comics pass is printed, and the locations pass below still runs;
            // an exception there reaches the caller.
            t1.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        try {
            // Locations that cannot be converted keep their file URI.
            cursor = sqLiteDatabase.rawQuery("select id, uri from locations where uri like 'file://%'", null);
            Object[] argsLocation = new Object[2];
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Uri uri = Uri.parse(cursor.getString(1));
                    Uri converted = TreeDocumentFile.toMediaUri(ReaderApplication.getInstance(), uri, volumes);
                    if (converted != null) {
                        argsLocation[0] = SourceRouter.normalizeUrl(converted, true, false, false);
                        argsLocation[1] = cursor.getString(0);
                        sqLiteDatabase.execSQL("update locations set uri = ? where id = ?", argsLocation);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Takes the given database's write lock for the calling thread; the lock is reentrant, so each
     * call adds one hold on it.
     */
    static void closeReadSession(ComicDatabase database) {
        database.acquireWrite();
    }

    /**
     * Deletes the metas folder under the cache directory recursively; flushPendingChanges runs it
     * after upgrade step 20.
     */
    private void clearMetaCache() {
        UiUtils.deleteRecursively(ReaderApplication.getInstance().getCacheDir().getPath() + "/metas", true);
    }
    /**
     * Upgrade pass for the pendingLocations flag; each file in the cache comics folder is named by
     * a comic id. For a known id with a stored path, the file is copied to the location
     * MainApplication.resolveDocumentUri gives, and the row's local column records it. A failed
     * copy deletes the cached file. Files whose names are not numbers are deleted, and files with
     * no matching row or no resolved URI stay.
     */
    private void removeStaleComicFiles(SQLiteDatabase db) {
        try {
            MainApplication app = (MainApplication) ReaderApplication.getInstance();
            File cacheDir = new File(app.getCacheDir().getPath() + "/comics");
            if (!cacheDir.exists()) return;
            File[] files = cacheDir.listFiles();
            if (files == null) return;

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String name = file.getName();
                // The id is the name before the last '.', so "42.cbz" gives 42. A name with no '.'
                // makes substring throw; the outer catch takes that and ends the pass.
                name = name.substring(0, name.lastIndexOf('.'));
                long id;
                try {
                    id = Long.parseLong(name);
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery("select path from comics where id = ?", new String[]{
                                name
                        });
                        if (cursor != null && cursor.moveToFirst()) {
                            String s = cursor.getString(0);
                            // The cursor is closed before the copy so that it is not held during
                            // file work, and nulled so that the finally block does not close it
                            // twice.
                            cursor.close();
                            cursor = null;
                            Uri uri = app.resolveDocumentUri(Uri.parse(s), null);
                            if (uri != null) {
                                // A successful copy records only the path part of the target URI
                                // in local.
                                if (DocumentFileUtils.copyFile(app, file, uri)) {
                                    db.execSQL("update comics set local = ? where id = ?", new Object[]{
                                            uri.getPath(),
                                            id
                                    });
                                } else {
                                    file.delete();
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } catch (NumberFormatException e) {
                    // file name is not a comic id
                    file.delete();
                }
            }
        } catch (Throwable t1) {
            // any other failure stops the migration silently
        }
    }

    private void releaseWrite() {
        writeLock.unlock();
    }

    /**
     * Upgrade pass for the pendingComics flag. It parses the path of every comic again and
     * rewrites the name fields, order_path, folder_path and search_name with one compiled
     * statement inside a transaction.
     */
    private void updateComicMetadata(SQLiteDatabase sqLiteDatabase) {
        FileNameParser parser = FileNameParser.obtain();
        Cursor cursor = null;
        SQLiteStatement statement = null;

        try {
            // The transaction is marked successful in the finally block, so rows updated before an
            // exception are still committed.
            sqLiteDatabase.beginTransaction();
            statement = sqLiteDatabase.compileStatement(
                    "update comics set serie = ?, folder = ?, title = ?, num_start = ?, num_end = ?, num_version = ?, volume = ?, count = ?, year = ?, order_path = ?, folder_path = ?, search_name = ? where id = ?"
            );
            cursor = sqLiteDatabase.rawQuery("select id, path from comics where path is not null", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Uri uri = Uri.parse(cursor.getString(1));
                    parser.parseUri(uri);
                    // Parser fields map to columns as title to serie, folder to folder and
                    // subtitle to title, the same layout saveAll and syncComics use when they
                    // insert.
                    bindNullableString(statement, 1, parser.title);
                    bindNullableString(statement, 2, parser.folder);
                    bindNullableString(statement, 3, parser.subtitle);
                    statement.bindLong(4, parser.number);
                    statement.bindLong(5, parser.numberEnd);
                    statement.bindLong(6, parser.subNumber);
                    statement.bindLong(7, parser.volume);
                    statement.bindLong(8, parser.total);
                    statement.bindLong(9, parser.year);
                    // order_path gets the decoded URL, folder_path the parent path and search_name
                    // the file name without extension; these are the values the search and
                    // next-book queries read.
                    bindNullableString(statement, 10, UiUtils.getDecodedUrl(uri));
                    bindNullableString(statement, 11, UiUtils.getParentPath(uri));
                    bindNullableString(statement, 12, UiUtils.getFileNameWithoutExtension(uri));
                    // The id is bound as a string, and SQLite converts it when comparing it with
                    // the integer id column.
                    bindNullableString(statement, 13, cursor.getString(0));
                    statement.execute();
                } while (cursor.moveToNext());
            }
        } catch (Throwable t1) {
            t1.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (statement != null)
                statement.close();
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            parser.recycle();
        }
    }

    /**
     * Sets last_modified to NULL, so that any positive task length later counts as newer than the
     * stored one in applyTransition.
     */
    private void clearLastModified(long id) {
        SQLiteDatabase db = getWritableDatabase();
        final String stringId = Long.toString(id);
        String[] whereArgs = {stringId};
        acquireWrite();
        try {
            db.execSQL("update comics set last_modified = null where id = ?", whereArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Lists the contents of uri through queryFolder and calls release(false) on every entry. For a
     * local entry with a row, that deletes its source and schedules a delete for its id. Returns
     * false only when listing throws IOException; a null listing still returns true.
     */
    private boolean invalidateUri(Uri uri) {
        List<Comic> entries;
        try {
            // Positional flags: no sorting, mode 0, skipreading set, and fulllist set, which
            // syncComics receives as its defaultAvailable argument.
            entries = queryFolder(uri, false, 0, false, false, false, true, true, false, false, null);
        } catch (IOException e) {
            return false;
        }
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                // Group entries returned here delete their own source in turn, so releasing a
                // series or folder group walks through its members.
                entries.get(i).release(false);
            }
        }

        return true;
    }

    /**
     * SearchQuery type 2 lands here: the series groups whose name contains s.
     */
    static List listByPath(ComicDatabase database, String s) {
        return database.listSeries(s);
    }

    /**
     * Finds the comic immediately after (forward) or before the given one in order_path order,
     * across all browsable locations. order_path holds decoded URLs, so the given URI is converted
     * the same way and compared as text. Only the first row is returned.
     */
    private CacheEntry findAdjacentByOrder(Uri uri, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.order_path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.order_path ");
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? ");
        // Uri.decode is applied on top of the decoded URL before the comparison.
        list.add(Uri.decode(UiUtils.getDecodedUrl(uri)));
        if (forward)
            stringbuilder.append("order by c.order_path ");
        else
            stringbuilder.append("order by c.order_path desc ");
        // Together with the sort direction, limit 1 picks the nearest neighbor on the chosen side.
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Deletes the cached cover and meta files for a comic id; the parameter is that id. Missing
     * files are skipped.
     */
    private static void deleteCachedFiles(long uri) {
        final String string = ReaderApplication.getInstance().getCacheDir().getPath();
        File file = new File(string + "/covers/cover-" + Long.toString(uri) + ".webp");
        if (file.exists())
            file.delete();
        file = new File(string + "/metas/meta-" + Long.toString(uri) + ".bin");
        if (file.exists())
            file.delete();
    }

    /**
     * Same as findAdjacentByOrder, but limited to comics whose folder_path equals s, so the search
     * never leaves the current folder.
     */
    private CacheEntry findAdjacentInFolderByUri(Uri uri, boolean forward, String s) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.order_path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and folder_path = ? and c.order_path ");
        list.add(s);
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? ");
        list.add(Uri.decode(UiUtils.getDecodedUrl(uri)));
        if (forward)
            stringbuilder.append("order by c.order_path ");
        else
            stringbuilder.append("order by c.order_path desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Finds the nearest comic of the same series in a later year (forward) or an earlier positive
     * year (backward). Forward sorts by year, volume, num_start and num_version ascending, and
     * backward by the same keys descending with num_end, so the closest issue in the nearest year
     * comes first. A null series makes queryComic return null without querying.
     */
    private CacheEntry findAdjacentByYear(FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and c.year ");
        // Backward also excludes years of 0 or below, so comics without a positive year are never
        // picked when going back.
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? and c.year > 0 ");
        list.add(parser.title);
        list.add(Integer.toString(parser.year));
        if (forward)
            stringbuilder.append("order by c.year, c.volume, c.num_start, c.num_version ");
        else
            stringbuilder.append("order by c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * The year-based neighbor, restricted to comics whose folder_path equals s2.
     */
    private CacheEntry findAdjacentInFolderByYear(String s2, FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        final ArrayList<String> list = new ArrayList<>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and folder_path == ? and c.serie == ? and c.year ");
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? and c.year > 0 ");
        list.add(s2);
        list.add(parser.title);
        list.add(Integer.toString(parser.year));
        if (forward)
            stringbuilder.append("order by c.year, c.volume, c.num_start, c.num_version ");
        else
            stringbuilder.append("order by c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Three-way comparison of two ints, giving the same results as Integer.compare.
     */
    private static int compareInts(int a, int b) {
        if (a < b)
            return -1;
        if (a == b)
            return 0;
        return 1;
    }

    /**
     * Forwards to queryGroups for the FolderEntry and FavoritesQuery classes.
     */
    static List findMatching(ComicDatabase database, List list, String s, String s1, String s2, int i, boolean b) {
        return database.queryGroups(list, s, s1, s2, i, b);
    }

    /**
     * Finds the next or previous issue of the same series that shares the year or the folder s2.
     * Forward takes a higher num_end in the same volume, the same num_end with a higher
     * num_version, or any higher volume, ordered by volume, num_start and num_version. For
     * example, from #3-4 in volume 1, #5 is chosen before #6 and before anything in volume 2.
     */
    private CacheEntry findAdjacentBySerieAndYear(String s2, FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and (c.year == ? or c.folder_path == ?) ");
        list.add(parser.title);
        list.add(Integer.toString(parser.year));
        list.add(s2);
        if (forward) {
            stringbuilder
                    .append("and ((c.num_end > ? and c.volume = ?) or (c.num_end = ? and c.num_version > ? and volume = ?) or c.volume > ?) order by c.volume, c.num_start, c.num_version ");
            list.add(Integer.toString(parser.numberEnd));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.numberEnd));
            list.add(Integer.toString(parser.subNumber));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.volume));
        } else {
            stringbuilder
                    .append("and ((c.num_end < ? and c.volume = ?) or (c.num_end = ? and c.num_version < ? and volume = ?) or c.volume < ?) order by c.volume desc, c.num_end desc, c.num_version desc ");
            // Backward compares against the start of the current range instead of its end. So from
            // #3-4, any issue ending below 3 qualifies, with the highest num_end returned first.
            list.add(Integer.toString(parser.number));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.number));
            list.add(Integer.toString(parser.subNumber));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.volume));
        }
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Next or previous issue of the same series inside folder s2, using the same issue and volume
     * rules as findAdjacentBySerieAndYear.
     */
    private CacheEntry findAdjacentByFolderAndSerie(String s2, FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.folder_path == ? and c.serie == ? ");
        list.add(s2);
        list.add(parser.title);
        // A known year also admits rows with year -1, so issues without a year stay reachable; an
        // unknown year adds no year condition.
        if (parser.year > 0) {
            stringbuilder.append("and c.year in (-1, ?) ");
            list.add(Integer.toString(parser.year));
        }
        if (forward) {
            stringbuilder
                    .append("and ((c.num_end > ? and c.volume = ?) or (c.num_end = ? and c.num_version > ? and volume = ?) or c.volume > ?) order by c.volume, c.num_start, c.num_version ");
            list.add(Integer.toString(parser.numberEnd));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.numberEnd));
            list.add(Integer.toString(parser.subNumber));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.volume));
        } else {
            stringbuilder
                    .append("and ((c.num_end < ? and c.volume = ?) or (c.num_end = ? and c.num_version < ? and volume = ?) or c.volume < ?) order by c.volume desc, c.num_end desc, c.num_version desc ");
            list.add(Integer.toString(parser.number));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.number));
            list.add(Integer.toString(parser.subNumber));
            list.add(Integer.toString(parser.volume));
            list.add(Integer.toString(parser.volume));
        }
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Blocks while another thread holds the write lock; a thread that already holds the write lock
     * gets the read lock at once.
     */
    private void acquireRead() {
        readLock.lock();
    }

    /**
     * Jumps to the neighboring series by the text order of serie. Forward returns the first issue
     * of the next series and backward the last issue of the previous one, because the secondary
     * keys are sorted descending too.
     */
    private CacheEntry findAdjacentBySerie(FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie ");
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? ");
        list.add(parser.title);
        if (forward)
            stringbuilder.append("order by c.serie, c.year, c.volume, c.num_start, c.num_version ");
        else
            stringbuilder.append("order by c.serie desc, c.year desc, c.volume desc, c.num_end desc, c.num_version desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * The neighboring-series jump, limited to comics whose folder_path equals s2.
     */
    private CacheEntry findAdjacentInFolderBySerie(String s2, FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.folder_path == ? and c.serie ");
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? ");
        list.add(s2);
        list.add(parser.title);
        if (forward)
            stringbuilder.append("order by c.serie, c.volume, c.num_start, c.num_version ");
        else
            stringbuilder.append("order by c.serie desc, c.volume desc, c.num_end desc, c.num_version desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Creates an index named table_field_index. IF NOT EXISTS makes a repeated call for the same
     * pair do nothing, as happens in upgrade steps 5 and 21. onCreate passes unique only for path,
     * so two rows can never share one path.
     */
    private void createIndex(SQLiteDatabase db, final String tableName, final String fieldName, boolean unique) {
        db.execSQL(String.format(
                Locale.US,
                unique ? "CREATE UNIQUE INDEX IF NOT EXISTS %1$s_%2$s_index on %1$s(%2$s);"
                        :
                        "CREATE INDEX IF NOT EXISTS %1$s_%2$s_index on %1$s(%2$s);",
                tableName,
                fieldName
        ));
    }

    /**
     * Column names used by syncComics and getComicId; the other queries spell the same names
     * inline.
     */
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

    // Looks up each entry in the comics table, first by path and then by its parsed name fields,
    // and inserts the entries that are not found.
    private void syncComics(List<com.galdenor.cdisplay.database.StorageProvider> items, List<Comic> results, boolean useNetwork, boolean excludeHidden, boolean strict, boolean includeStats, boolean defaultAvailable) {
        // Folder providers without a row, collected for refreshStats when includeStats is set.
        final List<Comic> deferred = new ArrayList<>();
        // Cursor indices: 0 id, 1 last_page, 2 page_count, 3 serie, 4 title, 5 num_start, 6
        // num_end, 7 num_version, 8 volume, 9 count, 10 year, 11 status, 12 favorite, 13 local, 14
        // last_modified, 15 direction.
        final String[] projection = {
                COLUMN_ID, COLUMN_LAST_PAGE, COLUMN_PAGE_COUNT, COLUMN_SERIE, COLUMN_TITLE,
                COLUMN_NUMBER_START, COLUMN_NUMBER_END, COLUMN_NUMBER_VERSION, COLUMN_VOLUME,
                COLUMN_NUMBER_COUNT, COLUMN_YEAR, COLUMN_STATUS, COLUMN_FAVORITE,
                "local", COLUMN_LAST_MODIFIED, COLUMN_DIRECTION
        };

        // The write lock is held for the whole batch and its transaction. The nested acquireRead
        // and acquireWrite calls below are allowed because this thread already owns the write
        // lock.
        acquireWrite();
        SQLiteDatabase database = getWritableDatabase();
        // The path lookup cursor is kept and requeried for each entry.
        Cursor cursor = null;

        // One transaction covers every insert and update of the batch. It is marked successful in
        // the finally block, so work done before an exception is kept.
        database.beginTransaction();
        try {
            int itemCount = items.size();
            for (int index = 0; index < itemCount; index++) {
                com.galdenor.cdisplay.database.StorageProvider provider = items.get(index);
                Comic comic = entryPool.poll();
                if (comic == null) {
                    comic = new Comic();
                }

                // Entries of this type skip the database entirely: fields are copied from the
                // provider and the entry is added to results. When count is nonzero and
                // sortOrder + version is positive, category is that sum minus one. For example, 2
                // + 3 gives locType 1 and category 4. A sum of zero or less sets locType 0 and
                // leaves category untouched.
                if (provider instanceof FolderEntry) {
                    FolderEntry group = (FolderEntry) provider;
                    comic.source = provider;
                    comic.id = group.oldestTime;
                    comic.title = group.getUri2().getLastPathSegment();
                    comic.status = group.pageCount;
                    if (group.count == 0) {
                        comic.locType = 2;
                        comic.category = -1;
                    } else {
                        int folderStatus = group.sortOrder + group.version;
                        if (folderStatus > 0) {
                            comic.locType = 1;
                            comic.category = folderStatus - 1;
                        } else {
                            comic.locType = 0;
                        }
                    }
                    comic.favorite = group.sortOrder;
                    comic.ordering = group.count;
                    comic.pageCount = group.version;
                    comic.lastPage = group.level;
                    comic.folder = group.index;
                    comic.available = group.hasCover;
                    comic.selected = group.hasSubfolders;
                    results.add(comic);
                    continue;
                }

                // The key stored in the unique path column; saveAll, getComicId and getLength use
                // the same normalization.
                String normalizedPath = SourceRouter.normalizeUrl(provider.getUri2(), false, true, false);
                acquireRead();
                try {
                    // The first lookup creates the cursor; later items re-run it with a new
                    // argument instead of compiling a new query.
                    if (cursor == null) {
                        cursor = getReadableDatabase().query(TABLE_NAME, projection, "path = ?", new String[]{normalizedPath}, null, null, null);
                    } else {
                        SQLiteCursor pathCursor = (SQLiteCursor) cursor;
                        pathCursor.setSelectionArguments(new String[]{normalizedPath});
                        pathCursor.requery();
                    }

                    // path is unique, so at most one row can match.
                    if (cursor != null && cursor.moveToFirst()) {
                        comic.id = cursor.getInt(0);
                        // Row fields land in Comic fields by position: last_page in category (-1
                        // when NULL), page_count in status (-1 when NULL), serie in title, title
                        // in subtitle, status in locType, and favorite in lastPage.
                        // applyTransition is then called with these fields in the matching order.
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
                        comic.localUri = DocumentFileUtils.parseUri(cursor.getString(13));
                        if (!cursor.isNull(14)) {
                            // last_modified holds Unix seconds written by strftime('%s'); it is
                            // scaled to milliseconds so it can be compared with task lengths. A
                            // NULL leaves length unchanged.
                            comic.length = cursor.getLong(14) * 1000L;
                        }
                        // A direction of 2 or 4 marks the comic available, any other positive
                        // direction unavailable, and 0 or less falls back to defaultAvailable.
                        // queryComicItem applies the same test to decide right-to-left reading.
                        int direction = cursor.getInt(15);
                        comic.available = (direction > 0) ? (direction == 2 || direction == 4) : defaultAvailable;
                    }
                } finally {
                    // An SQLiteCursor stays open so the next item can re-run it. Any other cursor
                    // type is closed and dropped, so the next item queries anew.
                    if (cursor != null && !(cursor instanceof SQLiteCursor)) {
                        cursor.close();
                        cursor = null;
                    }
                    releaseRead();
                }

                // Found by path: task progress is applied and the comic is listed without touching
                // its name fields.
                if (comic.id > 0L) {
                    applyTransition(provider, comic, comic.id, comic.locType, comic.length, comic.category, comic.status);
                    results.add(comic);
                    continue;
                }

                // A folder provider gets no row when excludeHidden is false, or when the provider
                // reports itself unavailable for the useNetwork and strict arguments; its id of 0
                // makes Comic.isDirectory true. Otherwise a folder is matched or inserted like a
                // file.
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
                    parser.parseUri(provider.getUri2());

                    List<String> whereClauses = new ArrayList<>();
                    List<String> whereArgs = new ArrayList<>();
                    // Only rows without a path are candidates, such as rows whose path
                    // clearComicPaths or applySortOrder emptied. A file moved to a new path with
                    // the same parsed name therefore keeps its reading state.
                    whereClauses.add("path is null");

                    // An empty or missing series or subtitle is matched against NULL.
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

                    // A known number must match start, end and version exactly; without one, only
                    // rows with num_start -1 match.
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

                    // Volume and year always add a clause, and values of 0 or less are searched as
                    // -1.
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

                    // Example: title "X", no subtitle, number 3 with end 3 and version -1, no
                    // volume and year 1999 give "path is null and serie = ? and title is null and
                    // num_start = ? and num_end = ? and num_version = ? and volume = ? and year =
                    // ?" with the arguments X, 3, 3, -1, -1, 1999.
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
                        // Unlike the path cursor, this query changes shape with the parsed fields,
                        // so it is built and closed again for every item.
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
                            comic.localUri = DocumentFileUtils.parseUri(match.getString(13));
                            if (!match.isNull(14)) {
                                comic.length = match.getLong(14) * 1000L;
                            }
                            int direction = match.getInt(15);
                            comic.available = (direction > 0) ? (direction == 2 || direction == 4) : defaultAvailable;
                        }
                    } finally {
                        if (match != null) {
                            match.close();
                        }
                        releaseRead();
                    }

                    // A pathless match is relinked: its path, order_path, folder_path and
                    // search_name are rewritten for the new location, loc_type gets the provider
                    // kind and folder the parsed folder. Reading status stays as stored.
                    if (comic.id > 0L) {
                        String[] updateArgs = {
                                normalizedPath,
                                UiUtils.getDecodedUrl(provider.getUri2()),
                                UiUtils.getParentPath(provider.getUri2()),
                                UiUtils.getFileNameWithoutExtension(provider.getUri2()),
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

                    // With no match at all, a new row is inserted with status 0 and favorite 0.
                    // The Comic mirrors these as locType 0 and lastPage 0, following the
                    // row-to-field mapping above.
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
                    // category comes from getCategory: 0 for folders, 1 for archives, 3 for PDF
                    // and 2 for anything else.
                    values.put(COLUMN_CATEGORY, getCategory(provider.getExtension(), provider.isFolder()));
                    values.put(COLUMN_STATUS, 0);
                    comic.locType = 0;
                    values.put(COLUMN_FAVORITE, 0);
                    comic.lastPage = 0;
                    values.put(COLUMN_LOC_TYPE, provider.getKind());
                    // length stores the provider's size and date its modification time, so the
                    // queries that sum length total file sizes.
                    values.put(COLUMN_LENGTH, provider.getSize2());
                    values.put(COLUMN_DATE, provider.getModified());
                    values.put(COLUMN_ORDER_PATH, UiUtils.getDecodedUrl(provider.getUri2()));
                    values.put(COLUMN_FOLDER_PATH, UiUtils.getParentPath(provider.getUri2()));
                    values.put(COLUMN_SEARCH_NAME, UiUtils.getFileNameWithoutExtension(provider.getUri2()));
                    values.put(COLUMN_FOLDER, parser.folder);

                    acquireWrite();
                    try {
                        // SQLiteDatabase.insert returns -1 on failure. That leaves comic.id
                        // negative, so no task state is applied below, but the comic is still
                        // listed.
                        comic.id = getWritableDatabase().insert(TABLE_NAME, null, values);
                    } finally {
                        releaseWrite();
                    }
                } finally {
                    parser.recycle();
                }

                // A fresh row has no progress, so applyTransition gets status 0, length 0 and last
                // page -1. For example, an active task reporting status 1, page 7 and length 1000
                // then writes last_page 7 and status 1.
                if (comic.id > 0L) {
                    applyTransition(provider, comic, comic.id, 0, 0L, -1, comic.status);
                }
                // Every provider that reaches this point is added to results, whether or not the
                // insert succeeded.
                results.add(comic);
            }
            // Statistics for unmatched folders are computed inside the same write lock;
            // refreshStats takes the read lock, which the write holder may take.
            refreshStats(deferred, false);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                // The cursor is closed first, then the transaction ends, and the write lock is
                // released only after that.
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

        // The switch compares the string returned by UiUtils.getExtension exactly against these
        // names.
        switch (UiUtils.getExtension(extension)) {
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

    /**
     * Package-level access to compareNullable, also used by the comparators in
     * queryFolderFallback.
     */
    static int compareNames(String left, String right) {
        return compareNullable(left, right);
    }

    /**
     * Returns the id of the row whose path equals the normalized URI, or 0 when there is none.
     */
    private long getComicId(Uri uri) {
        String normalizedPath = SourceRouter.normalizeUrl(uri, false, true, false);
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

    /**
     * Package-level entries used by ReadingListSource, ItemQuery and CollectionQuery.
     */
    static List loadContinuing(ComicDatabase database) {
        return database.queryContinuing();
    }

    static List loadUnread(ComicDatabase database) {
        return database.queryUnread();
    }

    static List loadCompleted(ComicDatabase database) {
        return database.queryCompleted();
    }

    /**
     * Status values shared by the status column and ComicTask.getStatus: queryUnread selects 0,
     * queryContinuing needs a value above 0, and queryCompleted selects 2.
     */
    private static final int TASK_NOT_SPECIFIED = 0;
    private static final int TASK_INCOMPLETE = 1;
    private static final int TASK_COMPLETED = 2;

    /**
     * Reconciles an active ComicTask with the stored row. previousStatus, previousLength,
     * previousPage and previousCount are the row's status, last_modified in milliseconds,
     * last_page (-1 when NULL) and page_count. Every write needs the task's length to exceed
     * previousLength; otherwise the task's handleError is called. When existing is non-null, its
     * fields are updated with the Comic mapping syncComics uses; saveAll and applyItem pass null
     * and update only the row.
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

                // Example: a stored status 2 with last_page 5 is handled as status 1 here, so a
                // task reporting page 9 moves last_page to 9, while setLastPageAndStatus keeps
                // status 2.
                switch (previousStatus) {
                    case TASK_NOT_SPECIFIED -> {
                        switch (status) {
                            case TASK_INCOMPLETE -> {
                                // Unread to in progress: records the page and the page count.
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
                            // Unread to completed: setComicStatus also clears last_page and stamps
                            // last_modified.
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
                                // In progress back to unread: setComicStatus clears last_page as
                                // well.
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
                                // A report of the same page writes nothing and raises no error.
                                if (previousPage != task.getPage()) {
                                    if (length > previousLength) {
                                        setLastPageAndStatus(id, task.getPage());
                                        setComicPageCount(id, task.getCount());
                                        if (existing != null) {
                                            existing.category = task.getPage();
                                            // The cached page count is replaced only by a positive
                                            // value, matching the guard in setComicPageCount.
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
                    // Completed without a last page. Only a move back to unread or to in progress
                    // is handled; a completed report writes nothing.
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
                                    // setLastPageAndStatus keeps status 2 because it stores max(1,
                                    // status), and existing.locType is left as it was. The next
                                    // pass then treats the row as in progress through the rule
                                    // above the switch.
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
     * Returns the single helper, creating it on the first call with that call's context.
     */
    public static ComicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ComicDatabase(context);
        }
        return instance;
    }

    /**
     * Like compareNullable, but compares through FileNameParser.compare with pattern; queryFolder
     * sets pattern to the article pattern when articles are to be ignored and to null otherwise.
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

    /**
     * Package-level entry for FolderEntry.delete and SearchQuery.delete.
     */
    static boolean checkUri(ComicDatabase db, Uri uri) {
        return db.invalidateUri(uri);
    }

    /**
     * Package-level entries behind DownloadListSource and SearchQuery types 0 and 1.
     */
    static List loadAll(ComicDatabase db) {
        return db.queryLocal();
    }

    static List loadByFolder(ComicDatabase db, String folder) {
        return db.listFolders(folder);
    }

    static List loadByName(ComicDatabase db, String name) {
        return db.searchComics(name);
    }

    /**
     * Any null argument returns null without touching the database. Only the first row is read:
     * column 0 is the id, 1 the comic URI, and 2 the nullable URI of its local copy.
     */
    private CacheEntry queryComic(String sql, ArrayList argList) {
        SQLiteDatabase db;
        Cursor cursor = null;
        String[] args = new String[argList.size()];
        for (int i = 0; i < argList.size(); i++) {
            args[i] = (String) argList.get(i);
            // A null argument, such as an unparsed series title, ends the lookup before any lock
            // is taken.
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
                    // A NULL local column gives a null local URI.
                    Uri localUri = cursor.isNull(2) ? null : DocumentFileUtils.parseUri(cursor.getString(2));
                    Uri comicUri = Uri.parse(cursor.getString(1));
                    // The flag is false here; callers that need a reading direction use
                    // queryComicItem.
                    return new CacheEntry(cursor.getLong(0), false, comicUri, localUri);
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
     * Deletes the cached files of each entry, then nulls path, order_path and folder_path for all
     * of them in one transaction. The rows keep status, page and bookmarks, so saveAll or
     * syncComics can relink them by name later. loadComics may delete them when their status is 1
     * or less and they have no bookmarks. An empty list does nothing.
     */
    private void clearComicPaths(List list) {
        if (list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                CacheEntry entry = (CacheEntry) iterator.next();
                // Cache files are removed before the write lock is taken, which keeps the file
                // work outside the lock.
                deleteCachedFiles(entry.id);
            }
            acquireWrite();
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                // The statement is compiled once and rebound for each id; try-with-resources
                // closes it before the transaction ends.
                try (SQLiteStatement statement = db.compileStatement("update comics set path = null, order_path = null, folder_path = null where id = ?")) {
                    iterator = list.iterator();
                    while (iterator.hasNext()) {
                        CacheEntry entry = (CacheEntry) iterator.next();
                        statement.bindLong(1, entry.id);
                        statement.execute();
                    }
                } finally {
                    // Marked successful in the finally block, so ids processed before an exception
                    // stay cleared.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } finally {
                releaseWrite();
            }
        }
    }

    /**
     * Registers one provider through saveAll and returns its row id. Returns 0 when saveAll
     * returns no id, for example when the insert failed.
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
     * Inserts a location row built from parts: normalizedUrl is used as the scheme, host and port
     * form the authority, path is the path, and folder becomes the encoded query. rawPath becomes
     * the name and sourceType the flags. The returned Location carries the new id.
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
     * Makes sure each provider has a comics row and returns the ids, without building Comic
     * objects. Each item is first looked up by path; a hit refreshes date and length when needed
     * and applies task progress. A miss tries a pathless row with the same parsed name and relinks
     * it; otherwise the row is queued in a BatchInserter. Found and relinked ids are appended at
     * once and inserted ids when the batch flushes, so the returned order can differ from the
     * input order.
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
        // Indices: 0 id, 1 date, 2 length, 3 status, 4 last_page, 5 last_modified, 6 page_count;
        // the same list serves both lookups.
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
                // Same normalization as syncComics, so both methods agree on a file's path key.
                String normalized = SourceRouter.normalizeUrl(item.getUri2(), false, true, false);

                checkParams[0] = normalized;
                lastModified = 0;
                // The defaults describe a file with no progress: status 0, page -1, page count -1
                // and no last_modified. storedLength starts as the provider's size and is compared
                // with the stored length.
                storedLength = item.getSize2();
                status = 0;
                previousCount = -1;
                page = -1;
                id = 0;
                boolean update = false;

                acquireRead();
                try {
                    // The path cursor is created once and re-run with the new argument for each
                    // later item.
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
                                // last_modified seconds are scaled to milliseconds for
                                // applyTransition.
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

                // The update runs after the read lock is released. For example, a stored length of
                // 1000 and a current size of 1200 rewrite date and length.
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

                // existing is null, so only the row changes.
                if (id > 0) {
                    applyTransition(item, null, id, status, lastModified, page, previousCount);
                    ids.add(id);
                } else {
                    // The parsed-name lookup builds the same clauses as syncComics.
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

                        // The find cursor can be re-run only while the WHERE text is identical. An
                        // item with a different set of known fields, such as one with a number
                        // after one without, closes it and prepares a new query.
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
                        // Relinking writes the same columns as in syncComics.
                        if (id > 0) {
                            String[] insertParams = new String[7];
                            insertParams[0] = normalized;
                            insertParams[1] = UiUtils.getDecodedUrl(item.getUri2());
                            insertParams[2] = UiUtils.getParentPath(item.getUri2());
                            insertParams[3] = UiUtils.getFileNameWithoutExtension(item.getUri2());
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
                            // Created on the first insert; it appends the new ids to the same list
                            // as the found ones.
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

                            // The column order must match the INSERT column list in
                            // BatchInserter.flush: path, serie, title, num_start, num_end,
                            // num_version, volume, count, year, category, status, last_page,
                            // page_count, favorite, loc_type, length, date, order_path,
                            // folder_path, search_name, folder.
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
                            // An active task supplies the initial status and page count. last_page
                            // is set only for an incomplete report, so a completed row starts
                            // without a page. A status outside 0 to 2 leaves last_page unset,
                            // which binds as NULL.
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
                            // New rows start as non-favorites.
                            statement.putInteger(13, 0);
                            statement.putInteger(14, item.getKind());
                            statement.putLong(15, item.getSize2());
                            statement.putLong(16, item.getModified());
                            statement.putObject(17, UiUtils.getDecodedUrl(item.getUri2()));
                            statement.putObject(18, UiUtils.getParentPath(item.getUri2()));
                            statement.putObject(19, UiUtils.getFileNameWithoutExtension(item.getUri2()));
                            statement.putObject(20, fnp.folder);
                            statement.endRow();
                        }
                    } finally {
                        fnp.recycle();
                    }
                }
            }
        } finally {
            // The cursors are closed first. Closing the inserter flushes any queued rows, so their
            // ids are in the list before it is returned.
            if (check != null) {
                check.close();
            }
            if (find != null) {
                find.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
        return ids;
    }

    /**
     * Adds one locations row per comic, named by title when it is non-empty and by the comic's
     * title otherwise, with type as flags. Cloud URIs borrow user and password from the location
     * that already covers them and are skipped when none does; other URIs take their credentials
     * from their user info. The write lock is held throughout, and findLocation's nested read lock
     * is allowed for the write holder.
     */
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
                        continue;
                    }
                    user = location.user;
                    password = location.password;
                }
                else {
                    String userInfo = rawUri.getUserInfo();
                    if (userInfo != null) {
                        // The user ends at the first colon. For example, "u:p:q" gives user "u"
                        // and password "p:q".
                        String[] parts = userInfo.split(":", 2);
                        if (parts.length > 0) {
                            user = parts[0];
                            if (parts.length > 1) {
                                password = parts[1];
                            }
                        }
                        // The authority is rebuilt from the host alone, so the credentials are not
                        // stored in the URI; this also drops any port that was present.
                        rawUri = rawUri.buildUpon().authority(rawUri.getHost()).build();
                    }
                }
                String location = title != null && !title.isEmpty() ? title : comic.getTitle();
                Location row = insertLocation(db, location, type, user, password, rawUri);
                // Rows whose flag bit 4 is clear are passed to ReaderApplication.sendEntry.
                if (row.isWritable()) {
                    ReaderApplication.getInstance().sendEntry(row);
                }
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * Removes empty subfolders of the configured download folder; a null context or an unset
     * download folder does nothing.
     */
    public void refreshFromSettings(Context context) {
        if (context != null) {
            Uri root = AppSettings.getDownloadFolder(context);
            if (root != null) {
                pruneEmptyFolders(context, root);
            }
        }
    }

    /**
     * Returns the locations table as Location objects in ordering order; true limits it to rows
     * with flag bit 1 set.
     */
    public List listComics(boolean requeryDialog) {
        List list = new ArrayList<>();
        loadLocations(requeryDialog, list);
        return list;
    }

    /**
     * Walks a folder tree depth-first. path is a stack of providers whose top is the one listed.
     * Files are put in remainingPath under their normalized path, while folders are pushed, walked
     * recursively and popped again. Returns false as soon as any listing throws IOException or
     * returns null, and true when the whole tree was listed.
     */
    public boolean collectChildren(Context context, Stack path, boolean recursive, boolean archiveFormat, boolean libraryCategory, Object selectedPath, HashMap remainingPath) {
        List list;

        try {
            list = ((StorageProvider) path.peek()).listChildren(context, recursive, archiveFormat, false, libraryCategory, selectedPath);
        } catch (IOException e) {
            return false;
        }
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                StorageProvider child = (StorageProvider) list.get(i);
                if (!child.isFolder()) {
                    // A file met twice under the same key keeps the last provider seen.
                    remainingPath.put(SourceRouter.normalizeUrl(child.getUri2(), false, true, false), child);
                } else {
                    // Skip folders already on the path to avoid cycles
                    boolean existingFolder = false;
                    // Checks every ancestor except the top, which is the folder being listed. For
                    // a stack [root, A], a child equal to root is skipped, so a link back up
                    // cannot loop.
                    for (int j = 0; j < path.size() - 1; j++) {
                        if (child.equals(path.get(j))) {
                            existingFolder = true;
                            break;
                        }
                    }
                    if (!existingFolder) {
                        path.push(child);
                        boolean collected;
                        try {
                            collected = collectChildren(context, path, recursive, archiveFormat, libraryCategory, selectedPath, remainingPath);
                        } finally {
                            // Popping in finally keeps the stack balanced even when a listing
                            // throws.
                            path.pop();
                        }
                        if (!collected) {
                            return false;
                        }
                    }
                }
            }
        }
        return list != null;
    }

    /**
     * Carries out the work onUpgrade recorded, in this order: metadata reparse, cached comic
     * files, path rewrite, history clearing, location URIs, meta cache. Each flag is cleared only
     * after its step returns, so a step that throws stays pending and runs again on the next call.
     */
    public void flushPendingChanges() {
        if (pendingComics) {
            acquireWrite();
            try {
                updateComicMetadata(getWritableDatabase());
                pendingComics = false;
            } finally {
                releaseWrite();
            }
        }

        if (pendingLocations) {
            acquireRead();
            try {
                removeStaleComicFiles(getReadableDatabase());
                pendingLocations = false;
            } finally {
                releaseRead();
            }
        }

        if (changed) {
            SQLiteDatabase database = getWritableDatabase();
            rebuildPaths(database);
            changed = false;
        }

        if (pendingSettings) {
            AppSettings.clearHistory(ReaderApplication.getInstance());
            pendingSettings = false;
        }

        if (closed2) {
            fixLocationUris();
            closed2 = false;
        }

        if (closed) {
            clearMetaCache();
            closed = false;
        }
    }

    /**
     * getReadableDatabase opens the database first, which runs onCreate or onUpgrade when needed,
     * so the flags are set before they are read.
     */
    public boolean hasPendingChanges() {
        getReadableDatabase();
        return pendingComics || pendingLocations || pendingSettings || changed || closed2 || closed;
    }

    public class ReadingSettings {
        public int pageCount = 0;
        public int direction = 0;
        public int crop = 0;
        public int color = 0;
        public SparseBooleanArray bookmarks = null;
    }

    /**
     * Appends every location, or only those with flag bit 1 set, in ascending ordering order. uri
     * is the query-less form used for matching, and fullUri the complete normalized URI.
     */
    public void loadLocations(boolean enabledOnly, List<Location> locations) {
        Cursor cursor = null;
        Location location;
        String[] columns = new String[]{
                "id",
                "name",
                "flags",
                "user",
                "password",
                "uri",
                "full_uri"
        };
        String selection = enabledOnly ? "(flags & 1)" : null;
        acquireRead();
        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query("locations", columns, selection, null, null, null, "ordering ASC");
            if (cursor != null && cursor.moveToFirst()) {
                for (; ; ) {
                    location = new Location();
                    location.id = cursor.getInt(0);
                    location.name = cursor.getString(1);
                    location.flags = cursor.getInt(2);
                    location.user = cursor.getString(3);
                    location.password = cursor.getString(4);
                    location.uri = Uri.parse(cursor.getString(5));
                    location.fullUri = Uri.parse(cursor.getString(6));
                    locations.add(location);
                    if (!cursor.moveToNext())
                        break;
                }
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
    }

    /**
     * For a local URI, returns it with the credentials of the first location that has a non-empty
     * user, the same scheme and authority, and a path that is a prefix of the URI's path. Any
     * other URI, or one that no location covers, is returned unchanged.
     */
    public Uri resolveLocationUri(Uri fileUri, List<Location> locations) {
        if (SourceRouter.isLocal(fileUri)) {
            for (int i = 0; i < locations.size(); i++) {
                Location location = locations.get(i);
                if (location.user != null) {
                    String user = location.user;
                    if (!user.isEmpty() && fileUri.getScheme().equals(location.uri.getScheme()) && fileUri.getAuthority().equals(location.uri.getAuthority()) && fileUri.getPath().startsWith(location.uri.getPath())) {
                        return Location.applyAuthority(location, fileUri);
                    }
                }
            }
        }
        return fileUri;
    }

    /**
     * Lists the immediate subfolders of fileUri that the app can reach through persisted tree
     * permissions. Each permission on the same authority that lies deeper than fileUri and starts
     * with all of its segments contributes its next segment name, and the set drops duplicates.
     * Each name becomes a Comic with id 0 over a TreeDocumentFile; the entries then get folder
     * statistics and are optionally sorted.
     */
    public List<BrowsableItem> queryFolderFallback(Uri fileUri, boolean sorted, int sortMode, boolean showAll) {
        List<UriPermission> permissions = ReaderApplication.getInstance().getContentResolver().getPersistedUriPermissions();
        List<BrowsableItem> entries = new ArrayList<>();
        Set<String> nameSet = new HashSet<String>();
        List<String> segments = fileUri.getPathSegments();
        for (int i = 0; i < permissions.size(); i++) {
            UriPermission permission = permissions.get(i);
            Uri permissionUri = permission.getUri();
            // Permission URIs are compared in the media form so that their segments line up with
            // fileUri.
            permissionUri = TreeDocumentFile.documentToMediaUri(permissionUri, true);
            String authority = permissionUri.getAuthority();
            if (authority != null && authority.equals(fileUri.getAuthority())) {
                List<String> permissionSegments = permissionUri.getPathSegments();
                // Example: fileUri segments [tree, A] and permission segments [tree, A, B, C] give
                // the name B; a permission whose first segments differ is skipped.
                if (segments.size() < permissionSegments.size()) {
                    int segmentIndex = 0;
                    while (segmentIndex < segments.size() && segments.get(segmentIndex).equals(permissionSegments.get(segmentIndex))) {
                        segmentIndex++;
                    }
                    if (segmentIndex != segments.size()) {
                        continue;
                    }
                    String name = permissionSegments.get(segmentIndex);
                    // Names starting with '.' are included only with showAll.
                    if (name != null && (showAll || !name.startsWith("."))) {
                        nameSet.add(name);
                    }
                }
            }
        }
        for (String name : nameSet) {
            Comic entry = entryPool.poll();
            if (entry == null) {
                entry = new Comic();
            }
            entry.source = new TreeDocumentFile(fileUri.buildUpon().appendPath(name).appendPath("").build());
            // id 0 makes each of these entries a directory for Comic.isDirectory.
            entry.id = 0;
            entries.add(entry);
        }
        // folder is false here, so the nested-statistics setting chooses between exact and subtree
        // counts.
        refreshStats(entries, false);
        // modes 1, 3 and 5 sort descending, 0, 2 and 4 ascending; mode 8 and the others keep the order
        if (sorted && sortMode != 8 && entries.size() > 1) {
            switch (sortMode) {
                case 1:
                case 3:
                case 5:
                    Collections.sort(entries, new Comparator<BrowsableItem>() {
                        public int compareComics(Comic comic1, Comic comic2) {
                            return compareNames(comic2.source.getExtension(), comic1.source.getExtension());
                        }

                        @Override
                        public int compare(BrowsableItem obj1, BrowsableItem obj2) {
                            return compareComics((Comic) obj1, (Comic) obj2);
                        }
                    });
                    break;
                case 0:
                case 2:
                case 4:
                    Collections.sort(entries, new Comparator<BrowsableItem>() {
                        public int compareComics(Comic comic1, Comic comic2) {
                            return compareNames(comic1.source.getExtension(), comic2.source.getExtension());
                        }

                        @Override
                        public int compare(BrowsableItem obj1, BrowsableItem obj2) {
                            return compareComics((Comic) obj1, (Comic) obj2);
                        }
                    });
                    break;
            }
        }
        return entries;
    }

    /**
     * Inserts a location and returns it. uri is stored twice: cleaned by
     * SourceRouter.buildCleanUri for prefix matching, and whole as full_uri. The caller must hold
     * the write lock, as upsertComic and storeEntries do.
     */
    public Location insertLocation(SQLiteDatabase database, String name, int flags, String user, String password, Uri uri) {
        Location location = new Location();
        location.name = name;
        location.flags = flags;
        String normalizedUri = SourceRouter.normalizeUrl(SourceRouter.buildCleanUri(uri), true, true, false);
        String fullUrl = SourceRouter.normalizeUrl(uri, true, true, false);
        location.user = user;
        location.password = password;
        location.uri = Uri.parse(normalizedUri);
        location.fullUri = Uri.parse(fullUrl);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("flags", flags);
        values.put("user", user);
        values.put("password", password);
        values.put("uri", normalizedUri);
        values.put("full_uri", fullUrl);
        location.id = database.insert("locations", null, values);
        values.clear();
        // ordering is set to the new id, so a new location sorts after the existing ones until
        // saveOrdering renumbers them.
        values.put("ordering", location.id);
        database.update("locations", values, "id = ?", new String[]{Long.toString(location.id)});
        return location;
    }

    /**
     * Empties the queue of reusable Comic objects.
     */
    public void clearRecycledPool() {
        entryPool.clear();
    }

    /**
     * Records the URI of a comic's local copy; clearLocal and clearMissingLocalPaths set it back
     * to NULL.
     */
    public void setComicLocal(long id, Uri uri) {
        Object[] args = new Object[]{
                uri.toString(),
                id
        };
        acquireWrite();
        try {
            getWritableDatabase().execSQL("UPDATE comics set local = ? where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Sets the password on every location whose URI has the same scheme, host and user info as
     * uri; port and path are ignored. Matching ids are collected under the read lock and updated
     * under the write lock afterwards.
     */
    void updateLocationPassword(Uri uri, String password) {
        List<Long> locationIds = new ArrayList<Long>();
        acquireRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select id, uri from locations", null);
            if (cursor.moveToFirst()) {
                for (; ; ) {
                    Uri locationUri = Uri.parse(cursor.getString(1));
                    if (Objects.equals(locationUri.getScheme(), uri.getScheme()) && Objects.equals(locationUri.getHost(), uri.getHost()) && Objects.equals(locationUri.getUserInfo(), uri.getUserInfo())) {
                        locationIds.add(cursor.getLong(0));
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
        acquireWrite();
        try {
            SQLiteDatabase database = getWritableDatabase();
            String[] args = new String[]{password, null};
            for (int i = 0; i < locationIds.size(); i++) {
                args[1] = locationIds.get(i).toString();
                database.execSQL("update locations set password = ? where id = ? ", args);
            }
        } finally {
            releaseWrite();
        }
        locationIds.clear();
    }

    /**
     * Counts the rows that the first part of queryContinuing lists: a path, status above 0 and a
     * last page.
     */
    public int countComicsWithProgress() {
        int count = 0;
        acquireRead();
        try {
            try (Cursor cursor = getReadableDatabase().rawQuery("select count(1) from comics c where path is not null and status > 0 and last_page is not null", null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            releaseRead();
        }
        return count;
    }

    /**
     * Deletes the location row. With shouldCleanFile, the setting it raises makes the next
     * loadComics(null) run the full cleanup, which also checks every path against the remaining
     * locations.
     */
    public void deleteLocation(long id, boolean shouldCleanFile) {
        Object[] args = new Object[]{
                id
        };
        acquireWrite();
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("delete from locations where id = ?", args);
        } finally {
            releaseWrite();
        }
        if (shouldCleanFile) {
            AppSettings.setCleanDbNetworkLocations(ReaderApplication.getInstance(), true);
        }
    }

    /**
     * Stores reading preferences and bookmarks for one comic. Bookmarks are saved as the
     * SparseBooleanArray keys joined by commas, in ascending key order, and the values are
     * ignored; for example, keys 3 and 10 give "3,10". A null or empty array stores NULL.
     * getReadingSettings parses the same format back.
     */
    public void updateComicPageState(long id, int pageCount, int direction, int crop, int color, SparseBooleanArray bookmarks) {
        String bookmarkList;
        if (bookmarks != null && bookmarks.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bookmarks.size(); i++) {
                builder.append(bookmarks.keyAt(i));
                if (i < bookmarks.size() - 1) {
                    builder.append(',');
                }
            }
            bookmarkList = builder.toString();
        } else {
            bookmarkList = null;
        }
        // Bound in the order of the placeholders: page_count, direction, crop, color, bookmarks,
        // then the id.
        Object[] args = new Object[]{pageCount, direction, crop, color, bookmarkList, id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set page_count = ?, direction = ?, crop = ?, color = ?, bookmarks = ? where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Favorite is stored as 1 or 0; FavoritesQuery lists the comics with 1.
     */
    public void setFavorite(long id, boolean favorite) {
        Object[] args = new Object[]{favorite ? 1 : 0, id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set favorite = ? where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Returns the first location whose query-less uri is a prefix of the normalized URI, or null
     * when none matches; the glob pattern is built as in refreshStats.
     */
    public Location findLocation(Uri uri) {
        String[] args = new String[]{SourceRouter.normalizeUrl(uri, false, true, false)};
        acquireRead();
        Location location = null;
        Cursor cursor = null;
        try {
            // a location matches when the uri starts with the location uri up to its first '?'
            cursor = getReadableDatabase().rawQuery("select id, name, flags, user, password, uri, full_uri from locations l where ? glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*')", args);
            if (cursor.moveToFirst()) {
                location = new Location();
                location.id = cursor.getInt(0);
                location.name = cursor.getString(1);
                location.flags = cursor.getInt(2);
                location.user = cursor.getString(3);
                location.password = cursor.getString(4);
                location.uri = Uri.parse(cursor.getString(5));
                location.fullUri = Uri.parse(cursor.getString(6));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
        return location;
    }

    /**
     * Adds or removes a folder name in favorites with type 2. The primary key makes a repeated add
     * do nothing, and removing an absent name deletes nothing.
     */
    public void setFavoriteType2(String name, boolean add) {
        Object[] args = new Object[]{name};
        acquireWrite();
        try {
            if (add) {
                getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites(type, name) VALUES(2, ?)", args);
            } else {
                getWritableDatabase().execSQL("DELETE FROM favorites where type=2 and name=?", args);
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * Marks every comic whose folder_path starts with the normalized folder, subfolders included,
     * as favorite or not.
     */
    public void setFavoriteUnder(Uri folderUri, boolean favorite) {
        Object[] args = new Object[]{favorite ? 1 : 0, SourceRouter.normalizeUrl(folderUri, true, false, false)};
        acquireWrite();
        try {
            if (favorite) {
                getWritableDatabase().execSQL("update comics set favorite = ? where folder_path glob(? || '*')", args);
            } else {
                getWritableDatabase().execSQL("update comics set favorite = ? where folder_path glob(? || '*')", args);
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * Same as setFavoriteType2, for series names with type 1.
     */
    public void setFavoriteType1(String name, boolean add) {
        Object[] args = new Object[]{name};
        acquireWrite();
        try {
            if (add) {
                getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites(type, name) VALUES(1, ?)", args);
            } else {
                getWritableDatabase().execSQL("DELETE FROM favorites where type=1 and name=?", args);
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * A page count of 0 or less is ignored, so an unknown count never overwrites a known one.
     */
    public void setComicPageCount(long id, int pageCount) {
        if (pageCount > 0) {
            Object[] args = new Object[]{pageCount, id};
            acquireWrite();
            try {
                getWritableDatabase().execSQL("update comics set page_count = ? where id = ?", args);
            } finally {
                releaseWrite();
            }
        }
    }

    /**
     * Stores the reading direction; syncComics and queryComicItem read 2 and 4 as right-to-left.
     */
    public void setDirection(long id, int direction) {
        Object[] args = new Object[]{direction, id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set direction = ? where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

    // deletes empty sub-folders recursively and returns the number of entries left
    public int pruneEmptyFolders(Context context, Uri folderUri) {
        // Type 1 is handled as a folder. Count starts at the number of children and drops by
        // one for each sub-folder removed. Any error while listing or deleting reports -1.
        try {
            List<Uri> children = DocumentFileUtils.listChildren(context, folderUri);
            int count = children.size();
            for (Uri child : children) {
                // A child is deleted only after its own prune returns 0, and a -1 from an error
                // keeps it. Example: one empty subfolder and one file give count 2, the subfolder
                // is removed, and 1 is returned.
                if (DocumentFileUtils.checkIsDirectory(context, child) == 1 && pruneEmptyFolders(context, child) == 0) {
                    DocumentFileUtils.delete(context, child);
                    count--;
                }
            }
            return count;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Updates comics by their folder group name, not by path, limited to comics under some
     * location whatever that location's flags.
     */
    public void setDirectionForFolder(String folder, int direction) {
        Object[] args = new Object[]{direction, folder};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set direction = ? where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Filled by loadComicStats: the count of comics with a local copy and, in time, their summed
     * length column.
     */
    public static class ComicStats {
        public int count;
        public long time;

        public ComicStats(int count, long time) {
            this.count = count;
            this.time = time;
        }
    }

    /**
     * Overwrites stats only when the query returns a row.
     */
    public void loadComicStats(ComicStats stats) {
        acquireRead();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select count(id), sum(length) from comics where local is not null", null);
            if (cursor != null && cursor.moveToFirst()) {
                stats.count = cursor.getInt(0);
                stats.time = cursor.getLong(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
    }

    /**
     * Counts the suggestions queryContinuing would add, using the same next-issue rule: an unread
     * comic whose num_start follows the highest completed num_end, or whose volume follows the
     * highest completed volume, within its group.
     */
    public int countNextIssues() {
        int count = 0;
        acquireRead();
        Cursor cursor = null;
        try {
            // In-folder mode groups completed comics by series, year and folder_path and matches
            // all three; the other mode groups by series and year only.
            if (AppSettings.isFindNextComicInFolder(ReaderApplication.getInstance())) {
                cursor = getReadableDatabase().rawQuery(""
                                + "select count(id) from comics c left join "
                                + "(select serie, year, folder_path, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, year, folder_path) as r "
                                + "on r.serie = c.serie and r.year = c.year and r.folder_path = c.folder_path "
                                + "where c.status = 0 and (" +
                                "(r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1" +
                                ")) and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
                        null);
            } else {
                cursor = getReadableDatabase().rawQuery(""
                                + "select count(id) from comics c left join "
                                + "(select serie, year, max(num_end) as num_end, max(volume) as volume from comics where status = 2 group by serie, year) as r "
                                + "on r.serie = c.serie and r.year = c.year "
                                + "where c.status = 0 and (" +
                                "(r.num_end >= 0 and c.num_start = r.num_end + 1) or (r.volume >= 0 and c.volume = r.volume + 1" +
                                ")) and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0",
                        null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }
        return count;
    }

    /**
     * One row read by loadComics: length holds loc_type, category holds the category, and favorite
     * is true when loc_count is 0, meaning that no location covers the path.
     */
    private static class ComicRow {
        long comicId;
        String path;
        int length;
        int category;
        boolean favorite;
    }

    /**
     * Removes the paths of comics that should no longer be listed. With fileUri null it checks the
     * whole table, otherwise only the paths under fileUri. A path is cleared when its category is
     * disabled in settings, or when UriHelper.checkLocalExists returns 0 and the loc_type rule
     * applies. A scan of the whole table then deletes pathless rows with status 1 or less and no
     * bookmarks.
     */
    public void loadComics(Context context, StorageVolumeReceiver volumeReceiver, Uri fileUri) {
        boolean archivesAreComics = AppSettings.isArchivesAreComics(context);
        boolean pdfEnabled = AppSettings.isPdfEnabled(context);
        boolean foldersAreComics = AppSettings.isFoldersAreComics(context);
        List<BrowsableItem> entries = new ArrayList<BrowsableItem>();
        List<ComicRow> comics = new ArrayList<>();
        acquireRead();
        Cursor cursor = null;
        boolean cleanAll = false;
        try {
            if (fileUri == null) {
                if (AppSettings.isCleanDbNetworkLocations(context)) {
                    // Full cleanup, requested by deleteLocation: every row is read, and loc_count
                    // tells whether any location still covers the path.
                    cursor = getReadableDatabase().rawQuery("select id, path, loc_type, category, " +
                            "(select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) as loc_count " +
                            "from comics where path is not null", null);
                    cleanAll = true;
                    // The request is consumed before the work runs, so a later failure does not
                    // repeat the full scan.
                    AppSettings.setCleanDbNetworkLocations(context, false);
                } else {
                    // Normal scan: only rows with loc_type 0 and 1 are read, with loc_count fixed
                    // at 1.
                    cursor = getReadableDatabase().rawQuery("select id, path, loc_type, category, 1 as loc_count from comics where loc_type < 2 and path is not null", null);

                }
            } else {
                // Scan under one folder; loc_count is 1 here as well, so rows with loc_type 2 are
                // never cleared in this mode.
                cursor = getReadableDatabase().rawQuery(
                        "select id, path, loc_type, category, 1 as loc_count from comics where path is not null and path glob ?",
                        new String[]{escapeGlob(fileUri.toString())}
                );
            }

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ComicRow row = new ComicRow();
                    row.comicId = cursor.getLong(0);
                    row.path = cursor.getString(1);
                    row.length = cursor.getInt(2);
                    row.category = cursor.getInt(3);
                    row.favorite = cursor.getInt(4) == 0;
                    comics.add(row);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            releaseRead();
        }

        List storageVolume = StorageVolumeReceiver.loadVolumes(context);
        for (ComicRow comic : comics) {
            Uri filePathUri = Uri.parse(comic.path);
            int category = comic.category;
            // Disabled categories: 0 (folders) when folders are not comics, 1 (archives) when
            // archives are not comics, and 3 (PDF) when PDF is off.
            if ((category == 0 && !foldersAreComics)
                    || (category == 1 && !archivesAreComics)
                    || (category == 3 && !pdfEnabled)) {
                entries.add(new CacheEntry(comic.comicId, false, null, null));
            } else {
                int localStatus = UriHelper.checkLocalExists(context, filePathUri, storageVolume);
                if (localStatus == 0) {
                    // For a file that checkLocalExists reports as 0: loc_type 0 is cleared
                    // outright, 1 only when the volume receiver can access the URI, and 2 only
                    // when no location covers it.
                    switch (comic.length) {
                        case 0:
                            entries.add(new CacheEntry(comic.comicId, false, null, null));
                            break;
                        case 1:
                            if (volumeReceiver.canAccessUri(context, filePathUri)) {
                                entries.add(new CacheEntry(comic.comicId, false, null, null));
                            }
                            break;
                        case 2:
                            if (comic.favorite) {
                                entries.add(new CacheEntry(comic.comicId, false, null, null));
                            }
                            break;
                    }
                }
            }
        }
        comics.clear();
        clearComicPaths(entries);
        // Rows are deleted only after a scan of the whole table; completed rows (status 2) and
        // rows with bookmarks survive without a path.
        if (fileUri == null) {
            acquireWrite();
            try {
                SQLiteDatabase database = getWritableDatabase();
                if (cleanAll) {
                    // The full cleanup deletes across all loc_type values, and the normal one only
                    // for loc_type 0 and 1.
                    database.execSQL("delete from comics where status <= 1 and path is null and bookmarks is null");
                } else {
                    database.execSQL("delete from comics where loc_type < 2 and status <= 1 and path is null and bookmarks is null");
                }
            } finally {
                releaseWrite();
            }
        }
    }

    /**
     * Like setFavoriteUnder, for the reading direction.
     */
    public void setDirectionUnder(Uri folderUri, int direction) {
        Object[] args = new Object[]{direction, SourceRouter.normalizeUrl(folderUri, true, false, false)};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set direction = ? where folder_path glob(? || '*')", args);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Returned by getReadingSettings; lastPage is never negative.
     */
    public class PageState {
        public int lastPage = 0;
        public int direction = 0;
        public int crop = 0;
        public int color = 0;
        public SparseBooleanArray bookmarks = null;
    }

    /**
     * Clears the local column of comics whose local copy DocumentFileUtils.hasSize reports as 0
     * while the storage volume receiver can access its URI. Ids are gathered under the read lock
     * and cleared one row at a time under the write lock.
     */
    public void clearMissingLocalPaths(
            Context context,
            StorageVolumeReceiver storageVolumeReceiver) {
        ArrayList<Long> ids = new ArrayList<>();
        final String localPath = Environment.getExternalStorageDirectory().getPath();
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
                    getWritableDatabase().execSQL("update comics set local = null where id = ?", bindArgs);
                }
            } finally {
                releaseWrite();
            }
            ids.clear();
        }
    }

    /**
     * Sets the direction for a whole series under locations whose flag bit 2 is clear.
     */
    public void setSeriesDirection2(String serie, int direction) {
        final Object[] bindArgs = {direction, serie};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set direction = ? where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", bindArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Sets the status, drops last_page and stamps last_modified with the current Unix time in
     * seconds, the unit that syncComics and saveAll scale by 1000.
     */
    public void setComicStatus(long id, int status) {
        final Object[] bindArgs = {status, id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where id = ?", bindArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Builds the root list: one Comic per enabled location that SourceRouter.openSource can open,
     * titled with the location name. A location that fails to open is removed from locations, so
     * dest and locations stay aligned index by index; x advances only on success.
     */
    public void buildItemList(List<BrowsableItem> dest, List<Location> locations) {
        loadLocations(true, locations);
        UriHelper.OpenResult items = new UriHelper.OpenResult();
        for (int x = 0; x < locations.size(); ) {
            Location loc = locations.get(x);
            Comic entry = entryPool.poll();
            if (entry == null) {
                entry = new Comic();
            }
            items.source = null;
            items.handle = null;
            if (SourceRouter.openSource(this, loc.getAuthenticatedUri(), items, null, true)) {
                entry.source = items.source;
                entry.id = 0;
                entry.title = loc.name;
                dest.add(entry);
                ++x;
            } else {
                locations.remove(x);
            }
        }
        // Root statistics are computed only when the nested-statistics setting is on, and then
        // refreshStats counts whole subtrees.
        if (AppSettings.isNestedStats(ReaderApplication.getInstance())) {
            refreshStats(dest, true);
        }
    }

    /**
     * Sets the status by folder group name. Completing is limited to comics under some location,
     * while other statuses apply to every comic in the group.
     */
    public void setFolderStatus(String folder, int status) {
        final Object[] bindArgs = {status, folder};
        acquireWrite();
        try {
            if (status == 2) {
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", bindArgs);
            } else {
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where folder = ?", bindArgs);
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * Sets the status for every comic whose folder_path starts with the normalized folder,
     * clearing last_page and stamping last_modified as setComicStatus does.
     */
    public void setStatusByFolderPath(android.net.Uri uri, int status) {
        final Object[] bindArgs = {status, SourceRouter.normalizeUrl(uri, true, false, false)};
        final String folderSql = " folder_path glob(? || '*')";
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where" + folderSql, bindArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Records the page and raises the status to at least 1: a stored 0 becomes 1, while a stored 2
     * stays 2.
     */
    public void setLastPageAndStatus(long id, int lastPage) {
        final Object[] bindArgs = {lastPage, 1, id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set last_page = ?, status = max(?, status), last_modified = strftime('%s','now', 'utc') where id = ?", bindArgs);
        } finally {
            releaseWrite();
        }
    }

    /**
     * Reads the reading state of one comic; a missing row returns all defaults.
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
                // A negative last_page is reported as page 0.
                if (state.lastPage < 0) {
                    state.lastPage = 0;
                }
                state.direction = cursor.getInt(1);
                state.crop = cursor.getInt(2);
                state.color = cursor.getInt(3);
                // Bookmarks come back from the comma list that updateComicPageState writes; a
                // malformed entry makes Integer.parseInt throw.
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

    /**
     * Like setFolderStatus but keyed on serie; completion also requires the location's flag bit 2
     * to be clear.
     */
    public void setSeriesStatus(String serie, int status) {
        final Object[] bindArgs = {status, serie};
        acquireWrite();
        try {
            if (status == 2) {
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where serie = ?  and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", bindArgs);
            } else {
                getWritableDatabase().execSQL("update comics set status = ?, last_page = null, last_modified = strftime('%s','now', 'utc') where serie = ?", bindArgs);
            }
        } finally {
            releaseWrite();
        }
    }

    /**
     * Creates the current schema directly, so no onUpgrade step runs for a new database. path gets
     * a unique index, and every other indexed column a plain one.
     */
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
        // locations.ordering sets the display order. Flag bit 1 marks a location enabled, bit 2
        // not browsable and bit 4 not writable, as loadLocations and Location test them.
        db.execSQL("CREATE TABLE locations( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT, full_uri TEXT, user TEXT,  password TEXT,  flags INTEGER, ordering INTEGER)");
        // favorites is keyed on type and name: type 1 holds series and type 2 folders.
        db.execSQL("CREATE TABLE favorites(type INTEGER, name TEXT, PRIMARY KEY(type, name))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs every step from oldVersion up to newVersion - 1, where case x carries the schema
        // from x to x + 1; for example, upgrading from 12 runs cases 12 through 25. Steps that
        // need the whole table or files only set flags for flushPendingChanges.
        for (int x = oldVersion; x < newVersion; x++) {
            switch (x) {
                case 1:
                // Versions 1 and 2 are not migrated: the tables are dropped and rebuilt empty at
                // the current version, all preferences are cleared, and no later step runs.
                case 2:
                    db.execSQL("DROP TABLE COMICS;");
                    db.execSQL("DROP TABLE LOCATIONS;");
                    onCreate(db);
                    AppSettings.clearAllPrefs(ReaderApplication.getInstance());
                    return;
                // Steps 3 and 4 change nothing.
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
                    // Steps 6 to 8 share one reparse request; setting the flag again in later
                    // steps still produces a single pass.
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
                    // Adding folder_path requests rebuildPaths instead of a reparse.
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
                    AppSettings.migrateThumbsVisible(ReaderApplication.getInstance());
                    break;
                case 17:
                    pendingComics = true;
                    break;
                case 18:
                    pendingComics = true;
                    break;
                case 19:
                    // full_uri is seeded from uri, and fixLocationUris later recomputes uri from
                    // it.
                    db.execSQL("alter table locations add column full_uri TEXT");
                    db.execSQL("update locations set full_uri = uri");
                    closed2 = true;
                    break;
                case 20:
                    closed = true;
                    break;
                case 21:
                    createIndex(db, "comics", "order_path", false);
                    // The favorites table is created here for upgraded databases; onCreate creates
                    // it for new ones.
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
                    // If any location URI starts with drive:, the preference
                    // AppSettings.driveRemovalKey is set; the rows themselves stay.
                    try (Cursor cursor = db.rawQuery("select id from locations where uri like 'drive:%'", null)) {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                final ReaderApplication app = ReaderApplication.getInstance();
                                AppSettings.setBooleanPref(app, AppSettings.driveRemovalKey, true);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns the first comic to open for uri: the top entry of queryComicItem in folder mode, or
     * else the first non-folder entry of a sorted folder listing. Any exception returns null.
     */
    public BrowsableItem findFirstFile(android.net.Uri uri) {
        try {
            final CacheEntry entry = queryComicItem(uri, true);
            if (entry != null) {
                return entry;
            }
            final ReaderApplication application = ReaderApplication.getInstance();
            final List<Comic> children =
                    queryFolder(uri,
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

    /**
     * Picks the comic to open first within a folder path, a series or a folder group. With
     * spreadLimit, folder_path must equal the normalized uri; for app URIs, the host chooses
     * series or folder and the last segment is the value. Rows sort by st first: in-progress
     * comics, then unread ones, then completed ones.
     */
    public CacheEntry queryComicItem(android.net.Uri uri, boolean spreadLimit) {
        String query;
        String[] args;
        if (spreadLimit) {
            args = new String[]{SourceRouter.normalizeUrl(uri, true, false, false)};
            // st maps status 1 to 0, status 0 to 1, status 2 to 0 when last_page is above 0 and to
            // 2 otherwise, and any other status to itself. For example, a completed comic reopened
            // at page 3 ranks with the in-progress ones.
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
            // The group value is the URI's last segment.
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
                    // A direction of 2 or 4 means right-to-left, any other positive value
                    // left-to-right, and 0 or less uses the app-wide setting; the result is stored
                    // in CacheEntry.local.
                    final int dir = cursor.getInt(3);
                    if (dir > 0) {
                        isRightToLeft = (dir == 2 || dir == 4);
                    } else {
                        isRightToLeft = rightToLeft;
                    }
                    // The path is returned with any credentials a matching location holds, through
                    // resolveLocationUri.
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

    /**
     * Applies task progress to an already built Comic, passing its fields in the order syncComics
     * stored them.
     */
    public void applyItem(StorageProvider provider,
                                     Comic entry) {
        applyTransition(provider, null, entry.id,
                entry.locType, entry.length, entry.category, entry.status);
    }

    /**
     * Reconciles the database with one folder tree. It lists every file below uri through
     * collectChildren, clears the path of each stored comic under the folder that the listing no
     * longer contains, then passes all listed files to saveAll. Returns false when the source
     * cannot be opened or listed, or when the stored-path query throws.
     */
    public boolean indexFolder(
            Context context,
            android.net.Uri uri) {
        final String[] args = new String[1];
        Cursor cursor = null;
        // The query string is removed before normalizing, so that the prefix matches stored paths.
        final String folder = SourceRouter.normalizeUrl(uri
                .buildUpon()
                .query(null)
                .build(),
                true, true, false);
        android.net.Uri locUri = SourceRouter.normalizeUri(uri);
        final String[] columns = {"id", "path"};
        // escapeGlob turns the folder into a prefix pattern.
        args[0] = escapeGlob(folder);

        final List<CacheEntry> items = new ArrayList<>();
        final HashMap entries = new HashMap<>();
        final boolean archivesAreComics = AppSettings.isArchivesAreComics(context);
        final boolean pdfEnabled = AppSettings.isPdfEnabled(context);
        final boolean hideHidden = AppSettings.isHiddenFolders(context);
        final UriHelper.OpenResult items2 = new UriHelper.OpenResult();
        if (!SourceRouter.openSource(this, locUri, items2, null, false)) {
            return false;
        }
        final Stack<Object> stack = new Stack<>();
        stack.push(items2.source);
        if (!collectChildren(
                context,
                stack,
                archivesAreComics,
                pdfEnabled,
                hideHidden,
                items2.handle,
                entries)) {
            // The handle from openSource is released on both paths once listing is done.
            if (items2.handle != null) {
                UriHelper.releaseHandle(items2.handle);
            }
            return false;
        }
        if (items2.handle != null) {
            UriHelper.releaseHandle(items2.handle);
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
                            // Stored paths are compared with the map keys as strings; both come
                            // from the same normalization.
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
        // Paths are cleared before saveAll runs, so a file that moved inside the tree can be
        // relinked to its old row by name.
        clearComicPaths(items);
        saveAll(entries.values());
        return true;
    }

    /**
     * Lists what ComicDatabase.loadContinuing returns for the enclosing database; all listChildren
     * arguments are ignored.
     */
    public class ReadingListSource extends UriQuery {
        ReadingListSource(Uri uri) {
            super(uri);
        }

        @Override
        public List listChildren(Context context, boolean includeArchive, boolean includePdf,
                boolean flattened, boolean skipreading, Object handle) {
            return ComicDatabase.loadContinuing(ComicDatabase.this);
        }
    }

    /**
     * Lists a folder, a virtual app list or a group as Comic objects and optionally sorts them.
     * app URIs select a virtual source by host, and any other URI is opened with
     * SourceRouter.openSource. The children go through syncComics, which matches or creates their
     * rows, and a non-null handle is released in the finally block. Returns null for an unknown
     * host or a source that fails to open.
     */
    public List queryFolder(Uri uri, boolean sort, int mode, boolean global, boolean flattened,
            boolean skiptts, boolean skipreading, boolean fulllist, boolean ignoreArticle,
            boolean allowEmpty, Object waitHandle) throws IOException {
        ReaderApplication app = ReaderApplication.getInstance();
        boolean includeArchive = AppSettings.isArchivesAreComics(app);
        boolean includeFolder = AppSettings.isFoldersAreComics(app);
        boolean includePdf = AppSettings.isPdfEnabled(app);
        List<Comic> ret = new ArrayList();
        boolean hasFolderPrefix = false;
        String scheme = uri.getScheme();
        UriHelper.OpenResult or = new UriHelper.OpenResult();
        if ("app".equals(scheme)) {
            switch (uri.getHost()) {
            case "download":
                or.source = new DownloadListSource(uri);
                break;
            case "series":
            case "folder":
                or.source = new FolderEntry(uri);
                // True for the group lists themselves, a series or folder URI with no last
                // segment, where suggestions enable ranking by locType.
                hasFolderPrefix = uri.getLastPathSegment() == null;
                break;
            case "query":
                or.source = new SearchQuery(uri);
                break;
            case "unread":
                or.source = new ItemQuery(uri);
                break;
            case "read":
                or.source = new CollectionQuery(uri);
                break;
            case "reading":
                or.source = new ReadingListSource(uri);
                break;
            case "favorites":
                or.source = new FavoritesQuery(uri);
                break;
            default:
                return null;
            }
        } else if (!SourceRouter.openSource(this, uri, or, waitHandle, false)) {
            return null;
        }

        try {
        if (or.source != null) {
            // The arguments follow listChildren's parameter order; a null list leaves ret empty.
            List comics = or.source.listChildren(app, includeArchive, includePdf, flattened,
                    skipreading, or.handle);
            if (comics != null) {
                // Positional mapping into syncComics: includeArchive becomes useNetwork,
                // includeFolder excludeHidden, includePdf strict, skiptts includeStats, and
                // fulllist defaultAvailable.
                syncComics(comics, ret, includeArchive, includeFolder, includePdf, skiptts,
                        fulllist);
                boolean rootFolder = hasFolderPrefix && AppSettings.isMakeSuggestions(app);
                // sort rank per location type, used only for root folder listings
                final int[] LOC_TYPE_RANK = {1, 0, 1};
                if (sort) {
                    // The placeholder's hasFolderSource is true, so it sorts after directories and
                    // remote entries and before other files. If nothing ranks above it, it ends up
                    // first and is removed after sorting; otherwise it stays in the list.
                    if (allowEmpty && !flattened && ret.size() > 1) {
                        // placeholder entry; dropped again below if it sorts to the front
                        Comic empty = new Comic();
                        empty.source = EmptyStorageProvider.INSTANCE;
                        ret.add(empty);
                    }
                    // With ignoreArticle set, name comparisons skip the article pattern of
                    // FileNameParser.
                    final Pattern nr = ignoreArticle ? FileNameParser.articlePattern()
                            : null;
                    // Modes: 0 name ascending, 1 name descending, 2 and 3 modification time up and
                    // down, 4 and 5 size up and down, 6 and 7 the later of last_modified and
                    // modification time up and down; any other mode applies only the grouping and
                    // rank. Every mode puts directories first, then remote group entries, then the
                    // placeholder, and with rootFolder it ranks by locType before its own key.
                    switch (mode) {
                    case 0: {
                        // global compares only last path segments; the non-global form compares
                        // parsed names.
                        if (global) {
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareNullable(a.source.getExtension(),
                                                b.source.getExtension());
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                // Remote group entries come before files, and the placeholder
                                // before ordinary files.
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0 && rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = compareNullable(a.source.getExtension(),
                                                b.source.getExtension());
                                }
                                return r;
                            });
                        } else {
                            // Non-global name order: directories by last segment, files by series.
                            // When both files share a year or parent folder they are then ordered
                            // by volume, number, version, year and subtitle; otherwise year comes
                            // first.
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareSortKeys(a.source.getExtension(),
                                                b.source.getExtension(), nr);
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0 && rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0) {
                                        r = compareSortKeys(a.title, b.title, nr);
                                        if (r == 0) {
                                            // Example: issues of series X from 1999 and 2001 in
                                            // different folders differ in both year and folder, so
                                            // year decides and 1999 comes first.
                                            if (a.isSameAs(b)) {
                                                r = compareInts(a.volume, b.volume);
                                                if (r == 0) {
                                                    r = compareInts(a.numStart, b.numStart);
                                                    if (r == 0) {
                                                        r = compareInts(a.numVersion, b.numVersion);
                                                        if (r == 0) {
                                                            r = compareInts(a.year, b.year);
                                                            if (r == 0)
                                                                r = compareNullable(a.subtitle,
                                                                        b.subtitle);
                                                        }
                                                    }
                                                }
                                            } else {
                                                r = compareInts(a.year, b.year);
                                                if (r == 0) {
                                                    r = compareInts(a.volume, b.volume);
                                                    if (r == 0) {
                                                        r = compareInts(a.numStart, b.numStart);
                                                        if (r == 0) {
                                                            r = compareInts(a.numVersion,
                                                                    b.numVersion);
                                                            if (r == 0)
                                                                r = compareNullable(a.subtitle,
                                                                        b.subtitle);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                return r;
                            });
                        }
                    }
                    break;
                    // Mode 1 reverses the file keys but keeps directories ascending.
                    case 1:
                        if (global) {
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareNullable(a.source.getExtension(),
                                                b.source.getExtension());
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0) {
                                        if (rootFolder && a.locType >= 0 && a.locType <= 2
                                                && b.locType >= 0 && b.locType <= 2)
                                            r = compareInts(LOC_TYPE_RANK[a.locType],
                                                    LOC_TYPE_RANK[b.locType]);
                                        // A non-zero rank result is kept; otherwise the names
                                        // decide in reverse.
                                        r = r == 0 ? -compareNullable(a.source.getExtension(),
                                                b.source.getExtension()) : r;
                                    }
                                }
                                return r;
                            });
                        } else {
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareSortKeys(a.source.getExtension(),
                                                b.source.getExtension(), nr);
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0) {
                                        if (rootFolder && a.locType >= 0 && a.locType <= 2
                                                && b.locType >= 0 && b.locType <= 2)
                                            r = compareInts(LOC_TYPE_RANK[a.locType],
                                                    LOC_TYPE_RANK[b.locType]);
                                        if (r == 0) {
                                            r = -compareSortKeys(a.title, b.title, nr);
                                            if (r == 0) {
                                                if (a.isSameAs(b)) {
                                                    r = -compareInts(a.volume, b.volume);
                                                    if (r == 0) {
                                                        r = -compareInts(a.numStart, b.numStart);
                                                        if (r == 0) {
                                                            r = -compareInts(a.numVersion,
                                                                    b.numVersion);
                                                            if (r == 0) {
                                                                r = -compareInts(a.year, b.year);
                                                                if (r == 0)
                                                                    r = -compareNullable(a.subtitle,
                                                                            b.subtitle);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    r = -compareInts(a.year, b.year);
                                                    if (r == 0) {
                                                        r = -compareInts(a.volume, b.volume);
                                                        if (r == 0) {
                                                            r = -compareInts(a.numStart, b.numStart);
                                                            if (r == 0) {
                                                                r = -compareInts(a.numVersion,
                                                                        b.numVersion);
                                                                if (r == 0)
                                                                    r = -compareNullable(a.subtitle,
                                                                            b.subtitle);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                return r;
                            });
                        }
                        break;
                    // Mode 2: modification time ascending, for directories and files alike.
                    case 2:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getModified();
                            long m1 = b.source.getModified();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m0, m1);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = Long.compare(m0, m1);
                                }
                            }
                            return r;
                        });
                        break;
                    // Mode 3: the same keys descending, directories included.
                    case 3:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getModified();
                            long m1 = b.source.getModified();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m1, m0);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    r = r == 0 ? Long.compare(m1, m0) : r;
                                }
                            }
                            return r;
                        });
                        break;
                    // Modes 4 and 5 sort files by size, while directories keep name order.
                    case 4:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getSize2();
                            long m1 = b.source.getSize2();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return compareNullable(a.source.getExtension(),
                                            b.source.getExtension());
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = Long.compare(m0, m1);
                                }
                            }
                            return r;
                        });
                        break;
                    case 5:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getSize2();
                            long m1 = b.source.getSize2();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return compareNullable(a.source.getExtension(),
                                            b.source.getExtension());
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    r = r == 0 ? Long.compare(m1, m0) : r;
                                }
                            }
                            return r;
                        });
                        break;
                    // Modes 6 and 7 use the later of the stored last_modified in milliseconds
                    // (Comic.length) and the source's modification time, so recently read comics
                    // move together with recently changed ones.
                    case 6:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = Math.max(a.length, a.source.getModified());
                            long m1 = Math.max(b.length, b.source.getModified());
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m0, m1);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = Long.compare(m0, m1);
                                }
                            }
                            return r;
                        });
                        break;
                    case 7:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = Math.max(a.length, a.source.getModified());
                            long m1 = Math.max(b.length, b.source.getModified());
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m1, m0);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    r = r == 0 ? Long.compare(m1, m0) : r;
                                }
                            }
                            return r;
                        });
                        break;
                    // Any other mode applies only the grouping and rank; Collections.sort is
                    // stable, so equal items keep their list order.
                    default:
                        Collections.sort(ret, (a, b) -> {
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return compareNullable(a.source.getExtension(),
                                            b.source.getExtension());
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0 && rootFolder && a.locType >= 0 && a.locType <= 2
                                        && b.locType >= 0 && b.locType <= 2)
                                    r = compareInts(LOC_TYPE_RANK[a.locType],
                                            LOC_TYPE_RANK[b.locType]);
                            }
                            return r;
                        });
                        break;
                    }
                }
            }
        }
        } finally {
        // The source handle is released even when listing or sorting throws.
        if (or.handle != null)
            UriHelper.releaseHandle(or.handle);
        }
        // The placeholder is removed only when it sorted to the front.
        if (ret.size() > 0 && ret.get(0).source instanceof EmptyStorageProvider)
            ret.remove(0);
        return ret;
    }

    /**
     * One listed item: a source provider plus a snapshot of its row or of group statistics. For
     * file rows the fields follow the syncComics mapping: category holds last_page, status
     * page_count, locType the status column, lastPage favorite, and length last_modified in
     * milliseconds. For groups and folders the fields hold the counts that refreshStats and
     * readGroups produce.
     */
    public class Comic implements BrowsableItem {
        /**
         * -1 until matched, 0 for a folder or group without a row, and the row id otherwise.
         */
        public long id = -1L;
        public int category = -1;
        public int status = -1;
        public String title = null;
        public String subtitle = null;
        public int numStart = -1;
        public int numEnd = -1;
        public int numVersion = -1;
        public int volume = -1;
        public int count = -1;
        public int year = -1;
        public int locType = -1;
        public int lastPage = 0;
        public int pageCount = 0;
        public int favorite = 0;
        public int ordering = 0;
        public int folder = 0;
        public Uri localUri = null;
        public long date = -1L;
        public long length = 0L;
        /**
         * Read and cleared by equals.
         */
        public boolean dirty = false;
        public boolean available = false;
        public boolean selected = false;
        public StorageProvider source;

        public Uri getDataUri() {
            return localUri;
        }

        /**
         * True only for the sorting placeholder added by queryFolder.
         */
        public boolean hasFolderSource() {
            return source instanceof EmptyStorageProvider;
        }

        /**
         * For a local item with a row, forceLocal schedules removal of its local copy and forgets
         * localUri without touching the source. Otherwise the source is deleted and a delete is
         * scheduled for the id. Group entries and rowless items only delete their source; for a
         * FolderEntry that goes through invalidateUri, which lists the group and releases each
         * member.
         */
        public void release(boolean forceLocal) {
            if (id != 0L && !isRemote()) {
                if (forceLocal) {
                    Uri uri = getDataUri();
                    if (uri != null) {
                        ReaderApplication.getFileHelper().scheduleUriRemove(uri, id);
                        localUri = null;
                    }
                    return;
                }
                source.delete();
                ReaderApplication.getFileHelper().scheduleDelete(id);
                return;
            }
            source.delete();
        }

        /**
         * Group entries from readGroups count as remote and sort before files.
         */
        public boolean isRemote() {
            return source instanceof FolderEntry;
        }

        /**
         * Two comics count as the same run when they share a year or their parent folders are
         * equal; queryFolder then orders them by volume before year.
         */
        public boolean isSameAs(Comic other) {
            return year == other.year || UiUtils.getParentPath(getUri3()).equals(UiUtils.getParentPath(other.getUri3()));
        }

        @Override
        public Uri getLocalUri() {
            return localUri;
        }

        @Override
        public boolean isAvailable() {
            return available;
        }

        @Override
        public boolean equals(Object obj) {
            // A dirty flag makes this one comparison return false and clears the flag, so the next
            // comparison of the same pair goes by the fields.
            if (this == obj) {
                // a dirty flag makes one comparison fail and is then cleared
                if (dirty) {
                    dirty = false;
                    return false;
                }
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Comic comic = (Comic) obj;
            if (dirty || comic.dirty) {
                dirty = false;
                comic.dirty = false;
                return false;
            }
            // source, length, selected and dirty take no part in equality.
            return id == comic.id
                    && category == comic.category
                    && status == comic.status
                    && numStart == comic.numStart
                    && numEnd == comic.numEnd
                    && volume == comic.volume
                    && count == comic.count
                    && year == comic.year
                    && locType == comic.locType
                    && lastPage == comic.lastPage
                    && pageCount == comic.pageCount
                    && favorite == comic.favorite
                    && ordering == comic.ordering
                    && folder == comic.folder
                    && date == comic.date
                    && Objects.equals(title, comic.title)
                    && Objects.equals(subtitle, comic.subtitle)
                    && Objects.equals(localUri, comic.localUri)
                    && Boolean.valueOf(available).equals(comic.available)
                    && numVersion == comic.numVersion;
        }

        @Override
        public Uri getUri3() {
            return source.getUri2();
        }

        @Override
        public long getId() {
            return id;
        }

        /**
         * A comic with id 0 is a folder, except for group entries, which also have id 0.
         */
        @Override
        public boolean isDirectory() {
            return id == 0L && !isRemote();
        }

        /**
         * Builds a display name from the parsed fields, and uses the source's own title when there
         * is no series title. Example: title X, volume 2, numStart 5, numVersion -1, numEnd 6,
         * count 12, subtitle Y and year 1999 give "X vol.2 #5-6 (of 12) Y (1999)".
         */
        public String getTitle() {
            StringBuilder s;
            if (title != null) {
                s = new StringBuilder();
                s.append(title);
                if (volume >= 0) {
                    s.append(" vol.");
                    s.append(volume);
                }
                if (numStart >= 0) {
                    s.append(' ');
                    s.append('#');
                    s.append(numStart);
                    if (numVersion >= 0) {
                        s.append('.');
                        s.append(numVersion);
                    }
                    if (numEnd > numStart) {
                        s.append('-');
                        s.append(numEnd);
                    }
                }
                if (count > 0) {
                    s.append(" (of ");
                    s.append(count);
                    s.append(")");
                }
                if (subtitle != null && !subtitle.isEmpty()) {
                    s.append(' ');
                    s.append(subtitle);
                }
                if (year > 0) {
                    s.append(' ');
                    s.append('(');
                    s.append(year);
                    s.append(')');
                }
                return s.toString();
            }
            return source.getTitle();
        }

        /**
         * The icon id comes from the source, which is told whether the item is a directory.
         */
        public int getIconRes() {
            return source.getIconId(isDirectory());
        }
    }

    /**
     * Virtual source for a series or folder group. readGroups fills its statistics, and syncComics
     * copies them onto a Comic instead of looking up a row.
     */
    public class FolderEntry extends UriQuery {
        public int pageCount;
        public long lastModified;
        public int version;
        public long oldestTime;
        public long size;
        public int sortOrder;
        public boolean hasSubfolders;
        public int index;
        public boolean hasCover;
        public int level;
        public int count;

        FolderEntry(Uri uri) {
            super(uri);
        }

        /**
         * Returns a fixed resource id for the series and folder hosts, and 0 for any other host.
         */
        @Override
        public int getIconId(boolean image) {
            String host = getUri2().getHost();
            switch (host) {
                case "series":
                    return 2131231000;
                case "folder":
                    return 2131230937;
                default:
                    return 0;
            }
        }

        @Override
        public long getModified() {
            return lastModified;
        }

        public String getName() {
            return getUri2().getLastPathSegment();
        }

        /**
         * With a value in the last segment, lists the comics of that group. Without one, lists all
         * groups of the host's kind, with favorites of type 1 for series or 2 for folders. Any
         * other host yields null.
         */
        @Override
        public List listChildren(Context context, boolean images, boolean hidden, boolean filtered, boolean hidden2, Object selected) {
            Uri uri = getUri2();
            String selection = uri.getLastPathSegment();
            String host = uri.getHost();
            String field = "folder";
            int filterType;
            switch (host) {
                case "series":
                    field = "serie";
                    filterType = 1;
                    break;
                case "folder":
                    filterType = 2;
                    break;
                default:
                    return null;
            }
            if (selection != null && !selection.isEmpty()) {
                return ComicDatabase.this.queryByField(field, selection);
            }
            return ComicDatabase.findMatching(ComicDatabase.this, new ArrayList<>(), field, host, null, filterType, false);
        }

        @Override
        public boolean delete() {
            String lastPathSegment = getUri2().getLastPathSegment();
            // A uri with no, or an empty, last segment is reported as not deleted without
            // querying.
            if (lastPathSegment != null && !lastPathSegment.isEmpty()) {
                return ComicDatabase.checkUri(ComicDatabase.this, getUri2());
            }
            return false;
        }

        @Override
        public long getSize2() {
            return size;
        }
    }

    /**
     * A locations row. uri is the query-less form used for prefix matching and fullUri the
     * complete normalized URI. Flag bits 1, 2 and 4 mark a location enabled, not browsable and not
     * writable.
     */
    public static class Location {
        public Uri uri;
        public Uri fullUri;
        public long id;
        public String name;
        public int flags;
        public String user;
        public String password;

        /**
         * Builds a URI from parts as ComicDatabase.buildUri does, then adds credentials with
         * withCredentials.
         */
        public static Uri buildUri(String scheme, String user, String password, String host, int port, String path, String query) {
            Uri uri = ComicDatabase.buildUri(scheme, host, port, path, query).build();
            return withCredentials(user, password, uri);
        }

        /**
         * Adds user and password to the authority of a local URI; a null or empty user, or a
         * non-local URI, is returned unchanged. Example: user bob@nas, password "p w", host nas
         * and port 445 give the authority "bob:p%20w@nas:445", while user bob@other is encoded
         * whole.
         */
        public static Uri withCredentials(String user, String password, Uri uri) {
            if (user == null || user.isEmpty() || !SourceRouter.isLocal(uri)) {
                return uri;
            }
            StringBuilder sb = new StringBuilder();
            // a user of the form name@host with the uri's host keeps only the name
            String[] parts = user.split("@");
            if (parts.length == 2 && parts[1].equals(uri.getHost())) {
                sb.append(parts[0]);
            } else {
                sb.append(Uri.encode(user));
            }
            if (password != null && !password.isEmpty()) {
                sb.append(":");
                sb.append(Uri.encode(password));
            }
            sb.append("@");
            sb.append(uri.getHost());
            int port = uri.getPort();
            if (port > 0) {
                sb.append(':');
                sb.append(port);
            }
            return uri.buildUpon().encodedAuthority(sb.toString()).build();
        }

        /**
         * Like withCredentials, but it works for any URI and encodes the user differently. A user
         * without exactly one '@' is appended unencoded, and one with '@' and a different host is
         * encoded whole. Without a user, the authority is just host and port.
         */
        private Uri withAuthority(Uri uri) {
            // get encoded authority
            StringBuilder auth = new StringBuilder();
            if (user != null && !user.isEmpty()) {
                String[] parts = user.split("@");
                if (parts.length == 2) {
                    if (parts[1].equals(uri.getHost())) {
                        auth.append(parts[0]);
                    } else {
                        auth.append(Uri.encode(user));
                    }
                } else {
                    auth.append(user);
                }
                if (password != null && !password.isEmpty()) {
                    auth.append(":");
                    auth.append(Uri.encode(password));
                }
                auth.append("@");
            }
            auth.append(uri.getHost());
            int port = uri.getPort();
            if (port > 0) {
                auth.append(':');
                auth.append(port);
            }
            return uri.buildUpon().encodedAuthority(auth.toString()).build();
        }

        static Uri applyAuthority(Location loc, Uri uri) {
            return loc.withAuthority(uri);
        }

        /**
         * fullUri with this location's credentials, so the query survives; buildItemList opens
         * this URI.
         */
        public Uri getAuthenticatedUri() {
            return withCredentials(user, password, fullUri);
        }

        /**
         * Compares every field, and hashCode hashes the same fields, so equal locations hash
         * alike.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Location that = (Location) obj;
            return id == that.id
                    && flags == that.flags
                    && Objects.equals(name, that.name)
                    && Objects.equals(user, that.user)
                    && Objects.equals(password, that.password)
                    && Objects.equals(uri, that.uri)
                    && Objects.equals(fullUri, that.fullUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, flags, user, password, uri, fullUri);
        }

        /**
         * Flag bit 4 clear; storeEntries passes such a new location on to sendEntry.
         */
        public boolean isWritable() {
            return (flags & 4) == 0;
        }

        /**
         * Flag bit 2 clear, the same test the SQL location filters write as l.flags & 2 = 0.
         */
        public boolean isBrowsable() {
            return (flags & 2) == 0;
        }
    }

    /**
     * Collects rows for the comics table and inserts them in batches, each batch inside one
     * transaction, appending every new id to the list given at construction. flush takes the write
     * lock, so rows must not be ended or closed by a thread that holds only the read lock; saveAll
     * calls them outside its read sections.
     */
    private static class BatchInserter {
        private ComicDatabase db;
        /**
         * Queued rows, each an Object array of 21 column values in INSERT order.
         */
        private final List values = new ArrayList<>();
        private final List outIds;
        private Object[] current = null;
        private SQLiteStatement stmt = null;

        BatchInserter(ComicDatabase db, List ids) {
            this.db = db;
            outIds = ids;
        }

        public void startRow() {
            // A fresh array for each row; any column that is not set stays null and is bound as
            // NULL.
            current = new Object[21];
        }

        public void putObject(int col, Object value) {
            current[col] = value;
        }

        public void putInteger(int col, Integer value) {
            current[col] = value;
        }

        public void putLong(int col, Long value) {
            current[col] = value;
        }

        public void endRow() {
            values.add(current);
            // Reaching 500 queued rows flushes at once, so the queue never holds more than 500
            // rows.
            if (values.size() == 500) {
                flush();
            }
        }

        // Inserts the queued rows in one transaction; rows that fail to insert are skipped.
        private void flush() {
            SQLiteDatabase dbb = db.getWritableDatabase();
            db.acquireWrite();
            try {
                // The statement is compiled on the first flush and reused for later ones until
                // close.
                if (stmt == null)
                    stmt = db.getWritableDatabase().compileStatement("INSERT INTO comics(path,serie,title,num_start,num_end,num_version,volume,count,year,category,status,last_page,page_count,favorite,loc_type,length,date,order_path,folder_path,search_name,folder) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                dbb.beginTransaction();

                try {
                    for (int i = 0; i < values.size(); i++) {
                        Object[] row = (Object[]) values.get(i);
                        // Strings bind as text, Integer and Long as integers, and null as NULL;
                        // index j maps to placeholder j + 1.
                        for (int j = 0; j < row.length; j++) {
                            Object val = row[j];
                            if (val == null) {
                                stmt.bindNull(j + 1);
                            } else if (val instanceof String) {
                                stmt.bindString(j + 1, (String) val);
                            } else if (val instanceof Long) {
                                stmt.bindLong(j + 1, (long) val);
                            } else if (val instanceof Integer) {
                                stmt.bindLong(j + 1, (int) val);
                            }
                        }
                        // A row that fails, for instance on the unique path index, is skipped and
                        // adds no id; the rest of the batch continues.
                        try {
                            long newid = stmt.executeInsert();
                            outIds.add(newid);
                        } catch (Throwable ignore) {
                        }
                    }
                } finally {
                    // The transaction is committed even if binding throws, and the queue is
                    // cleared in every case.
                    dbb.setTransactionSuccessful();
                    dbb.endTransaction();
                }
            } finally {
                db.releaseWrite();
                values.clear();
            }
        }

        /**
         * Flushes what remains, closes the statement and drops the database reference; the object
         * is not used again afterwards.
         */
        public void close() {
            if (values.size() > 0)
                flush();
            if (stmt != null)
                stmt.close();
            stmt = null;
            db = null;
        }
    }

    /**
     * Returns last_page for the comic, or 0 when the row is missing.
     */
    public int getLastPage(long id) {
        String[] columns = {"last_page"};
        String[] args = {Long.toString(id)};
        acquireRead();
        Cursor cur = null;
        int page;
        try {
            cur = getReadableDatabase().query("comics", columns, "id = ?", args, null, null, null);
            page = 0;
            if (cur != null && cur.moveToFirst()) {
                page = cur.getInt(0);
            }
        } finally {
            if (cur != null)
                cur.close();
            releaseRead();
        }
        return page;
    }

    public void clearPaths(long id) {
        deleteCachedFiles(id);
        Object[] args = {id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set path = null, order_path = null, folder_path = null where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

    // Maps the selected sort mode to the stored order value.
    public void setSortOrder(int mode) {
        if (mode == 0) {
            applySortOrder(1);
        } else if (mode == 1) {
            applySortOrder(0);
        } else if (mode == 2) {
            applySortOrder(3);
        }
    }

    public CacheEntry resolve(Context context, Uri fileUri, boolean next) {
        boolean originalOrder = UriHelper.isKnownScheme(fileUri);
        return originalOrder ? findNextEntry(context, fileUri, next) : resolveDirect(context, fileUri, next);
    }

    public void clearPathsByUri(Uri uri) {
        long id = getComicId(uri);
        if (id > 0) {
            clearPaths(id);
        }
    }

    public CacheEntry resolveEntry(Context context, Uri fileUri, boolean next) {
        boolean originalOrder = AppSettings.isOriginalNextBook(context);
        CacheEntry entry;
        if (originalOrder) {
            entry = findAdjacentByOrder(fileUri, next);
        } else {
            FileNameParser fnp = FileNameParser.obtain();
            try {
                fnp.parseUri(fileUri);
                String parent = UiUtils.getParentPath(fileUri);
                entry = findAdjacentBySerieAndYear(parent, fnp, next);
                if (entry == null && fnp.year > 0) {
                    entry = findAdjacentByYear(fnp, next);
                }
                if (entry == null) {
                    entry = findAdjacentBySerie(fnp, next);
                }
            } finally {
                fnp.recycle();
            }
        }
        if (entry != null) {
            Uri id = resolveLocationUri(entry.uri, listComics(false));
            entry.uri = id;
        }
        return entry;
    }

    public CacheEntry resolveDirect(Context context, Uri fileUri, boolean next) {
        boolean originalOrder = AppSettings.isOriginalNextBook(context);
        String parent = UiUtils.getParentPath(fileUri);
        CacheEntry entry;
        if (originalOrder) {
            entry = findAdjacentInFolderByUri(fileUri, next, parent);
        } else {
            FileNameParser fnp = FileNameParser.obtain();
            try {
                fnp.parseUri(fileUri);
                entry = findAdjacentByFolderAndSerie(parent, fnp, next);
                if (entry == null && fnp.year > 0) {
                    entry = findAdjacentInFolderByYear(parent, fnp, next);
                }
                if (entry == null) {
                    entry = findAdjacentInFolderBySerie(parent, fnp, next);
                }
            } finally {
                fnp.recycle();
            }
        }
        if (entry != null) {
            Uri id = resolveLocationUri(entry.uri, listComics(false));
            entry.uri = id;
        }
        return entry;
    }

    // Clears the stored paths of the comics below uri; with directOnly, only those directly inside it.
    public void listChildren(Uri uri, boolean directOnly) {
        Uri.Builder uriBuilder = uri.buildUpon();
        String fixedQuery = SourceRouter.normalizeUrl(uriBuilder.query(null).build(), true, true, false);
        String q = escapeGlob(fixedQuery);
        final String[] projection = {"id", "path"};
        String expr = "path glob ?";
        String[] args = {q};
        Cursor cur = null;
        List list = new ArrayList<>();
        acquireRead();
        try {
            cur = getReadableDatabase().query("comics", projection, expr, args, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    long id = cur.getLong(0);
                    String path = cur.getString(1);
                    if (!directOnly || path.indexOf('/', fixedQuery.length()) < 0) {
                        Uri cacheKey = Uri.parse(path);
                        list.add(new CacheEntry(id, false, cacheKey, null));
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
            releaseRead();
        }
        clearComicPaths(list);
    }

    public CacheEntry findNextEntry(Context context, Uri uri, boolean next) {
        boolean originalOrder = AppSettings.isOriginalNextBook(context);
        List books;
        try {
            Uri parent = DocumentFileUtils.getParentUri(uri);
            books = queryFolder(parent, true,
                    !next ? 1 : 0,
                    originalOrder, false, false, false,
                    AppSettings.isRightToLeft(context),
                    AppSettings.isSortUsingArticle(context), false, null);
            if (books == null) return null;
        } catch (Throwable ignore) {
            return null;
        }
        for (int i = 0; i < books.size(); i++) {
            Comic book = (Comic) books.get(i);
            if (book.getUri3().equals(uri) && i < (books.size() - 1)) {
                book = (Comic) books.get(i + 1);
                return new CacheEntry(book.id, false, book.getUri3(), book.localUri);
            }
        }
        return null;
    }

    public Location saveLocation(long id, String name, int flags, String user, String password, Uri uri) {
        Location loc = new Location();
        loc.id = id;
        loc.name = name;
        loc.flags = flags;
        String clean = SourceRouter.normalizeUrl(SourceRouter.buildCleanUri(uri), true, true, false);
        String full = SourceRouter.normalizeUrl(uri, true, true, false);
        loc.user = user;
        loc.password = password;
        loc.uri = Uri.parse(clean);
        loc.fullUri = Uri.parse(full);

        ContentValues values = new ContentValues();
        values.put("name", loc.name);
        values.put("flags", loc.flags);
        values.put("uri", clean);
        values.put("full_uri", full);
        values.put("user", loc.user);
        values.put("password", loc.password);
        String expr = "id = ?";
        String[] args = {Long.toString(id)};
        acquireWrite();
        try {
            getWritableDatabase().update("locations", values, expr, args);
        } finally {
            releaseWrite();
        }
        return loc;
    }

    // Password of the location whose uri, without its query, is a prefix of the given uri.
    public String getPassword(Uri uri) {
        String query = "select password " +
                "from locations l " +
                "where ? glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*')";
        String[] args = {uri.toString()};
        String pwd = null;
        Cursor cur1 = null;
        acquireRead();
        try {
            cur1 = getReadableDatabase().rawQuery(query, args);
            if (cur1.moveToFirst()) {
                pwd = cur1.getString(0);
            }
        } finally {
            if (cur1 != null)
                cur1.close();
            releaseRead();
        }
        return pwd;
    }

    public Location saveLocationParts(long id, String name, int flags, String scheme, String user,
                                      String password, String host, int port, String path, String query) {
        Uri uri = buildUri(scheme, host, port, path, query).build();
        return saveLocation(id, name, flags, user, password, uri);
    }

    public long getLength(Uri uri) {
        String query = "select length from comics where path = ?";
        String[] args = {SourceRouter.normalizeUrl(uri, false, true, false)};
        Cursor cur1 = null;
        long len = -1;
        acquireRead();
        try {
            cur1 = getReadableDatabase().rawQuery(query, args);
            if (cur1.moveToFirst()) {
                len = cur1.getLong(0);
            }
        } finally {
            if (cur1 != null)
                cur1.close();
            releaseRead();
        }
        return len;
    }

    public void saveOrdering(List locations) {
        ContentValues values = new ContentValues();
        String expr = "id = ?";
        String[] args = {null};

        acquireWrite();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < locations.size(); ++i) {
                Location loc = (Location) locations.get(i);
                values.put("ordering", i);
                args[0] = Long.toString(loc.id);
                db.update("locations", values, expr, args);
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            releaseWrite();
        }
    }

    public void clearLocal(Context context, Uri base, long comic) {
        DocumentFileUtils.delete(context, base);
        acquireWrite();
        try {
            Object[] args = {comic};
            getWritableDatabase().execSQL("update comics set local = null where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

	/**
	 * Lists what ComicDatabase.loadUnread returns for the enclosing database; all listChildren
	 * arguments are ignored.
	 */
	public class ItemQuery extends UriQuery {

		ItemQuery(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked, Object request) {
			return loadUnread(ComicDatabase.this);
		}
	}
	
	/**
	 * Lists what ComicDatabase.loadCompleted returns for the enclosing database; all listChildren
	 * arguments are ignored.
	 */
	public class CollectionQuery extends UriQuery {

		CollectionQuery(Uri uri2) {
			super(uri2);
		}

		@Override
		public List listChildren(Context ct, boolean includeFolder, boolean includeFile, boolean includeHidden, boolean includeLocked,
				Object request) {
			return loadCompleted(ComicDatabase.this);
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
			findMatching(ComicDatabase.this, list, "serie", "series", null, 1, true);
			findMatching(ComicDatabase.this, list, "folder", "folder", null, 2, true);
			ComicDatabase.this.acquireRead();
			Cursor r = null;
			try {
				// favorite comics whose path lies under a location without flag 2
				String sql="select path, length, date " +
					       "from comics c " +
				           "where path is not null and favorite = 1 " +
				               "and (select count(l.id) from locations l " +
				               "where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, " +
				               "replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0";
				
				r = ComicDatabase.this.getReadableDatabase().rawQuery(sql, null);
				if (r != null) {
					ComicDatabase.this.addComicsFromCursor(list, r, 0);
				}
			} finally {
				if (r != null) {
					r.close();
				}
				ComicDatabase.this.releaseRead();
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
			int type = Integer.parseInt(getUri2().getQueryParameter("t"));

			// no query or empty query
			if ((data == null) || data.isEmpty()) {
				return null;
			}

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
		public boolean delete() {
			String id = getUri2().getLastPathSegment();
			// the uri should not be empty
			if ((id == null) || id.isEmpty()) {
				return false;
			}
			return checkUri(ComicDatabase.this, getUri2());
		}
	}

	/**
	 * Lists what ComicDatabase.loadAll returns for the enclosing database; all listChildren
	 * arguments are ignored.
	 */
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
		public boolean delete() {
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

	public interface BrowsableItem {
		public long getId();

		public boolean isDirectory();

		public boolean isAvailable();

		public Uri getUri3();

		public Uri getLocalUri();
	}
}
