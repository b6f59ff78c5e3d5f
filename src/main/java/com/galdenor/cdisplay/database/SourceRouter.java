package com.galdenor.cdisplay.database;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings2;

import app.core.ReaderApplication;
import app.image.ImageFrame;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.NoClientAuthentication;

import org.json.JSONObject;

import com.squareup.moshi.Moshi;

/**
 * Application-specific URI source router.
 *
 * Thin override layer over {@link UriHelper}. Methods take a {@link Uri}, determine the storage
 * backend from its scheme, and construct/delegate accordingly.
 */
public abstract class SourceRouter extends UriHelper {

    /**
     * Built once when the class loads and shared by every Dropbox token request; getClientAuth
     * returns this same instance each time.
     */
    private static final ClientAuthentication dropboxAuth = new ClientSecretBasic("DROPBOX_CLIENT_CREDENTIAL");

    /**
     * Dispatches the operation on {@code source} to the backend that handles its scheme.
     * Handles {@code kmg}, {@code kmgs}, {@code kvt}, {@code kvts} and {@code mega} here.
     *
     * @param source The URI to handle
     * @param origin The second URI passed to the backend
     * @param callback Callback passed to the backend
     * @return the backend's result
     */
    public static boolean isImageReadable(Uri source, Uri origin, UiUtils.CopyCallback callback) {
        // The scheme must be non-null here and in the other switches below, because a switch on a
        // null String throws NullPointerException. Only isNetworkUri checks for null.
        switch (source.getScheme()) {
            case "kmg":
            case "kmgs": {
                return ComicKomga.downloadChapter(source, origin, callback);
            }
            case "kvt":
            case "kvts": {
                return ComicKavita.downloadChapter(source, origin, callback);
            }
            case "mega": {
                return MegaClient.downloadFile(source, origin, callback);
            }
            default:
                return UriHelper.isImageReadable(source, origin, callback);
        }
    }

    /** Returns the drawable resource ID for the icon associated with the given URI. */
    public static int getUriIcon(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs":
                return R.drawable.ic_komga;
            case "kvt":
            case "kvts":
                return R.drawable.ic_kavita;
            case "mega":
                return R.drawable.ic_mega;
            case "drive":
                return R.drawable.ic_googledrive;
            case "dropbox":
                return R.drawable.ic_dropbox;
            case "onedrive":
                return R.drawable.ic_onedrive;
        }
        return UriHelper.getUriIcon(uri);
    }

    /** Delegates the acceptance check to the backend of the URI's scheme. */
    public static boolean isAccepted(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs":
                return ComicKomga.isAccepted(uri);
            case "kvt":
            case "kvts":
                return ComicKavita.isLibraryList(uri);
        }
        return UriHelper.isAccepted(uri);
    }

    /** Returns {@code false} for Kavita, file, media and OAuth service URIs, {@code true} otherwise. */
    public static boolean isLocal(Uri uri) {
        switch (uri.getScheme()) {
            case "kvt":
            case "kvts":
            case "file":
            case "drive":
            case "media":
            case "dropbox":
            case "onedrive":
                return false;
        }
        return true;
    }

    /** Returns true if the given URI represents a currently enabled source entry. */
    public static boolean isEnabled(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs":
                return !ComicKomga.isDisabled(uri);
            case "kvt":
            case "kvts":
                return ComicKavita.isReadableContainer(uri);
        }
        return UriHelper.isEnabled(uri);
    }

    /** Returns the user-visible display name for the given source URI. */
    public static String getDisplayName(Uri uri) {
        // Local URIs show their last path segment. Other URIs show their authority after it passes
        // through stripPassword.
        if (isLocalUri(uri)) {
            return uri.getLastPathSegment();
        }
        return stripPassword(uri.getAuthority());
    }

    /** Returns {@code true} for Komga, Kavita and SMB URIs, {@code false} otherwise or when no scheme is set. */
    public static boolean isNetworkUri(Uri uri) {
        // Unlike the other scheme checks, this one accepts a null URI or a URI without a scheme
        // and returns false.
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                switch (scheme) {
                    case "kmg":
                    case "kmgs":
                    case "kvt":
                    case "kvts":
                    case "smb":
                        return true;
                }
            }
        }
        return false;
    }

    /** Returns {@code true} for the Kavita, Mega and OAuth service schemes. */
    public static boolean isCloud(Uri uri) {
        switch (uri.getScheme()) {
            case "kvt":
            case "kvts":
            case "drive":
            case "dropbox":
            case "mega":
            case "onedrive":
                return true;
        }
        return false;
    }

    /** Builds the URL string for the given URI; for {@link #isCloud} URIs the password is always removed. */
    public static String normalizeUrl(Uri uri, boolean forWrite, boolean keepRelative, boolean keepCredentials) {
        // For cloud URIs the caller's keepCredentials is ignored and the password is never part of
        // the result.
        if (isCloud(uri)) {
            return buildUrl(uri, forWrite, keepRelative, true);
        }
        return UriHelper.normalizeUrl(uri, forWrite, keepRelative, keepCredentials);
    }

    /**
     * Normalizes the account or service URI used to represent logical source roots.
     *
     * <p>Komga and Kavita URIs are handled by their backends; other schemes are delegated to
     * {@link UriHelper}.</p>
     */
    public static Uri normalizeUri(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs":
                return ComicKomga.getStartUri(uri);
            case "kvt":
            case "kvts":
                return ComicKavita.getStartUri(uri);
        }
        return UriHelper.resolveUri(uri);
    }

    /** Returns true if the given URI should be shown in end-user source lists. */
    public static boolean isVisible(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs":
                return !ComicKomga.isLibraryItem(uri);
            case "kvt":
            case "kvts":
                return !ComicKavita.isLibraryItem(uri);
        }
        return UriHelper.isVisible(uri);
    }

    /** Returns the client authentication used for token requests of the given URI's service. */
    public static ClientAuthentication getClientAuth(Uri uri) {
        switch (uri.getScheme()) {
            case "dropbox":
                return dropboxAuth;
        }
        // Every scheme other than dropbox shares this one client authentication.
        return NoClientAuthentication.INSTANCE;
    }

    /**
     * Opens a source for the URI into result. Kavita and the OAuth services reuse the given handle
     * when it is non-null; otherwise they parse the auth data stored as the location password. If
     * parsing throws, the method returns false before result.source is assigned. Komga and Mega
     * never set result.handle.
     */
    public static boolean openSource(ComicDatabase database, Uri uri, OpenResult result, Object handle, boolean write) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs": {
                result.source = new ComicKomga(uri, 0L);
                return true;
            }
            case "kvt":
            case "kvts": {
                try {
                    result.handle = handle != null ? handle : new Moshi.Builder().build().adapter(ComicKavita.AuthData.class).fromJson(database.getPassword(uri));
                } catch (Throwable e) {
                    return false;
                }
                result.source = new ComicKavita(uri, 0L);
                return true;
            }
            case "drive": {
                try {
                    result.handle = handle != null ? handle : AuthState.jsonDeserialize(database.getPassword(uri));
                } catch (Throwable e) {
                    return false;
                }
                // The handle is assigned before the source. On failure, result.handle keeps its
                // old value and result.source is not touched.
                result.source = new DriveItem(uri, true, 0, 0L, 0L, null, false);
                return true;
            }
            case "dropbox": {
                try {
                    result.handle = handle != null ? handle : AuthState.jsonDeserialize(database.getPassword(uri));
                } catch (Throwable e) {
                    return false;
                }
                result.source = new DropboxItem(uri, true, 0L, 0L);
                return true;
            }
            case "mega": {
                result.source = new MegaDocumentFile(uri, true, false, 0L, 0L);
                return true;
            }
            case "onedrive": {
                try {
                    result.handle = handle != null ? handle : AuthState.jsonDeserialize(database.getPassword(uri));
                } catch (Throwable e) {
                    return false;
                }
                result.source = new OneDriveDocumentFile(uri, true, 0L, 0L, false);
                return true;
            }
        }
        return UriHelper.openSource(database, uri, result, handle, write);
    }

    /**
     * Authenticates against the given source URI.
     *
     * @param context Android context used for service initialization
     * @param uri The source URI whose backend is determined by its scheme
     * @param silent true to run {@code onDone} even when authentication fails
     * @param onDone Runnable invoked when authentication completes successfully
     * @param onError Optional runnable invoked when authentication fails
     */
    public static void authenticate(Context context, Uri uri, boolean silent, Runnable onDone, Runnable onError) {
        // Every path ends by running onDone, or else onError, or else a toast. When silent is
        // true, failures also run onDone, so the caller goes on without a valid session.
        switch (uri.getScheme()) {
            case "drive":
            case "dropbox":
            case "onedrive": {
                try {
                    ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
                    String auth = db.getPassword(uri);
                    if (auth != null) {
                        // The token is read before the refresh so the callback can tell whether a
                        // new token was issued.
                        final AuthState state = AuthState.jsonDeserialize(new JSONObject(auth));
                        final String oldToken = state.getAccessToken();
                        // The callback may run after this method has returned. Exceptions thrown
                        // inside it are then not caught by the surrounding try.
                        state.performActionWithFreshTokens(new AuthorizationService(context), getClientAuth(uri), (accessToken, idToken, authException) -> {
                            if (authException == null) {
                                if (null != accessToken) {
                                    // The stored AuthState is rewritten only when the access token
                                    // changed, so an unchanged token causes no database write.
                                    if (!accessToken.equals(oldToken)) {
                                        db.updateLocationPassword(uri, state.jsonSerializeString());
                                    }
                                }
                                onDone.run();
                            } else if (silent) {
                                onDone.run();
                            } else {
                                if (onError != null) {
                                    onError.run();
                                } else {
                                    // With no onError handler, the user sees the library's
                                    // exception message as a toast.
                                    ReaderApplication.showToast(authException.getLocalizedMessage());
                                }
                            }
                        });
                    } else if (silent) {
                        onDone.run();
                    } else {
                        if (onError != null) {
                            onError.run();
                        } else {
                            ReaderApplication.showToast("Authentication error");
                        }
                    }
                } catch (Throwable e) {
                    if (silent) {
                        onDone.run();
                    } else {
                        if (onError != null) {
                            onError.run();
                        } else {
                            ReaderApplication.showToast(e.getLocalizedMessage());
                        }
                    }
                }
            }
            // This return stops the OAuth case from falling through into the Kavita case. Without
            // it, both backends would run, and onDone could run twice.
            return;
            case "kvt":
            case "kvts": {
                // Shared by the two failure paths: missing stored auth and a login that yields
                // null.
                Runnable errorHandler = () -> {
                    if (silent) {
                        onDone.run();
                    } else {
                        if (onError != null) {
                            onError.run();
                        } else {
                            ReaderApplication.showToast("Authentication error");
                        }
                    }
                };
                try {
                    ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
                    String auth = db.getPassword(uri);
                    if (auth != null) {
                        ReaderApplication.getFileHelper().refreshKavitaToken(uri, auth, newAuth -> {
                            if (newAuth != null) {
                                // New auth data is persisted only when it differs from the stored
                                // string.
                                if (!auth.equals(newAuth)) {
                                    db.updateLocationPassword(uri, newAuth);
                                }
                                onDone.run();
                            } else {
                                errorHandler.run();
                            }
                        });
                    } else {
                        errorHandler.run();
                    }
                } catch (Throwable e) {
                    if (silent) {
                        onDone.run();
                    } else {
                        if (onError != null) {
                            onError.run();
                        } else {
                            ReaderApplication.showToast(e.getLocalizedMessage());
                        }
                    }
                }
            }
            // This break keeps the Kavita case from falling into default, which would run onDone a
            // second time.
            break;
            default: {
                // Other schemes need no authentication, so onDone runs at once on the calling
                // thread.
                onDone.run();
            }
        }
    }

    /** Returns an {@link InputStream} for reading a single resource stored at or behind the given URI. */
    public static InputStream openInputStream(Uri uri) {
        switch (uri.getScheme()) {
            case "drive":
                return DriveItem.openStream(uri);
            case "dropbox":
                return DropboxItem.openStream(uri);
            case "onedrive":
                return OneDriveDocumentFile.openInputStream(uri);
        }
        return UriHelper.openInputStream(uri);
    }

    /** Adds the backend-specific entry for the given URI to {@code entries} and returns the comic list. */
    public static List collectEntries(ComicDatabase database, List comics, List entries, Uri uri, long lastAccess, long rowId) {
        // Returns the comics list so the caller can pass it back in on the next call. Komga and
        // Mega load it lazily at most once, only when they need it.
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs": {
                if (comics == null) {
                    // The list is needed to resolve the parent location of the entry.
                    comics = database.listComics(false);
                }
                Uri parentUri = database.resolveLocationUri(uri, comics);
                entries.add(new ComicKomga(parentUri, rowId, (int) lastAccess, 0, null, false));
                break;
            }
            case "kvt":
            case "kvts": {
                entries.add(new ComicKavita(uri, rowId, (int) lastAccess, 0, null, false));
                // Kavita adds its own entry and then also lets UriHelper collect entries for the
                // same URI, so entries may receive more than one item.
                return UriHelper.collectEntries(database, comics, entries, uri, lastAccess, rowId);
            }
            case "mega": {
                if (comics == null) {
                    comics = database.listComics(false);
                }
                Uri parentUri = database.resolveLocationUri(uri, comics);
                entries.add(new MegaDocumentFile(parentUri, false, false, lastAccess, rowId));
                break;
            }
            case "drive": {
                entries.add(new DriveItem(uri, false, 0, lastAccess, rowId, null, false));
                break;
            }
            case "dropbox": {
                entries.add(new DropboxItem(uri, false, lastAccess, rowId));
                break;
            }
            case "onedrive": {
                entries.add(new OneDriveDocumentFile(uri, false, lastAccess, rowId, false));
                break;
            }
            default: {
                return UriHelper.collectEntries(database, comics, entries, uri, lastAccess, rowId);
            }
        }
        // This may be null when comics was null on entry and no Komga or Mega URI required loading
        // it.
        return comics;
    }

    /** Returns {@code true} unless the Komga or Kavita backend reports a library item. */
    public static boolean isRestricted(Uri uri) {
        // For Komga and Kavita this gives the same result as isVisible.
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs": {
                return !ComicKomga.isLibraryItem(uri);
            }
            case "kvt":
            case "kvts": {
                return !ComicKavita.isLibraryItem(uri);
            }
        }
        return UriHelper.isRestricted(uri);
    }

    /** Returns {@code true} if the given URI refers to an OAuth-authenticated service (drive, dropbox, onedrive). */
    public static boolean isOAuthService(Uri uri) {
        switch (uri.getScheme()) {
            case "drive":
            case "dropbox":
            case "onedrive":
                return true;
        }
        return false;
    }

    /** Builds a clean URI for Komga and Kavita URIs; other URIs are returned unchanged. */
    public static Uri buildCleanUri(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs": {
                return ComicKomga.getLibraryBaseBuilder(uri).build();
            }
            case "kvt":
            case "kvts": {
                return ComicKavita.getLibraryBaseBuilder(uri).build();
            }
        }
        return uri;
    }

    /** Returns {@code true} if the given URI refers to a known remote scheme. */
    public static boolean isRemoteScheme(Uri uri) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs":
            case "kvt":
            case "kvts":
            case "drive":
            case "dropbox":
            case "ftp":
            case "onedrive":
            case "ftps":
            case "mega":
            case "smb":
                return true;
        }
        return false;
    }

    /**
     * Returns null when auth is null, when parsing throws, or when the scheme carries no auth
     * data, as with Komga and Mega. Every Throwable is swallowed.
     */
    public static Object parseAuthData(Uri uri, String auth) {
        try {
            if (auth != null) {
                switch (uri.getScheme()) {
                    case "kvt":
                    case "kvts":
                        return ComicKavita.AuthData.fromString(auth);
                    case "drive":
                    case "dropbox":
                    case "onedrive":
                        return AuthState.jsonDeserialize(auth);
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /** Creates a preview image source for the given URI. */
    public static ImageFrame createPreviewSource(Uri uri, int ratio, long quirk) {
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs": {
                return ComicKomga.getCover(uri, quirk);
            }
            case "kvt":
            case "kvts": {
                return ComicKavita.getCover(uri, quirk);
            }
        }
        return UriHelper.createPreviewSource(uri, ratio, quirk);
    }

    /**
     * Creates a folder source for the given URI if the matching remote service is enabled in settings.
     *
     * @param uri The Uri of the remote source
     * @param resolve Whether to resolve the source through the backend instead of constructing it directly
     * @return The folder source, or null if the service is disabled
     */
    public static StorageProvider createFolderSource(Uri uri, boolean resolve) {
        // For Komga, Kavita and Drive, a disabled sync setting reaches the break and returns null.
        // Mega, Dropbox and OneDrive go to default and do not depend on these settings.
        switch (uri.getScheme()) {
            case "kmg":
            case "kmgs": {
                if (AppSettings2.isSyncRsKomga(ReaderApplication.getInstance())) {
                    if (resolve) {
                        return ComicKomga.getChapterComic(uri);
                    } else {
                        return new ComicKomga(uri);
                    }
                }
            }
            // Reached only when the Komga setting is off, since both branches inside return.
            break;
            case "kvt":
            case "kvts":
                if (AppSettings2.isSyncRsKavita(ReaderApplication.getInstance())) {
                    if (resolve) {
                        return ComicKavita.fetchChapter(uri);
                    } else {
                        return new ComicKavita(uri);
                    }
                }
                break;
            case "drive":
                if (AppSettings2.isSyncRsGoogleDrive(ReaderApplication.getInstance())) {
                    if (resolve) {
                        return DriveItem.getFileInfo(uri);
                    } else {
                        return new DriveItem(uri, false, 0, 0L, 0L, null, false);
                    }
                }
                break;
            default: {
                return UriHelper.createFolderSource(uri, resolve);
            }
        }
        // A null result here means the service is disabled in settings.
        return null;
    }

    /** Deletes the cached cover image file associated with a Mega source. */
    public static boolean deleteCover(long rowId, Uri uri) {
        // Only Mega covers are deleted here. For every other scheme the method returns false and
        // touches nothing.
        if (uri.getScheme().equals("mega")) {
            // Delete cached image
            MainApplication app = (MainApplication) ReaderApplication.getInstance();
            String coverDir = UiUtils.getCoversPath(app.getCacheDir().getPath());
            File coversDir = new File(coverDir);
            if (!coversDir.exists()) {
                return false;
            }
            // The name depends only on the row ID. For example, rowId 42 gives "cover-42.webp".
            String fileName = "cover-" + rowId + ".webp";
            File cachedCover = new File(coversDir, fileName);
            // The cached entry for the URI is removed only after the file is actually deleted. If
            // the delete fails, both are left as they were.
            if (cachedCover.delete()) {
                app.removeCached(uri.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a locale to the given Android context (API &lt; 33 only).
     *
     * @param context Android context
     * @param locale language tag to apply (e.g. "en", "fr"), or {@code null} for the default locale
     */
    public static void applyLocale(Context context, String locale) {
        // On API 33 and later this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Configuration configurationNew;
            Resources res = context.getResources();
            String oldLanguage = res.getConfiguration().locale.getLanguage();
            // A non-null locale is compared only with the current language code, so a tag like
            // "en-US" never equals "en" and is re-applied on every call. For example, a current
            // language of "fr" with locale "fr" changes nothing.
            if (locale == null || !locale.equals(oldLanguage)) {
                configurationNew = new Configuration();
                if (locale == null) {
                    // Locale.setDefault changes the process-wide default locale, not only this
                    // context. The "user.locale" property wins, and the current default language
                    // is the fallback.
                    String language = System.getProperty("user.locale", Locale.getDefault().getLanguage());
                    Locale.setDefault(Locale.forLanguageTag(language));
                }
                // The whole string is passed as the language argument of the Locale constructor.
                Locale newLocale = locale != null ? new Locale(locale) : Locale.getDefault();
                configurationNew.locale = newLocale;
                // A fresh Configuration is used, so only the locale field is set in the update.
                res.updateConfiguration(configurationNew, res.getDisplayMetrics());
            }
        }
    }

    /**
     * Applies the saved locale preference to the given context (API &lt; 33 only).
     *
     * @param context Android context
     */
    public static void applySavedLocale(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String locale = AppSettings2.getLanguage2(context);
            // A null saved language leaves the current locale in place. This path never resets to
            // the default locale.
            if (locale != null && context != null) {
                applyLocale(context, locale);
            }
        }
    }

    /**
     * Returns true for the Komga, Kavita and Mega schemes, and false for everything else.
     */
    public static boolean isServerSource(Uri sourceUri) {
        switch (sourceUri.getScheme()) {
            case "kmg":
            case "kmgs":
            case "kvts":
            case "kvt":
            case "mega":
                return true;
        }
        return false;
    }
}
