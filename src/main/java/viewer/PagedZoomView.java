/*
 * Displays a PageDocument, a row or column of pages, as a zoomable, pannable view that draws each
 * visible page's tile bitmap and can animate page flips. All mapping rests on two shared fields: a
 * view point equals the source point times scale plus translation, and updateTransform keeps both
 * inside limits set by panLimit, maxScale and the fit scales. onTouchEvent feeds a GestureDetector
 * for double tap, fling and single tap, then handleTouch for pinch, pan, quick scroll and
 * over-drag. One reused ZoomAnimation is stepped in onDraw, which also reports the current page
 * and the visible range to listeners. Until a document is set and both view and source have size,
 * the coordinate helpers return NaN or null.
 */
package viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;

public class PagedZoomView extends View
{
    /**
     * Drawing objects are created on the first onDraw call and reused for every later frame, so
     * drawing a page allocates nothing.
     */
    private Paint paint;
    private Rect rect;
    private RectF rectF;
    private Matrix matrix;
    /**
     * When false, handleTouch returns false at once and the double-tap callback falls through to
     * the superclass, so pinch, pan and double-tap zoom are all off.
     */
    private boolean zoomEnabled = true;
    /**
     * When true, a double tap does not zoom at once; it arms quick scroll through dragging, and
     * the zoom runs on release only if the finger never moved.
     */
    private boolean quickScrollEnabled = false;
    /**
     * Total document size in source units, truncated to int from getTotalWidth and getTotalHeight;
     * zero means no content, and measuring, readiness checks and the scale limits treat zero as
     * not ready.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Set once by checkViewReady when view size, source size and document are all present; only
     * reset(true) clears it.
     */
    private boolean viewReady;
    private boolean layoutReady;
    /**
     * Bound to the looper of the thread that constructed the view; message 1 fires the long press
     * 600 ms after a single-finger down, and message 2 redraws for tiles that report a frame
     * delay.
     */
    private Handler handler;
    private PageDocument document;
    /**
     * Double-tap targets: the max is the zoom-in scale and the min the zoom-out floor; the setters
     * keep the max at least as large as the min.
     */
    private float doubleTapZoomScaleMax;
    private float doubleTapZoomScaleMin;
    private int doubleTapZoomDuration;
    /**
     * Chooses how handleDoubleTap applies its target scale: 3 jumps through setPendingScale, 1
     * animates around the tapped point when zooming in, and 2 always animates with zoomTo.
     */
    private int doubleTapZoomStyle;
    /**
     * The one animation instance, created lazily by ensureAnimatorCreated and reconfigured for
     * each new zoom or pan, so starting one replaces any in progress.
     */
    private ZoomAnimation zoomAnimator;
    /**
     * Translation at the moment the current pan or pinch was anchored; each move derives the new
     * translation from it plus the finger's travel from touchDownPoint.
     */
    private PointF startTranslation;
    private PointF touchDownPoint;
    private PointF previousTranslation;
    /**
     * View position of the source origin: viewX = sourceX * scale + translation.x. It stays null
     * until the first updateTransform or applyPendingScale creates it.
     */
    private PointF translation;
    /**
     * Finger distance when the current pinch was anchored; pinch moves are processed only while it
     * is positive.
     */
    private float pinchStartDistance;
    /**
     * False until a translation exists for the current content; the conversions return NaN or
     * null, and onTouchEvent consumes all input while it is false.
     */
    private boolean translateReady;
    /**
     * A scale and source centre waiting to be applied; applyPendingScale uses them on the next
     * frame once both view and source have non-zero size.
     */
    private boolean pendingScaleSet;
    /**
     * Set by setPendingScale; when pan is disabled, pinch and double tap keep fixedCenterX and
     * fixedCenterY at the view centre instead of the content centre.
     */
    private boolean fixedCenterMode;
    /**
     * View pixels per source unit; reset sets it to 0, which updateTransform raises to the lowest
     * allowed scale on the next update.
     */
    private float scale;
    /**
     * Scale when the current pinch was anchored; each pinch move multiplies it by the ratio of the
     * current to the anchored finger distance.
     */
    private float baseScale;
    private float pendingScale;
    private float pendingCenterX;
    private float pendingCenterY;
    private float fixedCenterX;
    private float fixedCenterY;
    /**
     * zooming marks an active pinch; panStarted marks that movement has passed the slop, so later
     * moves skip the slop test.
     */
    private boolean zooming;
    private boolean panStarted;
    private GestureDetector gestureDetector;
    /**
     * An over-drag hands the drag to overDragListener instead of panning; the axis is fixed when
     * it starts, and dragStart holds the last raw coordinate so each callback gets the movement
     * since the previous event.
     */
    private boolean overDragging;
    private boolean overDragHorizontal;
    private float dragStart;
    private float longPressX;
    private float longPressY;
    /**
     * Page number last sent to onPageChanged; -1 makes the next draw report the current page
     * again.
     */
    private int lastPageIndex;
    private boolean showPageNumber;
    private boolean showPageBorder;
    private int whiteTextColor;
    /**
     * Parameters of the last tile request sent to onTileChanged; updateTileState compares against
     * them so the listener is called only on change, and -1 values force a new request.
     */
    private int lastRequestId;
    private int cachedColumn;
    private int cachedRow;
    private int cachedX;
    private int cachedY;
    /**
     * Notifications held back during pinch moves and delivered when a pointer is released, so
     * listeners see the settled scale or page span once rather than on every move.
     */
    private boolean pendingScaleNotify;
    private boolean pendingPageNotify;
    /**
     * Whole pages spanned by the scaled content along the height or width, recomputed on each
     * pinch move and reported with fitWidth through onPageSpanChanged.
     */
    private int pageSpan;
    /**
     * Quick-scroll state: a double tap arms dragging when quickScrollEnabled is set, and
     * tapHandled becomes true once the finger moves so the release does not also zoom.
     */
    private boolean dragging;
    private boolean tapHandled;
    /**
     * Source point of the double tap that armed quick scroll; the zoom uses it if the finger is
     * released without moving.
     */
    private PointF doubleTapPoint;
    /**
     * Five density-independent pixels in device pixels, for example 13.75 px at density 2.75; used
     * as the movement threshold and, times four, as the snap window for pinch snapping.
     */
    private final float touchSlop;
    /**
     * Largest pointer count seen in the current gesture; zero makes moves be ignored, which is how
     * the long press and the hand-off to the parent end a gesture.
     */
    private int pointerCount;
    /**
     * True when Build.BOARD equals "windows"; on such boards, events carrying flag 0x8 go to
     * onWheelScroll instead of panning.
     */
    private static final boolean windowsBoard;
    private PageChangeListener pageChangeListener;
    private TapListener tapListener;
    private OverDragListener overDragListener;
    private ImageEventListener imageListener;
    /**
     * Translation limit mode read by clampTranslation: 2 drops the centring of small content, 3
     * lets the content edges reach the view centre, and other values keep content covering or
     * centred in the view.
     */
    private int panLimit;
    private float minScale;
    /**
     * Upper bound for every scale change, applied by clampScale and pinch; the constructor's 2.0
     * is overwritten straight away through setMinimumDpi(160).
     */
    private float maxScale;
    private boolean panEnabled;
    /**
     * True when the last pinch snap matched the view width rather than its height.
     */
    private boolean fitWidth;
    /**
     * Shared by all instances: time of the last wheel-type event, so onWheelScroll receives the
     * milliseconds since the previous one in any view.
     */
    private static long lastEventTime;
    
    static {
        windowsBoard = "windows".equals(Build.BOARD);
        lastEventTime = 0L;
    }
    
    public PagedZoomView(final Context context) {
        this(context, null);
    }
    
    /**
     * Order matters: setMinimumDpi and setDoubleTapZoomMaxDpi overwrite maxScale and
     * doubleTapZoomScaleMax with densityDpi / 160 using integer division, for example 480 / 160 =
     * 3 and 420 / 160 = 2. computeMinScale returns 0 here because no source size exists yet.
     */
    public PagedZoomView(final Context context, final AttributeSet set) {
        super(context, set);
        this.maxScale = 2.0f;
        this.minScale = this.computeMinScale();
        this.panLimit = 1;
        this.panEnabled = true;
        this.zoomEnabled = true;
        this.quickScrollEnabled = false;
        this.doubleTapZoomScaleMax = 1.0f;
        this.doubleTapZoomScaleMin = 0.0f;
        this.doubleTapZoomStyle = 1;
        this.doubleTapZoomDuration = 500;
        this.translateReady = false;
        this.pendingScaleSet = false;
        this.fixedCenterMode = false;
        this.overDragging = false;
        this.overDragHorizontal = false;
        this.dragStart = 0.0f;
        this.longPressX = 0.0f;
        this.longPressY = 0.0f;
        this.showPageNumber = false;
        this.showPageBorder = false;
        this.whiteTextColor = -1;
        this.pendingScaleNotify = false;
        this.pendingPageNotify = false;
        this.fitWidth = false;
        this.pageSpan = 0;
        this.touchSlop = 5.0f * this.getResources().getDisplayMetrics().density;
        this.setMinimumDpi(160);
        this.setDoubleTapZoomMaxDpi(160);
        this.setGestureDetector(context);
        // The callback reports every message as handled; only the two codes below do anything.
        this.handler = new Handler(msg -> {
            switch (msg.what) {
                case 1: {
                    // long press
                    if (PagedZoomView.this.tapListener != null && PagedZoomView.this.tapListener.onTap(false, PagedZoomView.this.longPressX, PagedZoomView.this.longPressY)) {
                        // When the listener consumes the long press, pointerCount and dragging are
                        // cleared, so the rest of this touch neither pans nor quick-scrolls.
                        PagedZoomView.this.pointerCount = 0;
                        PagedZoomView.this.dragging = false;
                    }
                    break;
                }
                case 2: {
                    // onDraw posts message 2 for tiles with a frame delay, so animated pages keep
                    // redrawing while they are visible.
                    PagedZoomView.this.invalidate();
                    break;
                }
            }
            return true;
        });
    }
    
    private int sourceHeightValue() {
        return this.sourceHeight;
    }
    
    /**
     * Weighted sum of the red, green and blue bytes with the standard luma weights, ignoring
     * alpha; under 120 of 255 counts as dark. Example: grey 0x404040 gives 64, dark; 0x808080
     * gives 128, not dark.
     */
    private static boolean isDarkColor(final int color) {
        return ((color & 0xFF0000) >> 16) * 0.2126 + ((color & 0xFF00) >> 8) * 0.7152 + (color & 0xFF) * 0.0722 < 120.0;
    }
    
    /**
     * Rounds to three decimals before taking the ceiling so float noise does not add a step:
     * 2.0004 gives 2, 2.0006 gives 3. The flip methods divide a remaining distance by this count
     * to get equal steps.
     */
    private static int ceilRound(final float n) {
        return (int)Math.ceil(Math.round(n * 1000.0f) / 1000.0f);
    }
    
    /**
     * Euclidean distance; the argument order is both x values first, then both y values.
     */
    private float distance(final float x1, final float x2, final float y1, final float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Quadratic ease-in for the first half of the duration and ease-out for the second, giving
     * from at time 0 and from + change at the full duration. Example with from 0, change 100,
     * duration 500: time 125 gives 12.5, time 250 gives 50, time 375 gives 87.5.
     */
    private static float easeInOutQuad(final long time, final float from, final float change, final long duration) {
        float progress = time / (duration / 2.0f);
        float factor;
        if (progress < 1.0f) {
            factor = change / 2.0f * progress;
        }
        else {
            final float shifted = progress - 1.0f;
            factor = -change / 2.0f;
            progress = shifted * (shifted - 2.0f) - 1.0f;
        }
        return factor * progress + from;
    }
    
    /**
     * Quadratic ease-out: fast start, slowing to reach from + change at the full duration. With
     * from 0 and change 100, half the duration gives 75.
     */
    private static float easeOutQuad(final long time, final float from, final float change, final long duration) {
        final float progress = (float)time / duration;
        return -change * progress * (progress - 2.0f) + from;
    }
    
    /**
     * Exponential ease-out whose exponent is spread over four durations: at time 0.4 times the
     * duration the result is from + change / 2, since 2^-1 is 0.5.
     */
    private static float easeOutExpo(final long time, final float from, final float change, final long duration) {
        return (float)(change * (-Math.pow(2.0, time / (duration * 4.0f) * -10.0f) + 1.0) + from);
    }
    
    /**
     * Builds a fresh detector whose listener reads the view's live fields; reset and the
     * double-tap callback both call this again, so the old detector's tracked tap sequence is no
     * longer consulted.
     */
    private void setGestureDetector(final Context context) {
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(final MotionEvent motionEvent) {
                // Acts only when zoom is enabled and the view and translation are ready; otherwise
                // the superclass handles it.
                if (PagedZoomView.this.zoomEnabled && PagedZoomView.this.viewReady && PagedZoomView.this.translateReady) {
                    PagedZoomView.this.setGestureDetector(context);
                    // Quick-scroll path: record where and from which translation the drag begins
                    // and the tapped source point, then return false so onTouchEvent still passes
                    // this event on to handleTouch.
                    if (PagedZoomView.this.quickScrollEnabled) {
                        PagedZoomView.this.touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
                        PagedZoomView.this.startTranslation.set(PagedZoomView.this.translation.x, PagedZoomView.this.translation.y);
                        PagedZoomView.this.dragging = true;
                        if (PagedZoomView.this.doubleTapPoint == null) {
                            PagedZoomView.this.doubleTapPoint = new PointF();
                        }
                        PagedZoomView.this.viewToSourcePoint(PagedZoomView.this.touchDownPoint, PagedZoomView.this.doubleTapPoint);
                        PagedZoomView.this.tapHandled = false;
                        return false;
                    }
                    // Plain double tap: zoom at once around the tapped source point, with
                    // touchDownPoint as the view position to hold still; returning true makes
                    // onTouchEvent clear pinch and pan state.
                    PagedZoomView.this.touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
                    PagedZoomView.this.handleDoubleTap(PagedZoomView.this.viewToSourceX(motionEvent.getX()), PagedZoomView.this.viewToSourceY(motionEvent.getY()), PagedZoomView.this.touchDownPoint);
                    return true;
                }
                return super.onDoubleTapEvent(motionEvent);
            }
            
            @Override
            public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
                // A fling counts only when pan is enabled, the view is ready, the finger travelled
                // more than 50 px on some axis, moved faster than 500 px/s on some axis, and no
                // pinch is active.
                if (PagedZoomView.this.panEnabled && PagedZoomView.this.viewReady && PagedZoomView.this.translateReady && motionEvent != null && motionEvent2 != null && (Math.abs(motionEvent.getX() - motionEvent2.getX()) > 50.0f || Math.abs(motionEvent.getY() - motionEvent2.getY()) > 50.0f) && (Math.abs(velocityX) > 500.0f || Math.abs(velocityY) > 500.0f) && !PagedZoomView.this.zooming) {
                    // On the board matched by windowsBoard, flagged flings become wheel scrolls:
                    // the larger of the two displacements is passed along with the time since the
                    // previous wheel event.
                    if (PagedZoomView.windowsBoard && (motionEvent.getFlags() & 0x8) != 0x0) {
                        if (PagedZoomView.this.tapListener != null) {
                            final long eventTime = motionEvent2.getEventTime();
                            final long elapsed = motionEvent.getEventTime() - PagedZoomView.lastEventTime;
                            PagedZoomView.lastEventTime = eventTime;
                            final float deltaY = motionEvent2.getY() - motionEvent.getY();
                            final float deltaX = motionEvent2.getX() - motionEvent.getX();
                            if (Math.abs(deltaY) > Math.abs(deltaX)) {
                                PagedZoomView.this.tapListener.onWheelScroll(elapsed, deltaY, motionEvent.getX(), motionEvent.getY());
                            }
                            else {
                                PagedZoomView.this.tapListener.onWheelScroll(elapsed, deltaX, motionEvent.getX(), motionEvent.getY());
                            }
                        }
                    }
                    else {
                        // Projects the fling: target translation = current + velocity *
                        // (autoscroll duration / 2000). Example: 400 ms gives factor 0.2, so
                        // velocityX -3000 px/s shifts 600 px, which at scale 2 moves the centre
                        // 300 source units toward larger x. The target centre is not pre-clamped
                        // (limit false), but onDraw's updateTransform clamps each frame; the pan
                        // uses quadratic ease-out over the same duration.
                        final int autoscrollDuration = AppSettings.getAutoscrollDuration(PagedZoomView.this.getContext());
                        final float factor = autoscrollDuration / 2000.0f;
                        final float targetX = PagedZoomView.this.translation.x + velocityX * factor;
                        final float targetY = PagedZoomView.this.translation.y + factor * velocityY;
                        final ZoomAnimation zoomAnimatorAt = PagedZoomView.this.zoomAnimatorAt((PagedZoomView.this.getWidth() / 2.0f - targetX) / PagedZoomView.this.scale, (PagedZoomView.this.getHeight() / 2.0f - targetY) / PagedZoomView.this.scale, false);
                        if (zoomAnimatorAt != null) {
                            zoomAnimatorAt.setEasing(1).setDuration(autoscrollDuration).start();
                        }
                    }
                    // Returns false even after handling, so on the release event onTouchEvent
                    // still runs handleTouch.
                    return false;
                }
                return super.onFling(motionEvent, motionEvent2, velocityX, velocityY);
            }
            
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
                // Runs only after the double-tap window passes without a second tap; onTap gets
                // true here, while the long press passes false. performClick runs whether or not a
                // listener is set.
                if (PagedZoomView.this.tapListener != null) {
                    PagedZoomView.this.tapListener.onTap(true, motionEvent.getX(), motionEvent.getY());
                }
                PagedZoomView.this.performClick();
                return true;
            }
        });
    }
    
    /**
     * Returns the current readiness, but performs the one-time transition only on the first true
     * result: the pending scale is applied before viewReady is set, then the onViewReady hook and
     * the listener run.
     */
    private boolean checkViewReady() {
        final boolean viewReady = this.getWidth() > 0 && this.getHeight() > 0 && this.sourceWidth > 0 && this.sourceHeight > 0 && this.document != null;
        if (!this.viewReady && viewReady) {
            this.applyPendingScale();
            this.viewReady = true;
            this.onViewReady();
            if (this.imageListener != null) {
                this.imageListener.onReady();
            }
        }
        return viewReady;
    }
    
    /**
     * Readiness here needs only a document; the one-time hook runs in the same order as in
     * checkViewReady.
     */
    private boolean checkLayoutReady() {
        final boolean documentSet = this.hasDocument();
        if (!this.layoutReady && documentSet) {
            this.applyPendingScale();
            this.layoutReady = true;
            this.onLayoutReady();
        }
        return documentSet;
    }
    
    /**
     * Returns null until the view is ready, so callers must check before chaining setters.
     */
    private ZoomAnimation zoomAnimatorAt(final float x, final float y, final boolean limit) {
        return this.ensureAnimatorCreated() ? this.zoomAnimator.zoomToX(x, y, limit) : null;
    }
    
    /**
     * Swaps in a new document. If the old content had a size and the new total size differs,
     * reset(false) clears scale and translation so the new content is re-fitted; same-size content
     * keeps its zoom and position. The old document is recycled and every cache set to -1, so the
     * next draw reports the page and requests tiles afresh.
     */
    private synchronized void applyDocument(final PageDocument newDocument) {
        final int width = this.sourceWidth;
        if (width > 0 && this.sourceHeight > 0 && (width != newDocument.getTotalWidth() || this.sourceHeight != newDocument.getTotalHeight())) {
            this.reset(false);
        }
        if (this.document != null) {
            this.document.recycle();
        }
        this.document = newDocument;
        this.lastPageIndex = -1;
        this.lastRequestId = -1;
        this.cachedX = -1;
        this.cachedY = -1;
        this.cachedColumn = -1;
        this.cachedRow = -1;
        this.sourceWidth = (int)newDocument.getTotalWidth();
        this.sourceHeight = (int)newDocument.getTotalHeight();
        // Both checks run so each one-time transition can fire; layout is requested because
        // onMeasure derives its size from the source dimensions.
        final boolean viewReady = this.checkViewReady();
        final boolean layoutReady = this.checkLayoutReady();
        if (viewReady || layoutReady) {
            this.invalidate();
            this.requestLayout();
        }
    }
    
    /**
     * Touch state machine for down, up and move actions, including the forms for extra fingers. It
     * returns true when the event was used; false lets onTouchEvent fall back to the superclass.
     */
    private boolean handleTouch(final MotionEvent motionEvent) {
        if (!this.zoomEnabled) {
            return false;
        }
        // With button state exactly BUTTON_SECONDARY the press goes to onRightClick, and the view
        // does not handle the gesture further.
        if (this.tapListener != null && motionEvent.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
            this.tapListener.onRightClick();
            return false;
        }
        // A multi-pointer event from a device that supports source 8194 is treated as a single
        // pointer, so it pans instead of pinching.
        int touchCount = motionEvent.getPointerCount();
        if (touchCount >= 2 && motionEvent.getDevice().supportsSource(8194)) {
            touchCount = 1;
        }
        // During an over-drag, extra fingers are ignored so the listener's drag is not turned into
        // a pinch.
        if (touchCount >= 2 && this.overDragging) {
            return false;
        }
        // Action 0 is the first finger down and 5 and 261 are further fingers down; 1, 6 and 262
        // are the matching releases, and 2 is a move.
        switch (motionEvent.getAction()) {
            case 0:
            case 5:
            case 261: {
                // A new touch halts any running animation, since finished is true while one runs
                // and onDraw steps it only then; the parent is told not to intercept while this
                // view tracks the gesture.
                if (this.zoomAnimator != null) {
                    this.zoomAnimator.finished = false;
                }
                this.requestDisallowIntercept(true);
                this.pointerCount = Math.max(this.pointerCount, touchCount);
                // Second finger: anchor the pinch at the current distance, scale, translation and
                // midpoint, and cancel the pending long press.
                if (touchCount >= 2) {
                    final float distance = this.distance(motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1));
                    if (this.zoomEnabled) {
                        this.pinchStartDistance = distance;
                        this.baseScale = this.scale;
                        this.startTranslation.set(this.translation.x, this.translation.y);
                        this.touchDownPoint.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
                    }
                    else {
                        this.pointerCount = 0;
                    }
                    this.handler.removeMessages(1);
                    return true;
                }
                // Single finger: anchor a pan, then offer the gesture to the over-drag listener,
                // horizontal before vertical, when it reports that a drag can both start and move
                // on that axis.
                this.startTranslation.set(this.translation.x, this.translation.y);
                this.touchDownPoint.set(motionEvent.getX(), motionEvent.getY());
                if (this.overDragListener != null && this.overDragListener.canStartHorizontal() && this.overDragListener.canMoveHorizontally()) {
                    this.overDragging = true;
                    this.overDragHorizontal = true;
                    this.dragStart = motionEvent.getRawX();
                    return true;
                }
                if (this.overDragListener != null && this.overDragListener.canStartVertical() && this.overDragListener.canMoveVertically()) {
                    this.overDragging = true;
                    this.overDragHorizontal = false;
                    this.dragStart = motionEvent.getRawY();
                    return true;
                }
                // No over-drag: schedule a long press at this point in 600 ms; a second finger, a
                // release or any handled move cancels it.
                this.longPressX = motionEvent.getX();
                this.longPressY = motionEvent.getY();
                this.handler.sendEmptyMessageDelayed(1, 600L);
                return true;
            }
            case 1:
            case 6:
            case 262: {
                this.handler.removeMessages(1);
                // Release: if quick scroll was armed but the finger never moved, the deferred
                // double-tap zoom runs now at the remembered source point.
                if (this.dragging) {
                    this.dragging = false;
                    if (!this.tapHandled) {
                        this.handleDoubleTap(this.doubleTapPoint.x, this.doubleTapPoint.y, this.touchDownPoint);
                    }
                }
                // Ends an over-drag on the axis it started on.
                if (this.overDragging && this.overDragListener != null) {
                    if (this.overDragHorizontal) {
                        this.overDragListener.endHorizontalOverDrag();
                    }
                    else {
                        this.overDragListener.endVerticalOverDrag();
                    }
                    this.overDragging = false;
                }
                // Delivers pinch results held back during moves. A scale that did not snap also
                // becomes the new double-tap zoom-in scale, so the next double tap returns to it.
                if (this.pendingPageNotify) {
                    if (this.tapListener != null) {
                        this.tapListener.onPageSpanChanged(this.pageSpan, this.fitWidth);
                    }
                    this.pendingPageNotify = false;
                }
                if (this.pendingScaleNotify) {
                    this.doubleTapZoomScaleMax = this.scale;
                    if (this.tapListener != null) {
                        this.tapListener.onScaleChanged(this.doubleTapZoomScaleMax);
                    }
                    this.pendingScaleNotify = false;
                }
                // A finger lifted during a pinch or pan. In a pinch with touchCount 2, the
                // remaining finger becomes the new pan anchor: if pointer index 1 is lifting,
                // pointer 0 stays, otherwise pointer 1.
                if (this.pointerCount > 0 && (this.zooming || this.panStarted)) {
                    if (this.zooming && touchCount == 2) {
                        this.panStarted = true;
                        this.startTranslation.set(this.translation.x, this.translation.y);
                        if (motionEvent.getActionIndex() == 1) {
                            this.touchDownPoint.set(motionEvent.getX(0), motionEvent.getY(0));
                        }
                        else {
                            this.touchDownPoint.set(motionEvent.getX(1), motionEvent.getY(1));
                        }
                        // Clearing lastRequestId makes the next draw's updateTileState call the
                        // listener even if the visible range is unchanged.
                        if (this.lastRequestId >= 0) {
                            this.lastRequestId = -1;
                            this.invalidate();
                        }
                    }
                    // touchCount includes the finger being lifted, so zoom ends once fewer than
                    // three pointers are in the event, and pan and pointer tracking end when the
                    // last one lifts.
                    if (touchCount < 3) {
                        this.zooming = false;
                    }
                    if (touchCount < 2) {
                        this.panStarted = false;
                        this.pointerCount = 0;
                    }
                    return true;
                }
                // A single-finger release that never started a pan or pinch still clears the
                // gesture state.
                if (touchCount == 1) {
                    this.zooming = false;
                    this.panStarted = false;
                    this.pointerCount = 0;
                }
                return true;
            }
            case 2: {
                // Zero pointerCount means a long press or the hand-off to the parent ended the
                // gesture, so moves are ignored.
                if (this.pointerCount <= 0) {
                    return false;
                }
                // Pinch move; it only takes effect once the midpoint moves or the finger distance
                // changes by more than 5 px, unless a pan is already active.
                if (touchCount >= 2 && this.pinchStartDistance > 0.0f) {
                    final float distance = this.distance(motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1));
                    final float focusX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
                    final float focusY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
                    if (!this.zoomEnabled) {
                        return false;
                    }
                    if (!this.panStarted && !(this.distance(this.touchDownPoint.x, focusX, this.touchDownPoint.y, focusY) > 5.0f) && !(Math.abs(distance - this.pinchStartDistance) > 5.0f)) {
                        return false;
                    }
                    this.zooming = true;
                    this.panStarted = true;
                    final float oldScale = this.scale;
                    // New scale = anchored scale * distance ratio, capped at maxScale. Example:
                    // anchored at 200 px and scale 1.0, a distance of 300 px gives 1.5.
                    this.scale = Math.min(this.maxScale, distance / this.pinchStartDistance * this.baseScale);
                    this.pendingPageNotify = false;
                    this.fitWidth = false;
                    this.pageSpan = 0;
                    // snap to a whole number of pages fitting the view height, then the width
                    final int measuredHeight = this.getMeasuredHeight();
                    if (measuredHeight > 0) {
                        // Snapping happens only when the rounded span is exactly one. Example:
                        // sourceHeight 2000, measured height 1000 and scale 0.51 give span
                        // round(1.02) = 1 and snap scale 0.5; the gap 2000 * 0.01 = 20 px is under
                        // touchSlop * 4 (55 px at density 2.75), so the scale snaps and a
                        // page-span notice is queued.
                        this.pageSpan = Math.round(this.sourceHeight * this.scale / measuredHeight);
                        if (this.pageSpan == 1) {
                            final float snapScale = (float)(this.pageSpan * measuredHeight) / this.sourceHeight;
                            if (Math.abs(this.sourceHeight * (this.scale - snapScale)) < this.touchSlop * 4.0f) {
                                this.scale = snapScale;
                                this.pendingPageNotify = true;
                                this.fitWidth = false;
                            }
                        }
                    }
                    // The width is tried only when the height did not snap; a width snap sets
                    // fitWidth.
                    if (!this.pendingPageNotify) {
                        final int measuredWidth = this.getMeasuredWidth();
                        if (measuredWidth > 0) {
                            this.pageSpan = Math.round(this.sourceWidth * this.scale / measuredWidth);
                            if (this.pageSpan == 1) {
                                final float snapScale = (float)(this.pageSpan * measuredWidth) / this.sourceWidth;
                                if (Math.abs(this.sourceWidth * (this.scale - snapScale)) < this.touchSlop * 4.0f) {
                                    this.scale = snapScale;
                                    this.pendingPageNotify = true;
                                    this.fitWidth = true;
                                }
                            }
                        }
                    }
                    // A scale notice is queued only when the scale did not snap and is above the
                    // double-tap minimum.
                    this.pendingScaleNotify = !this.pendingPageNotify && this.doubleTapZoomScaleMin < this.scale;
                    // lowestScale = clampScale(0), the fit or minimum-page scale. At it, the
                    // transform is only re-clamped; below it, the pinch is re-anchored at
                    // lowestScale so spreading the fingers zooms in from there at once, and
                    // updateTransform lifts scale back up.
                    final float lowestScale = this.clampScale(0.0f);
                    if (UiUtils.floatsEqual(this.scale, lowestScale)) {
                        this.updateTransform(true);
                    }
                    else if (this.scale < lowestScale) {
                        this.pinchStartDistance = distance;
                        this.baseScale = lowestScale;
                        this.touchDownPoint.set(focusX, focusY);
                        this.startTranslation.set(this.translation);
                        this.updateTransform(true);
                    }
                    else if (this.panEnabled) {
                        // Keeps the source point under the anchored midpoint under the current
                        // midpoint: translation = focus - (down - startTranslation) * scale /
                        // baseScale. Example: down at x 500, start translation 0, base 1, scale 2
                        // and focus 520 give 520 - 1000 = -480.
                        final float offsetX = this.touchDownPoint.x - this.startTranslation.x;
                        final float offsetY = this.touchDownPoint.y - this.startTranslation.y;
                        this.translation.x = focusX - offsetX * (this.scale / this.baseScale);
                        this.translation.y = focusY - offsetY * (this.scale / this.baseScale);
                        // When the scaled content has just grown to cover the view height or
                        // width, the pinch is re-anchored, so later moves compute from the clamped
                        // position rather than the earlier anchor.
                        if ((this.sourceHeightValue() * oldScale < this.getHeight() && this.scale * this.sourceHeightValue() >= this.getHeight()) || (this.sourceWidthValue() * oldScale < this.getWidth() && this.scale * this.sourceWidthValue() >= this.getWidth())) {
                            this.touchDownPoint.set(focusX, focusY);
                            this.startTranslation.set(this.translation);
                            this.baseScale = this.scale;
                            this.pinchStartDistance = distance;
                        }
                        // A snapped scale is reached by animating to it around the midpoint
                        // instead of a direct jump; the other cases apply the transform at once.
                        if (this.pendingPageNotify && this.scale != oldScale) {
                            this.updateAnimation();
                            final ZoomAnimation zoomTo = this.zoomTo(this.scale, this.viewToSourceX(focusX), this.viewToSourceY(focusY));
                            if (zoomTo != null) {
                                zoomTo.start();
                            }
                        }
                        else {
                            this.updateTransform(true);
                        }
                    }
                    else if (this.fixedCenterMode) {
                        this.translation.x = this.getWidth() / 2.0f - this.scale * this.fixedCenterX;
                        this.translation.y = this.getHeight() / 2.0f - this.scale * this.fixedCenterY;
                        this.updateTransform(true);
                    }
                    else {
                        this.translation.x = this.getWidth() / 2.0f - this.scale * (this.sourceWidthValue() / 2.0f);
                        this.translation.y = this.getHeight() / 2.0f - this.scale * (this.sourceHeightValue() / 2.0f);
                        this.updateTransform(true);
                    }
                }
                else if (this.dragging) {
                    // quick scroll after a double tap
                    final float moveX = Math.abs(motionEvent.getX() - this.touchDownPoint.x);
                    final float moveY = Math.abs(motionEvent.getY() - this.touchDownPoint.y);
                    // Scrolling waits until the finger leaves the slop square around the touch
                    // point.
                    if (!(moveX > this.touchSlop) && !(moveY > this.touchSlop) && !this.panStarted) {
                        return false;
                    }
                    this.panStarted = true;
                    // Multiplier = the larger ratio of scaled content size to view size, and the
                    // translation moves against the finger, so one drag across the view sweeps the
                    // whole content. Example: content scaled to 10000 px in a 1000 px tall view
                    // gives 10, so a 50 px drag shifts translation by 500 px.
                    final float max = Math.max(this.getSHeight() * this.scale / this.getHeight(), this.getSWidth() * this.scale / this.getWidth());
                    this.translation.x = this.startTranslation.x - (motionEvent.getX() - this.touchDownPoint.x) * max;
                    this.translation.y = this.startTranslation.y - (motionEvent.getY() - this.touchDownPoint.y) * max;
                    final float oldX = this.translation.x;
                    final float oldY = this.translation.y;
                    this.updateTransform(true);
                    // Where the clamp stopped an axis, that axis is re-anchored at the current
                    // finger position, so reversing direction takes effect at once.
                    if (oldY != this.translation.y) {
                        this.startTranslation.y = this.translation.y;
                        this.touchDownPoint.y = motionEvent.getY();
                    }
                    if (oldX != this.translation.x) {
                        this.startTranslation.x = this.translation.x;
                        this.touchDownPoint.x = motionEvent.getX();
                    }
                    // Marks the quick scroll as moved, so the release skips the double-tap zoom.
                    this.tapHandled = true;
                }
                else {
                    // Single-pointer moves are ignored while zooming is set.
                    if (this.zooming) {
                        return false;
                    }
                    // moveX and moveY measure how far the finger-driven translation is from the
                    // current one, so the slop is judged against where the content is, not only
                    // against the first touch.
                    final float moveX = Math.abs(this.translation.x - (this.startTranslation.x + (motionEvent.getX() - this.touchDownPoint.x)));
                    final float moveY = Math.abs(this.translation.y - (this.startTranslation.y + (motionEvent.getY() - this.touchDownPoint.y)));
                    if (!(moveX > this.touchSlop) && !(moveY > this.touchSlop) && !this.panStarted && !this.overDragging) {
                        return false;
                    }
                    // Over-drag in progress: the listener gets the raw movement since the last
                    // event. If it returns false, the over-drag ends and that axis is re-anchored
                    // at the current finger so panning takes over without a jump. The other axis
                    // is re-anchored every time so no movement builds up on it.
                    if (this.overDragging) {
                        this.panStarted = false;
                        if (this.overDragHorizontal) {
                            if (!this.overDragListener.overDragHorizontal(motionEvent.getRawX() - this.dragStart, true)) {
                                this.overDragging = false;
                                this.overDragListener.endHorizontalOverDrag();
                                this.startTranslation.x = this.translation.x;
                                this.touchDownPoint.x = motionEvent.getX();
                            }
                            this.dragStart = motionEvent.getRawX();
                            this.startTranslation.y = this.translation.y;
                            this.touchDownPoint.y = motionEvent.getY();
                        }
                        else {
                            if (!this.overDragListener.overDragVertical(motionEvent.getRawY() - this.dragStart, true)) {
                                this.overDragging = false;
                                this.overDragListener.endVerticalOverDrag();
                                this.startTranslation.y = this.translation.y;
                                this.touchDownPoint.y = motionEvent.getY();
                            }
                            this.dragStart = motionEvent.getRawY();
                            this.startTranslation.x = this.translation.x;
                            this.touchDownPoint.x = motionEvent.getX();
                        }
                    }
                    // Normal pan: the source point at the view centre is read before and after the
                    // clamped update to detect whether the view really moved.
                    if (!this.overDragging) {
                        final float centerY = this.viewToSourceY(this.getHeight() / 2);
                        final float centerX = this.viewToSourceX(this.getWidth() / 2);
                        this.translation.x = this.startTranslation.x + (motionEvent.getX() - this.touchDownPoint.x);
                        this.translation.y = this.startTranslation.y + (motionEvent.getY() - this.touchDownPoint.y);
                        final float oldX = this.translation.x;
                        final float oldY = this.translation.y;
                        this.updateTransform(true);
                        final boolean centerChanged = centerY != this.viewToSourceY(this.getHeight() / 2) || centerX != this.viewToSourceX(this.getWidth() / 2);
                        final boolean xChanged = oldX != this.translation.x;
                        final boolean yChanged = oldY != this.translation.y;
                        // horizontalMove and verticalMove mean the dominant axis moved freely; the
                        // blocked flags mean the finger passed the slop on an axis the clamp held
                        // still.
                        final boolean horizontalMove = xChanged && moveX > moveY;
                        final boolean verticalMove = yChanged && moveX < moveY;
                        final boolean blockedVertically = oldY == this.translation.y && moveY > this.touchSlop;
                        final boolean blockedHorizontally = oldX == this.translation.x && moveX > this.touchSlop;
                        // When the dominant axis did not move freely and some axis stayed put, was
                        // blocked or the centre shifted, panning continues and each axis the clamp
                        // altered is re-anchored; other cases fall to the dominant-axis tests
                        // below.
                        if (!horizontalMove && !verticalMove && (!xChanged || !yChanged || blockedVertically || blockedHorizontally || centerChanged)) {
                            this.panStarted = true;
                            if (oldY != this.translation.y) {
                                this.startTranslation.y = this.translation.y;
                                this.touchDownPoint.y = motionEvent.getY();
                            }
                            if (oldX != this.translation.x) {
                                this.startTranslation.x = this.translation.x;
                                this.touchDownPoint.x = motionEvent.getX();
                            }
                        }
                        else if (moveX > moveY && (this.scale > this.getFitWidthScale() || moveX > this.touchSlop || this.scale == this.computeMinScale())) {
                            if (this.overDragListener != null && this.overDragListener.canMoveHorizontally()) {
                                this.handler.removeMessages(1);
                                this.overDragging = true;
                                this.overDragHorizontal = true;
                                this.dragStart = motionEvent.getRawX();
                                this.overDragListener.overDragHorizontal(oldX - this.translation.x, false);
                            }
                            else if (this.overDragListener == null) {
                                this.pointerCount = 0;
                                this.requestDisallowIntercept(false);
                            }
                        }
                        else if (moveY > moveX && (this.scale > this.getFitHeightScale() || moveY > this.touchSlop || this.scale == this.computeMinScale())) {
                            if (this.overDragListener != null && this.overDragListener.canMoveVertically()) {
                                this.handler.removeMessages(1);
                                this.overDragging = true;
                                this.overDragHorizontal = false;
                                this.dragStart = motionEvent.getRawY();
                                this.overDragListener.overDragVertical(oldY - this.translation.y, false);
                            }
                            else if (this.overDragListener == null) {
                                this.pointerCount = 0;
                                this.requestDisallowIntercept(false);
                            }
                        }
                        else {
                            if (oldY != this.translation.y) {
                                this.startTranslation.y = this.translation.y;
                                this.touchDownPoint.y = motionEvent.getY();
                            }
                            if (oldX != this.translation.x) {
                                this.startTranslation.x = this.translation.x;
                                this.touchDownPoint.x = motionEvent.getX();
                            }
                        }
                    }
                    // Pan disabled: restore the anchored translation and let the parent take the
                    // gesture.
                    if (!this.panEnabled) {
                        this.translation.x = this.startTranslation.x;
                        this.translation.y = this.startTranslation.y;
                        this.requestDisallowIntercept(false);
                    }
                }
                // Any handled move cancels the pending long press.
                this.handler.removeMessages(1);
                this.invalidate();
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * The lower bound is the larger of the fit-whole-content scale and the minimum-page scale;
     * maxScale is applied last, so it wins if set lower. Example: view 1080x1920 and source
     * 2000x3000 give a fit of min(0.54, 0.64) = 0.54.
     */
    private float clampScale(final float a) {
        return Math.min(this.maxScale, Math.max(this.computeMinPageScale(), Math.max(this.computeMinScale(), a)));
    }
    
    /**
     * Clamps pointF as a translation for the clamped scale and returns that scale without storing
     * it. With b true, content larger than the view keeps covering it (x in [width - scaledWidth,
     * 0]) and smaller content is centred: width 1000 and scaled width 600 give x = 200. With b
     * false, x may range from -scaledWidth to width, so content can slide fully off an edge.
     */
    private float clampTranslation(boolean b, final float n, final PointF pointF) {
        // panLimit 2 uses the loose bounds on every call once the view is ready.
        if (this.panLimit == 2 && this.isViewReady()) {
            b = false;
        }
        final float clampScale = this.clampScale(n);
        final float scaledWidth = this.sourceWidthValue() * clampScale;
        final float scaledHeight = this.sourceHeightValue() * clampScale;
        // panLimit 3: each content edge may move as far as the view centre but no further.
        if (this.panLimit == 3 && this.isViewReady()) {
            pointF.x = Math.max(pointF.x, this.getWidth() / 2.0f - scaledWidth);
            pointF.y = Math.max(pointF.y, this.getHeight() / 2.0f - scaledHeight);
        }
        else if (b) {
            pointF.x = Math.max(pointF.x, this.getWidth() - scaledWidth);
            pointF.y = Math.max(pointF.y, this.getHeight() - scaledHeight);
        }
        else {
            pointF.x = Math.max(pointF.x, -scaledWidth);
            pointF.y = Math.max(pointF.y, -scaledHeight);
        }
        float maxX;
        float maxY;
        if (this.panLimit == 3 && this.isViewReady()) {
            maxX = Math.max(0, this.getWidth() / 2);
            maxY = Math.max(0, this.getHeight() / 2);
        }
        else if (b) {
            maxX = Math.max(0.0f, (this.getWidth() - scaledWidth) * 0.5f);
            maxY = Math.max(0.0f, (this.getHeight() - scaledHeight) * 0.5f);
        }
        else {
            maxX = Math.max(0, this.getWidth());
            maxY = Math.max(0, this.getHeight());
        }
        pointF.x = Math.min(pointF.x, maxX);
        pointF.y = Math.min(pointF.y, maxY);
        return clampScale;
    }
    
    /**
     * With more than two pages, a floor that keeps the cross-axis size of the content at least a
     * sixth of the view: horizontal documents compare heights, vertical ones widths. Example: view
     * height 1200 and sourceHeight 2000 give 1200 / 12000 = 0.1. Otherwise 0, leaving the fit
     * scale as the floor.
     */
    private float computeMinPageScale() {
        if (this.sourceWidth <= 0 || this.sourceHeight <= 0 || this.document == null || this.document.getPageCount() <= 2) {
            return 0.0f;
        }
        float n;
        int n2;
        if (this.document.isHorizontal()) {
            n = this.getHeight();
            n2 = this.sourceHeight;
        }
        else {
            n = this.getWidth();
            n2 = this.sourceWidth;
        }
        return n / (n2 * 6);
    }
    
    /**
     * Scale at which the whole content fits inside the view on both axes; 0 while there is no
     * source size.
     */
    public float computeMinScale() {
        if (this.sourceWidth <= 0 || this.sourceHeight <= 0) {
            return 0.0f;
        }
        return Math.min(this.getWidth() / (float)this.sourceWidth, this.getHeight() / (float)this.sourceHeight);
    }
    
    private int sourceWidthValue() {
        return this.sourceWidth;
    }
    
    /**
     * Sets the translation that puts source point (n, n2) at the view centre at scale n3, then
     * clamps it with the tight bounds; the centre uses integer halves of the view size.
     */
    private void computeTranslation(final float n, final float n2, final float n3, final PointF set) {
        set.set(this.getWidth() / 2 - n * n3, this.getHeight() / 2 - n2 * n3);
        this.clampTranslation(true, n3, set);
    }
    
    /**
     * Turns that clamped translation back into the source point that will actually sit at the view
     * centre. Example: width 1000, scale 1, source width 3000 and requested x 100: translation 400
     * clamps to 0, so the result is 500.
     */
    private void computeTransformAt(final float n, final float n2, final float n3, final PointF pointF) {
        this.computeTranslation(n, n2, n3, pointF);
        final int centerX = this.getWidth() / 2;
        final int centerY = this.getHeight() / 2;
        pointF.set((centerX - pointF.x) / n3, (centerY - pointF.y) / n3);
    }
    
    /**
     * Runs every frame from onDraw and on first readiness, and does nothing until view and source
     * both have size. A pending scale is applied centred on its stored source point, clamped
     * tightly and cleared; the final loose update creates a centred translation if none exists
     * yet.
     */
    public void applyPendingScale() {
        if (this.getWidth() == 0 || this.getHeight() == 0 || this.sourceWidth <= 0 || this.sourceHeight <= 0) {
            return;
        }
        if (this.pendingScaleSet && this.pendingScale > 0.0f) {
            this.scale = this.pendingScale;
            if (this.translation == null) {
                this.translation = new PointF();
            }
            this.translation.x = this.getWidth() / 2.0f - this.scale * this.pendingCenterX;
            this.translation.y = this.getHeight() / 2.0f - this.scale * this.pendingCenterY;
            this.pendingScaleSet = false;
            this.pendingScale = 0.0f;
            this.translateReady = true;
            this.updateTransform(true);
        }
        this.updateTransform(false);
    }
    
    /**
     * Clamps scale and translation together, with b choosing tight or loose bounds. On the first
     * call after a reset, scale 0 is raised by clampScale to the fit scale and the content is
     * centred with the tight bounds, which is how new content first appears fitted and centred.
     */
    private void updateTransform(final boolean b) {
        if (this.translation == null) {
            this.translation = new PointF(0.0f, 0.0f);
        }
        this.scale = this.clampTranslation(b, this.scale, this.translation);
        if (!this.translateReady) {
            this.computeTranslation(this.sourceWidthValue() / 2, this.sourceHeightValue() / 2, this.scale, this.translation);
            this.translateReady = true;
        }
    }
    
    /**
     * Sends the listener the visible page range plus a prefetch range around it. The margin is one
     * visible length when the view's longer side runs along the document axis, two when it runs
     * across. The listener is called when the range changes, when requestId differs from the last
     * one, or always for id 2. Callers pass 0 on normal frames, 1 on zoom-in animation frames and
     * 2 when an animation starts.
     */
    private void updateTileState(final int cachedX, final int cachedY, final float start, final float end, final float size, final float tileScale, final int requestId) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        int n6;
        if (width > height == this.document.isHorizontal()) {
            n6 = 1;
        }
        else {
            n6 = 2;
        }
        final float margin = size * n6;
        final int prefetchStart = this.document.getPrefetchStart(cachedX, start - margin);
        final int prefetchEnd = this.document.getPrefetchEnd(cachedY, end + margin);
        final boolean requestChanged = requestId == 2 || this.lastRequestId != requestId;
        boolean b2;
        // The first-index comparison counts only for ids 0 and 1; an id-2 request is sent through
        // requestChanged anyway.
        if ((requestId <= 1 && this.cachedX != cachedX) || this.cachedY != cachedY || cachedColumn != prefetchStart || cachedRow != prefetchEnd) {
            this.cachedX = cachedX;
            this.cachedY = cachedY;
            cachedColumn = prefetchStart;
            cachedRow = prefetchEnd;
            b2 = true;
        }
        else {
            b2 = requestChanged;
        }
        this.lastRequestId = requestId;
        if (b2) {
            this.pageChangeListener.onTileChanged(this.document, cachedX, cachedY, prefetchStart, prefetchEnd, tileScale, requestId);
        }
    }
    
    private void requestDisallowIntercept(final boolean disallowIntercept) {
        final ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }
    
    /**
     * Inverse of view = source * scale + translation. Example: scale 2 and translation.x -100 map
     * view 500 to source 300, and toViewX(300) gives 500 back. NaN before translateReady.
     */
    public float viewToSourceX(final float n) {
        if (!this.translateReady) {
            return Float.NaN;
        }
        return (n - this.translation.x) / this.scale;
    }
    
    public float viewToSourceY(final float n) {
        if (!this.translateReady) {
            return Float.NaN;
        }
        return (n - this.translation.y) / this.scale;
    }
    
    /**
     * Forward mapping used by onDraw's animation step and by sourceToView; NaN before
     * translateReady.
     */
    private float toViewX(final float n) {
        if (!this.translateReady) {
            return Float.NaN;
        }
        return n * this.scale + this.translation.x;
    }
    
    private float toViewY(final float n) {
        if (!this.translateReady) {
            return Float.NaN;
        }
        return n * this.scale + this.translation.y;
    }
    
    /**
     * Zooms toward the double-tap targets around source point (n, n2), with pointF as the view
     * point to hold still. With pan disabled, the point is replaced by the fixed centre or the
     * content centre.
     */
    private void handleDoubleTap(float n, float n2, final PointF pointF) {
        if (!this.panEnabled) {
            if (this.fixedCenterMode) {
                n = this.fixedCenterX;
                n2 = this.fixedCenterY;
            }
            else {
                n = this.sourceWidthValue() / 2;
                n2 = this.sourceHeightValue() / 2;
            }
        }
        // The listener's max zoom replaces the zoom-in target only if it is above the minimum; the
        // target is then raised to at least twice the minimum, and the listener is told of that
        // change.
        if (this.tapListener != null) {
            this.setDoubleTapZoomScaleMax(this.tapListener.getMaxZoom());
            if (this.doubleTapZoomScaleMax < this.doubleTapZoomScaleMin * 2.0f) {
                this.doubleTapZoomScaleMax = this.doubleTapZoomScaleMin * 2.0f;
                this.tapListener.onScaleChanged(this.doubleTapZoomScaleMax);
            }
        }
        // min holds the zoom-in target, capped at maxScale, and max holds the zoom-out target, at
        // least the fit scale.
        final float min = Math.min(this.maxScale, this.doubleTapZoomScaleMax);
        final float max = Math.max(this.computeMinScale(), this.doubleTapZoomScaleMin);
        // Zoom in when the current scale is nearer the zoom-out target than the zoom-in target and
        // not below the zoom-out target, with a 1e-6 tolerance. Example with targets 0.5 and 2.0:
        // at 0.6, 1.4 > 0.1 zooms in to 2.0; at 1.5, 0.5 > 1.0 fails, so it zooms out to 0.5.
        final boolean b = min - this.scale > this.scale - max && this.scale + 1.0E-6f >= max;
        float n3 = min;
        if (!b) {
            n3 = max;
        }
        // Style 3 jumps through setPendingScale, which also fixes the centre used by later pinches
        // with pan disabled.
        if (this.doubleTapZoomStyle == 3) {
            this.setPendingScale(n3, n, n2);
        }
        else if (this.doubleTapZoomStyle != 2 && b && this.panEnabled) {
            if (this.doubleTapZoomStyle == 1) {
                final ZoomAnimation zoomAnimatorAtPoint = this.zoomAnimatorAtPoint(n3, n, n2, pointF);
                if (zoomAnimatorAtPoint != null) {
                    zoomAnimatorAtPoint.setAnimatePosition(false).setDuration(this.doubleTapZoomDuration).start();
                }
            }
        }
        else {
            // Zooming out, style 2, or pan disabled: animate with the tapped point brought toward
            // the view centre, within the tight clamp.
            final ZoomAnimation zoomTo = this.zoomTo(n3, n, n2);
            if (zoomTo != null) {
                zoomTo.setAnimatePosition(false).setDuration(this.doubleTapZoomDuration).start();
            }
        }
        this.invalidate();
    }
    
    /**
     * Picks the easing curve by code: 1 quadratic ease-out, 2 quadratic in-out, 3 exponential
     * ease-out.
     */
    private float computeEasedValue(final int easing, final long time, final float from, final float change, final long duration) {
        if (easing == 1) {
            return easeOutQuad(time, from, change, duration);
        }
        if (easing == 2) {
            return easeInOutQuad(time, from, change, duration);
        }
        if (easing == 3) {
            return easeOutExpo(time, from, change, duration);
        }
        return change;
    }
    
    /**
     * Hooks for subclasses, each called once per readiness transition.
     */
    protected void onViewReady() {
    }
    
    protected void onLayoutReady() {
    }
    
    /**
     * Creates the single animator on first need; it returns false before view readiness, so every
     * animation entry point returns null or does nothing then.
     */
    private boolean ensureAnimatorCreated() {
        if (!this.isViewReady()) {
            return false;
        }
        if (this.zoomAnimator == null) {
            this.zoomAnimator = new ZoomAnimation();
        }
        return true;
    }
    
    private boolean hasDocument() {
        return this.document != null;
    }
    
    public boolean isDocumentReady() {
        return this.document != null && this.document.isReady();
    }
    
    /**
     * Zoom animation that keeps pointF, a view position, over the same content point where the
     * clamp allows; null before readiness.
     */
    public ZoomAnimation zoomAnimatorAtPoint(final float n, final float n2, final float n3, final PointF pointF) {
        return this.ensureAnimatorCreated() ? this.zoomAnimator.zoomToCenterWithFocus(n, n2, n3, pointF) : null;
    }
    
    /**
     * b false clears scale, translation readiness and gesture state so the next updateTransform
     * re-fits and re-centres; b true also ends an over-drag, recycles and drops the document, and
     * clears sizes, readiness flags and caches. Both recreate the gesture detector.
     */
    private void reset(final boolean b) {
        this.scale = 0.0f;
        this.baseScale = 0.0f;
        this.translateReady = false;
        this.pendingScale = 0.0f;
        this.pendingScaleSet = false;
        this.fixedCenterMode = false;
        this.zooming = false;
        this.panStarted = false;
        this.dragging = false;
        this.pointerCount = 0;
        this.pinchStartDistance = 0.0f;
        this.tapHandled = false;
        if (this.zoomAnimator != null) {
            this.zoomAnimator.finished = false;
        }
        if (b) {
            if (this.overDragging && this.overDragListener != null) {
                if (this.overDragHorizontal) {
                    this.overDragListener.endHorizontalOverDrag();
                }
                else {
                    this.overDragListener.endVerticalOverDrag();
                }
                this.overDragging = false;
            }
            if (this.document != null) {
                this.document.recycle();
            }
            this.sourceWidth = 0;
            this.sourceHeight = 0;
            this.viewReady = false;
            this.layoutReady = false;
            this.document = null;
            this.cachedX = -1;
            this.cachedY = -1;
            this.cachedColumn = -1;
            this.cachedRow = -1;
            this.lastRequestId = -1;
            this.lastPageIndex = -1;
        }
        this.setGestureDetector(this.getContext());
    }
    
    public final boolean isViewReady() {
        return this.viewReady;
    }
    
    public final boolean isLayoutReady() {
        return this.layoutReady;
    }
    
    /**
     * Per frame: apply any pending scale, step a running animation, draw backgrounds, tiles,
     * borders and numbers for pages overlapping the visible range, report the current page, and
     * request tiles.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.paint == null) {
            (this.paint = new Paint()).setFilterBitmap(true);
            this.paint.setDither(true);
            final float density = this.getResources().getDisplayMetrics().density;
            this.paint.setStrokeWidth(density);
            this.paint.setTextSize(density * 18.0f);
            this.rect = new Rect();
            this.rectF = new RectF();
            this.matrix = new Matrix();
        }
        // No size yet: translation is still created or clamped so later calls have one, but
        // nothing is drawn.
        if (this.sourceWidth == 0 || this.sourceHeight == 0 || this.getWidth() == 0 || this.getHeight() == 0) {
            this.updateTransform(false);
            return;
        }
        // The first frame with everything present triggers the readiness callbacks.
        if (!this.checkViewReady()) {
            this.updateTransform(false);
            return;
        }
        this.applyPendingScale();
        // Animation step, run while finished is true. Elapsed time is capped at the duration;
        // scale and the view position of the anchor point are eased from their start values, and
        // translation shifts so viewCenter, a source point, lands at the eased view position.
        // Example with easing 2, duration 500, scale 1 to 2: at 250 ms scale is 1.5.
        if (this.zoomAnimator != null && this.zoomAnimator.finished) {
            if (this.previousTranslation == null) {
                this.previousTranslation = new PointF(0.0f, 0.0f);
            }
            this.previousTranslation.set(this.translation);
            final long elapsed = System.currentTimeMillis() - this.zoomAnimator.startTime;
            final boolean done = elapsed > this.zoomAnimator.duration;
            final long time = Math.min(elapsed, this.zoomAnimator.duration);
            this.scale = this.computeEasedValue(this.zoomAnimator.easing, time, this.zoomAnimator.startScale, this.zoomAnimator.targetScale - this.zoomAnimator.startScale, this.zoomAnimator.duration);
            final float easedX = this.computeEasedValue(this.zoomAnimator.easing, time, this.zoomAnimator.transitionCenter.x, this.zoomAnimator.currentCenter.x - this.zoomAnimator.transitionCenter.x, this.zoomAnimator.duration);
            final float easedY = this.computeEasedValue(this.zoomAnimator.easing, time, this.zoomAnimator.transitionCenter.y, this.zoomAnimator.currentCenter.y - this.zoomAnimator.transitionCenter.y, this.zoomAnimator.duration);
            this.translation.x -= this.toViewX(this.zoomAnimator.viewCenter.x) - easedX;
            this.translation.y -= this.toViewY(this.zoomAnimator.viewCenter.y) - easedY;
            // Intermediate zoom frames use the loose clamp, which only keeps content from leaving
            // the view entirely; the last frame, and pans where start and target scale are equal,
            // use the tight clamp.
            this.updateTransform(done || this.zoomAnimator.startScale == this.zoomAnimator.targetScale);
            if (done) {
                this.zoomAnimator.finished = false;
            }
            // Keeps frames coming until the animation finishes.
            this.invalidate();
        }
        if (this.document == null) {
            return;
        }
        int firstIndex;
        int lastIndex;
        float viewStart;
        float visibleSize;
        float viewEnd;
        // Pages run along x: visible source range. Example: width 1080, scale 0.5 and
        // translation.x -1000 give visibleSize 2160, viewStart 2000 and viewEnd 4160.
        if (this.document.isHorizontal()) {
            visibleSize = this.getWidth() / this.scale;
            viewStart = -this.translation.x / this.scale;
            viewEnd = visibleSize + viewStart;
            final float middle = (viewStart + viewEnd) / 2.0f;
            firstIndex = this.document.getFirstIndexAt(viewStart);
            lastIndex = -1;
            // Walks pages from the first one touching viewStart until a page starts past viewEnd;
            // lastIndex records the last page drawn.
            for (int index = firstIndex; index < this.document.getPageCount(); index = lastIndex + 1) {
                final float pageHeight = this.document.getPageHeight(index);
                final float pageWidth = this.document.getPageWidth(index);
                final float pageOffset = this.document.getPageOffset(index);
                if (pageOffset > viewEnd) {
                    break;
                }
                // Current page: the first page when scrolled to the start, the last when the view
                // end equals the total width, otherwise the page spanning the middle of the view;
                // only a change from lastPageIndex is reported.
                if (this.pageChangeListener != null) {
                    int current;
                    if (viewStart == 0.0f) {
                        current = 0;
                    }
                    else if (viewEnd == this.document.getTotalWidth()) {
                        current = this.document.getPageCount() - 1;
                    }
                    else if (pageOffset < middle && this.document.getPageOffset(index + 1) > middle) {
                        current = index;
                    }
                    else {
                        current = -1;
                    }
                    if (current >= 0) {
                        final int pageNumber = this.document.getPageNumber(current);
                        if (pageNumber != this.lastPageIndex) {
                            this.lastPageIndex = pageNumber;
                            this.pageChangeListener.onPageChanged(pageNumber);
                        }
                    }
                }
                final int color = this.document.getPageColor(index);
                // A background band in the page colour, skipped for 0 and opaque black, spans the
                // view height; the first visible page extends to the view's left edge and the last
                // page to its right edge, with a 1 px overlap between neighbours.
                if (color != 0 && color != -16777216) {
                    this.paint.setColor(color);
                    this.rectF.top = 0.0f;
                    this.rectF.bottom = this.getHeight();
                    final float left = this.scale * pageOffset + this.translation.x;
                    this.rectF.left = index == firstIndex ? 0.0f : left;
                    this.rectF.right = index == this.document.getPageCount() - 1 ? this.getWidth() : left + this.scale * pageWidth + 1.0f;
                    canvas.drawRect(this.rectF, this.paint);
                }
                final PageTile tile = this.document.getTile(index);
                // The bitmap scale is enlarged by 1 / width, about 0.0009 at width 1080. A bitmap
                // whose height differs from the page height is stretched on each axis to the page
                // box; otherwise it is scaled uniformly.
                if (tile != null && tile.hasBitmap()) {
                    this.matrix.reset();
                    final Bitmap bitmap = tile.getBitmap();
                    final float bitmapHeight = bitmap.getHeight();
                    final float bitmapWidth = bitmap.getWidth();
                    final float bitmapScale = this.scale + 1.0f / this.getWidth();
                    if (bitmapHeight != pageHeight) {
                        this.matrix.postScale(bitmapScale * pageWidth / bitmapWidth, bitmapScale * pageHeight / bitmapHeight);
                    }
                    else {
                        this.matrix.postScale(bitmapScale, bitmapScale);
                    }
                    this.matrix.postTranslate(this.translation.x + this.scale * pageOffset, this.translation.y);
                    canvas.drawBitmap(bitmap, this.matrix, this.paint);
                    // A positive frame delay queues message 2, so the view redraws after that many
                    // milliseconds.
                    final int frameDelay = tile.getFrameDelay();
                    if (frameDelay > 0) {
                        this.handler.sendEmptyMessageDelayed(2, frameDelay);
                    }
                }
                lastIndex = index;
                // Border lines in opaque black around the page's scaled box.
                if (this.showPageBorder) {
                    final float y = this.translation.y;
                    final float top = y + this.scale;
                    final float x = this.translation.x;
                    final float right = x + (pageOffset + pageWidth) * this.scale;
                    this.paint.setColor(-16777216);
                    final float left = pageOffset * this.scale + x;
                    canvas.drawLine(left, top, right, top, this.paint);
                    final float bottom = pageHeight * this.scale + y;
                    canvas.drawLine(left, top, left, bottom, this.paint);
                    canvas.drawLine(left, bottom, right, bottom, this.paint);
                    canvas.drawLine(right, top, right, bottom, this.paint);
                }
                // A 1-based page number centred under the page, placed below its bottom edge but
                // pulled up to stay inside the view and never above minY; a rounded backdrop in
                // the page colour may be drawn behind it. The text is whiteTextColor on dark page
                // colours and black otherwise.
                if (this.showPageNumber) {
                    final float padding = this.paint.getTextSize() / 2.0f;
                    final float radius = this.paint.getTextSize() / 4.0f;
                    final String value = Integer.toString(this.document.getPageNumber(lastIndex) + 1);
                    this.paint.getTextBounds(value, 0, value.length(), this.rect);
                    final float textX = this.translation.x + (pageOffset + pageWidth / 2.0f) * this.scale - this.rect.width() / 2.0f;
                    final float y = this.translation.y;
                    final float minY = y + pageHeight * this.scale - padding + radius;
                    final float belowPage = y + pageHeight * this.scale + this.rect.height() + padding;
                    final float textY = Math.max(Math.min(this.getHeight() - padding + radius, belowPage), minY);
                    this.rectF.left = this.rect.left + textX - padding;
                    this.rectF.right = this.rect.right + textX + padding;
                    this.rectF.top = this.rect.top + textY - padding;
                    final int bottom = this.rect.bottom;
                    this.rectF.bottom = bottom + textY + padding;
                    if (bottom + minY + padding - radius > this.rectF.top) {
                        this.paint.setColor(this.document.getPageColor(lastIndex));
                        this.paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(this.rectF, radius, radius, this.paint);
                    }
                    this.paint.setColor(isDarkColor(this.document.getPageColor(lastIndex)) ? this.whiteTextColor : -16777216);
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(value, textX, textY, this.paint);
                }
            }
        }
        else {
            // Pages run along y: the same walk as above, with bands spanning the view width.
            visibleSize = this.getHeight() / this.scale;
            viewStart = -this.translation.y / this.scale;
            viewEnd = visibleSize + viewStart;
            final float middle = (viewStart + viewEnd) / 2.0f;
            firstIndex = this.document.getFirstIndexAt(viewStart);
            lastIndex = -1;
            for (int index = firstIndex; index < this.document.getPageCount(); index++) {
                final float pageHeight = this.document.getPageHeight(index);
                final float pageWidth = this.document.getPageWidth(index);
                final float pageOffset = this.document.getPageOffset(index);
                if (pageOffset > viewEnd) {
                    break;
                }
                if (this.pageChangeListener != null) {
                    int current;
                    if (viewStart == 0.0f) {
                        current = 0;
                    }
                    else if (viewEnd == this.document.getTotalHeight()) {
                        current = this.document.getPageCount() - 1;
                    }
                    else if (pageOffset < middle && this.document.getPageOffset(index + 1) > middle) {
                        current = index;
                    }
                    else {
                        current = -1;
                    }
                    if (current >= 0) {
                        final int pageNumber = this.document.getPageNumber(current);
                        if (pageNumber != this.lastPageIndex) {
                            this.lastPageIndex = pageNumber;
                            this.pageChangeListener.onPageChanged(pageNumber);
                        }
                    }
                }
                final int color = this.document.getPageColor(index);
                if (color != 0 && color != -16777216) {
                    this.paint.setColor(color);
                    this.rectF.left = 0.0f;
                    this.rectF.right = this.getWidth();
                    final float top = this.translation.y + this.scale * pageOffset;
                    this.rectF.top = index == firstIndex ? 0.0f : top;
                    this.rectF.bottom = index == this.document.getPageCount() - 1 ? this.getHeight() : top + this.scale * pageHeight + 1.0f;
                    canvas.drawRect(this.rectF, this.paint);
                }
                final PageTile tile = this.document.getTile(index);
                if (tile != null && tile.hasBitmap()) {
                    this.matrix.reset();
                    final Bitmap bitmap = tile.getBitmap();
                    final float bitmapHeight = bitmap.getHeight();
                    final float bitmapWidth = bitmap.getWidth();
                    // Same 1 / height enlargement; the per-axis stretch is used when the bitmap
                    // width differs from the page width.
                    final float bitmapScale = this.scale + 1.0f / this.getHeight();
                    if (bitmapWidth != pageWidth) {
                        this.matrix.postScale(bitmapScale * pageWidth / bitmapWidth, bitmapScale * pageHeight / bitmapHeight);
                    }
                    else {
                        this.matrix.postScale(bitmapScale, bitmapScale);
                    }
                    this.matrix.postTranslate(this.translation.x, this.translation.y + this.scale * pageOffset);
                    canvas.drawBitmap(bitmap, this.matrix, this.paint);
                    final int frameDelay = tile.getFrameDelay();
                    if (frameDelay > 0) {
                        this.handler.sendEmptyMessageDelayed(2, frameDelay);
                    }
                }
                if (this.showPageBorder) {
                    final float x = this.translation.x;
                    final float y = this.translation.y;
                    this.paint.setColor(-16777216);
                    final float right = x + pageWidth * this.scale;
                    final float top = pageOffset * this.scale + y;
                    final float left = x + this.scale;
                    canvas.drawLine(left, top, right, top, this.paint);
                    final float bottom = y + (pageOffset + pageHeight) * this.scale;
                    canvas.drawLine(left, top, left, bottom, this.paint);
                    canvas.drawLine(left, bottom, right, bottom, this.paint);
                    canvas.drawLine(right, top, right, bottom, this.paint);
                }
                // Page number beside the page at its vertical middle: to the right in a
                // right-to-left layout (direction 1), to the left otherwise, kept inside the view
                // edges.
                if (this.showPageNumber) {
                    final boolean rightToLeft = this.getLayoutDirection() == 1;
                    final float padding = this.paint.getTextSize() / 2.0f;
                    final float radius = this.paint.getTextSize() / 4.0f;
                    final String value = Integer.toString(this.document.getPageNumber(index) + 1);
                    this.paint.getTextBounds(value, 0, value.length(), this.rect);
                    final float textY = this.translation.y + (pageOffset + pageHeight / 2.0f) * this.scale - this.rect.height() / 2.0f;
                    float textX;
                    float limit;
                    if (rightToLeft) {
                        limit = this.translation.x + this.scale * pageWidth - this.rect.width() - padding + radius;
                        final float besidePage = this.translation.x + pageWidth * this.scale + padding;
                        textX = Math.max(Math.min(this.getWidth() - this.rect.width() - padding + radius, besidePage), limit);
                    }
                    else {
                        final float x = this.translation.x;
                        limit = x + radius;
                        textX = Math.min(Math.max(padding + 0.0f - radius, x - this.rect.width() - padding - radius), limit);
                    }
                    final int rectLeft = this.rect.left;
                    final float left = this.rectF.left = rectLeft + textX - padding;
                    final int rectRight = this.rect.right;
                    final float right = this.rectF.right = rectRight + textX + padding;
                    this.rectF.top = this.rect.top + textY - padding;
                    this.rectF.bottom = this.rect.bottom + textY + padding;
                    if (rightToLeft ? rectRight + limit + padding - radius > left : rectLeft + limit - padding + radius < right) {
                        this.paint.setColor(this.document.getPageColor(index));
                        this.paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(this.rectF, radius, radius, this.paint);
                    }
                    this.paint.setColor(isDarkColor(this.document.getPageColor(index)) ? this.whiteTextColor : -16777216);
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(value, textX, textY, this.paint);
                }
                lastIndex = index;
            }
        }
        // During a running animation with different start and target scales, only zoom-in frames
        // request tiles (id 1, current scale); zoom-out frames request nothing until it ends,
        // after which id 0 requests resume. start() has already requested tiles for the target
        // scale.
        if (this.document != null && this.pageChangeListener != null) {
            if (this.zoomAnimator != null && this.zoomAnimator.finished && this.zoomAnimator.startScale != this.zoomAnimator.targetScale) {
                if (this.zoomAnimator.startScale < this.zoomAnimator.targetScale) {
                    this.updateTileState(firstIndex, lastIndex, viewStart, viewEnd, visibleSize, this.scale, 1);
                }
            }
            else {
                this.updateTileState(firstIndex, lastIndex, viewStart, viewEnd, visibleSize, this.scale, 0);
            }
        }
    }
    
    @Override
    public boolean onGenericMotionEvent(final MotionEvent motionEvent) {
        // Pointer-class scroll action (8): the vertical scroll axis (9) and the time since the
        // previous wheel event go to onWheelScroll; without a listener the superclass handles it.
        if ((motionEvent.getSource() & 0x2) != 0x0 && motionEvent.getAction() == 8 && this.tapListener != null) {
            final long eventTime = motionEvent.getEventTime();
            final long elapsed = eventTime - PagedZoomView.lastEventTime;
            PagedZoomView.lastEventTime = eventTime;
            this.tapListener.onWheelScroll(elapsed, motionEvent.getAxisValue(9), motionEvent.getX(), motionEvent.getY());
            return true;
        }
        return super.onGenericMotionEvent(motionEvent);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A dimension not given EXACTLY (1073741824) is derived from the source aspect ratio, or
        // both take the source size when neither is exact. Example: exact width 1000 and source
        // 2000x3000 give height 1500. The suggested minimum still applies.
        final int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int mode2 = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        final boolean b = mode != 1073741824;
        final boolean b2 = mode2 != 1073741824;
        if (this.sourceWidth > 0 && this.sourceHeight > 0) {
            if (b && b2) {
                size = this.sourceWidthValue();
                size2 = this.sourceHeightValue();
            }
            else if (b2) {
                size2 = (int)(this.sourceHeightValue() / (double)this.sourceWidthValue() * size);
            }
            else if (b) {
                size = (int)(this.sourceWidthValue() / (double)this.sourceHeightValue() * size2);
            }
        }
        this.setMeasuredDimension(Math.max(size, this.getSuggestedMinimumWidth()), Math.max(size2, this.getSuggestedMinimumHeight()));
    }
    
    @Override
    protected void onSizeChanged(final int n, final int n2, final int n3, final int n4) {
        // On resize after readiness, the current scale and centre source point become pending, so
        // the next frame restores the same zoom around the same point in the new size; any running
        // animation stops.
        if (this.viewReady && this.translateReady) {
            if (this.zoomAnimator != null) {
                this.zoomAnimator.finished = false;
            }
            this.pendingScale = this.scale;
            this.pendingScaleSet = true;
            this.pendingCenterX = this.getCenterX();
            this.pendingCenterY = this.getCenterY();
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // windowsTouch marks events on the windowsBoard device that carry flag 0x8.
        final boolean windowsTouch = PagedZoomView.windowsBoard && (motionEvent.getFlags() & 0x8) != 0x0;
        // While an animation runs: one started without position animation, such as a double-tap
        // zoom, consumes the touch and keeps the parent from intercepting; otherwise the touch
        // stops the animation and is processed.
        if (this.zoomAnimator != null && this.zoomAnimator.finished && !windowsTouch) {
            if (!this.zoomAnimator.animatePosition) {
                this.requestDisallowIntercept(true);
                return true;
            }
            this.zoomAnimator.finished = false;
        }
        // Nothing can be mapped before a translation exists, so touches are consumed and ignored.
        if (!this.translateReady) {
            return true;
        }
        // The gesture detector sees events unless quick scroll or an over-drag owns the gesture.
        // When it reports an event consumed, as after a double-tap zoom, pinch and pan state are
        // cleared and handleTouch is skipped.
        if (!this.dragging && !this.overDragging) {
            if (this.gestureDetector == null || this.gestureDetector.onTouchEvent(motionEvent)) {
                this.zooming = false;
                this.panStarted = false;
                this.pointerCount = 0;
                return true;
            }
        }
        // Flagged events on that board go only to the detector, where flings become wheel scrolls.
        if (windowsTouch) {
            return true;
        }
        // The point objects handleTouch writes into are allocated lazily.
        if (this.startTranslation == null) {
            this.startTranslation = new PointF(0.0f, 0.0f);
        }
        if (this.previousTranslation == null) {
            this.previousTranslation = new PointF(0.0f, 0.0f);
        }
        if (this.touchDownPoint == null) {
            this.touchDownPoint = new PointF(0.0f, 0.0f);
        }
        this.previousTranslation.set(this.translation);
        return this.handleTouch(motionEvent) || super.onTouchEvent(motionEvent);
    }
    
    /**
     * Compares the source width and height only, not the view's.
     */
    public boolean isLandscape() {
        return this.sourceWidth > this.sourceHeight;
    }
    
    /**
     * Stores a scale and source centre for the next frame and makes that centre the fixed centre
     * used while pan is disabled; any running animation stops.
     */
    public final void setPendingScale(final float pendingScale, final float n, final float n2) {
        if (this.zoomAnimator != null) {
            this.zoomAnimator.finished = false;
        }
        this.pendingScale = pendingScale;
        this.pendingCenterX = n;
        this.pendingCenterY = n2;
        this.pendingScaleSet = true;
        this.fixedCenterX = n;
        this.fixedCenterY = n2;
        this.fixedCenterMode = true;
        this.invalidate();
    }
    
    /**
     * With b true a full reset runs first, so the previous document is recycled there and
     * applyDocument sees none; with b false, the current zoom survives if the new size matches.
     */
    public final void setDocument(final PageDocument document, final boolean b) {
        if (document == null) {
            throw new NullPointerException("page is null");
        }
        if (b) {
            this.reset(true);
        }
        this.applyDocument(document);
    }
    
    public final PointF sourceToViewPoint(final PointF pointF, final PointF pointF2) {
        return sourceToView(pointF.x, pointF.y, pointF2);
    }
    
    /**
     * Fills and returns pointF; returns null, leaving it unchanged, before translateReady.
     */
    public final PointF sourceToView(final float x, final float y, final PointF pointF) {
        if (!this.translateReady) {
            return null;
        }
        pointF.set(this.toViewX(x), this.toViewY(y));
        return pointF;
    }
    
    public final PointF viewToSourcePoint(final PointF pointF, final PointF pointF2) {
        return viewToSource(pointF.x, pointF.y, pointF2);
    }
    
    public final PointF viewToSource(float viewToSourceX, float viewToSourceY, final PointF pointF) {
        if (!this.translateReady) {
            return null;
        }
        viewToSourceX = viewToSourceX(viewToSourceX);
        viewToSourceY = viewToSourceY(viewToSourceY);
        pointF.set(viewToSourceX, viewToSourceY);
        return pointF;
    }
    
    public void setOnImageEventListener(final ImageEventListener imageListener) {
        this.imageListener = imageListener;
    }
    
    /**
     * Re-clamps at once with the tight bounds when the view is ready.
     */
    public final void setPanLimit(final int panLimit) {
        this.panLimit = panLimit;
        if (this.isViewReady()) {
            this.updateTransform(true);
            this.invalidate();
        }
    }
    
    /**
     * Multiplies the zoom by factor around source point (x, y). With no animation running, it
     * animates from the current scale. While one runs and is younger than maxDelay ms, or maxDelay
     * is 0 or less, calls compound: a zoom-in during a zoom-out restarts from the current scale,
     * otherwise the running target is multiplied, e.g. 2.0 * 1.25 = 2.5, keeping its target point
     * with quadratic ease-out. Older animations ignore the call.
     */
    public void fling(final float factor, final long maxDelay, final float x, final float y, final long duration) {
        if (!this.ensureAnimatorCreated()) {
            return;
        }
        if (!this.zoomAnimator.finished) {
            this.zoomAnimator.zoomToScaleAt(this.scale * factor, x, y).setDuration(duration).start();
            return;
        }
        if (maxDelay <= 0L || System.currentTimeMillis() - this.zoomAnimator.startTime <= maxDelay) {
            if (this.zoomAnimator.targetScale < this.zoomAnimator.startScale && factor > 1.0f) {
                this.zoomAnimator.zoomToScaleAt(this.scale * factor, x, y).setDuration(duration).start();
                return;
            }
            this.zoomAnimator.zoomToScaleAt(this.zoomAnimator.targetScale * factor, this.zoomAnimator.targetX, this.zoomAnimator.targetY).setDuration(duration).setEasing(1).start();
        }
    }
    
    /**
     * Source coordinate at the view centre, using integer halves of the size; NaN before
     * translateReady.
     */
    public float getCenterX() {
        return this.viewToSourceX(this.getWidth() / 2);
    }
    
    public float getCenterY() {
        return this.viewToSourceY(this.getHeight() / 2);
    }
    
    public void getCenterPoint(final PointF pointF) {
        viewToSource(this.getWidth() / 2, this.getHeight() / 2, pointF);
    }
    
    /**
     * Prepares a pan to the source point at the current scale, adjusted to the centre that
     * survives the tight clamp; the caller sets the duration and calls start. Configuring clears
     * the running flag, so an animation in progress stops until start.
     */
    public ZoomAnimation animateToCenter(final float targetX, final float targetY) {
        if (!this.ensureAnimatorCreated()) {
            return null;
        }
        this.zoomAnimator.panToPoint(targetX, targetY);
        if (this.zoomAnimator.finished) {
            this.zoomAnimator.setEasing(1);
        }
        return this.zoomAnimator;
    }
    
    public ZoomAnimation zoomTo(final float n, final float n2, final float n3) {
        return this.ensureAnimatorCreated() ? this.zoomAnimator.zoomToScaleAt(n, n2, n3) : null;
    }
    
    /**
     * When a position animation is running, it is cancelled and the current scale and centre
     * become the pending state for the next frame.
     */
    public boolean updateAnimation() {
        if (this.zoomAnimator != null && this.zoomAnimator.finished) {
            if (this.zoomAnimator.animatePosition) {
                this.setPendingScale(this.scale, this.getCenterX(), this.getCenterY());
            }
            return !this.zoomAnimator.finished;
        }
        return true;
    }
    
    /**
     * Scale at which the content width equals the view width; 0 with no source width.
     */
    public float getFitWidthScale() {
        if (this.sourceWidth > 0) {
            return (float)this.getWidth() / this.sourceWidth;
        }
        return 0.0f;
    }
    
    public float getFitHeightScale() {
        if (this.sourceHeight > 0) {
            return (float)this.getHeight() / this.sourceHeight;
        }
        return 0.0f;
    }
    
    public float getMaxScale() {
        return this.maxScale;
    }
    
    public float getDoubleTapZoomScaleMax() {
        return this.doubleTapZoomScaleMax;
    }
    
    public float getDoubleTapZoomScaleMin() {
        return this.doubleTapZoomScaleMin;
    }
    
    public final int getSWidth() {
        return this.sourceWidth;
    }
    
    public final int getSHeight() {
        return this.sourceHeight;
    }
    
    public final float getScale() {
        return this.scale;
    }
    
    public final float getTranslateX() {
        return this.translateReady ? this.translation.x : 0.0f;
    }
    
    public final float getTranslateY() {
        return this.translateReady ? this.translation.y : 0.0f;
    }
    
    public final void setDoubleTapZoomStyle(final int doubleTapZoomStyle) {
        this.doubleTapZoomStyle = doubleTapZoomStyle;
    }
    
    public final void setDoubleTapZoomDuration(final int n) {
        // Negative durations become 0.
        this.doubleTapZoomDuration = Math.max(0, n);
    }
    
    public final void setMinScale(final float minScale) {
        this.minScale = minScale;
    }
    
    public final void setMaxScale(final float maxScale) {
        this.maxScale = maxScale;
    }
    
    public final void setZoomEnabled(final boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }
    
    public final void setQuickScrollEnabled(final boolean quickScrollEnabled) {
        this.quickScrollEnabled = quickScrollEnabled;
    }
    
    public final void setPanEnabled(final boolean panEnabled) {
        this.panEnabled = panEnabled;
        // Disabling pan re-centres the content at once at the current scale.
        if (!panEnabled && this.translateReady) {
            this.translation.x = this.getWidth() / 2.0f - this.scale * (this.sourceWidthValue() / 2.0f);
            this.translation.y = this.getHeight() / 2.0f - this.scale * (this.sourceHeightValue() / 2.0f);
            if (this.isViewReady()) {
                this.invalidate();
            }
        }
    }
    
    public final void setMinimumDpi(final int n) {
        // maxScale = densityDpi / n in integer division, so 480 / 160 gives 3 and 420 / 160 gives
        // 2.
        this.setMaxScale(this.getResources().getDisplayMetrics().densityDpi / n);
    }
    
    public final void setMaximumDpi(final int n) {
        // Same integer division as setMinimumDpi, stored in minScale.
        this.setMinScale(this.getResources().getDisplayMetrics().densityDpi / n);
    }
    
    /**
     * Values not above the current minimum are ignored, keeping the max above the min.
     */
    public final void setDoubleTapZoomScaleMax(final float n) {
        if (n > this.doubleTapZoomScaleMin) {
            this.doubleTapZoomScaleMax = n;
        }
    }
    
    public final void setDoubleTapZoomMaxDpi(final int n) {
        this.setDoubleTapZoomScaleMax(this.getResources().getDisplayMetrics().densityDpi / n);
    }
    
    /**
     * Raising the minimum above the maximum lifts the maximum to match.
     */
    public final void setDoubleTapZoomScaleMin(final float doubleTapZoomScaleMin) {
        this.doubleTapZoomScaleMin = doubleTapZoomScaleMin;
        if (doubleTapZoomScaleMin > this.doubleTapZoomScaleMax) {
            this.doubleTapZoomScaleMax = doubleTapZoomScaleMin;
        }
    }
    
    public final void setDoubleTapZoomMinDpi(final int n) {
        this.setDoubleTapZoomScaleMin(this.getResources().getDisplayMetrics().densityDpi / n);
    }
    
    public final void clear() {
        this.reset(true);
    }
    
    public void setDrawPageNumber(final boolean showPageNumber) {
        if (showPageNumber != this.showPageNumber) {
            this.showPageNumber = showPageNumber;
            this.invalidate();
        }
    }

    public void setDrawPageBorder(final boolean showPageBorder) {
        if (showPageBorder != this.showPageBorder) {
            this.showPageBorder = showPageBorder;
            this.invalidate();
        }
    }
    
    public void setOnPageChange(final PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setOnTapListener(final TapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setOnOverDragEventListener(final OverDragListener overDragListener) {
        this.overDragListener = overDragListener;
    }
    
    public void setWhiteText(final int whiteTextColor) {
        this.whiteTextColor = whiteTextColor;
    }
    
    /**
     * Re-reads the total size from the current document without resetting zoom or position; the
     * next frame clamps the translation against the new size.
     */
    public void updateSourceSize() {
        if (this.document != null) {
            this.sourceWidth = (int)this.document.getTotalWidth();
            this.sourceHeight = (int)this.document.getTotalHeight();
        }
        else {
            this.sourceWidth = 0;
            this.sourceHeight = 0;
        }
        this.invalidate();
    }
    
    /**
     * Invalidates the document's tiles and clears every cache, so the next frame reports the page
     * and requests tiles even if nothing moved.
     */
    public void refreshTiles() {
        if (this.document != null) {
            this.document.invalidateTiles();
            this.cachedX = (this.cachedY = (cachedColumn = (cachedRow = -1)));
            this.lastPageIndex = (this.lastRequestId = -1);
            this.invalidate();
        }
    }
    
    public boolean isDocumentSet() {
        return this.document != null;
    }
    
    /**
     * Advances one step, scrolling inside the current page before moving to a neighbouring one.
     * Each branch picks a target page from the visible range, computes a step no longer than
     * stepRatio of the visible length, starts an animateToCenter and returns true; if none starts,
     * flipPageSimple is tried. verticalFirst chooses whether vertical steps are tried before
     * horizontal ones.
     */
    public boolean flipAdjacentPage(final boolean rightToLeft, final boolean verticalFirst, final float stepRatio, final int duration) {
        if (this.document != null && this.translateReady) {
            float centerShift = 0.0f;
            // Pages run along x: visible source range along x.
            if (this.document.isHorizontal()) {
                final float visibleWidth = this.getWidth() / this.scale;
                final float viewStart = -this.translation.x / this.scale;
                final float viewEnd = viewStart + visibleWidth;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                int lastIndex = this.document.getLastIndexAt(viewEnd);
                // Target page: at the right end of the content, the last visible page; otherwise
                // the second visible page if more of it is shown than of the first.
                if (rightToLeft) {
                    if (viewEnd >= this.document.getTotalWidth() - 1.0f) {
                        firstIndex = lastIndex;
                    }
                    else if (lastIndex > firstIndex && viewStart > 0.0f) {
                        final int next = firstIndex + 1;
                        final float firstVisible = this.document.getPageOffset(next) - viewStart;
                        if (Math.min(this.document.getPageOffset(firstIndex + 2), viewEnd) - this.document.getPageOffset(next) > firstVisible) {
                            firstIndex = next;
                        }
                    }
                    if (verticalFirst) {
                        // scroll up inside the page before moving on
                        final float top = this.viewToSourceY(0.0f);
                        if (top > 0.0f) {
                            final float visibleHeight = this.getHeight() / this.scale;
                            if (top > 2.0f) {
                                // The distance above the view is split into equal steps of at most
                                // stepRatio of the visible height. Example: 1500 above, visible
                                // height 1000, ratio 0.9: 1500 / 900 rounds up to 2 steps, so each
                                // step is 750.
                                final float step = top / ceilRound(top / (visibleHeight * stepRatio));
                                final float pageOffset = this.document.getPageOffset(firstIndex);
                                float pagesWidth = this.document.getPageWidth(firstIndex);
                                float shift;
                                // If the target page fits, following visible pages join while the
                                // group still fits and the next one starts within viewEnd + 1;
                                // shift is the x move, in view pixels, that centres the group.
                                // Example: page at 1000, viewStart 950, visible 800, group 600:
                                // (50 - 100) * scale moves left 50 source units, leaving 100 on
                                // each side.
                                if (!(pagesWidth > visibleWidth)) {
                                    int index = firstIndex + 1;
                                    while (index <= lastIndex) {
                                        final float sum = this.document.getPageWidth(index) + pagesWidth;
                                        if (!(sum <= visibleWidth)) {
                                            break;
                                        }
                                        index++;
                                        if (!(this.document.getPageOffset(index) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesWidth = sum;
                                    }
                                    shift = (pageOffset - viewStart - (visibleWidth - pagesWidth) / 2.0f) * this.scale;
                                }
                                else {
                                    shift = 0.0f;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f + shift), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        // Then move toward the next page: the gap to its start is split into steps
                        // plus 1 so the boundary is crossed, half of any spare width is added when
                        // the target page is narrower than the view, and y is set to the total
                        // height, which the clamp turns into the bottom edge.
                        final float nextOffset = this.document.getPageOffset(firstIndex + 1);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio)) + 1.0f;
                                final float gap = visibleWidth - this.document.getPageWidth(firstIndex);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + move, this.document.getTotalHeight());
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        // Horizontal step first, keeping y where it is.
                        int next = firstIndex + 1;
                        final float nextOffset = this.document.getPageOffset(next);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio)) + 1.0f;
                                final float gap = visibleWidth - this.document.getPageWidth(firstIndex);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + move, this.viewToSourceY(this.getHeight() / 2.0f));
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        // No horizontal distance left: step up inside the page while centring the
                        // group of visible pages.
                        final float top = this.viewToSourceY(0.0f);
                        if (top > 0.0f) {
                            final float visibleHeight = this.getHeight() / this.scale;
                            if (top > 2.0f) {
                                final float step = top / ceilRound(top / (visibleHeight * stepRatio));
                                final float pageOffset = this.document.getPageOffset(firstIndex);
                                float pagesWidth = this.document.getPageWidth(firstIndex);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    while (next <= lastIndex) {
                                        final float sum = this.document.getPageWidth(next) + pagesWidth;
                                        if (!(sum <= visibleWidth)) {
                                            break;
                                        }
                                        next++;
                                        if (!(this.document.getPageOffset(next) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesWidth = sum;
                                    }
                                    // A target page wider than the view is instead aligned so its
                                    // start meets the view start.
                                    shift = pageOffset - viewStart - (visibleWidth - pagesWidth) / 2.0f;
                                }
                                else {
                                    shift = pageOffset - viewStart;
                                }
                                final float scaledShift = shift * this.scale;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f + scaledShift), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Other direction: target the last visible page; at the left end the first
                    // one, otherwise the previous page if more of it is visible than of the last.
                    if (viewStart <= 0.0f) {
                        lastIndex = firstIndex;
                    }
                    else if (lastIndex > firstIndex && viewEnd < this.document.getTotalWidth() - 1.0f) {
                        final float lastVisible = viewEnd - this.document.getPageOffset(lastIndex);
                        final float lastOffset = this.document.getPageOffset(lastIndex);
                        final int previous = lastIndex - 1;
                        if (lastOffset - Math.max(this.document.getPageOffset(previous), viewStart) > lastVisible) {
                            lastIndex = previous;
                        }
                    }
                    // Step up inside the page while centring the visible group that ends at the
                    // target, then move left toward the target's start with the bottom edge shown.
                    if (verticalFirst) {
                        final float top = this.viewToSourceY(0.0f);
                        if (top > 0.0f) {
                            final float visibleHeight = this.getHeight() / this.scale;
                            if (top > 2.0f) {
                                final float step = top / ceilRound(top / (visibleHeight * stepRatio));
                                final float nextOffset = this.document.getPageOffset(lastIndex + 1);
                                float pagesWidth = this.document.getPageWidth(lastIndex);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    // Preceding pages join while the group fits and each starts at
                                    // or after viewStart - 1; shift centres the group that ends at
                                    // the target's right edge.
                                    int index = lastIndex - 1;
                                    while (index >= firstIndex) {
                                        final float sum = this.document.getPageWidth(index) + pagesWidth;
                                        if (!(sum <= visibleWidth) || !(this.document.getPageOffset(index) >= viewStart - 1.0f)) {
                                            break;
                                        }
                                        index--;
                                        pagesWidth = sum;
                                    }
                                    shift = (viewEnd - nextOffset - (visibleWidth - pagesWidth) / 2.0f) * this.scale;
                                }
                                else {
                                    shift = 0.0f;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f - shift), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float pageOffset = this.document.getPageOffset(lastIndex);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                final float gap = visibleWidth - this.document.getPageWidth(lastIndex);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - move, this.document.getTotalHeight());
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        // Horizontal step toward the target's start first, then the upward step.
                        final float pageOffset = this.document.getPageOffset(lastIndex);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                final float gap = visibleWidth - this.document.getPageWidth(lastIndex);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - move, this.viewToSourceY(this.getHeight() / 2.0f));
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float top = this.viewToSourceY(0.0f);
                        if (top > 0.0f) {
                            final float visibleHeight = this.getHeight() / this.scale;
                            if (top > 2.0f) {
                                final float step = top / ceilRound(top / (visibleHeight * stepRatio));
                                final float nextOffset = this.document.getPageOffset(lastIndex + 1);
                                float pagesWidth = this.document.getPageWidth(lastIndex);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    lastIndex--;
                                    while (lastIndex >= firstIndex) {
                                        final float sum = this.document.getPageWidth(lastIndex) + pagesWidth;
                                        if (!(sum <= visibleWidth) || !(this.document.getPageOffset(lastIndex) >= viewStart - 1.0f)) {
                                            break;
                                        }
                                        lastIndex--;
                                        pagesWidth = sum;
                                    }
                                    shift = viewEnd - nextOffset - (visibleWidth - pagesWidth) / 2.0f;
                                }
                                else {
                                    shift = viewEnd - nextOffset;
                                }
                                final float scaledShift = shift * this.scale;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f - scaledShift), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Pages run along y: visible source range along y, with the same target selection
                // applied to pages along y.
                final float visibleHeight = this.getHeight() / this.scale;
                final float viewStart = -this.translation.y / this.scale;
                final float viewEnd = viewStart + visibleHeight;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                int lastIndex = this.document.getLastIndexAt(viewEnd);
                if (rightToLeft) {
                    if (viewEnd >= this.document.getTotalHeight() - 1.0f) {
                        firstIndex = lastIndex;
                    }
                    else if (lastIndex > firstIndex && viewStart > 0.0f) {
                        final int next = firstIndex + 1;
                        final float firstVisible = this.document.getPageOffset(next) - viewStart;
                        if (Math.min(this.document.getPageOffset(firstIndex + 2), viewEnd) - this.document.getPageOffset(next) > firstVisible) {
                            firstIndex = next;
                        }
                    }
                    // Step up inside a target page taller than the view, then step right across
                    // the content while centring the group of visible pages vertically.
                    if (verticalFirst) {
                        final float pageOffset = this.document.getPageOffset(firstIndex);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f && this.document.getPageHeight(firstIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float totalWidth = this.document.getTotalWidth();
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float right = -this.translation.x / this.scale + visibleWidth;
                        if (totalWidth > right) {
                            final float remaining = totalWidth - right;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                float pagesHeight = this.document.getPageHeight(firstIndex);
                                float shift;
                                if (!(pagesHeight > visibleHeight)) {
                                    int index = firstIndex + 1;
                                    while (index <= lastIndex) {
                                        final float sum = this.document.getPageHeight(index) + pagesHeight;
                                        if (!(sum <= visibleHeight)) {
                                            break;
                                        }
                                        index++;
                                        if (!(this.document.getPageOffset(index) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesHeight = sum;
                                    }
                                    shift = this.document.getPageOffset(firstIndex) - viewStart - (visibleHeight - pagesHeight) / 2.0f;
                                }
                                else {
                                    // A single page taller than the view shifts by its excess
                                    // height instead.
                                    shift = pagesHeight - visibleHeight;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + step, this.viewToSourceY(this.getHeight() / 2.0f) + shift);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        // Right step first, then an upward step inside a tall page with x set to
                        // 0, which the clamp turns into the left edge.
                        final float totalWidth = this.document.getTotalWidth();
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float right = -this.translation.x / this.scale + visibleWidth;
                        if (totalWidth > right) {
                            final float remaining = totalWidth - right;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                float pagesHeight = this.document.getPageHeight(firstIndex);
                                float shift;
                                if (!(pagesHeight > visibleHeight)) {
                                    int index = firstIndex + 1;
                                    while (index <= lastIndex) {
                                        final float sum = this.document.getPageHeight(index) + pagesHeight;
                                        if (!(sum <= visibleHeight)) {
                                            break;
                                        }
                                        index++;
                                        if (!(this.document.getPageOffset(index) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesHeight = sum;
                                    }
                                    shift = this.document.getPageOffset(firstIndex) - viewStart - (visibleHeight - pagesHeight) / 2.0f;
                                }
                                else {
                                    shift = 0.0f;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + step, this.viewToSourceY(this.getHeight() / 2.0f) + shift);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float pageOffset = this.document.getPageOffset(firstIndex);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f && this.document.getPageHeight(firstIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(0.0f, this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Other direction along y: target the last visible page, or the previous one
                    // if more of it shows.
                    if (viewStart <= 0.0f) {
                        lastIndex = firstIndex;
                    }
                    else if (lastIndex > firstIndex && viewEnd < this.document.getTotalHeight() - 1.0f) {
                        final float lastVisible = viewEnd - this.document.getPageOffset(lastIndex);
                        final float lastOffset = this.document.getPageOffset(lastIndex);
                        final int previous = lastIndex - 1;
                        if (lastOffset - Math.max(this.document.getPageOffset(previous), viewStart) > lastVisible) {
                            lastIndex = previous;
                        }
                    }
                    // Step up inside a tall target page, then step left across the content while
                    // centring the visible group.
                    if (verticalFirst) {
                        final float pageOffset = this.document.getPageOffset(lastIndex);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f && this.document.getPageHeight(lastIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(this.getCenterX(), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float left = -this.translation.x / this.scale;
                        if (left > 0.0f && left > 2.0f) {
                            final float step = left / ceilRound(left / (visibleWidth * stepRatio));
                            float pagesHeight = this.document.getPageHeight(lastIndex);
                            float shift;
                            if (!(pagesHeight > visibleHeight)) {
                                int index = lastIndex - 1;
                                while (index >= firstIndex) {
                                    final float sum = this.document.getPageHeight(index) + pagesHeight;
                                    // Preceding pages join while the group fits and the page after
                                    // each still starts at or below viewStart + 1.
                                    if (!(sum <= visibleHeight) || !(this.document.getPageOffset(index + 1) >= viewStart + 1.0f)) {
                                        break;
                                    }
                                    index--;
                                    pagesHeight = sum;
                                }
                                lastIndex++;
                                shift = viewEnd - this.document.getPageOffset(lastIndex) - (visibleHeight - pagesHeight) / 2.0f;
                            }
                            else {
                                shift = visibleHeight - pagesHeight;
                            }
                            final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - step, this.viewToSourceY(this.getHeight() / 2.0f) - shift);
                            if (animation != null) {
                                animation.setDuration(duration).start();
                                return true;
                            }
                        }
                    }
                    else {
                        // Left step first, then an upward step inside a tall page with x at the
                        // total width, clamped to the right edge.
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float left = -this.translation.x / this.scale;
                        if (left > 0.0f && left > 2.0f) {
                            final float step = left / ceilRound(left / (visibleWidth * stepRatio));
                            float pagesHeight = this.document.getPageHeight(lastIndex);
                            if (!(pagesHeight > visibleHeight)) {
                                int index = lastIndex - 1;
                                while (index >= firstIndex) {
                                    final float sum = this.document.getPageHeight(index) + pagesHeight;
                                    if (!(sum <= visibleHeight) || !(this.document.getPageOffset(index + 1) >= viewStart + 1.0f)) {
                                        break;
                                    }
                                    index--;
                                    pagesHeight = sum;
                                }
                                // centerShift centres the group ending at the target; for a page
                                // taller than the view it stays 0.
                                centerShift = viewEnd - this.document.getPageOffset(lastIndex + 1) - (visibleHeight - pagesHeight) / 2.0f;
                            }
                            final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - step, this.viewToSourceY(this.getHeight() / 2.0f) - centerShift);
                            if (animation != null) {
                                animation.setDuration(duration).start();
                                return true;
                            }
                        }
                        final float pageOffset = this.document.getPageOffset(lastIndex);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f && this.document.getPageHeight(lastIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(this.document.getTotalWidth(), this.viewToSourceY(this.getHeight() / 2.0f) - step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // No step possible from here: jump whole page groups instead.
        return this.flipPageSimple(rightToLeft, duration);
    }
    
    /**
     * Mirror of flipAdjacentPage that scrolls downward inside pages and moves toward the opposite
     * neighbour, falling back to flipFallback. Along x, the rightToLeft branch targets the earlier
     * page and moves toward smaller x; the other branch targets the later page.
     */
    public boolean flipPage(final boolean rightToLeft, final boolean verticalFirst, final float stepRatio, final int duration) {
        if (this.document != null && this.translateReady) {
            float centerShift = 0.0f;
            if (this.document.isHorizontal()) {
                final float visibleWidth = this.getWidth() / this.scale;
                final float visibleHeight = this.getHeight() / this.scale;
                final float viewStart = -this.translation.x / this.scale;
                final float viewEnd = viewStart + visibleWidth;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                final int lastIndex = this.document.getLastIndexAt(viewEnd);
                if (rightToLeft) {
                    int target;
                    // Target: the first page at the left end, otherwise the last visible page or
                    // the one before it, whichever shows more.
                    if (viewStart <= 0.0f) {
                        target = firstIndex;
                    }
                    else if (lastIndex > firstIndex && viewEnd < this.document.getTotalWidth() - 1.0f) {
                        final float lastVisible = viewEnd - this.document.getPageOffset(lastIndex);
                        final float lastOffset = this.document.getPageOffset(lastIndex);
                        target = lastIndex - 1;
                        if (!(lastOffset - Math.max(this.document.getPageOffset(target), viewStart) > lastVisible)) {
                            target = lastIndex;
                        }
                    }
                    else {
                        target = lastIndex;
                    }
                    if (verticalFirst) {
                        // scroll down inside the page before moving on
                        final float totalHeight = this.document.getTotalHeight();
                        final float bottom = this.viewToSourceY(this.getHeight());
                        if (totalHeight > bottom) {
                            final float remaining = totalHeight - bottom;
                            if (remaining > 2.0f) {
                                // Step down: the distance below the view is split into equal
                                // steps, plus 1.
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio)) + 1.0f;
                                float pagesWidth = this.document.getPageWidth(target);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    int index = target + 1;
                                    while (index <= lastIndex) {
                                        final float sum = this.document.getPageWidth(index) + pagesWidth;
                                        if (!(sum <= visibleWidth)) {
                                            break;
                                        }
                                        index++;
                                        if (!(this.document.getPageOffset(index) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesWidth = sum;
                                    }
                                    shift = (this.document.getPageOffset(target) - viewStart - (visibleWidth - pagesWidth) / 2.0f) * this.scale;
                                }
                                else {
                                    shift = 0.0f;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f + shift), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        // Then move left toward the target's start, with y 0 so the clamp shows
                        // the top edge.
                        final float pageOffset = this.document.getPageOffset(target);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                final float gap = visibleWidth - this.document.getPageWidth(target);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - move, 0.0f);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        // Without verticalFirst the horizontal move comes first and the downward
                        // step follows, centring the group that ends at the target.
                        final float pageOffset = this.document.getPageOffset(target);
                        if (pageOffset < viewStart) {
                            final float remaining = viewStart - pageOffset;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                final float gap = visibleWidth - this.document.getPageWidth(target);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - move, this.viewToSourceY(this.getHeight() / 2.0f));
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float bottom = this.viewToSourceY(this.getHeight());
                        final float totalHeight = this.document.getTotalHeight();
                        if (totalHeight > bottom) {
                            final float remaining = totalHeight - bottom;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final float nextOffset = this.document.getPageOffset(target + 1);
                                float pagesWidth = this.document.getPageWidth(target);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    int index = target - 1;
                                    while (index >= firstIndex) {
                                        final float sum = this.document.getPageWidth(index) + pagesWidth;
                                        if (!(sum <= visibleWidth) || !(this.document.getPageOffset(index) >= viewStart - 1.0f)) {
                                            break;
                                        }
                                        index--;
                                        pagesWidth = sum;
                                    }
                                    shift = viewEnd - nextOffset - (visibleWidth - pagesWidth) / 2.0f;
                                }
                                else {
                                    shift = viewEnd - nextOffset;
                                }
                                final float scaledShift = shift * this.scale;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f - scaledShift), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Other direction: the last page at the right end, otherwise the first visible
                    // page or the next one if more of it shows; then step down and move right with
                    // the top edge shown, or in the reverse order.
                    if (viewEnd >= this.document.getTotalWidth() - 1.0f) {
                        firstIndex = lastIndex;
                    }
                    else if (lastIndex > firstIndex && viewStart > 0.0f) {
                        final int next = firstIndex + 1;
                        final float firstVisible = this.document.getPageOffset(next) - viewStart;
                        if (Math.min(this.document.getPageOffset(firstIndex + 2), viewEnd) - this.document.getPageOffset(next) > firstVisible) {
                            firstIndex = next;
                        }
                    }
                    if (verticalFirst) {
                        final float totalHeight = this.document.getTotalHeight();
                        final float bottom = this.viewToSourceY(this.getHeight());
                        if (totalHeight > bottom) {
                            final float remaining = totalHeight - bottom;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio)) + 1.0f;
                                float pagesWidth = this.document.getPageWidth(firstIndex);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    int index = firstIndex + 1;
                                    while (index <= lastIndex) {
                                        final float sum = this.document.getPageWidth(index) + pagesWidth;
                                        if (!(sum <= visibleWidth)) {
                                            break;
                                        }
                                        index++;
                                        if (!(this.document.getPageOffset(index) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesWidth = sum;
                                    }
                                    shift = (this.document.getPageOffset(firstIndex) - viewStart - (visibleWidth - pagesWidth) / 2.0f) * this.scale;
                                }
                                else {
                                    shift = 0.0f;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f + shift), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float nextOffset = this.document.getPageOffset(firstIndex + 1);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio)) + 1.0f;
                                final float gap = visibleWidth - this.document.getPageWidth(firstIndex);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + move, 0.0f);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        int next = firstIndex + 1;
                        final float nextOffset = this.document.getPageOffset(next);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio)) + 1.0f;
                                final float gap = visibleWidth - this.document.getPageWidth(firstIndex);
                                final float move = gap > 0.0f ? step + gap / 2.0f : step;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + move, this.viewToSourceY(this.getHeight() / 2.0f));
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float bottom = this.viewToSourceY(this.getHeight());
                        final float totalHeight = this.document.getTotalHeight();
                        if (totalHeight > bottom) {
                            final float remaining = totalHeight - bottom;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final float pageOffset = this.document.getPageOffset(firstIndex);
                                float pagesWidth = this.document.getPageWidth(firstIndex);
                                float shift;
                                if (!(pagesWidth > visibleWidth)) {
                                    while (next <= lastIndex) {
                                        final float sum = this.document.getPageWidth(next) + pagesWidth;
                                        if (!(sum <= visibleWidth)) {
                                            break;
                                        }
                                        next++;
                                        if (!(this.document.getPageOffset(next) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesWidth = sum;
                                    }
                                    shift = pageOffset - viewStart - (visibleWidth - pagesWidth) / 2.0f;
                                }
                                else {
                                    shift = pageOffset - viewStart;
                                }
                                final float scaledShift = shift * this.scale;
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f + scaledShift), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Pages run along y: rightToLeft steps down inside a tall page and left across the
                // content; the other branch steps down and right.
                final float visibleHeight = this.getHeight() / this.scale;
                final float viewStart = -this.translation.y / this.scale;
                final float viewEnd = viewStart + visibleHeight;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                int lastIndex = this.document.getLastIndexAt(viewEnd);
                if (rightToLeft) {
                    if (viewStart <= 0.0f) {
                        lastIndex = firstIndex;
                    }
                    else if (lastIndex > firstIndex && viewEnd < this.document.getTotalHeight() - 1.0f) {
                        final float lastVisible = viewEnd - this.document.getPageOffset(lastIndex);
                        final float lastOffset = this.document.getPageOffset(lastIndex);
                        final int previous = lastIndex - 1;
                        if (lastOffset - Math.max(this.document.getPageOffset(previous), viewStart) > lastVisible) {
                            lastIndex = previous;
                        }
                    }
                    if (verticalFirst) {
                        final int next = lastIndex + 1;
                        final float nextOffset = this.document.getPageOffset(next);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            // Only a target page taller than the view is scrolled inside; shorter
                            // ones go straight to the cross-axis step.
                            if (remaining > 2.0f && this.document.getPageHeight(lastIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(this.getCenterX(), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float left = -this.translation.x / this.scale;
                        if (left > 0.0f && left > 2.0f) {
                            final float step = left / ceilRound(left / (visibleWidth * stepRatio));
                            float pagesHeight = this.document.getPageHeight(lastIndex);
                            float shift;
                            if (!(pagesHeight > visibleHeight)) {
                                int index = lastIndex - 1;
                                while (index >= firstIndex) {
                                    final float sum = this.document.getPageHeight(index) + pagesHeight;
                                    if (!(sum <= visibleHeight) || !(this.document.getPageOffset(index + 1) >= viewStart + 1.0f)) {
                                        break;
                                    }
                                    index--;
                                    pagesHeight = sum;
                                }
                                shift = viewEnd - this.document.getPageOffset(next) - (visibleHeight - pagesHeight) / 2.0f;
                            }
                            else {
                                shift = pagesHeight - visibleHeight;
                            }
                            final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - step, this.viewToSourceY(this.getHeight() / 2.0f) - shift);
                            if (animation != null) {
                                animation.setDuration(duration).start();
                                return true;
                            }
                        }
                    }
                    else {
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float left = -this.translation.x / this.scale;
                        if (left > 0.0f && left > 2.0f) {
                            final float step = left / ceilRound(left / (visibleWidth * stepRatio));
                            float pagesHeight = this.document.getPageHeight(lastIndex);
                            if (!(pagesHeight > visibleHeight)) {
                                int index = lastIndex - 1;
                                while (index >= firstIndex) {
                                    final float sum = this.document.getPageHeight(index) + pagesHeight;
                                    if (!(sum <= visibleHeight) || !(this.document.getPageOffset(index + 1) >= viewStart + 1.0f)) {
                                        break;
                                    }
                                    index--;
                                    pagesHeight = sum;
                                }
                                centerShift = viewEnd - this.document.getPageOffset(lastIndex + 1) - (visibleHeight - pagesHeight) / 2.0f;
                            }
                            final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) - step, this.viewToSourceY(this.getHeight() / 2.0f) - centerShift);
                            if (animation != null) {
                                animation.setDuration(duration).start();
                                return true;
                            }
                        }
                        final float nextOffset = this.document.getPageOffset(lastIndex + 1);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f && this.document.getPageHeight(lastIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(this.document.getTotalWidth(), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
                else {
                    if (viewEnd >= this.document.getTotalHeight() - 1.0f) {
                        firstIndex = lastIndex;
                    }
                    else if (lastIndex > firstIndex && viewStart > 0.0f) {
                        final int next = firstIndex + 1;
                        final float firstVisible = this.document.getPageOffset(next) - viewStart;
                        if (Math.min(this.document.getPageOffset(firstIndex + 2), viewEnd) - this.document.getPageOffset(next) > firstVisible) {
                            firstIndex = next;
                        }
                    }
                    if (verticalFirst) {
                        int next = firstIndex + 1;
                        final float nextOffset = this.document.getPageOffset(next);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f && this.document.getPageHeight(firstIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f), this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float totalWidth = this.document.getTotalWidth();
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float right = -this.translation.x / this.scale + visibleWidth;
                        if (totalWidth > right) {
                            final float remaining = totalWidth - right;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                float pagesHeight = this.document.getPageHeight(firstIndex);
                                float shift;
                                if (!(pagesHeight > visibleHeight)) {
                                    while (next <= lastIndex) {
                                        final float sum = this.document.getPageHeight(next) + pagesHeight;
                                        if (!(sum <= visibleHeight)) {
                                            break;
                                        }
                                        next++;
                                        if (!(this.document.getPageOffset(next) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesHeight = sum;
                                    }
                                    shift = this.document.getPageOffset(firstIndex) - viewStart - (visibleHeight - pagesHeight) / 2.0f;
                                }
                                else {
                                    shift = visibleHeight - pagesHeight;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + step, this.viewToSourceY(this.getHeight() / 2.0f) + shift);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        final float totalWidth = this.document.getTotalWidth();
                        final float visibleWidth = this.getWidth() / this.scale;
                        final float right = -this.translation.x / this.scale + visibleWidth;
                        if (totalWidth > right) {
                            final float remaining = totalWidth - right;
                            if (remaining > 2.0f) {
                                final float step = remaining / ceilRound(remaining / (visibleWidth * stepRatio));
                                float pagesHeight = this.document.getPageHeight(firstIndex);
                                float shift;
                                if (!(pagesHeight > visibleHeight)) {
                                    int index = firstIndex + 1;
                                    while (index <= lastIndex) {
                                        final float sum = this.document.getPageHeight(index) + pagesHeight;
                                        if (!(sum <= visibleHeight)) {
                                            break;
                                        }
                                        index++;
                                        if (!(this.document.getPageOffset(index) <= viewEnd + 1.0f)) {
                                            break;
                                        }
                                        pagesHeight = sum;
                                    }
                                    shift = this.document.getPageOffset(firstIndex) - viewStart - (visibleHeight - pagesHeight) / 2.0f;
                                }
                                else {
                                    shift = 0.0f;
                                }
                                final ZoomAnimation animation = this.animateToCenter(this.viewToSourceX(this.getWidth() / 2.0f) + step, this.viewToSourceY(this.getHeight() / 2.0f) + shift);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                        final float nextOffset = this.document.getPageOffset(firstIndex + 1);
                        if (nextOffset > viewEnd) {
                            final float remaining = nextOffset - viewEnd;
                            if (remaining > 2.0f && this.document.getPageHeight(firstIndex) > visibleHeight) {
                                final float step = remaining / ceilRound(remaining / (visibleHeight * stepRatio));
                                final ZoomAnimation animation = this.animateToCenter(0.0f, this.viewToSourceY(this.getHeight() / 2.0f) + step);
                                if (animation != null) {
                                    animation.setDuration(duration).start();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // No step possible: jump whole page groups with flipFallback.
        return this.flipFallback(rightToLeft, duration);
    }
    
    /**
     * Jumps to the neighbouring group of pages instead of stepping: the target page and as many
     * neighbours as fit in the visible length are centred. Returns false at the content end, when
     * the target is already fully shown, or before readiness.
     */
    public boolean flipPageSimple(final boolean rightToLeft, final int duration) {
        if (this.document != null && this.translateReady) {
            final float leftEdge = 0.0f;
            if (this.document.isHorizontal()) {
                final float visibleWidth = this.getWidth() / this.scale;
                final float viewStart = -this.translation.x / this.scale;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                final float viewEnd = viewStart + visibleWidth;
                int lastIndex = this.document.getLastIndexAt(viewEnd);
                if (rightToLeft) {
                    // A single page filling the view targets the next page; otherwise the last,
                    // partly visible page, and only if its end lies past the view end.
                    if (firstIndex == lastIndex) {
                        lastIndex++;
                    }
                    if (lastIndex < this.document.getPageCount()) {
                        int next = lastIndex + 1;
                        if (this.document.getPageOffset(next) > viewEnd + 1.0f) {
                            float pagesWidth = this.document.getPageWidth(lastIndex);
                            while (next < this.document.getPageCount()) {
                                final float sum = this.document.getPageWidth(next) + pagesWidth;
                                if (!(sum <= visibleWidth)) {
                                    break;
                                }
                                next++;
                                pagesWidth = sum;
                            }
                            final float pageOffset = this.document.getPageOffset(lastIndex);
                            // Centre x = group start - half the spare width + half the visible
                            // width. Example: target at 2000, visible 1000, group 800: 2000 - 100
                            // + 500 = 2400, showing 1900 to 2900; y at the total height lands on
                            // the bottom edge after clamping.
                            final ZoomAnimation animation = this.animateToCenter((pagesWidth < visibleWidth ? pageOffset - (visibleWidth - pagesWidth) / 2.0f : pageOffset) + visibleWidth / 2.0f, this.document.getTotalHeight());
                            if (animation != null) {
                                animation.setDuration(duration).start();
                                return true;
                            }
                            return false;
                        }
                    }
                }
                else {
                    // Backward: a single filling page targets the previous page, otherwise the
                    // first, partly visible one; preceding pages join while the group fits.
                    if (firstIndex == lastIndex) {
                        firstIndex--;
                    }
                    if (firstIndex >= 0 && viewStart > 0.0f) {
                        float pagesWidth = this.document.getPageWidth(firstIndex);
                        int index = firstIndex - 1;
                        while (index >= 0) {
                            final float sum = this.document.getPageWidth(index) + pagesWidth;
                            if (!(sum <= visibleWidth)) {
                                break;
                            }
                            index--;
                            pagesWidth = sum;
                        }
                        final float nextOffset = this.document.getPageOffset(firstIndex + 1);
                        // Centre = target end + half the spare width - half the visible width - 1.
                        // Example: target ends at 2000, visible 1000, group 800: 2000 + 100 - 500
                        // - 1 = 1599.
                        final ZoomAnimation animation = this.animateToCenter((pagesWidth < visibleWidth ? nextOffset + (visibleWidth - pagesWidth) / 2.0f : nextOffset) - visibleWidth / 2.0f - 1.0f, this.document.getTotalHeight());
                        if (animation != null) {
                            animation.setDuration(duration).start();
                            return true;
                        }
                        return false;
                    }
                }
            }
            else {
                // Pages run along y: always moves back one group, and rightToLeft only picks the x
                // edge, 0 when true and the total width otherwise.
                final float visibleHeight = this.getHeight() / this.scale;
                final float viewStart = -this.translation.y / this.scale;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                if (firstIndex == this.document.getLastIndexAt(viewStart + visibleHeight)) {
                    firstIndex--;
                }
                if (firstIndex >= 0 && viewStart > 0.0f) {
                    float pagesHeight = this.document.getPageHeight(firstIndex);
                    int index = firstIndex - 1;
                    while (index >= 0) {
                        final float sum = this.document.getPageHeight(index) + pagesHeight;
                        if (!(sum <= visibleHeight)) {
                            break;
                        }
                        index--;
                        pagesHeight = sum;
                    }
                    final float nextOffset = this.document.getPageOffset(firstIndex + 1);
                    final float targetY = (pagesHeight < visibleHeight ? nextOffset + (visibleHeight - pagesHeight) / 2.0f : nextOffset) - visibleHeight / 2.0f;
                    final ZoomAnimation animation = this.animateToCenter(!rightToLeft ? this.document.getTotalWidth() : leftEdge, targetY);
                    if (animation != null) {
                        animation.setDuration(duration).start();
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Mirror of flipPageSimple: along x, rightToLeft jumps back a group and the other direction
     * forward, both with y 0 so the top edge shows; along y it always moves forward, with
     * rightToLeft choosing the right edge.
     */
    public boolean flipFallback(final boolean rightToLeft, final int duration) {
        if (this.document != null && this.translateReady) {
            final float leftEdge = 0.0f;
            if (this.document.isHorizontal()) {
                final float visibleWidth = this.getWidth() / this.scale;
                final float viewStart = -this.translation.x / this.scale;
                int firstIndex = this.document.getFirstIndexAt(viewStart);
                final float viewEnd = viewStart + visibleWidth;
                int lastIndex = this.document.getLastIndexAt(viewEnd);
                if (rightToLeft) {
                    if (firstIndex == lastIndex) {
                        firstIndex--;
                    }
                    if (firstIndex >= 0 && viewStart > 0.0f) {
                        float pagesWidth = this.document.getPageWidth(firstIndex);
                        int index = firstIndex - 1;
                        while (index >= 0) {
                            final float sum = this.document.getPageWidth(index) + pagesWidth;
                            if (!(sum <= visibleWidth)) {
                                break;
                            }
                            index--;
                            pagesWidth = sum;
                        }
                        final float nextOffset = this.document.getPageOffset(firstIndex + 1);
                        final ZoomAnimation animation = this.animateToCenter((pagesWidth < visibleWidth ? nextOffset + (visibleWidth - pagesWidth) / 2.0f : nextOffset) - visibleWidth / 2.0f - 1.0f, 0.0f);
                        if (animation != null) {
                            animation.setDuration(duration).start();
                            return true;
                        }
                        return false;
                    }
                }
                else {
                    if (firstIndex == lastIndex) {
                        lastIndex++;
                    }
                    if (lastIndex < this.document.getPageCount()) {
                        int next = lastIndex + 1;
                        if (this.document.getPageOffset(next) > viewEnd + 1.0f) {
                            float pagesWidth = this.document.getPageWidth(lastIndex);
                            while (next < this.document.getPageCount()) {
                                final float sum = this.document.getPageWidth(next) + pagesWidth;
                                if (!(sum <= visibleWidth)) {
                                    break;
                                }
                                next++;
                                pagesWidth = sum;
                            }
                            final float pageOffset = this.document.getPageOffset(lastIndex);
                            final ZoomAnimation animation = this.animateToCenter((pagesWidth < visibleWidth ? pageOffset - (visibleWidth - pagesWidth) / 2.0f : pageOffset) + visibleWidth / 2.0f, 0.0f);
                            if (animation != null) {
                                animation.setDuration(duration).start();
                                return true;
                            }
                            return false;
                        }
                    }
                }
            }
            else {
                final float visibleHeight = this.getHeight() / this.scale;
                final float viewStart = -this.translation.y / this.scale;
                final float viewEnd = viewStart + visibleHeight;
                final int firstIndex = this.document.getFirstIndexAt(viewStart);
                int lastIndex = this.document.getLastIndexAt(viewEnd);
                if (firstIndex == lastIndex) {
                    lastIndex++;
                }
                // Moves forward only while the view end is more than 1 unit before the content
                // end.
                if (lastIndex < this.document.getPageCount() && viewEnd < this.document.getTotalHeight() - 1.0f) {
                    float pagesHeight = this.document.getPageHeight(lastIndex);
                    int next = lastIndex + 1;
                    while (next < this.document.getPageCount()) {
                        final float sum = this.document.getPageHeight(next) + pagesHeight;
                        if (!(sum <= visibleHeight)) {
                            break;
                        }
                        next++;
                        pagesHeight = sum;
                    }
                    final float pageOffset = this.document.getPageOffset(lastIndex);
                    final float targetY = (pagesHeight < visibleHeight ? pageOffset - (visibleHeight - pagesHeight) / 2.0f : pageOffset) + visibleHeight / 2.0f;
                    final ZoomAnimation animation = this.animateToCenter(rightToLeft ? this.document.getTotalWidth() : leftEdge, targetY);
                    if (animation != null) {
                        animation.setDuration(duration).start();
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Notified once, when the view first becomes ready.
     */
    public interface ImageEventListener
    {
        void onReady();
    }
    
    /**
     * Receives drags the view hands off instead of panning. canStart is asked on touch down and
     * canMove during moves; an overDrag call gets the movement delta with false on the first
     * hand-off and true on later moves, and returning false ends it; end is called on release,
     * when a move is refused, or on a full reset.
     */
    public interface OverDragListener
    {
        void endVerticalOverDrag();
        
        boolean canStartHorizontal();
        
        boolean overDragHorizontal(final float p0, final boolean p1);
        
        void endHorizontalOverDrag();
        
        boolean canMoveHorizontally();
        
        boolean canMoveVertically();
        
        boolean overDragVertical(final float p0, final boolean p1);
        
        boolean canStartVertical();
    }
    
    /**
     * onTileChanged receives the document, first and last visible page indices, the prefetch
     * range, the scale and the request id from updateTileState; onPageChanged receives the current
     * page's number.
     */
    public interface PageChangeListener
    {
        void onTileChanged(final PageDocument p0, final int p1, final int p2, final int p3, final int p4, final float p5, final int p6);
        
        void onPageChanged(final int p0);
    }
    
    /**
     * onTap gets true for a confirmed single tap and false for a long press, where returning true
     * ends the rest of the gesture; getMaxZoom supplies the double-tap zoom-in target;
     * onPageSpanChanged and onScaleChanged report settled pinch results; onWheelScroll gets
     * milliseconds since the previous wheel event, the scroll amount and the pointer position.
     */
    public interface TapListener
    {
        void onRightClick();
        
        void onWheelScroll(final long p0, final float p1, final float p2, final float p3);
        
        float getMaxZoom();
        
        void onPageSpanChanged(final int p0, final boolean p1);
        
        void onScaleChanged(final float p0);
        
        boolean onTap(final boolean p0, final float p1, final float p2);
    }
    
    /**
     * Parameters of the one zoom or pan animation, read by onDraw to ease scale and position;
     * finished is true from start() until the last frame and false otherwise.
     */
    public class ZoomAnimation
    {
        private long duration;
        private float targetY;
        /**
         * View position the zoom stays anchored to, or null to end with the point at the view
         * centre.
         */
        private PointF focusPoint;
        private boolean animatePosition;
        private float startScale;
        private int easing;
        private float targetScale;
        private long startTime;
        private float targetX;
        private boolean finished = false;
        private PointF sourceCenter = new PointF();
        /**
         * viewCenter is the source point being moved, transitionCenter its view position when
         * configured (the easing start), and currentCenter its view position at the end, set by
         * start.
         */
        private PointF viewCenter = new PointF();
        private PointF transitionCenter = new PointF();
        private PointF currentCenter = new PointF();
        
        /**
         * Resets to the defaults (500 ms, position animated, quadratic in-out) and clamps the
         * target scale. With b2 true the source point is replaced by the centre that survives the
         * tight clamp at the target scale, so the animation never aims past an edge. It writes
         * through the view's zoomAnimator field, which is this instance since only
         * ensureAnimatorCreated creates one.
         */
        private ZoomAnimation configure(final float n, final boolean b, final float x, final float y, final boolean b2, final PointF focusPoint) {
            this.finished = false;
            this.duration = 500L;
            this.animatePosition = true;
            this.easing = 2;
            this.targetScale = PagedZoomView.this.clampScale(n);
            this.targetX = x;
            this.targetY = y;
            if (b) {
                if (b2) {
                    PagedZoomView.this.computeTransformAt(x, y, PagedZoomView.this.zoomAnimator.targetScale, PagedZoomView.this.zoomAnimator.viewCenter);
                }
                else {
                    PagedZoomView.this.zoomAnimator.viewCenter.set(x, y);
                }
            }
            else if (b2) {
                PagedZoomView.this.computeTransformAt(PagedZoomView.this.getCenterX(), PagedZoomView.this.getCenterY(), PagedZoomView.this.zoomAnimator.targetScale, PagedZoomView.this.zoomAnimator.viewCenter);
            }
            else {
                PagedZoomView.this.getCenterPoint(PagedZoomView.this.zoomAnimator.viewCenter);
            }
            // The eased path starts at the point's current view position.
            PagedZoomView.this.sourceToViewPoint(PagedZoomView.this.zoomAnimator.viewCenter, PagedZoomView.this.zoomAnimator.transitionCenter);
            this.focusPoint = focusPoint;
            return this;
        }
        
        private ZoomAnimation zoomToX(final float n, final float n2, final boolean b) {
            return this.configure(PagedZoomView.this.scale, true, n, n2, b, null);
        }
        
        private ZoomAnimation zoomToScaleAt(final float n, final float n2, final float n3) {
            return this.configure(n, true, n2, n3, true, null);
        }
        
        private ZoomAnimation zoomToCenterWithFocus(final float n, final float n2, final float n3, final PointF pointF) {
            return this.configure(n, true, n2, n3, true, pointF);
        }
        
        private ZoomAnimation panToPoint(final float n, final float n2) {
            return this.configure(PagedZoomView.this.scale, true, n, n2, true, null);
        }
        
        public ZoomAnimation setDuration(final long duration) {
            this.duration = duration;
            return this;
        }
        
        ZoomAnimation setEasing(final int easing) {
            this.easing = easing;
            return this;
        }
        
        public ZoomAnimation setAnimatePosition(final boolean animatePosition) {
            this.animatePosition = animatePosition;
            return this;
        }
        
        /**
         * Freezes the start scale and time, computes the end view position of the anchor, marks
         * the animation running, and when the scale changes requests tiles for the target range at
         * once with id 2.
         */
        public void start() {
            PagedZoomView.this.getCenterPoint(this.sourceCenter);
            // With a focus point: take the translation that would put the current centre point at
            // the focus, clamp it tightly at the target scale, and offset the focus by however far
            // the clamp moved it.
            if (this.focusPoint != null) {
                final float targetScale = this.targetScale;
                final float n = this.focusPoint.x - this.sourceCenter.x * targetScale;
                final float n2 = this.focusPoint.y - this.sourceCenter.y * targetScale;
                this.currentCenter.set(n, n2);
                PagedZoomView.this.clampTranslation(true, targetScale, this.currentCenter);
                this.currentCenter.set(this.focusPoint.x + (this.currentCenter.x - n), this.focusPoint.y + (this.currentCenter.y - n2));
            }
            else {
                final int n3 = PagedZoomView.this.getWidth() / 2;
                final int n4 = PagedZoomView.this.getHeight() / 2;
                this.currentCenter.set((float)n3, (float)n4);
            }
            this.startScale = PagedZoomView.this.scale;
            this.startTime = System.currentTimeMillis();
            this.finished = true;
            if (PagedZoomView.this.document != null && PagedZoomView.this.pageChangeListener != null && this.startScale != this.targetScale) {
                // Leading edge of the visible range at the end: viewCenter * targetScale -
                // currentCenter equals minus the final translation, so dividing by the target
                // scale gives the source start. Example: point 1000 at scale 2 ending at view 540
                // gives (2000 - 540) / 2 = 730.
                final float x = this.viewCenter.x * this.targetScale - this.currentCenter.x;
                final float n5 = this.viewCenter.y * this.targetScale - this.currentCenter.y;
                float n6;
                float n8;
                if (PagedZoomView.this.document.isHorizontal()) {
                    final float n7 = PagedZoomView.this.getWidth();
                    n6 = x / this.targetScale;
                    n8 = n7 / this.targetScale;
                }
                else {
                    final float n9 = PagedZoomView.this.getHeight();
                    n6 = n5 / this.targetScale;
                    n8 = n9 / this.targetScale;
                }
                final float n10 = n6 + n8;
                final int firstIndex = PagedZoomView.this.document.getFirstIndexAt(n6);
                final int lastIndex = PagedZoomView.this.document.getLastIndexAt(n10);
                PagedZoomView.this.updateTileState(firstIndex, lastIndex, n6, n10, n8, this.targetScale, 2);
            }
            PagedZoomView.this.invalidate();
        }
    }
}
