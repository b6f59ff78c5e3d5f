/*
 * Static helpers that sort Android Uris by scheme (file, media, content, smb, ftp, ftps and the
 * in-app "app" scheme) and route each one to its storage type: NetworkFile for smb,
 * FtpDocumentFile for ftp and ftps, and TreeDocumentFile for media. Callers use it to open streams
 * or sources, check that local files exist, build listing entries, rebuild URL strings without
 * credentials, pick icons and titles, and ask the user for storage permission. A connection opened
 * by openSource is returned in OpenResult.handle and must later be passed to releaseHandle. The
 * compiled password pattern is the only state kept between calls.
 */
package com.galdenor.cdisplay.database;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.image.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;

import app.core.ReaderApplication;

import app.filename.UuidGenerator;

import app.image.ImageFrame;

abstract public class UriHelper {
    /**
     * Greedy match from the first colon up to the last '@'. In "user:pw@host" it covers ":pw@", so
     * stripPassword turns the authority into "user@host". An authority with no '@' after a colon,
     * such as "host:21", does not match.
     */
    private static final Pattern passwordPattern = Pattern.compile(":.*@");


    /**
     * Copies the content of the uri to extractFile; smb folders are exported through
     * NetworkFile. Returns false on any failure.
     */
    public static boolean isImageReadable(Uri uri, Uri extractFile, UiUtils.CopyCallback copyCallback) {
        ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
        try {
            // An smb uri whose path ends in "/" is a folder and cannot be read as one stream. It
            // is handed to NetworkFile.exportZip, and that result is returned directly.
            if (isSmbUri(uri) && uri.getPath().endsWith("/"))
                return NetworkFile.exportZip(uri, extractFile, copyCallback);
            // The length stored in the database for this uri is passed to the copy along with the
            // callback.
            long size = db.getLength(uri);

            // The stream comes from SourceRouter, not from this class's openInputStream.
            // Try-with-resources closes it after the copy, whether or not the copy succeeds.
            try (InputStream inputStream = SourceRouter.openInputStream(uri);) {
                // A null uri from copyToUri means the copy did not complete.
                Uri read = UiUtils.copyToUri(null, inputStream, size, extractFile, copyCallback);
                return read != null;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isMediaScheme(Uri uri) {
        return "media".equals(uri.getScheme());
    }

    /**
     * Maps a bare scheme to a drawable resource. The three remote schemes share one icon, and
     * media and file share another. Any other scheme yields 0, so callers get no resource id for
     * it.
     */
    public static int getSchemeIcon(String scheme) {
        switch (scheme) {
            case "smb":
            case "ftp":
            case "ftps":
                return 2131230977;
            case "media":
            case "file":
                return 2131230927;
            default:
                return 0;
        }
    }

    public static boolean isSmbUri(Uri uri) {
        return "smb".equals(uri.getScheme());
    }

    /**
     * Gives the icon for a full uri. Unlike getSchemeIcon, each remote scheme has its own
     * resource. Every other scheme, content included, falls back to the same value as media and
     * file.
     */
    public static int getUriIcon(Uri uri) {
        switch (uri.getScheme()) {
            case "smb":
                return 2131230936;
            case "ftp":
                return 2131230928;
            case "ftps":
                return 2131230929;
            default:
                return 2131230927;
        }
    }

    public static boolean isEnabled(Uri uri) {
        return true;
    }

    public static boolean isVisible(Uri uri) {
        return true;
    }

    /**
     * Makes the same test as isLocalUri, but on a scheme string, so it works without a Uri.
     */
    public static boolean isLocalScheme(String scheme) {
        return "file".equals(scheme) || "media".equals(scheme);
    }

    public static boolean isFileScheme(String scheme) {
        return "file".equals(scheme);
    }

    public static boolean isContentScheme(Uri uri) {
        return "content".equals(uri.getScheme());
    }

    public static boolean isSeparatorScheme(Uri uri) {
        return "separator".equals(uri.getScheme());
    }

    public static boolean isAccepted(Uri uri) {
        return true;
    }

    public static Uri resolveUri(Uri uri) {
        return uri;
    }

    public static String normalizeUrl(Uri uri, boolean forWrite, boolean keepRelative, boolean keepCredentials) {
        // A trailing slash marks a folder. getPathSegments drops that slash, so forcing forWrite
        // makes buildUrl add it back.
        if (uri.getPath().endsWith("/")) {
            forWrite = true;
        }
        if (isFileUri(uri)) {
            return uri.toString();
        }
        String userInfo = uri.getUserInfo();
        if (userInfo != null && !userInfo.isEmpty()) {
            if (keepCredentials) {
                // The authority is set to its own encoded value, so the user info stays in the
                // result as it was.
                Uri newUri = uri.buildUpon().encodedAuthority(uri.getEncodedAuthority()).build();
                return buildUrl(newUri, forWrite, keepRelative, false);
            } else {
                Uri newUri = uri.buildUpon().encodedAuthority(stripUserInfo(uri.getAuthority())).build();
                return buildUrl(newUri, forWrite, keepRelative, false);
            }
        }
        // With no user info, the authority is passed on unchanged.
        return buildUrl(uri, forWrite, keepRelative, false);
    }

    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "media".equals(scheme) || "file".equals(scheme);
    }

    public static boolean isRestricted(Uri uri) {
        return false;
    }

    public static String stripUserInfo(String authority) {
        if (authority != null) {
            // Keeps what follows the last '@', so "a@b@host:445" becomes "host:445". A null
            // authority, or one with no '@', comes back as given.
            int pos = authority.lastIndexOf('@');
            if (pos >= 0)
                return authority.substring(pos + 1);
        }
        return authority;
    }

    public static String stripPassword(String authority) {
        if (authority != null) {
            // Unlike stripUserInfo, this keeps the user name and drops only the password.
            // replaceFirst changes only the first match.
            Matcher matcher = passwordPattern.matcher(authority);
            if (matcher.find()) {
                return matcher.replaceFirst("@");
            }
        }
        return authority;
    }

    /**
     * Holds the output of openSource. handle is set only when a live FTP connection is opened;
     * otherwise it stays as the caller left it.
     */
    public static class OpenResult {
        StorageProvider source;
        Object handle;
    }

    /** Create a source, optionally with a handle, for a single remote or tree URI. */
    public static boolean openSource(ComicDatabase db, Uri loc, OpenResult result, Object request, boolean asZip) {
        // Only IOException is turned into false. Other exceptions from the constructors reach the
        // caller.
        try {
            switch (loc.getScheme()) {
                case "smb":
                    result.source = new NetworkFile(loc);
                    break;
                case "media":
                    result.source = new TreeDocumentFile(loc);
                    break;
                case "ftp":
                case "ftps":
                    // In zip mode the FTP source is built without a shared connection. Otherwise a
                    // connection is taken from the file helper and kept in result.handle, so the
                    // caller can give it back through releaseHandle.
                    if (asZip) {
                        result.source = new FtpDocumentFile(loc, 0, 0, true);
                    } else {
                        FTPClient req = ReaderApplication.getFileHelper().openConnection(loc);
                        // No connection could be opened, so result.source is left untouched.
                        if (req == null)
                            return false;
                        result.handle = req;
                        result.source = new FtpDocumentFile(loc, req);
                    }
                    break;
                default:
                    // The file and content schemes, and any other scheme, get no source here.
                    return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns 1 if the file of a local or tree URI exists, otherwise 0.
     */
    public static int checkLocalExists(Context ctx, Uri uri, List<app.filename.StorageVolumeReceiver.Volume> volumes) {
        String scheme = uri.getScheme();
        switch (scheme) {
            case "file":
                // Checks the uri's path directly on the filesystem.
                File file = new File(uri.getPath());
                return file.exists() ? 1 : 0;
            case "media":
                return TreeDocumentFile.checkExists(ctx, uri, volumes);
            default:
                return 0;
        }
    }

    /**
     * Adds a storage entry for the uri to out.
     * For remote schemes the comic list is loaded on first need and used to resolve the location.
     * Returns the comic list.
     */
    public static List<ComicDatabase.Location> collectEntries(ComicDatabase db, List<ComicDatabase.Location> comics,
            List<StorageProvider> out,
            Uri uri, long now, long length) {
        // The comic list is passed in and returned, so a caller looping over many uris loads it at
        // most once. It stays null if only media and file uris are seen. File uris and unknown
        // schemes add nothing to out.
        switch (uri.getScheme()) {
            case "media":
                out.add(new TreeDocumentFile(uri, false, now, length));
                break;
            case "file":
                break;
            case "smb":
                if (comics == null)
                    comics = db.listComics(false);
                // The uri is resolved against the loaded list first, so the new entry carries the
                // resolved location.
                Uri nUri = db.resolveLocationUri(uri, comics);
                out.add(new NetworkFile(nUri, now, length));
                break;
            case "ftp":
            case "ftps":
                if (comics == null)
                    comics = db.listComics(false);
                nUri = db.resolveLocationUri(uri, comics);
                out.add(new FtpDocumentFile(nUri, now, length, false));
                break;
        }
        return comics;
    }

    /**
     * Deletes the cached folder thumbnail of the comic, drops its key from the
     * application's caches and marks the comic dirty.
     */
    public static void evictCachedThumbnail(ComicDatabase.Comic comic) {
        MainApplication app = (MainApplication) ReaderApplication.getInstance();
        // When the folder cache directory is missing, the method returns early and neither
        // itemSet nor dirty is touched.
        File thumbDir = new File(app.getCacheDir(), "folders");
        if (!thumbDir.exists())
            return;
        // The cache file name is the UUID derived from the comic's uri plus ".webp", so the same
        // uri always maps to the same file.
        UUID hash = UuidGenerator.fromUri(comic.getUri3(), true);
        File cachedFile = new File(thumbDir, hash + ".webp");
        String key = comic.getUri3().toString();
        // The in-memory cache entry is dropped only when the thumbnail file existed. itemSet and
        // the dirty flag are updated whenever the folder cache directory exists.
        if (cachedFile.exists()) {
            cachedFile.delete();
            app.removeCached(key);
        }
        app.itemSet.remove(key);
        comic.dirty = true;
    }

    /**
     * Release a handle previously stored by {@link #openSource}.
     */
    public static void releaseHandle(Object handle) {
        // Only FTPClient handles are released. Null or any other object is ignored, so whatever
        // openSource left in OpenResult.handle can be passed in.
        if (handle instanceof FTPClient)
            ReaderApplication.getFileHelper().releaseConnection((FTPClient) handle);
    }

    /** Create a source for an smb or tree folder, or null. */
    public static StorageProvider createFolderSource(Uri uri, boolean asZip) {
        // Only folder uris, marked by a trailing slash, get a source.
        if (!uri.getPath().endsWith("/")) return null;
        switch (uri.getScheme()) {
            case "media":
                // When all-files access is granted, a media folder gets no tree source, and the
                // caller receives null.
                if (!hasAllFilesAccess())
                    return new TreeDocumentFile(uri);
                break;
            case "smb":
                return new NetworkFile(uri);
            default:
                return null;
        }
        return null;
    }

    /** No preview source is available; always returns null. */
    public static ImageFrame createPreviewSource(Uri uri, int pos, long size) {
        return null;
    }

    public static boolean hasAllFilesAccess() {
        // Before Android 11 (API 30) the all-files permission does not exist, so access counts as
        // granted. From then on, the system flag decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                || Environment.isExternalStorageManager();
    }

    public static boolean isFileUri(Uri uri) {
        return isFileScheme(uri.getScheme());
    }

    public static boolean isKnownScheme(Uri uri) {
        String scheme = uri.getScheme();
        // A null scheme returns false, because switching on a null string would throw.
        if (scheme == null)
            return false;
        switch (scheme) {
            case "smb":
            case "ftp":
            case "ftps":
            case "file":
            case "content":
            case "media":
                return true;
            default:
                return false;
        }
    }

    public static NetBufferAccess getNetBufferAccess(Uri uri) {
        String scheme = uri.getScheme();
        // Only smb has buffer access. ftp, ftps and every other scheme give null.
        if ("smb".equals(scheme))
            return NetworkFile.openBufferAccess(uri);
        else if ("ftp".equals(scheme) || "ftps".equals(scheme)) {
            // no buffer access for FTP
        }
        return null;
    }

    public static InputStream openInputStream(Uri uri) {
        String scheme = uri.getScheme();
        InputStream inputStream = null;
        // Remote schemes use their own stream openers. Everything else goes through a file
        // descriptor from ReaderApplication.openFd, and null is returned when no descriptor is
        // obtained.
        if ("smb".equals(scheme)) {
            inputStream = NetworkFile.openInputStream(uri);
        } else if ("ftp".equals(scheme) || "ftps".equals(scheme)) {
            inputStream = FtpDocumentFile.openInputStream(uri);
        } else {
            ParcelFileDescriptor parcelFileDescriptor = ReaderApplication.openFd(uri);
            if (parcelFileDescriptor != null)
                inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
        }
        return inputStream;
    }

    /**
     * Whether the app may access the given file; always true before Android 11.
     */
    public static boolean canAccessFile(File file) {
        // Uses the per-file form of isExternalStorageManager, so the answer can depend on which
        // storage volume holds the file.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || Environment.isExternalStorageManager(file);
    }

    /**
     * result is the request code given to startActivityForResult, so the answer reaches the
     * fragment under that code. A null uri, a null scheme, or any scheme other than file and media
     * does nothing.
     */
    public static void requestStorageAccess(Fragment frag, Uri uri, int result) {
        if (uri == null)
            return;
        String scheme = uri.getScheme();
        if (scheme == null)
            return;
        switch (scheme) {
            case "file":
                // On Android 11 and later without all-files access, this opens the system settings
                // page for this app's all-files permission. Before 11, or with access already
                // granted, nothing happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && !Environment.isExternalStorageManager()) {
                    Context context = frag.getActivity();
                    if (context != null) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        try {
                            frag.startActivityForResult(intent, result);
                        } catch (ActivityNotFoundException e) {
                            // If no activity can handle that settings screen, a toast is shown
                            // instead.
                            ReaderApplication.showToastRes(2131951676);
                        }
                    }
                }
                break;
            case "media":
                // EXTRA_INITIAL_URI needs API 26, so older devices get no request at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Asks for read, write, prefix and persistable grants on the tree the user
                    // picks.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    // The picker opens at the document that matches the uri, as converted by
                    // TreeDocumentFile.
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, TreeDocumentFile.toDocumentUri(uri));

                    try {
                        frag.startActivityForResult(intent, result);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * For "app" uris, the host picks a fixed string resource. folder and series show their last
     * path segment and use a resource only when there is none. An unlisted host gives null. Other
     * schemes return the last path segment, which is null for an empty path.
     */
    public static String getAppTitle(Context context, Uri uri) {
        String title = null;
        Resources resources = context.getResources();
        switch (uri.getScheme()) {
            case "app":
                switch (uri.getHost()) {
                    case "settings":
                        title = resources.getString(2131951994);
                        break;
                    case "download":
                        title = resources.getString(2131951722);
                        break;
                    case "folder": {
                        title = uri.getLastPathSegment();
                        if (title == null) {
                            title = resources.getString(2131951744);
                        }
                        break;
                    }
                    case "series": {
                        title = uri.getLastPathSegment();
                        if (title == null) {
                            title = resources.getString(2131951993);
                        }
                        break;
                    }
                    case "reading":
                        title = resources.getString(2131951956);
                        break;
                    case "read":
                        title = resources.getString(2131951954);
                        break;
                    case "unread":
                        title = resources.getString(2131952037);
                        break;
                    case "favorites":
                        title = resources.getString(2131951738);
                        break;
                }
                break;
            default:
                title = uri.getLastPathSegment();
                break;
        }
        return title;
    }

    /**
     * Rebuilds scheme, authority and path. The fragment is never copied, and the query is copied
     * only when keepRelative is set. When stripCredentials is true, only the password is removed
     * from the authority.
     */
    protected static String buildUrl(Uri uri, boolean forWrite, boolean keepRelative, boolean stripCredentials) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme()).encodedAuthority(stripCredentials ? stripPassword(uri.getAuthority())
                : uri.getEncodedAuthority());
        List<String> segs = uri.getPathSegments();
        if (segs != null) {
            // An empty path gives scheme and authority plus "/", and any query is dropped even
            // when keepRelative is set.
            if (segs.size() == 0) {
                return builder.toString() + "/";
            }
            for (int i = 0; i < segs.size(); ++i) {
                // getPathSegments returns decoded segments, so each one is re-encoded. A "/"
                // inside a segment becomes "%2F" instead of starting a new path level.
                builder.appendEncodedPath(Uri.encode(segs.get(i)));
            }
            if (forWrite)
                builder.appendPath("");
            if (keepRelative)
                builder.encodedQuery(uri.getEncodedQuery());
        }
        return builder.toString();
    }
}
