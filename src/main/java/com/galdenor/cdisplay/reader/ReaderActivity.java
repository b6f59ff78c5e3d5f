package com.galdenor.cdisplay.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.AppSettings2;

import java.io.File;

import app.core.BrowserActivity;
import app.core.ReaderApplication;
import app.image.ImageFrame;
import app.image.StaticFrame;
import viewer.PageDocument;
import viewer.PagedZoomView;
import viewer.PageTile;

/**
 * The reading screen. It owns nothing of the document: the PageReader of its task (kept by
 * ReaderApplication across re-creation) loads, groups and renders the pages, and this screen
 * shows the groups in a PagerView, one PagedZoomView per group, and turns pages on taps, keys,
 * the wheel and the slider.
 */
public class ReaderActivity extends AppCompatActivity implements PagerView.PagerListener {
    public PagerView pager;
    public PageSlider pageSlider;
    public ReaderViewport viewport;
    public AutoColorDialog autoColorDialog;
    public ProgressBar progressBar;
    public TextView statusText;

    private PageAdapter adapter;
    private View controls;
    private TextView pageInfo;
    private View bookmark;
    private int scrollState = PagerView.SCROLL_STATE_IDLE;
    /** Double-tap zoom-in target set by the last pinch; 0 keeps the view's own. */
    private float maxZoom = 0;
    /** Set once closeReader has evicted this screen's reader, which may then belong to a newer screen. */
    private boolean readerClosed = false;

    public static void startReader(BrowserActivity activity, long id, Uri uri, Uri file, String title) {
        activity.startActivity(readerIntent(activity, id, uri, file, title));
    }

    private static Intent readerIntent(Context context, long id, Uri uri, Uri file, String title) {
        // AppSettings.saveLastComic reads these extras back.
        return new Intent(context, ReaderActivity.class).setData(uri).putExtra("id", id)
                .putExtra("file", file).putExtra("title", title);
    }

    /**
     * Full screen without bars; a swipe from the edge shows them for a while.
     */
    public static void updateVisibility(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.status_text);
        controls = findViewById(R.id.reader_controls);
        pageInfo = findViewById(R.id.page_info);
        pageSlider = new PageSlider(findViewById(R.id.page_slider));
        bookmark = findViewById(R.id.bookmark);
        bookmark.setOnClickListener(v -> {
            viewport.togglePageSelected(pager.getCurrentItem(), false);
            updatePageInfo();
        });
        findViewById(R.id.save_page).setOnClickListener(v -> viewport.search(getIntent().getStringExtra("title")));
        findViewById(R.id.auto_color).setOnClickListener(v -> new AutoColorDialog().show(getSupportFragmentManager(), "auto_color"));

        // PagerView is built in code only: it has no XML constructor.
        pager = new PagerView(this);
        pager.setPageListener(this);
        pager.setPagingMode(AppSettings.getPagingMode(this));
        pager.setMaxSettleDuration(AppSettings.getAutoscrollDuration(this));
        ((ViewGroup) findViewById(R.id.pager_frame)).addView(pager,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (AppSettings.isKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (Build.VERSION.SDK_INT >= 28 && AppSettings.isDisplayCutoutNotch(this)) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        viewport = ReaderApplication.getInstance().getReader(this);
        if (viewport.getDocumentUri() == null) {
            // A new reader: open the intent's document.
            Intent intent = getIntent();
            Uri uri = intent.getData();
            AppSettings.saveLastComic(intent, uri);
            viewport.setDocumentId(intent.getLongExtra("id", 0));
            viewport.setDocumentUri(uri);
            openDocument(uri, intent.getParcelableExtra("file"));
        } else {
            // The task's reader survived a re-creation: show its pages here.
            viewport.setHost(this);
        }
    }

    /**
     * Reads a local copy, a local or content document or a server book in place (a server PDF
     * only when streaming is on); anything else is first copied into the temp folder, and the
     * reader opens the copy when it is done (onTempFileReady).
     */
    private void openDocument(Uri uri, Uri file) {
        Uri source = file != null ? file : uri;
        boolean inPlace = UriHelper.isLocalUri(source) || UriHelper.isContentScheme(source)
                || SourceRouter.isNetworkUri(source)
                && (viewport.displayMode != AbstractPageReader.TYPE_PDF || AppSettings2.isStreamOpen(this));
        if (inPlace) {
            viewport.setTempUri(source);
            ReaderApplication.getFileHelper().scheduleRead(viewport);
        } else {
            String name = source.getLastPathSegment();
            File target = new File(ReaderApplication.getInstance().getTempDir(), name != null ? name : "document");
            ReaderApplication.getFileHelper().scheduleUriRename(source, Uri.fromFile(target), viewport);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && AppSettings.isImmersiveReader(this)) {
            updateVisibility(getWindow().getDecorView());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewport.saveReadingState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            viewport.setHost(null);
        } else if (!readerClosed) {
            ReaderApplication.getInstance().evictReader(getTaskId());
        }
    }

    /**
     * Drops the task's reader (and its page cache) and leaves the screen.
     */
    public void closeReader() {
        readerClosed = true;
        ReaderApplication.getInstance().evictReader(getTaskId());
        finish();
    }

    /**
     * Opens the next or previous comic found for an edge release, after saving where this one was
     * left.
     */
    void openRecentItem(ComicDatabase.CacheEntry entry) {
        viewport.saveReadingState(this);
        closeReader();
        startActivity(readerIntent(this, entry.id, entry.uri, entry.getLocalUri(), null));
    }

    File getThumbsDir() {
        File dir = new File(getCacheDir(), "reader/" + getTaskId() + "/thumbs");
        dir.mkdirs();
        return dir;
    }

    public File thumbFile(int page) {
        return new File(getThumbsDir(), page + ".webp");
    }

    /**
     * Redraws every page after a change of the colour settings.
     */
    void refresh(boolean keepCache, boolean cleanCache) {
        viewport.releaseStates(this, keepCache, cleanCache);
        viewport.refresh();
    }

    /**
     * Builds the pager over the reader's current groups and moves it to group.
     */
    void setupPager(int group, boolean rightToLeft) {
        pager.setRightToLeft(rightToLeft);
        adapter = new PageAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(group);
        updatePageInfo();
    }

    /**
     * The slider runs the way the comic reads.
     */
    void updateOrientationIcons() {
        pageSlider.bar.setRotationY(viewport.rightToLeft ? 180 : 0);
    }

    PageHolder findPageHolderByIndex(int group) {
        return adapter != null ? adapter.holders.get(group) : null;
    }

    /**
     * Whether the view of group is still there to take thumbnails.
     */
    boolean isThumbLoaded(int group) {
        return findPageHolderByIndex(group) != null;
    }

    /**
     * Shows a low-resolution render on page until its full render arrives.
     */
    void applyThumbTile(int group, int page, ImageFrame image) {
        PageHolder holder = findPageHolderByIndex(group);
        if (holder != null && !holder.hasTile(page)) {
            PageTile tile = new PageTile(image);
            holder.onTileLoaded(page, tile, Color.BLACK);
            tile.release();
        }
    }

    private void updatePageInfo() {
        pageInfo.setText(viewport.getPageInfoText());
        pageSlider.bar.setMax(Math.max(0, viewport.getGroupCount() - 1));
        pageSlider.bar.setProgress(pager.getCurrentItem());
        boolean[] flags = new boolean[2];
        viewport.getSelectionFlags(pager.getCurrentItem(), flags);
        bookmark.setActivated(flags[0] || flags[1]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int control = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                control = 18;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                control = 19;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                control = 20;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                control = 21;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                control = 22;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                control = 23;
                break;
        }
        if ((control == 21 || control == 22) && viewport.rightToLeft && AppSettings.isReverseRtl(this)) {
            control = 43 - control;
        }
        if (control >= 0
                && runAction(AppSettings.getControlAction(this, control), AppSettings.isSlideTransition(this))) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Control actions: 1 reads on (through a zoomed page first), 2 reads back, 3 and 4 turn a
     * whole page on or back, 5 and 6 go to the first or last page, 7 shows or hides the controls,
     * 8 and 9 open the previous or next comic as a release past the edge does, 10 bookmarks the
     * page as the bookmark button does; 0 (and anything else) does nothing, so a volume key left
     * at 0 keeps its volume job. Page turns slide when smooth is set, and jump when not.
     */
    private boolean runAction(int action, boolean smooth) {
        switch (action) {
            case 1:
                return turn(true, true, smooth);
            case 2:
                return turn(false, true, smooth);
            case 3:
                return turn(true, false, smooth);
            case 4:
                return turn(false, false, smooth);
            case 5:
            case 6:
                pager.setCurrentItemWithSmooth(action == 5 ? 0 : viewport.getGroupCount() - 1, smooth);
                return true;
            case 7:
                controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                updatePageInfo();
                return true;
            case 8:
            case 9:
                viewport.requestLoad(action == 9);
                return true;
            case 10:
                return bookmark.callOnClick();
        }
        return false;
    }

    private boolean turn(boolean forward, boolean scroll, boolean smooth) {
        PageHolder holder = findPageHolderByIndex(pager.getCurrentItem());
        if (scroll && holder != null) {
            float step = AppSettings.getAutoscrollDistance(this);
            int duration = AppSettings.getAutoscrollDuration(this);
            if (forward ? holder.view.flipPage(viewport.rightToLeft, true, step, duration)
                    : holder.view.flipAdjacentPage(viewport.rightToLeft, true, step, duration)) {
                return true;
            }
        }
        int target = pager.getCurrentItem() + (forward ? 1 : -1);
        if (target >= 0 && target < viewport.getGroupCount()) {
            pager.setCurrentItemWithSmooth(target, smooth);
        }
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        viewport.updateCacheWindow(position);
        updatePageInfo();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean leftToRight) {
    }

    /**
     * Pulling past the last page opens the next comic, past the first the previous one.
     */
    @Override
    public void onEndEdgeReleased() {
        viewport.requestLoad(true);
    }

    @Override
    public void onStartEdgeReleased() {
        viewport.requestLoad(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    /**
     * Name of the comic found beyond the edge, once its cover render has come back.
     */
    @Override
    public String provideEdgeLabel() {
        return viewport.getSearchText();
    }

    /**
     * The pager reports a change of page when it starts; onPageSelected follows only when a move
     * settles, which a jump without a transition does not do.
     */
    @Override
    public void onPageChangeStarted(int position) {
        onPageSelected(position);
    }

    /**
     * Cover of the next (atEnd) or previous comic; asked for again until it has been rendered.
     */
    @Override
    public ImageFrame provideEdgeImage(boolean atEnd) {
        return viewport.getPageRender(atEnd);
    }

    @Override
    public void onEdgeBoundsChanged(RectF bounds) {
    }

    /**
     * Pager page: the view of one page group.
     */
    private class PageAdapter extends PagerAdapter {
        final SparseArray<PageHolder> holders = new SparseArray<>();

        @Override
        public int getCount() {
            return viewport.getGroupCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder holder = new PageHolder(position);
            container.addView(holder.view);
            holders.put(position, holder);
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PageHolder holder = (PageHolder) object;
            container.removeView(holder.view);
            // Recycles the group's document, which releases its tiles.
            holder.view.clear();
            holders.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((PageHolder) object).view == view;
        }
    }

    /**
     * The zoom view of one page group and its document, which takes the renders of its pages.
     */
    public class PageHolder implements PagedZoomView.PageChangeListener, PagedZoomView.TapListener,
            PagedZoomView.ImageEventListener, PagedZoomView.OverDragListener {
        final PagedZoomView view;
        private final PageDocument document;

        PageHolder(int group) {
            ReaderActivity activity = ReaderActivity.this;
            view = new PagedZoomView(activity);
            view.setOnPageChange(this);
            view.setOnTapListener(this);
            view.setOnImageEventListener(this);
            view.setOnOverDragEventListener(this);
            view.setDrawPageBorder(AppSettings.isDrawPageBorder(activity));
            view.setQuickScrollEnabled(AppSettings.isDoubleTapScroll(activity));
            view.setDoubleTapZoomDuration(AppSettings.getAutozoomDuration(activity));
            document = viewport.createGroupLayout(group);
            view.setDocument(document, true);
            if (viewport.layoutMode < 3) {
                // A low-resolution render (from the thumbnail folder when there is one) shows each
                // page until its full render comes; a continuous strip renders only what is in view.
                for (int i = 0; i < document.getPageCount(); i++) {
                    if (document.getTile(i) == null) {
                        viewport.requestPageDraw(document.getPageNumber(i), document, i);
                    }
                }
            }
        }

        /**
         * A continuous strip opens on the current page.
         */
        @Override
        public void onReady() {
            if (viewport.layoutMode >= 3) {
                int page = viewport.getCurrentPage();
                for (int i = 0; i < document.getPageCount(); i++) {
                    if (document.getPageNumber(i) == page) {
                        float offset = document.getPageOffset(i);
                        if (document.isHorizontal()) {
                            view.setPendingScale(view.getScale(), offset + document.getPageWidth(i) / 2,
                                    document.getTotalHeight() / 2);
                        } else {
                            view.setPendingScale(view.getScale(), document.getTotalWidth() / 2,
                                    offset + view.getHeight() / view.getScale() / 2);
                        }
                    }
                }
            }
        }

        boolean hasTile(int page) {
            for (int i = 0; i < document.getPageCount(); i++) {
                if (document.getPageNumber(i) == page && document.getTile(i) != null) {
                    return true;
                }
            }
            return false;
        }

        public void onTileLoaded(int page, PageTile tile, int backgroundColor) {
            for (int i = 0; i < document.getPageCount(); i++) {
                if (document.getPageNumber(i) == page) {
                    document.attachTile(i, tile, backgroundColor, page);
                }
            }
            view.invalidate();
        }

        @Override
        public void onTileChanged(PageDocument doc, int first, int last, int prefetchStart, int prefetchEnd, float scale, int requestId) {
            viewport.updateVisibleRange(doc, first, last, prefetchStart, prefetchEnd, scale, scrollState);
        }

        /**
         * In a continuous strip the page in the middle of the screen is the current page.
         */
        @Override
        public void onPageChanged(int page) {
            if (viewport.layoutMode >= 3) {
                viewport.setCurrentPage(page);
                updatePageInfo();
            }
        }

        @Override
        public void onRightClick() {
        }

        /**
         * The wheel zooms when wheel zoom is on, and otherwise reads on (down) or back (up).
         */
        @Override
        public void onWheelScroll(long elapsed, float delta, float x, float y) {
            if (AppSettings.isWheelZoom(ReaderActivity.this)) {
                view.fling(delta > 0 ? 1.25f : 0.8f, 300, view.viewToSourceX(x), view.viewToSourceY(y),
                        AppSettings.getAutozoomDuration(ReaderActivity.this));
            } else {
                turn(delta < 0, true, AppSettings.isTapTransition(ReaderActivity.this));
            }
        }

        @Override
        public float getMaxZoom() {
            return maxZoom > 0 ? maxZoom : view.getDoubleTapZoomScaleMax();
        }

        @Override
        public void onPageSpanChanged(int span, boolean fitWidth) {
        }

        @Override
        public void onScaleChanged(float scale) {
            maxZoom = scale;
        }

        /**
         * A drag that runs past the page's content moves the pager instead: a finger put down on a
         * settling pager catches it, and a release past the last (first) page opens the next
         * (previous) comic.
         */
        @Override
        public boolean canStartHorizontal() {
            return pager.abortHorizontalScroll();
        }

        @Override
        public boolean canStartVertical() {
            return pager.abortVerticalScroll();
        }

        @Override
        public boolean canMoveHorizontally() {
            return pager.beginFakeDragHorizontal();
        }

        @Override
        public boolean canMoveVertically() {
            return pager.beginFakeDragVertical();
        }

        @Override
        public boolean overDragHorizontal(float delta, boolean snap) {
            return pager.fakeDragHorizontal(delta, snap);
        }

        @Override
        public boolean overDragVertical(float delta, boolean snap) {
            return pager.fakeDragVertical(delta, snap);
        }

        @Override
        public void endHorizontalOverDrag() {
            pager.endFakeDragHorizontal();
        }

        @Override
        public void endVerticalOverDrag() {
            pager.endFakeDragVertical();
        }

        /**
         * A tap (or long press) runs the action of its cell in a 3x3 grid over the view: controls
         * 0 to 8 for taps, 9 to 17 for long presses; its columns are mirrored while the comic is
         * read right to left with "Reverse right-to-left controls" on.
         */
        @Override
        public boolean onTap(boolean confirmed, float x, float y) {
            int column = Math.min(2, (int) (3 * x / view.getWidth()));
            if (viewport.rightToLeft && AppSettings.isReverseRtl(ReaderActivity.this)) {
                column = 2 - column;
            }
            int row = Math.min(2, (int) (3 * y / view.getHeight()));
            int control = row * 3 + column + (confirmed ? 0 : 9);
            return runAction(AppSettings.getControlAction(ReaderActivity.this, control),
                    AppSettings.isTapTransition(ReaderActivity.this));
        }
    }

    /**
     * The page slider of the controls; it also takes the preview render of the current page,
     * which only the auto-colour dialog asks for.
     */
    public class PageSlider implements SeekBar.OnSeekBarChangeListener {
        final SeekBar bar;

        PageSlider(SeekBar bar) {
            this.bar = bar;
            bar.setOnSeekBarChangeListener(this);
        }

        public void showImage(ImageFrame image) {
            if (autoColorDialog != null && image instanceof StaticFrame) {
                autoColorDialog.setSourceImage((StaticFrame) image);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                pager.setCurrentItemWithSmooth(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
