/*
 * Static pass-through to Canvas.saveLayerAlpha that returns the save count for a later
 * restoreToCount.
 */
package graphics;

import android.graphics.Canvas;

public abstract class CanvasHelper {

    public static int saveLayer(final Canvas canvas, final float left, final float top, final float right, final float bottom, final int paintAlpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, paintAlpha);
    }
}
