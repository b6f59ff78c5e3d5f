/*
 * Static setters that write a bitmap config and an output color space straight onto a
 * BitmapFactory.Options; the color-space setter suppresses lint's API-level check.
 */
package app.core;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapOptionsUtil {
	public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
		options.outConfig = config;
	}

	@SuppressLint("NewApi")
	public static void setColorSpace(BitmapFactory.Options opts, ColorSpace outColorSpace)
	{
		opts.outColorSpace = outColorSpace;
	}
}
