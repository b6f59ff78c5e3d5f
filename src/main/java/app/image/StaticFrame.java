/*
 * Wraps a single bitmap with a reference count. The release that brings the count to zero recycles
 * the bitmap and clears the field. After that the size getters return 0 and toString returns NULL.
 */
package app.image;

import android.graphics.Bitmap;

import java.util.Locale;

public class StaticFrame extends ImageFrame {
  public Bitmap bitmap;
  private int refCount;

  public StaticFrame(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.refCount = 0;
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public int getPixelCount() {
    // Computed from the bitmap rather than stored, so it becomes 0 after the last release.
    if (bitmap != null)
      return bitmap.getHeight() * bitmap.getWidth();
    return 0;
  }

  @Override
  public int getHeight() {
    if (bitmap != null)
      return bitmap.getHeight();
    return 0;
  }

  @Override
  public int release() {
    synchronized (this) {
      if (--refCount == 0) {
        bitmap.recycle();
        bitmap = null;
      }
    }
    return refCount;
  }

  @Override
  public void acquire() {
    synchronized (this) {
      ++refCount;
    }
  }

  @Override
  public Bitmap getCurrentBitmap() {
    return bitmap;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  @Override
  public Bitmap getPrimaryBitmap() {
    return bitmap;
  }

  @Override
  public String toString() {
    if (bitmap != null)
      return String.format(Locale.US, "W%dxH%d", bitmap.getWidth(), bitmap.getHeight());
    return "NULL";
  }

  @Override
  public int getWidth() {
    if (bitmap != null)
      return bitmap.getWidth();
    return 0;
  }

  @Override
  public int getDuration() {
    // A duration of 0 marks the frame as still, while AnimatedFrame reports the duration of the
    // frame it last showed.
    return 0;
  }
}
