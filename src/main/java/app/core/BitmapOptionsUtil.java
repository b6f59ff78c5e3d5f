package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapOptionsUtil {
	/**
	 * Overwrites outConfig. A null options argument throws NullPointerException here.
	 */
	public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
		options.outConfig = config;
	}
}
