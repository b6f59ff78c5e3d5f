/*
 * Represents one Google Drive file, folder, shared drive or folder shortcut, with the Drive id
 * kept in the URI query and the display name as the last path segment. listChildren pages through
 * the Drive v3 files endpoint, and at the root also the drives endpoint, and turns each result
 * into a new instance of this class. Per-file reading progress lives in a Drive app property whose
 * key comes from the URI authority: the constructor parses it and handleError writes it back with
 * a PATCH. The static getFileInfo and openStream build their bearer token from the AuthState the
 * database stores for the URI, while listChildren receives the token as a parameter.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings2;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ReaderApplication;
import app.filename.UuidGenerator;
import net.openid.appauth.AuthState;
import okio.Okio;

public class DriveItem extends StorageProvider implements ComicDatabase.ComicTask {
    /**
     * The Drive id of the entry is the URI query; the last path segment is its name, and the path
     * is the chain of names from the root.
     */
    private final Uri     uri;
    private final boolean folder;
    private final long    size;
    private final long    modified;
    /**
     * 0 for plain entries, 1 for shared drives and for folders Drive marks as shared, 2 for
     * shortcuts to folders; getIconId picks the icon from it.
     */
    private final int     shareKind;
    /**
     * False for folders and shared drives; for listed files it follows the Drive sync setting, and
     * the constructor clears it when stored progress cannot be parsed.
     */
    private       boolean active;
    /**
     * Progress fields keep these defaults when no app property exists: status 0, page and count
     * -1, length 0. length holds the fourth stored value, the timestamp written by handleError.
     */
    private       int     status         = 0;
    private       int     page           = -1;
    private       int     count          = -1;
    private       long    length         = 0;

    DriveItem(Uri uri, boolean folder, int shareKind, long size, long modified, JSONObject appProperties,
            boolean enabled) {
        this.uri = uri;
        this.folder = folder;
        this.size = size;
        this.modified = modified;
        this.shareKind = shareKind;
        this.active = enabled;
        try {
            if (appProperties != null) {
                // Stored as "status,page,count,timestamp"
                String key = appPropertyKey();
                if (appProperties.has(key)) {
                    // A value with fewer than four parts or a non-number throws, and the catch
                    // marks the entry inactive; fields parsed before the failure keep their
                    // values, so "3,12" sets status 3 and page 12 and leaves count at -1.
                    String[] values = appProperties.getString(key).split(",");
                    status = Integer.parseInt(values[0]);
                    page = Integer.parseInt(values[1]);
                    count = Integer.parseInt(values[2]);
                    length = Long.parseLong(values[3]);
                }
            }
        } catch (Throwable ignore) {
            this.active = false;
        }
    }

    /**
     * Appends every shared drive visible to the token as a folder child of this URI, named by the
     * drive name with the drive id as the query, and follows nextPageToken until a response has
     * none. A failure ends the loop but keeps the drives already appended; a FileNotFoundException
     * shows the access-denied toast and anything else is sent to Crashlytics.
     */
    private void fetchSharedDrives(List entries, Object auth) {
        try {
            String nextPage = null;
            do {
                HttpURLConnection conn;
                if (nextPage == null) {
                    conn = (HttpURLConnection) new URL(
                            "https://www.googleapis.com/drive/v3/drives?fields=nextPageToken,drives(id,name)")
                            .openConnection();
                } else {
                    conn = (HttpURLConnection) new URL(
                            "https://www.googleapis.com/drive/v3/drives?fields=nextPageToken,drives(id,name)&pageToken=%s"
                                    .formatted(nextPage)).openConnection();
                }
                conn.setConnectTimeout(2000);
                // auth must be an AuthState; any other object makes the cast throw, and the outer
                // catch records it.
                conn.setRequestProperty("Authorization", "Bearer " + ((AuthState) auth).getAccessToken());
                conn.setInstanceFollowRedirects(false);
                String output;
                try (InputStream in = conn.getInputStream()) {
                    output = Okio.buffer(Okio.source(in)).readString(StandardCharsets.UTF_8);
                }
                conn.disconnect();
                JSONObject json = new JSONObject(output);
                if (json.has("drives")) {
                    JSONArray drives = json.getJSONArray("drives");
                    for (int i = 0; i < drives.length(); ++i) {
                        JSONObject item = drives.getJSONObject(i);
                        // b is built from the field uri before the local uri declared two lines
                        // below shadows it.
                        Uri.Builder b = uri.buildUpon();
                        b.appendPath(item.getString("name"));
                        b.query(item.getString("id"));
                        Uri uri = b.build();
                        entries.add(new DriveItem(uri, true, 1, 0, 0, null, false));
                    }
                }
                if (json.has("nextPageToken")) {
                    nextPage = json.getString("nextPageToken");
                } else {
                    nextPage = null;
                }
            } while (nextPage != null);
        } catch (FileNotFoundException e) {
            ReaderApplication.showToastRes(R.string.el_access_denied);
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Parses only the leading date and seconds of a Drive time; DateFormat.parse(String) ignores
     * trailing text such as fractional seconds and a zone suffix, and the result is read in the
     * default time zone. Any parse failure yields 0, the same value used when no time is known.
     */
    private static long parseModifiedTime(String dateStr) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dateStr);
            return date != null ? date.getTime() : 0;
        } catch (Throwable ignore) {
        }
        return 0;
    }

    /**
     * Fetches size, modifiedTime and appProperties for the file whose id is the URI query and
     * builds an active, non-folder entry from them. Any failure, including a response without
     * size, returns null instead of throwing.
     */
    public static DriveItem getFileInfo(Uri uri) {
        try {
            ComicDatabase         db   = ComicDatabase.getInstance(ReaderApplication.getInstance());
            AuthState             auth = AuthState.jsonDeserialize(db.getPassword(uri));
            HttpURLConnection     conn;
            String                output;
            JSONObject            json;
            // The field list is URL-encoded, so its commas travel as %2C.
            URL                   url  = new URL(
                                               "https://www.googleapis.com/drive/v3/files/%s?fields=%s".formatted(uri.getQuery(),
                                                                                                                  URLEncoder
                                                                                                                    .encode("size,modifiedTime,appProperties")));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
            conn.setInstanceFollowRedirects(false);
            try (InputStream in = conn.getInputStream()) {
                output = Okio.buffer(Okio.source(in)).readString(StandardCharsets.UTF_8);
            }
            conn.disconnect();
            json = new JSONObject(output);
            long modified = 0;
            if (json.has("modifiedTime")) {
                modified = parseModifiedTime(json.getString("modifiedTime"));
            }
            return new DriveItem(uri, false, 0, json.getLong("size"), modified,
                    json.has("appProperties") ? json.getJSONObject("appProperties") : null, true);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Opens the file content through alt=media with the token stored for the URI; the caller owns
     * the returned stream and must close it, and the connection stays open for that stream.
     * Returns null on any failure.
     */
    public static InputStream openStream(Uri uri) {
        ComicDatabase     db   = ComicDatabase.getInstance(ReaderApplication.getInstance());
        HttpURLConnection conn;
        try {
            AuthState auth = AuthState.jsonDeserialize(db.getPassword(uri));
            URL       url  = new URL("https://www.googleapis.com/drive/v3/files/%s?alt=media".formatted(uri.getQuery()));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
            return conn.getInputStream();
        } catch (Throwable e) {
            return null;
        }
    }

    private String appPropertyKey() {
        // The key is a UUID that UuidGenerator derives from the URI authority, with dashes turned
        // into underscores; every file under one authority shares it, so the constructor,
        // listChildren and handleError all read and write the same property.
        return UuidGenerator.nameUuidFromMd5(uri.getAuthority()).toString().replace('-', '_');
    }

    /**
     * Formats the current time as a UTC wall-clock string without milliseconds, then parses it
     * back in the formatter's original zone, the default one, so the result is that UTC reading
     * taken as local time and truncated to whole seconds; parseModifiedTime reads Drive times with
     * the same pattern in the same zone.
     */
    private static long currentTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        TimeZone   timeZone   = dateFormat.getTimeZone();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String current = dateFormat.format(new Date());
        dateFormat.setTimeZone(timeZone);
        try {
            Date date = dateFormat.parse(current);
            return date != null ? date.getTime() : 0;
        } catch (ParseException ignore) {
        }
        return 0;
    }

    @Override
    public String getTitle() {
        // The title is the last path segment, the same name getExtension returns.
        return getExtension();
    }

    /**
     * Lists this folder's children across all Drive pages and returns folder, folder-shortcut and
     * document entries in response order, with shared drives appended at the root. An error stops
     * paging and shows a toast, but entries gathered so far are still returned.
     */
    @Override
    public List listChildren(Context context, boolean includeImages, boolean includePdf, boolean onlyFolders,
            boolean includeArchive, Object auth) {
        List            entries  = new ArrayList<>();
        String          nextPage = null;
        String          path     = uri.getPath();
        boolean         root     = path == null || path.isEmpty() || path.equals("/");
        StringBuilder   sb       = new StringBuilder();
        String          query;
        // The root lists the user's My Drive together with items shared with them; any other
        // folder is listed by its id from the URI query. A non-root URI without a query skips the
        // request and returns an empty list.
        if (root) {
            query = "('root' in parents or sharedWithMe = true)";
        } else {
            query = uri.getQuery();
        }
        if (query != null) {
            // When syncing is on, only the single property under appPropertyKey is requested
            // inside appProperties.
            boolean appProps = AppSettings2.isSyncRsGoogleDrive(context);
            sb.append("nextPageToken,files(id,name,mimeType,size,modifiedTime,shared,shortcutDetails");
            if (appProps) {
                sb.append(",appProperties(");
                sb.append(appPropertyKey());
                sb.append("))");
            } else {
                sb.append(")");
            }
            String fields = URLEncoder.encode(sb.toString());
            if (!root) {
                query = "'%s' in parents".formatted(query);
            }

            // Example: for folder id abc with onlyFolders set, q becomes 'abc' in parents and
            // trashed = false, followed by the clause limiting mimeType to folders and shortcuts.
            query += " and trashed = false";
            if (onlyFolders) {
                query += " and (mimeType='application/vnd.google-apps.folder' or mimeType='application/vnd.google-apps.shortcut')";
            }
            // supportsAllDrives and includeItemsFromAllDrives let the query also return items
            // stored in shared drives.
            String params = "https://www.googleapis.com/drive/v3/files?fields=%s&supportsAllDrives=true&includeItemsFromAllDrives=true"
                    .formatted(fields);
            String s = params + "&q=" + URLEncoder.encode(query);
            try {
                do {
                    URL url;
                    if (nextPage == null) {
                        url = new URL(s);
                    } else {
                        // Each later page repeats the same query with the token from the previous
                        // response.
                        url = new URL(s + "&pageToken=" + nextPage);
                    }
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(2000);
                    conn.setRequestProperty("Authorization", "Bearer " + ((AuthState) auth).getAccessToken());
                    conn.setInstanceFollowRedirects(false);
                    String output;
                    try (InputStream in = conn.getInputStream()) {
                        output = Okio.buffer(Okio.source(in)).readString(StandardCharsets.UTF_8);
                    }
                    conn.disconnect();
                    JSONObject json = new JSONObject(output);
                    if (json.has("files")) {
                        JSONArray files = json.getJSONArray("files");
                        for (int i = 0; i < files.length(); ++i) {
                            JSONObject item = files.getJSONObject(i);
                            if ("application/vnd.google-apps.folder".equals(item.getString("mimeType"))) {
                                Uri.Builder b = uri.buildUpon();
                                // appendEncodedPath takes the name as already encoded. A raw '#'
                                // would start a URI fragment and cut off the name and the id
                                // query, so it is escaped to %23, as are '%' and '?'.
                                b.appendEncodedPath(escapeName(item.getString("name")));
                                b.query(item.getString("id"));
                                Uri  u     = b.build();
                                // Folders that Drive reports as shared get shareKind 1, and so the
                                // same icon as shared drives.
                                int  share = item.has("shared") && item.getBoolean("shared") ? 1 : 0;
                                long size  = 0;
                                long lm    = 0;
                                entries.add(new DriveItem(u, true, share, size, lm, null, false));
                            }
                            if ("application/vnd.google-apps.shortcut".equals(item.getString("mimeType"))) {
                                if (item.has("shortcutDetails")) {
                                    JSONObject details = item.getJSONObject("shortcutDetails");
                                    if (details.has("targetMimeType")) {
                                        if ("application/vnd.google-apps.folder"
                                                .equals(details.getString("targetMimeType"))) {
                                            // A shortcut to a folder becomes a folder entry whose
                                            // query is the target id, so opening it lists the
                                            // target; shortcuts to anything else are dropped.
                                            Uri.Builder b = uri.buildUpon();
                                            b.appendEncodedPath(escapeName(item.getString("name")));
                                            b.query(details.getString("targetId"));
                                            Uri  u     = b.build();
                                            long size  = 0;
                                            long lm    = 0;
                                            int  share = 2;
                                            entries.add(new DriveItem(u, true, share, size, lm, null, false));
                                        }
                                    }
                                }
                            } else {
                                // Every non-shortcut item reaches this branch; a file entry is
                                // created only when isDocumentPath accepts the name and the item
                                // carries a size.
                                String name = item.getString("name");
                                if (UiUtils.isDocumentPath(name, includeImages, includePdf)) {
                                    if (item.has("size")) {
                                        Uri.Builder b = uri.buildUpon();
                                        b.appendEncodedPath(escapeName(name));
                                        b.query(item.getString("id"));
                                        Uri  u     = b.build();
                                        long lm    = 0;
                                        int  share = 0;
                                        if (item.has("modifiedTime")) {
                                            lm = parseModifiedTime(item.getString("modifiedTime"));
                                        }
                                        // Progress is parsed and the entry made active only when
                                        // syncing is on; otherwise appProperties is ignored and
                                        // the file is inactive.
                                        entries.add(new DriveItem(u, false, share, item.getLong("size"), lm,
                                                appProps && item.has("appProperties") ? item.getJSONObject(
                                                        "appProperties") : null, appProps));
                                    }
                                }
                            }
                        }
                    }

                    if (json.has("nextPageToken")) {
                        nextPage = json.getString("nextPageToken");
                    } else {
                        nextPage = null;
                    }
                } while (nextPage != null);
            } catch (FileNotFoundException e) {
                ReaderApplication.showToastRes(R.string.el_access_denied);
            } catch (ConnectException e) {
                ReaderApplication.showToastRes(R.string.cr_check_connection);
            } catch (Throwable e) {
                ReaderApplication.showToastRes(R.string.cr_check_connection);
            }
        }
        // Shared drives are appended even when the file listing failed.
        if (root) {
            fetchSharedDrives(entries, auth);
        }
        return entries;
    }

    /**
     * Stores status, page and count in this file's app property as status,page,count,timestamp,
     * the format the constructor parses; for status 2, page 15 and count 40 the value is 2,15,40
     * followed by currentTimestamp(). Returns true only on HTTP 200; any exception is printed and
     * gives false.
     */
    @Override
    public boolean handleError(int status, int page, int count) {
        try {
            ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
            AuthState auth = AuthState.jsonDeserialize(db.getPassword(uri));
            URL url = new URL("https://www.googleapis.com/drive/v3/files/%s".formatted(uri.getQuery()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setConnectTimeout(2000);
                conn.setRequestMethod("PATCH");
                conn.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Locale.US keeps the digits ASCII, so Integer.parseInt in the constructor can
                // read the value back.
                String value = String.format(Locale.US, "%d,%d,%d,%d", status, page, count, currentTimestamp());
                JSONObject request = new JSONObject();
                request.put(appPropertyKey(), value);
                // The key/value pair is then nested under appProperties, which is the body the
                // PATCH sends.
                JSONObject props = request;
                request = new JSONObject();
                request.put("appProperties", props);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                boolean ok = conn.getResponseCode() == 200;
                return ok;
            } finally {
                conn.disconnect();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isAvailable(boolean includeImages, boolean includePdf) {
        return false;
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public Object getHandle() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getSize2() {
        return size;
    }

    @Override
    public long getModified() {
        return modified;
    }

    @Override
    public boolean delete() {
        // Queues the delete with the file helper, then always reports success.
        ReaderApplication.getFileHelper().deleteFromGoogleDrive(uri);
        return true;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public int getIconId(boolean hasChildren) {
        // shareKind 1 and 2 get their own icons; plain entries fall back to the provider default.
        switch (shareKind) {
        case 1:
            return R.drawable.ic_shared_drive_24;
        case 2:
            return R.drawable.ic_shortcut_folder_24;
        default:
            return super.getIconId(hasChildren);
        }
    }

    @Override
    public String getPath2() {
        return uri.getPath();
    }

    @Override
    public Uri getUri2() {
        return uri;
    }

    @Override
    public boolean accept(final ComicDatabase.Comic comic) {
        return false;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public String getExtension() {
        return uri.getLastPathSegment();
    }

    /**
     * Returns the timestamp stored with the progress, not a byte count; 0 when none was read.
     */
    @Override
    public long getLength() {
        return length;
    }

    @Override
    public int hashCode() {
        // Hashes only the Drive id, matching equals, so entries with the same id under different
        // paths are equal.
        return Objects.hashCode(uri.getQuery());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DriveItem other = (DriveItem) obj;
        String    l     = uri.getQuery();
        String    r     = other.uri.getQuery();
        // Two distinct instances that both lack a query are never equal, although both hash to 0.
        if (l != null && r != null) {
            return l.equals(r);
        }
        return false;
    }
}
