/*
 * Checks StaticFrame's reference counting: release returns the count still held, and only the last
 * release recycles the bitmap.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticFrameTest {

  @Test
  public void lastReleaseRecyclesTheBitmap() {
    Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
    StaticFrame frame = new StaticFrame(bitmap);
    frame.acquire();
    frame.acquire();
    // 4 x 3 pixels gives 12.
    assertEquals(12, frame.getPixelCount());

    assertEquals(1, frame.release());
    assertFalse(bitmap.isRecycled());
    assertEquals(0, frame.release());
    assertTrue(bitmap.isRecycled());
    // Once released to zero, the frame no longer hands out its bitmap and reports zero height.
    assertNull(frame.getBitmap());
    assertEquals(0, frame.getHeight());
  }
}
