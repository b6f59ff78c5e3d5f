package com.galdenor.cdisplay.database;

import android.net.Uri;

/**
 * Folder rules of the browse listing (PageLoader's QueryTask).
 */
public class FolderHelper {
    /**
     * Whether a listing refused with a SecurityException can be built instead from the persisted
     * tree grants (ComicDatabase.queryFolderFallback), which are media uris.
     */
    public static boolean supportsFallback(Uri uri) {
        return UriHelper.isMediaScheme(uri);
    }

    /**
     * On a refresh, drops the folder's cached thumbnail so that its cover is built again from what
     * the folder holds now, as the home list's refresh does for its folders.
     */
    public static void loadFolderDetails(ComicDatabase.Comic comic) {
        UriHelper.evictCachedThumbnail(comic);
    }
}
