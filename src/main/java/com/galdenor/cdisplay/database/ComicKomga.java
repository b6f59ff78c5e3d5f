/*
 * Browses a Komga server and reads its books: listChildren turns a uri's depth below "Libraries"
 * (0 or 1 root, 2 library, 3 series, 4 book) into a JSON request and builds child entries carrying
 * the Komga ids as query parameters. Every request goes through buildApiUrl and openConnection,
 * which map the kmg or kmgs uri to an http or https endpoint and add basic authentication from the
 * uri's user info. Book pages are listed by setProgressListener and fetched one by one by
 * openStream. Reading progress flows the other way: handleError stores it in the shared
 * pendingProgress map, and a later sync call sends it to the server.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.AppSettings2;

import app.core.ReaderApplication;

import app.image.ImageFrame;
import app.image.StaticFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A location on a Komga server (schemes kmg and kmgs), spoken to through Komga's REST API
 * (/api/v1) with basic authentication from the user info of the uri.
 * Paths below the server: Libraries / library / series / book, with the Komga ids in the query
 * parameters lib, series and book.
 */
public class ComicKomga extends StorageProvider implements ComicDatabase.ComicTask
{
    /** A book's read progress on the server: page is 1-based, as Komga counts. */
    public static class ReadProgress
    {
        int page;
        boolean completed;
        /**
         * Kept as the server's raw text and parsed only when getLength asks for it.
         */
        String lastModified;

        ReadProgress(int page, boolean completed, String lastModified)
        {
            this.page = page;
            this.completed = completed;
            this.lastModified = lastModified;
        }
    }

    // Used only when the user chose to ignore SSL warnings
    private static final X509TrustManager TRUST_ALL_MANAGER = new X509TrustManager()
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    };

    // Progress waiting for sync, by book id: {status, page}; a later call replaces an earlier one
    private static final Map<String, int[]> pendingProgress = new ConcurrentHashMap<>();

    private final Uri uri;
    private final boolean isFolder;
    private final long lastModified;
    private final long size;
    private final int pageCount;
    private final ReadProgress progress;
    private final boolean progressTracked;

    /**
     * Folder entry (root, library or series), with no size, page count or progress.
     */
    ComicKomga(Uri uri, long lastModified)
    {
        this.uri = uri;
        this.lastModified = lastModified;
        this.isFolder = true;
        this.size = 0;
        this.pageCount = 0;
        this.progress = null;
        this.progressTracked = false;
    }

    /**
     * Book entry; progress is expected to be null unless progressTracked is set, as fromBook
     * arranges.
     */
    ComicKomga(Uri uri, long lastModified, long size, int pageCount, ReadProgress progress, boolean progressTracked)
    {
        this.uri = uri;
        this.lastModified = lastModified;
        this.isFolder = false;
        this.size = size;
        this.pageCount = pageCount;
        this.progress = progress;
        this.progressTracked = progressTracked;
    }

    ComicKomga(Uri uri)
    {
        // A book entry with no metadata: getStatus answers 0 and getPage -1.
        this(uri, 0, 0, 0, null, false);
    }

    private static long parseTimestamp(String value)
    {
        try
        {
            // Komga writes UTC times such as 2024-05-01T10:20:30Z or with fractions of a second
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters, the part down to whole seconds, are parsed, so
            // fractions and the zone letter are dropped; a shorter, empty or malformed value
            // throws and ends in 0.
            Date date = sdf.parse(value.substring(0, 19));
            return date != null ? date.getTime() : 0;
        }
        catch (Throwable e)
        {

        }
        return 0;
    }

    private static List<String> getSegmentsFromRoot(Uri uri)
    {
        // Android drops empty segments here, so the trailing "" of a folder uri adds no segment.
        List<String> segments = uri.getPathSegments();
        int index = segments.indexOf("Libraries");
        if (index < 0)
            return new ArrayList<String>();
        // For host/komga/Libraries/Comics/Batman/ the segments are [komga, Libraries, Comics,
        // Batman], giving [Libraries, Comics, Batman] of size 3, a series; any path before
        // Libraries is left out of the count.
        return segments.subList(index, segments.size());
    }

    public static Uri getStartUri(Uri uri)
    {
        if (getSegmentsFromRoot(uri).size() != 0)
            return uri;

        // The trailing empty segment makes the result end in "/", the folder form.
        return uri.buildUpon().appendPath("Libraries").appendPath("").build();
    }

    /** A series: its folder shows the server's thumbnail. */
    public static boolean isAccepted(Uri uri)
    {
        return getSegmentsFromRoot(uri).size() == 3;
    }

    /** The server root, where nothing is sorted. */
    public static boolean isDisabled(Uri uri)
    {
        return getSegmentsFromRoot(uri).size() == 0;
    }

    public static boolean isLibraryItem(Uri uri)
    {
        return getSegmentsFromRoot(uri).size() == 3;
    }

    public static Uri.Builder getLibraryBaseBuilder(Uri uri)
    {
        // Keeps scheme, user info, host and port, and rebuilds only the path part before
        // "Libraries".
        Uri.Builder builder = uri.buildUpon().path("").clearQuery();
        for (String segment : uri.getPathSegments())
        {
            if ("Libraries".equals(segment))
                break;
            builder.appendPath(segment);
        }
        return builder;
    }

    public static String getRootPath(Uri uri)
    {
        StringBuilder builder = new StringBuilder("/");

        for (String segment : getSegmentsFromRoot(uri))
        {
            builder.append(segment);
            builder.append('/');
        }

        return builder.toString();
    }

    public static String getBaseUrl(Uri uri)
    {
        StringBuilder builder = new StringBuilder();

        // Holds no scheme, port or user info: just the host and any path prefix, e.g.
        // "host/komga".
        String host = uri.getHost();
        if (host != null)
        {
            builder.append(host);
        }

        for (String segment : uri.getPathSegments())
        {
            if ("Libraries".equals(segment))
                break;
            builder.append('/');
            builder.append(segment);
        }

        return builder.toString();
    }

    private static Uri.Builder buildApiUrl(Uri uri, String url)
    {
        Uri.Builder builder = new Uri.Builder();

        // getPort answers -1 when the uri names no port, so the scheme's default port is used
        // then.
        int port = uri.getPort();

        builder.scheme("kmgs".equals(uri.getScheme()) ? "https" : "http");
        if (port > 0)
            builder.encodedAuthority(uri.getHost() + ":" + port);
        else
            builder.encodedAuthority(uri.getHost());

        // Path segments before "Libraries" are a prefix under which the server is reached, so they
        // stay in front of /api/v1.
        for (String segment : uri.getPathSegments())
        {
            if ("Libraries".equals(segment))
                break;
            builder.appendPath(segment);
        }

        for (String segment : url.split("/"))
        {
            if (!segment.isEmpty())
                builder.appendPath(segment);
        }

        return builder;
    }

    private static String getAuthorization(Uri uri)
    {
        String userInfo = uri.getUserInfo();
        if (userInfo == null)
            return null;
        // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot hold.
        return "Basic " + Base64.encodeToString(userInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static HttpURLConnection openConnection(Uri.Builder builder, Uri uri) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(builder.build().toString()).openConnection();

        // Only connecting is limited to two seconds; reads use the connection's default timeout.
        conn.setConnectTimeout(2000);

        if (conn instanceof HttpsURLConnection && AppSettings.isIgnoreSslWarnings(ReaderApplication.getInstance()))
        {
            try
            {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{TRUST_ALL_MANAGER}, new SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) -> true);
            }
            catch (GeneralSecurityException e)
            {

            }
        }

        // User info never goes into the request url; buildApiUrl leaves it out and it travels only
        // in this header.
        String authorization = getAuthorization(uri);
        if (authorization != null)
            conn.setRequestProperty("Authorization", authorization);

        return conn;
    }

    private static String fetchJson(Uri.Builder builder, Uri uri) throws IOException
    {
        HttpURLConnection conn = openConnection(builder, uri);
        conn.setRequestProperty("Accept", "application/json");

        try
        {
            // Any status but 200, including other 2xx codes, becomes an IOException carrying the
            // status message.
            if (conn.getResponseCode() != 200)
                throw new IOException(conn.getResponseMessage());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream inputStream = conn.getInputStream())
            {
                byte[] buffer = new byte[8192];
                int read;
                // read answers -1 at the end of the stream, which ends the loop.
                while ((read = inputStream.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            // Runs whether the read succeeded or threw, so the connection is released either way.
            conn.disconnect();
        }
    }

    /** Sends a request with an optional JSON body and returns the response code. */
    private static int send(Uri.Builder builder, Uri uri, String method, String payload) throws IOException
    {
        HttpURLConnection conn = openConnection(builder, uri);
        try
        {
            // Must come before any output is written, since the method cannot change once the
            // request starts.
            conn.setRequestMethod(method);
        }
        catch (ProtocolException e)
        {
            // Android's HttpURLConnection takes PATCH; the JDK's (the host under Robolectric)
            // refuses it, so there the request goes through java.net.http.
            return sendWithHttpClient(builder, uri, method, payload);
        }

        try
        {
            if (payload != null)
            {
                conn.setRequestProperty("Content-Type", "application/json");
                // Turns the request into one with a body; getOutputStream then sends the JSON as
                // UTF-8.
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream())
                {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only the status is returned; the caller decides what a non-2xx code means.
            return conn.getResponseCode();
        }
        finally
        {
            conn.disconnect();
        }
    }

    private static int sendWithHttpClient(Uri.Builder builder, Uri uri, String method, String payload) throws IOException
    {
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(builder.build().toString()))
                .method(method, payload != null ? java.net.http.HttpRequest.BodyPublishers.ofString(payload) : java.net.http.HttpRequest.BodyPublishers.noBody());
        if (payload != null)
            request.header("Content-Type", "application/json");
        String authorization = getAuthorization(uri);
        if (authorization != null)
            request.header("Authorization", authorization);
        try
        {
            // The response body is discarded, so only the status code is read.
            return java.net.http.HttpClient.newHttpClient().send(request.build(), java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag before turning the interruption into the IOException
            // callers expect.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static ComicKomga fromBook(Uri bookUri, JSONObject book, boolean tracked)
    {
        ReadProgress progress = null;
        JSONObject readProgress = book.optJSONObject("readProgress");
        if (readProgress != null)
            progress = new ReadProgress(readProgress.optInt("page"), readProgress.optBoolean("completed"), readProgress.optString("lastModified", null));

        JSONObject media = book.optJSONObject("media");
        // With tracked false the progress is dropped, so getStatus reports 0 and isActive false
        // for that book.
        return new ComicKomga(bookUri, parseTimestamp(book.optString("fileLastModified")), book.optLong("sizeBytes"),
                media != null ? media.optInt("pagesCount") : 0, tracked ? progress : null, tracked);
    }

    /** The book of a uri with its size, page count and read progress, or null. */
    public static StorageProvider getChapterComic(Uri uri)
    {
        try
        {
            // The book id comes from the "book" query parameter set by addBooks.
            JSONObject book = new JSONObject(fetchJson(buildApiUrl(uri, "/api/v1/books/" + uri.getQueryParameter("book")), uri));
            return fromBook(uri, book, true);
        }
        catch (IOException | JSONException e)
        {
            // A network or parse failure gives null rather than an exception.
            return null;
        }
    }

    public static ImageFrame getCover(Uri uri, long page)
    {
        List<String> segments = getSegmentsFromRoot(uri);
        Uri.Builder builder;

        switch (segments.size())
        {
            // Depth 3 is a series, shown with the series thumbnail.
            case 3:
                builder = buildApiUrl(uri, "/api/v1/series/" + uri.getQueryParameter("series") + "/thumbnail");
                break;
            case 4:
                // A page above 0 asks for that page's thumbnail at Komga's 1-based number, so page
                // 2 requests /pages/3/thumbnail; page 0 or below uses the book's own cover.
                if (page > 0)
                    builder = buildApiUrl(uri, "/api/v1/books/" + uri.getQueryParameter("book") + "/pages/" + (page + 1) + "/thumbnail");
                else
                    builder = buildApiUrl(uri, "/api/v1/books/" + uri.getQueryParameter("book") + "/thumbnail");
                break;
            // The root, a library or a deeper path has no cover.
            default:
                return null;
        }

        Bitmap bitmap = null;
        try
        {
            HttpURLConnection conn = openConnection(builder, uri);
            conn.setRequestProperty("Accept", "image/*");

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes two bytes per pixel instead of ARGB_8888's four, halving the cover's
            // memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            try (InputStream inputStream = conn.getInputStream())
            {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch (Throwable e)
        {

        }

        // Any failure, whether connecting, reading or decoding, ends as null.
        return bitmap != null ? new StaticFrame(bitmap) : null;
    }

    public static boolean downloadChapter(Uri uri, Uri out, UiUtils.CopyCallback callback)
    {
        boolean success;

        try
        {
            HttpURLConnection conn = openConnection(buildApiUrl(uri, "/api/v1/books/" + uri.getQueryParameter("book") + "/file"), uri);
            conn.setRequestProperty("Accept", "*/*");

            try (InputStream inputStream = conn.getInputStream())
            {
                // copyToUri answering null counts as a failed copy.
                success = UiUtils.copyToUri(null, inputStream, conn.getContentLengthLong(), out, callback) != null;
            }

            if (success)
            {
                // attachment; filename*=UTF-8''name.cbz
                String dispString = conn.getHeaderField("Content-Disposition");

                if (dispString != null)
                {
                    // A header such as attachment; filename*=UTF-8''name.cbz splits into "
                    // filename*=UTF-8''name.cbz", and that into ["filename*", "UTF-8''name.cbz"].
                    for (String v : dispString.split(";"))
                    {
                        String[] kv = v.split("=");
                        if (kv.length == 2 && kv[0].trim().startsWith("filename") && kv[1].trim().startsWith("UTF-8''"))
                        {
                            // substring(7) removes the seven characters of UTF-8'' and Uri.decode
                            // undoes percent escapes, giving "name.cbz", which is passed to
                            // callback.onError.
                            callback.onError(Uri.decode(kv[1].trim().substring(7)));
                            break;
                        }
                    }
                }
            }
            conn.disconnect();
        }
        catch (IOException e)
        {
            return false;
        }

        return success;
    }

    /** Sends the progress that handleError left for the book of uri to the server. */
    public static void sync(Uri uri)
    {
        String book = uri.getQueryParameter("book");
        // remove takes the entry out atomically, so of two overlapping syncs only one sends it; a
        // later handleError call puts a fresh entry.
        int[] pending = book != null ? pendingProgress.remove(book) : null;
        if (pending == null)
            return;

        Uri.Builder builder = buildApiUrl(uri, "/api/v1/books/" + book + "/read-progress");
        try
        {
            switch (pending[0])
            {
                // Status 0 removes the book's read progress on the server.
                case 0:
                    send(builder, uri, "DELETE", null);
                    break;
                case 1:
                    // The stored page is 0-based and Komga counts from 1, so page 4 is sent as
                    // {"page":5}.
                    send(builder, uri, "PATCH", "{\"page\":" + (pending[1] + 1) + "}");
                    break;
                case 2:
                    // Marks the book read; no page is sent.
                    send(builder, uri, "PATCH", "{\"completed\":true}");
                    break;
            }
        }
        catch (IOException e)
        {

        }
    }

    private void addLibraries(List<ComicKomga> list) throws IOException, JSONException
    {
        // The library list endpoint answers with a plain JSON array.
        JSONArray libraries = new JSONArray(fetchJson(buildApiUrl(uri, "/api/v1/libraries"), uri));
        for (int i = 0; i < libraries.length(); ++i)
        {
            JSONObject library = libraries.getJSONObject(i);
            // Children are built from the server prefix plus Libraries/name/, with the Komga id in
            // "lib"; the trailing "" marks them as folders.
            list.add(new ComicKomga(getLibraryBaseBuilder(uri).appendPath("Libraries").appendPath(library.getString("name")).appendPath("")
                    .appendQueryParameter("lib", library.getString("id")).build(), 0));
        }
    }

    private void addSeries(List<ComicKomga> list) throws IOException, JSONException
    {
        String library = uri.getQueryParameter("lib");
        // unpaged=true asks for every series in one response; the result is a page object whose
        // items sit in "content".
        Uri.Builder builder = buildApiUrl(uri, "/api/v1/series").appendQueryParameter("library_id", library).appendQueryParameter("unpaged", "true");
        JSONArray series = new JSONObject(fetchJson(builder, uri)).getJSONArray("content");
        for (int i = 0; i < series.length(); ++i)
        {
            JSONObject item = series.getJSONObject(i);
            JSONObject metadata = item.optJSONObject("metadata");
            // The metadata title names the folder, with the series name used when there is no
            // metadata or no title.
            String title = metadata != null ? metadata.optString("title", item.getString("name")) : item.getString("name");
            // Segment 1 from the root is the library's name, so the child path is
            // Libraries/library/title/.
            list.add(new ComicKomga(getLibraryBaseBuilder(uri).appendPath("Libraries").appendPath(getSegmentsFromRoot(uri).get(1)).appendPath(title).appendPath("")
                    .appendQueryParameter("lib", library).appendQueryParameter("series", item.getString("id")).build(), parseTimestamp(item.optString("lastModified"))));
        }
    }

    private void addBooks(List<ComicKomga> list, boolean sync) throws IOException, JSONException
    {
        Uri.Builder builder = buildApiUrl(uri, "/api/v1/series/" + uri.getQueryParameter("series") + "/books").appendQueryParameter("unpaged", "true");
        JSONArray books = new JSONObject(fetchJson(builder, uri)).getJSONArray("content");
        for (int i = 0; i < books.length(); ++i)
        {
            JSONObject book = books.getJSONObject(i);
            // The file's own name (with its extension) names the entry
            String url = book.optString("url");
            // Backslashes are turned into slashes first, so a url ending in "\\comics\\a.cbz"
            // yields "a.cbz"; with no url the book's name is used.
            String name = url.isEmpty() ? book.getString("name") : url.substring(url.replace('\\', '/').lastIndexOf('/') + 1);
            // The book uri extends the series uri, which already carries lib and series, with the
            // file name and the "book" id.
            list.add(fromBook(uri.buildUpon().appendPath(name).appendQueryParameter("book", book.getString("id")).build(), book, sync));
        }
    }

    @Override
    public List listChildren(Context context, boolean importMode, boolean newImport, boolean recurse, boolean activeOnly, Object auth) throws IOException
    {
        List<ComicKomga> list = new ArrayList<>();

        try
        {
            // Depth 4, a book, matches no case and lists nothing.
            switch (getSegmentsFromRoot(uri).size())
            {
                case 0:
                case 1:
                    addLibraries(list);
                    break;
                case 2:
                    addSeries(list);
                    break;
                case 3:
                    // The sync setting decides whether book entries carry read progress and report
                    // themselves active.
                    addBooks(list, AppSettings2.isSyncRsKomga(context));
                    break;
            }
        }
        catch (JSONException e)
        {
            // JSON errors are wrapped so callers need only handle IOException.
            throw new IOException(e);
        }

        return list;
    }

    @Override
    public void setProgressListener(ProgressListener listener)
    {
        // Only a book uri with an id lists pages.
        if (getSegmentsFromRoot(uri).size() == 4 && uri.getQueryParameter("book") != null)
        {
            try
            {
                JSONArray pages = new JSONArray(fetchJson(buildApiUrl(uri, "/api/v1/books/" + uri.getQueryParameter("book") + "/pages"), uri));
                for (int i = 0; i < pages.length(); ++i)
                {
                    JSONObject page = pages.getJSONObject(i);
                    // The position reported is Komga's page number, which openStream asks for
                    listener.onProgress(page.getString("fileName"), page.getInt("number"), page.optInt("width"), page.optInt("height"));
                }
            }
            catch (IOException | JSONException e)
            {
                // A failure partway leaves the pages already reported in place and stops there.
                e.printStackTrace();
            }
        }
    }

    @Override
    public InputStream openStream(String entry, long page, boolean selective)
    {
        HttpURLConnection conn = null;
        try
        {
            // page is Komga's page number as reported by setProgressListener, so it is sent
            // unchanged.
            conn = openConnection(buildApiUrl(uri, "/api/v1/books/" + uri.getQueryParameter("book") + "/pages/" + page), uri);
            conn.setRequestProperty("Accept", "image/*");
            return conn.getInputStream();
        }
        catch (IOException e)
        {
            // On failure the connection, if one was opened, is released and null is returned.
            if (conn != null)
                conn.disconnect();
            return null;
        }
    }

    /**
     * Leaves the progress for sync, which RemoteTaskRunner runs off this thread: status 0 marks
     * the book unread, 1 in progress at the 0-based page, 2 read.
     */
    @Override
    public boolean handleError(int status, int page, int count)
    {
        // Without a book id nothing is stored and false is returned.
        String book = uri.getQueryParameter("book");
        if (book == null)
            return false;
        // Overwrites any earlier progress for the same book that has not been synced yet.
        pendingProgress.put(book, new int[]{status, page});
        ReaderApplication.getFileHelper().syncKomga(uri);
        return true;
    }

    @Override
    public boolean accept(ComicDatabase.Comic comic)
    {
        return false;
    }

    @Override
    public boolean isActive()
    {
        // True only for book entries built while progress sync was on.
        return progressTracked;
    }

    @Override
    public int getStatus()
    {
        if (progress == null)
            return 0;
        // Status 2 is read, 1 in progress, matching the codes handleError takes.
        return progress.completed ? 2 : 1;
    }

    @Override
    public int getPage()
    {
        if (progress == null || progress.completed)
            return -1;
        // Converts Komga's 1-based page to 0-based: a stored page 5 gives 4; completed or absent
        // progress gives -1.
        return progress.page - 1;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public long getLength()
    {
        // The time of the server's progress update, in milliseconds; -1 when there is none.
        if (progress != null && progress.lastModified != null)
            return parseTimestamp(progress.lastModified);
        return -1;
    }

    @Override
    public Object getHandle()
    {
        return null;
    }

    @Override
    public boolean isAvailable(boolean important, boolean refresh)
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public int getKind()
    {
        return 2;
    }

    @Override
    public boolean isRoot()
    {
        return false;
    }

    @Override
    public boolean delete()
    {
        return false;
    }

    @Override
    public Uri getUri2()
    {
        return uri;
    }

    @Override
    public String getPath2()
    {
        return uri.getPath();
    }

    @Override
    public String getTitle()
    {
        // The title is the last path segment, which for books is the file name chosen in addBooks.
        return getExtension();
    }

    @Override
    public boolean isFolder()
    {
        return isFolder;
    }

    @Override
    public String getExtension()
    {
        // The whole last path segment is returned; for folder uris the trailing empty segment is
        // skipped, so it is the folder's name.
        return uri.getLastPathSegment();
    }

    @Override
    public long getSize2()
    {
        return size;
    }

    @Override
    public long getModified()
    {
        // Books use the file's modification time, series their own lastModified, libraries 0.
        return lastModified;
    }
}
