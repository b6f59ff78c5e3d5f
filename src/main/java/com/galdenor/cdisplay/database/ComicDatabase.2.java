package com.galdenor.cdisplay.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;
import app.filename.FileNameParser;
import app.filename.StorageVolumeReceiver;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.image.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

public class ComicDatabase extends SQLiteOpenHelper {
    /**
     * Both locks come from the same rwLock, so holding the write lock excludes every reader.
     */
    private final Lock                         writeLock      = rwLock.writeLock();
    private final Lock                         readLock       = rwLock.readLock();
    private boolean closed = false;

    /**
     * Row projection of (id, path, local) returned by the neighbour queries. It is never a
     * directory, and availability is the local flag.
     */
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
     * The ids are read under the read lock, which is released before the write lock is taken, so
     * the thread never holds both. Cover and meta files are removed even if the later writes fail.
     */
    private void resetCategory(int category) {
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
        acquireWrite();
        try {
            // Rows with status > 0 keep their record but lose all path columns. The rest of the
            // category is deleted outright. The two conditions are disjoint.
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

    private void rebuildPaths(SQLiteDatabase sqLiteDatabase) {
        // These arrays are reused for every row, and every slot is overwritten before each
        // execSQL.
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
                        Uri converted = TreeDocumentFile.toMediaUri(ReaderApplication.getInstance(), uri, volumes);
                        if (converted != null) {
                            argsComic[0] = PathBuilder.normalizeUrl(
                                    converted,
                                    s.endsWith("/") || ImageUtils.getExtension(s).isEmpty(),
                                    false,
                                    false
                            );
                            argsComic[1] = ImageUtils.getDecodedUriString(converted);
                            argsComic[2] = ImageUtils.getParentPath(converted);
                            argsComic[3] = cursor.getString(0);
                        } else {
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
                        argsFileCache[0] = ImageUtils.getParentPath(uri);
                        argsFileCache[1] = cursor.getString(0);
                        sqLiteDatabase.execSQL(
                                "update comics set order_path = ?, folder_path = ? where id = ?",
                                argsFileCache
                        );
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t1) {
            t1.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Locations are always normalized as directories. Rows that cannot be converted are left
        // unchanged, and errors in this pass are not caught here.
        try {
            cursor = sqLiteDatabase.rawQuery("select id, uri from locations where uri like 'file://%'", null);
            Object[] argsLocation = new Object[2];
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Uri uri = Uri.parse(cursor.getString(1));
                    Uri converted = TreeDocumentFile.toMediaUri(ReaderApplication.getInstance(), uri, volumes);
                    if (converted != null) {
                        argsLocation[0] = PathBuilder.normalizeUrl(converted, true, false, false);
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
     * Takes the write lock and returns with it held. The caller must release it.
     */
    static void closeReadSession(ComicDatabase database) {
        database.acquireWrite();
    }

    private void clearMetaCache() {
        ImageUtils.deleteFile(ReaderApplication.getInstance().getCacheDir().getPath() + "/metas", true);
    }
    /**
     * Each cache file is named "<id>.<ext>". A non-numeric name is deleted. A known id is copied
     * to its resolved document URI and its local column is updated. A failed copy deletes the
     * cache file. An unknown id or an unresolved URI leaves the file in place.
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
                            // The cursor is closed before the copy and then nulled, so the finally
                            // block does not close it a second time.
                            cursor.close();
                            cursor = null;
                            Uri uri = app.resolveDocumentUri(Uri.parse(s), null);
                            if (uri != null) {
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
     * Re-parses every stored path into the split name columns in one transaction. parser.title
     * goes to serie and parser.subtitle to title, and the 13 bind indexes match the placeholders
     * in order. The compiled statement is reused, so every index is rebound for each row.
     */
    private void updateComicMetadata(SQLiteDatabase sqLiteDatabase) {
        FileNameParser parser = FileNameParser.obtain();
        Cursor cursor = null;
        SQLiteStatement statement = null;

        try {
            sqLiteDatabase.beginTransaction();
            statement = sqLiteDatabase.compileStatement(
                    "update comics set serie = ?, folder = ?, title = ?, num_start = ?, num_end = ?, num_version = ?, volume = ?, count = ?, year = ?, order_path = ?, folder_path = ?, search_name = ? where id = ?"
            );
            cursor = sqLiteDatabase.rawQuery("select id, path from comics where path is not null", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Uri uri = Uri.parse(cursor.getString(1));
                    parser.parseUri(uri);
                    bindNullableString(statement, 1, parser.title);
                    bindNullableString(statement, 2, parser.folder);
                    bindNullableString(statement, 3, parser.subtitle);
                    statement.bindLong(4, parser.number);
                    statement.bindLong(5, parser.numberEnd);
                    statement.bindLong(6, parser.subNumber);
                    statement.bindLong(7, parser.volume);
                    statement.bindLong(8, parser.total);
                    statement.bindLong(9, parser.year);
                    bindNullableString(statement, 10, ImageUtils.getDecodedUriString(uri));
                    bindNullableString(statement, 11, ImageUtils.getParentPath(uri));
                    bindNullableString(statement, 12, ImageUtils.getFileNameWithoutExtension(uri));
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
            // This runs in finally, so the rows updated before any failure are still committed.
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            parser.recycle();
        }
    }

    /**
     * The writable handle is obtained before the lock is taken. Only the update runs under the
     * write lock.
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
     * Reloads the entries for uri and releases each one. It returns false only on an IOException.
     * A null result still counts as success.
     */
    private boolean invalidateUri(Uri uri) {
        List<ComicEntry> entries;
        try {
            entries = loadItems(uri, false, 0, false, false, false, true, true, false, false, null);
        } catch (IOException e) {
            return false;
        }
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).release(false);
            }
        }

        return true;
    }

    static List listByPath(ComicDatabase database, String s) {
        return database.listFolders(s);
    }

    private CacheEntry findAdjacentByOrder(Uri uri, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.order_path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.order_path ");
        if (forward)
            stringbuilder.append("> ? ");
        else
            stringbuilder.append("< ? ");
        // Compared against order_path, which stores getDecodedUriString of the path. The
        // comparisons are strict, so a row with an equal order_path is never returned.
        list.add(Uri.decode(ImageUtils.getDecodedUriString(uri)));
        if (forward)
            stringbuilder.append("order by c.order_path ");
        else
            stringbuilder.append("order by c.order_path desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * The parameter is a comic id. It selects the covers/cover-<id>.webp and metas/meta-<id>.bin
     * files.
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
     * Same prefix filter as the global variant, restricted to folder_path s. The folder argument
     * is bound first.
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
        list.add(Uri.decode(ImageUtils.getDecodedUriString(uri)));
        if (forward)
            stringbuilder.append("order by c.order_path ");
        else
            stringbuilder.append("order by c.order_path desc ");
        stringbuilder.append("limit 1");
        return queryComic(stringbuilder.toString(), list);
    }

    /**
     * Strictly later or earlier year within the same serie. Going back also requires year > 0, so
     * rows without a year are never returned in that direction.
     */
    private CacheEntry findAdjacentByYear(FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.serie == ? and c.year ");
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
     * Returns -1, 0 or 1, the same result as Integer.compare.
     */
    private static int compareInts(int a, int b) {
        if (a < b)
            return -1;
        if (a == b)
            return 0;
        return 1;
    }

    static List findMatching(ComicDatabase database, List list, String s, String s1, String s2, int i, boolean b) {
        return database.queryGroups(list, s, s1, s2, i, b);
    }

    /**
     * Same serie and either the same year or the same folder. Going forward, a row matches if it
     * has a higher num_end in the same volume, the same num_end with a higher num_version, or any
     * later volume. Going back, the current start number is compared with the row's num_end
     * instead. For issue 3-4 of volume 1, forward needs num_end > 4 and back needs num_end < 3.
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
            // The six values appended below must follow the placeholder order of this clause
            // exactly.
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

    private CacheEntry findAdjacentByFolderAndSerie(String s2, FileNameParser parser, boolean forward) {
        final StringBuilder stringbuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        stringbuilder
                .append("select c.id, c.path, c.local from comics c where c.path is not null and (select count(l.id) from locations l where (l.flags & 2 = 0) and path glob(replace(l.uri, ltrim(l.uri, replace(l.uri, '?', '' ) ), '') || '*') limit 1) > 0 and c.folder_path == ? and c.serie == ? ");
        list.add(s2);
        list.add(parser.title);
        // A year filter is added only for a known year; rows with year -1 still match it. Its
        // argument sits between the serie and the six range values, so the bind order shifts by
        // one.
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

    private void acquireRead() {
        readLock.lock();
    }

    /**
     * Moves to the neighbouring serie by string order and ignores folder and year. Within that
     * serie it picks the first issue going forward and the last one going back.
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
     * Like the previous method but limited to one folder, and the year is left out of the
     * ordering.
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
     * Produces an index named "<table>_<field>_index". IF NOT EXISTS makes repeated calls no-ops.
     * The names are formatted into the SQL directly, so they must be plain identifiers.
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

}
