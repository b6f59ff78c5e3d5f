/*
 * Represents one file or folder on shared storage, keyed by a "media" URI whose authority names
 * the volume and whose path is the location inside it; a trailing empty segment marks a folder.
 * Static helpers convert between media, file and storage-provider document URIs. When
 * UriHelper.hasAllFilesAccess() is true, each instance works through java.io.File; otherwise it
 * queries DocumentsContract through a document URI built from the persisted tree grants. Metadata,
 * the resolved File, the document URI and the isAvailable answer are each computed on first use
 * and cached in fields, so an instance reflects storage as it was when first asked.
 */
package com.galdenor.cdisplay.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.galdenor.cdisplay.image.UiUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ReaderApplication;

import app.filename.DocumentFileUtils;
import app.filename.StorageVolumeReceiver;

public class TreeDocumentFile extends StorageProvider {
    /**
     * Matches a segment of two four-digit uppercase hex groups joined by a dash, such as
     * "/1A2B-3C4D/". toMediaUri uses it only when no known volume contains the path, taking the
     * text between the slashes as the authority.
     */
    private static final Pattern VOLUME_PATTERN = Pattern.compile("/[0-9A-F]{4}-[0-9A-F]{4}/");
    private final Uri uri;
    private Uri treeUri = null; //For SAF documents
    /**
     * Filled by the File constructor or on first use by getFile.
     */
    private File file = null; //For all-files access
    /**
     * Byte length for files and 0 for folders after loadMetadata. isAvailable can overwrite it
     * with the value it computes.
     */
    private long size;
    private long lastModified;
    /**
     * Once true, loadMetadata does nothing. The package constructor sets it from a listing row, so
     * later getters skip the per-document query.
     */
    private boolean loaded = false;
    private boolean isDirectory;
    private boolean isHidden;
    /**
     * Cached isAvailable result: -1 means not computed yet, 0 means no and 1 means yes. A failure
     * also stores 0, so it is never retried.
     */
    private int childState = -1;

    public TreeDocumentFile(Uri uri) {
        this.uri = uri;
    }

    /**
     * Used by the listChildren storage-provider branch with values from the listing cursor.
     * isHidden stays false for these instances.
     */
    TreeDocumentFile(Uri uri, boolean isFolder, long size, long lastModified) {
        this(uri);
        this.loaded = true;
        this.size = size;
        this.lastModified = lastModified;
        this.isDirectory = isFolder;
    }

    /**
     * Supplying the File up front means getFile never has to convert the URI again.
     */
    public TreeDocumentFile(Uri uri, File file) {
        this.uri = uri;
        this.file = file;
    }

    /**
     * Any failure, such as a missing document or a revoked grant, is reported as false rather than
     * thrown.
     */
    private static boolean deleteDocument(Context context, Uri uri) {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        }
        catch (Exception e) {
            return false;
        }
    }

    public static Uri toFileUri(Context context, Uri uri, List<StorageVolumeReceiver.Volume> volumes) {
        String scheme = uri.getScheme();
        Uri.Builder builder;
        if ("media".equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority != null) {
                builder = new Uri.Builder();
                builder.scheme("file").authority("");
                String path = StorageVolumeReceiver.resolveVolumePath(context, authority, volumes);
                if (path != null) {
                    appendEncodedPath(builder, path);
                    String childPath = uri.getPath();
                    if (childPath != null) {
                        appendEncodedPath(builder, childPath);
                        int length = childPath.length();
                        // appendEncodedPath drops empty segments, so the trailing slash that marks
                        // a folder is restored with an empty segment.
                        if (length > 0 && childPath.charAt(length - 1) == '/') {
                            builder.appendPath("");
                        }
                    }
                    else {
                        // Without a path the URI names the volume root, which is a folder.
                        builder.appendPath("");
                    }

                    return builder.build();
                }
            }
        }
        else if ("file".equals(scheme)) {
            return uri;
        }

        return null;
    }

    public static String getFilePath(Context context, Uri uri, List<StorageVolumeReceiver.Volume> volumes) {
        Uri res = toFileUri(context, uri, volumes);

        return res != null ? res.getPath() : null;
    }

    /**
     * Escaping "%" and "#" first keeps them literal through Uri.parse. Otherwise "#" would start a
     * fragment and "%41" would be decoded. For example, "a#b/c%d" becomes "a%23b/c%25d" and parses
     * back to the segments "a#b" and "c%d", which appendPath then re-encodes. Empty segments from
     * leading, trailing or doubled slashes are lost.
     */
    private static void appendEncodedPath(Uri.Builder builder, String path) {
        //the path segment is encoded by escaping:
        //1. The percent sign '%' as '%25'
        //2. The number sign '#' as %23
        path = path.replace("%", "%25").replace("#", "%23");
        Uri childUri = Uri.parse(path);
        List<String> ChildPath = childUri.getPathSegments();
        for (String child : ChildPath) {
            builder.appendPath(child);
        }
    }

    /**
     * Deletes depth-first, so children go before their directory. It stops at the first failure
     * and returns false, leaving later entries in place. Each path is removed from the application
     * cache before deletion is attempted.
     */
    private static boolean deleteRecursively(File file) {
        ReaderApplication application = ReaderApplication.getInstance();
        if (file.isDirectory()) {
            String[] files = file.list();
            if (files != null) {
                for (String fileName : files) {
                    File f = new File(file, fileName);
                    if (f.isDirectory()) {
                        if (!deleteRecursively(f)) {
                            return false;
                        }
                    }
                    else {
                        application.removeCached(f.getPath());
                        if (!deleteFile(f)) {
                            return false;
                        }
                    }
                }
            }
        }

        application.removeCached(file.getPath());
        return deleteFile(file);
    }

    /**
     * Returns 1 or 0. Under all-files access this means whether the mapped File exists. Otherwise
     * the answer comes from DocumentFileUtils.hasSize on the document URI.
     */
    public static int checkExists(Context context, Uri uri, List<StorageVolumeReceiver.Volume> volumes) {
        if (UriHelper.hasAllFilesAccess()) {
            File file = toFile(context, uri, volumes);
            return (file != null && file.exists()) ? 1 : 0;
        }
        else {
            return DocumentFileUtils.hasSize(context, toDocumentUri(uri));
        }
    }

    private static Uri buildMediaUri(String id, boolean isDirectory) {
        int index = id.indexOf(':');
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("media");
        if (index >= 0) {
            builder.authority(id.substring(0, index));
            appendEncodedPath(builder, id.substring(index + 1));
        }
        else {
            builder.authority(id);
        }

        if (isDirectory) {
            builder.appendPath("");
        }

        return builder.build();
    }

    /**
     * The first caller's volumes list decides the cached File; later calls return it whatever list
     * they pass.
     */
    private File getFile(List<StorageVolumeReceiver.Volume> volumes) {
        if (this.file == null) {
            this.file = toFile(ReaderApplication.getInstance(), this.uri, volumes);
        }

        return this.file;
    }

    /**
     * Checked exceptions from close are swallowed, but runtime exceptions still propagate to the
     * caller.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (RuntimeException rethrown) {
            throw rethrown;
        }
        catch (Exception ignored) {
        }
    }

    public static Uri toDocumentUri(Uri uri) {
        ReaderApplication application = ReaderApplication.getInstance();
        List<UriPermission> permissions = application.getContentResolver().getPersistedUriPermissions();
        Uri base = null;
        for (int i = 0; i < permissions.size(); i++) {
            UriPermission permission = permissions.get(i);
            Uri child = documentToMediaUri(permission.getUri(), true);
            // The grant is converted with a trailing slash, so "Comics/" matches only paths inside
            // that folder and not a sibling such as "Comics2".
            if (uri.toString().startsWith(child.toString())) {
                // If several grants cover the URI, the one with the longest path, which is the
                // nearest ancestor, wins.
                if (base == null || base.getPath().length() < child.getPath().length()) {
                    base = child;
                }
            }
        }

        String path = uri.getPath();
        // An empty path is the volume root, and a trailing slash marks a folder.
        boolean isFolder = (path == null || path.isEmpty()) ? true : path.charAt(path.length() - 1) == '/';
        List<String> children = uri.getPathSegments();
        int pathCount = children.size();
        int pathIndex = 0;
        Uri.Builder builder = new Uri.Builder();
        StringBuilder authorityBuilder = new StringBuilder();
        authorityBuilder.append(uri.getAuthority());
        authorityBuilder.append(':');
        if (base != null) {
            // base is a string prefix of the URI, so its segments are the URI's leading segments.
            // pathIndex therefore ends where the remaining segments begin.
            List<String> basePaths = base.getPathSegments();
            for (int i = 0; i < basePaths.size(); i++) {
                if (i > 0) {
                    authorityBuilder.append("/");
                }

                String basePath = basePaths.get(i);
                authorityBuilder.append(basePath);
                pathIndex++;
            }
        }
        else {
            //Without a granted tree, use the folder itself (or the file's parent) as tree
            int limit = isFolder ? pathCount : pathCount - 1;
            while (pathIndex < limit) {
                if (pathIndex > 0) {
                    authorityBuilder.append("/");
                }

                authorityBuilder.append(children.get(pathIndex));
                pathIndex++;
            }
        }

        builder.scheme("content")
                .authority("com.android.externalstorage.documents")
                .appendPath("tree")
                .appendPath(authorityBuilder.toString());
        //Extend the tree id with the remaining segments to form the document id
        while (pathIndex < pathCount) {
            // A separator is added only after an existing segment. With a root grant such as
            // "primary:", the first remaining segment follows the colon directly.
            if (pathIndex > 0) {
                authorityBuilder.append("/");
            }

            authorityBuilder.append(children.get(pathIndex));
            pathIndex++;
        }
        builder.appendPath("document").appendPath(authorityBuilder.toString()).build();

        return builder.build();
    }

    /**
     * Under storage-provider access, loaded is set only when the query returns a row with a
     * non-null MIME type. A failed or empty query therefore leaves it unset, and the next getter
     * queries again. Folders always get size 0. A size already set above 0 is left alone and not
     * re-read, which keeps the listing value from the package constructor.
     */
    private void loadMetadata() {
        if (!this.loaded) {
            if (!UriHelper.hasAllFilesAccess()) {
                ReaderApplication application = ReaderApplication.getInstance();
                ContentResolver resolver = application.getContentResolver();
                String[] projection = {
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE
                };
                Cursor cursor = null;
                try {
                    cursor = resolver.query(getTreeUri(), projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        if (!cursor.isNull(0)) {
                            isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0));
                            lastModified = cursor.getLong(1);
                            if (size <= 0 && !isDirectory) {
                                size = cursor.getLong(2);
                            }
                            else {
                                size = 0;
                            }

                            isHidden = false;
                            loaded = true;
                        }
                    }
                }
                catch (Exception ignored) {
                }
                finally {
                    closeQuietly(cursor);
                }
            }
            else {
                // If the URI cannot be mapped to a File, nothing is loaded and the fields keep
                // their defaults.
                File file = getFile(null);
                if (file != null) {
                    isDirectory = file.isDirectory();
                    lastModified = file.lastModified();
                    if (size <= 0 && !isDirectory) {
                        size = file.length();
                    }
                    else {
                        size = 0;
                    }

                    isHidden = file.isHidden();
                    loaded = true;
                }
            }
        }
    }

    public static Uri documentToMediaUri(Uri uri, boolean isDirectory) {
        String documentId = DocumentFileUtils.isDocumentUri(uri) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        return buildMediaUri(documentId, isDirectory);
    }

    /**
     * A writable file is only queued on the file helper, and true is returned before any removal
     * result is known.
     */
    private static boolean deleteFile(File file) {
        // Files this process cannot write are handed to ReaderApplication.deleteDocument.
        if (!file.canWrite()) {
            return ReaderApplication.deleteDocument(file);
        }
        else {
            ReaderApplication.getFileHelper().enqueueFile(file);
            return true;
        }
    }

    public static Uri toMediaUri(Context context, Uri uri, List<StorageVolumeReceiver.Volume> volumes) {
        String scheme = uri.getScheme();
        Uri.Builder builder;
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            if (path != null) {
                builder = new Uri.Builder();
                // The empty authority is a placeholder that every successful branch replaces.
                builder.scheme("media").authority("");
                StorageVolumeReceiver.Volume volume = StorageVolumeReceiver.findVolumeForPath(context, path, volumes);
                if (volume != null) {
                    String volumeName = volume.getUuid();
                    if (volumeName != null) {
                        builder.authority(volumeName);

                        //Volume sub path
                        String childPath = path.substring(volume.getPath3().length());
                        appendEncodedPath(builder, childPath);
                        // Keeps the folder marker, because appendEncodedPath drops the trailing
                        // empty segment.
                        if (path.charAt(path.length() - 1) == '/') {
                            builder.appendPath("");
                        }

                        return builder.build();
                    }
                    else {
                        builder.authority("primary");
                        appendEncodedPath(builder, path.substring(volume.getPath3().length()));
                        if (path.charAt(path.length() - 1) == '/') {
                            builder.appendPath("");
                        }

                        return builder.build();
                    }
                }
                else {
                    // Fallback for paths on volumes missing from the list; a path with no such
                    // segment yields null.
                    Matcher matcher = VOLUME_PATTERN.matcher(path);
                    if (matcher.find()) {
                        String found = matcher.group();
                        builder.authority(found.substring(1, found.length() - 1));
                        appendEncodedPath(builder, path.substring(matcher.end()));
                        if (path.charAt(path.length() - 1) == '/') {
                            builder.appendPath("");
                        }

                        return builder.build();
                    }
                }

                return null;
            }
        }
        else if ("media".equals(scheme)) {
            return uri;
        }

        return null;
    }

    public static File toFile(Context context, Uri uri, List<StorageVolumeReceiver.Volume> volumes) {
        Uri res = toFileUri(context, uri, volumes);

        return res != null ? new File(res.getPath()) : null;
    }

    /**
     * Computed once per instance, so grants added or removed later do not change it.
     */
    private Uri getTreeUri() {
        if (this.treeUri == null) {
            this.treeUri = toDocumentUri(this.uri);
        }

        return this.treeUri;
    }

    /**
     * Only on Android 11 and later, for a media URI, when the app is not the external storage
     * manager. It returns false as soon as any persisted grant covers the URI, and true otherwise.
     * Earlier versions always get false.
     */
    public static boolean needsPermission(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (UriHelper.isMediaScheme(uri) && !Environment.isExternalStorageManager()) {
                List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
                for (int i = 0; i < permissions.size(); i++) {
                    UriPermission permission = permissions.get(i);
                    Uri child = documentToMediaUri(permission.getUri(), true);
                    if (uri.toString().startsWith(child.toString())) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public Uri getUri2() {
        return this.uri;
    }

    @Override
    public Object getHandle() {
        // Callers receive either a java.io.File or a document Uri, depending on the access mode,
        // and must handle both.
        return UriHelper.hasAllFilesAccess() ? getFile(null) : getTreeUri();
    }

    @Override
    public int getKind() {
        // 0 for the primary volume and 1 for any other authority.
        return !"primary".equals(this.uri.getAuthority()) ? 1 : 0;
    }

    @Override
    public int getIconId(boolean selected) {
        // drawable resource id
        return selected ? 2131230927 : super.getIconId(false);
    }

    @Override
    public long getModified() {
        loadMetadata();
        return this.lastModified;
    }

    @Override
    public String getTitle() {
        // The file or folder name, or the volume authority for a volume root, as computed by
        // getExtension.
        return getExtension();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean delete() {
        // Under all-files access a folder is removed with its whole contents; otherwise the single
        // document delete is left to the provider.
        if (UriHelper.hasAllFilesAccess()) {
            return deleteRecursively(getFile(null));
        }
        else {
            return deleteDocument(ReaderApplication.getInstance(), getTreeUri());
        }
    }

    @Override
    public InputStream openStream(String path, long offset, boolean urlConnection) {
        if (UriHelper.hasAllFilesAccess()) {
            return null;
        }

        try {
            Uri childUri = this.uri.buildUpon().appendPath(path).build();
            return DocumentFileUtils.openInputStream2(ReaderApplication.getInstance(), toDocumentUri(childUri));
        }
        catch (Throwable ignored) {
        }

        return null;
    }

    @Override
    public boolean isFolder() {
        loadMetadata();
        return this.isDirectory;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        if (!UriHelper.hasAllFilesAccess()) {
            ReaderApplication application = ReaderApplication.getInstance();
            ContentResolver resolver = application.getContentResolver();
            // Using the document id of this folder, not the tree root, lists this folder's own
            // children.
            Uri folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(),
                    DocumentsContract.getDocumentId(getTreeUri()));
            String[] projection = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            };
            Cursor cursor = null;
            try {
                cursor = resolver.query(folderUri, projection, null, null, null);
                while (cursor.moveToNext()) {
                    boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(
                            cursor.getString(1));
                    String fileUri = buildMediaUri(cursor.getString(0), isDir)
                            .getLastPathSegment();
                    if (fileUri != null && !fileUri.startsWith(".")) {
                        if (UiUtils.isImageFile(fileUri)) {
                            progressListener.onProgress(fileUri, -1, 0, 0);
                        }
                    }
                }
            }
            catch (Throwable ignored) {
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    @Override
    public boolean isAvailable(boolean includeHidden, boolean folderFirst) {
        if (childState == -1) {
            if (!UriHelper.hasAllFilesAccess()) {
                ReaderApplication application = ReaderApplication.getInstance();
                ContentResolver resolver = application.getContentResolver();
                Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(),
                        DocumentsContract.getDocumentId(getTreeUri()));
                String[] projection = {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                };
                Cursor cursor = null;
                try {
                    cursor = resolver.query(childUri, projection, null, null, null);
                    int imageCount = 0;
                    int zipCount = 0;
                    long totalSize = 0;
                    while (cursor.moveToNext()) {
                        boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(
                                cursor.getString(1));
                        childUri = buildMediaUri(cursor.getString(0), isDirectory);
                        String fileName = childUri.getLastPathSegment();
                        // Ignore hidden files/folders
                        if (fileName == null || fileName.startsWith(".")) {
                            continue;
                        }

                        String fileExtension = UiUtils.getExtension(fileName);
                        // A folder or document file resets the count, so the test below fails
                        // whatever was counted before.
                        if (isDirectory || UiUtils.isDocumentExtension(fileExtension, includeHidden, folderFirst)) {
                            imageCount = 0;
                            break;
                        }

                        totalSize += cursor.getLong(2);
                        if (UiUtils.isImageExtension(fileExtension)) {
                            imageCount++;
                        }
                        else {
                            zipCount++;
                        }

                        // Gives up early on folders of unrelated files without reading the whole
                        // listing.
                        if (imageCount == 0 && zipCount == 10) {
                            break;
                        }
                    }
                    if (imageCount > 1) {
                        childState = 1;
                        size = totalSize;
                    }
                    else {
                        childState = 0;
                    }
                }
                catch (Throwable ignored) {
                    childState = 0;
                }
                finally {
                    closeQuietly(cursor);
                }
            }
            else {
                // Under all-files access the answer comes from UiUtils.getLastModified; a positive
                // result means true, and that value is stored in size.
                long timestamp = UiUtils.getLastModified(this.getFile(null)
                                .getPath(),
                        includeHidden, folderFirst);
                if (timestamp > 0) {
                    childState = 1;
                    size = timestamp;
                }
                else {
                    childState = 0;
                }
            }
        }
        return childState == 1;
    }

    @Override
    public boolean isRoot() {
        loadMetadata();
        return this.isHidden;
    }

    @Override
    public long getSize2() {
        loadMetadata();
        return this.size;
    }

    @Override
    public String getExtension() {
        String lastSegment = this.uri.getLastPathSegment();
        return lastSegment != null && !lastSegment.isEmpty() ? lastSegment : this.uri.getAuthority();
    }

    @Override
    public String getPath2() {
        return this.uri.getPath();
    }

    @Override
    public List<StorageProvider> listChildren(Context context,
                                              boolean includeFiles,
                                              boolean includeFolders,
                                              boolean folderToFirst,
                                              boolean includeHidden,
                                              Object dataObject) {
        List<StorageProvider> children = new ArrayList<>();
        if (UriHelper.hasAllFilesAccess()) {
            List<StorageVolumeReceiver.Volume> volumes;
            // dataObject is accepted as a preloaded volume list so callers listing many folders
            // can avoid reloading volumes.
            if (dataObject instanceof List) {
                volumes = (List<StorageVolumeReceiver.Volume>) dataObject;
            }
            else {
                volumes = StorageVolumeReceiver.loadVolumes(context);
            }
            File file = this.getFile(volumes);
            String[] files = file.list();
            if (files != null) {
                if (folderToFirst) {
                    for (String fileName : files) {
                        File f = new File(file, fileName);
                        if (f.isDirectory()) {
                            Uri uri = toMediaUri(context, DocumentFileUtils.toUri(f), volumes);
                            if (uri != null) {
                                TreeDocumentFile provider = new TreeDocumentFile(uri);
                                if (ComicDatabase.matchesFilter(provider, includeFiles, includeFolders, includeHidden)) {
                                    children.add(provider);
                                }
                            }
                        }
                    }
                }
                else {
                    for (String fileName : files) {
                        File f = new File(file, fileName);
                        Uri uri = toMediaUri(context, DocumentFileUtils.toUri(f), volumes);
                        if (uri != null) {
                            TreeDocumentFile provider = new TreeDocumentFile(uri, f);
                            if (ComicDatabase.matchesFilter(provider, includeFiles, includeFolders, includeHidden)) {
                                children.add(provider);
                            }
                        }
                    }
                }
            }
        }
        else {
            ReaderApplication application = ReaderApplication.getInstance();
            ContentResolver resolver = application.getContentResolver();
            Uri folderUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(),
                    DocumentsContract.getDocumentId(getTreeUri()));
            String[] projection = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            };
            Cursor cursor = null;
            try {
                cursor = resolver.query(folderUri, projection, null, null, null);
                while (cursor.moveToNext()) {
                    String documentId = cursor.getString(0);
                    boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1));
                    Uri uri = buildMediaUri(documentId, isDir);
                    String fileName = uri.getLastPathSegment();
                    // Ignore hidden files

                    if (fileName != null && (includeHidden || !fileName.startsWith("."))) {
                        TreeDocumentFile provider = new TreeDocumentFile(uri, isDir, cursor.getLong(2), cursor.getLong(3));
                        // Folders are always kept. Files are kept only when folderToFirst is false
                        // and they pass matchesFilter, so folderToFirst yields folders only.
                        if ((!folderToFirst && ComicDatabase.matchesFilter(provider, includeFiles, includeFolders, includeHidden)) || isDir) {
                            children.add(provider);
                        }
                    }
                }
            }
            catch (SecurityException e) {
                throw e;
            }
            catch (Exception ignored) {
            }
            finally {
                closeQuietly(cursor);
            }
        }

        return children;
    }

}
