/*
 * Binds the controls of the settings view built by the parent fragment to preferences in
 * AppSettings and AppSettings2. It is registered as the click listener for five switches and as
 * the item-selected listener for the night-mode spinner and, below API 33, the language spinner.
 * Switch and spinner events it does not recognise are passed on to the superclass. Changing the
 * language or night mode stores the new value and then recreates the activity. onCreateView must
 * run before onResume, because onResume uses the mode spinner found there.
 */
package com.galdenor.cdisplay.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;

import app.core.ReaderApplication;

public class SettingsFragment2 extends SettingsFragment {

    /**
     * Assigned in onCreateView and re-synced from the stored night mode in each onResume.
     */
    private ChipSpinner modeSpinner;

    // Maps a language code to its position in the language spinner (0 = system default).
    private int languageCodeToId(final String code) {
        // A missing language code gets the same position as an unrecognised one, so the spinner
        // shows the system default.
        if (code == null) return 0;
        switch (code) {
            case "en":
                return 1;
            case "pt":
                return 2;
            case "de":
                return 3;
            case "fr":
                return 4;
            case "es":
                return 5;
            case "ca":
                return 6;
            case "it":
                return 7;
            case "el":
                return 8;
            case "ru":
                return 9;
            case "hi":
                return 10;
            case "ja":
                return 11;
            case "zh":
                return 12;
            case "ar":
                return 13;
            case "iw":
                return 14;
            // This method and languageIdToCode must stay mirror images over positions 1 to 14: for
            // example "de" maps to 3 and 3 maps back to "de". A language added to one must be
            // added to the other at the same position.
            default:
                return 0;
        }
    }

    // Maps a language spinner position back to its code; null means system default.
    private String languageIdToCode(final int id) {
        switch (id) {
            case 1:
                return "en";
            case 2:
                return "pt";
            case 3:
                return "de";
            case 4:
                return "fr";
            case 5:
                return "es";
            case 6:
                return "ca";
            case 7:
                return "it";
            case 8:
                return "el";
            case 9:
                return "ru";
            case 10:
                return "hi";
            case 11:
                return "ja";
            case 12:
                return "zh";
            case 13:
                return "ar";
            case 14:
                return "iw";
            default:
                return null;
        }
    }

    @Override
    public void onClick(final View v) {
        // With no attached activity, every click goes to the superclass, including clicks on the
        // switches handled below.
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if (v instanceof SwitchCompat) {
                // The click has already toggled the switch, so this is the new state that gets
                // stored.
                final boolean value = ((SwitchCompat) v).isChecked();
                switch (v.getId()) {
                    case R.id.checkSettingsUpToDown:
                        AppSettings.setUpToDown(activity, value);
                        break;
                    case R.id.checkSettingsStreamPdf:
                        AppSettings2.setStreamOpen(activity, value);
                        break;
                    case R.id.checkSettingsGoogleDrive:
                        AppSettings2.setSyncRsGoogleDrive(activity, value);
                        break;
                    case R.id.checkSettingsKavita:
                        AppSettings2.setSyncRsKavita(activity, value);
                        break;
                    case R.id.checkSettingsKomga:
                        AppSettings2.setSyncRsKomga(activity, value);
                        break;
                    // Switches that are not owned by this subclass keep the parent's handling.
                    default:
                        super.onClick(v);
                        break;
                }
            } else super.onClick(v);
        } else super.onClick(v);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final ReaderApplication app = ReaderApplication.getInstance();

        this.modeSpinner = (ChipSpinner) view.findViewById(R.id.spinnerSettingsModal);
        final int mode = AppSettings2.getNightModeAuto(app);
        // Only stored modes 0, 1 and 2 move the spinner here; any other value leaves its current
        // selection unchanged.
        switch (mode) {
            case 0:
                this.modeSpinner.selectItem(0, false);
                break;
            case 1:
                this.modeSpinner.selectItem(1, false);
                break;
            case 2:
                this.modeSpinner.selectItem(2, false);
                break;
        }
        this.modeSpinner.setOnItemSelected(this);
        final SwitchCompat checkUtD = view.findViewById(R.id.checkSettingsUpToDown);
        checkUtD.setChecked(AppSettings.isUpToDown(app));
        checkUtD.setOnClickListener(this);
        // From API 33 the language spinner is neither initialised nor listened to, and
        // onItemSelected applies the same version check.
        if (Build.VERSION.SDK_INT < 33) {
            final ChipSpinner spinnerLanguage = view.findViewById(R.id.spinnerSettingsLanguage);
            spinnerLanguage.selectItem(this.languageCodeToId(AppSettings2.getLanguage2(app)), false);
            spinnerLanguage.setOnItemSelected(this);
        }
        final SwitchCompat checkStreamPdf = view.findViewById(R.id.checkSettingsStreamPdf);
        checkStreamPdf.setChecked(AppSettings2.isStreamOpen(app));
        checkStreamPdf.setOnClickListener(this);
        final SwitchCompat checkKomga = view.findViewById(R.id.checkSettingsKomga);
        checkKomga.setChecked(AppSettings2.isSyncRsKomga(app));
        checkKomga.setOnClickListener(this);
        final SwitchCompat checkDrive = view.findViewById(R.id.checkSettingsGoogleDrive);
        checkDrive.setChecked(AppSettings2.isSyncRsGoogleDrive(app));
        checkDrive.setOnClickListener(this);
        final SwitchCompat checkKavita = view.findViewById(R.id.checkSettingsKavita);
        checkKavita.setChecked(AppSettings2.isSyncRsKavita(app));
        checkKavita.setOnClickListener(this);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the mode on each resume so the spinner matches the stored value even if it
        // changed while this screen was not shown; unlike onCreateView, the stored value is passed
        // straight through as the position.
        this.modeSpinner.selectItem(AppSettings2.getNightModeAuto(this.getActivity()), false);
    }

    @Override
    public void onItemSelected(final int viewId, final int id) {
        final ReaderApplication app = ReaderApplication.getInstance();
        switch (viewId) {
            case R.id.spinnerSettingsLanguage:
                if (Build.VERSION.SDK_INT < 33) {
                    // Acts only on a real change: if the stored code is "fr" (position 4),
                    // selecting position 4 again does nothing, which avoids a needless recreate.
                    if (this.languageCodeToId(AppSettings2.getLanguage2(app)) != id) {
                        ReaderApplication.resetRtl();
                        final Activity activity = this.getActivity();
                        if (activity != null) {
                            // Position 0 also resets the locale through SourceRouter before null
                            // is stored as the language.
                            if (id == 0) SourceRouter.applyLocale(activity, null);
                            AppSettings2.setLanguage(app, this.languageIdToCode(id));
                            // Recreating comes last, after the RTL reset and the stored value, so
                            // the new activity starts with the chosen language.
                            activity.recreate();
                        }
                    }
                }
                break;
            case R.id.spinnerSettingsModal:
                // Same guard as the language branch: if the stored mode equals the new position,
                // nothing is saved and the activity is not recreated.
                if (AppSettings2.getNightModeAuto(app) != id) {
                    AppSettings2.setNightModeAuto(app, id);
                    // Clears the application's resource cache before recreating, so the new night
                    // mode does not reuse cached resources.
                    ReaderApplication.getInstance().removeResCache();
                    this.getActivity().recreate();
                }
                break;
            // Spinners other than the two above keep the parent's handling.
            default:
                super.onItemSelected(viewId, id);
                break;
        }
    }
}
