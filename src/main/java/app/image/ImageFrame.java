/*
 * Contract shared by still and animated images: size, reference counting via acquire and release,
 * bitmap access and current frame duration.
 */
package app.image;

import android.graphics.Bitmap;

public abstract class ImageFrame {

  public abstract Bitmap getBitmap();

  public abstract int getPixelCount();

  public abstract int getHeight();

  public abstract int release();

  public abstract void acquire();

  public abstract Bitmap getCurrentBitmap();

  public abstract Bitmap getPrimaryBitmap();

  public abstract int getWidth();

  public abstract int getDuration();
}
