package com.galdenor.cdisplay.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseBooleanArray;
import com.galdenor.cdisplay.settings.AppSettings;
import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;
import app.filename.StorageVolumeReceiver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

    public class ComicDatabase extends SQLiteOpenHelper {

        /**
         * Recycled Comic objects for listChildUris. The queue allows polling from several threads,
         * and clearRecycledPool empties it.
         */
        private final Queue<Comic> entryPool = new LinkedBlockingQueue<>();

        private boolean dirtyMetadata = false;

        private boolean rebuildPathsPending = false;

        private boolean dirtyLocations = false;
        private boolean dirtySettings = false;
        private boolean flushMetadataCache = false;
        private boolean flushLocations = false;

        /**
         * Each step clears its flag only after the step returns, so a throwing step keeps its flag
         * set, and the later steps do not run on that call.
         */
        public void flushPendingChanges() {
            if (dirtyMetadata) {
                acquireWrite();
                try {
                    updateComicMetadata(getWritableDatabase());
                    dirtyMetadata = false;
                } finally {
                    releaseWrite();
                }
            }

            if (dirtyLocations) {
                acquireRead();
                try {
                    removeStaleComicFiles(getReadableDatabase());
                    dirtyLocations = false;
                } finally {
                    releaseRead();
                }
            }

            if (rebuildPathsPending) {
                SQLiteDatabase database = getWritableDatabase();
                rebuildPaths(database);
                rebuildPathsPending = false;
            }

            if (dirtySettings) {
                AppSettings.clearHistory(ReaderApplication.getInstance());
                dirtySettings = false;
            }

            if (flushLocations) {
                fixLocationUris();
                flushLocations = false;
            }

            // this flag is not cleared here
            if (flushMetadataCache) {
                clearMetaCache();
            }
        }

        public boolean hasPendingChanges() {
            // Opening the helper first makes SQLiteOpenHelper create or upgrade the database
            // before the flags are read.
            getReadableDatabase();
            return dirtyMetadata || dirtyLocations || dirtySettings || rebuildPathsPending || flushLocations || flushMetadataCache;
        }

        public static class CacheEntry implements BrowsableItem {
            public long id;
            public boolean local;
            public Uri uri;
            public Uri coverUri;

            CacheEntry(long id, boolean local, Uri fileUri, Uri coverUri) {
                this.id = id;
                this.local = local;
                this.uri = fileUri;
                this.coverUri = coverUri;
            }

            @Override
            public Uri getCoverUri() {
                return this.coverUri;
            }

            /**
             * Availability is the local flag given at construction, and an entry is never a
             * directory.
             */
            @Override
            public boolean isAvailable() {
                return this.local;
            }

            @Override
            public boolean isDirectory() {
                return false;
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public long getId() {
                return id;
            }
        }

        public class ReadingSettings {
            public int pageCount = 0;
            public int direction = 0;
            public int crop = 0;
            public int color = 0;
            public SparseBooleanArray bookmarks = null;
        }

        public class DatabaseFolder extends VirtualFolder {
            DatabaseFolder(Uri uri) {
                super(uri);
            }

            @Override
            public List listFiles(Context context, boolean sorted, boolean showAll, boolean refresh, boolean recursive, Object tag) {
                // All arguments are ignored, and the list always comes from the database entries.
                return ComicDatabase.getDatabaseEntries(ComicDatabase.this);
            }
        }

        /**
         * Appends to the given list without clearing it, in ordering order.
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
            // Bit 1 of flags marks an enabled location, and null selects all rows.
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
         * Only local uris are rewritten. The first location, in list order, with a non-empty user
         * and the same scheme and authority whose path prefixes the file path supplies the
         * authority. Otherwise the uri is returned unchanged.
         */
        public Uri resolveLocationUri(Uri fileUri, List<Location> locations) {
            if (PathBuilder.isLocal(fileUri)) {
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
         * Builds one directory entry per distinct next path segment among persisted tree
         * permissions below fileUri. With fileUri segments [tree, a] and a permission [tree, a, b,
         * c], the entry is "b".
         */
        public List<BrowsableItem> listChildUris(Uri fileUri, boolean sorted, int sortMode, boolean showAll) {
            List<UriPermission> permissions = ReaderApplication.getInstance().getContentResolver().getPersistedUriPermissions();
            List<BrowsableItem> entries = new ArrayList<>();
            Set<String> nameSet = new HashSet<String>();
            List<String> segments = fileUri.getPathSegments();
            for (int i = 0; i < permissions.size(); i++) {
                UriPermission permission = permissions.get(i);
                Uri permissionUri = permission.getUri();
                permissionUri = TreeDocumentFile.documentToMediaUri(permissionUri, true);
                String authority = permissionUri.getAuthority();
                if (authority != null && authority.equals(fileUri.getAuthority())) {
                    List<String> permissionSegments = permissionUri.getPathSegments();
                    // Only permissions strictly deeper than fileUri can supply a child name.
                    if (segments.size() < permissionSegments.size()) {
                        int segmentIndex = 0;
                        while (segmentIndex < segments.size() && segments.get(segmentIndex).equals(permissionSegments.get(segmentIndex))) {
                            segmentIndex++;
                        }
                        if (segmentIndex != segments.size()) {
                            break;
                        }
                        String name = permissionSegments.get(segmentIndex);
                        // Names starting with '.' are skipped unless showAll is set, and the set
                        // drops repeats from several permissions.
                        if (name != null && (showAll || !name.startsWith("."))) {
                            nameSet.add(name);
                        }
                    }
                }
            }
            for (String name : nameSet) {
                // Pooled Comic objects are reused, so source and id are reassigned every time.
                Comic entry = entryPool.poll();
                if (entry == null) {
                    entry = new Comic();
                }
                entry.source = new TreeDocumentFile(fileUri.buildUpon().appendPath(name).appendPath("").build());
                entry.id = 0;
                entries.add(entry);
            }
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
                                // Every entry built above is a Comic, so the cast holds.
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

        public Location insertLocation(SQLiteDatabase database, String name, int flags, String user, String password, Uri uri) {
            Location location = new Location();
            location.name = name;
            location.flags = flags;
            // The uri column stores the normalized base uri used for prefix matching, and full_uri
            // stores the whole normalized uri.
            String normalizedUri = PathBuilder.normalizeUrl(PathBuilder.toBaseUri(uri), true, true, false);
            String fullUrl = PathBuilder.normalizeUrl(uri, true, true, false);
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
            // After insert, ordering is set to the new id so the location sorts last under
            // loadLocations' "ordering ASC". If insert fails and returns -1, the update matches no
            // row.
            location.id = database.insert("locations", null, values);
            values.clear();
            values.put("ordering", location.id);
            database.update("locations", values, "id = ?", new String[]{Long.toString(location.id)});
            return location;
        }

        public void clearRecycledPool() {
            entryPool.clear();
        }

        public void setLocalUri(long id, Uri uri) {
            // The uri must be non-null, since toString is called before the update.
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

        void updateLocationPassword(Uri uri, String password) {
            // Matching ids are gathered and the cursor closed before the write lock is taken.
            // Locations match on scheme, host and user info, ignoring the path, so every location
            // on that server gets the new password.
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
                    // The same args array is reused, and only the id slot changes per update.
                    args[1] = locationIds.get(i).toString();
                    database.execSQL("update locations set password = ? where id = ? ", args);
                }
            } finally {
                releaseWrite();
            }
            locationIds.clear();
        }

        public int countStartedComics() {
            int count = 0;
            acquireRead();
            try {
                // A comic counts as started only with a path, a status above 0 and a recorded last
                // page.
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
                // This sets the flag that the next loadComics call with a null uri reads, so it
                // re-checks comics of every location type against the remaining locations.
                AppSettings.setCleanDbNetworkLocations(ReaderApplication.getInstance(), true);
            }
        }

        public void updateReadingSettings(long id, int pageCount, int direction, int crop, int color, SparseBooleanArray bookmarks) {
            String bookmarkList;
            // Only the keys are stored, comma separated, so the value of each key is ignored. Keys
            // 3, 7 and 12 become "3,7,12". A null or empty array stores SQL NULL, and loadComics
            // deletes rows only while bookmarks is null.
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
            Object[] args = new Object[]{pageCount, direction, crop, color, bookmarkList, id};
            acquireWrite();
            try {
                getWritableDatabase().execSQL("update comics set page_count = ?, direction = ?, crop = ?, color = ?, bookmarks = ? where id = ?", args);
            } finally {
                releaseWrite();
            }
        }

        public void setFavorite(long id, boolean favorite) {
            Object[] args = new Object[]{favorite ? 1 : 0, id};
            acquireWrite();
            try {
                getWritableDatabase().execSQL("update comics set favorite = ? where id = ?", args);
            } finally {
                releaseWrite();
            }
        }

        public Location findLocation(Uri uri) {
            String[] args = new String[]{PathBuilder.normalizeUrl(uri, false, true, false)};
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

        public void setFavoriteType2(String name, boolean add) {
            Object[] args = new Object[]{name};
            acquireWrite();
            try {
                if (add) {
                    // A conflicting insert is ignored rather than failing, and deleting an absent
                    // name changes nothing.
                    getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites(type, name) VALUES(2, ?)", args);
                } else {
                    getWritableDatabase().execSQL("DELETE FROM favorites where type=2 and name=?", args);
                }
            } finally {
                releaseWrite();
            }
        }

        public void setFavoriteUnder(Uri folderUri, boolean favorite) {
            Object[] args = new Object[]{favorite ? 1 : 0, PathBuilder.normalizeUrl(folderUri, true, false, false)};
            acquireWrite();
            try {
                if (favorite) {
                    // The glob adds '*', so comics in sub-folders of folderUri are changed too.
                    getWritableDatabase().execSQL("update comics set favorite = ? where folder_path glob(? || '*')", args);
                } else {
                    getWritableDatabase().execSQL("update comics set favorite = ? where folder_path glob(? || '*')", args);
                }
            } finally {
                releaseWrite();
            }
        }

        public void setFavoriteType1(String name, boolean add) {
            Object[] args = new Object[]{name};
            acquireWrite();
            try {
                if (add) {
                    // A conflicting insert is ignored rather than failing, and deleting an absent
                    // name changes nothing.
                    getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites(type, name) VALUES(1, ?)", args);
                } else {
                    getWritableDatabase().execSQL("DELETE FROM favorites where type=1 and name=?", args);
                }
            } finally {
                releaseWrite();
            }
        }

        public void setPageCount(long id, int pageCount) {
            // Zero or negative counts leave the stored page count unchanged.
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
            // one for each sub-folder removed. Any error while listing or deleting reports 0.
            try {
                List<Uri> children = DocumentFileUtils.listChildren(context, folderUri);
                int count = children.size();
                for (Uri child : children) {
                    if (DocumentFileUtils.getFileType(context, child) == 1 && pruneEmptyFolders(context, child) == 0) {
                        DocumentFileUtils.delete(context, child);
                        count--;
                    }
                }
                return count;
            } catch (Throwable e) {
                return 0;
            }
        }

        public void setDirectionForFolder(String folder, int direction) {
            Object[] args = new Object[]{direction, folder};
            acquireWrite();
            try {
                // Only comics whose path lies under some location's uri prefix, the same test as
                // findLocation, are changed.
                getWritableDatabase().execSQL("update comics set direction = ? where folder = ? and (select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0", args);
            } finally {
                releaseWrite();
            }
        }

        public static class ComicStats {
            public int count;
            public long time;

            public ComicStats(int count, long time) {
                this.count = count;
                this.time = time;
            }
        }

        public void loadComicStats(ComicStats stats) {
            acquireRead();
            Cursor cursor = null;
            try {
                // Counts only comics with a local uri and sums their length column.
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

        public int countNextIssues() {
            int count = 0;
            acquireRead();
            Cursor cursor = null;
            try {
                if (AppSettings.isFindNextComicInFolder(ReaderApplication.getInstance())) {
                    // Counts unread (status 0) comics that directly follow finished (status 2)
                    // ones of the same serie and year, and of the same folder_path in this branch.
                    // If issues up to num_end 5 are finished, an unread one with num_start 6
                    // counts. A volume one above the highest finished volume also counts. Negative
                    // num_end or volume, or no finished row (nulls from the left join), never
                    // match. Only paths under a location without flag bit 2 are counted.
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

        private static class ComicRow {
            long comicId;
            String path;
            int length;
            int category;
            boolean favorite;
        }

        public void loadComics(Context context, StorageVolumeReceiver volumeReceiver, Uri fileUri) {
            boolean archivesAreComics = AppSettings.isArchivesAreComics(context);
            boolean pdfEnabled = AppSettings.isPdfEnabled(context);
            boolean foldersAreComics = AppSettings.isFoldersAreComics(context);
            List<BrowsableItem> entries = new ArrayList<BrowsableItem>();
            List<ComicRow> comics = new ArrayList<>();
            // Rows are copied into ComicRow objects so the read lock and cursor are released
            // before the slower per-file existence checks.
            acquireRead();
            Cursor cursor = null;
            boolean cleanAll = false;
            try {
                if (fileUri == null) {
                    if (AppSettings.isCleanDbNetworkLocations(context)) {
                        cursor = getReadableDatabase().rawQuery("select id, path, loc_type, category, " +
                                "(select count(l.id) from locations l where path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) as loc_count " +
                                "from comics where path is not null", null);
                        cleanAll = true;
                        // The clean flag is reset as soon as the full query is chosen, so a full
                        // clean runs once per request, even if a later step fails.
                        AppSettings.setCleanDbNetworkLocations(context, false);
                    } else {
                        cursor = getReadableDatabase().rawQuery("select id, path, loc_type, category, 1 as loc_count from comics where loc_type < 2 and path is not null", null);

                    }
                } else {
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
                        // Column 2 is loc_type, so length holds the location type, and the switch
                        // below branches on it.
                        row.length = cursor.getInt(2);
                        row.category = cursor.getInt(3);
                        // Column 4 is loc_count, so favorite is true only when no location prefix
                        // matches the path. Outside the cleanAll query loc_count is the constant
                        // 1, which leaves favorite false.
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
                // Comics whose category is switched off in settings (0 folders, 1 archives, 3 PDF)
                // are collected without the existence check.
                if ((category == 0 && !foldersAreComics)
                        || (category == 1 && !archivesAreComics)
                        || (category == 3 && !pdfEnabled)) {
                    entries.add(new CacheEntry(comic.comicId, false, null, null));
                } else {
                    int localStatus = UriHelper.checkLocalExists(context, filePathUri, storageVolume);
                    if (localStatus == 0) {
                        // Entries are collected only when the file is reported missing (status 0).
                        // Type 0 is always collected, type 1 only while the volume receiver can
                        // reach the uri, and type 2 only when no location matches. Any other type
                        // is never collected.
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
            // Deletion happens only for the library-wide pass, never for a single fileUri. It
            // keeps rows with status above 1 or with bookmarks, and without cleanAll it is limited
            // to loc_type < 2, the same rows the query read.
            if (fileUri == null) {
                acquireWrite();
                try {
                    SQLiteDatabase database = getWritableDatabase();
                    if (cleanAll) {
                        database.execSQL("delete from comics where status <= 1 and path is null and bookmarks is null");
                    } else {
                        database.execSQL("delete from comics where loc_type < 2 and status <= 1 and path is null and bookmarks is null");
                    }
                } finally {
                    releaseWrite();
                }
            }
        }

        public void setDirectionUnder(Uri folderUri, int direction) {
            Object[] args = new Object[]{direction, PathBuilder.normalizeUrl(folderUri, true, false, false)};
            acquireWrite();
            try {
                // The glob adds '*', so comics in all sub-folders of folderUri get the new
                // direction.
                getWritableDatabase().execSQL("update comics set direction = ? where folder_path glob(? || '*')", args);
            } finally {
                releaseWrite();
            }
        }
    }
