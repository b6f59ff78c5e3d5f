/*
 * Browses and reads comics from a remote server through its JSON HTTP API by mapping a virtual Uri
 * tree onto API calls. Each instance is one node of that tree. After the server's base path
 * segments, the path starts with one of six reserved names (Libraries, Collections, Read Lists,
 * Reading, Series, Want to Read), and the depth below that name picks the endpoint that
 * listChildren, loadCover and getIconId use. Query parameters carry the numeric ids. Static
 * helpers build API URLs, open connections, attach credentials and convert JSON with Moshi.
 * Credentials are stored per Uri in ComicDatabase as serialized AuthData, created by login and
 * renewed by refreshAuth, and chapter nodes stream pages through openStream and post progress
 * through handleError.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Keep;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.AppSettings2;

import app.core.ReaderApplication;

import app.image.ImageFrame;
import app.image.StaticFrame;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Serves both as a browsable storage node and as a ComicDatabase.ComicTask. Instance fields are
 * final, so a node never changes after construction; the static members, including the cached SSL
 * context, are shared by every instance.
 */
public class ComicKavita extends StorageProvider implements ComicDatabase.ComicTask
{
    @Keep
    public static class AuthJWT
    {
        public String name;
        public String nameid;
        public int nbf;
        public int exp;
        public int iat;

        public boolean isExpired()
        {
            // Counts the token as expired one day (86400 s) before its exp claim. For exp =
            // 1,000,086,400 it reports expired from now = 1,000,000,000 s onward. The long literal
            // makes the subtraction run in long arithmetic.
            return (exp - 86400L) <= new Date().getTime() / 1000L;
        }
    }

    /**
     * Credential bundle persisted as JSON in the database's password slot for a server Uri. token
     * is the bearer JWT, apiKey goes into query strings for image and plugin calls, jwt is filled
     * by login and refreshAuth, and the version string drives getAPILevel.
     */
    @Keep
    public static class AuthData
    {
        public String token;
        public String refreshToken;
        public String apiKey;
        public String username;
        public AuthJWT jwt = null;
        public String kavitaVersion = null;

        public static AuthData fromString(String value)
        {
            // Returns null for a null string and for any parse failure; loadCover and openStream
            // stop early when they get null from getAuthData.
            if (value != null)
            {
                Moshi mapper = new Moshi.Builder().build();
                JsonAdapter<AuthData> jsonAdapter = mapper.adapter(AuthData.class);
                try
                {
                    return jsonAdapter.fromJson(value);
                }
                catch (Throwable e)
                {

                }
            }
            return null;
        }

        /**
         * Maps the server version to a feature level that selects endpoints and title rules: 0
         * with no version, 1 for fewer than three parts, a non-numeric part or an older release, 2
         * from patch 8 of minor 7, 3 from patch 14 of minor 7, and 4 for minor 8 or above. For
         * example "0.8.1" gives 4, "0.7.10" gives 2 and "0.7.3" gives 1.
         */
        public int getAPILevel()
        {
            if (kavitaVersion != null)
            {
                // A fourth part such as a build number is ignored. A suffix inside the third part,
                // as in "0.7.14-beta", fails parseInt and drops the result to level 1.
                String[] versionArray = kavitaVersion.split("\\.");
                if (versionArray.length >= 3)
                {
                    try
                    {
                        int major = Integer.parseInt(versionArray[0]);
                        int minor = Integer.parseInt(versionArray[1]);
                        int patch = Integer.parseInt(versionArray[2]);
                        if (major >= 0 && minor >= 8)
                        {
                            return 4;
                        } else if (major >= 0 && minor == 7 && patch >= 14)
                        {
                            return 3;
                        } else if (major >= 0 && minor == 7 && patch >= 8)
                        {
                            return 2;
                        }
                    }
                    catch (NumberFormatException e)
                    {

                    }
                }
                return 1;
            }
            return 0;
        }

        /**
         * Produces the same JSON that fromString reads, including the decoded jwt; refreshAuth
         * returns this string so the caller can store it.
         */
        public String toString()
        {
            Moshi mapper = new Moshi.Builder().build();
            JsonAdapter<AuthData> jsonAdapter = mapper.adapter(AuthData.class);

            return jsonAdapter.toJson(this);
        }
    }

    /**
     * Response body of the plugin authenticate call; only the two tokens are taken from it.
     */
    @Keep
    public static class AuthDataRefresh
    {
        public String token;
        public String refreshToken;
    }

    /**
     * One file behind a chapter. created is a timestamp string read by parseTimestamp, and bytes
     * feeds Chapter.getSize.
     */
    @Keep
    public static class File
    {
        public long id;
        public int pages;
        public String filePath;
        public String created;
        public long bytes;
        public int format;
    }

    /**
     * One chapter as returned by the volume and chapter endpoints. pagesRead and
     * lastReadingProgressUtc become the GetProgress that getStatus, getPage and getLength read.
     */
    @Keep
    public static class Chapter
    {
        public long id;
        public int pages;
        public int pagesRead;
        public List<File> files;
        public String lastReadingProgressUtc;
        public String title;
        public String number;
        public boolean isSpecial;
        public String range;

        /**
         * Uses the first file whose created value is non-empty. A chapter where no file has one
         * reports 0.
         */
        long getLastModified()
        {
            for (File file : files)
            {
                if (file.created != null && !file.created.isEmpty())
                    return parseTimestamp(file.created);
            }

            return 0;
        }

        /**
         * Sums the sizes of all files; two files of 1,000 and 2,500 bytes give 3,500.
         */
        long getSize()
        {
            long size = 0;

            for (File file : files)
            {
                size += file.bytes;
            }

            return size;
        }

        /**
         * True as soon as any file has format code 3; fetchChapter rejects such chapters with a
         * toast.
         */
        public boolean isEpub()
        {
            for (File file : files)
            {
                if (file.format == 3)
                    return true;
            }

            return false;
        }
    }

    /**
     * number and minNumber default to 0 when absent from the JSON. addVolumes reads minNumber from
     * level 3 and number below it.
     */
    @Keep
    public static class Volume
    {
        public long id;
        public String name;
        public float number = 0.f;
        public float minNumber = 0.f;
        public int pages;
        public int pagesRead;
        public List<Chapter> chapters;
    }

    /**
     * latestReadDate becomes the listing's modification time. libraryId and libraryName place the
     * series under its library in the Uri tree.
     */
    @Keep
    public static class Series
    {
        public long id;
        public String name;
        public int pages;
        public int pagesRead;
        public String latestReadDate;
        public long libraryId;
        public String libraryName;
        public int format;
    }

    /**
     * Library entry; its id becomes the lib query parameter and its name a path segment under
     * Libraries.
     */
    @Keep
    public static class Library
    {
        public long id;
        public String name;
        public String coverImage = null;
        public int type;
    }

    /**
     * Collection entry; its id becomes the coll query parameter that listChildren and loadCover
     * read at depth 2.
     */
    @Keep
    public static class Collection
    {
        public long id;
        public String title;
        public String summary;
    }

    /**
     * Reading list entry; only id and title are used, the id becoming the list query parameter.
     */
    @Keep
    public static class ReadList
    {
        public long id;
        public String title;
        public String summary;
    }

    /**
     * One item of a reading list. It carries every id needed to rebuild a chapter Uri under
     * Libraries, so items open and report progress the same way as chapters reached by browsing.
     */
    @Keep
    public static class ReadListChapter
    {
        public long id;
        public String title;
        public String releaseDate;
        public String chapterNumber;
        public String volumeNumber;
        public long volumeId;
        public String seriesName;
        public long seriesId;
        public String libraryName;
        public long libraryId;
        public int pagesTotal;
        public int pagesRead;
        public long chapterId;
        public long fileSize;
        public String lastReadingProgressUtc;
    }

    /**
     * Last known reading position: pageNum is the server's count of pages read, and lastModified
     * its progress timestamp string.
     */
    @Keep
    public static class GetProgress
    {
        int pageNum;
        String lastModified;

        GetProgress(int pageNum, String lastModified)
        {
            this.pageNum = pageNum;
            this.lastModified = lastModified;
        }
    }

    /**
     * Body posted to the progress endpoint by handleError. The field names are the JSON keys, so
     * renaming a field changes the request.
     */
    @Keep
    public static class PutProgress
    {
        int libraryId;
        int seriesId;
        int volumeId;
        int chapterId;
        int pageNum;
    }

    /**
     * Size and name of one page from the file-dimensions endpoint, passed on to the progress
     * listener.
     */
    @Keep
    public static class Page
    {
        public int width;
        public int height;
        public String fileName;
        public int pageNumber;
    }

    /**
     * Login request body; Moshi writes the two fields under their own names.
     */
    @Keep
    public static class UserPass
    {
        String username;
        String password;
    }

    /**
     * Shared empty array returned as the accepted issuers by the trust manager below.
     */
    private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];
    // Used only when the user chose to ignore SSL warnings
    private static final X509TrustManager TRUST_ALL_MANAGER = new X509TrustManager()
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {

        }

        // Returning normally accepts any server chain, because a trust manager rejects a chain
        // only by throwing.
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return EMPTY_CERTIFICATES;
        }
    };
    /**
     * Accepts every host name. openConnection2 installs it only when the ignore-SSL-warnings
     * setting is on.
     */
    private static final HostnameVerifier ALLOW_ALL_HOSTNAMES = (hostname, session) -> true;
    /**
     * Built lazily by getTrustAllContext and then reused by all connections; access goes through
     * that synchronized method.
     */
    private static SSLContext sslContext = null;

    /**
     * Location in the virtual tree: server base segments, then a reserved name and display names,
     * with ids held in the lib, series, vol, chap, coll or list query parameters.
     */
    private final Uri uri;
    /**
     * Set to true by the two folder constructors and to false by the two chapter constructors.
     */
    private final boolean isFolder;
    private final long lastModified;
    private final long size;
    private final int pageCount;
    private final int chapterCount;
    private final int seriesCount;
    /**
     * Null for folders and for chapters listed while sync is off; getStatus, getPage and getLength
     * then report no progress.
     */
    private final GetProgress progress;
    /**
     * Returned by isActive. fetchChapter and read-list items always pass true; chapters listed by
     * addVolumes pass the sync setting.
     */
    private final boolean progressTracked;

    /**
     * Reads the leading yyyy-MM-dd'T'HH:mm:ss part in the device's default time zone.
     * DateFormat.parse(String) may stop before the end of the text, so trailing fractional seconds
     * are ignored. Null, empty or malformed input yields 0 instead of throwing, and a new
     * formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private static long parseTimestamp(String created)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = sdf.parse(created);
            return date != null ? date.getTime() : 0;
        }
        catch (Throwable e)
        {

        }
        return 0;
    }

    /**
     * Folder node with no counts, used for the root entries, libraries and collections.
     */
    ComicKavita(Uri uri, long lastModified)
    {
        this.uri = uri;
        this.lastModified = lastModified;
        this.isFolder = true;
        this.size = 0;
        this.pageCount = 0;
        this.chapterCount = 0;
        this.seriesCount = 0;
        this.progress = null;
        this.progressTracked = false;
    }

    /**
     * Folder node with three counts, used for reading lists and series listings.
     */
    ComicKavita(Uri uri, long lastModified, int pageCount, int chapterCount, int seriesCount)
    {
        this.uri = uri;
        this.lastModified = lastModified;
        this.isFolder = true;
        this.size = 0;
        this.pageCount = pageCount;
        this.chapterCount = chapterCount;
        this.seriesCount = seriesCount;
        this.progress = null;
        this.progressTracked = false;
    }

    /**
     * Chapter node with size, page count and optional server progress.
     */
    ComicKavita(Uri uri, long lastModified, long size, int pageCount, GetProgress progress, boolean progressTracked)
    {
        this.uri = uri;
        this.lastModified = lastModified;
        this.isFolder = false;
        this.size = size;
        this.pageCount = pageCount;
        this.chapterCount = 0;
        this.seriesCount = 0;
        this.progress = progress;
        this.progressTracked = progressTracked;
    }

    /**
     * Chapter node carrying only its Uri, with every count and time at zero.
     */
    ComicKavita(Uri uri)
    {
        this.uri = uri;
        this.lastModified = 0;
        this.isFolder = false;
        this.size = 0;
        this.pageCount = 0;
        this.chapterCount = 0;
        this.seriesCount = 0;
        this.progress = null;
        this.progressTracked = false;
    }

    /**
     * A server Uri with no reserved segment yet is sent to its Libraries folder. The empty last
     * segment gives it the same trailing-slash form that folder Uris get in listChildren.
     */
    public static Uri getStartUri(Uri uri)
    {
        if (getSegmentsFromRoot(uri).size() != 0)
            return uri;

        return uri.buildUpon().appendPath("Libraries").appendPath("").build();
    }

    /**
     * True exactly at series depth; for example /Libraries/Comics/Batman gives [Libraries, Comics,
     * Batman].
     */
    public static boolean isLibraryItem(Uri uri)
    {
        List<String> segments = getSegmentsFromRoot(uri);
        return (segments.size() == 3 && "Libraries".equals(segments.get(0)));
    }

    /**
     * True anywhere under Libraries, and on a single collection (two segments), but not on the
     * Collections root itself.
     */
    public static boolean isLibraryList(Uri uri)
    {
        List<String> segments = getSegmentsFromRoot(uri);
        return !segments.isEmpty() && ("Libraries".equals(segments.get(0)) || ("Collections".equals(segments.get(0)) && segments.size() == 2));
    }

    /**
     * False at the server root and on one reading list; true for every other node.
     */
    public static boolean isReadableContainer(Uri uri)
    {
        List<String> segments = getSegmentsFromRoot(uri);
        if (segments.size() == 0)
        {
            return false;
        }
        else
            return !(segments.size() == 2 && "Read Lists".equals(segments.get(0)));
    }

    /**
     * Sends a GET with a JSON Accept header and reads the whole body as UTF-8 before releasing the
     * connection. Any status other than 200 becomes an IOException carrying the status message, so
     * callers learn of failures only through exceptions.
     */
    private static String fetchJson(String uri, Object auth) throws IOException
    {
        HttpURLConnection conn = openConnection2(uri);
        addAuthHeaders(conn, auth);
        conn.setRequestProperty("Accept", "application/json");

        if (conn.getResponseCode() == 200)
        {
            String result;

            try (InputStream inputStream = conn.getInputStream())
            {
                result = Okio.buffer(Okio.source(inputStream)).readString(StandardCharsets.UTF_8);
            }
            finally
            {
                conn.disconnect();
            }

            return result;
        }
        else
        {
            // The try/finally only makes sure the connection is released before the exception
            // leaves the method.
            try
            {
                throw new IOException(conn.getResponseMessage());
            }
            finally
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends a POST with a UTF-8 JSON body. The body is fully written and its stream closed before
     * getResponseCode reads the reply. A non-200 status throws IOException, and disconnect runs on
     * every path; an empty payload string sends an empty body.
     */
    private static String postJson(String uri, String payload, Object auth) throws IOException
    {
        HttpURLConnection conn = openConnection2(uri);
        conn.setRequestMethod("POST");
        addAuthHeaders(conn, auth);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        String result;

        try
        {
            try (OutputStream os = conn.getOutputStream())
            {
                byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            if (conn.getResponseCode() == 200)
            {
                try (InputStream inputStream = conn.getInputStream())
                {
                    result = Okio.buffer(Okio.source(inputStream)).readString(StandardCharsets.UTF_8);
                }
            }
            else
            {
                throw new IOException(conn.getResponseMessage());
            }
        }
        finally
        {
            conn.disconnect();
        }

        return result;
    }

    /**
     * Posts the credentials to the login endpoint and then decodes the token's claims into jwt.
     * Any exception is toasted and yields null. A body that parses to null is returned as null
     * without a toast.
     */
    public static AuthData login(Uri rootUri, String username, String password)
    {
        Moshi mapper = new Moshi.Builder().build();
        UserPass user = new UserPass();
        user.username = username;
        user.password = password;

        Uri.Builder builder = buildApiUrl(rootUri, "/api/Account/login");

        JsonAdapter<UserPass> userAdapter = mapper.adapter(UserPass.class);

        try
        {
            String result = postJson(builder.toString(), userAdapter.toJson(user), null);

            if (result != null)
            {
                JsonAdapter<AuthData> jsonAdapter = mapper.adapter(AuthData.class);

                AuthData data = jsonAdapter.fromJson(result);
                if (data != null)
                {
                    // A JWT is header.payload.signature, so index 1 is the base64url payload; for
                    // "aaa.bbb.ccc" the part "bbb" is decoded to JSON.
                    byte[] splitData = Base64.decode(data.token.split("\\.")[1], Base64.URL_SAFE);

                    JsonAdapter<AuthJWT> jwtJsonAdapter = mapper.adapter(AuthJWT.class);
                    AuthJWT jwt = jwtJsonAdapter.fromJson(new String(splitData));
                    data.jwt = jwt;

                    if (jwt != null)
                    {
                        // Claims without a name stop the login: the method shows an upgrade toast
                        // and returns null instead of the credentials.
                        if (jwt.name == null)
                        {
                            ReaderApplication.showToast("Please upgrade Kavita to version 0.7 or higher.");
                            return null;
                        }
                    }
                }

                return data;
            }
        }
        catch (Throwable e)
        {
            ReaderApplication.showToast(e.getMessage());
        }

        return null;
    }

    /**
     * Trades the stored apiKey for fresh tokens through the plugin authenticate endpoint, using an
     * empty body and no bearer header. The new tokens and decoded claims are written into
     * oldAuthData in place. The return value is the full JSON for storage, or null after any
     * failure, whose message is toasted.
     */
    public static String refreshAuth(Uri rootUri, AuthData oldAuthData)
    {
        Uri.Builder builder = buildApiUrl(rootUri, "/api/Plugin/authenticate");
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<AuthDataRefresh> authDataRefreshJsonAdapter = mapper.adapter(AuthDataRefresh.class);

        try
        {
            String result = postJson(builder.toString() + "?pluginName=CDisplayEx&apiKey=" + oldAuthData.apiKey, "", null);

            if (result != null)
            {
                AuthDataRefresh authDataRefresh = authDataRefreshJsonAdapter.fromJson(result);

                if (authDataRefresh != null)
                {
                    oldAuthData.token = authDataRefresh.token;
                    oldAuthData.refreshToken = authDataRefresh.refreshToken;

                    byte[] splitData = Base64.decode(oldAuthData.token.split("\\.")[1], Base64.URL_SAFE);

                    JsonAdapter<AuthJWT> jwtJsonAdapter = mapper.adapter(AuthJWT.class);
                    AuthJWT jwt = jwtJsonAdapter.fromJson(new String(splitData));
                    oldAuthData.jwt = jwt;

                    return oldAuthData.toString();
                }
            }
        }
        catch (Throwable e)
        {
            ReaderApplication.showToast(e.getMessage());
        }

        return null;
    }

    /**
     * Opens a connection with a 2-second connect timeout; no read timeout is set here. For HTTPS
     * with the ignore-SSL-warnings setting on, host name and certificate checks are replaced by
     * accept-all versions. If the TLS context cannot be built, only the host name check is
     * replaced.
     */
    private static HttpURLConnection openConnection2(String uri) throws IOException
    {
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(2000);

        if (conn instanceof HttpsURLConnection)
        {
            if (AppSettings.isIgnoreSslWarnings(ReaderApplication.getInstance()))
            {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setHostnameVerifier(ALLOW_ALL_HOSTNAMES);
                SSLContext context = getTrustAllContext();
                if (context != null)
                    httpsConn.setSSLSocketFactory(context.getSocketFactory());
            }
        }

        return conn;
    }

    private static Uri.Builder buildApiUrl(Uri uri, String url)
    {
        Uri.Builder builder = new Uri.Builder();

        int port = uri.getPort();

        builder.scheme("kvts".equals(uri.getScheme()) ? "https" : "http");
        if (port > 0)
            builder.encodedAuthority(uri.getHost() + ":" + port);
        else
            builder.encodedAuthority(uri.getHost());

        List<String> segments = uri.getPathSegments();

        for (int i = 0; i < segments.size(); ++i)
        {
            String segment = segments.get(i);

            // A reserved name leaves the switch and reaches the break below, which ends the copy;
            // any other segment is appended and the loop continues. Names after a reserved segment
            // are never copied.
            switch (segment)
            {
                case "Libraries":
                case "Collections":
                case "Read Lists":
                case "Reading":
                case "Series":
                case "Want to Read":
                    break;
                default:
                    builder.appendPath(segment);
                    continue;
            }

            break;
        }

        // Each part is appended as its own segment, so the slashes of the API path are not
        // percent-encoded as appendPath would do with a whole path.
        String[] apiSegments = url.split("/");
        for (String segment : apiSegments)
            builder.appendPath(segment);

        return builder;
    }

    /**
     * Always sets the User-Agent. An Authorization bearer header is added only for an AuthData
     * argument, so passing null sends a request with no bearer token; the image calls do this when
     * the apiKey query parameter carries the credentials.
     */
    private static void addAuthHeaders(HttpURLConnection conn, Object authObj)
    {
        conn.setRequestProperty("User-Agent", String.format("%s/%s (%s; Android)", "com.galdenor.cdisplay", "1.3.92", 6292));

        if (authObj instanceof AuthData)
        {
            AuthData auth = (AuthData) authObj;
            conn.setRequestProperty("Authorization", "Bearer " + auth.token);
        }
    }

    /**
     * Any non-AuthData value, null included, ranks as level 0, which selects the oldest endpoints
     * in listChildren.
     */
    private static int getApiLevel(Object auth)
    {
        if (auth instanceof AuthData)
            return ((AuthData) auth).getAPILevel();
        else
            return 0;
    }

    /**
     * Reads the AuthData JSON stored in the database's password field for this Uri; null when
     * nothing is stored or it does not parse.
     */
    private static AuthData getAuthData(Uri uri)
    {
        ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
        return AuthData.fromString(db.getPassword(uri));
    }

    /**
     * Builds a chapter node with server progress for a Uri carrying chap, using the chapter
     * endpoint with bearer credentials. Returns null when the body parses to null, when the
     * chapter is EPUB (after a toast), or on IOException.
     */
    public static StorageProvider fetchChapter(Uri uri)
    {
        Uri.Builder builder = buildApiUrl(uri, "/api/Series/chapter").appendQueryParameter("chapterId", uri.getQueryParameter("chap"));

        try
        {
            Moshi mapper = new Moshi.Builder().build();
            JsonAdapter<Chapter> chapterJsonAdapter = mapper.adapter(Chapter.class);

            Chapter chapter = chapterJsonAdapter.fromJson(fetchJson(builder.toString(), getAuthData(uri)));
            if (chapter == null)
                return null;

            if (chapter.isEpub())
            {
                ReaderApplication.showToast("EPUB is not supported");
                return null;
            }

            return new ComicKavita(uri, chapter.getLastModified(), chapter.getSize(), chapter.pages,
                    new GetProgress(chapter.pagesRead, chapter.lastReadingProgressUtc), true);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Wraps loadCover so that an I/O failure reads as "no cover", that is null.
     */
    public static ImageFrame getCover(Uri uri, long page)
    {
        try
        {
            return loadCover(uri, page);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Picks the cover endpoint from the first reserved segment and the depth. A library has a
     * library cover and a series one level down has a series cover. At chapter depth it fetches a
     * page thumbnail for page > 0 and the chapter cover otherwise, and a collection has a
     * collection cover. Libraries/Comics/Batman with series=12 requests
     * image/series-cover?seriesId=12.
     */
    private static ImageFrame loadCover(Uri uri, long page) throws IOException
    {
        AuthData auth = getAuthData(uri);
        if (auth == null)
            return null;
        int apiLevel = auth.getAPILevel();
        List<String> segments = getSegmentsFromRoot(uri);
        if (segments.size() > 1)
        {
            Uri.Builder builder;

            switch (segments.get(0))
            {
                case "Libraries":
                    switch (segments.size())
                    {
                        case 2:
                            builder = buildApiUrl(uri, "/api/Image/library-cover").appendQueryParameter("libraryId", uri.getQueryParameter("lib"));
                            break;
                        case 3:
                            builder = buildApiUrl(uri, "/api/image/series-cover").appendQueryParameter("seriesId", uri.getQueryParameter("series"));
                            break;
                        case 4:
                            if (page > 0)
                            {
                                // Page thumbnails are not fetched at level 0 or below, where no
                                // apiKey is added to the query.
                                if (apiLevel <= 0)
                                    return null;
                                builder = buildApiUrl(uri, "/api/Reader/thumbnail")
                                        .appendQueryParameter("chapterId", uri.getQueryParameter("chap"))
                                        .appendQueryParameter("pageNum", Long.toString(page));
                            }
                            else
                            {
                                builder = buildApiUrl(uri, "/api/image/chapter-cover").appendQueryParameter("chapterId", uri.getQueryParameter("chap"));
                            }
                            break;
                        default:
                            return null;
                    }
                    break;
                case "Collections":
                    builder = buildApiUrl(uri, "/api/Image/collection-cover").appendQueryParameter("collectionTagId", uri.getQueryParameter("coll"));
                    break;
                default:
                    return null;
            }

            // From level 1 the apiKey in the query authenticates the image request and the bearer
            // header is left out below; level 0 falls back to the bearer token.
            if (apiLevel > 0)
            {
                builder.appendQueryParameter("apiKey", auth.apiKey);
            }

            HttpURLConnection conn = openConnection2(builder.toString());
            // A null argument still gets the User-Agent header.
            addAuthHeaders(conn, apiLevel != 0 ? null : auth);
            conn.setRequestProperty("Accept", "image/*");

            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving cover memory
            // but dropping alpha; the other option fields are reset to their defaults explicitly.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 0;
            options.outHeight = 0;
            options.outWidth = 0;
            options.outMimeType = null;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = null;
            // An HTTP error status makes getInputStream throw, and an undecodable body makes
            // decodeStream return null; both end in a null result. Only OutOfMemoryError also gets
            // a toast.
            try
            {
                Rect outPadding = new Rect();

                try (InputStream inputStream = conn.getInputStream())
                {
                    bitmap = BitmapFactory.decodeStream(inputStream, outPadding, options);
                }
            }
            catch (Throwable e)
            {
                if (e instanceof OutOfMemoryError)
                    ReaderApplication.showToastRes(R.string.errorOutOfMemory);
            }
            // Reached on success and failure alike, so the connection is always released after the
            // stream is closed.
            conn.disconnect();

            if (bitmap != null)
            {
                return new StaticFrame(bitmap);
            }
        }

        return null;
    }

    /**
     * Used below level 4. It adds one chapter node per reading-list item, titled with the series
     * name plus " Vol.N" and " #M" when those values are non-empty and not "0". Series "Saga" with
     * volume "2" and chapter "5" gives "Saga Vol.2 #5"; volume "0" with chapter "3" gives "Saga
     * #3".
     */
    private void addReadListChapters(List<ComicKavita> list, Uri.Builder builder, Object auth) throws IOException
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<ReadListChapter>> readListChapterJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, ReadListChapter.class));

        List<ReadListChapter> chapters = readListChapterJsonAdapter.fromJson(fetchJson(builder.toString(), auth));

        if (chapters != null)
        {
            for (ReadListChapter chapter : chapters)
            {
                StringBuilder title = new StringBuilder();

                title.append(chapter.seriesName);

                if (!chapter.volumeNumber.isEmpty() && !("0".equals(chapter.volumeNumber)))
                {
                    title.append(' ');
                    title.append("Vol.");
                    title.append(chapter.volumeNumber);
                }

                if (!chapter.chapterNumber.isEmpty() && !("0".equals(chapter.chapterNumber)))
                {
                    title.append(" #");
                    title.append(chapter.chapterNumber);
                }

                // Items are placed at chapter depth under Libraries with all four ids.
                // setProgressListener, openStream and handleError therefore treat them like
                // chapters reached by browsing, and the base path comes from this list's own Uri.
                list.add(new ComicKavita(getLibraryBaseBuilder(uri)
                        .appendPath("Libraries")
                        .appendPath(chapter.libraryName)
                        .appendPath(chapter.seriesName)
                        .appendPath(title.toString())
                        .appendQueryParameter("lib", Long.toString(chapter.libraryId))
                        .appendQueryParameter("series", Long.toString(chapter.seriesId))
                        .appendQueryParameter("vol", Long.toString(chapter.volumeId))
                        .appendQueryParameter("chap", Long.toString(chapter.chapterId)).build(), parseTimestamp(chapter.releaseDate), chapter.fileSize, chapter.pagesTotal,
                        new GetProgress(chapter.pagesRead, chapter.lastReadingProgressUtc), true));
            }
        }
    }

    /**
     * Level-4 title rules. Volume "100000" gives the chapter number alone, "-100000" or "0" gives
     * the series name alone, and any other volume gives "series Vol.N". " #chapter" follows unless
     * that value is empty, "0", "100000" or "-100000". Volume "100000" with chapter "7" gives "7";
     * volume "3" with chapter "100000" gives "Saga Vol.3".
     */
    private void addSortedReadListChapters(List<ComicKavita> list, Uri.Builder builder, Object auth) throws IOException
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<ReadListChapter>> readListChapterJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, ReadListChapter.class));

        List<ReadListChapter> chapters = readListChapterJsonAdapter.fromJson(fetchJson(builder.toString(), auth));

        if (chapters != null)
        {
            for (ReadListChapter chapter : chapters)
            {
                StringBuilder title = new StringBuilder();
                // Special volumes show the chapter number only
                boolean appendChapter = true;

                if (!chapter.volumeNumber.isEmpty())
                {
                    switch (chapter.volumeNumber)
                    {
                        case "100000":
                            title.append(chapter.chapterNumber);
                            appendChapter = false;
                            break;
                        case "-100000":
                        case "0":
                            title.append(chapter.seriesName);
                            break;
                        default:
                            title.append(chapter.seriesName);
                            title.append(' ');
                            title.append("Vol.");
                            title.append(chapter.volumeNumber);
                            break;
                    }
                }
                else
                    title.append(chapter.seriesName);

                // When appendChapter is false, the chapter number is already the whole title and
                // is not added twice.
                if (appendChapter && !chapter.chapterNumber.isEmpty())
                {
                    switch (chapter.chapterNumber)
                    {
                        case "100000":
                        case "0":
                        case "-100000":
                            break;
                        default:
                            title.append(" #");
                            title.append(chapter.chapterNumber);
                            break;
                    }
                }

                list.add(new ComicKavita(getLibraryBaseBuilder(uri)
                        .appendPath("Libraries")
                        .appendPath(chapter.libraryName)
                        .appendPath(chapter.seriesName)
                        .appendPath(title.toString())
                        .appendQueryParameter("lib", Long.toString(chapter.libraryId))
                        .appendQueryParameter("series", Long.toString(chapter.seriesId))
                        .appendQueryParameter("vol", Long.toString(chapter.volumeId))
                        .appendQueryParameter("chap", Long.toString(chapter.chapterId)).build(), parseTimestamp(chapter.releaseDate), chapter.fileSize, chapter.pagesTotal,
                        new GetProgress(chapter.pagesRead, chapter.lastReadingProgressUtc), true));
            }
        }
    }

    public static Uri.Builder getLibraryBaseBuilder(Uri uri)
    {
        Uri.Builder builder = uri.buildUpon().path("").clearQuery();
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size(); ++i)
        {
            String segment = segments.get(i);

            switch (segment)
            {
                case "Libraries":
                case "Collections":
                case "Read Lists":
                case "Reading":
                case "Series":
                case "Want to Read":
                    break;
                default:
                    builder.appendPath(segment);
                    continue;
            }

            break;
        }

        return builder;
    }

    /**
     * Returns the path from the first reserved name on, dropping any base segments before it; with
     * no reserved name it returns a new empty list. When the reserved name comes first, the list
     * from getPathSegments is returned as it is, otherwise a subList view of it.
     * /base/Libraries/Comics gives [Libraries, Comics].
     */
    private static List<String> getSegmentsFromRoot(Uri uri)
    {
        List<String> segments = uri.getPathSegments();

        for (int i = 0; i < segments.size(); ++i)
        {
            String segment = segments.get(i);

            switch (segment)
            {
                case "Libraries":
                case "Collections":
                case "Read Lists":
                case "Reading":
                case "Series":
                case "Want to Read":
                    if (i == 0)
                        return segments;
                    return segments.subList(i, segments.size());
                default:
                    break;
            }
        }

        return new ArrayList<String>();
    }

    /**
     * Segments [Libraries, Comics] give "/Libraries/Comics/"; a Uri with no reserved name gives
     * "/".
     */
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

        String host = uri.getHost();
        if (host != null)
        {
            builder.append(host);
        }

        List<String> segments = uri.getPathSegments();

        for (int i = 0; i < segments.size(); ++i)
        {
            String segment = segments.get(i);

            switch (segment)
            {
                case "Libraries":
                case "Collections":
                case "Read Lists":
                case "Reading":
                case "Series":
                case "Want to Read":
                    return builder.toString();

                default:
                    builder.append('/');
                    builder.append(segment);
                    break;
            }
        }

        return builder.toString();
    }

    /**
     * Reading lists come from a POST with an empty JSON object. Each list becomes a folder with
     * zero counts and its id in list, at the depth where listChildren fetches the list's items.
     */
    private void addReadLists(List<ComicKavita> list, Uri.Builder builder, Object auth) throws IOException
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<ReadList>> readListJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, ReadList.class));

        for (ReadList readList : readListJsonAdapter.fromJson(postJson(builder.toString(), "{}", auth)))
        {
            list.add(new ComicKavita(getLibraryBaseBuilder(uri).appendPath("Read Lists").appendPath(readList.title).appendPath("").clearQuery().appendQueryParameter("list", Long.toString(readList.id)).build(), 0, 0, 0, 0));
        }
    }

    /**
     * Each collection becomes a Collections/<title>/ folder carrying coll; at that depth
     * listChildren lists its series and loadCover fetches its cover.
     */
    private void addCollections(List<ComicKavita> list, Uri.Builder builder, Object auth) throws IOException
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<Collection>> collectionJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, Collection.class));

        List<Collection> collections = collectionJsonAdapter.fromJson(fetchJson(builder.toString(), auth));
        if (collections != null)
        {
            for (int i = 0; i < collections.size(); ++i)
            {
                Collection collection = collections.get(i);

                Uri collectionUri = getLibraryBaseBuilder(uri).appendPath("Collections").appendPath(collection.title).appendPath("").appendQueryParameter("coll", Long.toString(collection.id)).build();
                list.add(new ComicKavita(collectionUri, 0));
            }
        }
    }

    /**
     * Each library becomes a Libraries/<name>/ folder carrying lib, the id that listChildren and
     * loadCover read at depth 2.
     */
    private void addLibraries(List<ComicKavita> list, Uri.Builder builder, Object auth) throws IOException
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<Library>> libraryJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, Library.class));

        List<Library> libraries = libraryJsonAdapter.fromJson(fetchJson(builder.toString(), auth));
        if (libraries != null)
        {
            for (int i = 0; i < libraries.size(); ++i)
            {
                Library library = libraries.get(i);

                Uri libraryUri = getLibraryBaseBuilder(uri).appendPath("Libraries").appendPath(library.name).appendPath("").appendQueryParameter("lib", Long.toString(library.id)).build();
                list.add(new ComicKavita(libraryUri, 0));
            }
        }
    }

    /**
     * Posts the payload to the given listing endpoint and adds each series as a folder at
     * Libraries/<library>/<series>/ with lib and series ids, the depth where listChildren lists
     * chapters. Its time is the parsed latestReadDate, 0 when missing. The count constructor
     * receives pages, pagesRead and 0 in that order.
     */
    private void addSeriesList(List<ComicKavita> list, Uri.Builder builder, String payload, Object auth) throws IOException
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<Series>> seriesJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, Series.class));

        for (Series series : seriesJsonAdapter.fromJson(postJson(builder.toString(), payload, auth)))
        {
            list.add(new ComicKavita(getLibraryBaseBuilder(uri).appendPath("Libraries").appendPath(series.libraryName).appendPath(series.name).appendPath("").clearQuery().appendQueryParameter("lib", Long.toString(series.libraryId)).appendQueryParameter("series", Long.toString(series.id)).build(), parseTimestamp(series.latestReadDate), series.pages, series.pagesRead, 0));
        }
    }

    /**
     * Lists one series' chapters, with its id taken from the series parameter, flattened across
     * all volumes into one chapter node each. Titles start from the series name, which is this
     * Uri's last segment. Progress is attached and tracked only when sync is on, and the volume
     * number is truncated to int, so 2.5 shows as 2.
     */
    private void addVolumes(List<ComicKavita> list, Uri.Builder builder, Object auth, boolean sync) throws IOException
    {
        String title = uri.getLastPathSegment();
        builder.appendQueryParameter("seriesId", uri.getQueryParameter("series"));
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<List<Volume>> volumeJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, Volume.class));

        List<Volume> volumes = volumeJsonAdapter.fromJson(fetchJson(builder.build().toString(), auth));
        int apiLevel = getApiLevel(auth);

        if (volumes != null)
        {
            for (Volume volume : volumes)
            {
                for (Chapter chapter : volume.chapters)
                {
                    StringBuilder chapTitle = new StringBuilder();
                    // Level 3 and above take minNumber; lower levels take number.
                    int vol = (int) (apiLevel >= 3 ? volume.minNumber : volume.number);
                    // Level 4: a special chapter shows only its range. Otherwise the title gets "
                    // vol.N" when N is positive and not 100000, then " #number" unless the number
                    // is empty or one of the three reserved values. "Saga" with volume 2.0 and
                    // number "5" gives "Saga vol.2 #5".
                    if (apiLevel >= 4)
                    {
                        if (chapter.isSpecial)
                        {
                            chapTitle.append(chapter.range);
                        }
                        else
                        {
                            chapTitle.append(title);

                            if (vol != -100000 && vol != 100000 && vol > 0)
                            {
                                chapTitle.append(' ');
                                chapTitle.append("vol.");
                                chapTitle.append(vol);
                            }

                            if (!chapter.number.isEmpty())
                            {
                                switch (chapter.number)
                                {
                                    case "-100000":
                                    case "0":
                                    case "100000":
                                        break;
                                    default:
                                        chapTitle.append(" #");
                                        chapTitle.append(chapter.number);
                                        break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Lower levels add any positive volume, then " (special)" or " #number",
                        // skipping numbers that are empty or "0".
                        chapTitle.append(title);

                        if (vol > 0)
                        {
                            chapTitle.append(" vol.");
                            chapTitle.append(vol);
                        }

                        if (chapter.isSpecial)
                        {
                            chapTitle.append(" (special)");
                        }
                        else
                        {
                            if (!chapter.number.isEmpty() && !"0".equals(chapter.number))
                            {
                                chapTitle.append(" #");
                                chapTitle.append(chapter.number);
                            }
                        }
                    }

                    // The chapter Uri extends this series Uri by one segment and keeps its lib and
                    // series parameters, adding vol and chap, so handleError finds all four ids.
                    Uri chapUri = uri.buildUpon().appendPath(chapTitle.toString())
                            .appendQueryParameter("vol", Long.toString(volume.id))
                            .appendQueryParameter("chap", Long.toString(chapter.id)).build();

                    list.add(new ComicKavita(chapUri, chapter.getLastModified(), chapter.getSize(), chapter.pages, sync ? new GetProgress(chapter.pagesRead, chapter.lastReadingProgressUtc) : null, sync));
                }
            }
        }
    }

    /**
     * Builds a TLS context around the accept-all trust manager on first use and caches it. The
     * method is synchronized, so concurrent first calls do not build it twice. Returns null when
     * the building call throws.
     */
    private static synchronized SSLContext getTrustAllContext()
    {
        if (sslContext == null)
        {
            try
            {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{TRUST_ALL_MANAGER}, new SecureRandom());
            }
            catch (NoSuchAlgorithmException | KeyManagementException e)
            {
                return null;
            }
        }
        return sslContext;
    }

    /**
     * Returns the server's last reading time in epoch milliseconds. The value is -1 with no
     * progress or when the timestamp is "0001-01-01T00:00:00", which is treated as unset; an
     * unparsable timestamp gives 0.
     */
    @Override
    public long getLength()
    {
        if (progress != null)
        {
            if (progress.lastModified != null && !"0001-01-01T00:00:00".equals(progress.lastModified))
                return parseTimestamp(progress.lastModified);
            return -1;
        }
        return -1;
    }

    /**
     * Reading status from pages read against pageCount: 0 for none or no progress, 2 when they are
     * equal, 1 otherwise. 0 of 24 gives 0, 12 of 24 gives 1 and 24 of 24 gives 2.
     */
    @Override
    public int getStatus()
    {
        if (progress != null)
        {
            if (progress.pageNum == 0)
                return 0;
            else if (progress.pageNum == pageCount)
                return 2;
            else
                return 1;
        }
        else
            return 0;
    }

    @Override
    public int getKind()
    {
        return 2;
    }

    /**
     * Icon by first reserved segment and depth. Libraries and a single library show the library
     * icon and a series shows the series icon. The Series and Collections roots and a single
     * collection also show the series icon, Reading and Want to Read roots have their own icons,
     * and reading lists show the list icon. Anything deeper falls back to the superclass.
     */
    @Override
    public int getIconId(boolean highres)
    {
        List<String> segments = getSegmentsFromRoot(uri);
        if (segments.size() > 0)
        {
            switch (segments.get(0))
            {
                case "Libraries":
                    switch (segments.size())
                    {
                        case 1:
                        case 2:
                            return R.drawable.ic_library;
                        case 3:
                            return R.drawable.ic_series;
                    }
                    break;
                case "Series":
                case "Collections":
                    switch (segments.size())
                    {
                        case 1:
                        case 2:
                            return R.drawable.ic_series;
                    }
                    break;
                case "Reading":
                    if (segments.size() == 1)
                        return R.drawable.ic_reading;
                    break;
                case "Want to Read":
                    if (segments.size() == 1)
                        return R.drawable.ic_wanttoread;
                    break;
                case "Read Lists":
                    switch (segments.size())
                    {
                        case 1:
                        case 2:
                            return R.drawable.ic_readlist;
                    }
                    break;
            }
        }

        return super.getIconId(highres);
    }

    @Override
    public boolean isAvailable(boolean important, boolean refresh)
    {
        return false;
    }

    /**
     * Streams one page image for this chapter's chap id; entry and selective are not used. From
     * level 1 the apiKey query parameter authenticates, at level 0 the bearer token. On success
     * the caller owns the returned stream, which keeps the connection open; null comes back with
     * no stored credentials or on IOException.
     */
    @Override
    public InputStream openStream(String entry, long page, boolean selective)
    {
        AuthData auth = getAuthData(uri);
        if (auth == null)
            return null;
        int apiLevel = auth.getAPILevel();
        Uri.Builder builder = buildApiUrl(uri, "/api/reader/image")
                .appendQueryParameter("chapterId", uri.getQueryParameter("chap"))
                .appendQueryParameter("page", Long.toString(page));
        if (apiLevel > 0)
        {
            builder.appendQueryParameter("apiKey", auth.apiKey);
        }

        HttpURLConnection conn = null;
        try
        {
            conn = openConnection2(builder.toString());
            addAuthHeaders(conn, apiLevel != 0 ? null : auth);
            conn.setRequestProperty("Accept", "image/*");

            return conn.getInputStream();
        }
        catch (IOException e)
        {
            // Disconnects only on failure; on success the connection lives on behind the returned
            // stream.
            if (conn != null)
                conn.disconnect();
            return null;
        }
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * Posts this chapter's reading position to the progress endpoint and returns false only on
     * IOException. The Uri must carry numeric lib, series, vol and chap parameters; a missing or
     * non-numeric one makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    @Override
    public boolean handleError(int thumbsPos, int cvtrsPos, int thumbsMax)
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter<PutProgress> progressJsonAdapter = mapper.adapter(PutProgress.class);

        PutProgress progress = new PutProgress();
        progress.libraryId = Integer.parseInt(uri.getQueryParameter("lib"));
        progress.seriesId = Integer.parseInt(uri.getQueryParameter("series"));
        progress.volumeId = Integer.parseInt(uri.getQueryParameter("vol"));
        progress.chapterId = Integer.parseInt(uri.getQueryParameter("chap"));

        // thumbsPos 1 sends cvtrsPos and 2 sends thumbsMax. The default label shares case 0, so 0
        // and any unknown value post page 0.
        switch (thumbsPos)
        {
            default:
            case 0:
                progress.pageNum = 0;
                break;
            case 1:
                progress.pageNum = cvtrsPos;
                break;
            case 2:
                progress.pageNum = thumbsMax;
                break;
        }

        Uri.Builder builder = buildApiUrl(uri, "/api/Reader/progress");

        try
        {
            postJson(builder.toString(), progressJsonAdapter.toJson(progress), getAuthData(uri));
        }
        catch (IOException e)
        {
            return false;
        }

        return true;
    }

    @Override
    public Object getHandle()
    {
        return null;
    }

    @Override
    public boolean isFolder()
    {
        return isFolder;
    }

    /**
     * Page to resume at: the pages-read count, or -1 when the chapter is finished (count equals
     * pageCount) or has no progress. 10 of 24 read resumes at 10.
     */
    @Override
    public int getPage()
    {
        if (progress != null)
        {
            if (progress.pageNum == pageCount)
                return -1;
            return progress.pageNum;
        }
        return -1;
    }

    /**
     * The comic argument is not read. Returns true only for folder nodes sitting directly on the
     * Series, Reading, Collections or Read Lists roots.
     */
    @Override
    public boolean accept(ComicDatabase.Comic comic)
    {
        if (isFolder)
        {
            List<String> segments = getSegmentsFromRoot(uri);
            if (segments.size() == 1)
            {
                switch (segments.get(0))
                {
                    case "Series":
                    case "Reading":
                    case "Collections":
                    case "Read Lists":
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only for chapter-depth Uris under Libraries that have a query string, fetching the file
     * dimensions with extractPdf=true. Each page's name, number, width and height go to the
     * listener, with underscores in the file name turned into slashes. An IOException is printed
     * and the listener receives no calls.
     */
    @Override
    public void setProgressListener(ProgressListener listener)
    {
        List<String> segments = getSegmentsFromRoot(uri);
        if (segments.size() == 4)
        {
            switch (segments.get(0))
            {
                case "Libraries":
                    if (uri.getQuery() != null)
                    {
                        Uri.Builder builder = buildApiUrl(uri, "/api/Reader/file-dimensions")
                                .appendQueryParameter("chapterId", uri.getQueryParameter("chap"))
                                .appendQueryParameter("extractPdf", "true");
                        try
                        {
                            Moshi mapper = new Moshi.Builder().build();
                            JsonAdapter<List<Page>> pageJsonAdapter = mapper.adapter(Types.newParameterizedType(List.class, Page.class));
                            List<Page> pages = pageJsonAdapter.fromJson(fetchJson(builder.toString(), getAuthData(uri)));
                            if (pages != null)
                            {
                                for (int i = 0; i < pages.size(); ++i)
                                {
                                    Page page = pages.get(i);
                                    // A zero dimension ends reporting, so no later page is
                                    // reported even if it has a size.
                                    if (page.width == 0 || page.height == 0)
                                        break;
                                    listener.onProgress(page.fileName.replace('_', '/'), page.pageNumber, page.width, page.height);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean isRoot()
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
    public long getSize2()
    {
        return size;
    }

    /**
     * Builds children according to the depth of the reserved path. The server root gives five
     * virtual folders plus every library, and depth 1 fills the chosen root. Depth 2 lists a
     * collection's or library's series or a reading list's items, and depth 3 under Libraries
     * lists a series' chapters. Any other depth or root gives an empty list, and endpoints depend
     * on getApiLevel(auth), so a non-AuthData auth selects level 0.
     */
    @Override
    public List listChildren(Context context, boolean importMode, boolean newImport, boolean recurse, boolean activeOnly, Object auth) throws IOException
    {
        List<ComicKavita> list = new ArrayList<>();
        List<String> segments = getSegmentsFromRoot(uri);

        // Read once per call; the setting only affects the chapter listing at depth 3.
        boolean sync = AppSettings2.isSyncRsKavita(context);

        switch (segments.size())
        {

            case 0:
                list.add(new ComicKavita(uri.buildUpon().appendPath("Reading").appendPath("").build(), 0));
                list.add(new ComicKavita(uri.buildUpon().appendPath("Read Lists").appendPath("").build(), 0));
                list.add(new ComicKavita(uri.buildUpon().appendPath("Collections").appendPath("").build(), 0));
                list.add(new ComicKavita(uri.buildUpon().appendPath("Series").appendPath("").build(), 0));
                list.add(new ComicKavita(uri.buildUpon().appendPath("Want to Read").appendPath("").build(), 0));

                // Level 4 uses the newer libraries endpoint, lower levels the older one.
                addLibraries(list, buildApiUrl(uri, getApiLevel(auth) >= 4 ? "/api/library/libraries" : "/api/Library"), auth);
                break;
            case 1:
                switch (segments.get(0))
                {
                    case "Libraries":
                        addLibraries(list, buildApiUrl(uri, getApiLevel(auth) >= 4 ? "/api/library/libraries" : "/api/Library"), auth);
                        break;
                    case "Series":
                        // Level 2 and up post to all-v2 with an empty statement list; older
                        // servers get a payload with an empty libraries array.
                        if (getApiLevel(auth) >= 2)
                            addSeriesList(list, buildApiUrl(uri, "/api/series/all-v2"), "{\"statements\":[],\"combination\":1,\"limitTo\":0}", auth);
                        else
                            addSeriesList(list, buildApiUrl(uri, "/api/series/all"), "{\"libraries\":[]}", auth);
                        break;
                    case "Reading":
                        // On-deck is fetched across libraries with libraryId 0 and a fixed first
                        // page of 30 series.
                        addSeriesList(list, buildApiUrl(uri, "/api/series/on-deck").encodedQuery("libraryId=0&pageNumber=1&pageSize=30"), "{\"readStatus\":{\"read\":true,\"inProgress\":true,\"notRead\":true}}", auth);
                        break;
                    case "Read Lists":
                        addReadLists(list, buildApiUrl(uri, "/api/readinglist/lists").encodedQuery("includePromoted=true"), auth);
                        break;
                    case "Collections":
                        addCollections(list, buildApiUrl(uri, "/api/collection"), auth);
                        break;
                    case "Want to Read":
                        addSeriesList(list, buildApiUrl(uri, "/api/want-to-read/v2"), "{}", auth);
                        break;
                }
                break;
            case 2:
                switch (segments.get(0))
                {
                    case "Collections":
                        // From level 2 the filter payload compares one field, given by the numeric
                        // code passed to String.format, with the collection or library id.
                        // Locale.US keeps the %d digits ASCII on devices with other default
                        // locales.
                        if (getApiLevel(auth) >= 2)
                            addSeriesList(list, buildApiUrl(uri, "/api/series/all-v2"), String.format(Locale.US, "{\"statements\":[{\"field\":%d,\"value\":\"%s\",\"comparison\":0}],\"combination\":1,\"limitTo\":0}", 7, uri.getQueryParameter("coll")), auth);
                        else
                            addSeriesList(list, buildApiUrl(uri, "/api/series/all"), String.format("{\"collectionTags\":[%s]}", uri.getQueryParameter("coll")), auth);
                        break;
                    case "Libraries":
                        if (getApiLevel(auth) >= 2)
                            addSeriesList(list, buildApiUrl(uri, "/api/series/v2"), String.format(Locale.US, "{\"statements\":[{\"field\":%d,\"value\":\"%s\",\"comparison\":0}],\"combination\":1,\"limitTo\":0}", 19, uri.getQueryParameter("lib")), auth);
                        else
                            addSeriesList(list, buildApiUrl(uri, "/api/series"), String.format("{\"libraries\":[%s]}", uri.getQueryParameter("lib")), auth);
                        break;
                    case "Read Lists":
                        // Level 4 uses the reserved-number title rules of
                        // addSortedReadListChapters, lower levels the simpler ones.
                        if (getApiLevel(auth) >= 4)
                            addSortedReadListChapters(list, buildApiUrl(uri, "/api/readinglist/items").appendQueryParameter("readingListId", uri.getQueryParameter("list")), auth);
                        else
                            addReadListChapters(list, buildApiUrl(uri, "/api/readinglist/items").appendQueryParameter("readingListId", uri.getQueryParameter("list")), auth);
                        break;
                }
                break;
            case 3:
                switch (segments.get(0))
                {
                    case "Libraries":
                        // Depth 3 is handled only under Libraries, which is where addSeriesList
                        // places every series, whatever root listed it.
                        addVolumes(list, buildApiUrl(uri, "/api/Series/volumes"), auth, sync);
                        break;
                }
                break;
        }

        return list;
    }

    @Override
    public boolean delete()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public long getModified()
    {
        return lastModified;
    }

    /**
     * Uses the same text as getExtension.
     */
    @Override
    public String getTitle()
    {
        return getExtension();
    }

    @Override
    public boolean isActive()
    {
        return progressTracked;
    }

    /**
     * Returns a localized label for each of the six root folders, and the last path segment, such
     * as a library, series or chapter title, for every other node.
     */
    @Override
    public String getExtension()
    {

        List<String> segments = getSegmentsFromRoot(uri);
        if (segments.size() == 1)
        {
            switch (segments.get(0))
            {
                case "Libraries":
                    return (String) ReaderApplication.getInstance().getResources().getText(R.string.libraries);
                case "Series":
                    return (String) ReaderApplication.getInstance().getResources().getText(R.string.series);
                case "Reading":
                    return (String) ReaderApplication.getInstance().getResources().getText(R.string.reading);
                case "Collections":
                    return (String) ReaderApplication.getInstance().getResources().getText(R.string.collections);
                case "Read Lists":
                    return (String) ReaderApplication.getInstance().getResources().getText(R.string.readList);
                case "Want to Read":
                    return (String) ReaderApplication.getInstance().getResources().getText(R.string.wantToRead);
            }
        }

        return uri.getLastPathSegment();
    }

    /**
     * Downloads the chapter's file to out with bearer credentials, passing the length stored in
     * the database for this Uri to copyToUri as the expected size. Returns true only when
     * copyToUri returns non-null. Any IOException returns false, and the connection is
     * disconnected in every case.
     */
    public static boolean downloadChapter(Uri uri, Uri out, UiUtils.CopyCallback callback)
    {
        boolean success = false;

        Uri.Builder builder = ComicKavita.buildApiUrl(uri, "/api/Download/chapter").appendQueryParameter("chapterId", uri.getQueryParameter("chap"));

        HttpURLConnection conn = null;
        try
        {
            conn = ComicKavita.openConnection2(builder.toString());
            ComicKavita.addAuthHeaders(conn, ComicKavita.getAuthData(uri));
            conn.setRequestProperty("Accept", "*/*");

            ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
            long size = db.getLength(uri);
            try (InputStream inputStream = conn.getInputStream())
            {
                success = UiUtils.copyToUri(null, inputStream, size, out, callback) != null;
            }

            if (success)
            {
                // After a successful copy, the filename* form of Content-Disposition is parsed and
                // its decoded name handed to callback.onError. For attachment;
                // filename*=UTF-8''My%20Book.cbz the name is "My Book.cbz". A plain filename="x"
                // pair is skipped for lacking the prefix, and so is a value containing '=', which
                // splits into more than two parts.
                String dispString = conn.getHeaderField("Content-Disposition");

                if (dispString != null && !dispString.isEmpty())
                {
                    String[] dispVals = dispString.split(";");
                    for (String v : dispVals)
                    {
                        String[] kv = v.split("=");
                        if (kv.length == 2)
                        {
                            if (kv[0].trim().startsWith("filename"))
                            {
                                String utf8Name = kv[1].trim();

                                if (utf8Name.startsWith("UTF-8''"))
                                {
                                    String name = utf8Name.substring(7);
                                    callback.onError(Uri.decode(name));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }

        return success;
    }
}
