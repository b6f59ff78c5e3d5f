/*
 * Reads and writes single app preferences through the inherited getPrefs store. Each getter pairs
 * with a setter under the same key and falls back to a fixed default when the key is absent. Night
 * mode is the one setting with a side effect: applyNightMode maps the stored number onto
 * AppCompatDelegate's global default, and setNightModeAuto stores it and applies it in one step.
 */
package com.galdenor.cdisplay.settings;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppSettings2 extends AppSettings {
    public static String driveRemovalKey2 = "drive_removal_dont_ask";

    /**
     * Returns null when no language has been saved, so callers must handle the unset case.
     */
    public static String getLanguage2(Context context) {
        return getPrefs(context).getString("language", null);
    }

    public static int getNightModeAuto(Context context) {
        return getPrefs(context).getInt("night_mode_auto", 0);
    }

    /**
     * Defaults to true when unset. The sync_rs_kavita and sync_rs_komga flags below also default
     * to true, while sync_rs_google_drive defaults to false.
     */
    public static boolean isStreamOpen(Context context) {
        return getPrefs(context).getBoolean("stream_open", true);
    }

    public static boolean isSyncRsGoogleDrive(Context context) {
        return getPrefs(context).getBoolean("sync_rs_google_drive", false);
    }

    public static boolean isSyncRsKavita(Context context) {
        return getPrefs(context).getBoolean("sync_rs_kavita", true);
    }

    public static boolean isSyncRsKomga(Context context) {
        return getPrefs(context).getBoolean("sync_rs_komga", true);
    }

    // Stored setting: 0 follows the system, 1 forces night, 2 forces day
    public static void applyNightMode(Context context) {
        // Any stored value outside 0 to 2 falls through every branch and leaves the current
        // default night mode as it was.
        int mode = getPrefs(context).getInt("night_mode_auto", 0);
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    return;
                }
                AppCompatDelegate.setDefaultNightMode(1);
                return;
            }
            AppCompatDelegate.setDefaultNightMode(2);
            return;
        }
        AppCompatDelegate.setDefaultNightMode(-1);
    }

    public static void setLanguage(Context context, String language) {
        getPrefs(context).edit().putString("language", language).apply();
    }

    public static void setNightModeAuto(Context context, int nightMode) {
        // The value is written first and then applied with the same mapping as applyNightMode, so
        // the mode changes at once rather than waiting for the next applyNightMode call. Values
        // other than 0, 1 or 2 are still stored but apply no mode.
        getPrefs(context).edit().putInt("night_mode_auto", nightMode).apply();
        if (nightMode != 0) {
            if (nightMode != 1) {
                if (nightMode != 2) {
                    return;
                }
                AppCompatDelegate.setDefaultNightMode(1);
                return;
            }
            AppCompatDelegate.setDefaultNightMode(2);
            return;
        }
        AppCompatDelegate.setDefaultNightMode(-1);
    }

    public static void setStreamOpen(Context context, boolean streamOpen) {
        getPrefs(context).edit().putBoolean("stream_open", streamOpen).apply();
    }

    public static void setSyncRsGoogleDrive(Context context, boolean syncGoogleDrie) {
        getPrefs(context).edit().putBoolean("sync_rs_google_drive", syncGoogleDrie).apply();
    }

    public static void setSyncRsKavita(Context context, boolean syncKavita) {
        getPrefs(context).edit().putBoolean("sync_rs_kavita", syncKavita).apply();
    }

    public static void setSyncRsKomga(Context context, boolean syncKomga) {
        getPrefs(context).edit().putBoolean("sync_rs_komga", syncKomga).apply();
    }
}
