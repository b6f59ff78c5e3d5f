/*
 * Extends RecyclerView so layout requests can be held back while a nested suppression count is
 * above zero, then replayed as one request when the count drops back to zero. It also ignores
 * IndexOutOfBoundsException thrown during layout. After a width change it runs a registered
 * callback one second later, with at most one run pending.
 */
package com.galdenor.cdisplay.browser;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    private int callbackPending = 0;
    private int layoutSuppressDepth = 0;
    private int deferredLayoutRequested = 0;
    private Runnable sizeChangedCallback = null;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void suppressLayout() {
        layoutSuppressDepth++;
    }

    /**
     * Each suppressLayout call needs a matching resumeLayout, and any number of deferred requests
     * collapse into one requestLayout.
     */
    void resumeLayout() {
        if (--layoutSuppressDepth == 0 && deferredLayoutRequested > 0) {
            deferredLayoutRequested = 0;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        }
        catch(IndexOutOfBoundsException e) {
            // ignore
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldw > 0 skips the first sizing, and changes to height alone are ignored.
        if (sizeChangedCallback != null && oldw > 0 && oldw != w && callbackPending == 0) {
            postDelayed(() -> {
                if (sizeChangedCallback != null)
                    sizeChangedCallback.run();
                callbackPending = 0;
            }, 1000L);
            callbackPending = 1;
        }
    }

    @Override
    public void requestLayout() {
        if (layoutSuppressDepth == 0)
            super.requestLayout();
        else
            deferredLayoutRequested++;
    }

    public void setOnSizeChanged(Runnable r) {
        sizeChangedCallback = r;
    }

}
