/*
 * Retry button handler that runs the license check again through the shared checker, with the same
 * LicenseChecker as callback, so its result arrives at allow, dontAllow or applicationError as
 * before.
 */
package app.core;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener
{
	final LicenseChecker licenseChecker;

	RetryClickListener(final LicenseChecker licenseChecker)
	{
		this.licenseChecker = licenseChecker;
	}

	@Override
    public void onClick(final DialogInterface dialog, final int which)
	{
		LicenseChecker.getChecker(licenseChecker).checkAccess(licenseChecker);
	}
}
