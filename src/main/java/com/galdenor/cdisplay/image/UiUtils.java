/*
 * Gathers static helpers for the reader. It defines the fixed "app" scheme URIs that name in-app
 * screens and matches incoming URIs against them, sorts paths by extension into images and comic
 * or archive documents, resizes and post-processes bitmaps, sizes the library grid, and copies
 * streams into files. Several bitmap and string operations hand off to native methods from the
 * library loaded in the static initializer. Image effect settings are read from AppSettings
 * through the application instance. The resize helpers may recycle the bitmap passed in, so a
 * caller must use only the returned bitmap afterwards.
 */
package com.galdenor.cdisplay.image;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;

public class UiUtils {

    public static final Uri homeUri = buildAppUri("app", "home");
    public static final Uri favoritesUri = buildAppUri("app", "favorites");
    public static final Uri queryUri = buildAppUri("app", "query");
    public static final Uri seriesUri = buildAppUri("app", "series");
    public static final Uri folderUri = buildAppUri("app", "folder");
    public static final Uri readingUri = buildAppUri("app", "reading");
    public static final Uri readUri = buildAppUri("app", "read");
    public static final Uri unreadUri = buildAppUri("app", "unread");
    public static final Uri settingsUri = buildAppUri("app", "settings");
    public static final Uri downloadUri = buildAppUri("app", "download");

    static {
        // Runs when the class is initialized, so it happens before any static method here can run;
        // every native method declared at the end of the class is resolved from this library.
        System.loadLibrary("native");
    }

    /**
     * Runtime.exec splits this single string on whitespace into arguments; with wait true the call
     * blocks until the process exits. Exceptions are swallowed, so the caller learns nothing about
     * failure or exit status.
     */
    public static void runCommand(String command, boolean wait) {
        Runtime runtime = Runtime.getRuntime();
        try {
            if (wait) {
                runtime.exec(command).waitFor();
                return;
            }
            runtime.exec(command);
        } catch (IOException | InterruptedException e) {
            // failures are ignored
        }
    }

    /**
     * The array form passes each element to the process as one argument, unchanged.
     */
    private static void runCommand(String[] command, boolean wait) {
        Runtime runtime = Runtime.getRuntime();
        try {
            if (wait) {
                runtime.exec(command).waitFor();
                return;
            }
            runtime.exec(command);
        } catch (IOException | InterruptedException e) {
            // failures are ignored
        }
    }

    /**
     * The existence check happens once, at call time; with wait false the removal runs in the
     * background and may finish after this method returns.
     */
    public static void deleteRecursively(String path, boolean wait) {
        if (new File(path).exists()) {
            // path passed as a single argument so spaces are not split
            runCommand(new String[]{"rm", "-r", path}, wait);
        }
    }

    public static boolean isImageFile(String path) {
        return isImageExtension(getExtension(path));
    }

    /**
     * Expects a lower-case extension, as getExtension returns. "heic" counts only on API 29 and
     * up, and "avif" only on API 31 and up; on older releases both fall through to false.
     */
    public static boolean isImageExtension(String e) {
        switch (e) {
            case "bmp":
            case "gif":
            case "jpg":
            case "png":
            case "jpeg":
            case "webp":
                return true;
            case "heic":
                if (Build.VERSION.SDK_INT > 28) {
                    return true;
                }
                break;
            case "avif":
                if (Build.VERSION.SDK_INT > 30) {
                    return true;
                }
                break;
        }
        return false;
    }

    public static boolean isDocumentPath(String path, boolean zip, boolean pdf) {
        return isDocumentExtension(getExtension(path), zip, pdf);
    }

    /**
     * Plain archives follow the zip flag and "pdf" follows the pdf flag, while the comic archive
     * extensions are always accepted. For example ("rar", false, true) gives false and ("cbr",
     * false, false) gives true.
     */
    public static boolean isDocumentExtension(String e, boolean zip, boolean pdf) {
        switch (e) {
            case "7z":
            case "rar":
            case "tar":
            case "zip": {
                return zip;
            }
            case "pdf": {
                return pdf;
            }
            case "cb7":
            case "cbr":
            case "cbt":
            case "cbz": {
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Takes the text after the last dot and lowercases it, so "Vol.1.CBZ" gives "cbz". A null path
     * or one without a dot gives "", and a trailing dot also gives "".
     */
    public static String getExtension(String path) {
        if (path != null) {
            int index = path.lastIndexOf('.');
            if (index >= 0) {
                return path.substring(index + 1).toLowerCase();
            }
        }
        return "";
    }

    /**
     * Ordering comes entirely from the native funV; no null handling happens on the Java side.
     */
    public static int compareStrings(String left, String right) {
        return funV(left, right);
    }

    public static boolean isQueryUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "query".equals(uri.getHost());
    }

    public static boolean isHomeUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "home".equals(uri.getHost());
    }

    public static boolean isFavoritesUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "favorites".equals(uri.getHost());
    }

    public static boolean isSeriesUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "series".equals(uri.getHost());
    }

    public static boolean isFolderUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "folder".equals(uri.getHost());
    }

    public static boolean isSeriesOrFolderUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme())
                && ("series".equals(host) || "folder".equals(host));
    }

    public static boolean isReadingUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "reading".equals(uri.getHost());
    }

    public static boolean isReadUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "read".equals(uri.getHost());
    }

    public static boolean isUnreadUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "unread".equals(uri.getHost());
    }

    public static boolean isSettingsUri(Uri uri) {
        return "app".equals(uri.getScheme()) && "settings".equals(uri.getHost());
    }

    public static boolean isDownloadUri(Uri uri) {
        return "app".equals(uri.getScheme())
                && "download".equals(uri.getHost());
    }

    /**
     * True for any host under the "app" scheme, including hosts with no constant above.
     */
    public static boolean isAppUri(Uri uri) {
        return "app".equals(uri.getScheme());
    }

    /**
     * The first argument becomes the scheme and the second the authority; the constants above all
     * pass "app".
     */
    public static Uri buildAppUri(String scheme, String authority) {
        return new Uri.Builder().scheme(scheme).authority(authority).build();
    }

    /**
     * appendPath encodes its argument as a single segment, so a "/" inside path becomes "%2F"
     * instead of adding another level.
     */
    public static Uri buildAppUriWithPath(String scheme, String authority, String path) {
        return new Uri.Builder().scheme(scheme).authority(authority).appendPath(path).build();
    }

    // decoded uri string with user info, port and query removed
    public static String getDecodedUrl(Uri uri) {
        return Uri.decode(uri.buildUpon().authority(uri.getHost()).clearQuery().toString());
    }

    /**
     * Strips from the last dot only when that dot is not the first character. "vol.1.cbz" gives
     * "vol.1", ".hidden" stays whole, and a URI with no path segments gives null.
     */
    public static String getFileNameWithoutExtension(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null) {
            int pos = name.lastIndexOf('.');
            if (pos > 0) {
                name = name.substring(0, pos);
            }
        }
        return name;
    }

    /**
     * The text comes from the native cKRH.
     */
    public static String getStatusString(int status) {
        return cKRH(status);
    }

    /**
     * Only the ratio of width to height is tested, so any image taller than wide also passes. For
     * example 1100x1000 gives 1.1, which passes, and 800x1200 gives about 0.67, which also passes.
     */
    public static boolean isNearlySquare(int width, int height) {
        return (double) width / (double) height <= 1.1f;
    }

    /**
     * The subfolder name is appended after a single "/".
     */
    public static String getCoversPath(String target) {
        return target + "/covers";
    }

    public static String getFoldersPath(String target) {
        return target + "/folders";
    }

    public static String getParentPath(Uri uri) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority());
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size() - 1; i++) {
            builder.appendPath(segments.get(i));
        }
        return SourceRouter.normalizeUrl(builder.build(), true, false, false);
    }

    /**
     * The message text doubles as the preference key. Once that key is true, runnable runs at once
     * with no dialog. Otherwise a yes/no dialog appears, and only the yes button runs the action.
     */
    public static void showConfirmDialog(Context context, int title, String message, Runnable runnable) {
        if (AppSettings.getBooleanPref(context, message, false)) {
            runnable.run();
        } else {
            // Reassigning context makes both the builder and the inflater below use the themed
            // wrapper, with the saved locale applied to that wrapper.
            SourceRouter.applySavedLocale(context = new ContextThemeWrapper(context, 2132017154));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View theView = inflater.inflate(2131558467, null);
            final CheckBox checkBox = (CheckBox) theView.findViewById(R.id.remember);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The no button shares this listener and falls through without doing anything.
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        runnable.run();
                        if (checkBox.isChecked()) {
                            // Written only after a yes with the box ticked, so later calls with
                            // the same message skip the dialog. The value is stored through the
                            // application instance, not the themed wrapper.
                            AppSettings.setBooleanPref(ReaderApplication.getInstance(), message, true);
                        }
                    }
                }
            };
            builder.setView(theView)
                    .setTitle(title)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .show();
        }
    }

    /**
     * All setup is done by the native QPAI.
     */
    public static void initCache(Context context) {
        QPAI(context);
    }

    /**
     * Keeps the aspect ratio with integer maths, for example 1000x1500 scaled to height 600
     * becomes 400x600. createScaledBitmap can return src itself when the size is unchanged, and
     * the equals check keeps that returned bitmap from being recycled.
     */
    public static Bitmap scaleToHeight(Bitmap src, int height, boolean post) {
        int width = src.getWidth() * height / src.getHeight();
        Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        if (!src.equals(bitmap)) {
            src.recycle();
        }
        return applyEffects(bitmap, post);
    }

    public static int getBitmapByteCount(Bitmap bitmap) {
        return DtuS(bitmap);
    }

    /**
     * With fit false, or when no content bounds are found, the input comes back untouched.
     * Otherwise the bounds are treated as inclusive, so left 10 and right 109 give width 100, and
     * the original is recycled.
     */
    public static Bitmap cropBorders(Bitmap bitmap, boolean fit) {
        if (fit) {
            Rect bounds = new Rect();
            if (findContentBounds(bitmap, bounds)) {
                int x = bounds.left;
                int y = bounds.top;
                int width = bounds.right - x + 1;
                int height = bounds.bottom - y + 1;
                Bitmap dst = Bitmap.createBitmap(bitmap, x, y, width, height);
                bitmap.recycle();
                bitmap = dst;
            }
        }
        return bitmap;
    }

    /**
     * Fills bounds from the native NupR; cropBorders uses the returned flag to decide whether
     * bounds are usable.
     */
    public static boolean findContentBounds(Bitmap bitmap, Rect bounds) {
        return NupR(bitmap, bounds);
    }

    public static void applyColorFilter(Bitmap bitmap, float r, float g, float b, int s) {
        ueSg(bitmap, r, g, b, s);
    }

    /**
     * A contrast of 0 maps to 0.006, and any other value is divided by 250, so 50 becomes 0.2.
     */
    public static void applyContrast(Bitmap bitmap, int contrast) {
        lXLm(bitmap, contrast == 0 ? 0.006f : contrast / 250.0f);
    }

    /**
     * Borders are cropped first. A pixels value of 0 or less means no limit, and then the cropped
     * bitmap is returned without applyEffects. When over the limit, the new size keeps the aspect
     * ratio: 2000x3000 with a limit of 1,500,000 gives ar 0.667, height sqrt(2,250,000) = 1500 and
     * width 1000.
     */
    public static Bitmap limitPixels(Bitmap src, int pixels, boolean post, boolean fit) {
        src = cropBorders(src, fit);
        if (pixels <= 0) {
            return src;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        if (width * height > pixels) {
            float ar = (float) width / (float) height;
            height = (int) Math.sqrt((float) pixels / ar);
            width = (int) (ar * height);
            Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);
            src.recycle();
            src = bitmap;
        }
        return applyEffects(src, post);
    }

    /**
     * Values are scaled by a million and truncated toward zero before comparing, so -0.0000005f
     * and 0.0000005f both become 0 and count as equal.
     */
    public static boolean floatsEqual(float left, float right) {
        return (int) (left * 1000000) == (int) (right * 1000000);
    }

    /**
     * Returns 0 when there is no limit and 1 when the image already fits. Otherwise it derives a
     * target height as limitPixels does. For example 4000x6000 with a 1,500,000 limit targets
     * height 1500, and computeSampleSize(6000, 1500, 1) gives 4, which decodes to 1000x1500.
     */
    public static int computeSampleSizeForPixels(int width, int height, int pixels, float q) {
        int sampleSize = 0;
        if (pixels > 0) {
            if (width * height > pixels) {
                float ar = (float) width / (float) height;
                sampleSize = computeSampleSize(height, (int) Math.sqrt((float) pixels / ar), q);
            } else {
                sampleSize = 1;
            }
        }
        return sampleSize;
    }

    // largest power of two that keeps the halved size at or above the limit
    public static int computeSampleSize(int bitmapSize, int limitSize, float q) {
        // A q above 2 lowers the threshold to 0.9, allowing a halving that undershoots the limit
        // by up to 10%. For example 2800 against a limit of 1500 gives 2 when q is 3 (1400/1500 is
        // 0.93), but 1 when q is 1.
        float k = q > 2 ? 0.9f : 1.0f;
        int i = 1;
        for (; ; ) {
            bitmapSize /= 2;
            if ((float) bitmapSize / (float) limitSize < k) {
                break;
            } else {
                i <<= 1;
            }
        }
        return i;
    }

    /**
     * The timestamp is computed by the native Vk8L.
     */
    public static long getLastModified(String path, boolean recursive, boolean image) {
        return Vk8L(path, recursive, image);
    }

    /**
     * densityDpi divided by 160 is the density factor; at 480 dpi it is 3, so 12 px gives 4 dp.
     */
    public static float pxToDp(Context context, float px) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float dpToPx(Context context, float dp) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * From API 26, Instant.parse reads ISO-8601 instants with any number of fraction digits.
     * Earlier releases need exactly three millisecond digits and a literal Z. Any failure, null
     * input included, returns 0, so 0 also means unparseable.
     */
    public static long parseTimestamp(String timestamp) {
        try {
            if (Build.VERSION.SDK_INT > 25) {
                return Date.from(Instant.parse(timestamp)).getTime();
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(timestamp).getTime();
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Column count comes from the setting for the current orientation, and row count reuses the
     * other orientation's column setting; 0 means one per inch. For example at 1080x2340 and 480
     * dpi with both settings 0: cols is 2, extraColumns is 1, rows is 5, cellWidth (1080 - 36) / 2
     * = 522, and cellHeight max(522, 468) - 6 = 516.
     */
    public static void applyLayoutSettings(final FragmentActivity activity, final int width, final int height, final GridCallback callback) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        // Some devices report densityDpi as 0, so it is rebuilt from the density factor. If that
        // is also 0, the method returns without calling the callback.
        if (dpi == 0) {
            dpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        }
        if (dpi == 0) {
            return;
        }
        int space = (int) UiUtils.dpToPx(activity, 4);
        int cols;
        int rows;
        if (width > height) {
            cols = AppSettings.getLandscapeCols(activity);
            rows = AppSettings.getPortraitCols(activity);
        } else {
            cols = AppSettings.getPortraitCols(activity);
            rows = AppSettings.getLandscapeCols(activity);
        }
        if (cols == 0) {
            cols = Math.round((float) width / dpi);
        }
        // Enforces at least three columns in landscape and two in portrait, even when the setting
        // is smaller.
        cols = Math.max(cols, (width > height) ? 3 : 2);
        int extraColumns = Math.round(width / (dpi * 3.0f));
        if (rows == 0) {
            rows = Math.round((float) height / dpi);
        }
        if (rows == 0) {
            rows = 1;
        }
        // Leaves a 4 dp gap on both outer edges and between every pair of columns, which is cols +
        // 1 gaps.
        int cellWidth = width - space * (cols + 1);
        cellWidth /= cols;
        int cellHeight = height / rows;
        cellHeight = Math.max(cellWidth, cellHeight);
        cellHeight -= (int) UiUtils.dpToPx(activity, 2);
        float ratio = AppSettings.getZoomRatio(AppSettings.getAspectRatioBooks(activity));
        callback.onGridComputed(cols, extraColumns, cellHeight, Math.round(cellHeight * ratio), cellWidth, Math.round(cellWidth * ratio));
    }

    /**
     * For file URIs the external storage root is stripped from the path. For media URIs the
     * primary tree prefix is stripped. Content URIs are first converted to a media URI and their
     * path is taken. Other schemes, and null paths, pass through unchanged.
     */
    public static String resolvePath(Uri uri) {
        String path = uri.getPath();
        if (path != null) {
            if (UriHelper.isFileUri(uri)) {
                String external = Environment.getExternalStorageDirectory().getPath();
                if (path.startsWith(external)) {
                    path = path.replaceFirst(external, "");
                }
            } else if (UriHelper.isMediaScheme(uri)) {
                String root = "com.android.externalstorage.documents/tree/primary:";
                if (path.startsWith(root)) {
                    path = path.replaceFirst(root, "");
                }
            } else if (UriHelper.isContentScheme(uri)) {
                path = TreeDocumentFile.documentToMediaUri(uri, true).getPath();
            }
        }
        return path;
    }

    /**
     * Works on the bitmap in place and returns that same object. With post false nothing changes.
     * Gamma and saturation share one filter call: a disabled part keeps its neutral value of 1.0
     * or 0, and a gamma setting of 20 maps to 1.0.
     */
    public static Bitmap applyEffects(Bitmap bitmap, boolean post) {
        if (post) {
            ReaderApplication app = ReaderApplication.getInstance();
            if (AppSettings.isWhiteBalance(app)) {
                applyContrast(bitmap, AppSettings.getWhiteBalanceSensitivity(app));
            }
            boolean gamma = AppSettings.isGamma(app);
            boolean saturation = AppSettings.isSaturation(app);
            if (gamma || saturation) {
                float r = 1.0f;
                float g = r;
                float b = r;
                int s = 0;
                if (saturation) {
                    s = AppSettings.getSaturationLevel(app);
                }
                if (gamma) {
                    r = AppSettings.getGammaR(app) / 20.0f;
                    g = AppSettings.getGammaG(app) / 20.0f;
                    b = AppSettings.getGammaB(app) / 20.0f;
                }
                applyColorFilter(bitmap, r, g, b, s);
            }
        }
        return bitmap;
    }

    /**
     * ("a/b/c", "/") gives "a/b"; when s is absent the whole text is returned.
     */
    public static String substringBeforeLast(String text, String s) {
        int pos = text.lastIndexOf(s);
        return pos == -1 ? text : text.substring(0, pos);
    }

    /**
     * If the content resolver cannot open uri, null is returned before the callback is consulted.
     * Otherwise the stream is handed to copyToUri, which closes it.
     */
    public static Uri copyUri(Context context, Uri uri, long size, Uri dstUri, CopyCallback callback) {
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (Throwable t) {
            return null;
        }
        Uri cacheUri = copyToUri(context, in, size, dstUri, callback);
        return cacheUri;
    }

    /**
     * Returns the destination on success and null otherwise. A rejected length stops the copy
     * before any output is opened. With no dstUri, a randomly named file in the cache directory is
     * used and flagged as temporary, so a failure deletes it. The input stream is closed in every
     * case.
     */
    public static Uri copyToUri(Context context, InputStream in, long size, Uri dstUri, CopyCallback callback) {
        Uri cacheUri = null;
        try {
            if (callback != null && !callback.checkLength(size)) {
                return null;
            }
            boolean tempFile = false;
            if (dstUri == null) {
                dstUri = DocumentFileUtils.toUri(new File(context.getCacheDir(), UUID.randomUUID().toString()));
                tempFile = true;
            }
            OutputStream out = DocumentFileUtils.openOutputStream2(context, dstUri);
            try {
                try {
                    byte[] buffer = new byte[1024 * 63];
                    int n;
                    long totalRead = 0;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (callback != null) {
                            totalRead += n;
                            if (!callback.onProgress(totalRead, size)) {
                                // Throwing skips the assignment of cacheUri, so the result stays
                                // null and the temporary file is removed.
                                throw new Exception();
                            }
                        }
                    }
                    out.flush();
                } finally {
                    // Closes the output even when the copy aborts, before the catch below deletes
                    // the temporary file.
                    out.close();
                }
                cacheUri = dstUri;
            } catch (Exception e) {
                // a failed or cancelled copy leaves no temporary file behind
                if (tempFile) DocumentFileUtils.delete(context, dstUri);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cacheUri;
    }

    /**
     * If the loaded library has no matching symbol, calling a native method throws
     * UnsatisfiedLinkError.
     */
    public static native boolean HQLj(long handle, long index, String name, boolean flag);

    public static native void fc1G(long handle);

    private static native String cKRH(int status);

    public static native int BaGg(long handle);

    public static native int BsUX(long handle);

    public static native void uR1Z(long handle);

    private static native int DtuS(Bitmap bitmap);

    private static native int funV(String left, String right);

    private static native void QPAI(Context context);

    private static native void lXLm(Bitmap bitmap, double contrast);

    private static native void ueSg(Bitmap bitmap, float r, float g, float b, int s);

    private static native boolean NupR(Bitmap bitmap, Rect bounds);

    private static native long Vk8L(String path, boolean recursive, boolean image);

    public static native int I7dW(long handle, byte[] array, int length, int offset);

    public static native int yPrv(long handle);

    public static native int G9d2(int callbackId, Object objectA, Object objectB);

    /**
     * Filled in by applyLayoutSettings; each scaled value is the matching cell size times the
     * configured zoom ratio, rounded.
     */
    public interface GridCallback {

        void onGridComputed(int columns, int extraColumns,
                            int cellHeight, int cellHeightScaled,
                            int cellWidth, int cellWidthScaled);
    }

    /**
     * Gates copyToUri: checkLength returning false cancels before writing, and onProgress
     * returning false cancels mid-copy.
     */
    public interface CopyCallback {

        boolean checkLength(long length);

        boolean onProgress(long read, long length);

        void onError(String error);
    }
}
