package com.galdenor.cdisplay.reader;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The pager's scroller. A settle that follows a finger (drag, fling, fake drag) eases out from
 * the finger's speed, as ViewPager's does; a move the pager starts from rest (setAnimating(true)
 * before a programmatic page turn) eases in and out. The flag applies to the next scroll only.
 */
public class PageScroller extends Scroller {
    private final Curve curve;
    private boolean animating = false;

    private PageScroller(Context context, Curve curve) {
        super(context, curve);
        this.curve = curve;
    }

    public static PageScroller create(Context context) {
        return new PageScroller(context, new Curve());
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        curve.fromRest = animating;
        animating = false;
        super.startScroll(startX, startY, dx, dy, duration);
    }

    private static class Curve implements Interpolator {
        boolean fromRest = false;

        @Override
        public float getInterpolation(float t) {
            if (fromRest) {
                return (float) (Math.cos((t + 1) * Math.PI) / 2 + 0.5);
            }
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    }
}
