package com.galdenor.cdisplay.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.SparseBooleanArray;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.image.ImageUtils;
import app.filename.DocumentFileUtils;
import app.filename.FileNameParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import storage.LocalCache;

/**
 * Helper over the comics and locations tables. Every query here is wrapped in
 * acquireRead/releaseRead or acquireWrite/releaseWrite, and the release is in a finally block so a
 * failed query cannot leave the lock held.
 */
public class ComicDatabase extends SQLiteOpenHelper {

    public interface ComicItem {
        Uri getCoverUri();

        boolean isAvailable();

        Uri getUri();

        long getId();

        boolean isDirectory();
    }

    public interface ComicTask {
        long getLength();

        boolean handleError(int errorMessage, int errorResponse, int errorType);

        int getPage();

        boolean accept(Comic comic);

        boolean isActive();

        int getStatus();

        int getCount();
    }

    /**
     * Parsed numeric fields start at -1, which means unknown, and getTitle skips them. lastPage,
     * pageCount, favorite, ordering and folder start at 0 instead.
     */
    public class Comic implements ComicItem {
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
        public Uri coverUri = null;
        public long date = -1L;
        public long length = 0L;
        public boolean dirty = false;
        public boolean available = false;
        public boolean selected = false;
        public StorageProvider source;

        public Uri getDataUri() {
            return coverUri;
        }

        public boolean hasFolderSource() {
            return source instanceof EmptyStorageProvider;
        }

        public void release(boolean forceLocal) {
            if (id != 0L && !isFolderEntry()) {
                if (forceLocal) {
                    Uri uri = getDataUri();
                    if (uri != null) {
                        LocalCache.getInstance().removeFile(uri, id);
                        coverUri = null;
                    }
                    return;
                }
                source.isVisible();
                LocalCache.getInstance().removeComic(id);
                return;
            }
            source.isVisible();
        }

        public boolean isFolderEntry() {
            return source instanceof FolderEntry;
        }

        public boolean isSameAs(Comic other) {
            return year == other.year || ImageUtils.getParentPath(getUri()).equals(ImageUtils.getParentPath(other.getUri()));
        }

        @Override
        public Uri getCoverUri() {
            return coverUri;
        }

        @Override
        public boolean isAvailable() {
            return available;
        }

        @Override
        public boolean equals(Object obj) {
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
            // If either side is dirty, the result is false and both flags are cleared. Repeating
            // the same comparison can then return true.
            if (dirty || comic.dirty) {
                dirty = false;
                comic.dirty = false;
                return false;
            }
            // Only these fields are compared. length, selected and source are left out, so two
            // comics from different sources can be equal.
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
                    && Objects.equals(coverUri, comic.coverUri)
                    && Boolean.valueOf(available).equals(comic.available)
                    && numVersion == comic.numVersion;
        }

        @Override
        public Uri getUri() {
            return source.getUri();
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean isDirectory() {
            // An id of 0 marks a directory, but only when the source is not a FolderEntry.
            return id == 0L && !isFolderEntry();
        }

        /**
         * For example, title "X", volume 2, numStart 5, numVersion 1, numEnd 7, count 10 and
         * subtitle "Y" give "X vol.2 #5.1-7 (of 10) Y". A positive year is appended in
         * parentheses.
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
                    // numVersion 0 still prints as ".0", because the test is >= 0.
                    if (numVersion >= 0) {
                        s.append('.');
                        s.append(numVersion);
                    }
                    // A single issue with numEnd equal to numStart prints one number, not a range.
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
            // Without a parsed title, the source's own display name is used.
            return source.getDisplayName();
        }

        public int getIconRes() {
            return source.getIconId(isDirectory());
        }
    }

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

        @Override
        public int getIconId(boolean image) {
            String host = getUri().getHost();
            // The uri must have a host. A switch on a null String throws NullPointerException.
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

        @Override
        public String getDisplayName() {
            return getUri().getLastPathSegment();
        }

        @Override
        public List listChildren(Context context, boolean images, boolean hidden, boolean filtered, boolean hidden2, Object selected) {
            Uri uri = getUri();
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
                return ComicDatabase.queryByFieldFor(ComicDatabase.this, field, selection);
            }
            return ComicDatabase.findMatching(ComicDatabase.this, new ArrayList<>(), field, host, null, filterType, false);
        }

        @Override
        public boolean isVisible() {
            String lastPathSegment = getUri().getLastPathSegment();
            // A uri with no, or an empty, last segment is reported as not visible without
            // querying.
            if (lastPathSegment != null && !lastPathSegment.isEmpty()) {
                return ComicDatabase.checkUri(ComicDatabase.this, getUri());
            }
            return false;
        }

        @Override
        public long getSize() {
            return size;
        }
    }

    public class RootEntry extends UriQuery {
        RootEntry(Uri uri) {
            super(uri);
        }

        @Override
        public List listChildren(Context context, boolean images, boolean hidden, boolean filtered, boolean hidden2, Object selected) {
            return ComicDatabase.listRootEntries(ComicDatabase.this);
        }
    }

    public class PageState {
        public int lastPage = 0;
        public int direction = 0;
        public int crop = 0;
        public int color = 0;
        public SparseBooleanArray bookmarks = null;
    }

    public static class CacheEntry implements ComicItem {
        public long id;
        public Uri uri;
        public Uri coverUri;
        public boolean local;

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
        public Uri getUri() {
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

    public static class Location {
        public Uri uri;
        public Uri fullUri;
        public long id;
        public String name;
        public int flags;
        public String user;
        public String password;

        public static Uri buildUri(String scheme, String user, String password, String host, int port, String path, String query) {
            Uri uri = ComicDatabase.buildUri(scheme, host, port, path, query).build();
            return withCredentials(user, password, uri);
        }

        public static Uri withCredentials(String user, String password, Uri uri) {
            // The uri comes back unchanged when there is no user or when SourceRouter.isLocal
            // rejects it.
            if (user == null || user.isEmpty() || !SourceRouter.isLocal(uri)) {
                return uri;
            }
            StringBuilder sb = new StringBuilder();
            // a user of the form name@host with the uri's host keeps only the name
            String[] parts = user.split("@");
            if (parts.length == 2 && parts[1].equals(uri.getHost())) {
                sb.append(parts[0]);
            } else {
                // Uri.encode also encodes '@', so a user such as "bob@other" on host "nas" becomes
                // "bob%40other@nas" and cannot end the authority early. The bare name kept in the
                // branch above is not encoded.
                sb.append(Uri.encode(user));
            }
            if (password != null && !password.isEmpty()) {
                sb.append(":");
                sb.append(Uri.encode(password));
            }
            sb.append("@");
            sb.append(uri.getHost());
            int port = uri.getPort();
            // getPort returns -1 when the uri has no port, so the port is left out.
            if (port > 0) {
                sb.append(':');
                sb.append(port);
            }
            // The authority is set as already encoded, so the encoded user and password are not
            // encoded a second time.
            return uri.buildUpon().encodedAuthority(sb.toString()).build();
        }

        /**
         * Unlike withCredentials, this always rewrites the authority. With no user, the authority
         * is just host and port. A user with no '@', or with more than one, is appended as is.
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

        public Uri getAuthenticatedUri() {
            // Credentials are applied to fullUri, not to the cleaned uri.
            return withCredentials(user, password, fullUri);
        }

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

        public boolean isWritable() {
            // Flag bit 4 set means read-only and bit 2 set means not browsable. Flags of 0 allow
            // both.
            return (flags & 4) == 0;
        }

        public boolean isBrowsable() {
            return (flags & 2) == 0;
        }
    }

    /**
     * Queues rows of 21 values in the column order of the INSERT below. Rows are written every 500
     * and on close. The id of each inserted row is appended to outIds in insert order. A row that
     * fails adds no id, so outIds can be shorter than the number of rows put, and ids cannot be
     * matched to rows by position. close must be called to write the remainder and free the
     * statement.
     */
    private static class BatchInserter {
        private ComicDatabase db;
        private final List values = new ArrayList<>();
        private final List outIds;
        private Object[] current = null;
        private SQLiteStatement stmt = null;

        BatchInserter(ComicDatabase db, List ids) {
            this.db = db;
            outIds = ids;
        }

        public void startRow() {
            // 21 is the number of placeholders. Columns never set stay null and are bound as NULL.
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
            // Checked after each row, so a batch never exceeds 500.
            if (values.size() == 500) {
                flush();
            }
        }

        // Inserts the queued rows in one transaction; rows that fail to insert are skipped.
        private void flush() {
            SQLiteDatabase dbb = db.getWritableDatabase();
            ComicDatabase.acquireWriteFor(db);
            try {
                // Compiled once and reused for every batch until close.
                if (stmt == null)
                    stmt = db.getWritableDatabase().compileStatement("INSERT INTO comics(path,serie,title,num_start,num_end,num_version,volume,count,year,category,status,last_page,page_count,favorite,loc_type,length,date,order_path,folder_path,search_name,folder) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                dbb.beginTransaction();

                try {
                    for (int i = 0; i < values.size(); i++) {
                        Object[] row = (Object[]) values.get(i);
                        for (int j = 0; j < row.length; j++) {
                            Object val = row[j];
                            if (val == null) {
                                stmt.bindNull(j + 1);
                            } else if (val instanceof String) {
                                stmt.bindString(j + 1, (String) val);
                            } else if (val instanceof Long) {
                                stmt.bindLong(j + 1, (long) val);
                            } else if (val instanceof Integer) {
                                // Integer values are widened and bound as long, the same as Long.
                                stmt.bindLong(j + 1, (int) val);
                            }
                        }
                        try {
                            long newid = stmt.executeInsert();
                            outIds.add(newid);
                        } catch (Throwable ignore) {
                        }
                    }
                } finally {
                    dbb.setTransactionSuccessful();
                    dbb.endTransaction();
                }
            } finally {
                ComicDatabase.releaseWriteFor(db);
                // The queue is cleared even when the flush throws, so the rows of a failed batch
                // are dropped, not retried.
                values.clear();
            }
        }

        public void close() {
            if (values.size() > 0)
                flush();
            if (stmt != null)
                stmt.close();
            stmt = null;
            db = null;
        }
    }

    public int getLastPage(long id) {
        String[] columns = {"last_page"};
        String[] args = {Long.toString(id)};
        acquireRead();
        Cursor cur = null;
        int page;
        try {
            cur = getReadableDatabase().query("comics", columns, "id = ?", args, null, null, null);
            page = 0;
            // A missing comic reads as page 0.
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
        evictCached(id);
        Object[] args = {id};
        acquireWrite();
        try {
            getWritableDatabase().execSQL("update comics set path = null, order_path = null, folder_path = null where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

    // Maps the selected sort mode to the stored order value.
    public void setSortMode(int mode) {
        if (mode == 0) {
            applySortOrder(1);
        } else if (mode == 1) {
            applySortOrder(0);
        } else if (mode == 2) {
            applySortOrder(3);
        }
    }

    public CacheEntry resolve(Context context, Uri fileUri, boolean next) {
        // Known schemes go to findNextEntry. All other uris go to resolveDirect.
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
        // With original order, the neighbour comes by stored order. Otherwise three searches are
        // tried in turn: same parent with serie, then year alone (only if the file name gave a
        // positive year), then serie alone.
        boolean originalOrder = AppSettings.isOriginalNextBook(context);
        CacheEntry entry;
        if (originalOrder) {
            entry = findAdjacentByOrder(fileUri, next);
        } else {
            FileNameParser fnp = FileNameParser.obtain();
            try {
                fnp.parseUri(fileUri);
                String parent = ImageUtils.getParentPath(fileUri);
                entry = findAdjacentBySerieAndYear(parent, fnp, next);
                if (entry == null && fnp.year > 0) {
                    entry = findAdjacentByYear(fnp, next);
                }
                if (entry == null) {
                    entry = findAdjacentBySerie(fnp, next);
                }
            } finally {
                // The parser is pooled. It is recycled in finally and must not be used afterwards.
                fnp.recycle();
            }
        }
        if (entry != null) {
            // The found uri is mapped again against the current locations before it is returned.
            Uri id = resolveLocationUri(entry.uri, listLocations(false));
            entry.uri = id;
        }
        return entry;
    }

    public CacheEntry resolveDirect(Context context, Uri fileUri, boolean next) {
        boolean originalOrder = AppSettings.isOriginalNextBook(context);
        String parent = ImageUtils.getParentPath(fileUri);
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
            Uri id = resolveLocationUri(entry.uri, listLocations(false));
            entry.uri = id;
        }
        return entry;
    }

    // Clears the stored paths of the comics below uri; with directOnly, only those directly inside it.
    public void clearPathsUnder(Uri uri, boolean directOnly) {
        Uri.Builder uriBuilder = uri.buildUpon();
        // The query is dropped before normalizing, so matching runs on the path alone. escapeGlob
        // makes glob characters in the path match literally.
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
        // This runs after the cursor is closed and the read lock is released.
        clearComicPaths(list);
    }

    public CacheEntry findNextEntry(Context context, Uri uri, boolean next) {
        boolean originalOrder = AppSettings.isOriginalNextBook(context);
        List books;
        try {
            Uri parent = DocumentFileUtils.getParentUri(uri);
            // The folder is listed with the order argument 1 when next is false, and 0 when it is
            // true. Any failure while listing yields null.
            books = loadItems(parent, true,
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
            // The comic after uri in the listed order is returned. null comes back when uri is not
            // in the list or is its last item.
            if (book.getUri().equals(uri) && i < (books.size() - 1)) {
                book = (Comic) books.get(i + 1);
                return new CacheEntry(book.id, false, book.getUri(), book.coverUri);
            }
        }
        return null;
    }

    public Location saveLocation(long id, String name, int flags, String user, String password, Uri uri) {
        Location loc = new Location();
        loc.id = id;
        loc.name = name;
        loc.flags = flags;
        // The uri column gets the cleaned uri and full_uri gets the complete one, both normalized
        // with the same flags.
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
            // This is only an update. With no row for id, nothing is stored, yet the Location is
            // still returned.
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
        // The path is normalized with its first flag false, unlike the other lookups here. -1
        // means no such comic.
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
            // Each location's ordering becomes its index in the list. All updates share one
            // transaction and reuse the same values and args.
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
        // The local document is deleted before the column is cleared.
        DocumentFileUtils.delete(context, base);
        acquireWrite();
        try {
            Object[] args = {comic};
            getWritableDatabase().execSQL("update comics set local = null where id = ?", args);
        } finally {
            releaseWrite();
        }
    }

}
