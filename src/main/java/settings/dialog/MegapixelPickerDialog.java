/*
 * Dialog with a number picker for the reader cache size in megapixels, from 5 to 50. selectedMp
 * starts from the stored setting and follows the picker's changes. It is saved only when the
 * positive button is pressed, which also updates the image_text label in the target settings
 * fragment.
 */
package settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.SettingsFragment2;

import java.util.Locale;

public class MegapixelPickerDialog extends DialogFragment implements DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {
    private int selectedMp = 0;

    public static void show(Fragment parent) {
        FragmentActivity activity = parent.getActivity();
        if (activity != null) {
            MegapixelPickerDialog dialog = new MegapixelPickerDialog();
            dialog.setTargetFragment(parent, 0);
            dialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    private View buildPicker(FragmentActivity a) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.megapixel_picker, (ViewGroup)getView());
        NumberPicker mgpix = (NumberPicker)v.findViewById(R.id.megapixels);
        // The stored size is read before setValue, so it is both shown and held even if the picker
        // is never moved.
        selectedMp = AppSettings.getReaderCacheSize(a);
        mgpix.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int val) {
                // Each value is shown with its unit, so 12 becomes 12 MP; Locale.US fixes the
                // digit format.
                return String.format(Locale.US, "%d MP", val);
            }
        });
        mgpix.setMinValue(5);
        mgpix.setMaxValue(50);
        mgpix.setOnValueChangedListener(this);
        mgpix.setValue(selectedMp);
        return v;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only the positive button saves; the negative button reaches this method and does
            // nothing.
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    AppSettings.setReaderCacheSize(activity, selectedMp);
                    // The target must be a SettingsFragment2, or this cast fails.
                    SettingsFragment2 frag = (SettingsFragment2)getTargetFragment();
                    View v = frag.getView();
                    if (v != null) {
                        TextView tv = (TextView)v.findViewById(R.id.image_text);
                        if (tv != null) {
                            tv.setText(String.format(Locale.US, "%d MP", selectedMp));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The locale is applied before the builder runs, so the button labels use the saved
        // locale.
        SourceRouter.applySavedLocale(getActivity());
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setPositiveButton(R.string.positiveButton, this)
                .setNegativeButton(R.string.negativeButton, this)
                .setView(buildPicker(getActivity()));
        return  b.create();
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        // The third argument is the new value; the second, the old value, is ignored.
        selectedMp = i1;
    }
}
