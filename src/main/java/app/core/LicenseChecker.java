/*
 * Runs a Play licensing check for the main activity and reacts to the result. attach() stores the
 * activity weakly, builds the library checker once, and starts checkAccess with this object as the
 * callback. An allow result drops the activity reference and leaves the activity open. An
 * application error finishes the activity and drops the reference. A denial with code 561 posts a
 * non-cancelable retry dialog whose buttons call checkAccess again or finish the activity.
 */
package app.core;

import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;

import java.lang.ref.WeakReference;

public class LicenseChecker implements LicenseCheckerCallback
{
	private static final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private com.google.android.vending.licensing.LicenseChecker checker;
	private ServerManagedPolicy policy;
	/**
	 * Held weakly so a pending license callback does not keep a destroyed activity alive; null
	 * when no check is waiting for a result.
	 */
	private WeakReference activityRef;

	public LicenseChecker()
	{
	}

	private synchronized void showRetryDialog()
	{
		if (activityRef != null) {
			final var activity = (MainActivity) activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				final var lc = this;
				// The dialog is built inside a task posted to the activity's handler rather than
				// on the thread that delivered the callback; the locale is applied first so the
				// strings match the saved language.
				activity.handler.post(() -> {
					SourceRouter.applySavedLocale(activity);
					var themedContext = new ContextThemeWrapper(activity, R.style.AlertDialogTheme);
					var builder = new AlertDialog.Builder(themedContext);
					builder.setMessage(R.string.licensing_error);
					// Not cancelable, so the dialog can only be closed by Retry or Cancel.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.retry, new RetryClickListener(lc));
					builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(lc, activity));
					builder.create().show();
				});
			}
		}
	}

	static com.google.android.vending.licensing.LicenseChecker getChecker(final LicenseChecker licenseChecker)
	{
		return licenseChecker.checker;
	}

	private void initChecker(final MainActivity activity)
	{
		// Built only on the first attach; later attaches and retries reuse the same checker and
		// policy.
		if (this.checker == null) {
			final String deviceId = Build.DEVICE;
			AESObfuscator sp = new AESObfuscator(salt, activity.getPackageName(), deviceId);
			policy = new ServerManagedPolicy(activity, sp);
			checker = new com.google.android.vending.licensing.LicenseChecker(activity, policy, "YOUR_LICENSE_KEY");
		}
	}

	private synchronized void releaseActivity()
	{
		if (activityRef != null) {
			final MainActivity activity = (MainActivity) activityRef.get();
			if (activity != null &&  !activity.isFinishing()) {
				activity.finish();
			}
			activityRef.clear();
			activityRef = null;
		}
	}

	@Override
	public void allow(final int responseCode)
	{
		// A granted license drops the reference without finishing the activity.
		if (activityRef != null) {
			activityRef.clear();
			activityRef = null;
		}
	}

	@Override
	public void applicationError(final int errorCode)
	{
		releaseActivity();
	}

	@Override
	public void dontAllow(final int responseCode)
	{
		// Only code 561 shows the retry dialog; any other denial code is ignored and the activity
		// stays open.
		if (responseCode == 561) {
			showRetryDialog();
		}
	}

	/**
	 * Replaces any earlier activity reference, so only the latest activity receives the result of
	 * the new check.
	 */
	public void attach(final MainActivity activity)
	{
		if (this.activityRef != null) {
			this.activityRef.clear();
			this.activityRef = null;
		}
		this.activityRef = new WeakReference(activity);
		initChecker(activity);
		this.checker.checkAccess(this);
	}
}
