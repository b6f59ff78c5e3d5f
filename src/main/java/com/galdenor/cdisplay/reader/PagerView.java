/*
 * Shows adapter-supplied pages in a ViewGroup and moves between them by touch drags, programmatic
 * fake drags or animated scrolls, either horizontally (optionally right to left) or vertically.
 * Instantiated pages are tracked as ItemInfo entries in the items list, kept in position order.
 * populateItems creates and destroys pages around currentItem, calculatePageOffsets gives each
 * page an offset in page units, and the layout methods place each child at that offset times the
 * client size. The scroll position is mapped back to a page and a fraction by
 * infoForCurrentScrollX/Y and reported to a single PagerListener through dispatchScrollX/Y. When a
 * drag goes past the first or last page, draw() paints an edge image or label supplied by the
 * listener behind a dimming fade, and ending a fake drag reports which edge was armed.
 */
package com.galdenor.cdisplay.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityEventCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityRecordCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.galdenor.cdisplay.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.image.ImageFrame;

/**
 * Needs an adapter from setAdapter before it shows anything. A programmatic drag must run as
 * beginFakeDragHorizontal or beginFakeDragVertical, then any number of matching fakeDrag calls,
 * then endFakeDrag. Listener callbacks go to the one PagerListener set by setPageListener.
 */
public class PagerView extends ViewGroup {
   /**
    * Read by PagerLayoutParams to pick up layout_gravity from XML; index 0 of the resulting
    * TypedArray is this single attribute.
    */
   static final int[] gravityAttrs = new int[] { android.R.attr.layout_gravity };

   /**
    * Orders ItemInfo entries by ascending adapter position. dataSetChanged re-sorts items with it
    * after remapping positions, because populateItems, calculatePageOffsets and the scroll lookups
    * all walk items assuming that order.
    */
   private static final Comparator itemComparator = new Comparator() {
      public int compareItemPositions(ItemInfo itemL, ItemInfo itemR) {
         return itemL.position - itemR.position;
      }

      @Override
      public int compare(Object arg0, Object arg1) {
         return compareItemPositions((ItemInfo)arg0, (ItemInfo)arg1);
      }
   };

   /**
    * Animation duration for edges
    */
   private static final int FADE_INTERVAL = 150;
   /**
    * Declared as 25 dp but is scaled by density
    */
   private static final int DEFAULT_FLING_DISTANCE = 25;
   /**
    * Declared as 2 dp but is scaled by density
    */
   private static final int CLOSE_ENOUGH = 2;
   /**
    * Declared as 16 dp but is scaled by density
    */
   private static final int DEFAULT_EDGE_SIZE = 16;
   /**
    * activePointerId holds this whenever no pointer is tracked; resetTouch restores it at the end
    * of every gesture.
    */
   private static final int INVALID_POINTER = -1;
   /**
    * The pager is idle. In this state, the display is static.
    */
   public static final int SCROLL_STATE_IDLE = 0;
   /**
    * The pager is currently being dragged by the user.
    */
   public static final int SCROLL_STATE_DRAGGING = 1;
   /**
    * The pager is in the process of settling to a final position.
    */
   public static final int SCROLL_STATE_SETTLING = 2;
   /**
    * Values of pagingMode. PAGE_MODE_BOTH lets canDragHorizontally and canDragVertically both
    * accept a drag, so the axis is chosen per gesture.
    */
   private static final int PAGE_MODE_HORIZONTAL = 0;
   private static final int PAGE_MODE_VERTICAL = 1;
   private static final int PAGE_MODE_BOTH = 2;

   /**
    * Minimum release speed in px/s, 400 dp/s scaled in init, that determineTargetPage needs before
    * it treats a release as a fling.
    */
   private int minimumFlingVelocity;
   private VelocityTracker velocityTracker;
   /**
    * True while the pager follows a drag. switchToHorizontal and switchToVertical set it, endDrag
    * clears it, and onInterceptTouchEvent returns it to claim the gesture.
    */
   private boolean isDragging;
   private int closeEnoughDistance;
   PagerAdapter adapter;
   private float initialMotionY;
   /**
    * Adapter count last recorded by setAdapter or dataSetChanged. populateItems does nothing while
    * the live count differs, so pages are never built against positions that dataSetChanged has
    * not remapped yet.
    */
   private int expectedAdapterCount;
   private int maximumFlingVelocity;
   /**
    * True only around the populate() call in onMeasure. addView and removeView then use the
    * in-layout variants, so pages created or destroyed during measuring do not request another
    * layout pass.
    */
   private boolean populating;
   /**
    * Wall-clock start of a fake drag. It is the down time of the synthetic move events and the
    * base of the fallback velocity in endFakeDrag.
    */
   private long fakeDragBeginTime;
   private int pagingMode;
   private boolean scrollingCacheEnabled;
   private float lastMotionX;
   private int defaultEdgeSize;
   /**
    * During a fake drag, set when the last move ran past the scroll bounds. determineTargetPage
    * then keeps the current page instead of flinging or rounding.
    */
   private boolean isUnableToDrag;
   /**
    * While true, populateItems returns early, so the set of pages stays fixed while a released
    * drag settles. It is set on release and cleared when the scroll completes or is caught by a
    * new touch.
    */
   private boolean scrollInProgress;
   /**
    * dispatchOnPageScrolled sets it; dispatchScrollX/Y clear it before the call and throw if it is
    * still false afterwards, which catches an override that does not call through.
    */
   private boolean onPageScrolledCalled;
   /**
    * True once computeScroll has run for the current animation. smoothScrollTo then restarts a
    * replaced animation from the scroller's current x rather than its start x.
    */
   private boolean computingScroll;
   private List onPageChangeListeners;
   private int flingDistance;
   private float initialMotionX;
   private float lastMotionY;
   private int touchSlop;
   private PageScroller scroller;
   /**
    * Set when the gesture belongs to a scrollable descendant or moves off the paging axis. Later
    * moves of that gesture are not intercepted until the next ACTION_DOWN clears it.
    */
   private boolean gestureIgnored;
   private PagerListener pageListener;
   /**
    * Adapter position of the selected page. populateItems updates it even when it returns early,
    * so it can be ahead of the populated pages.
    */
   public int currentItem;
   private int edgeSize;
   private boolean fakeDragging;
   private PagerDataSetObserver dataSetObserver;
   /**
    * Maximum scrolling time in milliseconds
    */
   private int maxSettleDuration = 500;
   /**
    * One ItemInfo per instantiated page, in ascending position order. Positions may have gaps,
    * which the scroll lookups and calculatePageOffsets fill using adapter.getPageWidth.
    */
   public final ArrayList items = new ArrayList();
   /**
    * Reused by infoForCurrentScrollX/Y to stand for a page missing from items. Those methods can
    * return this shared object, so its fields are only valid until the next lookup.
    */
   private final ItemInfo tempItem = new ItemInfo();
   private final Rect tempRect = new Rect();
   /**
    * When true, horizontal pages are laid out at negative x and scroll x runs from 0 toward
    * negative values as the position grows.
    */
   private boolean rightToLeft = false;
   /**
    * Scroll limits in page units. calculatePageOffsets sets firstOffset only when the current item
    * is position 0 and lastOffset only when it is the last position; otherwise they stay at
    * ±Float.MAX_VALUE, meaning no end is known.
    */
   private float firstOffset = -Float.MAX_VALUE;
   private float lastOffset = Float.MAX_VALUE;
   private int offscreenPageLimit = 1;
   /**
    * Axis of the current layout. horizontalPaging holds the axis chosen by setPagingMode, and
    * setCurrentItemWithSmooth switches back to it when a drag has left the pager on the other
    * axis.
    */
   private boolean horizontal = true;
   private boolean horizontalPaging = true;
   /**
    * While true, touch handling is off and only abortHorizontalScroll and abortVerticalScroll can
    * stop a running animation.
    */
   private boolean isControlled = false;
   private int activePointerId = INVALID_POINTER;
   /**
    * True until the first layout after attach or setAdapter. While set, setCurrentItemImpl only
    * records the item and requests layout, and layout then jumps straight to it.
    */
   private boolean firstLayout = true;
   /**
    * Runs when a settle finishes: back to idle, report the selected page, then rebuild pages
    * around it. completeScroll posts it to the next animation frame when called from computeScroll
    * and runs it inline otherwise.
    */
   private final Runnable endScrollRunnable = new Runnable() {
      @Override
      public void run() {
         setScrollState(SCROLL_STATE_IDLE);
         dispatchPageSelectedFor(PagerView.this, currentItem);
         populate();
      }
   };

   private int scrollState = SCROLL_STATE_IDLE;
   /**
    * Drawing state for edge effects, created lazily in draw() and sized from display metrics
    * there.
    */
   private TextPaint textPaint = null;
   private int textLayoutWidth = 0;
   /**
    * Gap kept between the last page edge and the edge image or label, 90 dp once draw() has sized
    * it.
    */
   private float edgeOffset = 0;
   private float outlinePadding = 0;
   private float shadowRadius = 0;
   /**
    * Start time of the running overlay fade, or -1 when no fade is running.
    */
   private long animationStartTime = -1;
   /**
    * Current alpha of the black overlay, from 0 to 0x80.
    */
   private int shadowAlpha = 0;
   /**
    * 0: no edge, 1: start edge pulled far enough to be released, 2: same for the end edge
    */
   private int edgeState = 0;
   /**
    * Label layout cached by createEdgeTextLayout and rebuilt only when the label text changes.
    */
   private StaticLayout textLayout = null;
   /**
    * Destination size of the edge image, with its origin kept at 0,0; edgeSrcRect is the part of
    * the bitmap drawn into it. updateEdgeBounds fills both.
    */
   private RectF edgeRect = null;
   private Rect edgeSrcRect = null;

   /**
    * Only a Context constructor exists, so the view is built from code; init prepares the
    * scroller, thresholds, accessibility and inset handling.
    */
   public PagerView(Context context) {
      super(context);
      init();
   }

   /**
    * Gives each populated page an offset in page units. A first pass walks from the old current
    * page toward the new one, continuing offsets from the old page. A second pass then overwrites
    * every offset with a running sum starting at position 0, cast to int after each page. With all
    * page widths 1.0, position p ends with offset p, while a width of 0.5 leaves the sum unchanged
    * after the cast. firstOffset and lastOffset come from the current page last.
    */
   private void calculatePageOffsets(ItemInfo curItem, int curIndex, ItemInfo oldCurInfo) {
      final int N = adapter.getCount();
      // Fix up offsets for later layout.
      if (oldCurInfo != null) {
         final int oldCurPosition = oldCurInfo.position;
         // Base offsets off of oldCurInfo.
         if (oldCurPosition < curItem.position) {
            int itemIndex = 0;
            ItemInfo ii = null;
            // Moving forward: the next page starts where the old current page ends.
            float offset = oldCurInfo.offset + oldCurInfo.widthFactor;
            for (int pos = oldCurPosition + 1; pos <= curItem.position && itemIndex < items.size(); pos++) {
               ii = (ItemInfo)items.get(itemIndex);
               // Advance to the first populated entry at or after pos; the index never goes past
               // the last entry.
               while (pos > ii.position && itemIndex < items.size() - 1) {
                  itemIndex++;
                  ii = (ItemInfo)items.get(itemIndex);
               }
               // Positions without an ItemInfo still take up space, so their adapter widths are
               // added and skipped before the entry gets its offset.
               while (pos < ii.position) {
                  // We don't have an item populated for this, ask the adapter for
                  // an offset.
                  offset += adapter.getPageWidth(pos);
                  pos++;
               }
               ii.offset = offset;
               offset += ii.widthFactor;
            }
         } else if (oldCurPosition > curItem.position) {
            // Moving backward mirrors the forward walk, starting from the last entry and the old
            // current page's own offset.
            int itemIndex = items.size() - 1;
            ItemInfo ii = null;
            float offset = oldCurInfo.offset;
            for (int pos = oldCurPosition - 1; pos >= curItem.position && itemIndex >= 0; pos--) {
               ii = (ItemInfo)items.get(itemIndex);
               while (pos < ii.position && itemIndex > 0) {
                  itemIndex--;
                  ii = (ItemInfo)items.get(itemIndex);
               }
               while (pos > ii.position) {
                  // We don't have an item populated for this, ask the adapter for
                  // an offset.
                  offset -= adapter.getPageWidth(pos);
                  pos--;
               }
               // The width is subtracted before assigning, because offset is the leading edge of
               // the page that ends where the following one starts.
               offset -= ii.widthFactor;
               ii.offset = offset;
            }
         }
      }
      // Base all offsets off of the first item, counting in whole pixels of page factors.
      final int itemCount = items.size();
      // Second pass. Entries at positions 2 and 3 with width 1.0 get offsets 2 and 3, because the
      // inner loop first adds getPageWidth(0) and getPageWidth(1) for the missing positions.
      int offset = 0;

      int index = 0;
      int position = 0;
      while (index < itemCount) {
         ItemInfo ii = (ItemInfo)items.get(index);
         // We don't have an item populated for this, ask the adapter for
         // an offset.
         while (position < ii.position) {
            offset = (int)(offset + adapter.getPageWidth(position));
            position++;
         }

         ii.offset = offset;
         offset = (int)(ii.offset + ii.widthFactor);
         index++;
         position++;
      }

      // The start limit is known only when position 0 is current; otherwise -Float.MAX_VALUE
      // leaves the bound to the first populated page in the drag code.
      firstOffset = curItem.position == 0 ? curItem.offset : -Float.MAX_VALUE;

      // For the last page, the limit is the scroll offset at which its trailing edge meets the
      // view edge. With width 1.0 it equals its offset: N = 5 and offset 4 gives 4.
      lastOffset = curItem.position == N - 1 ? curItem.offset + curItem.widthFactor - 1 : Float.MAX_VALUE;
   }

   /**
    * Fades a black overlay toward 0x80 when hidden is true (an edge is armed) and toward 0
    * otherwise. Each draw advances one step and invalidates to get the next frame, until
    * FADE_INTERVAL has passed.
    */
   private void drawOverlayFade(Canvas canvas, boolean hidden) {
      final int toAlpha = hidden ? 0x80 : 0;
      if (shadowAlpha != toAlpha) {
         // First frame of a new fade: start from the opposite end and record the start time.
         if (animationStartTime == -1) {
            shadowAlpha = 0x80 - toAlpha;
            animationStartTime = AnimationUtils.currentAnimationTimeMillis();
            invalidate();
         } else {
            long now = AnimationUtils.currentAnimationTimeMillis();
            long dt = now - animationStartTime;
            // Past the interval: snap to the target and stop timing.
            if (dt > FADE_INTERVAL) {
               shadowAlpha = toAlpha;
               animationStartTime = -1;
            } else {
               // Calculate alpha
               int alphaDelta = Math.round(0x80L * dt / (float)FADE_INTERVAL);
               if (!hidden)
                  alphaDelta = 0x80 - alphaDelta;

               if (shadowAlpha != alphaDelta) {
                  shadowAlpha = alphaDelta;
                  if (alphaDelta == toAlpha) {
                     animationStartTime = -1;
                  }
                  invalidate();
               }
            }
         }
      }
      // Painted over the pages, because draw() calls super.draw first.
      if (shadowAlpha > 0) {
         final int c = Color.argb(shadowAlpha, 0, 0, 0);
         canvas.drawColor(c);
      }
   }

   private void dispatchEdgeBounds(RectF r) {
      if (pageListener != null)
         pageListener.onEdgeBoundsChanged(r);
   }

   /**
    * Subclasses may override this hook but must call through; dispatchScrollX/Y throw if
    * onPageScrolledCalled is not set afterwards.
    */
   protected void dispatchOnPageScrolled(int position, float offset, int offsetPixels, boolean moveLT) {
      notifyPageScrolled(position, offset, offsetPixels, moveLT);
      onPageScrolledCalled = true;
   }

   private void dispatchPageChangeStarted(int position) {
      if (pageListener != null)
         pageListener.onPageChangeStarted(position);
   }

   /**
    * Static bridge used by endScrollRunnable.
    */
   static void dispatchPageSelectedFor(PagerView instance, int position) {
      instance.dispatchPageSelected(position);
   }

   private void dispatchScrollStateChanged(int state) {
      if (pageListener != null)
         pageListener.onPageScrollStateChanged(state);
   }

   /**
    * Edge codes follow draw(): 1 image on the left or leading side, 2 on the right, 3 at the top,
    * 4 at the bottom; any other code draws nothing. The shadow offset points away from the side
    * the image slides in from. A padded rounded rectangle in textPaint's colour is drawn as a
    * frame, then the bitmap is drawn from edgeSrcRect into edgeRect. Note the argument order: top
    * before left.
    */
   private void drawEdgeImage(Canvas canvas, ImageFrame img, float top, float left, int edge) {
      float shadow = shadowRadius / 2;
      float dx, dy;
      // Cast the shadow away from the side the image slides in from
      switch (edge) {
      case 1:
         dx = shadow;
         dy = shadow;
         break;

      case 2:
         dx = -shadow;
         dy = shadow;
         break;

      case 3:
         dx = 0;
         dy = shadow;
         break;

      case 4:
         dx = 0;
         dy = -shadow;
         break;

      default:
         return;
      }
      // The shadow is set on the shared textPaint, so the frame and the later label text both use
      // this paint's colour.
      textPaint.setShadowLayer(shadowRadius, dx, dy, Color.argb(128, 0, 0, 0));
      canvas.save();
      canvas.translate(left, top);
      float pad = outlinePadding;
      canvas.drawRoundRect(-pad, -pad, edgeRect.right + pad, edgeRect.bottom + pad, pad, pad, textPaint);
      // Cleared before the bitmap so only the frame casts the shadow.
      textPaint.clearShadowLayer();
      canvas.drawBitmap(img.getPrimaryBitmap(), edgeSrcRect, edgeRect, textPaint);
      canvas.restore();
   }

   /**
    * Draws the label with a black glow centred on the glyphs, with its top-left corner at (left,
    * top).
    */
   private void drawEdgeText(Canvas canvas, StaticLayout layout, float top, float left) {
      textPaint.setShadowLayer(shadowRadius, 0, 0, Color.BLACK);
      textPaint.setStyle(Paint.Style.FILL);
      canvas.save();
      canvas.translate(left, top);
      layout.draw(canvas);
      canvas.restore();
   }

   private void dispatchPageSelected(int position) {
      if (pageListener != null) pageListener.onPageSelected(position);
   }

   /**
    * Converts a scroll x into a page and fraction for the listener. With width 1000, x 1500 and a
    * page at offset 1 with width 1, pageOffset is 0.5 and offsetPixels 500; in right-to-left mode
    * x −1500 gives the same through Math.abs. The last flag is true only when x lies on the side
    * of 0 away from the laid-out pages: negative left to right, zero or positive right to left. It
    * returns false when no page could be reported, and computeScroll then aborts its animation.
    */
   private boolean dispatchScrollX(int x) {
      // With no pages and a layout already done, the listener still gets one callback for page 0
      // so it can reset; before the first layout nothing is reported.
      if (items.size() == 0) {
         if (firstLayout) {
            return false;
         }
         onPageScrolledCalled = false;
         dispatchOnPageScrolled(0, 0, 0, false);
         if (!onPageScrolledCalled) {
            throw new IllegalStateException("047d462d-dfaa-4b16-92ea-e3b70c7e6f49");
         }
         return false;
      }
      final ItemInfo ii = infoForCurrentScrollX();
      final int width = getClientWidth();
      if (width <= 0 || ii == null || ii.widthFactor <= 0)
         return false;
      final int currentPage = ii.position;
      final float pageOffset = (Math.abs(x / (float)width) - ii.offset) / ii.widthFactor;
      final int offsetPixels = (int)(width * pageOffset);

      onPageScrolledCalled = false;
      dispatchOnPageScrolled(currentPage, pageOffset, offsetPixels, x < 0 != rightToLeft);
      if (!onPageScrolledCalled) {
         throw new IllegalStateException("1872161c-fefb-4f78-af47-c19f61536db4");
      }
      return true;
   }

   /**
    * Vertical version of dispatchScrollX without mirroring: y / height gives the page fraction,
    * and the last flag is true only for negative y, above the first page.
    */
   private boolean dispatchScrollY(int y) {
      if (items.size() == 0) {
         if (firstLayout) {
            return false;
         }
         onPageScrolledCalled = false;
         dispatchOnPageScrolled(0, 0, 0, false);
         if (!onPageScrolledCalled) {
            throw new IllegalStateException("f9f1beba-c773-430a-bb0f-4ca7d81b6675");
         }
         return false;
      }
      final ItemInfo ii = infoForCurrentScrollY();
      final int height = getClientHeight();
      if (height <= 0 || ii == null || ii.widthFactor <= 0)
         return false;
      final int currentPage = ii.position;
      final float pageOffset = (y / (float)height - ii.offset) / ii.widthFactor;
      final int offsetPixels = (int)(height * pageOffset);
      onPageScrolledCalled = false;
      dispatchOnPageScrolled(currentPage, pageOffset, offsetPixels, y < 0);
      if (!onPageScrolledCalled) {
         throw new IllegalStateException("a647d441-41e2-479a-ad73-fd896edfc574");
      }
      return true;
   }

   private void releaseEndEdge() {
      if (pageListener != null)
         pageListener.onEndEdgeReleased();
   }

   /**
    * Clears all drag flags and recycles the velocity tracker; the next gesture obtains a fresh
    * one.
    */
   private void endDrag() {
      isDragging = false;
      isUnableToDrag = false;
      gestureIgnored = false;
      if (velocityTracker != null) {
         velocityTracker.recycle();
         velocityTracker = null;
      }
   }

   private ImageFrame getEdgeImage(boolean atEnd) {
      return pageListener != null ? pageListener.provideEdgeImage(atEnd) : null;
   }

   private void releaseStartEdge() {
      if (pageListener != null)
         pageListener.onStartEdgeReleased();
   }

   /**
    * Scrolls by the finger's movement since the last event, clamped to the scrollable range. When
    * an end page is current, the bounds come from firstOffset or lastOffset; otherwise they are
    * the offsets of the outermost populated pages, so a drag never runs past pages that exist. In
    * right-to-left mode the bounds are negated and swapped. It always returns false, so callers
    * never post an extra invalidate.
    */
   private boolean performDragHorizontal(float x) {
      float deltaX = lastMotionX - x;
      lastMotionX = x;
      float oldScrollX = getScrollX();
      float scrollX = oldScrollX + deltaX;
      final float width = getClientWidth();

      // With no known end, firstOffset of -Float.MAX_VALUE times width gives an effectively
      // unlimited bound.
      float leftBound = width * firstOffset;
      float rightBound = width * lastOffset;
      final ItemInfo firstItem = (ItemInfo)items.get(0);
      final ItemInfo lastItem = (ItemInfo)items.get(items.size() - 1);
      if (firstItem.position != 0) {
         leftBound = firstItem.offset * width;
      }
      if (lastItem.position != adapter.getCount() - 1) {
         rightBound = lastItem.offset * width;
      }

      if (rightToLeft) {
         final float bound = leftBound;
         leftBound = -rightBound;
         rightBound = -bound;
      }

      if (scrollX < leftBound) {
         scrollX = leftBound;
      } else if (scrollX > rightBound) {
         scrollX = rightBound;
      }

      // Carries the fraction lost by the int cast into lastMotionX, so slow drags still add up.
      // For example, a scroll of 100.6 is applied as 100 and the 0.6 joins the next delta.
      lastMotionX += scrollX - (int)scrollX;
      scrollTo((int)scrollX, getScrollY());
      dispatchScrollX((int)scrollX);
      return false;
   }

   /**
    * Vertical counterpart of performDragHorizontal with no right-to-left mirroring; also always
    * returns false.
    */
   private boolean performDragVertical(float y) {
      float height;
      float scrollY;
      float deltaY = lastMotionY - y;
      lastMotionY = y;
      float oldScrollY = getScrollY();
      scrollY = oldScrollY + deltaY;
      height = getClientHeight();

      float topBound = height * firstOffset;
      float bottomBound = height * lastOffset;
      final ItemInfo firstItem = (ItemInfo)items.get(0);
      final ItemInfo lastItem = (ItemInfo)items.get(items.size() - 1);
      if (firstItem.position != 0) {
         topBound = firstItem.offset * height;
      }
      if (lastItem.position != adapter.getCount() - 1) {
         bottomBound = lastItem.offset * height;
      }

      // Do not allow dragging out of bounds
      if (scrollY < topBound) {
         scrollY = topBound;
      } else if (scrollY > bottomBound) {
         scrollY = bottomBound;
      }

      lastMotionY += scrollY - (int)scrollY;
      scrollTo(getScrollX(), (int)scrollY);
      dispatchScrollY((int)scrollY);
      return false;
   }

   private boolean canDragHorizontally() {
      return pagingMode == PAGE_MODE_BOTH || pagingMode == PAGE_MODE_HORIZONTAL;
   }

   private boolean canDragVertically() {
      return pagingMode == PAGE_MODE_BOTH || pagingMode == PAGE_MODE_VERTICAL;
   }

   /**
    * If the last draw armed an edge, tells the listener it was released, then clears the state and
    * removes the overlay at once instead of fading it. Called when a fake drag ends.
    */
   private void resetEdgeState() {
      switch (edgeState) {
      case 1:
         releaseStartEdge();
         break;

      case 2:
         releaseEndEdge();
         break;
      }
      edgeState = 0;
      animationStartTime = -1;
      shadowAlpha = 0;
   }

   /**
    * Reuses the cached layout when the text is unchanged. The layout is textLayoutWidth wide and
    * centred, so a long label wraps onto several lines.
    */
   private StaticLayout createEdgeTextLayout(String text) {
      if (textLayout == null || !textLayout.getText().equals(text)) {
         textLayout = new StaticLayout(text, textPaint, textLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
      }
      return textLayout;
   }

   /**
    * Chooses the page to settle on after a release; currentPage is the page at the leading edge of
    * the view. A fling (long enough and fast enough) goes to the next page when moving forward and
    * otherwise stays on currentPage, which already is the previous page when dragging back. The
    * velocity sign is reversed for horizontal right-to-left. Without a fling, the fraction is
    * rounded toward the current item. With currentItem 3, dragging forward to offset 0.65 gives 3
    * + (int)1.05 = 4, and 0.5 stays at 3. Dragging back, from page 2 at offset 0.3 gives 2 +
    * (int)0.9 = 2, while 0.5 gives 3. The result is clamped to populated pages.
    */
   private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
      int targetPage;
      if (isUnableToDrag) {
         targetPage = currentPage;
      } else {
         if (Math.abs(deltaX) > flingDistance && Math.abs(velocity) > minimumFlingVelocity) {
            if (rightToLeft && horizontal) {
               if (velocity >= 0) {
                  targetPage = currentPage + 1;
               } else {
                  targetPage = currentPage;
               }
            } else {
               if (velocity <= 0) {
                  targetPage = currentPage + 1;
               } else {
                  targetPage = currentPage;
               }
            }
         } else {
            // 0.4 when moving forward and 0.6 when moving back, so either way more than 60% of the
            // new page must be visible.
            float truncator = currentPage >= currentItem ? 0.4f : 0.6f;
            targetPage = currentPage + (int)(pageOffset + truncator);
         }

         if (items.size() > 0) {
            final ItemInfo firstItem = (ItemInfo)items.get(0);
            final ItemInfo lastItem = (ItemInfo)items.get(items.size() - 1);
            // Only let the user target pages we have items for
            targetPage = Math.max(firstItem.position, Math.min(targetPage, lastItem.position));
         }
      }

      return targetPage;
   }

   /**
    * A swipe that starts within edgeSize of the left edge moving right, or of the right edge
    * moving left. onInterceptTouchEvent lets such swipes bypass the check for scrollable
    * descendants.
    */
   private boolean isEdgeSwipe(float x, float dx) {
      return (x < edgeSize && dx > 0) || (x > getWidth() - edgeSize && dx < 0);
   }

   private void requestParentDisallowIntercept(boolean disallowIntercept) {
      final ViewParent parent = this.getParent();
      if (parent != null) {
         parent.requestDisallowInterceptTouchEvent(disallowIntercept);
      }
   }

   /**
    * Marks a drag as started. If the axis changes, it lays the children out horizontally and moves
    * the scroll to currentItem × width, negated right to left; for example, item 3 at width 1080
    * gives 3240 or −3240. This assumes unit page widths. Callers that only want the axis change
    * save and restore isDragging around it.
    */
   private void switchToHorizontal() {
      isDragging = true;
      isUnableToDrag = false;
      if (!horizontal) {
         horizontal = true;
         layoutHorizontal(false, 0, 0, getWidth(), getHeight());
         setScrollX((rightToLeft ? -currentItem : currentItem) * getClientWidth());
         setScrollY(0);
      }
   }

   /**
    * Vertical counterpart: lays out vertically and scrolls to currentItem × height with x reset to
    * 0.
    */
   private void switchToVertical() {
      isDragging = true;
      isUnableToDrag = false;
      if (horizontal) {
         horizontal = false;
         layoutVertical(false, 0, 0, getWidth(), getHeight());
         setScrollX(0);
         setScrollY(currentItem * getClientHeight());
      }
   }

   /**
    * Always returns false, so touch handlers can assign it to needsInvalidate.
    */
   private boolean resetTouch() {
      activePointerId = INVALID_POINTER;
      endDrag();
      return false;
   }

   /**
    * Scrolls vertically to show a particular page.
    *
    * @param position Position to display.
    * @param smooth True for smooth scrolling; otherwise, you instantly jump.
    * @param velocity Speed.
    * @param dispatchEvent Whether or not to dispatch events.
    */
   private void smoothScrollToItemVertical(int position, boolean smooth, int velocity, boolean dispatchEvent) {
      // The target y is the page's offset clamped to [firstOffset, lastOffset] times the client
      // height, or 0 if the page is not populated; for example, height 2000 and offset 3 give
      // 6000. A jump first finishes any pending settle, then moves and reports the scroll at once.
      int destY = 0;
      ItemInfo curInfo = infoForPosition(position);
      if (curInfo != null) {
         final int height = getClientHeight();
         destY = (int)(height * Math.max(firstOffset, Math.min(curInfo.offset, lastOffset)));
      }
      if (smooth) {
         smoothScrollTo(0, destY, velocity);
         if (dispatchEvent) {
            dispatchPageChangeStarted(position);
         }
      } else {
         if (dispatchEvent) {
            dispatchPageChangeStarted(position);
         }
         completeScrollVertical(false);
         scrollTo(0, destY);
         dispatchScrollY(destY);
      }
   }

   /**
    * Same as the vertical version, but the target x is negated in right-to-left mode; the jump
    * path leaves y at 0.
    */
   private void smoothScrollToItemHorizontal(int position, boolean smooth, int velocity, boolean dispatchEvent) {
      int destX = 0;
      ItemInfo curInfo = infoForPosition(position);
      if (curInfo != null) {
         final int width = getClientWidth();
         if (rightToLeft) {
            destX = (int)(width * -Math.max(firstOffset, Math.min(curInfo.offset, lastOffset)));
         } else {
            destX = (int)(width * Math.max(firstOffset, Math.min(curInfo.offset, lastOffset)));
         }
      }
      if (smooth) {
         smoothScrollTo(destX, 0, velocity);
         if (dispatchEvent) {
            dispatchPageChangeStarted(position);
         }
      } else {
         if (dispatchEvent) {
            dispatchPageChangeStarted(position);
         }
         completeScrollHorizontal(false);
         scrollTo(destX, 0);
         dispatchScrollX(destX);
      }
   }

   private String getEdgeLabel() {
      return pageListener != null ? pageListener.provideEdgeLabel() : null;
   }

   private void notifyPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean leftToRight) {
      if (pageListener != null)
         pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels, leftToRight);
   }

   /**
    * If the lifted pointer was the active one, the other of the first two pointers takes over and
    * the motion baseline moves to it, so the next delta does not jump. Velocity samples are
    * cleared because they belong to the old pointer.
    */
   private void onSecondaryPointerUp(MotionEvent ev) {
      final int pointerIndex = MotionEventCompat.getActionIndex(ev);
      final int pointerId = ev.getPointerId(pointerIndex);
      if (pointerId == activePointerId) {
         // This was our active pointer going up. Choose a new
         // active pointer and adjust accordingly.
         final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
         lastMotionX = ev.getX(newPointerIndex);
         lastMotionY = ev.getY(newPointerIndex);
         activePointerId = ev.getPointerId(newPointerIndex);
         if (velocityTracker != null) {
            velocityTracker.clear();
         }
      }
   }

   /**
    * Ends a horizontal settle. If the scroller is still running it is aborted and the view is put
    * at the scroller's current position, reported only if x changed. Any needsRefresh flags, set
    * by long jumps, are then consumed. When settling or refreshing, endScrollRunnable runs: posted
    * when postEvents is true (from computeScroll), inline otherwise.
    */
   private void completeScrollHorizontal(boolean postEvents) {
      boolean needPopulate = scrollState == SCROLL_STATE_SETTLING;
      if (needPopulate) {
         setScrollingCacheEnabled(false);
         if (!scroller.isFinished()) {
            scroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            if (oldX != x || oldY != y) {
               scrollTo(x, y);
               if (x != oldX) {
                  dispatchScrollX(x);
               }
            }
         }
      }
      // Must be cleared before endScrollRunnable's populate, which returns early while it is set.
      scrollInProgress = false;
      for (int i = 0; i < items.size(); i++) {
         final ItemInfo ii = (ItemInfo)items.get(i);
         if (ii.needsRefresh) {
            ii.needsRefresh = false;
            needPopulate = true;
         }
      }
      if (needPopulate) {
         if (postEvents) {
            ViewCompat.postOnAnimation(this, endScrollRunnable);
         } else {
            endScrollRunnable.run();
         }
      }
   }

   /**
    * Vertical counterpart of completeScrollHorizontal; it reports the scroll only when y changed.
    */
   private void completeScrollVertical(boolean postEvents) {
      boolean needPopulate = scrollState == SCROLL_STATE_SETTLING;
      if (needPopulate) {
         setScrollingCacheEnabled(false);
         if (!scroller.isFinished()) {
            scroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            if (oldX != x || oldY != y) {
               scrollTo(x, y);
               if (y != oldY) {
                  dispatchScrollY(y);
               }
            }
         }
      }
      scrollInProgress = false;
      for (int i = 0; i < items.size(); i++) {
         final ItemInfo ii = (ItemInfo)items.get(i);
         if (ii.needsRefresh) {
            ii.needsRefresh = false;
            needPopulate = true;
         }
      }
      if (needPopulate) {
         if (postEvents) {
            ViewCompat.postOnAnimation(this, endScrollRunnable);
         } else {
            endScrollRunnable.run();
         }
      }
   }

   private void setScrollingCacheEnabled(boolean enabled) {
      if (scrollingCacheEnabled != enabled) {
         scrollingCacheEnabled = enabled;
      }
   }

   /**
    * Based on measured size, so it is 0 before the first measure; the callers treat a size of 0 or
    * less as no page.
    */
   private int getClientHeight() {
      return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
   }

   private int getClientWidth() {
      return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
   }

   /**
    * Returns the information about the currently visible item, from the point of view of vertical scrolling. If no such item can be
    * found, returns null.
    */
   private ItemInfo infoForCurrentScrollY() {
      // Walks items in position order. A gap is filled by the shared tempItem placed right after
      // the previous page, and i-- revisits the real entry next. It returns the first page whose
      // [offset, offset + width) holds the scroll offset. A scroll before the first entry picks
      // the first, past the last picks the last, and between entries picks the earlier one. With
      // pages 2, 3 and 4 at unit offsets and a scroll of 3.4 pages, page 2 fails the upper test
      // and page 3 is returned. It returns null only when items is empty.
      final int height = getClientHeight();
      final float scrollOffset = height > 0 ? (float)getScrollY() / height : 0;
      int lastPos = -1;
      float lastOffset = 0.f;
      float lastWidth = 0.f;
      boolean first = true;
      ItemInfo lastItem = null;
      for (int i = 0; i < items.size(); i++) {
         ItemInfo ii = (ItemInfo)items.get(i);
         float offset;
         if (!first && ii.position != lastPos + 1) {
            // Create a synthetic item for a missing page.
            ii = tempItem;
            ii.offset = lastOffset + lastWidth;
            ii.position = lastPos + 1;
            ii.widthFactor = adapter.getPageWidth(ii.position);
            i--;
         }
         offset = ii.offset;
         final float topBound = offset;
         final float bottomBound = offset + ii.widthFactor;
         if (first || scrollOffset >= topBound) {
            if (scrollOffset < bottomBound || i == items.size() - 1) {
               return ii;
            }
         } else {
            return lastItem;
         }
         first = false;
         lastPos = ii.position;
         lastOffset = offset;
         lastWidth = ii.widthFactor;
         lastItem = ii;
      }
      return lastItem;
   }

   /**
    * Returns the information about the currently visible item, from the point of view of horizontal scrolling. If no such item can be
    * found, returns null.
    */
   private ItemInfo infoForCurrentScrollX() {
      // Same walk as infoForCurrentScrollY along x. In right-to-left mode the scroll fraction is
      // negated so it is compared against the positive page offsets.
      int width = getClientWidth();
      float scrollOffset;
      if (rightToLeft) {
         scrollOffset = width > 0 ? -((float)getScrollX() / width) : 0;
      } else {
         scrollOffset = width > 0 ? (float)getScrollX() / width : 0;
      }
      int lastPos = -1;
      float lastOffset = 0.f;
      float lastWidth = 0.f;
      boolean first = true;
      ItemInfo lastItem = null;
      for (int i = 0; i < items.size(); i++) {
         ItemInfo ii = (ItemInfo)items.get(i);
         float offset;
         if (!first && ii.position != lastPos + 1) {
            // Create a synthetic item for a missing page.
            ii = tempItem;
            ii.offset = lastOffset + lastWidth;
            ii.position = lastPos + 1;
            ii.widthFactor = adapter.getPageWidth(ii.position);
            i--;
         }
         offset = ii.offset;
         float leftBound = offset;

         float rightBound = offset + ii.widthFactor;
         if (first || scrollOffset >= leftBound) {
            if (scrollOffset < rightBound || i == items.size() - 1) {
               return ii;
            }
         } else {
            return lastItem;
         }
         first = false;
         lastPos = ii.position;
         lastOffset = offset;
         lastWidth = ii.widthFactor;
         lastItem = ii;
      }
      return lastItem;
   }

   /**
    * Representation of the visible page in the adapter
    */
   public static class ItemInfo {
      /**
       * offset is in page units from position 0. widthFactor is adapter.getPageWidth along the
       * current axis. object is the key returned by instantiateItem. While needsRefresh is set,
       * populateItems will not destroy the page.
       */
      public float offset;
      float widthFactor;
      public Object object;
      public int position;
      boolean needsRefresh;
   }

   /**
    * Children always fill the parent. populateItems fills childIndex, position and widthFactor,
    * where a widthFactor of 0 means not yet known. needsLayout marks a child added during populate
    * so the layout methods measure it themselves.
    */
   public static class PagerLayoutParams extends ViewGroup.LayoutParams {
      int childIndex;
      int position;
      boolean needsLayout;
      float widthFactor = 0.0f;
      int gravity;

      PagerLayoutParams() {
         super(MATCH_PARENT, MATCH_PARENT);
      }

      PagerLayoutParams(Context context, AttributeSet attrs) {
         super(context, attrs);
         final TypedArray a = context.obtainStyledAttributes(attrs, gravityAttrs);
         // Gravity defaults to TOP when the attribute is absent.
         gravity = a.getInteger(0, Gravity.TOP);
         a.recycle();
      }
   }

   /**
    * Saved state holding currentItem and whatever the adapter returns from saveState. The class
    * loader read back is kept so adapter.restoreState can unparcel with it.
    */
   public static class PagerSavedState extends BaseSavedState {
      public static final Parcelable.Creator<PagerSavedState> CREATOR =
         ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<PagerSavedState>() {
            @Override
            public PagerSavedState createFromParcel(Parcel in, ClassLoader loader) { return new PagerSavedState(in, loader); }

            @Override
            public PagerSavedState[] newArray(int size) { return new PagerSavedState[size]; }
         });
      int position;
      Parcelable adapterState;
      ClassLoader loader;

      PagerSavedState(Parcelable superState) { super(superState); }

      @Override
      public String toString() {
         return "FragmentPager.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " position=" + position + "}";
      }

      @Override
      public void writeToParcel(Parcel out, int flags) {
         super.writeToParcel(out, flags);
         // The write order, int then parcelable, must match the read order in the Parcel
         // constructor.
         out.writeInt(position);
         out.writeParcelable(adapterState, flags);
      }

      PagerSavedState(Parcel in, ClassLoader loader) {
         super(in);
         if (loader == null) {
            // Falls back to this class's loader when the creator passes none.
            loader = getClass().getClassLoader();
         }
         position = in.readInt();
         adapterState = in.readParcelable(loader);
         this.loader = loader;
      }
   }

   /**
    * Stores the mode. For the horizontal or vertical mode it switches the layout axis at once,
    * restoring isDragging because the switch methods set it. PAGE_MODE_BOTH changes neither the
    * axis nor horizontalPaging.
    */
   public void setPagingMode(int pageMode) {
      this.pagingMode = pageMode;
      boolean drag = isDragging;
      switch (pageMode) {
      case PAGE_MODE_HORIZONTAL:
         if (!horizontal) {
            switchToHorizontal();
            isDragging = drag;
         }
         horizontalPaging = true;
         break;
      case PAGE_MODE_VERTICAL:
         if (horizontal) {
            switchToVertical();
            isDragging = drag;
         }
         horizontalPaging = false;
         break;
      }
   }

   /**
    * For a smooth move, first returns to the axis recorded in horizontalPaging if the last drag
    * left the pager on the other one. scrollInProgress is cleared so populate runs, and the move
    * is made without forcing a repopulate when the item is unchanged.
    */
   public void setCurrentItemWithSmooth(int item, boolean smoothScroll) {
      if (smoothScroll && horizontalPaging != horizontal) {
         boolean oldDrag = isDragging;
         if (horizontalPaging) {
            switchToHorizontal();
         } else {
            switchToVertical();
         }
         isDragging = oldDrag;
      }
      scrollInProgress = false;
      if (smoothScroll)
         scroller.setAnimating(true);
      setCurrentItemInternal(item, smoothScroll, false);
   }

   @Override
   public void addFocusables(ArrayList views, int direction, int focusableMode) {
      final int focusableCount = views.size();
      final int descendantFocusability = getDescendantFocusability();
      if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
         for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
               ItemInfo ii = infoForChild(child);
               if (ii != null && ii.position == currentItem) {
                  child.addFocusables(views, direction, focusableMode);
               }
            }
         }
      }
      // we add ourselves (if focusable) in all cases except for when we are
      // FOCUS_AFTER_DESCENDANTS and there are some descendants focusable. this is
      // to avoid the focus search finding layouts when a more precise search
      // among the focusable children would be more interesting.
      if (descendantFocusability == FOCUS_AFTER_DESCENDANTS && focusableCount != views.size()) {
         // do not add child
      } else {
         if (!isFocusable()) {
            return;
         }
         if ((focusableMode & FOCUSABLES_TOUCH_MODE) == FOCUSABLES_TOUCH_MODE && isInTouchMode() && !isFocusableInTouchMode()) {
            return;
         }
         views.add(this);
      }
   }

   @Override
   public void addTouchables(ArrayList views) {
      for (int i = 0; i < getChildCount(); i++) {
         final View child = getChildAt(i);
         if (child.getVisibility() == VISIBLE) {
            ItemInfo ii = infoForChild(child);
            if (ii != null && ii.position == currentItem) {
               child.addTouchables(views);
            }
         }
      }
   }

   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params) {
      if (!checkLayoutParams(params)) {
         params = generateLayoutParams(params);
      }
      final PagerLayoutParams lp = (PagerLayoutParams)params;
      if (populating) {
         lp.needsLayout = true;
         addViewInLayout(child, index, params);
      } else {
         super.addView(child, index, params);
      }
   }

   /**
    * Starts a programmatic vertical drag. It is refused during a touch drag or when vertical
    * paging is off. It switches to the vertical axis, starts the motion baseline at 0, and feeds a
    * synthetic DOWN at (0,0) into a fresh velocity tracker. fakeDragVertical moves it and
    * endFakeDrag finishes it.
    */
   public boolean beginFakeDragVertical() {
      if (isDragging || !canDragVertically()) {
         return false;
      }
      fakeDragging = true;
      switchToVertical();
      setScrollState(SCROLL_STATE_DRAGGING);
      // The "last" motion was the first motion in the drag. For the first delta these positions must start identical.
      initialMotionY = lastMotionY = 0;
      setScrollingCacheEnabled(true);
      if (velocityTracker == null) {
         try {
            // Looks up an obtain overload that takes a String and calls it with the string shown.
            // If the method is absent or the call fails, the plain obtain() below is used.
            Class<?> velocityTrackerClass = VelocityTracker.class;
            velocityTracker =
               (VelocityTracker)velocityTrackerClass.getMethod("obtain", String.class).invoke(velocityTrackerClass, "int2");
         } catch (Exception ignored) {}
         if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
         }
      } else {
         velocityTracker.clear();
      }
      final long time = System.currentTimeMillis();
      // Generate a simple touch down event to capture the pointer and bootstrap the pan.
      final MotionEvent ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0);
      velocityTracker.addMovement(ev);
      ev.recycle();
      fakeDragBeginTime = time;
      return true;
   }

   /**
    * Horizontal counterpart of beginFakeDragVertical, refused when horizontal paging is off; the
    * baseline here is lastMotionX.
    */
   public boolean beginFakeDragHorizontal() {
      if (isDragging || !canDragHorizontally()) {
         return false;
      }
      fakeDragging = true;
      switchToHorizontal();
      setScrollState(SCROLL_STATE_DRAGGING);
      // The "last" motion was the first motion in the drag. For the first delta these positions must start identical.
      initialMotionX = lastMotionX = 0;
      setScrollingCacheEnabled(true);
      if (velocityTracker == null) {
         try {
            Class<?> velocityTrackerClass = VelocityTracker.class;
            velocityTracker =
               (VelocityTracker)velocityTrackerClass.getMethod("obtain", String.class).invoke(velocityTrackerClass, "int2");
         } catch (Exception ignored) {}
      }
      if (velocityTracker != null) {
         velocityTracker.clear();
      } else {
         velocityTracker = VelocityTracker.obtain();
      }
      final long time = System.currentTimeMillis();
      // Generate a simple touch down event to capture the pointer and bootstrap the pan.
      final MotionEvent ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0);
      velocityTracker.addMovement(ev);
      ev.recycle();
      fakeDragBeginTime = time;
      return true;
   }

   /**
    * Stops a running vertical scroll animation of a controlled pager.
    *
    * @return <code>true</code> if the scroll had not reached its destination yet.
    */
   public boolean abortVerticalScroll() {
      if (isControlled && !horizontal && !scroller.isFinished()) {
         boolean originallyDeliverable = scroller.getFinalY() != scroller.getCurrY();
         scroller.abortAnimation();
         scrollInProgress = false;
         populate();
         requestParentDisallowIntercept(true);
         return originallyDeliverable;
      }
      return false;
   }

   /**
    * Stops a running horizontal scroll animation of a controlled pager.
    *
    * @return <code>true</code> if the scroll had not reached its destination yet.
    */
   public boolean abortHorizontalScroll() {
      if (isControlled && horizontal && !scroller.isFinished()) {
         boolean originallyDeliverable = scroller.getFinalX() != scroller.getCurrX();
         scroller.abortAnimation();
         scrollInProgress = false;
         populate();
         requestParentDisallowIntercept(true);
         return originallyDeliverable;
      }
      return false;
   }

   public boolean isHorizontal() {
      return horizontal;
   }

   void init() {
      // The pager must draw itself, because draw() paints the edge effects.
      setWillNotDraw(false);
      setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
      setFocusable(true);
      final Context context = getContext();
      this.scroller = PageScroller.create(context);
      final ViewConfiguration configuration = ViewConfiguration.get(context);
      // All thresholds are scaled by density. At density 3: minimum fling 1200 px/s, maximum 6000,
      // fling distance 75, catch distance 6, edge size 48.
      final float density = context.getResources().getDisplayMetrics().density;
      this.touchSlop = configuration.getScaledPagingTouchSlop();
      this.minimumFlingVelocity = (int)(400 * density);
      this.maximumFlingVelocity = (int)(2000 * density);
      this.flingDistance = (int)(DEFAULT_FLING_DISTANCE * density);
      this.closeEnoughDistance = (int)(CLOSE_ENOUGH * density);
      this.defaultEdgeSize = (int)(DEFAULT_EDGE_SIZE * density);
      ViewCompat.setAccessibilityDelegate(this, new PagerAccessibilityDelegate());
      if (ViewCompat.getImportantForAccessibility(this) == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
         ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
      }
      // The pager applies the insets to itself first. If they are not consumed, each child gets
      // the same full insets, and the pager reports, per side, the smallest amount any child left
      // over. For example, left insets of 48 with one child leaving 0 and another leaving 48
      // report 0.
      ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
         private final Rect insetsRect = new Rect();

         @Override
         public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat originalInsets) {
            final WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(v, originalInsets);
            if (applied.isConsumed()) {
               return applied;
            }
            final Rect res = this.insetsRect;
            res.left = applied.getSystemWindowInsetLeft();
            res.top = applied.getSystemWindowInsetTop();
            res.right = applied.getSystemWindowInsetRight();
            res.bottom = applied.getSystemWindowInsetBottom();
            for (int i = 0, count = getChildCount(); i < count; i++) {
               final View child = getChildAt(i);
               final WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(child, applied);
               res.left = Math.min(childInsets.getSystemWindowInsetLeft(), res.left);
               res.top = Math.min(childInsets.getSystemWindowInsetTop(), res.top);
               res.right = Math.min(childInsets.getSystemWindowInsetRight(), res.right);
               res.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), res.bottom);
            }
            return applied.replaceSystemWindowInsets(res.left, res.top, res.right, res.bottom);
         }
      });
   }

   /**
    * Moves a vertical fake drag by the given distance.
    *
    * @param yOffset distance in pixels
    * @param snap whether to stop at a page boundary crossed by the move
    *
    * @return <code>true</code> if the drag moved freely
    */
   public boolean fakeDragVertical(float yOffset, boolean snap) {
      if (!fakeDragging) return false;
      if (adapter == null) return false;
      scroller.setAnimating(false);
      final float oldScrollY = (float)getScrollY() / getHeight();
      final int nearestY = Math.round(oldScrollY);
      final float newScrollY = (getScrollY() - yOffset) / getHeight();
      float targetY;
      boolean moved;
      // Tests whether the rounded page position lies between the old and new positions. With
      // height 1000, scroll 2900 (2.9) and yOffset −200, the new position 3.1 crosses 3, so the
      // target becomes 3000.
      if (snap && (oldScrollY <= nearestY && nearestY <= newScrollY || oldScrollY >= nearestY && nearestY >= newScrollY)) {
         // The move crosses a page boundary: stop on it
         lastMotionY = initialMotionY;
         targetY = nearestY * getHeight();
         moved = false;
      } else {
         lastMotionY += yOffset;
         targetY = getScrollY() - yOffset;
         // Clearing snap keeps moved true if the out-of-bounds branch runs.
         snap = false;
         moved = true;
      }
      final float height = getClientHeight();
      float topBound = height * firstOffset;
      float bottomBound = height * lastOffset;
      final ItemInfo firstItem = (ItemInfo)items.get(0);
      final ItemInfo lastItem = (ItemInfo)items.get(items.size() - 1);
      if (firstItem.position != 0) {
         topBound = firstItem.offset * height;
      }
      if (lastItem.position != adapter.getCount() - 1) {
         bottomBound = lastItem.offset * height;
      }
      if (targetY < topBound || targetY > bottomBound) {
         // Out of bounds: follow the drag at a third of its distance
         targetY = getScrollY() - yOffset / 3f;
         if (snap) {
            moved = false;
         }
         isUnableToDrag = true;
      } else {
         isUnableToDrag = false;
      }
      // Keeps the fraction dropped by rounding in lastMotionY.
      lastMotionY += targetY - (int)targetY;
      final int scrollY = Math.round(targetY);
      scrollTo(getScrollX(), scrollY);
      dispatchScrollY(scrollY);
      final long time = System.currentTimeMillis();
      // The synthetic move carries the accumulated offset as its y, so the tracker sees a
      // continuous path from the (0,0) DOWN.
      final MotionEvent ev = MotionEvent.obtain(fakeDragBeginTime, time, MotionEvent.ACTION_MOVE, 0, lastMotionY, 0);
      velocityTracker.addMovement(ev);
      ev.recycle();
      return moved;
   }

   /**
    * Moves a horizontal fake drag by the given distance.
    *
    * @param xOffset distance in pixels
    * @param snap whether to stop at a page boundary crossed by the move
    *
    * @return <code>true</code> if the drag moved freely
    */
   public boolean fakeDragHorizontal(float xOffset, boolean snap) {
      if (!fakeDragging) return false;
      if (adapter == null) return false;
      scroller.setAnimating(false);
      final float oldScrollX = (float)getScrollX() / getWidth();
      final int nearestX = Math.round(oldScrollX);
      final float newScrollX = (getScrollX() - xOffset) / getWidth();
      float targetX;
      boolean moved;
      if (snap && (oldScrollX <= nearestX && nearestX <= newScrollX || oldScrollX >= nearestX && nearestX >= newScrollX)) {
         // The move crosses a page boundary: stop on it
         lastMotionX = initialMotionX;
         targetX = nearestX * getWidth();
         moved = false;
      } else {
         lastMotionX += xOffset;
         targetX = getScrollX() - xOffset;
         snap = false;
         moved = true;
      }
      final int width = getClientWidth();
      float leftBound;
      float rightBound;
      if (rightToLeft) {
         final float size = -width;
         leftBound = lastOffset * size;
         rightBound = firstOffset * size;
         final ItemInfo lastItem = (ItemInfo)items.get(items.size() - 1);
         final ItemInfo firstItem = (ItemInfo)items.get(0);
         if (lastItem.position != adapter.getCount() - 1) {
            leftBound = lastItem.offset * size;
         }
         if (firstItem.position != 0) {
            rightBound = firstItem.offset * size;
         }
      } else {
         final float size = width;
         leftBound = firstOffset * size;
         rightBound = lastOffset * size;
         ItemInfo firstItem = (ItemInfo)items.get(0);
         ItemInfo lastItem = (ItemInfo)items.get(items.size() - 1);
         if (firstItem.position != 0) {
            leftBound = firstItem.offset * size;
         }
         if (lastItem.position != adapter.getCount() - 1) {
            rightBound = lastItem.offset * size;
         }
      }
      if (targetX < leftBound || targetX > rightBound) {
         // Out of bounds: follow the drag at a third of its distance
         targetX = getScrollX() - xOffset / 3f;
         if (snap) {
            moved = false;
         }
         isUnableToDrag = true;
      } else {
         isUnableToDrag = false;
      }
      lastMotionX += targetX - (int)targetX;
      int scrollX = Math.round(targetX);
      scrollTo(scrollX, getScrollY());
      dispatchScrollX(scrollX);
      long time = System.currentTimeMillis();
      MotionEvent ev = MotionEvent.obtain(fakeDragBeginTime, time, MotionEvent.ACTION_MOVE, lastMotionX, 0, 0);
      velocityTracker.addMovement(ev);
      ev.recycle();
      return moved;
   }

   /**
    * Ends a horizontal fake drag with a settle. The velocity in px/s, capped at
    * maximumFlingVelocity, comes from the tracker. If it is 0, it is derived as elapsed ms × 10000
    * / lastMotionX and clamped; for example, 200 ms over 400 px gives 5000. The page offset and
    * total drag distance choose the target, and scrollInProgress keeps the pages fixed until the
    * settle ends. Finally the drag flags are cleared and an armed edge is reported as released.
    */
   public void endFakeDragHorizontal() {
      if (!fakeDragging) {
         return;
      }
      if (adapter != null) {
         final VelocityTracker tracker = velocityTracker;
         tracker.computeCurrentVelocity(1000, maximumFlingVelocity);
         int initialVelocity = (int)VelocityTrackerCompat.getXVelocity(tracker, activePointerId);
         if (initialVelocity == 0) {
            // No tracked velocity: derive one from the drag duration
            initialVelocity = (int)((System.currentTimeMillis() - fakeDragBeginTime) * 10000L / lastMotionX);
            if (initialVelocity > maximumFlingVelocity) {
               initialVelocity = maximumFlingVelocity;
            } else if (initialVelocity < -maximumFlingVelocity) {
               initialVelocity = -maximumFlingVelocity;
            }
         }
         scrollInProgress = true;
         final int width = getClientWidth();
         final int scrollX = getScrollX();
         final ItemInfo ii = infoForCurrentScrollX();
         if (ii != null) {
            // Right to left, scroll x is negative, so the fraction is measured from the page's
            // mirrored offset.
            final float pageOffset = rightToLeft ? (-ii.offset - (float)scrollX / width) / ii.widthFactor
               : ((float)scrollX / width - ii.offset) / ii.widthFactor;
            setCurrentItemImpl(determineTargetPage(ii.position, pageOffset, initialVelocity, (int)(lastMotionX - initialMotionX)),
               true, true, initialVelocity);
         }
      }
      isDragging = false;
      isUnableToDrag = false;
      gestureIgnored = false;
      fakeDragging = false;
      resetEdgeState();
   }

   /**
    * Vertical counterpart of endFakeDragHorizontal, using y velocity and lastMotionY.
    */
   public void endFakeDragVertical() {
      if (!fakeDragging) {
         return;
      }
      if (adapter != null) {
         final VelocityTracker tracker = velocityTracker;
         tracker.computeCurrentVelocity(1000, maximumFlingVelocity);
         int initialVelocity = (int)VelocityTrackerCompat.getYVelocity(tracker, activePointerId);
         if (initialVelocity == 0) {
            // No tracked velocity: derive one from the drag duration
            initialVelocity = (int)((System.currentTimeMillis() - fakeDragBeginTime) * 10000L / lastMotionY);
            if (initialVelocity > maximumFlingVelocity) {
               initialVelocity = maximumFlingVelocity;
            } else if (initialVelocity < -maximumFlingVelocity) {
               initialVelocity = -maximumFlingVelocity;
            }
         }
         scrollInProgress = true;
         final int height = getClientHeight();
         final int scrollY = getScrollY();
         final ItemInfo ii = infoForCurrentScrollY();
         if (ii != null) {
            final float pageOffset = ((float)scrollY / height - ii.offset) / ii.widthFactor;
            setCurrentItemImpl(determineTargetPage(ii.position, pageOffset, initialVelocity, (int)(lastMotionY - initialMotionY)),
               true, true, initialVelocity);
         }
      }
      isDragging = false;
      isUnableToDrag = false;
      gestureIgnored = false;
      fakeDragging = false;
      resetEdgeState();
   }

   /**
    * Ends whichever fake drag matches the current axis; does nothing when no fake drag is running.
    */
   public void endFakeDrag() {
      if (fakeDragging) {
         if (isHorizontal()) {
            endFakeDragHorizontal();
            return;
         }
         endFakeDragVertical();
      }
   }

   /**
    * Linear search using the adapter's view-to-object test. Returns null for children that belong
    * to no populated page.
    */
   ItemInfo infoForChild(View child) {
      for (int i = 0; i < items.size(); i++) {
         ItemInfo ii = (ItemInfo)items.get(i);
         if (adapter.isViewFromObject(child, ii.object)) return ii;
      }
      return null;
   }

   ItemInfo infoForPosition(int position) {
      for (int i = 0; i < items.size(); i++) {
         ItemInfo ii = (ItemInfo)items.get(i);
         if (ii.position == position) {
            return ii;
         }
      }
      return null;
   }

   @Override
   protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
      return new PagerLayoutParams();
   }

   /**
    * The given params are discarded, so a foreign size never reaches a page.
    */
   @Override
   protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
      return generateDefaultLayoutParams();
   }

   @Override
   public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
      return new PagerLayoutParams(getContext(), attrs);
   }

   public PagerAdapter getAdapter() {
      return adapter;
   }

   /**
    * @return 0 if no animation runs, 1 or 2 for horizontal, 3 or 4 for vertical animations
    */
   public int getAnimDirection() {
      final Scroller scroller = this.scroller;
      if (scroller == null || scroller.isFinished())
         return 0;
      if (scroller.getStartX() < scroller.getFinalX())
         return rightToLeft ? 1 : 2;
      if (scroller.getStartX() > scroller.getFinalX())
         return rightToLeft ? 2 : 1;
      if (scroller.getStartY() < scroller.getFinalY())
         return 4;
      if (scroller.getStartY() > scroller.getFinalY())
         return 3;
      return 0;
   }

   public int getCurrentItem() {
      return currentItem;
   }

   public int getOffscreenPageLimit() {
      return offscreenPageLimit;
   }

   public int getPagingMode() {
      return pagingMode;
   }

   /**
    * Smoothly scrolls to the given position.
    *
    * @param x position x
    *
    * @param y position y
    *
    * @param velocity1 fling velocity, 0 for the default duration
    */
   void smoothScrollTo(int x, int y, int velocity1) {
      if (getChildCount() == 0) {
         // Nothing to do.
         setScrollingCacheEnabled(false);
         return;
      }

      int sx;
      final Scroller scroller = this.scroller;
      boolean wasScrolling = (scroller != null) && !scroller.isFinished();
      if (wasScrolling) {
         sx = computingScroll ? this.scroller.getCurrX() : this.scroller.getStartX();
         // Abort any current scroll in progress.
         this.scroller.abortAnimation();
         setScrollingCacheEnabled(false);
      } else {
         sx = getScrollX();
      }
      int sy = getScrollY();
      int dx = x - sx;
      int dy = y - sy;
      if (dx == 0 && dy == 0) {
         if (horizontal) {
            completeScrollHorizontal(false);
         } else {
            completeScrollVertical(false);
         }
         populate();
         setScrollState(SCROLL_STATE_IDLE);
         return;
      }

      setScrollingCacheEnabled(true);
      setScrollState(SCROLL_STATE_SETTLING);

      int duration;
      final int absVelocity = Math.abs(velocity1);
      if (absVelocity > 0) {
         float pageSize;
         float pageDelta;
         if (horizontal) {
            pageSize = getClientWidth();
            pageDelta = Math.min(1, Math.abs(dx) * 1f / pageSize);
         } else {
            pageSize = getClientHeight();
            pageDelta = Math.min(1, Math.abs(dy) * 1f / pageSize);
         }
         final float px = pageSize * pageDelta;
         duration = Math.max(Math.min(Math.round(maxSettleDuration * Math.abs(px / absVelocity) * pageDelta), maxSettleDuration), 250);
         Log.d("DURATION", Integer.toString(duration));
      } else {
         duration = maxSettleDuration;
      }

      // Reset so a replacement made before the first computeScroll starts from this animation's
      // start x.
      computingScroll = false;
      this.scroller.startScroll(sx, sy, dx, dy, duration);
      // Schedules the frame on which computeScroll advances the animation.
      ViewCompat.postInvalidateOnAnimation(this);
   }

   @Override
   public void computeScroll() {
      computingScroll = true;
      if (!scroller.isFinished() && scroller.computeScrollOffset()) {
         int sx = getScrollX();
         int sy = getScrollY();
         int x = scroller.getCurrX();
         int y = scroller.getCurrY();

         if (sx != x || sy != y) {
            scrollTo(x, y);
            if (horizontal && !dispatchScrollX(x) || !horizontal && !dispatchScrollY(y)) {
               scroller.abortAnimation();
               scrollTo(0, y);
            }
         }
         ViewCompat.postInvalidateOnAnimation(this);
         return;
      }
      if (horizontal) {
         completeScrollHorizontal(true);
      } else {
         completeScrollVertical(true);
      }
   }

   @Override
   public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
      if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
         return super.dispatchPopulateAccessibilityEvent(event);
      }
      final int count = getChildCount();
      for (int i = 0; i < count; i++) {
         final View child = getChildAt(i);
         if (child.getVisibility() == VISIBLE) {
            final ItemInfo ii = infoForChild(child);
            if (ii != null && ii.position == currentItem && child.dispatchPopulateAccessibilityEvent(event)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Draws the overscrolled edges with the image or label provided by the listener.
    */
   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);
      final int overScrollMode = getOverScrollMode();
      int drawEdgeState = 0;
      if (adapter != null && adapter.getCount() > 0) {
         boolean show = true;
         if (overScrollMode == OVER_SCROLL_ALWAYS || overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // Sized once from display metrics: 20 sp text, 90 dp gap, 150 dp label width, 2 dp
            // frame padding and a 4 dp shadow.
            if (textPaint == null) {
               textPaint = new TextPaint();
               textPaint.setColor(Color.WHITE);
               final DisplayMetrics metrics = getResources().getDisplayMetrics();
               textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics));
               edgeOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, metrics);
               textLayoutWidth =
                  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metrics));
               outlinePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
               shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
               edgeRect = new RectF();
               edgeRect.left = 0;
               edgeRect.top = 0;
               edgeSrcRect = new Rect();
               edgeSrcRect.left = 0;
               edgeSrcRect.top = 0;
            }
            final int width = getClientWidth();
            final int height = getClientHeight();
            if (horizontal) {
               final float left = getScrollX();
               if (rightToLeft) {
                  // Scroll x of the last page in right-to-left mode; an unbounded lastOffset makes
                  // it infinite, and the end branch then draws nothing.
                  final float leftBound = -width * lastOffset;
                  // Right to left, a positive scroll has been pulled past page 0, which is the
                  // start edge.
                  if (left > 0) {
                     final ImageFrame img = getEdgeImage(false);
                     if (img != null) {
                        updateEdgeBounds(img);
                        final float shift = left * 2;
                        // Armed when the sliding image would clear the gap by more than its own
                        // width, or when the pull is over a fifth of the width. With width 1000,
                        // gap 270 and an image 300 wide, a pull of 200 gives 200 + 400 − 270 = 330
                        // > 300 and arms it; a pull of 150 gives 180 and does not.
                        if (left + shift - edgeOffset > edgeRect.right || left > width / 5.0F) {
                           drawEdgeState = 1;
                        }
                        edgeState = drawEdgeState;
                        drawOverlayFade(canvas, drawEdgeState != 0);
                        // As the pull grows, the image moves leftward from just past the view's
                        // right side.
                        drawEdgeImage(canvas, img, (height - edgeRect.bottom) / 2.f, width + edgeOffset - shift, 2);
                        img.release();
                        return;
                     }
                     final String edgeLabel = getEdgeLabel();
                     if (edgeLabel != null) {
                        StaticLayout layout = createEdgeTextLayout(edgeLabel);
                        final float shift = left * 2;
                        if (left + shift - edgeOffset > textLayoutWidth) {
                           drawEdgeState = 1;
                        }
                        edgeState = drawEdgeState;
                        drawOverlayFade(canvas, drawEdgeState != 0);
                        drawEdgeText(canvas, layout, (height - layout.getHeight()) / 2.f, width + edgeOffset - shift);
                        return;
                     }
                  } else {
                     // No end is known, or the scroll has not passed the last page: nothing is
                     // armed or drawn.
                     if (Float.isInfinite(leftBound) || !(left < leftBound)) {
                        edgeState = 0;
                        return;
                     }
                     final ImageFrame img = getEdgeImage(true);
                     if (img != null) {
                        updateEdgeBounds(img);
                        final float overscroll = -(left - leftBound);
                        final float shift = overscroll * 2;
                        // show starts true and stays so only when the same conditions as at the
                        // start edge hold.
                        if (!(overscroll + shift - edgeOffset > edgeRect.right) && !(overscroll > width / 5.0F)) {
                           show = false;
                        }
                        // The end edge arms as state 2; otherwise 0.
                        edgeState = show ? 2 : drawEdgeState;
                        drawOverlayFade(canvas, show);
                        drawEdgeImage(canvas, img, (height - edgeRect.bottom) / 2.f,
                           leftBound - edgeRect.right - edgeOffset + shift, 1);
                        img.release();
                        return;
                     }
                     final String edgeLabel = getEdgeLabel();
                     if (edgeLabel != null) {
                        StaticLayout layout = createEdgeTextLayout(edgeLabel);
                        final float overscroll = -(left - leftBound);
                        final float shift = overscroll * 2;
                        if (!(overscroll + shift - edgeOffset > textLayoutWidth)) {
                           show = false;
                        }
                        edgeState = show ? 2 : drawEdgeState;
                        drawOverlayFade(canvas, show);
                        drawEdgeText(canvas, layout, (height - layout.getHeight()) / 2.f,
                           leftBound - textLayoutWidth - edgeOffset + shift);
                        return;
                     }
                  }
               } else {
                  final float pageWidth = width;
                  // Left to right, the scroll x of the last page; infinite when no end is known.
                  final float rightBound = lastOffset * pageWidth;
                  if (left < 0) {
                     // rightToLeft is false in this branch, so this asks for the start image.
                     final ImageFrame img = getEdgeImage(rightToLeft);
                     if (img != null) {
                        updateEdgeBounds(img);
                        final float overscroll = -left;
                        final float shift = overscroll * 2;
                        if (overscroll + shift - edgeOffset > edgeRect.right || overscroll > pageWidth / 5.0F) {
                           drawEdgeState = 1;
                        }
                        edgeState = drawEdgeState;
                        drawOverlayFade(canvas, drawEdgeState != 0);
                        // Enters from the left: starts one image width plus the gap before 0 and
                        // moves right by the shift.
                        drawEdgeImage(canvas, img, (height - edgeRect.bottom) / 2.f,
                           -edgeRect.right + shift - edgeOffset, 1);
                        img.release();
                        return;
                     }
                     final String edgeLabel = getEdgeLabel();
                     if (edgeLabel != null) {
                        StaticLayout layout = createEdgeTextLayout(edgeLabel);
                        final float overscroll = -left;
                        final float shift = overscroll * 2;
                        if (overscroll + shift - edgeOffset > textLayoutWidth) {
                           drawEdgeState = 1;
                        }
                        edgeState = drawEdgeState;
                        drawOverlayFade(canvas, drawEdgeState != 0);
                        drawEdgeText(canvas, layout, (height - layout.getHeight()) / 2.f,
                           -textLayoutWidth + shift - edgeOffset);
                        return;
                     }
                  } else {
                     if (Float.isInfinite(rightBound) || !(left > rightBound)) {
                        edgeState = 0;
                        return;
                     }
                     final ImageFrame img = getEdgeImage(!rightToLeft);
                     if (img != null) {
                        updateEdgeBounds(img);
                        final float overscroll = left - rightBound;
                        final float shift = overscroll * 2;
                        if (!(overscroll + shift - edgeOffset > edgeRect.right) && !(overscroll > pageWidth / 5.0F)) {
                           show = false;
                        }
                        edgeState = show ? 2 : drawEdgeState;
                        drawOverlayFade(canvas, show);
                        drawEdgeImage(canvas, img, (height - edgeRect.bottom) / 2.f,
                           rightBound + pageWidth - shift + edgeOffset, 2);
                        img.release();
                        return;
                     }
                     final String edgeLabel = getEdgeLabel();
                     if (edgeLabel != null) {
                        StaticLayout layout = createEdgeTextLayout(edgeLabel);
                        final float overscroll = left - rightBound;
                        final float shift = overscroll * 2;
                        if (!(overscroll + shift - edgeOffset > textLayoutWidth)) {
                           show = false;
                        }
                        edgeState = show ? 2 : drawEdgeState;
                        drawOverlayFade(canvas, show);
                        drawEdgeText(canvas, layout, (height - layout.getHeight()) / 2.f,
                           rightBound + pageWidth - shift + edgeOffset);
                        return;
                     }
                  }
               }
            } else {
               // Vertical edges use the same rules with heights, and the content is centred
               // horizontally.
               final float top = getScrollY();
               final float pageHeight = height;
               final float bottomBound = lastOffset * pageHeight;
               if (top < 0) {
                  final ImageFrame img = getEdgeImage(false);
                  if (img != null) {
                     updateEdgeBounds(img);
                     final float overscroll = -top;
                     final float shift = overscroll * 2;
                     // Armed when the image would clear the gap by more than its height or the
                     // pull exceeds a fifth of the height.
                     if (overscroll + shift - edgeOffset > edgeRect.bottom || overscroll > pageHeight / 5.0F) {
                        drawEdgeState = 1;
                     }
                     edgeState = drawEdgeState;
                     drawOverlayFade(canvas, drawEdgeState != 0);
                     drawEdgeImage(canvas, img, -edgeRect.bottom + shift - edgeOffset,
                        (width - edgeRect.right) / 2.f, 3);
                     img.release();
                     return;
                  }
                  final String edgeLabel = getEdgeLabel();
                  if (edgeLabel != null) {
                     StaticLayout layout = createEdgeTextLayout(edgeLabel);
                     final float overscroll = -top;
                     final float shift = overscroll * 2;
                     if (overscroll + shift - edgeOffset > layout.getHeight()) {
                        drawEdgeState = 1;
                     }
                     edgeState = drawEdgeState;
                     drawOverlayFade(canvas, drawEdgeState != 0);
                     drawEdgeText(canvas, layout, -layout.getHeight() + shift - edgeOffset,
                        (width - textLayoutWidth) / 2.f);
                     return;
                  }
               } else {
                  // With no end known, bottomBound is infinite, so this test ends drawing.
                  if (!(top > bottomBound)) {
                     edgeState = 0;
                     return;
                  }
                  final ImageFrame img = getEdgeImage(true);
                  if (img != null) {
                     updateEdgeBounds(img);
                     final float overscroll = top - bottomBound;
                     final float shift = overscroll * 2;
                     if (!(overscroll + shift - edgeOffset > edgeRect.bottom) && !(overscroll > pageHeight / 5.0F)) {
                        show = false;
                     }
                     edgeState = show ? 2 : drawEdgeState;
                     drawOverlayFade(canvas, show);
                     drawEdgeImage(canvas, img, edgeOffset + (bottomBound + pageHeight - shift),
                        (width - edgeRect.right) / 2.f, 4);
                     img.release();
                     return;
                  }
                  final String edgeLabel = getEdgeLabel();
                  if (edgeLabel != null) {
                     StaticLayout layout = createEdgeTextLayout(edgeLabel);
                     final float overscroll = top - bottomBound;
                     final float shift = overscroll * 2;
                     if (!(overscroll + shift - edgeOffset > layout.getHeight())) {
                        show = false;
                     }
                     edgeState = show ? 2 : drawEdgeState;
                     drawOverlayFade(canvas, show);
                     drawEdgeText(canvas, layout, bottomBound + pageHeight - shift + edgeOffset,
                        (width - textLayoutWidth) / 2.f);
                  }
               }
            }
            return;
         }
      }
      // With no pages or with overscroll effects disabled, no edge can be armed.
      edgeState = 0;
   }

   /**
    * Asks the adapter for the page object and its width, then inserts the entry at index, or
    * appends it when index is out of range. The caller must pick an index that keeps items in
    * position order.
    */
   ItemInfo addNewItem(int position, int index) {
      ItemInfo ii = new ItemInfo();
      ii.position = position;
      ii.object = adapter.instantiateItem(this, position);
      ii.widthFactor = adapter.getPageWidth(position);
      if (index < 0 || index >= items.size()) {
         items.add(ii);
      } else {
         items.add(index, ii);
      }
      return ii;
   }

   /**
    * Sizes the edge image. An image more than twice as tall as wide keeps its full width and a top
    * slice of width × zoom ratio; one more than twice as wide as tall keeps its full height and a
    * left slice of height / zoom ratio. Anything else is used whole. The destination has the same
    * size as the source, so the image is drawn at its own pixel size. The zoom ratio is whatever
    * AppSettings returns for the books aspect-ratio setting, and the listener receives the new
    * bounds on each call.
    */
   private void updateEdgeBounds(ImageFrame image) {
      final int w = image.getWidth(), h = image.getHeight();
      float ratioHW = h / (float)w;
      float edgeZoomRatio = AppSettings.getZoomRatio(AppSettings.getAspectRatioBooks(getContext()));
      if (ratioHW > 2) {
         // Very tall image: show only its top part
         edgeRect.right = w;
         edgeSrcRect.right = w;
         edgeRect.bottom = w * edgeZoomRatio;
         edgeSrcRect.bottom = Math.round(edgeRect.bottom);
      } else if (ratioHW < 0.5) {
         // Very wide image: show only its left part
         edgeRect.bottom = h;
         edgeSrcRect.bottom = h;
         edgeRect.right = h / edgeZoomRatio;
         edgeSrcRect.right = Math.round(edgeRect.right);
      } else {
         edgeSrcRect.right = w;
         edgeSrcRect.bottom = h;
         edgeRect.right = w;
         edgeRect.bottom = h;
      }
      dispatchEdgeBounds(edgeRect);
   }

   /**
    * Climbs from a descendant to the direct child of this pager and looks that child up. Returns
    * null if the chain ends or leaves the view hierarchy first.
    */
   ItemInfo infoForDescendant(View child) {
      for (ViewParent parent = child.getParent(); parent != this; child = (View)parent, parent = child.getParent()) {
         if (parent == null || !(parent instanceof View)) { return null; }
      }
      return infoForChild(child);
   }

   /**
    * Places each populated child at its offset × client width plus the left padding, negated right
    * to left; offset 2 at width 1000 gives left 2000, or −2000. Children added during populate are
    * measured here at widthFactor × width. On the first layout or a size change, the scroll jumps
    * to the current item without events.
    */
   protected void layoutHorizontal(boolean changed, int l, int t, int r, int b) {
      final int count = getChildCount();
      int height = b - t;
      final int paddingLeft = getPaddingLeft();
      final int paddingTop = getPaddingTop();
      final int paddingRight = getPaddingRight();
      final int paddingBottom = getPaddingBottom();
      int childLeft;
      int childWidth = r - l - paddingLeft - paddingRight;
      int childHeight = height - paddingTop - paddingBottom;
      for (int i = 0; i < count; i++) {
         final View child = getChildAt(i);
         if (child.getVisibility() == GONE) {
            continue;
         }
         final PagerLayoutParams lp = (PagerLayoutParams)child.getLayoutParams();
         ItemInfo ii = infoForChild(child);
         if (ii != null) {
            float offset = ii.offset;
            if (rightToLeft) {
               offset = -offset;
            }
            childLeft = (int)(offset * childWidth) + paddingLeft;
            if (lp.needsLayout) {
               lp.needsLayout = false;
               int widthSpec = MeasureSpec.makeMeasureSpec((int)(childWidth * lp.widthFactor), MeasureSpec.EXACTLY);
               int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
               child.measure(widthSpec, heightSpec);
            }
            child.layout(childLeft, paddingTop, childLeft + child.getMeasuredWidth(), paddingTop + child.getMeasuredHeight());
         }
      }
      if (firstLayout || changed) {
         smoothScrollToItemHorizontal(currentItem, false, 0, false);
      }
      firstLayout = false;
   }

   /**
    * Vertical counterpart: each child gets its offset × client height plus the top padding and the
    * full client width.
    */
   protected void layoutVertical(boolean changed, int l, int t, int r, int b) {
      final int count = getChildCount();
      int width = r - l;
      final int paddingLeft = getPaddingLeft();
      final int paddingTop = getPaddingTop();
      final int paddingRight = getPaddingRight();
      int childTop;
      int childWidth = width - paddingLeft - paddingRight;
      int childHeight = b - t - paddingTop - getPaddingBottom();
      for (int i = 0; i < count; i++) {
         final View child = getChildAt(i);
         if (child.getVisibility() == GONE) {
            continue;
         }
         final PagerLayoutParams lp = (PagerLayoutParams)child.getLayoutParams();
         ItemInfo ii = infoForChild(child);
         if (ii != null) {
            childTop = (int)(childHeight * ii.offset) + paddingTop;
            if (lp.needsLayout) {
               lp.needsLayout = false;
               int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
               int heightSpec = MeasureSpec.makeMeasureSpec((int)(childHeight * lp.widthFactor), MeasureSpec.EXACTLY);
               child.measure(widthSpec, heightSpec);
            }
            child.layout(paddingLeft, childTop, paddingLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
         }
      }
      if (firstLayout || changed) {
         smoothScrollToItemVertical(currentItem, false, 0, false);
      }
      firstLayout = false;
   }

   void populate() { populateItems(currentItem); }

   /**
    * Creates the pages around the new current item and destroys those out of range.
    */
   void populateItems(int newCurrentItem) {
      ItemInfo oldCurInfo = null;
      if (currentItem != newCurrentItem) {
         oldCurInfo = infoForPosition(currentItem);
         currentItem = newCurrentItem;
      }
      if (adapter == null || scrollInProgress || getWindowToken() == null) {
         return;
      }
      final int pageLimit = offscreenPageLimit;
      final int startPos = Math.max(0, currentItem - pageLimit);
      final int N = adapter.getCount();
      final int endPos = Math.min(N - 1, currentItem + pageLimit);
      // Skip while the adapter count differs from the last one seen by dataSetChanged()
      if (N != expectedAdapterCount) {
         return;
      }
      adapter.startUpdate(this);

      // Locate the currently focused item or add it if needed.
      int curIndex;
      ItemInfo curItem = null;
      // curIndex ends at the current page's entry or at the slot where it must be inserted.
      for (curIndex = 0; curIndex < items.size(); curIndex++) {
         final ItemInfo ii = (ItemInfo)items.get(curIndex);
         if (ii.position >= currentItem) {
            if (ii.position == currentItem) curItem = ii;
            break;
         }
      }

      if (curItem == null && N > 0) {
         curItem = addNewItem(currentItem, curIndex);
      }

      if (curItem != null) {
         float extraWidthLeft = 0.f;
         int itemIndex = curIndex - 1;
         ItemInfo ii = itemIndex >= 0 ? (ItemInfo)items.get(itemIndex) : null;
         final int clientWidth = getClientWidth();
         // Width of pages needed before the current one. With unit widths and no padding it is
         // 1.0, so one earlier page is kept.
         final float leftWidthNeeded = clientWidth <= 0 ? 0 : 2.f - curItem.widthFactor + (float)getPaddingLeft() / clientWidth;
         for (int pos = currentItem - 1; pos >= 0; pos--) {
            // Enough width is covered and this position is outside the range: its page is
            // destroyed unless it awaits a refresh, and the walk continues down to find more pages
            // to drop.
            if (extraWidthLeft >= leftWidthNeeded && pos < startPos) {
               if (ii == null) {
                  break;
               }
               if (pos == ii.position && !ii.needsRefresh) {
                  items.remove(itemIndex);
                  adapter.destroyItem(this, pos, ii.object);
                  itemIndex--;
                  curIndex--;
                  ii = itemIndex >= 0 ? (ItemInfo)items.get(itemIndex) : null;
               }
            } else if (ii != null && pos == ii.position) {
               extraWidthLeft += ii.widthFactor;
               itemIndex--;
               ii = itemIndex >= 0 ? (ItemInfo)items.get(itemIndex) : null;
            } else {
               // A missing page in the needed range is inserted before the entries already walked,
               // which moves the current page's index up by one. Example: with items [5] and limit
               // 1, page 4 is added at index 0, then position 3 finds no entry and ends the walk.
               ii = addNewItem(pos, itemIndex + 1);
               extraWidthLeft += ii.widthFactor;
               curIndex++;
               ii = itemIndex >= 0 ? (ItemInfo)items.get(itemIndex) : null;
            }
         }

         // The right side counts the current page's own width. Pages of width 2 or more skip the
         // right-side pass, including its removals.
         float extraWidthRight = curItem.widthFactor;
         itemIndex = curIndex + 1;
         if (extraWidthRight < 2.f) {
            ii = itemIndex < items.size() ? (ItemInfo)items.get(itemIndex) : null;
            final float rightWidthNeeded = clientWidth <= 0 ? 0 : (float)getPaddingRight() / clientWidth + 2.f;
            for (int pos = currentItem + 1; pos < N; pos++) {
               if (extraWidthRight >= rightWidthNeeded && pos > endPos) {
                  if (ii == null) {
                     break;
                  }
                  if (pos == ii.position && !ii.needsRefresh) {
                     items.remove(itemIndex);
                     adapter.destroyItem(this, pos, ii.object);
                     ii = itemIndex < items.size() ? (ItemInfo)items.get(itemIndex) : null;
                  }
               } else if (ii != null && pos == ii.position) {
                  extraWidthRight += ii.widthFactor;
                  itemIndex++;
                  ii = itemIndex < items.size() ? (ItemInfo)items.get(itemIndex) : null;
               } else {
                  // Inserted at the walk index so order is kept; the index then moves past it.
                  ii = addNewItem(pos, itemIndex);
                  itemIndex++;
                  extraWidthRight += ii.widthFactor;
                  ii = itemIndex < items.size() ? (ItemInfo)items.get(itemIndex) : null;
               }
            }
         }

         calculatePageOffsets(curItem, curIndex, oldCurInfo);
      }

      // Closes the startUpdate/finishUpdate bracket the adapter requires around instantiate and
      // destroy calls.
      adapter.setPrimaryItem(this, currentItem, curItem != null ? curItem.object : null);
      adapter.finishUpdate(this);

      final int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
         final View child = getChildAt(i);
         final PagerLayoutParams lp = (PagerLayoutParams)child.getLayoutParams();
         lp.childIndex = i;
         // A widthFactor of 0 marks a child whose page data is not yet copied; dataSetChanged
         // resets it so pages whose data changed get new values.
         if (lp.widthFactor == 0.f) {
            final ItemInfo ii = infoForChild(child);
            if (ii != null) {
               lp.widthFactor = ii.widthFactor;
               lp.position = ii.position;
            }
         }
      }

      // If focus is inside a page other than the current one, it moves forward into the current
      // page's child.
      if (hasFocus()) {
         View currentFocused = findFocus();
         ItemInfo ii = currentFocused != null ? infoForDescendant(currentFocused) : null;
         if (ii == null || ii.position != currentItem) {
            for (int i = 0; i < getChildCount(); i++) {
               View child = getChildAt(i);
               ii = infoForChild(child);
               if (ii != null && ii.position == currentItem && child.requestFocus(View.FOCUS_FORWARD)) {
                  break;
               }
            }
         }
      }
   }

   /**
    * Reacts to adapter changes. The new count is recorded so populate runs again. Each page is
    * asked for its new position: unchanged pages are skipped, removed pages are destroyed, and
    * moved pages take their new position. The current item follows its page, or is clamped into
    * range if removed; for example, current 7 removed with 5 pages left gives 4. Items are
    * re-sorted, width factors reset, and the pages rebuilt.
    */
   void dataSetChanged() {
      final int adapterCount = adapter.getCount();
      expectedAdapterCount = adapterCount;
      // A window that is not yet full while the adapter has more pages also forces a repopulate.
      boolean needPopulate = items.size() < offscreenPageLimit * 2 + 1 && items.size() < adapterCount;
      int newCurrItem = currentItem;

      boolean isUpdating = false;
      for (int i = 0; i < items.size(); i++) {
         final ItemInfo ii = (ItemInfo)items.get(i);
         final int newPos = adapter.getItemPosition(ii.object);

         if (newPos == PagerAdapter.POSITION_UNCHANGED) {
            continue;
         }

         if (newPos == PagerAdapter.POSITION_NONE) {
            items.remove(i);
            // Steps back because removal shifted the next entry into this index.
            i--;

            // The update bracket opens only once, and only if a page is destroyed.
            if (!isUpdating) {
               adapter.startUpdate(this);
               isUpdating = true;
            }

            adapter.destroyItem(this, ii.position, ii.object);

            if (currentItem == ii.position) {
               // Keep the current item in the valid range
               newCurrItem = Math.max(0, Math.min(currentItem, adapterCount - 1));
            }
         } else {
            if (ii.position == newPos) {
               continue;
            }
            if (ii.position == currentItem) {
               // Our current item changed position. Follow it.
               newCurrItem = newPos;
            }
            ii.position = newPos;
         }
         needPopulate = true;
      }

      if (isUpdating) {
         adapter.finishUpdate(this);
      }

      Collections.sort(items, itemComparator);

      if (needPopulate) {
         // Reset our known page widths; populate will recompute them.
         final int childCount = getChildCount();
         for (int i = 0; i < childCount; i++) {
            final PagerLayoutParams lp = (PagerLayoutParams)getChildAt(i).getLayoutParams();
            lp.widthFactor = 0.f;
         }

         // always = true rebuilds the pages even when the current item is unchanged.
         setCurrentItemInternal(newCurrItem, false, true);
         requestLayout();
      }
   }

   @Override
   protected void onAttachedToWindow() {
      // After reattachment, the next layout jumps to the current item instead of animating.
      super.onAttachedToWindow();
      firstLayout = true;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (isControlled) {
         return false;
      }

      /*
       * This method JUST determines whether we want to intercept the motion. If we return
       * true, onMotionEvent will be called and we do the actual scrolling there.
       */

      final int action = ev.getAction() & MotionEvent.ACTION_MASK;

      // Always take care of the touch gesture being complete.
      if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
         // Release the drag.
         return resetTouch();
      }

      if (action != MotionEvent.ACTION_DOWN) {
         if (isDragging) {
            return true;
         } else if (gestureIgnored) {
            return false;
         }
      }

      switch (action) {
      case MotionEvent.ACTION_MOVE:
         if (activePointerId == INVALID_POINTER)
            break;
         final int pointerIndex = ev.findPointerIndex(activePointerId);
         if (pointerIndex == -1)
            break;

         final float x = ev.getX(pointerIndex);
         final float dx = x - lastMotionX;
         final float xDiff = Math.abs(dx);
         final float y = ev.getY(pointerIndex);
         final float dy = y - lastMotionY;
         final float yDiff = Math.abs(y - initialMotionY);

         // The finger moves horizontally over a descendant that can scroll against dx, so the
         // descendant gets the gesture, unless the swipe started at a side edge moving inward. The
         // edge test uses the previous x.
         if (dx != 0 && !isEdgeSwipe(lastMotionX, dx) && canScrollDescendants(this, false, (int)dx, (int)x, (int)y)) {
            // Nested view has scrollable area under this point. Let it be handled there.
            lastMotionX = x;
            lastMotionY = y;
            gestureIgnored = true;
            return false;
         }
         // Horizontal when the move since the last event passes the slop and is more than twice
         // the vertical distance from the down point. With slop 16, a 20 px move and 8 px of
         // vertical drift gives 10 > 8, which chooses horizontal.
         if (canDragHorizontally() && xDiff > touchSlop && xDiff * 0.5f > yDiff) {
            switchToHorizontal();
            requestParentDisallowIntercept(true);

            setScrollState(SCROLL_STATE_DRAGGING);
            // The baseline goes one slop past the down point in the drag direction, so the page
            // moves only by the distance beyond the slop. With down at 100, slop 16 and x 130, the
            // baseline 116 gives a first scroll of 14 px.
            lastMotionX = dx > 0 ? initialMotionX + touchSlop : initialMotionX - touchSlop;
            lastMotionY = y;
            setScrollingCacheEnabled(true);
         } else if (canDragVertically() && yDiff > touchSlop && yDiff * 0.5f > xDiff) {
            switchToVertical();
            requestParentDisallowIntercept(true);

            setScrollState(SCROLL_STATE_DRAGGING);
            lastMotionY = dy > 0 ? initialMotionY + touchSlop : initialMotionY - touchSlop;
            lastMotionX = x;
            setScrollingCacheEnabled(true);
         } else if (yDiff > touchSlop) {
            // The finger has moved enough in the wrong direction that we can conclude that
            // this isn't a drag at all. We'll subsequently ignore all move events for this gesture.
            gestureIgnored = true;
         }

         // The pager starts following the finger on the same event it decides to intercept.
         if (isDragging) {
            // Scroll to follow the motion event
            if (horizontal) {
               if (performDragHorizontal(x)) {
                  ViewCompat.postInvalidateOnAnimation(this);
               }
            } else {
               if (performDragVertical(y)) {
                  ViewCompat.postInvalidateOnAnimation(this);
               }
            }
         }
         break;
      case MotionEvent.ACTION_DOWN:
         /*
          * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
          */
         lastMotionX = initialMotionX = ev.getX();
         lastMotionY = initialMotionY = ev.getY();
         activePointerId = ev.getPointerId(0);
         gestureIgnored = false;

         // Brings the scroller up to date so the catch tests below compare current positions.
         computingScroll = true;
         scroller.computeScrollOffset();
         // More than the catch distance still to travel horizontally: the animation stops where it
         // is and the finger takes over as a horizontal drag. A vertical settle has no x distance
         // and falls to the next test.
         if (scrollState == SCROLL_STATE_SETTLING && Math.abs(scroller.getFinalX() - scroller.getCurrX()) > closeEnoughDistance) {
            // Let the user 'catch' the pager as it animates.
            scroller.abortAnimation();
            scrollInProgress = false;
            populate();
            switchToHorizontal();
            requestParentDisallowIntercept(true);
            setScrollState(SCROLL_STATE_DRAGGING);
         } else if (scrollState == SCROLL_STATE_SETTLING && Math.abs(scroller.getFinalY() - scroller.getCurrY()) > closeEnoughDistance) {
            // Let the user 'catch' the pager as it animates.
            scroller.abortAnimation();
            scrollInProgress = false;
            populate();
            switchToVertical();
            requestParentDisallowIntercept(true);
            setScrollState(SCROLL_STATE_DRAGGING);
         } else {
            // Nearly finished or idle: the pending scroll is completed now and no drag starts yet.
            if (horizontal) {
               completeScrollHorizontal(false);
            } else {
               completeScrollVertical(false);
            }
            isDragging = false;
            isUnableToDrag = false;
         }
         break;
      case MotionEvent.ACTION_POINTER_UP:
         onSecondaryPointerUp(ev);
         break;
      }

      // The tracker gets every intercepted event, so velocity is available once onTouchEvent takes
      // over.
      if (velocityTracker == null) {
         velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement(ev);
      return isDragging;
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      if (horizontal) {
         layoutHorizontal(changed, l, t, r, b);
      } else {
         layoutVertical(changed, l, t, r, b);
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
      final int measuredWidth = getMeasuredWidth();
      final int maxGutterSize = measuredWidth / 10;
      // The edge zone is the smaller of 16 dp and a tenth of the width.
      edgeSize = Math.min(maxGutterSize, defaultEdgeSize);
      int childWidthSize = measuredWidth - getPaddingLeft() - getPaddingRight();
      int childHeightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
      int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
      // Make sure we have created all fragments that we need to have shown.
      populating = true;
      populate();
      populating = false;
      final int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
         final View child = getChildAt(i);
         if (child.getVisibility() != GONE) {
            PagerLayoutParams lp = (PagerLayoutParams)child.getLayoutParams();
            int widthSpec = MeasureSpec.makeMeasureSpec((int)(childWidthSize * lp.widthFactor), MeasureSpec.EXACTLY);
            child.measure(widthSpec, childHeightMeasureSpec);
         }
      }
   }

   @Override
   protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
      int index;
      int increment;
      int end;
      int count = getChildCount();
      if ((direction & FOCUS_FORWARD) != 0) {
         index = 0;
         increment = 1;
         end = count;
      } else {
         index = count - 1;
         increment = -1;
         end = -1;
      }
      for (int i = index; i != end; i += increment) {
         View child = getChildAt(i);
         if (child.getVisibility() == VISIBLE) {
            ItemInfo ii = infoForChild(child);
            if (ii != null && ii.position == currentItem) {
               if (child.requestFocus(direction, previouslyFocusedRect)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) {
      if (!(state instanceof PagerSavedState)) {
         super.onRestoreInstanceState(state);
         return;
      }
      PagerSavedState ss = (PagerSavedState)state;
      super.onRestoreInstanceState(ss.getSuperState());
      if (adapter != null) {
         adapter.restoreState(ss.adapterState, ss.loader);
      }
   }

   @Override
   public Parcelable onSaveInstanceState() {
      Parcelable superState = super.onSaveInstanceState();
      PagerSavedState ss = new PagerSavedState(superState);
      ss.position = currentItem;
      if (adapter != null) {
         ss.adapterState = adapter.saveState();
      }
      return ss;
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (w != oldw) {
         recalculateScrollX(w, oldw);
      }
      if (h != oldh) {
         recalculateScrollY(h, oldh);
      }
   }

   /**
    * After a width change with pages present, a running animation is retargeted to currentItem ×
    * the new width, assuming unit widths; otherwise the scroll scales with the width. For example,
    * scroll 2000 at a child width of 1000 becomes 1600 at 800. With no earlier size, it jumps to
    * the current page's offset, limited by lastOffset.
    */
   protected void recalculateScrollX(int w, int oldw) {
      if (oldw > 0 && !items.isEmpty()) {
         if (!scroller.isFinished()) {
            scroller.setFinalX(getCurrentItem() * getClientWidth());
         } else {
            final int childWidth = w - getPaddingLeft() - getPaddingRight();
            final int oldChildWidth = oldw - getPaddingLeft() - getPaddingRight();
            final int xpos = (int)((float)getScrollX() / oldChildWidth * childWidth);
            scrollTo(xpos, getScrollY());
         }
      } else {
         ItemInfo ii = infoForPosition(currentItem);
         final float scrollOffset = ii != null ? Math.min(ii.offset, lastOffset) : 0;
         final int childWidth = w - getPaddingLeft() - getPaddingRight();
         final int scrollPos = (int)(scrollOffset * childWidth);
         if (scrollPos != getScrollX()) {
            completeScrollHorizontal(false);
            scrollTo(scrollPos, getScrollY());
         }
      }
   }

   /**
    * Vertical counterpart of recalculateScrollX, using heights.
    */
   protected void recalculateScrollY(int h, int oldh) {
      if (oldh > 0 && !items.isEmpty()) {
         if (!scroller.isFinished()) {
            scroller.setFinalY(getCurrentItem() * getClientHeight());
         } else {
            final int childHeight = h - getPaddingTop() - getPaddingBottom();
            final int oldChildHeight = oldh - getPaddingTop() - getPaddingBottom();
            final int ypos = (int)((float)getScrollY() / oldChildHeight * childHeight);
            scrollTo(getScrollX(), ypos);
         }
      } else {
         ItemInfo ii = infoForPosition(currentItem);
         final float scrollOffset = ii != null ? Math.min(ii.offset, lastOffset) : 0;
         final int childHeight = h - getPaddingTop() - getPaddingBottom();
         final int scrollPos = (int)(scrollOffset * childHeight);
         if (scrollPos != getScrollY()) {
            completeScrollVertical(false);
            scrollTo(getScrollX(), scrollPos);
         }
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (fakeDragging) {
         return true;
      }

      if (isControlled) {
         return false;
      }

      if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
         return false;
      }
      if (adapter == null || adapter.getCount() == 0) {
         return false;
      }
      if (velocityTracker == null) {
         velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement(ev);
      boolean needsInvalidate = false;
      final int action = ev.getAction() & MotionEvent.ACTION_MASK;
      switch (action) {
      case MotionEvent.ACTION_DOWN:
         // A new touch stops any animation, and since scrollInProgress is cleared, populate
         // rebuilds the pages at once.
         scroller.abortAnimation();
         scrollInProgress = false;
         populate();
         // Remember where the motion event started
         lastMotionX = initialMotionX = ev.getX();
         lastMotionY = initialMotionY = ev.getY();
         activePointerId = ev.getPointerId(0);
         break;
      case MotionEvent.ACTION_MOVE:
         // Reached when the gesture came here without interception. The axis is picked when a move
         // from the last position passes the slop and exceeds the movement on the other axis.
         if (!isDragging) {
            final int pointerIndex = ev.findPointerIndex(activePointerId);
            if (pointerIndex == -1) {
               needsInvalidate = resetTouch();
               break;
            }
            final float x = ev.getX(pointerIndex);
            final float xDiff = Math.abs(x - lastMotionX);
            final float y = ev.getY(pointerIndex);
            final float yDiff = Math.abs(y - lastMotionY);
            if (xDiff > touchSlop && xDiff > yDiff) {
               switchToHorizontal();
               requestParentDisallowIntercept(true);
               lastMotionX = x - initialMotionX > 0 ? initialMotionX + touchSlop : initialMotionX - touchSlop;
               lastMotionY = y;
            } else if (yDiff > touchSlop && yDiff > xDiff) {
               switchToVertical();
               requestParentDisallowIntercept(true);
               lastMotionY = y - initialMotionY > 0 ? initialMotionY + touchSlop : initialMotionY - touchSlop;
               lastMotionX = x;
            }
            if (isDragging) {
               setScrollState(SCROLL_STATE_DRAGGING);
               setScrollingCacheEnabled(true);
               final ViewParent parent = getParent();
               if (parent != null) {
                  parent.requestDisallowInterceptTouchEvent(true);
               }
            }
         }
         // Not else!
         if (isDragging) {
            // Scroll to follow the motion event
            final int activePointerIndex = ev.findPointerIndex(activePointerId);
            if (horizontal) {
               needsInvalidate = performDragHorizontal(ev.getX(activePointerIndex));
            } else {
               needsInvalidate = performDragVertical(ev.getY(activePointerIndex));
            }
         }
         break;
      case MotionEvent.ACTION_UP:
         // Release: the velocity in px/s, capped, and the fraction of the page at the leading edge
         // pick the target page. scrollInProgress keeps the pages fixed until the settle ends.
         if (isDragging) {
            final VelocityTracker velocityTracker1 = velocityTracker;
            velocityTracker1.computeCurrentVelocity(1000, maximumFlingVelocity);
            if (horizontal) {
               final int initialVelocity =
                  (int)VelocityTrackerCompat.getXVelocity(velocityTracker1, activePointerId);
               scrollInProgress = true;
               final int width = getClientWidth();
               final int scrollX = getScrollX();
               final ItemInfo ii = infoForCurrentScrollX();
               if (ii != null) {
                  final int currentPage = ii.position;
                  float pageOffset;
                  if (rightToLeft) {
                     // Right to left, scroll x is negative, so the fraction uses the mirrored page
                     // offset.
                     pageOffset = (-ii.offset - (float)scrollX / width) / ii.widthFactor;
                  } else {
                     pageOffset = ((float)scrollX / width - ii.offset) / ii.widthFactor;
                  }
                  final int activePointerIndex = ev.findPointerIndex(activePointerId);
                  final float x = ev.getX(activePointerIndex);
                  final int totalDelta = (int)(x - initialMotionX);
                  int nextPage = determineTargetPage(currentPage, pageOffset, initialVelocity, totalDelta);
                  setCurrentItemImpl(nextPage, true, true, initialVelocity);
                  needsInvalidate = resetTouch();
               }
            } else {
               final int initialVelocity = (int)VelocityTrackerCompat.getYVelocity(velocityTracker1, activePointerId);
               scrollInProgress = true;
               final int height = getClientHeight();
               final int scrollY = getScrollY();
               final ItemInfo ii = infoForCurrentScrollY();
               if (ii != null) {
                  final int currentPage = ii.position;
                  final float pageOffset = ((float)scrollY / height - ii.offset) / ii.widthFactor;
                  final int activePointerIndex = ev.findPointerIndex(activePointerId);
                  final float y = ev.getY(activePointerIndex);
                  final int totalDelta = (int)(y - initialMotionY);
                  int nextPage = determineTargetPage(currentPage, pageOffset, initialVelocity, totalDelta);
                  setCurrentItemImpl(nextPage, true, true, initialVelocity);
                  needsInvalidate = resetTouch();
               }
            }
         }
         break;
      case MotionEvent.ACTION_CANCEL:
         if (isDragging) {
            if (horizontal) {
               // A cancelled drag settles back to the current item at the default duration.
               smoothScrollToItemHorizontal(currentItem, true, 0, false);
            } else {
               smoothScrollToItemVertical(currentItem, true, 0, false);
            }
            needsInvalidate = resetTouch();
         }
         break;
      // A new pointer becomes the active one; lastMotionX and lastMotionY are moved to it.
      case MotionEvent.ACTION_POINTER_DOWN: {
         // Later moves read this pointer, since activePointerId now names it.
         final int index = MotionEventCompat.getActionIndex(ev);
         final float x = ev.getX(index);
         lastMotionX = x;
         lastMotionY = ev.getY(index);
         activePointerId = ev.getPointerId(index);
         break;
      }
      case MotionEvent.ACTION_POINTER_UP:
         onSecondaryPointerUp(ev);
         // Re-reads the baseline from whichever pointer is now active.
         lastMotionX = ev.getX(ev.findPointerIndex(activePointerId));
         break;
      }
      if (needsInvalidate) {
         ViewCompat.postInvalidateOnAnimation(this);
      }
      return true;
   }

   @Override
   public void removeView(View view) {
      if (populating) {
         removeViewInLayout(view);
      } else {
         super.removeView(view);
      }
   }

   /**
    * Only one listener is held; the previous one is returned so the caller can restore it.
    */
   public PagerListener setPageListener(PagerListener listener) {
      PagerListener old = pageListener;
      this.pageListener = listener;
      return old;
   }

   /**
    * Tears down the old adapter first. Its observer is unregistered, all its pages are destroyed
    * inside one update bracket, the children are removed, and the position and scroll go back to
    * 0. For a new adapter the observer is registered and its count recorded. The pages are then
    * built at once, or left to the layout already pending if the first layout has not happened.
    */
   public void setAdapter(PagerAdapter adapter) {
      if (this.adapter != null) {
         if (this.dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(this.dataSetObserver);
         }
         this.adapter.startUpdate(this);
         for (int i = 0; i < items.size(); i++) {
            ItemInfo ii = (ItemInfo)items.get(i);
            this.adapter.destroyItem(this, ii.position, ii.object);
         }
         this.adapter.finishUpdate(this);
         items.clear();
         removeAllViews();
         currentItem = 0;
         scrollTo(0, 0);
      }
      this.adapter = adapter;
      this.expectedAdapterCount = 0;
      if (adapter != null) {
         if (this.dataSetObserver == null) {
            this.dataSetObserver = new PagerDataSetObserver();
         }
         this.adapter.registerDataSetObserver(this.dataSetObserver);
         this.scrollInProgress = false;
         final boolean wasFirstLayout = firstLayout;
         firstLayout = true;
         this.expectedAdapterCount = this.adapter.getCount();
         if (wasFirstLayout) {
            requestLayout();
         } else {
            populate();
         }
      }
      if (onPageChangeListeners != null && !onPageChangeListeners.isEmpty() && onPageChangeListeners.size() > 0) {
         java.util.Objects.requireNonNull(onPageChangeListeners.get(0));
         throw null;
      }
   }

   /**
    * Animates to the item unless the first layout is still pending, in which case layout jumps
    * there.
    */
   public void setCurrentItem(int item) {
      scrollInProgress = false;
      setCurrentItemInternal(item, !firstLayout, false);
   }

   public void setIsControlled(boolean lock) {
      isControlled = lock;
   }

   /**
    * Upper limit and default for settle animations; velocity-based settles are still at least 250
    * ms.
    */
   public void setMaxSettleDuration(int milliseconds) {
      maxSettleDuration = milliseconds;
   }

   /**
    * @param item the item to select
    *
    * @param smoothScroll True to smoothly scroll to the new item, false to transition immediately
    *
    * @param always Whether to populate even if the item is already selected
    */
   void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
      setCurrentItemImpl(item, smoothScroll, always, 0);
   }

   /**
    * Clamps item into the adapter's range, and does nothing if it is already current, unless
    * always is set or no pages exist. A jump beyond offscreenPageLimit marks every page
    * needsRefresh, so none is destroyed during the scroll; for example, limit 1 from 2 to 5.
    * Before the first layout it only records the item and requests layout. Otherwise it rebuilds
    * pages around the item and scrolls along the current axis.
    */
   void setCurrentItemImpl(int item, boolean smoothScroll, boolean always, int velocity) {
      if (adapter == null || adapter.getCount() <= 0) {
         setScrollingCacheEnabled(false);
         return;
      }
      if (!always && currentItem == item && items.size() != 0) {
         setScrollingCacheEnabled(false);
         return;
      }

      if (item < 0) {
         item = 0;
      } else if (item >= adapter.getCount()) {
         item = adapter.getCount() - 1;
      }
      final int pageLimit = offscreenPageLimit;
      if (item > currentItem + pageLimit || item < currentItem - pageLimit) {
         // We are doing a jump by more than one page. To avoid glitches, we want to keep all current pages in the view until the scroll ends.
         for (int i = 0; i < items.size(); i++) {
            ((ItemInfo)items.get(i)).needsRefresh = true;
         }
      }
      final boolean dispatchSelected = currentItem != item;
      if (firstLayout) {
         // Layout will jump to the item
         currentItem = item;
         if (dispatchSelected) {
            dispatchPageChangeStarted(item);
         }
         requestLayout();
      } else {
         if (item != currentItem) {
            // A change of item makes the current axis the one to return to.
            horizontalPaging = horizontal;
         }
         populateItems(item);
         if (horizontal) {
            smoothScrollToItemHorizontal(item, smoothScroll, velocity, dispatchSelected);
         } else {
            smoothScrollToItemVertical(item, smoothScroll, velocity, dispatchSelected);
         }
      }
   }

   /**
    * Values below 1 become 1; pages are rebuilt only when the limit actually changes.
    */
   public void setOffscreenPageLimit(int limit) {
      if (limit < 1) {
         limit = 1;
      }
      if (limit != offscreenPageLimit) {
         offscreenPageLimit = limit;
         populate();
      }
   }

   /**
    * Only stores the flag; layouts, drags and draws read it afterwards.
    */
   public void setRightToLeft(boolean flag) { rightToLeft = flag; }

   /**
    * The listener hears only real changes of state.
    */
   void setScrollState(int newState) {
      if (scrollState == newState) { return; }
      scrollState = newState;
      dispatchScrollStateChanged(newState);
   }

   /**
    * Tests whether a view or one of its descendants under the given point can scroll horizontally.
    *
    * @param v view to test
    * @param checkV whether the view itself is tested
    * @param dx delta scrolled in pixels
    * @param x x coordinate of the active touch point
    * @param y y coordinate of the active touch point
    */
   protected boolean canScrollDescendants(View v, boolean checkV, int dx, int x, int y) {
      if (v instanceof ViewGroup) {
         final ViewGroup group = (ViewGroup)v;
         final int scrollX = v.getScrollX();
         final int scrollY = v.getScrollY();
         final int count = group.getChildCount();
         // Count backwards - let topmost views consume scroll distance first.
         for (int i = count - 1; i >= 0; i--) {
            final View child = group.getChildAt(i);
            if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
               && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
               && canScrollDescendants(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
               return true;
            }
         }
      }
      return checkV && ViewCompat.canScrollHorizontally(v, -dx);
   }

   /**
    * Offers scroll-forward and scroll-backward accessibility actions that move one page through
    * setCurrentItem. They are available only when canScrollHorizontally allows that direction.
    */
   class PagerAccessibilityDelegate extends AccessibilityDelegateCompat {
      private boolean hasMultiplePages() {
         PagerAdapter adapter = PagerView.this.adapter;
         return adapter != null && adapter.getCount() > 1;
      }

      @Override
      public boolean performAccessibilityAction(View host, int action, Bundle args) {
         if (super.performAccessibilityAction(host, action, args)) {
            return true;
         }
         switch (action) {
         case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
            if (PagerView.this.canScrollHorizontally(1)) {
               PagerView.this.setCurrentItem(PagerView.this.currentItem + 1);
               return true;
            }
            return false;
         case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
            if (PagerView.this.canScrollHorizontally(-1)) {
               PagerView.this.setCurrentItem(PagerView.this.currentItem - 1);
               return true;
            }
            return false;
         }
         return false;
      }

      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
         super.onInitializeAccessibilityNodeInfo(host, info);
         info.setClassName(PagerView.class.getName());
         info.setScrollable(hasMultiplePages());
         if (PagerView.this.canScrollHorizontally(1)) {
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
         }
         if (PagerView.this.canScrollHorizontally(-1)) {
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
         }
      }

      @Override
      public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
         super.onInitializeAccessibilityEvent(host, event);
         event.setClassName(PagerView.class.getName());
         AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
         record.setScrollable(hasMultiplePages());
         // Scroll events report the page count and the current page as both ends of the visible
         // range.
         if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            PagerAdapter adapter = PagerView.this.adapter;
            if (adapter != null) {
               record.setItemCount(adapter.getCount());
               record.setFromIndex(PagerView.this.currentItem);
               record.setToIndex(PagerView.this.currentItem);
            }
         }
      }
   }

   /**
    * Both adapter notifications lead to the same dataSetChanged handling.
    */
   private class PagerDataSetObserver extends DataSetObserver {
      PagerDataSetObserver() {}

      @Override
      public void onChanged() {
         PagerView.this.dataSetChanged();
      }

      @Override
      public void onInvalidated() {
         PagerView.this.dataSetChanged();
      }
   }

   /**
    * Callback interface for page changes and overscrolled edges.
    */
   public interface PagerListener {
      /**
       * Called through endScrollRunnable when a settle completes, with the page then current.
       */
      void onPageSelected(int position);

      /**
       * Called from dispatchScrollX/Y. The flag is true only for a scroll on the side of 0 away
       * from the laid-out pages.
       */
      void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean leftToRight);

      /**
       * Called when a fake drag ends while the end edge is armed.
       */
      void onEndEdgeReleased();

      void onPageScrollStateChanged(int state);

      /**
       * Asked for when no edge image is available; null draws nothing.
       */
      String provideEdgeLabel();

      /**
       * Called when a move to another page begins, or when the item is set before the first
       * layout.
       */
      void onPageChangeStarted(int position);

      void onStartEdgeReleased();

      /**
       * Asked for on every frame while overscrolled, with atEnd true for the end edge; the pager
       * releases the returned frame after drawing it.
       */
      ImageFrame provideEdgeImage(boolean atEnd);

      /**
       * Receives the pager's own edgeRect, the same object on every call.
       */
      void onEdgeBoundsChanged(RectF bounds);
   }

   @Override
   public boolean canScrollHorizontally(int direction) {
      if (adapter == null) { return false; }
      final int width = getClientWidth();
      final int scrollX = getScrollX();
      if (direction < 0) {
         return scrollX > (int)(width * firstOffset);
      } else if (direction > 0) {
         return scrollX < (int)(width * lastOffset);
      } else {
         return false;
      }
   }

   @Override
   protected boolean checkLayoutParams(LayoutParams p) { return p instanceof PagerLayoutParams && super.checkLayoutParams(p); }
}
