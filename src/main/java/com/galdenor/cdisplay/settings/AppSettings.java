/*
 * Stores and reads the app's settings in Android SharedPreferences, using static accessors over
 * fixed key strings whose defaults are supplied at read time. Most settings live in the default
 * preference file. Paging, view mode, double page, transitions and autosize values go through
 * getActivityPrefs instead, which opens a "portrait" or "landscape" file based on the activity's
 * current orientation, so each orientation keeps its own copy. View and sort modes are keyed by
 * the URI's scheme and host, with one key per app section. A few setters do more than store:
 * turning off PDF, archive or folder comics clears a comic type through the application's file
 * helper, and changing folder stats suspends the disk cache. The rest are pure helpers for
 * aspect-ratio snapping, autosize ratios, duration index mapping and resource id lookup.
 */
package com.galdenor.cdisplay.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.core.BrowserActivity;
import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;

import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.File;
import java.util.Locale;

/**
 * Abstract and made up only of static members, so callers use the static methods directly rather
 * than creating an instance.
 */
public abstract class AppSettings {
   	public static String deleteDontAskKey = "delete_dont_ask";
	/**
	 * The index into this array is the control number used by getControlAction and
	 * setControlValue. Controls 0 to 8 are the tap zones in row order from top left, 9 to 17 are
	 * the matching long-press zones, 18 and 19 are the volume keys, and 20 to 23 are the
	 * navigation buttons. Any index outside 0 to 23 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] controlPrefKeys = {"ctrl_tap_top_left", "ctrl_tap_top", "ctrl_tap_top_right", "ctrl_tap_left", "ctrl_tap_middle",
			"ctrl_tap_right", "ctrl_tap_bottom_left", "ctrl_tap_bottom", "ctrl_tap_bottom_right", "ctrl_long_top_left", "ctrl_long_top",
			"ctrl_long_top_right", "ctrl_long_left", "ctrl_long_middle", "ctrl_long_right", "ctrl_long_bottom_left", "ctrl_long_bottom",
			"ctrl_long_bottom_right", "ctrl_volume_up", "ctrl_volume_down", "ctrl_navigation_a", "ctrl_navigation_b", "ctrl_navigation_c",
			"ctrl_navigation_d"};

	/**
	 * Runs parallel to navOptionDefaults: entry i pairs with default i, so both arrays must keep
	 * the same length and order. Only item numbers 0 to 7 are valid.
	 */
	private static final String[] navOptionKeys = {"nav_option_favorite", "nav_option_series", "nav_option_folder", "nav_option_reading",
			"nav_option_read", "nav_option_unread", "nav_option_settings", "nav_option_downloads"};

	/**
	 * Default for each nav option when nothing is stored. For example, item 1 (nav_option_series)
	 * reads 1 and item 0 (nav_option_favorite) reads 0.
	 */
	private static final int[] navOptionDefaults = {0, 1, 1, 1, 0, 0, 0, 0};

	/**
	 * Evaluated once when the class loads. It only feeds the wheel-zoom default, which is off on a
	 * board that reports "windows".
	 */
	private static final boolean isWindowsBoard = "windows".equals(android.os.Build.BOARD);
	public static String driveRemovalKey = "drive_removal";

	public static boolean isPdfEnabled(Context context) {
		return getPrefs(context).getBoolean("enable_pdf", true);
	}

	/**
	 * The stored flag changes first, then comic type 2 is cleared. Turning the flag on only stores
	 * it and clears nothing. Type 2 is the one paired with PDF here, as 0 goes with archives and 1
	 * with folders below.
	 */
	public static void setPdfEnabled(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("enable_pdf", value).apply();
		if (!value) {
			ReaderApplication.getFileHelper().clearComicType(2);
		}
	}

	/**
	 * Returns the stored action for one control, falling back to a default that depends on its
	 * position. For example, control 4 (ctrl_tap_middle) with nothing stored returns 7, and
	 * control 20 (ctrl_navigation_a) returns 9. A long-press zone such as 9 has no case and
	 * defaults to 0.
	 */
	public static int getControlAction(Context context, int control) {
		// default action for each control position
		int def = 0;
		switch (control) {
			case 0:
			case 1:
			case 3:
				def = 2;
				break;
			case 2:
			case 5:
			case 7:
				def = 1;
				break;
			case 6:
				def = 4;
				break;
			case 8:
				def = 3;
				break;
			case 4:
				def = 7;
				break;
			case 20:
				def = 9;
				break;
			case 21:
				def = 8;
				break;
		}
		// The switch runs before the array access, so an out-of-range control still reaches this
		// lookup and throws here instead of returning a default.
		return getPrefs(context).getInt(controlPrefKeys[control], def);
	}

	/**
	 * Writes under the same key table, so the value written here is what getControlAction returns
	 * next, replacing the positional default.
	 */
	public static void setControlValue(Context context, int control, int value) {
		getPrefs(context).edit().putInt(controlPrefKeys[control], value).apply();
	}

	/**
	 * Stored per orientation through getActivityPref, so portrait and landscape keep separate
	 * paging modes, each defaulting to 2.
	 */
	public static int getPagingMode(Activity activity) {
		return getActivityPref(activity, "paging_mode", 2);
	}

	public static void setPagingMode(Activity activity, int value) {
		putActivityPref(activity, "paging_mode", value);
	}

	public static boolean isTapTransition(Context context) {
		return getPrefs(context).getBoolean("tap_transition", true);
	}

	public static void setTapTransition(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("tap_transition", value).apply();
	}

	public static boolean isSlideTransition(Context context) {
		return getPrefs(context).getBoolean("slide_transition", true);
	}

	public static void setSlideTransition(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("slide_transition", value).apply();
	}

	public static boolean isWhiteBalance(Context context) {
		return getPrefs(context).getBoolean("white_balance", true);
	}

	public static void setWhiteBalance(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("white_balance", value).apply();
	}

	public static int getWhiteBalanceSensitivity(Context context) {
		return getPrefs(context).getInt("white_balance_sensitivity", 0);
	}

	public static void setWhiteBalanceSensitivity(Context context, int value) {
		getPrefs(context).edit().putInt("white_balance_sensitivity", value).apply();
	}

	public static boolean isSaturation(Context context) {
		return getPrefs(context).getBoolean("saturation", false);
	}

	public static void setSaturation(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("saturation", value).apply();
	}

	public static int getSaturationLevel(Context context) {
		return getPrefs(context).getInt("saturation_level", 0);
	}

	public static void setSaturationLevel(Context context, int value) {
		getPrefs(context).edit().putInt("saturation_level", value).apply();
	}

	public static boolean isGamma(Context context) {
		return getPrefs(context).getBoolean("gamma", false);
	}

	public static void setGamma(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("gamma", value).apply();
	}

	public static int getGammaR(Context context) {
		return getPrefs(context).getInt("gamma_r", 20);
	}

	public static void setGammaR(Context context, int value) {
		getPrefs(context).edit().putInt("gamma_r", value).apply();
	}

	public static int getGammaG(Context context) {
		return getPrefs(context).getInt("gamma_g", 20);
	}

	public static void setGammaG(Context context, int value) {
		getPrefs(context).edit().putInt("gamma_g", value).apply();
	}

	public static int getGammaB(Context context) {
		return getPrefs(context).getInt("gamma_b", 20);
	}

	public static void setGammaB(Context context, int value) {
		getPrefs(context).edit().putInt("gamma_b", value).apply();
	}

	public static boolean isAutoColor(Context context) {
		return getPrefs(context).getBoolean("auto_color", false);
	}

	public static void setAutoColor(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("auto_color", value).apply();
	}

	public static boolean isAutoBackground(Context context) {
		return getPrefs(context).getBoolean("auto_background", false);
	}

	public static void setAutoBackground(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("auto_background", value).apply();
	}

	public static boolean isDoubleTapScroll(Context context) {
		return getPrefs(context).getBoolean("double_tap_scroll", true);
	}

	public static void setDoubleTapScroll(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("double_tap_scroll", value).apply();
	}

	public static boolean isTrueColor(Context context) {
		return getPrefs(context).getBoolean("true_color", false);
	}

	public static void setTrueColor(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("true_color", value).apply();
	}

	public static boolean isDrawPageBorder(Context context) {
		return getPrefs(context).getBoolean("draw_page_border", false);
	}

	public static void setDrawPageBorder(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("draw_page_border", value).apply();
	}

	/**
	 * Until a value is stored, the default depends on isWindowsBoard. After that, the stored value
	 * wins on any board.
	 */
	public static boolean isWheelZoom(Context context) {
		return getPrefs(context).getBoolean("wheel_zoom", !isWindowsBoard);
	}

	public static void setWheelZoom(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("wheel_zoom", value).apply();
	}

	public static boolean isSortUsingArticle(Context context) {
		return getPrefs(context).getBoolean("sort_using_article", false);
	}

	public static void setSortUsingArticle(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("sort_using_article", value).apply();
	}

	public static boolean isKeepScreenOn(Context context) {
		return getPrefs(context).getBoolean("keep_screen_on", true);
	}

	public static void setKeepScreenOn(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("keep_screen_on", value).apply();
	}

	/**
	 * While unset, the default follows the device language on every call: a default locale whose
	 * language is "ja" gives true, and anything else gives false.
	 */
	public static boolean isRightToLeft(Context context) {
		return getPrefs(context).getBoolean("right_to_left", "ja".equals(Locale.getDefault().getLanguage()));
	}

	public static void setRightToLeft(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("right_to_left", value).apply();
	}

	public static boolean isReverseRtl(Context context) {
		return getPrefs(context).getBoolean("reverse_rtl", true);
	}

	public static void setReverseRtl(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("reverse_rtl", value).apply();
	}

	public static boolean isUpToDown(Context context) {
		return getPrefs(context).getBoolean("up_to_down", false);
	}

	public static void setUpToDown(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("up_to_down", value).apply();
	}

	/**
	 * True only when the stored flag is true and the app lacks all-files access. After
	 * updateStorageManager has run, the stored flag equals the access state at that moment, so
	 * this returns false unless access is later lost while the stored flag is still true.
	 */
	public static boolean isStorageManagerEnabled(Context context) {
		return getPrefs(context).getBoolean("storage_manager", true) && !Environment.isExternalStorageManager();

	}

	/**
	 * Records the current access state. Because of the check in isStorageManagerEnabled, calling
	 * this while access is granted, or while it is not, both make that method return false.
	 */
	public static void updateStorageManager(Context context) {
		getPrefs(context).edit().putBoolean("storage_manager", Environment.isExternalStorageManager()).apply();
	}

	public static boolean isArchivesAreComics(Context context) {
		return getPrefs(context).getBoolean("archives_are_comics", true);
	}

	/**
	 * Only the change to off clears comic type 0. Turning the option on leaves existing data
	 * untouched.
	 */
	public static void setArchivesAreComics(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("archives_are_comics", value).apply();
		if (!value) {
			ReaderApplication.getFileHelper().clearComicType(0);
		}
	}

	public static boolean isFoldersAreComics(Context context) {
		return getPrefs(context).getBoolean("folders_are_comics", false);
	}

	/**
	 * Only the change to off clears comic type 1. Turning the option on stores the flag and
	 * nothing else.
	 */
	public static void setFoldersAreComics(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("folders_are_comics", value).apply();
		if (!value) {
			ReaderApplication.getFileHelper().clearComicType(1);
		}
	}

	public static boolean isStreamThumbs(Context context) {
		return getPrefs(context).getBoolean("stream_thumbs", true);
	}

	public static void setStreamThumbs(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("stream_thumbs", value).apply();
	}

	public static boolean isHiddenFolders(Context context) {
		return getPrefs(context).getBoolean("hidden_folders", false);
	}

	public static void setHiddenFolders(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("hidden_folders", value).apply();
	}

	public static boolean isCleanDbNetworkLocations(Context context) {
		return getPrefs(context).getBoolean("clean_db_network_locations", false);
	}

	public static void setCleanDbNetworkLocations(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("clean_db_network_locations", value).apply();
	}

	public static boolean isFullTextSearch(Context context) {
		return getPrefs(context).getBoolean("full_text_search", false);
	}

	public static void setFullTextSearch(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("full_text_search", value).apply();
	}

	public static boolean isFirstStart(Context context) {
		return getPrefs(context).getBoolean("first_start", true);
	}

	public static void setFirstStart(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("first_start", value).apply();
	}

	public static boolean isIgnoreSslWarnings(Context context) {
		return getPrefs(context).getBoolean("ignore_SSL_warnings", false);
	}

	public static void setIgnoreSslWarnings(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("ignore_SSL_warnings", value).apply();
	}

	public static float getAutoscrollDistance(Context context) {
		SharedPreferences sp = getPrefs(context);
		return sp.getFloat("autoscroll_distance", 1f);
	}

	public static void setAutoscrollDistance(Context context, float value) {
	  	getPrefs(context).edit().putFloat("autoscroll_distance", value).apply();
	}

	/**
	 * The 500 default is the duration that getDurationIndex maps to index 4, which is also that
	 * method's fallback.
	 */
	public static int getAutoscrollDuration(Context context) {
		SharedPreferences sp = getPrefs(context);
		return sp.getInt("autoscroll_duration", 500);
	}

	public static void setAutoscrollDuration(Context context, int value) {
	  	getPrefs(context).edit().putInt("autoscroll_duration", value).apply();
	}

	public static int getAutozoomDuration(Context context) {
		SharedPreferences sp = getPrefs(context);
		return sp.getInt("autozoom_duration", 500);
	}

	public static void setAutozoomDuration(Context context, int value) {
	  	getPrefs(context).edit().putInt("autozoom_duration", value).apply();
	}

	public static boolean isSoftEncodeRgb565(Context context) {
		return getPrefs(context).getBoolean("soft_encode_rgb565", false);
	}

	public static void setSoftEncodeRgb565(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("soft_encode_rgb565", value).apply();
	}

	public static boolean isImmersiveReader(Context context) {
		return getPrefs(context).getBoolean("immersive_reader", true);
	}

	public static void setImmersiveReader(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("immersive_reader", value).apply();
	}

	public static boolean isCropImage(Context context) {
		return getPrefs(context).getBoolean("crop_image", false);
	}

	public static void setCropImage(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("crop_image", value).apply();
	}

	public static boolean isOriginalSort(Context context) {
		return getPrefs(context).getBoolean("original_sort", false);
	}

	public static void setOriginalSort(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("original_sort", value).apply();
	}

	public static boolean isOriginalNextBook(Context context) {
		return getPrefs(context).getBoolean("original_next_book", false);
	}

	public static void setOriginalNextBook(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("original_next_book", value).apply();
	}

	public static boolean isFindNextComicInFolder(Context context) {
		return getPrefs(context).getBoolean("find_next_comic_in_folder", false);
	}

	public static void setFindNextComicInFolder(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("find_next_comic_in_folder", value).apply();
	}

	public static void setUseOriginalFilename(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("use_original_filename", value).apply();
	}

	public static boolean isUseOriginalFilename(Context context) {
		return getPrefs(context).getBoolean("use_original_filename", false);
	}

	public static boolean isDisplayCutoutNotch(Context context) {
		return getPrefs(context).getBoolean("display_cutout_notch", false);
	}

	static void setDisplayCutoutNotch(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("display_cutout_notch", value).apply();
	}

	public static boolean isShowFolderGrid(Context context) {
		return getPrefs(context).getBoolean("show_folder_grid", false);
	}

	public static void setShowFolderGrid(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("show_folder_grid", value).apply();
	}

	public static boolean isShowFolderStats(Context context) {
		return getPrefs(context).getBoolean("show_folder_stats", false);
	}

	/**
	 * Every call, even one that stores the same value again, runs suspendAll on the shared disk
	 * cache after the flag is written.
	 */
	public static void setShowFolderStats(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("show_folder_stats", value).apply();
	  	ReaderApplication.getDiskCache().suspendAll();
	}

	public static boolean isNestedStats(Context context) {
		return getPrefs(context).getBoolean("nested_stats", true);
	}

	public static void setNestedStats(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("nested_stats", value).apply();
	}

	public static boolean isOpenComicAtLastPage(Context context) {
		return getPrefs(context).getBoolean("open_comic_at_last_page", true);
	}

	public static void setOpenComicAtLastPage(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("open_comic_at_last_page", value).apply();
	}

	public static boolean isMakeSuggestions(Context context) {
		return getPrefs(context).getBoolean("make_suggestions", true);
	}

	public static void setMakeSuggestions(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("make_suggestions", value).apply();
	}

	public static boolean isReopenLastComic(Context context) {
		return getPrefs(context).getBoolean("reopen_last_comic", false);
	}

	public static void setReopenLastComic(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("reopen_last_comic", value).apply();
	}

	/**
	 * Writing null for a SharedPreferences string removes the key, so restoreLastComic then finds
	 * no URI and does not start the reader. The id, file and title keys are left behind, but they
	 * are only read when the URI is present.
	 */
	public static void clearLastComic() {
		getPrefs(ReaderApplication.getInstance()).edit().putString("last_comic_uri", null).apply();
	}

	/**
	 * Saves the reader launch extras alongside the opened URI, so restoreLastComic can rebuild the
	 * same ReaderActivity.startReader call later.
	 */
	public static void saveLastComic(Intent intent, Uri uri) {
		String path = uri.getPath();
		// A URI with no path, an empty path or a trailing slash is treated as a folder, which
		// changes the flag passed to normalizeUrl. For example, /comics/ counts as a folder and
		// /comics/a.cbz does not.
		boolean isFolder = path == null || path.isEmpty() || path.endsWith("/");

		String uri_normalized = SourceRouter.normalizeUrl(uri, isFolder, true, true);

		// The optional file extra is normalized with all three flags false. When the extra is
		// absent, null is stored, which removes last_comic_file.
		Uri file = intent.getParcelableExtra("file");
		String file_normalized = null;
		if (file != null) {
			file_normalized = SourceRouter.normalizeUrl(file, false, false, false);
		}

		// A missing id is stored as 0, which is the same default restoreLastComic uses when
		// reading it back.
		long id = intent.getLongExtra("id", 0L);
		String title = intent.getStringExtra("title");

		// Uses the application instance instead of a passed context, so callers only need the
		// intent and the URI.
		SharedPreferences sp = getPrefs(ReaderApplication.getInstance());
		// All four values go through one editor, so they are applied together.
		sp.edit().putString("last_comic_uri", uri_normalized)
				.putLong("last_comic_id", id)
				.putString("last_comic_file", file_normalized)
				.putString("last_comic_title", title).apply();
	}

	/**
	 * Clears the default file and both orientation files. This also drops the initialized flag, so
	 * the next initializeDefaults call writes its portrait default again.
	 */
	public static void clearAllPrefs(Context context) {
		getPrefs(context).edit().clear().apply();
		getNamedPrefs(context, "portrait").edit().clear().apply();
		getNamedPrefs(context, "landscape").edit().clear().apply();
	}

	private static SharedPreferences getNamedPrefs(Context context, String name) {
		// Opens a private file named after the given string. "portrait" and "landscape" are the
		// same files getActivityPrefs opens.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The initialized flag makes the body run only once. It seeds autosize_landscape_factor_width
	 * = 2 in the portrait file, so in portrait orientation getAutosizeValueFor(activity, false,
	 * false, 1) returns 2 instead of its default 1.
	 */
	public static void initializeDefaults(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("initialized", false)) {
			getNamedPrefs(context, "portrait").edit().putInt("autosize_landscape_factor_width", 2).apply();
			prefs.edit().putBoolean("initialized", true).apply();
		}
	}

	// Hidden thumbnails from the old setting are carried over as a thumbs offset
	public static void migrateThumbsVisible(Context context) {
		// A missing old key reads as true, so only an explicitly stored false is migrated. The old
		// key is not removed, so every call while it is false sets the offset back to 1.
		if (!getPrefs(context).getBoolean("thumbs_visible", true)) {
			setThumbsOffset(context, 1);
		}
	}

	/**
	 * Resolves the download location, falling back to an app folder when nothing usable is stored.
	 * File URIs are returned with a trailing slash.
	 */
	public static Uri getDownloadFolder(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String folder = prefs.getString("download_folder", null);
		Uri uri = DocumentFileUtils.parseUri(folder);
		// A stored location for which hasSize reports 0 is dropped here and handled the same as an
		// unset one.
		if (DocumentFileUtils.hasSize(context, uri) == 0) {
			uri = null;
		}
		if (uri == null) {
			// getExternalFilesDir can return null when external storage is unavailable. In that
			// case, or when the directory does not exist, a path under the external storage root
			// is used instead.
			File extFolder = context.getExternalFilesDir("Downloads");
			String defFolder;
			if (extFolder != null && extFolder.exists()) {
				defFolder = extFolder.getPath();
			} else {
				defFolder = Environment.getExternalStorageDirectory().getPath() + "/cdisplayex/download";
			}

			File dir = new File(defFolder);
			// The result of mkdirs is ignored, so the URI is still built and returned even if the
			// directory could not be created.
			if (!dir.exists()) {
				//noinspection ResultOfMethodCallIgnored
				dir.mkdirs();
			}
			uri = DocumentFileUtils.toUri(dir);
			// The fallback is saved only when nothing was stored at all. A stored location that
			// was dropped stays in preferences, so the fallback is rebuilt on every call.
			if (folder == null) {
				setDownloadFolder(context, uri);
			}
		}
		// appendPath with an empty segment adds the trailing slash, turning a path like
		// /x/download into /x/download/. Non-file URIs are returned unchanged.
		if (UriHelper.isFileUri(uri) && !uri.getPath().endsWith("/")) {
			uri = uri.buildUpon().appendPath("").build();
		}
		return uri;
	}

	public static void setDownloadFolder(Context context, Uri folder) {
		getPrefs(context).edit().putString("download_folder", folder.toString()).apply();
	}

	public static void setSmbMode(Context context, int value) {
		getPrefs(context).edit().putInt("smb_mode", value).apply();
	}

	public static int getSmbMode(Context context) {
	  	return getPrefs(context).getInt("smb_mode", 2);
	}

	public static int getViewMode(Activity activity, Uri uri) {
    	String scheme = uri.getScheme();
    	switch (scheme) {
			case "app":
				switch(uri.getHost()) {
					case "favorites":
						return getActivityPref(activity, "view_mode_favorite", 2);
					case "series":
						if (uri.getLastPathSegment() == null) {
							return getActivityPref(activity, "view_mode_series", 1);
						} else {
							return getActivityPref(activity, "view_mode_serie", 2);
						}
					case "folder":
						if (uri.getLastPathSegment() == null) {
							return getActivityPref(activity, "view_mode_folders", 1);
						} else {
							return getActivityPref(activity, "view_mode_folder", 2);
						}
					case "read":
						return getActivityPref(activity, "view_mode_read", 2);
					case "unread":
						return getActivityPref(activity, "view_mode_unread", 2);
					case "reading":
						return getActivityPref(activity, "view_mode_reading", 2);
					case "download":
						return getActivityPref(activity, "view_mode_download", 2);
					case "query":
						return getActivityPref(activity, "view_mode_query", 1);
				}
				// An app URI whose host matches no case leaves the switch here and falls through
				// to the local-or-network choice below, like any other scheme.
				break;
		}
    	if (UriHelper.isLocalScheme(scheme)) {
			return getActivityPref(activity, "view_mode", 2);
		} else {
			return getActivityPref(activity, "view_mode_network", 1);
		}
	}

	/**
	 * Picks the same keys as getViewMode but does not return after writing the section key. Every
	 * call also writes view_mode or view_mode_network, chosen by isLocalScheme, so setting a mode
	 * for an app section changes the general value as well.
	 */
	public static void setViewMode(Activity activity, int value, Uri uri) {
		switch(uri.getScheme()) {
			case "app":
				switch(uri.getHost()) {
					case "favorites":
						putActivityPref(activity,"view_mode_favorite", value);
						break;
					case "series":
						if (uri.getLastPathSegment() == null) {
							putActivityPref(activity,"view_mode_series", value);
						} else {
							putActivityPref(activity,"view_mode_serie", value);
						}
						break;
					case "folder":
						if (uri.getLastPathSegment() == null) {
							putActivityPref(activity,"view_mode_folders", value);
						} else {
							putActivityPref(activity,"view_mode_folder", value);
						}
						break;
					case "read":
						putActivityPref(activity,"view_mode_read", value);
						break;
					case "unread":
						putActivityPref(activity,"view_mode_unread", value);
						break;
					case "reading":
						putActivityPref(activity,"view_mode_reading", value);
						break;
					case "download":
						putActivityPref(activity,"view_mode_download", value);
						break;
					case "query":
						putActivityPref(activity,"view_mode_query", value);
						break;
				}
				break;
		}
		if (UriHelper.isLocalScheme(uri.getScheme())) {
			putActivityPref(activity,"view_mode", value);
		} else {
			putActivityPref(activity,"view_mode_network", value);
		}
	}

	/**
	 * Uses the same key layout as getViewMode, but reads from the default file instead of per
	 * orientation. Every non-app URI, and every app URI with an unmatched host, shares sort_mode.
	 * Only reading has a non-zero default, which is 7.
	 */
	public static int getSortMode(Context context, Uri uri) {
		String scheme = uri.getScheme();
		switch (scheme) {
			case "app":
				switch(uri.getHost()) {
					case "favorites":
						return getPrefs(context).getInt("sort_mode_favorite", 0);
					case "series":
						if (uri.getLastPathSegment() == null) {
							return getPrefs(context).getInt("sort_mode_series", 0);
						} else {
							return getPrefs(context).getInt("sort_mode_serie", 0);
						}
					case "folder":
						if (uri.getLastPathSegment() == null) {
							return getPrefs(context).getInt("sort_mode_folders", 0);
						} else {
							return getPrefs(context).getInt("sort_mode_folder", 0);
						}
					case "read":
						return getPrefs(context).getInt("sort_mode_read", 0);
					case "unread":
						return getPrefs(context).getInt("sort_mode_unread", 0);
					case "reading":
						return getPrefs(context).getInt("sort_mode_reading", 7);
					case "download":
						return getPrefs(context).getInt("sort_mode_download", 0);
					case "query":
						return getPrefs(context).getInt("sort_mode_query", 0);
				}
				break;
		}
		return getPrefs(context).getInt("sort_mode", 0);
	}

	/**
	 * As in setViewMode, the section key is written and then sort_mode is always written too, so
	 * the last sort chosen anywhere becomes the one used for plain locations.
	 */
	public static void setSortMode(Context context, int sortMode, Uri uri) {
		switch(uri.getScheme()) {
			case "app":
				switch(uri.getHost()) {
					case "favorites":
						getPrefs(context).edit().putInt("sort_mode_favorite", sortMode).apply();
						break;
					case "series":
						if (uri.getLastPathSegment() == null) {
							getPrefs(context).edit().putInt("sort_mode_series", sortMode).apply();
						} else {
							getPrefs(context).edit().putInt("sort_mode_serie", sortMode).apply();
						}
						break;
					case "folder":
						if (uri.getLastPathSegment() == null) {
							getPrefs(context).edit().putInt("sort_mode_folders", sortMode).apply();
						} else {
							getPrefs(context).edit().putInt("sort_mode_folder", sortMode).apply();
						}
						break;
					case "read":
						getPrefs(context).edit().putInt("sort_mode_read", sortMode).apply();
						break;
					case "unread":
						getPrefs(context).edit().putInt("sort_mode_unread", sortMode).apply();
						break;
					case "reading":
						getPrefs(context).edit().putInt("sort_mode_reading", sortMode).apply();
						break;
					case "download":
						getPrefs(context).edit().putInt("sort_mode_download", sortMode).apply();
						break;
					case "query":
						getPrefs(context).edit().putInt("sort_mode_query", sortMode).apply();
						break;
				}
				break;
		}
		getPrefs(context).edit().putInt("sort_mode", sortMode).apply();
	}

	/**
	 * A stored 0 means the value is chosen from total RAM, truncated to whole GiB. For example,
	 * 3.7 GiB becomes 3 and gives 16, 1.9 GiB becomes 1 and gives 12, and under 1 GiB becomes 0
	 * and gives 12. The computed value is never stored, so it is worked out again on every call.
	 */
	public static int getReaderCacheSize(Context context) {
		// Any stored non-zero value is returned as it is. Only 0, which is also the value when
		// unset, triggers the choice based on RAM.
		int res = getPrefs(context).getInt("reader_cache_size", 0);
		if (res == 0) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Integer division truncates, so a totalMem of 1.9 GiB gives 1.
			long gbMem = mi.totalMem / (1024 * 1024 * 1024);
			if (gbMem > 0) {
				// Reached only when gbMem is exactly 1, since the zero case goes to the outer
				// else.
				if (gbMem <= 1) {
					res = 12;
				} else if (gbMem <= 2) {
					res = 14;
				} else {
					// lowMemory caps even large devices at 16. For example, 6 GiB with lowMemory
					// false gives 24, and the same device with lowMemory true gives 16.
					if (mi.lowMemory || gbMem <= 3) {
						res = 16;
					} else {
						res = 24;
					}
				}
			} else {
				res = 12;
			}
		}
		return res;
	}

	public static void setReaderCacheSize(Context context, int value) {
		getPrefs(context).edit().putInt("reader_cache_size", value).apply();
	}

	/**
	 * Set to 1 by migrateThumbsVisible when the old thumbs_visible flag was stored as false.
	 */
	public static int getThumbsOffset(Context context) {
		return getPrefs(context).getInt("thumbs_offset", 0);
	}

	public static void setThumbsOffset(Context context, int value) {
	  	getPrefs(context).edit().putInt("thumbs_offset", value).apply();
	}

	public static boolean isOnboarded(Context context) {
		return getPrefs(context).getBoolean("onboarded", false);
	}

	public static void setOnboarded(Context context, boolean value) {
	  	getPrefs(context).edit().putBoolean("onboarded", value).apply();
	}

	static public int getPortraitCols(Context context) {
		return getPrefs(context).getInt("portrait_cols", 0);
	}

	static public void setPortraitCols(Context context, int value) {
		getPrefs(context).edit().putInt("portrait_cols", value).apply();
	}

	static public int getLandscapeCols(Context context) {
		return getPrefs(context).getInt("landscape_cols", 0);
	}

	static public void setLandscapeCols(Context context, int value) {
		getPrefs(context).edit().putInt("landscape_cols", value).apply();
	}

	/**
	 * Generic access to the default file for keys without their own accessor. The caller supplies
	 * the default on each read.
	 */
	public static boolean getBooleanPref(Context context, String name, boolean def) {
		return getPrefs(context).getBoolean(name, def);
	}

	public static void setBooleanPref(Context context, String name, boolean value) {
		getPrefs(context).edit().putBoolean(name, value).apply();
	}

	/**
	 * Must stay in ascending order. getNearestAspectRatio walks it with successive upper-bound
	 * tests, and getZoomRatio and getScaleFactor pick entries by fixed position.
	 */
	static private final float[] ratioValues = {
			0.5f,
			0.6666667f,
			0.70714283f,
			0.7647059f,
			1.0f,
			1.3333334f,
			1.4142857f,
			1.5294118f,
	};

	/**
	 * Snaps height divided by width to the nearest entry of ratioValues, clamping below the first
	 * entry and above the last. On an exact tie the lower entry wins, because the test is strictly
	 * greater. For example, w=100 and h=70 give 0.7, which is 0.0333 above 0.6666667 and 0.0071
	 * below 0.70714283, so 0.70714283 is returned. With w=0 the float division gives infinity or
	 * NaN, and both reach the final else and return 1.5294118.
	 */
	static public float getNearestAspectRatio(int w, int h) {
		float ar = (float) h / (float) w;
		if (ar <= ratioValues[0]) {
			return ratioValues[0];
		} else if (ar <= ratioValues[1]) {
			if (ar - ratioValues[0] > ratioValues[1] - ar) {
				return ratioValues[1];
			} else {
				return ratioValues[0];
			}
		} else if (ar <= ratioValues[2]) {
			if (ar - ratioValues[1] > ratioValues[2] - ar) {
				return ratioValues[2];
			} else {
				return ratioValues[1];
			}
		} else if (ar <= ratioValues[3]) {
			if (ar - ratioValues[2] > ratioValues[3] - ar) {
				return ratioValues[3];
			} else {
				return ratioValues[2];
			}
		} else if (ar <= ratioValues[4]) {
			if (ar - ratioValues[3] > ratioValues[4] - ar) {
				return ratioValues[4];
			} else {
				return ratioValues[3];
			}
		} else if (ar <= ratioValues[5]) {
			if (ar - ratioValues[4] > ratioValues[5] - ar) {
				return ratioValues[5];
			} else {
				return ratioValues[4];
			}
		} else if (ar <= ratioValues[6]) {
			if (ar - ratioValues[5] > ratioValues[6] - ar) {
				return ratioValues[6];
			} else {
				return ratioValues[5];
			}
		} else if (ar <= ratioValues[7]) {
			if (ar - ratioValues[6] > ratioValues[7] - ar) {
				return ratioValues[7];
			} else {
				return ratioValues[6];
			}
		} else {
			return ratioValues[7];
		}
	}

	/**
	 * Autosize values 1, 3 and 4 map to entries 4, 5 and 6. Every other value, including 2, falls
	 * through to entry 7.
	 */
	public static float getZoomRatio(int autosize) {
		switch (autosize) {
			case 1:
				return ratioValues[4];
			case 3:
				return ratioValues[5];
			case 4:
				return ratioValues[6];
			default:
				return ratioValues[7];
		}
	}

	/**
	 * Uses the same autosize mapping as getZoomRatio, but over the lower half of the table: 1, 3
	 * and 4 give entries 0, 1 and 2, and anything else gives entry 3.
	 */
	public static float getScaleFactor(int autosize) {
		switch (autosize) {
			case 1:
				return ratioValues[0];
			case 3:
				return ratioValues[1];
			case 4:
				return ratioValues[2];
			default:
				return ratioValues[3];
		}
	}

	/**
	 * Int-only accessor. Every per-orientation setting in this class is stored as an int through
	 * this method and putActivityPref.
	 */
	static private int getActivityPref(Activity activity, String name, int def) {
		return getActivityPrefs(activity).getInt(name, def);
	}

	static private void putActivityPref(Activity activity, String name, int value) {
		getActivityPrefs(activity).edit().putInt(name, value).apply();
	}

	// Per-orientation preferences
	static private SharedPreferences getActivityPrefs(Activity activity) {
		// Any orientation other than landscape or portrait, such as undefined, uses the default
		// file. Those reads then share key space with the global settings, so view_mode there is
		// the same key as in the default file.
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				return activity.getSharedPreferences("landscape", Context.MODE_PRIVATE);
			case Configuration.ORIENTATION_PORTRAIT:
				return activity.getSharedPreferences("portrait", Context.MODE_PRIVATE);
			default:
				return PreferenceManager.getDefaultSharedPreferences(activity);
		}
	}

	static public int getDoublePage(Activity activity) {
		return getActivityPref(activity,"double_page", 0);
	}

	static public void setDoublePage(Activity activity, int value) {
		putActivityPref(activity,"double_page", value);
	}

	static public int getTransitionEffectHorz(Activity activity) {
		return getActivityPref(activity,"transition_effect_horz", 1);
	}

	static public void setTransitionEffectHorz(Activity activity, int value) {
		putActivityPref(activity,"transition_effect_horz", value);
	}

	static public int getTransitionEffectVert(Activity activity) {
		return getActivityPref(activity,"transition_effect_vert", 1);
	}

	static public void setTransitionEffectVert(Activity activity, int value) {
		putActivityPref(activity,"transition_effect_vert", value);
	}

	/**
	 * -1 is the value returned when nothing has been stored.
	 */
	static public int getRotation(Context context) {
		return getPrefs(context).getInt("rotation", -1);
	}

	static public void setRotation(Context context, int next_mode) {
	  	getPrefs(context).edit().putInt("rotation", next_mode).apply();
	}

	public static int getHistorySize(Context context) {
		return getPrefs(context).getInt("hist_size", 0);
	}

	/**
	 * Every accessor that is not per orientation goes through this single default file. apply()
	 * writes to disk asynchronously, but later reads in the same process see the new value at
	 * once.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setHistorySize(Context context, int value) {
	  	getPrefs(context).edit().putInt("hist_size", value).apply();
	}

	/**
	 * History entries are stored under indexed keys hist_title_N and hist_uri_N. A missing entry
	 * gives null.
	 */
	public static String getHistoryTitle(Context context, int index) {
		return getPrefs(context).getString("hist_title_" + index, null);
	}

	public static Uri getHistoryUri(Context context, int index) {
		String text = getPrefs(context).getString("hist_uri_" + index, null);
		return text != null ? Uri.parse(text) : null;
	}

	/**
	 * Writing null for either value removes that key, which is how clearHistory empties a slot.
	 */
	public static void setHistoryEntry(Context context, int index, Uri uri, String title) {
	  	getPrefs(context).edit()
				.putString("hist_title_" + index, title)
				.putString("hist_uri_" + index, uri != null ? uri.toString() : null).apply();
	}

	/**
	 * Clears slots from hist_size down to 0 inclusive, so a size of 3 clears slots 3, 2, 1 and 0.
	 * hist_size itself is left unchanged.
	 */
	public static void clearHistory(Context context) {
		for(int index = getHistorySize(context); index >= 0; index--) {
			setHistoryEntry(context, index, null, null);
		}
	}

	/**
	 * Reopens whatever saveLastComic stored, and does nothing when no URI is stored. The id
	 * default of 0 and the null file match what saveLastComic writes when those extras are absent.
	 */
	public static void restoreLastComic(BrowserActivity activity) {
		SharedPreferences sp = getPrefs(ReaderApplication.getInstance());
		String uri = sp.getString("last_comic_uri", null);
		if (uri != null) {
			Uri luri = Uri.parse(uri);
			long id = sp.getLong("last_comic_id", 0L);
			String file = sp.getString("last_comic_file", null);
			Uri luri_file = file != null ? Uri.parse(file) : null;
			String title = sp.getString("last_comic_title", null);
	    	ReaderActivity.startReader(activity, id, luri, luri_file, title);
		}
	}

	/**
	 * The default label sits on case 4, so any index outside 0 to 13 returns 500. getDurationIndex
	 * reverses the mapping: index 10 gives 2000 and 2000 gives back 10, while index 20 gives 500
	 * and then 4.
	 */
	public static int getDurationMs(int durationIndex) {
		switch (durationIndex) {
			case 0: return 100;
			case 1: return 200;
			case 2: return 300;
			case 3: return 400;
			default:
			case 4: return 500;
			case 5: return 600;
			case 6: return 700;
			case 7: return 800;
			case 8: return 900;
			case 9: return 1000;
			case 10: return 2000;
			case 11: return 3000;
			case 12: return 4000;
			case 13: return 5000;
		}
	}

	/**
	 * Durations not in the table, such as 250, fall through to index 4, so they come back as 500
	 * instead of themselves.
	 */
	public static int getDurationIndex(int duration) {
		switch (duration) {
			case 100: return 0;
			case 200: return 1;
			case 300: return 2;
			case 400: return 3;
			default:
			case 500: return 4;
			case 600: return 5;
			case 700: return 6;
			case 800: return 7;
			case 900: return 8;
			case 1000: return 9;
			case 2000: return 10;
			case 3000: return 11;
			case 4000: return 12;
			case 5000: return 13;
		}
	}

	/**
	 * Continuous layouts keep separate keys per direction, with defaults of 1 for vertical and 2
	 * for horizontal. Single-page layouts use autosize_portrait or autosize_landscape, both
	 * defaulting to 1.
	 */
	public static int getAutosizeValue(Activity activity, boolean portrait, boolean multiLine) {
		if (multiLine) {
			if (portrait) {
				return getActivityPref(activity, "autosize_continuous_vert", 1);
			} else {
				return getActivityPref(activity, "autosize_continuous_horz", 2);
			}
		} else {
			return getActivityPref(activity, portrait ? "autosize_portrait" : "autosize_landscape", 1);
		}
	}

	/**
	 * In continuous mode, the vertical key never stores 2 and the horizontal key never stores 1.
	 * Such a value is dropped, and the previously stored value, or the default, remains.
	 */
	public static void setAutosizeValue(Activity activity, boolean portrait, boolean multiLine, int value) {
		if (multiLine) {
			if (portrait) {
				if (value != 2) {
					putActivityPref(activity, "autosize_continuous_vert", value);
				}
			} else {
				if (value != 1) {
					putActivityPref(activity, "autosize_continuous_horz", value);
				}
			}
		} else {
			putActivityPref(activity, portrait ? "autosize_portrait" : "autosize_landscape", value);
		}
	}

	/**
	 * Returns null for the combinations that have no stored factor: continuous portrait with a
	 * factor other than 1, and continuous landscape with factor 1. Single-page layouts use factor
	 * 1 for the width key and any other factor for the height key.
	 */
	private static String getAutosizeKey(boolean portrait, boolean continuous, int factor) {
		if (continuous) {
			if (portrait) {
				if (factor == 1) {
					return "autosize_continuous_vert_factor";
				} else {
					return null;
				}
			} else {
				if (factor == 1) {
					return null;
				} else {
					return "autosize_continuous_horz_factor";
				}
			}
		} else {
			if (portrait) {
				if (factor == 1) {
					return "autosize_portrait_factor_width";
				} else {
					return "autosize_portrait_factor_height";
				}
			} else {
				if (factor == 1) {
					return "autosize_landscape_factor_width";
				} else {
					return "autosize_landscape_factor_height";
				}
			}
		}
	}

	/**
	 * A combination without a key reads as 0 without touching preferences. Every other combination
	 * defaults to 1.
	 */
	public static int getAutosizeValueFor(Activity activity, boolean portrait, boolean multiLine, int factor) {
		String key = getAutosizeKey(portrait, multiLine, factor);
		if (key != null) {
			return getActivityPref(activity, key, 1);
		} else {
			return 0;
		}
	}

	/**
	 * When getAutosizeKey returns null, the write is skipped without any error.
	 */
	public static void setAutosizeValueFor(Activity activity, boolean portrait, boolean multiLine, int factor, int value) {
		String key = getAutosizeKey(portrait, multiLine, factor);
		if (key != null) {
			putActivityPref(activity, key, value);
		}
	}

	/**
	 * Lowers each stored aspect-ratio choice by one, stopping at 0. Missing keys read as -1 and
	 * are skipped, so an unset value keeps reporting its getter default (2 for books, 1 for
	 * series). For example, a stored 3 becomes 2, and a stored 0 stays 0.
	 */
	public static void decrementAspectRatios() {
		SharedPreferences sp = getPrefs(ReaderApplication.getInstance());

		int value = sp.getInt("aspect_ratio_books", -1);
		if (value > 0) {
			sp.edit().putInt("aspect_ratio_books", value - 1).apply();
		}
		value = sp.getInt("aspect_ratio_series", -1);
		if (value > 0) {
			sp.edit().putInt("aspect_ratio_series", value - 1).apply();
		}
	}

	/**
	 * Uses a strict tolerance of 0.001, which is fine enough to tell the ratioValues entries
	 * apart, since the closest two differ by about 0.04.
	 */
	public static boolean isAlmostEqual(float a, float b) {
		return Math.abs(a - b) < 0.001f;
	}

	public static int getAspectRatioBooks(Context context) {
		return getPrefs(context).getInt("aspect_ratio_books", 2);
	}

	public static void setAspectRatioBooks(Context context, int value) {
		getPrefs(context).edit().putInt("aspect_ratio_books", value).apply();
	}

	public static int getAspectRatioSeries(Context context) {
		return getPrefs(context).getInt("aspect_ratio_series", 1);
	}

	public static void setAspectRatioSeries(Context context, int value) {
		getPrefs(context).edit().putInt("aspect_ratio_series", value).apply();
	}

	public static int getSearchTarget(Context context) {
		return getPrefs(context).getInt("search_target", 0);
	}

	public static void setSearchTarget(Context context, int value) {
		getPrefs(context).edit().putInt("search_target", value).apply();
	}

	/**
	 * item must be 0 to 7 to index navOptionKeys. Any other value throws.
	 */
	public static void setNavOptionValue(Context context, int item, int value) {
		getPrefs(context).edit().putInt(navOptionKeys[item], value).apply();
	}

	/**
	 * Falls back to the paired entry in navOptionDefaults. An item outside 0 to 7 throws on the
	 * key lookup.
	 */
	public static int getNavOptionValue(Context context, int item) {
		return getPrefs(context).getInt(navOptionKeys[item], navOptionDefaults[item]);
	}

	// string resource ids
	public static int getNavOptionLabelRes(int item) {
		// Covers items 0 to 10, more than navOptionKeys holds. Any other item returns 0.
		switch (item) {
			case 0:
				return 2131951717;

			case 1:
				return 2131951752;

			case 2:
				return 2131951750;

			case 3:
				return 2131951754;

			case 4:
				return 2131951756;

			case 5:
				return 2131951753;

			case 6:
				return 2131951751;

			case 7:
				return 2131951914;

			case 8:
				return 2131951755;

			case 9:
				return 2131951757;

			case 10:
				return 2131951657;
		}
		return 0;
	}

	/**
	 * Passes the nav item number to getControlAction as a control index, so the icon reflects the
	 * action stored for that control position.
	 */
	public static int getNavOptionIcon(Context context, int item) {
		return getIconResource(getControlAction(context, item));
	}

	// drawable resource ids
	public static int getIconResource(int action) {
		// Actions 1 to 10 each map to an icon. Action 0, and any other action, returns 0, meaning
		// no resource.
		switch (action) {
			case 1:
				return 2131230940;

			case 2:
				return 2131230939;

			case 3:
				return 2131230941;

			case 4:
				return 2131230944;

			case 5:
				return 2131230981;

			case 6:
				return 2131230980;

			case 7:
				return 2131230970;

			case 8:
				return 2131230942;

			case 9:
				return 2131230943;

			case 10:
				return 2131230880;
			default:
				return 0;
		}
	}
}
