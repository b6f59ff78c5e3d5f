/*
 * Dialog button handler that closes the activity when the user cancels the license retry prompt;
 * it keeps the checker but does not use it.
 */
package app.core;

import android.content.DialogInterface;

import com.galdenor.cdisplay.MainActivity;

class CancelClickListener implements DialogInterface.OnClickListener
{
	final LicenseChecker licenseChecker;
	final MainActivity activity;

	CancelClickListener(final LicenseChecker licenseChecker, final MainActivity activity)
	{
		this.licenseChecker = licenseChecker;
		this.activity = activity;
	}

	@Override
    public void onClick(final DialogInterface dialog, final int which)
	{
		// Skips finish() when the activity is already finishing, so repeated taps do nothing.
		if (!activity.isFinishing()) activity.finish();
	}
}
