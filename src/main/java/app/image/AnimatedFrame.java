/*
 * Holds an animation as parallel lists of bitmaps and per-frame durations, plus a sorted map from
 * each frame's start offset to its index. getCurrentBitmap uses that map to pick the frame for the
 * time elapsed since its first call. Frames are added in play order with addFrame, and callers
 * balance acquire with release. The release that brings the count to zero recycles every bitmap
 * and empties the lists.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AnimatedFrame extends ImageFrame {
  private long startTime = 0;
  private int currentIndex = 0;
  private int width = 0;
  private int height = 0;
  private int refCount = 0;
  /**
   * Maps a start offset in milliseconds to a frame index, so a floor lookup finds the frame
   * playing at any point in the loop.
   */
  private final NavigableMap timeline;
  private int totalDuration = 0;
  private final List bitmaps;
  private final List durations;

  public AnimatedFrame(int width, int height) {
    bitmaps = new ArrayList<Bitmap>();
    durations = new ArrayList<Integer>();
    timeline = new TreeMap<Integer, Integer>();
    this.width = width;
    this.height = height;
  }

  @Override
  public Bitmap getBitmap() {
    int count;

    count = bitmaps.size();
    if (count > 0)
      return (Bitmap)bitmaps.get(count - 1);
    return null;
  }

  @Override
  public int getPixelCount() {
    return width * height;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public int release() {
    synchronized (this) {
      if (--refCount == 0) {
        for (int i = 0; i < bitmaps.size(); i++) {
          Bitmap bitmap;

          bitmap = (Bitmap)bitmaps.get(i);
          if (bitmap != null)
            bitmap.recycle();
        }
        bitmaps.clear();
        durations.clear();
      }
    }
    return refCount;
  }

  public void addFrame(Bitmap bitmap, int d) {
    bitmaps.add(bitmap);
    durations.add(d);
    if (timeline != null) {
      // The key is the running total before this frame is counted: durations 100, 50 and 200 give
      // keys 0, 100 and 150 and a total of 350.
      timeline.put(totalDuration, bitmaps.size() - 1);
    }
    totalDuration += d;
  }

  @Override
  public void acquire() {
    synchronized (this) {
      ++refCount;
    }
  }

  @Override
  public Bitmap getCurrentBitmap() {
    if (timeline != null && totalDuration > 0) {
      // The first call starts the clock and shows frame 0.
      if (0 == startTime) {
        startTime = SystemClock.uptimeMillis();
        return (Bitmap)bitmaps.get(0);
      }
      else {
        // Wraps the elapsed time into one loop. With the keys above, 420 ms becomes 70, whose
        // floor key 0 selects frame 0, while 170 ms selects frame 2 through key 150.
        int elapsedTime = (int)((SystemClock.uptimeMillis() - startTime) % totalDuration);
        Integer frameIndex = (Integer)timeline.get(timeline.floorKey(elapsedTime));

        if (frameIndex != null) {
          // Stored so that getDuration reports the duration of the frame last shown.
          currentIndex = frameIndex;
          return (Bitmap)bitmaps.get(currentIndex);
        }
      }
    }
    return (Bitmap)bitmaps.get(0);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  @Override
  public Bitmap getPrimaryBitmap() {
    if (bitmaps.size() > 0)
      return (Bitmap)bitmaps.get(0);
    return null;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "W%dxH%d", width, height);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getDuration() {
    return (Integer)durations.get(currentIndex);
  }
}
