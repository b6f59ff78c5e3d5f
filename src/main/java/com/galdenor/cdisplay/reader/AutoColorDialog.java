/*
 * Lets the reader tune white balance, vibrance and per-channel gamma for the current page, with a
 * live preview, and saves the values to AppSettings. createDialogView builds the controls and
 * calls loadSettings, which fills them from saved settings and registers this dialog on the
 * ReaderActivity. applyPreview does nothing until setSourceImage supplies a page frame; after
 * that, every switch click and user slider move rebuilds the preview. Save and Reset write the
 * settings and refresh the reader, and onDetach drops the activity's reference and frees the
 * preview images.
 */
package com.galdenor.cdisplay.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import java.util.Locale;

import app.core.ReaderApplication;
import app.image.StaticFrame;
import viewer.PageTile;

/**
 * One instance handles the dialog buttons, the show event, all six sliders and the three switches;
 * the two onClick overloads are told apart by parameter type.
 */
public class AutoColorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * AlertDialog creates its buttons only when shown, so this must run from onShow or later;
     * color is a color resource id, not a color value.
     */
    private void setButtonTextColor(AlertDialog alertDialog, int which, int color) {
        Button button = alertDialog.getButton(which);
        button.setTextColor(getResources().getColor(color));
    }

    /**
     * Slider ranges are set here and decoded elsewhere: white balance 0..100 as a percentage,
     * vibrance 0..200 with an offset of 100 meaning -100..100, and gamma and each channel 0..100
     * read as progress/20, so 20 is 1.00 and 100 is 5.00.
     */
    private View createDialogView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_auto_color, (ViewGroup) getView());

        previewImage = view.findViewById(R.id.preview);

        whiteBalanceSwitch = view.findViewById(R.id.wb_switch);
        whiteBalanceSwitch.setOnClickListener(this);

        whiteBalanceText = view.findViewById(R.id.wb_text);
        whiteBalanceSeekBar = view.findViewById(R.id.wb_seekbar);
        whiteBalanceSeekBar.setMax(100);
        whiteBalanceSeekBar.setOnSeekBarChangeListener(this);

        vibranceSwitch = view.findViewById(R.id.vb_switch);
        vibranceSwitch.setOnClickListener(this);

        vibranceText = view.findViewById(R.id.vb_text);
        vibranceSeekBar = view.findViewById(R.id.vb_seekbar);
        vibranceSeekBar.setMax(200);
        vibranceSeekBar.setOnSeekBarChangeListener(this);

        gammaSwitch = view.findViewById(R.id.gm_switch);
        gammaSwitch.setOnClickListener(this);
        gammaText = view.findViewById(R.id.gm_text);
        gammaSeekBar = view.findViewById(R.id.gm_seekbar);
        gammaSeekBar.setMax(100);
        gammaSeekBar.setOnSeekBarChangeListener(this);

        redText = view.findViewById(R.id.gmr_text);
        redSeekBar = view.findViewById(R.id.gmr_seekbar);
        redSeekBar.setMax(100);
        redSeekBar.setOnSeekBarChangeListener(this);

        greenText = view.findViewById(R.id.gmg_text);
        greenSeekBar = view.findViewById(R.id.gmg_seekbar);
        greenSeekBar.setMax(100);
        greenSeekBar.setOnSeekBarChangeListener(this);

        blueText = view.findViewById(R.id.gmb_text);
        blueSeekBar = view.findViewById(R.id.gmb_seekbar);
        blueSeekBar.setMax(100);
        blueSeekBar.setOnSeekBarChangeListener(this);

        // Listeners are attached before this call, so loading values updates the labels through
        // onProgressChanged; fromUser is false then, so no preview runs.
        loadSettings();

        return view;
    }

    /**
     * Rebuilds the preview from scratch: the unedited frame is first painted over the working
     * bitmap, which erases earlier edits, then the enabled filters run in place, contrast before
     * color.
     */
    private void applyPreview() {
        // workingBitmap and previewCanvas are set in the same call as imageSource, so this one
        // check covers all three.
        if (imageSource == null) {
            return;
        }
        previewCanvas.drawBitmap(imageSource.getBitmap(), 0, 0, null);
        if (whiteBalanceSwitch.isChecked()) {
            UiUtils.applyContrast(workingBitmap, whiteBalanceSeekBar.getProgress());
        }

        boolean gammaDeltaOn = gammaSwitch.isChecked();
        boolean vibranceOn = vibranceSwitch.isChecked();
        // Both effects share one applyColorFilter call: with only vibrance on the channel factors
        // are 1.0, and with only gamma on the delta stays 0. Example: vibrance off with red 30,
        // green 20, blue 10 gives factors 1.5, 1.0, 0.5 and delta 0.
        if (gammaDeltaOn || vibranceOn) {
            int delta = 0;
            if (vibranceOn) {
                delta = vibranceSeekBar.getProgress() - 100;
            }
            if (gammaDeltaOn) {
                float rCorrection = redSeekBar.getProgress() / 20.f;
                float gCorrection = greenSeekBar.getProgress() / 20.f;
                float bCorrection = blueSeekBar.getProgress() / 20.f;
                UiUtils.applyColorFilter(workingBitmap, rCorrection, gCorrection, bCorrection, delta);
            }
            else {
                UiUtils.applyColorFilter(workingBitmap, 1.f, 1.f, 1.f, delta);
            }
        }

        previewImage.invalidate();
    }

    /**
     * SRC_IN keeps each drawable's shape and alpha but replaces its color, for both the track and
     * the thumb.
     */
    private static void tintSeekBar(SeekBar seekBar, int color) {
        Drawable progressDrawable = seekBar.getProgressDrawable();
        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Drawable thumbDrawable = seekBar.getThumb();
        thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The saved locale is applied before building, so the button labels and the inflated layout
     * use it; building the view also loads the saved settings.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        SourceRouter.applySavedLocale(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.save, this).setNegativeButton(R.string.cancel, this).setNeutralButton(R.string.reset, this).setView(createDialogView());
        Dialog alertDialog = builder.create();
        // The show listener is needed to color the buttons and sliders once they exist.
        alertDialog.setOnShowListener(this);
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // These defaults are what Reset saves: white balance on at 0, gamma off with every channel
        // at 20 (1.00), vibrance off at 0. Save replaces them with the controls' values, and
        // Cancel or any other button returns without writing.
        boolean whiteBalanceEnabled = true, gammaEnabled = false, vibranceEnabled = false;
        int whiteBalance = 0, red = 20, green = 20, blue = 20, vibrance = 0;

        switch (i) {
        case DialogInterface.BUTTON_POSITIVE:
            whiteBalance = whiteBalanceSeekBar.getProgress();
            whiteBalanceEnabled = whiteBalanceSwitch.isChecked();
            gammaEnabled = gammaSwitch.isChecked();
            red = redSeekBar.getProgress();
            green = greenSeekBar.getProgress();
            blue = blueSeekBar.getProgress();
            vibranceEnabled = vibranceSwitch.isChecked();
            // Saved without the slider offset, so progress 150 is stored as 50 and loadSettings
            // adds the 100 back.
            vibrance = vibranceSeekBar.getProgress() - 100;
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            break;
        default:
            return;
        }

        // Settings are written only while an activity is attached; the cast assumes the host is
        // ReaderActivity.
        ReaderActivity readerActivity = (ReaderActivity)getActivity();
        if (readerActivity != null) {
            AppSettings.setWhiteBalance(readerActivity, whiteBalanceEnabled);
            AppSettings.setWhiteBalanceSensitivity(readerActivity, whiteBalance);
            AppSettings.setGamma(readerActivity, gammaEnabled);
            AppSettings.setGammaR(readerActivity, red);
            AppSettings.setGammaG(readerActivity, green);
            AppSettings.setGammaB(readerActivity, blue);
            AppSettings.setSaturation(readerActivity, vibranceEnabled);
            AppSettings.setSaturationLevel(readerActivity, vibrance);
            ReaderViewport readerViewport = readerActivity.viewport;
            // The reader redraws with the new settings only when its viewport reports loaded
            // content.
            if (readerViewport.loaded) {
                readerActivity.refresh(true, true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        applyPreview();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof ReaderActivity) {
            ((ReaderActivity)activity).autoColorDialog = null;
        }
        if (imageSource != null) {
            imageSource.release();
        }
        if (workingBitmap != null) {
            workingBitmap.recycle();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
        case R.id.wb_seekbar:
            whiteBalanceText.setText(String.format(Locale.US, "%d%%", progress));
            break;
        case R.id.vb_seekbar:
            progress -= 100;
            vibranceText.setText(String.format(Locale.US, "%d", progress));
            break;
        // The gamma slider acts as a master: it pushes its value to all three channels, whose own
        // callbacks then update their labels. Moving a channel later does not move the master.
        case R.id.gm_seekbar:
            gammaText.setText(String.format(Locale.US, "%.2f", progress / 20.f));
            redSeekBar.setProgress(progress);
            greenSeekBar.setProgress(progress);
            blueSeekBar.setProgress(progress);
            break;
        case R.id.gmr_seekbar:
            redText.setText(String.format(Locale.US, "%.2f", progress / 20.f));
            break;
        case R.id.gmg_seekbar:
            greenText.setText(String.format(Locale.US, "%.2f", progress / 20.f));
            break;
        case R.id.gmb_seekbar:
            blueText.setText(String.format(Locale.US, "%.2f", progress / 20.f));
            break;
        }

        // Programmatic changes, including the channel updates from the gamma slider, skip the
        // preview, so a drag on the master renders once here after all three channels have
        // changed.
        if (fromUser) {
            applyPreview();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Besides filling the controls, this registers the dialog on the ReaderActivity and schedules
     * a task for the viewport's current page.
     */
    public void loadSettings()
    {
        ReaderActivity readerActivity = (ReaderActivity)getActivity();
        if (readerActivity != null) {
            ReaderViewport readerViewport = readerActivity.viewport;
            readerActivity.autoColorDialog = this;
            ReaderApplication.getFileHelper().scheduleRangeTask(readerViewport.getCurrentPage(), readerViewport, true, false, true,
                    false, false, 0, 1.f);

            // White balance
            whiteBalanceSwitch.setChecked(AppSettings.isWhiteBalance(readerActivity));
            whiteBalanceSeekBar.setProgress(AppSettings.getWhiteBalanceSensitivity(readerActivity));

            // Vibrance
            vibranceSeekBar.setProgress(100);
            vibranceSwitch.setChecked(AppSettings.isSaturation(readerActivity));
            vibranceSeekBar.setProgress(AppSettings.getSaturationLevel(readerActivity) + 100);

            // Only the three channels are stored; the master shows their integer mean, so 20, 30
            // and 40 give 30.
            gammaSwitch.setChecked(AppSettings.isGamma(readerActivity));
            int red = AppSettings.getGammaR(readerActivity);
            int green = AppSettings.getGammaG(readerActivity);
            int blue = AppSettings.getGammaB(readerActivity);
            int gamma = (red + green + blue) / 3;
            // Must precede the channel calls: setting the master overwrites all three channels,
            // and the next three lines restore the saved values.
            gammaSeekBar.setProgress(gamma);
            redSeekBar.setProgress(red);
            greenSeekBar.setProgress(green);
            blueSeekBar.setProgress(blue);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        setButtonTextColor((AlertDialog)dialogInterface, Dialog.BUTTON_NEGATIVE, R.color.mat_grey_600);

        tintSeekBar(whiteBalanceSeekBar, getResources().getColor(R.color.autoText));
        tintSeekBar(vibranceSeekBar, getResources().getColor(R.color.autoText));
        tintSeekBar(gammaSeekBar, getResources().getColor(R.color.autoText));
        tintSeekBar(redSeekBar, getResources().getColor(R.color.mat_red_500));
        tintSeekBar(greenSeekBar, getResources().getColor(R.color.mat_green_500));
        tintSeekBar(blueSeekBar, getResources().getColor(R.color.mat_blue_500));
    }

    /**
     * Until this is called, applyPreview returns early; the frame is wrapped as the unedited
     * source.
     */
    public void setSourceImage(StaticFrame pageRender) {
        imageSource = new PageTile(pageRender);
        // A mutable copy is needed so the canvas and UiUtils can write into it. The view
        // shows this copy, so invalidate() displays each edit.
        workingBitmap = pageRender.bitmap.copy(Bitmap.Config.RGB_565, true);
        // The canvas lets applyPreview repaint the source over the copy before applying each new
        // set of filters.
        previewCanvas = new Canvas(workingBitmap);
        previewImage.setImageBitmap(workingBitmap);
        applyPreview();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = requireDialog().getWindow();
        if (window != null) {
            if (AppSettings.isImmersiveReader(ReaderApplication.getInstance())) {
                ReaderActivity.updateVisibility(window.getDecorView());
            }
            window.setBackgroundDrawableResource(R.color.autoBackground);
        }
    }

    /**
     * Mutable RGB_565 copy of the page that the preview shows and the filters edit in place.
     */
    private Bitmap workingBitmap;
    /**
     * Draws on workingBitmap; used only to restore the source pixels.
     */
    private Canvas previewCanvas;
    private ImageView previewImage;
    /**
     * Unedited page frame that every preview is rebuilt from.
     */
    private PageTile imageSource;

    private TextView whiteBalanceText;
    private SeekBar whiteBalanceSeekBar;
    private SwitchCompat whiteBalanceSwitch;

    private SwitchCompat vibranceSwitch;
    private TextView vibranceText;
    private SeekBar vibranceSeekBar;

    private SwitchCompat gammaSwitch;
    private TextView gammaText;
    private SeekBar gammaSeekBar;

    private TextView redText;
    private SeekBar redSeekBar;

    private TextView greenText;
    private SeekBar greenSeekBar;

    private TextView blueText;
    private SeekBar blueSeekBar;
}
