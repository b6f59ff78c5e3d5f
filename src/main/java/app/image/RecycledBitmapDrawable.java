/*
 * Drawable that shows an ImageFrame's primary bitmap and holds one reference on that frame until
 * release is called.
 */
package app.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.util.Objects;

import app.core.ReaderApplication;

public class RecycledBitmapDrawable extends BitmapDrawable {
  private ImageFrame frame;

  public RecycledBitmapDrawable(ImageFrame frame) {
    super(ReaderApplication.getInstance().getResources(), frame.getPrimaryBitmap());
    this.frame = frame;
    frame.acquire();
  }

  /**
   * Returns true whenever the view had any drawable. For a TransitionDrawable only layer 1, the
   * layer being faded in, is checked. The view is cleared only when a reference was released.
   */
  public static boolean releaseFrom(ImageView imageView) {
    Drawable current;
    Drawable recycled;

    current = imageView.getDrawable();
    if (current != null) {
      if (current instanceof RecycledBitmapDrawable) {
        ((RecycledBitmapDrawable)current).release();
        imageView.setImageDrawable(null);
      }
      else if (current instanceof TransitionDrawable) {
        recycled = ((TransitionDrawable)current).getDrawable(1);
        if (recycled instanceof RecycledBitmapDrawable) {
          ((RecycledBitmapDrawable)recycled).release();
          imageView.setImageDrawable(null);
        }
      }
      return true;
    }
    return false;
  }

  public void release() {
    if (frame != null) {
      if (frame.release() == 0) {
        // Dropping the frame at zero makes any later release call do nothing.
        frame = null;
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RecycledBitmapDrawable that = (RecycledBitmapDrawable)o;
    // The frame classes shown don't override equals, so two drawables are equal only when they
    // wrap the same frame object.
    return Objects.equals(frame, that.frame);
  }

  @Override
  public int hashCode() {
    return Objects.hash(frame);
  }
}
