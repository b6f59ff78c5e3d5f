/*
 * Represents an item in a Microsoft Graph drive. It is addressed either by a path under the
 * signed-in user's drive root or, when the Uri carries driveId and id query parameters, by drive
 * and item id. Listing builds the Graph children URL, follows paged results and turns each JSON
 * item into a new instance; at the root it also adds items shared with the user, whose descendants
 * keep the id form. Requests carry a bearer token from an AuthState. The caller passes it in for
 * listings, and it is rebuilt from the database's stored password for the Uri when opening content
 * or deleting.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import app.core.RemoteTaskRunner;
import app.core.ReaderApplication;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.Okio;

public class OneDriveDocumentFile extends StorageProvider {
    private Uri uri;
    private boolean isFolder;
    private long size;
    private long lastModified;
    /**
     * Set only for folders listed directly from the shared-with-me feed.
     */
    private boolean inSharedWithMe;

    OneDriveDocumentFile(Uri uri, boolean isFolder, long size, long lastModified, boolean inSharedWithMe) {
        this.uri = uri;
        this.isFolder = isFolder;
        this.size = size;
        this.lastModified = lastModified;
        this.inSharedWithMe = inSharedWithMe;
    }

    /**
     * Sends a GET with a 2 second connect timeout, reads the whole body as UTF-8 and parses it,
     * closing the connection in finally. An error status makes getInputStream throw,
     * FileNotFoundException for 404, which listChildren turns into a toast.
     */
    private JSONObject fetchJson(String url, AuthState auth) throws IOException, JSONException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setConnectTimeout(2000);
        urlConnection.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
        urlConnection.setRequestProperty("Accept", "application/json");
        String json;
        try (InputStream in = urlConnection.getInputStream()) {
            json = Okio.buffer(Okio.source(in)).readString(StandardCharsets.UTF_8);
        } finally {
            urlConnection.disconnect();
        }
        return new JSONObject(json);
    }

    private void addChildren(List list, boolean bAllowDocuments, boolean bAllowImages, boolean no_sort_on_size, Object bApply) throws IOException, JSONException {
        String driveId = uri.getQueryParameter("driveId");
        String id = uri.getQueryParameter("id");
        StringBuilder uriBuilder = new StringBuilder();
        boolean useId = driveId != null && id != null;
        if (useId)
            uriBuilder.append(String.format("https://graph.microsoft.com/v1.0/drives/%s/items/%s", driveId, id));
        else
            uriBuilder.append("https://graph.microsoft.com/v1.0/me/drive/root");
        if (!useId) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() > 0) {
                uriBuilder.append(':');
                for (int i = 0; i < segments.size(); ++i)
                    uriBuilder.append('/').append(Uri.encode(segments.get(i)));
                uriBuilder.append(':');
            }
        }
        uriBuilder.append("/children");
        String url = uriBuilder.toString();
        String nextLink = null;
        AuthState auth = (AuthState) bApply;
        // The first page comes from url and later ones from the absolute @odata.nextLink; the loop
        // ends on a page without one.
        do {
            JSONObject json = nextLink == null ? fetchJson(url, auth) : fetchJson(nextLink, auth);
            if (json.has("value")) {
                JSONArray values = json.getJSONArray("value");
                for (int i = 0; i < values.length(); ++i) {
                    // useId is passed on so that children of a folder addressed by id are
                    // addressed by id too.
                    this.addItem(values.getJSONObject(i), list, bAllowDocuments, bAllowImages, no_sort_on_size, useId, false);
                }
            }
            nextLink = json.has("@odata.nextLink") ? json.getString("@odata.nextLink") : null;
        } while (nextLink != null);
    }

    /**
     * Only the first page is read. Each entry's remoteItem holds the drive and id in the sharing
     * drive, so items are added in id form with shareRoot set; entries without a remoteItem are
     * skipped.
     */
    private void addSharedWithMe(List list, boolean bAllowDocuments, boolean bAllowImages, boolean no_sort_on_size, Object bApply) throws IOException, JSONException {
        String url = "https://graph.microsoft.com/v1.0/me/drive/sharedWithMe";
        AuthState auth = (AuthState) bApply;
        JSONObject json = fetchJson(url, auth);
        if (json.has("value")) {
            JSONArray values = json.getJSONArray("value");
            for (int i = 0; i < values.length(); ++i) {
                JSONObject value = values.getJSONObject(i);
                if (value.has("remoteItem")) {
                    JSONObject item = value.getJSONObject("remoteItem");
                    this.addItem(item, list, bAllowDocuments, bAllowImages, no_sort_on_size, true, true);
                }
            }
        }
    }

    /**
     * Folders are always added. Files are added only when no_sort_on_size is false, isDocumentPath
     * accepts the name and the size is above 0, so a missing or zero size skips the file. Only
     * folders can get inSharedWithMe, and only from the shared list.
     */
    private void addItem(JSONObject item, List list, boolean bAllowDocuments, boolean bAllowImages, boolean no_sort_on_size, boolean useId, boolean shareRoot) throws JSONException {
        if (item.has("folder")) {
            Uri.Builder uriBuilder = uri.buildUpon();
            // appendEncodedPath keeps the name as given, so a raw '#' would start a fragment. It
            // is escaped to %23, and '%' and '?' are escaped as well.
            uriBuilder.appendEncodedPath(escapeName(item.getString("name")));
            if (useId) {
                appendDriveQuery(uriBuilder, item);
            }
            list.add(new OneDriveDocumentFile(uriBuilder.build(), true, 0, 0, useId && shareRoot));
        } else if (!no_sort_on_size && item.has("file")) {
            String name = item.getString("name");
            if (UiUtils.isDocumentPath(name, bAllowDocuments, bAllowImages)) {
                if (item.optLong("size", 0) > 0) {
                    Uri.Builder uriBuilder = uri.buildUpon();
                    uriBuilder.appendEncodedPath(escapeName(name));
                    if (useId) {
                        appendDriveQuery(uriBuilder, item);
                    }
                    // A missing lastModifiedDateTime gives 0.
                    long date = item.has("lastModifiedDateTime") ? UiUtils.parseTimestamp(item.getString("lastModifiedDateTime")) : 0;
                    list.add(new OneDriveDocumentFile(uriBuilder.build(), false, item.getLong("size"), date, false));
                }
            }
        }
    }

    /**
     * Deletes through Graph, using the same addressing as listing and the token stored for this
     * Uri.
     */
    public static void deleteItem(Uri uri) throws IOException, JSONException {
        AuthState auth = AuthState.jsonDeserialize(ComicDatabase.getInstance(ReaderApplication.getInstance()).getPassword(uri));
        String driveId = uri.getQueryParameter("driveId");
        String id = uri.getQueryParameter("id");
        StringBuilder uriBuilder = new StringBuilder();
        boolean useId = driveId != null && id != null;
        if (useId)
            uriBuilder.append(String.format("https://graph.microsoft.com/v1.0/drives/%s/items/%s", driveId, id));
        else
            uriBuilder.append("https://graph.microsoft.com/v1.0/me/drive/root");
        if (!useId) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() > 0) {
                uriBuilder.append(':');
                for (int i = 0; i < segments.size(); ++i)
                    uriBuilder.append('/').append(Uri.encode(segments.get(i)));
                uriBuilder.append(':');
            }
        }
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(uriBuilder.toString()).openConnection();
        urlConnection.setConnectTimeout(2000);
        urlConnection.setRequestMethod("DELETE");
        urlConnection.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
        urlConnection.setRequestProperty("Content-Type", "");
        urlConnection.setDoOutput(false);
        try {
            // getResponseCode is what sends the request and waits for the reply.
            urlConnection.getResponseCode();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Requests the item's /content with the stored token. The caller owns the returned stream, and
     * any exception along the way returns null.
     */
    public static InputStream openInputStream(Uri uri) {
        try {
            InputStream ret;
            AuthState auth = AuthState.jsonDeserialize(ComicDatabase.getInstance(ReaderApplication.getInstance()).getPassword(uri));
            String driveId = uri.getQueryParameter("driveId");
            String id = uri.getQueryParameter("id");
            StringBuilder uriBuilder = new StringBuilder();
            boolean useId = driveId != null && id != null;
            if (useId)
                uriBuilder.append(String.format("https://graph.microsoft.com/v1.0/drives/%s/items/%s", driveId, id));
            else
                uriBuilder.append("https://graph.microsoft.com/v1.0/me/drive/root");
            if (!useId) {
                List<String> segments = uri.getPathSegments();
                if (segments.size() > 0) {
                    uriBuilder.append(':');
                    for (int i = 0; i < segments.size(); ++i)
                        uriBuilder.append('/').append(Uri.encode(segments.get(i)));
                    uriBuilder.append(':');
                }
            }
            uriBuilder.append("/content");
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(uriBuilder.toString()).openConnection();
            urlConnection.setConnectTimeout(2000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
            urlConnection.setRequestProperty("Content-Type", "");
            ret = urlConnection.getInputStream();
            return ret;
        } catch (Throwable ex) {
            // any failure yields no stream
        }
        return null;
    }

    /**
     * clearQuery drops the inherited driveId and id before the item's own are added. A missing key
     * throws JSONException, which stops the listing, and listChildren then returns what it had
     * collected.
     */
    private void appendDriveQuery(Uri.Builder uriBuilder, JSONObject item) throws JSONException {
        uriBuilder.clearQuery();
        uriBuilder.appendQueryParameter("driveId", item.getJSONObject("parentReference").getString("driveId"));
        uriBuilder.appendQueryParameter("id", item.getString("id"));
    }

    @Override
    public boolean isAvailable(boolean block, boolean inAppOnly) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Object getHandle() {
        return null;
    }

    @Override
    public int getIconId(boolean mainList) {
        // Shared-with-me folders get the shared icon whether or not mainList is set.
        if (inSharedWithMe)
            return R.drawable.view_sxfc;
        return super.getIconId(mainList);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public boolean isFolder() {
        return isFolder;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public long getSize2() {
        return size;
    }

    @Override
    public String getExtension() {
        return uri.getLastPathSegment();
    }

    @Override
    public String getPath2() {
        return uri.getPath();
    }

    @Override
    public List listChildren(Context context, boolean bAllowDocuments, boolean bAllowImages, boolean no_sort_on_size, boolean bApply, Object clientParam) {
        ArrayList list = new ArrayList();
        // This never returns null: a 404 shows a toast, other failures are printed, and the list
        // gathered so far is returned.
        try {
            this.addChildren(list, bAllowDocuments, bAllowImages, no_sort_on_size, clientParam);
            // Only the drive root, which has no path segments, also lists the items shared with
            // the user.
            if (uri.getPathSegments().size() == 0)
                this.addSharedWithMe(list, bAllowDocuments, bAllowImages, no_sort_on_size, clientParam);
        } catch (FileNotFoundException fex) {
            ReaderApplication.showToastRes(R.string.error);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean delete() {
        RemoteTaskRunner loader = ReaderApplication.getFileHelper();
        // Hands the Uri to the loader and reports success regardless.
        loader.deleteFromOneDrive(uri);
        return true;
    }

    @Override
    public String getTitle() {
        return getExtension();
    }

    @Override
    public Uri getUri2() {
        return uri;
    }

    @Override
    public long getModified() {
        return lastModified;
    }

}
