/*
 * Represents one Dropbox file or folder whose URI path is its Dropbox path. listChildren posts to
 * list_folder and then to list_folder/continue with the returned cursor until has_more is false,
 * creating a child entry for each file or folder. openStream downloads a file by posting its path
 * in the Dropbox-API-Arg header, with the token from the AuthState the database stores for the
 * URI, while listChildren takes the token as a parameter. Size and modification time are set once
 * by the constructor, and no reading progress is kept.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ReaderApplication;
import net.openid.appauth.AuthState;
import okio.Okio;

public class DropboxItem extends StorageProvider {
    private Uri uri;
    private boolean folder;
    private long size;
    private long modified;

    DropboxItem(Uri uri, boolean folder, long size, long modified) {
        this.uri = uri;
        this.folder = folder;
        this.size = size;
        this.modified = modified;
    }

    /**
     * Starts a download of the file at this URI's path; the path goes in the Dropbox-API-Arg
     * header as JSON and no body is sent. The caller owns the returned stream and must close it;
     * any failure returns null.
     */
    public static InputStream openStream(Uri uri) {
        ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
        try {
            AuthState auth = AuthState.jsonDeserialize(db.getPassword(uri));
            URL url = new URL("https://content.dropboxapi.com/2/files/download");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
            JSONObject obj = new JSONObject();
            obj.put("path", uri.getPath());
            conn.setRequestProperty("Dropbox-API-Arg", obj.toString());
            conn.setRequestProperty("Content-Type", "");
            conn.setRequestMethod("POST");
            return conn.getInputStream();
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public boolean isAvailable(boolean includeImages, boolean includePdf) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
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
    public boolean isFolder() {
        return folder;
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
    public Object getHandle() {
        return null;
    }

    @Override
    public boolean delete() {
        // Hands the URI to the file helper and reports success without waiting for the result.
        ReaderApplication.getFileHelper().deleteFromDropbox(uri);
        return true;
    }

    @Override
    public String getPath2() {
        return uri.getPath();
    }

    @Override
    public String getTitle() {
        return getExtension();
    }

    @Override
    public String getExtension() {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri getUri2() {
        return uri;
    }

    /**
     * Lists the folder at this URI's path and returns its folders and, unless onlyFolders is set,
     * its document files of non-zero size. Paging stops at the first error, and entries already
     * collected are still returned.
     */
    @Override
    public List listChildren(Context context, boolean includeImages, boolean includePdf, boolean onlyFolders,
            boolean includeArchive, Object auth) {
        List              entries = new ArrayList<>();
        HttpURLConnection conn;
        String            path    = uri.getPath();
        // list_folder names the Dropbox root with an empty path, so a missing path and / both
        // become empty.
        if (path == null || path.equals("/")) {
            path = "";
        }
        String nextPage = null;
        try {
            do {
                JSONObject request = null;
                URL        url;
                if (nextPage == null) {
                    url = new URL("https://api.dropboxapi.com/2/files/list_folder");
                    // The first request asks for one non-recursive level of up to 100 entries,
                    // mounted folders included; later pages send only the cursor.
                    request = new JSONObject();
                    request.put("path", path);
                    request.put("recursive", false);
                    request.put("include_media_info", false);
                    request.put("include_deleted", false);
                    request.put("include_has_explicit_shared_members", false);
                    request.put("include_mounted_folders", true);
                    request.put("limit", 100);
                } else {
                    url = new URL("https://api.dropboxapi.com/2/files/list_folder/continue");
                    request = new JSONObject();
                    request.put("cursor", nextPage);
                }
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(2000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Authorization", "Bearer " + ((AuthState) auth).getAccessToken());
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestMethod("POST");
                conn.connect();
                // The JSON body is written after connect, and the stream is closed before the
                // response is read.
                OutputStream out = conn.getOutputStream();
                out.write(request.toString().getBytes("UTF-8"));
                out.close();
                String output;
                try (InputStream in = conn.getInputStream()) {
                    output = Okio.buffer(Okio.source(in)).readString(StandardCharsets.UTF_8);
                }
                conn.disconnect();
                JSONObject json = new JSONObject(output);
                if (json.has("entries")) {
                    JSONArray files = json.getJSONArray("entries");
                    for (int i = 0; i < files.length(); ++i) {
                        JSONObject item = files.getJSONObject(i);
                        String     tag  = item.getString(".tag");
                        // Any tag other than file or folder is ignored.
                        switch (tag) {
                        case "file":
                            if (!onlyFolders) {
                                String name = item.getString("name");
                                if (UiUtils.isDocumentPath(name, includeImages, includePdf)) {
                                    // Files reported with no size or a size of 0 are left out.
                                    if (item.optLong("size", 0) > 0) {
                                        // The child URI is the parent URI plus the name, so its
                                        // path is the Dropbox path used by openStream. '%', '#'
                                        // and '?' are escaped so they stay in the name.
                                        Uri  u  = uri.buildUpon().appendEncodedPath(escapeName(name)).build();
                                        long lm = 0;
                                        if (item.has("server_modified")) {
                                            lm = UiUtils.parseTimestamp(item.getString("server_modified"));
                                        }
                                        entries.add(new DropboxItem(u, false, item.getLong("size"), lm));
                                    }
                                }
                            }
                            break;
                        case "folder":
                            // Folders are added whether or not onlyFolders is set, and carry no
                            // size or time.
                            Uri u = uri.buildUpon()
                                    .appendEncodedPath(escapeName(item.getString("name"))).build();
                            entries.add(new DropboxItem(u, true, 0, 0));
                            break;
                        }
                    }
                }
                // A cursor is followed only when has_more is true; a missing cursor also ends the
                // loop.
                if (json.optBoolean("has_more", false)) {
                    nextPage = json.optString("cursor", null);
                } else {
                    nextPage = null;
                }
            } while (nextPage != null);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException shows the access-denied toast; any other failure is only
            // printed.
            ReaderApplication.showToastRes(R.string.el_access_denied);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return entries;
    }
}
