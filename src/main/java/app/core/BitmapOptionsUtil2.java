package app.core;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapOptionsUtil2
{
	/**
	 * outColorSpace needs API 26, and lint is suppressed, so callers gate the SDK.
	 */
	@SuppressLint("NewApi")
	public static void setColorSpace(BitmapFactory.Options opts, ColorSpace outColorSpace)
	{
		opts.outColorSpace = outColorSpace;
	}
}
