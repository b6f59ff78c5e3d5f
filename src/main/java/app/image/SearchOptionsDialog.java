/*
 * Dialog that collects a name and the pinned, library and monitoring options, then on the positive
 * button passes the name and a bit mask of the options to the settings helper. open stores the
 * initial states in the arguments. onCreateDialog inflates the content before the boxes are read,
 * then seeds them from those arguments. Whenever the dialog is dismissed, a BrowserActivity
 * hosting the target fragment is switched to mode 1.
 */
package app.image;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;

import app.core.BrowserActivity;
import app.core.ReaderApplication;

public class SearchOptionsDialog extends DialogFragment implements DialogInterface.OnClickListener {
  private TextInputEditText nameInput;
  private CheckBox pinnedBox;
  private CheckBox monitorBox;
  private CheckBox libraryBox;

  public static void open(Fragment target, boolean pinned, boolean library, boolean monitor) {
    SearchOptionsDialog dialog = new SearchOptionsDialog();

    dialog.setTargetFragment(target, 0);

    Bundle bundle;

    // A newly created fragment has no arguments yet, so a new bundle is made.
    bundle = dialog.getArguments();
    if (bundle == null)
      bundle = new Bundle();

    // The library value is stored under the notinlib key; onCreateDialog checks the library box
    // when that key is false.
    bundle.putBoolean("pinned", pinned);
    bundle.putBoolean("notinlib", library);
    bundle.putBoolean("nomonitor", monitor);
    dialog.setArguments(bundle);
    dialog.show(target.getActivity().getSupportFragmentManager(), "");
  }

  // Bit 1: pinned, bit 2: not in library, bit 4: not monitored
  private int buildFlags() {
    int flags = 0;

    // With pinned and library checked but monitor unchecked, the result is 1 | 4 = 5.
    if (pinnedBox.isChecked())
      flags |= 1;
    if (!libraryBox.isChecked())
      flags |= 2;
    if (!monitorBox.isChecked())
      flags |= 4;

    return flags;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Cancel only closes the dialog; nothing is saved.
    if (which != DialogInterface.BUTTON_POSITIVE)
      return;

    ReaderApplication.getSettingsHelper().updateAll(nameInput.getText().toString(), buildFlags());
    Fragment target;

    target = getTargetFragment();
    if (target != null) {
      target.getActivity();
    }

    dismiss();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    SourceRouter.applySavedLocale(getActivity());

    AlertDialog.Builder adb;
    adb = new AlertDialog.Builder(getActivity());
    adb
      .setTitle(R.string.search_add)
      .setNegativeButton(R.string.cancel, this)
      .setPositiveButton(R.string.search, this)
      .setView(createContentView());

    Bundle args = getArguments();

    pinnedBox.setChecked(args.getBoolean("pinned"));
    libraryBox.setChecked(!args.getBoolean("notinlib"));
    // When the helper reports that not all are valid, the monitor box is hidden, but buildFlags
    // still reads its state.
    if (!ReaderApplication.getSettingsHelper().allValid()) {
      monitorBox.setVisibility(View.GONE);
    }
    else {
      monitorBox.setVisibility(View.VISIBLE);
      monitorBox.setChecked(!args.getBoolean("nomonitor"));
    }
    return adb.create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Fragment target;

    target = getTargetFragment();
    if (target != null) {
      FragmentActivity activity = target.getActivity();

      if (activity instanceof BrowserActivity) {
        ((BrowserActivity)activity).navigateToMode(1);
      }
    }
    // Clearing the target stops the dismissed dialog from holding on to the fragment.
    setTargetFragment(null, 0);
  }

  protected View createContentView() {
    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
    View view = layoutInflater.inflate(R.layout.search_options_dialog_layout, (ViewGroup)getView());

    pinnedBox = view.findViewById(R.id.pinned);
    libraryBox = view.findViewById(R.id.library);
    monitorBox = view.findViewById(R.id.monitor);
    nameInput = view.findViewById(R.id.searchName);
    return view;
  }
}
