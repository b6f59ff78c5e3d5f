package viewer;

import android.graphics.Bitmap;

import app.image.ImageFrame;

/**
 * A rendered page as PagedZoomView draws it. Each tile holds one reference on its frame from
 * construction until release(), so whoever makes a tile releases it once; a PageDocument takes its
 * own tile on the same frame.
 */
public class PageTile {
    ImageFrame frame;

    public PageTile(ImageFrame frame) {
        this.frame = frame;
        if (frame != null) {
            frame.acquire();
        }
    }

    /**
     * Drops this tile's reference; the frame recycles its bitmaps once no holder is left.
     */
    public void release() {
        if (frame != null) {
            frame.release();
            frame = null;
        }
    }

    /**
     * Pixel count of the render, compared by the reader with the page area it asked for.
     */
    public int getArea() {
        return frame != null ? frame.getPixelCount() : 0;
    }

    public boolean hasBitmap() {
        return getBitmap() != null;
    }

    /**
     * The frame to show now; an animated page advances with the clock.
     */
    public Bitmap getBitmap() {
        return frame != null ? frame.getCurrentBitmap() : null;
    }

    /**
     * Milliseconds until an animated page shows its next frame; 0 for a still page.
     */
    public int getFrameDelay() {
        return frame != null ? frame.getDuration() : 0;
    }
}
