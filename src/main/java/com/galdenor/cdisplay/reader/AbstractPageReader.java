/*
 * Groups a document's pages into display groups and schedules their rendering, file loading and
 * release through the application's PageLoader. The groups follow the layout mode: single pages,
 * two-page spreads, or one group holding every page for the continuous modes 3 and 4. Navigation
 * calls updateCacheWindow in the paged modes or updateVisibleRange in the continuous ones. Both
 * work out a window of pages, request renders or file loads inside it, and return the PageState
 * objects outside it to a pool, with their cache files kept in a small LRU. The loader callbacks
 * onPageFileReady and onRenderComplete move each PageState through its render states and hand
 * finished tiles to the host's page holders. setPages must run before anything that reads the
 * groups, and once close has run the callbacks that check the closed flag do nothing.
 */
package com.galdenor.cdisplay.reader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import app.core.PageLoader;
import app.core.ReaderApplication;

import app.filename.DocumentFileUtils;

import app.image.ImageFrame;

import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;

import viewer.PageDocument;
import viewer.PageTile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base reader that groups the pages of a document according to the layout
 * mode and schedules their rendering, preloading and eviction.
 */
public abstract class AbstractPageReader {
    /**
     * Assigned to displayMode by setDocumentUri and setTempUri when the uri's last path segment
     * has the extension "pdf".
     */
    public static int TYPE_PDF = 1;

    /**
     * Not assigned in this class, so it keeps the int default of 0 unless set elsewhere before an
     * instance is built; displayMode copies it when the instance is created.
     */
    public static int DEFAULT_MODE;
    /**
     * Upper bound for preloadStep. At 0 the window covers only the render range; setPages raises
     * it to 4 for some sources so extra groups are prefetched in the direction of travel.
     */
    private int maxPreload = 0;

    private long documentId = 0;
    /**
     * Each element is a List of Integer absolute page indexes, and a group's position in this list
     * is its group index. regroupPages rebuilds it, and CacheEntry.pageIndex points back from a
     * page to its group.
     */
    protected List pageGroups;

    public int displayMode = DEFAULT_MODE;
    public boolean isLoading = false;
    public boolean cacheEnabled;
    /**
     * Render state of a single page.
     */
    private static class PageState {
        /**
         * pageIndex is the group index passed with the latest request, and the host uses it to
         * find the page holder. renderState holds one of the RENDER_* constants. rendering is set
         * while an existing render is kept on screen but a replacement at a new size is pending.
         */
        int pageIndex = -1;
        int backgroundColor = Color.BLACK;
        PageTile render = null;
        boolean rendering = false;
        File cacheFile = null;
        int renderWidth = 0;
        float renderZoom = 1;
        int renderState = 0;

        /**
         * Releases the tile and puts the cache file back into the LRU under its page index, so a
         * later request can render from the file without loading the page again. With a null
         * cache, as passed by close, the file reference is simply dropped.
         */
        void recycle(int position, PageFileCache cache) {
            if (render != null) {
                render.release();
                render = null;
                rendering = false;
            }
            if (cacheFile != null && cache != null) {
                cache.put(position, cacheFile);
                cacheFile = null;
            }
            renderState = 0;
            pageIndex = -1;
            backgroundColor = Color.BLACK;

        }
    }

    private ImageFrame currentRender = null;
    private String searchText = null;
    private boolean requestPending = false;
    private boolean renderFlag;
    public int viewHeight = 0;
    public int viewWidth = 0;
    private boolean loadRequested = false;
    boolean nightMode;

    float zoom = 1;
    boolean scrollForward = false;
    private int preloadStep = 0;
    private boolean closed = false;

    /**
     * RENDER_NONE means nothing is pending, RENDER_QUEUED means only the cache file was requested
     * by a prefetch, and RENDER_FILE_REQUESTED means a render is wanted as soon as the file is
     * available.
     */
    private static final int RENDER_NONE = 0;
    private static final int RENDER_QUEUED = 1;
    private static final int RENDER_FILE_REQUESTED = 2;

    /**
     * Pools of recycled PageState objects and group lists, reused by getOrCreateState and
     * obtainList to avoid a new allocation on every regroup or window move.
     */
    private Queue freeStates = new LinkedBlockingQueue<>();
    private final Queue freeLists = new LinkedBlockingQueue<>();

    /**
     * PageStates keyed by absolute page index. The map also serves as the lock for window updates,
     * releaseStates and the render check in isPageRendered.
     */
    private final SparseArray pageStates = new SparseArray();
    /**
     * Groups touched through getGroupPages, keyed by group index. updateCacheWindow walks this map
     * to recycle the states of groups that have left the window. It holds the same list objects as
     * pageGroups, so it is cleared before every regroup.
     */
    private SparseArray groupLists = new SparseArray<>();

    /**
     * LRU map from page index to cache file with a capacity of 50. The default sizeOf counts each
     * entry as 1, so the limit is a count of files, not bytes.
     */
    private static class PageFileCache extends LruCache {

        public boolean released = false;

        PageFileCache(int size) {
            super(size);

        }

        protected void onFileRemoved(boolean evicted, Integer key, File oldValue, File newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Only entries pushed out by capacity while the cache is not released go to the
            // loader's enqueueFile. Files taken out with remove or replaced by put stay with their
            // new owner, and after close sets released, evictAll hands nothing over.
            if (!released && evicted && oldValue != null) {
                ReaderApplication.getFileHelper().enqueueFile(oldValue);
            }

        }

        /**
         * The LruCache is used without type arguments, so the override receives Object values and
         * casts them to the typed handler.
         */
        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            onFileRemoved(evicted, (Integer) key, (File) oldValue, (File) newValue);
        }

    }

    private PageFileCache fileCache = new PageFileCache(50);

    private List pages = null;
    public List extraPages = null;
    public Uri documentUri;
    public Uri tempUri = null;
    private boolean tempCreated = false;

    int layoutMode;
    public int pageSpacing;
    public float density;
    boolean rightToLeft;
    boolean dualPage;
    public boolean cropMargins;
    private ReaderActivity host;
    /**
     * Budget in bytes, e.g. a setting of 50 gives 50,000,000. Window updates divide it by the
     * summed page area to get the scale factor for render widths.
     */
    private final int cacheBytes;
    /** Current group and visible page range. **/

    private int currentGroup;
    /**
     * Absolute pages at the two ends of the visible range in the continuous modes. In the paged
     * modes regroupPages sets both to the current position.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    private int currentPage;
    /**
     * selectedPages is keyed by absolute page, and bookmarkedGroups by the group index that holds
     * a selected page. regroupPages rebuilds the second from the first whenever the grouping
     * changes.
     */
    private SparseBooleanArray selectedPages;
    private final SparseBooleanArray bookmarkedGroups;

    /**
     * Creates a reader with preferences from saved settings.
     *
     * @param a the host reader.
     */
    AbstractPageReader(ReaderActivity a) {
        // Reading flags start from the stored preferences; applySettings can override them for one
        // document when setPages passes its saved state.
        Context context = a;
        nightMode = AppSettings.isAutoColor(context);
        cacheEnabled = AppSettings.isAutoBackground(context);
        layoutMode = AppSettings.getDoublePage(a);
        rightToLeft = AppSettings.isRightToLeft(context);
        dualPage = AppSettings.isUpToDown(context);
        cropMargins = AppSettings.isCropImage(context);

        host = a;
        Resources res = a.getResources();
        // getDimension returns pixels as a float, which is truncated to an int spacing.
        pageSpacing = (int) res.getDimension(2131165993);
        density = res.getDisplayMetrics().density;

        int cacheSize = AppSettings.getReaderCacheSize(context);
        // Multiplied by one million to turn the setting into the byte budget used by both window
        // updates.
        cacheBytes = cacheSize * 1000000;

        // currentGroup briefly holds a page index rather than a group index: here, in
        // applySettings and before each regroup. regroupPages converts it.
        currentGroup = 0;
        firstVisibleIndex = 0;
        lastVisibleIndex = 0;
        currentPage = 0;
        selectedPages = null;
        bookmarkedGroups = new SparseBooleanArray();

    }

    /**
     * Rebuilds pageGroups for layoutMode. On entry currentGroup holds the current page index, as
     * set by setPages, changeLayoutMode or refresh, and on exit it holds that page's group. The
     * old group lists are cleared and pooled, so groupLists must be emptied first. Example in mode
     * 1 with five pages of valid size in the same directory: the groups are [0,1], [2,3] and [4],
     * and current page 3 becomes group 1 with scrollForward set to true.
     */
    private void regroupPages() {
        if (this.pages != null) {
            preloadStep = 0;
            if (pageGroups == null) {
                pageGroups = new ArrayList();
            } else {
                recycleGroups();
            }
            // Both visible indexes take the page index still held in currentGroup before the loops
            // convert it.
            lastVisibleIndex = firstVisibleIndex = currentGroup;
            bookmarkedGroups.clear();
            switch (layoutMode) {
                // Mode 0 has one group per page, so group index equals page index and a bookmark
                // is keyed by the page itself.
                case 0:
                    for (int i = 0; i < pages.size(); i++) {
                        ((CacheEntry) pages.get(i)).pageIndex = i;
                        List page = this.newSingleGroup(i);
                        pageGroups.add(page);
                        if (selectedPages != null && selectedPages.get(i, false)) {
                            bookmarkedGroups.put(i, true);
                        }
                    }
                    break;
                case 1:
                case 2:
                    // In mode 2 a page that could not be paired keeps the
                    // following page out of its group.
                    boolean forceSingle = layoutMode == 2;
                    // In mode 2 a page can take a partner only when its index is above skipped.
                    // Because skipped starts at 0, page 0 always stands alone: five pages give
                    // [0], [1,2] and [3,4], whereas mode 1 gives [0,1], [2,3] and [4].
                    int skipped = 0;
                    // Group holding the current page
                    int pageIndex = currentGroup;
                    int g = 0;
                    int count = pages.size();
                    for (int i = 0; i < count; i++) {
                        CacheEntry p = (CacheEntry) pages.get(i);
                        // Assign each page to its group
                        p.pageIndex = g;
                        List group = this.newSingleGroup(i);
                        if (selectedPages != null && selectedPages.get(i, false)) {
                            bookmarkedGroups.put(pageGroups.size(), true);
                        }
                        // scrollForward records whether the current page is the first (false) or
                        // second (true) page of its group. getCurrentPosition reads it to turn the
                        // group back into the same page.
                        if (i == currentGroup) {
                            pageIndex = g;
                            scrollForward = false;
                        }
                        // A pair needs a following page, valid sizes on both pages and the same
                        // directory. With valid sizes but different directories, the next page is
                        // marked skipped, so in mode 2 it starts its own group after the break.
                        if ((!forceSingle || i > skipped) && i + 1 < count) {
                            CacheEntry np = (CacheEntry) pages.get(i + 1);
                            if (p.hasValidSize() && np.hasValidSize()) {
                                if (p.isSameDirectory(np)) {
                                    // Include the next page in this group
                                    group.add(i + 1);
                                    if (selectedPages != null && selectedPages.get(i + 1, false)) {
                                        bookmarkedGroups.put(pageGroups.size(), true);
                                    }
                                    np.pageIndex = g;
                                    if (i + 1 == currentGroup) {
                                        pageIndex = g;
                                        scrollForward = true;
                                    }
                                    // Advances past the partner so it is not also opened as a
                                    // group of its own.
                                    i++;
                                } else {
                                    skipped = i + 1;
                                }
                            } else if (!p.isSameDirectory(np)) {
                                skipped = i + 1;
                            }
                        } else if (forceSingle && i == skipped && !p.hasValidSize()) {
                            skipped = i + 1;
                        }
                        // Append this group to the list
                        pageGroups.add(group);
                        g++;
                    }
                    // From here on currentGroup is a group index, as updateCacheWindow expects.
                    this.currentGroup = pageIndex;
                    break;
                // Continuous modes put every page in group 0, so the whole document is one group
                // and the current group is always 0.
                case 3:
                case 4:
                    // A single group holds all pages.
                    List page = obtainList();
                    for (int i = 0; i < pages.size(); i++) {
                        ((CacheEntry) pages.get(i)).pageIndex = 0;
                        page.add(i);
                    }
                    pageGroups.add(page);
                    currentGroup = 0;
                    break;
            }
        }
    }

    /**
     * Pooled lists arrive empty because recycleGroups clears each one before offering it.
     */
    private List obtainList() {
        List polled = (List) freeLists.poll();
        return polled != null ? polled : new ArrayList();
    }

    /**
     * The lists go back to the pool while groupLists may still point to them, which is why callers
     * clear groupLists before a regroup.
     */
    private void recycleGroups() {
        for (int i = 0; i < pageGroups.size(); i++) {
            List group = (List) pageGroups.get(i);
            if (group != null) {
                group.clear();
                freeLists.offer(group);
            }
        }
        pageGroups.clear();
    }

    /**
     * Returns a group and records it in groupLists, so the next window update knows this group has
     * PageStates to release. A group index outside pageGroups returns null unless groupLists
     * already holds that key.
     */
    private List getGroupPages(int group) {
        List result = (List) groupLists.get(group);
        if (result == null && group >= 0 && group < pageGroups.size()) {
            result = (List) pageGroups.get(group);
            groupLists.put(group, result);
        }
        return result;
    }

    /**
     * Decides whether a page should be loaded from archive or from cache file
     * and schedules the image render.
     *
     * @param position absolute index into pages.
     * @param pindex   group index of this page.
     * @param w        required output size.
     * @param zoom     required rendering zoom.
     */
    private void requestPageRender(int position, int pindex, int w, float zoom) {
        // Keeps an existing finished render when it still suits the request; otherwise it moves
        // the page's state machine on. With no state yet, getOrCreateState makes one in
        // RENDER_NONE.
        CacheEntry page = (CacheEntry) pages.get(position);
        PageState ps = getOrCreateState(position, pindex);
        // A finished render is kept if it was made at the same zoom or if fitsInside accepts its
        // pixel area for the new width. Keeping it also clears any pending request. Otherwise the
        // old tile stays on screen, marked as rendering, until onRenderComplete replaces it.
        if (ps.render != null && !ps.rendering) {
            if (UiUtils.floatsEqual(ps.renderZoom, zoom)
                    || fitsInside(ps.render.getArea(), page.getArea(), w, zoom)) {
                ps.renderZoom = zoom;
                ps.renderState = RENDER_NONE;
                return;
            } else {
                // Re-render at the new size; the result replaces this one
                ps.rendering = true;
            }
        }
        PageLoader fh = ReaderApplication.getFileHelper();
        // The switch works like a small state machine. Each case stores the latest width and zoom,
        // so whichever callback finishes the work checks the result against the most recent
        // request.
        switch (ps.renderState) {
            case RENDER_NONE:
                // Removing the file from the LRU, rather than reading it, stops a capacity
                // eviction from handing it to the loader while this page is using it.
                if (ps.cacheFile == null) {
                    ps.cacheFile = (File) fileCache.remove(position);
                }
                if (ps.cacheFile != null) {
                    // Cache file is already available. Queue a task to render
                    // the image.
                    fh.scheduleFileRender(position, ps.cacheFile.getPath(), AbstractPageReader.this,
                            nightMode, cacheEnabled, cropMargins, w, zoom);
                } else {
                    // Create a task that loads the page into cache and then
                    // renders the image
                    fh.scheduleRangeTask(position, AbstractPageReader.this, false, nightMode, false, cacheEnabled, cropMargins,
                            w, zoom);
                }
                // Both the file render and the combined load-and-render task leave the state at
                // RENDER_FILE_REQUESTED. Only in that state does onRenderComplete accept a tile or
                // onPageFileReady schedule a render.
                ps.renderState = RENDER_FILE_REQUESTED;
                ps.renderWidth = w;
                ps.renderZoom = zoom;
                break;
            // A prefetch already asked for the file with scheduleRow. Upgrading the state makes
            // onPageFileReady queue the render with the stored width and zoom once that file
            // arrives.
            case RENDER_QUEUED:
                // The cache file was requested previously; render once it is
                // available.
                ps.renderState = RENDER_FILE_REQUESTED;
                ps.renderWidth = w;
                ps.renderZoom = zoom;
                break;
            // Work is already in flight, so only the target is updated; a result at the wrong size
            // is redone from onRenderComplete.
            case RENDER_FILE_REQUESTED:
                ps.renderWidth = w;
                ps.renderZoom = zoom;
                break;
        }
    }

    /**
     * Loads only the cache files of a group's pages, with no render, for groups at the edge of the
     * window. Negative page indexes are skipped.
     */
    private void prefetchGroup(int g) {
        List group = getGroupPages(g);
        if (group != null) {
            for (int i = 0; i < group.size(); i++) {
                int p = (Integer) group.get(i);
                if (p >= 0) {
                    ensurePageLoaded(p, g);
                }
            }
        }
    }

    /**
     * Schedules render of both pages of a group or 1 page when group is made
     * of single page.
     *
     * @param g    group index.
     * @param proc scale factor applied to the page areas.
     */
    private void renderGroup(int g, float proc) {
        // Render width is round(page area × proc), where proc is the window's budget ratio. In a
        // spread, the page with the smaller height gets a zoom equal to the height ratio so both
        // pages show at the same height.
        List group = getGroupPages(g);
        if (group != null && host != null) {
            switch (group.size()) {
                case 2:
                    int left = (Integer) group.get(0);
                    int right = (Integer) group.get(1);
                    if (left >= 0 && right > 0) {
                        CacheEntry l = (CacheEntry) pages.get(left);
                        CacheEntry r = (CacheEntry) pages.get(right);
                        if (l.height == r.height) {
                            // Same height, render at same zoom
                            requestPageRender(left, g,
                                    Math.round(((CacheEntry) this.pages.get(left)).getArea() * proc), 1);
                            requestPageRender(right, g,
                                    Math.round(((CacheEntry) this.pages.get(right)).getArea() * proc), 1);
                        } else {
                            // Different heights. Upscale small image to match
                            // height
                            if (l.height > r.height) {
                                // Example: left height 2000 and right height 1600 give the right
                                // page a zoom of 2000 / 1600 = 1.25, while the left page keeps a
                                // zoom of 1.
                                requestPageRender(left, g,
                                        Math.round(((CacheEntry) this.pages.get(left)).getArea() * proc), 1);
                                requestPageRender(right, g,
                                        Math.round(((CacheEntry) this.pages.get(right)).getArea() * proc),
                                        (float) l.height / r.height);
                            } else {
                                requestPageRender(left, g,
                                        Math.round(((CacheEntry) this.pages.get(left)).getArea() * proc),
                                        (float) r.height / l.height);
                                requestPageRender(right, g,
                                        Math.round(((CacheEntry) this.pages.get(right)).getArea() * proc), 1);
                            }
                        }
                    }
                    break;
                case 1:
                    int p = (Integer) group.get(0);
                    if (p >= 0) {
                        requestPageRender(p, g, Math.round(((CacheEntry) this.pages.get(p)).getArea() * proc), 1);
                    }
                    break;
            }
        }
    }

    /**
     * Decides whether a render of `source` pixels is good enough for a page of `resolution` pixels
     * when `available` pixels are allowed. Below zoom 1 the resolution is scaled by zoom squared,
     * since zoom scales both sides. Example: source 800, available 1000, resolution 900 and zoom 1
     * give false; zoom 0.5 shrinks 2000 to 500, which is at most 800, so it gives true. A source
     * that equals available is accepted even when the scaled resolution is larger.
     */
    private boolean fitsInside(int source, int resolution, int available, float zoom) {
        if (source <= available) {
            float scaled = resolution;
            if (zoom < 1) {
                scaled = scaled * zoom * zoom;
            }
            if (scaled == source) {
                return true;
            } else if (scaled < source) {
                return true;
            } else {
                return scaled < available ? false : available == source ? true : false;
            }
        } else {
            return false;
        }
    }

    private List newSingleGroup(int pindex) {
        List group = obtainList();
        group.add(pindex);
        return group;
    }

    /**
     * Reuses a pooled state when it can. pageIndex is overwritten on each call, so the most recent
     * caller's group decides which page holder receives the tile.
     */
    private PageState getOrCreateState(int position, int pindex) {
        PageState ps = (PageState) pageStates.get(position);
        if (ps == null) {
            ps = (PageState) freeStates.poll();
            if (ps == null) {
                ps = new PageState();
            }
            pageStates.put(position, ps);
        }
        ps.pageIndex = pindex;
        return ps;
    }

    /**
     * Acts only on an idle state with no file. A file found in the LRU is attached and the state
     * stays RENDER_NONE, ready for a direct file render. Otherwise the file load is queued and the
     * state becomes RENDER_QUEUED.
     */
    private void ensurePageLoaded(int p, int pindex) {
        PageState ps = getOrCreateState(p, pindex);
        if (ps.renderState == RENDER_NONE && ps.cacheFile == null) {
            // Reuse a cached file if there is one
            ps.cacheFile = (File) fileCache.remove(p);
            if (ps.cacheFile == null) {
                // Create a task that loads the page into cache.
                ReaderApplication.getFileHelper().scheduleRow(p, AbstractPageReader.this);
                ps.renderState = RENDER_QUEUED;
            }
        }
    }

    /**
     * Called by PageLoader upon completion of render job.
     *
     * @param p               page index.
     * @param res             rendered image.
     * @param backgroundColor background color of the page.
     * @param zoom            zoom the image was rendered at.
     * @param cacheFile       rendering source.
     */
    public void onRenderComplete(int p, ImageFrame res, int backgroundColor, float zoom, File cacheFile) {
        // Callbacks that arrive after close are ignored entirely.
        if (!this.closed) {
            PageState ps = (PageState) pageStates.get(p);
            if (ps != null) {
                // Keeps the source file so that a later render at another size can skip reloading
                // the page.
                if (cacheFile != null) {
                    ps.cacheFile = cacheFile;
                }
                // Results that arrive when the page is no longer waiting for a render, for example
                // after a recycle reset it to RENDER_NONE, are dropped apart from the cache file
                // stored above.
                if (ps.renderState == RENDER_FILE_REQUESTED) {
                    // Release the previous render of this page
                    if (ps.render != null) {
                        ps.render.release();
                        ps.render = null;
                        ps.rendering = false;
                    }
                    ps.renderState = RENDER_NONE;
                    // The tile is accepted when it was made at the requested zoom, or when
                    // fitsInside passes its pixel count against the requested width.
                    if (res != null && (UiUtils.floatsEqual(zoom, ps.renderZoom) || fitsInside(res.getPixelCount(),
                            ((CacheEntry) this.pages.get(p)).getArea(), ps.renderWidth, ps.renderZoom))) {
                        // The render matches the requested size
                        ps.render = new PageTile(res);
                        ps.backgroundColor = backgroundColor;
                        ReaderActivity host = this.host;
                        if (host != null) {
                            // Page holders are looked up by group index, so a tile is delivered
                            // only while its group's holder exists; otherwise it waits in the
                            // state for createGroupLayout.
                            ReaderActivity.PageHolder view = host.findPageHolderByIndex(ps.pageIndex);
                            if (view != null) {
                                view.onTileLoaded(p, ps.render, ps.backgroundColor);
                            }
                        }
                        return;
                    } else {
                        // Rendered at the wrong size: show it meanwhile and
                        // request a new render.
                        ReaderActivity host = this.host;
                        // The temporary tile is released straight after the view call, so this
                        // tile is not stored in the state.
                        if (host != null && res != null) {
                            ReaderActivity.PageHolder view = host.findPageHolderByIndex(ps.pageIndex);
                            if (view != null) {
                                PageTile render = new PageTile(res);
                                try {
                                    view.onTileLoaded(p, render, backgroundColor);
                                } finally {
                                    render.release();
                                }
                            }
                        }
                        // Asks again with the latest width and zoom. The one case that is not
                        // retried is a null result at the requested zoom, which keeps a failing
                        // render from looping.
                        if (res != null || !UiUtils.floatsEqual(zoom, ps.renderZoom)) {
                            requestPageRender(p, ps.pageIndex, ps.renderWidth, ps.renderZoom);
                        }
                    }
                }
            } else if (cacheFile != null) {
                // Keep the cache file for later use
                fileCache.put(p, cacheFile);
            }
        }
    }

    /**
     * Moves the current group to newPage, releases the page states of groups
     * outside the preload window and schedules render or preload of the
     * groups inside it.
     *
     * @param newPage new current group.
     */
    void updateCacheWindow(int newPage) {
        // halfRange is the number of neighbouring groups rendered on the side away from the
        // direction of travel: 2 in single-page mode and 1 in the spread modes. The continuous
        // modes only record the group here, because updateVisibleRange does their work.
        synchronized (pageStates) {
            if (pages != null && pages.size() > 0) {
                int halfRange;
                switch (layoutMode) {
                    case 0:
                        halfRange = 2;
                        break;
                    case 1:
                    case 2:
                        halfRange = 1;
                        break;
                    default:
                        currentGroup = newPage;
                        return;
                }
                // Moving to a lower group index leaves scrollForward true and moving to a higher
                // one leaves it false. Each flip restarts preloadStep, so the extra prefetch grows
                // again in the new direction.
                if (newPage != currentGroup) {
                    if (scrollForward != (newPage < currentGroup)) {
                        preloadStep = 0;
                        scrollForward = !scrollForward;
                    }
                }
                // preloadStep rises by one per call up to maxPreload, so repeated moves in one
                // direction widen the prefetch margin step by step.
                preloadStep = Math.min(maxPreload, preloadStep + 1);
                // Example in mode 1 with 20 groups, scrollForward false, newPage 10 and
                // preloadStep 2: end = min(19, 11 + 2) = 13 and start = max(0, 9) = 9. The render
                // range is 9 to 11, groups 12 and 13 are only prefetched, and any held group
                // outside 9 to 13 is released.
                int endGroup = newPage + (scrollForward ? 1 : halfRange);
                int startGroup = newPage - (!scrollForward ? 1 : halfRange);
                endGroup = Math.min(pageGroups.size() - 1, endGroup + (scrollForward ? 0 : preloadStep));
                startGroup = Math.max(0, startGroup - (scrollForward ? preloadStep : 0));
                int renderEnd = Math.min(endGroup, newPage + (scrollForward ? 1 : halfRange));
                int renderStart = Math.max(startGroup, newPage - (scrollForward ? halfRange : 1));
                // Sums the areas of every page in the render range, so the byte budget is shared
                // across all of them.
                int referenceArea = 0;
                for (int g = renderStart; g <= renderEnd; g++) {
                    List group = (List) pageGroups.get(g);
                    for (int p = 0; p < group.size(); p++) {
                        referenceArea += ((CacheEntry) this.pages.get((Integer) group.get(p))).getArea();
                    }
                }
                // Example: a budget of 50,000,000 over 30,000,000 units of area gives about 1.67,
                // so each page renders at about 1.67 times its area. Ratios between 0.95 and 1 are
                // rounded up to 1 so near-full renders use full size.
                float areaRatio = (float) cacheBytes / referenceArea;
                if (areaRatio < 1 && areaRatio > 0.95f) {
                    areaRatio = 1;
                }
                // The current group is queued first so its pages come before any neighbour's.
                renderGroup(newPage, areaRatio);
                int i = 0;
                // Walks groupLists and recycles the page states of each group outside start to
                // end. Their cache files go into the LRU through recycle.
                while (i < groupLists.size()) {
                    int key = groupLists.keyAt(i);
                    if (key >= startGroup && key <= endGroup) {
                        i++;
                        continue;
                    }
                    List group = (List) groupLists.valueAt(i);
                    if (group.size() > 0 && ((Integer) group.get(0)) >= 0) {
                        PageState ps = (PageState) pageStates.get((Integer) group.get(0));
                        if (ps != null) {
                            ps.recycle((Integer) group.get(0), fileCache);
                            freeStates.offer(ps);
                            pageStates.remove((Integer) group.get(0));
                        }
                    }
                    if (group.size() > 1 && ((Integer) group.get(1)) >= 0) {
                        PageState ps = (PageState) pageStates.get((Integer) group.get(1));
                        if (ps != null) {
                            ps.recycle((Integer) group.get(1), fileCache);
                            freeStates.offer(ps);
                            pageStates.remove((Integer) group.get(1));
                        }
                    }
                    // The index is not advanced after removeAt, because the next entry shifts into
                    // position i.
                    groupLists.removeAt(i);
                }
                // The side reached by the latest move is queued first: rendered groups nearest the
                // current one, then prefetch further out. The opposite side follows.
                if (scrollForward) {
                    for (int g = newPage - 1; g >= renderStart; g--) {
                        renderGroup(g, areaRatio);
                    }
                    for (int g = renderStart - 1; g >= startGroup; g--) {
                        prefetchGroup(g);
                    }
                    for (int g = newPage + 1; g <= renderEnd; g++) {
                        renderGroup(g, areaRatio);
                    }
                    for (int g = renderEnd + 1; g <= endGroup; g++) {
                        prefetchGroup(g);
                    }
                } else {
                    for (int g = newPage + 1; g <= renderEnd; g++) {
                        renderGroup(g, areaRatio);
                    }
                    for (int g = renderEnd + 1; g <= endGroup; g++) {
                        prefetchGroup(g);
                    }
                    for (int g = newPage - 1; g >= renderStart; g--) {
                        renderGroup(g, areaRatio);
                    }
                    for (int g = renderStart - 1; g >= startGroup; g--) {
                        prefetchGroup(g);
                    }
                }
            }
            // Set even when there are no pages, so a later setPages or regroup starts from this
            // value.
            currentGroup = newPage;
        }
        // Runs after the lock is released and turns the new group back into a page index.
        this.currentPage = getCurrentPosition();
    }

    /**
     * Uses the same numbering as the layoutMode switches: 1 left-to-right paged, 2 right-to-left
     * paged, 3 and 4 the two continuous variants.
     */
    public int computeLayoutMode(boolean rightToLeft, boolean dualPage) {
        if (rightToLeft) {
            return dualPage ? 4 : 2;
        } else {
            return dualPage ? 3 : 1;
        }
    }

    /**
     * Returns the host activity.
     *
     * @return host activity.
     */
    public ReaderActivity getHost() {
        return host;
    }

    int getGroupCount() {
        return pageGroups != null ? pageGroups.size() : 0;
    }

    /**
     * Updates the visible page range of a continuous layout, schedules
     * rendering of the items in range and releases the pages outside it.
     *
     * @param doc              document
     * @param firstVisibleItem first visible item.
     * @param lastVisibleItem  last visible item.
     * @param rangeStart       first item of the range.
     * @param rangeEnd         last item of the range.
     * @param zoom             rendering zoom.
     * @param scrollState      the pager current scroll state.
     */
    void updateVisibleRange(PageDocument doc, int firstVisibleItem, int lastVisibleItem, int rangeStart, int rangeEnd,
                            float zoom, int scrollState) {
        // The visible page indexes are updated in every mode, but renders and releases happen only
        // in the continuous modes. Each item is requested with group 0 because those modes hold a
        // single group.
        synchronized (pageStates) {
            if (this.pages != null && this.pages.size() > 0) {
                this.firstVisibleIndex = doc.getPageAt(firstVisibleItem);
                this.lastVisibleIndex = doc.getPageAt(lastVisibleItem);
                if (layoutMode >= 3) {
                    float size = doc.getRangeSize(rangeStart, rangeEnd);
                    // The budget is divided by the size of the whole range, as in
                    // updateCacheWindow, to scale every item's width.
                    float areaRatio = this.cacheBytes / size;
                    switch (scrollState) {
                        // Scroll state 0 renders the full range: first from the visible edge
                        // onward in reading direction, then back toward the range start. State 2
                        // renders only the visible items, and any other state skips rendering.
                        case 0:
                            if (rightToLeft) {
                                for (int item = lastVisibleItem; item >= rangeStart; item--) {
                                    requestPageRender(doc.getPageAt(item), 0,
                                            Math.round(doc.getItemSize(item) * areaRatio),
                                            doc.getItemZoom(item, zoom));
                                }
                                for (int item = lastVisibleItem + 1; item <= rangeEnd; item++) {
                                    requestPageRender(doc.getPageAt(item), 0,
                                            Math.round(doc.getItemSize(item) * areaRatio),
                                            doc.getItemZoom(item, zoom));
                                }
                            } else {
                                for (int item = firstVisibleItem; item <= rangeEnd; item++) {
                                    requestPageRender(doc.getPageAt(item), 0,
                                            Math.round(doc.getItemSize(item) * areaRatio),
                                            doc.getItemZoom(item, zoom));
                                }
                                for (int item = firstVisibleItem - 1; item >= rangeStart; item--) {
                                    requestPageRender(doc.getPageAt(item), 0,
                                            Math.round(doc.getItemSize(item) * areaRatio),
                                            doc.getItemZoom(item, zoom));
                                }
                            }
                            break;
                        case 2:
                            if (rightToLeft) {
                                for (int item = lastVisibleItem; item >= firstVisibleItem; item--) {
                                    requestPageRender(doc.getPageAt(item), 0,
                                            Math.round(doc.getItemSize(item) * areaRatio),
                                            doc.getItemZoom(item, zoom));
                                }
                            } else {
                                for (int item = firstVisibleItem; item <= lastVisibleItem; item++) {
                                    requestPageRender(doc.getPageAt(item), 0,
                                            Math.round(doc.getItemSize(item) * areaRatio),
                                            doc.getItemZoom(item, zoom));
                                }
                            }
                            break;
                    }
                    // Release the page states outside the range
                    int start = doc.getPageAt(rangeStart);
                    int end = doc.getPageAt(rangeEnd);
                    if (end <= start) {
                        int temp = end;
                        end = start;
                        start = temp;
                    }
                    int i = 0;
                    // Every state whose page falls outside the range is recycled and pooled. Its
                    // file goes into the LRU.
                    while (i < pageStates.size()) {
                        int p = pageStates.keyAt(i);
                        if (p >= start && p <= end) {
                            i++;
                            continue;
                        }
                        PageState ps = (PageState) pageStates.valueAt(i);
                        ps.recycle(pageStates.keyAt(i), fileCache);
                        freeStates.offer(ps);
                        pageStates.removeAt(i);
                    }
                    // Items outside the range are released only in scroll states 0 and 1.
                    if (scrollState <= 1) {
                        for (int p = 0; p < start; p++) {
                            doc.releaseItem(p);
                        }
                        for (int p = end + 1; p < pages.size(); p++) {
                            doc.releaseItem(p);
                        }
                    }

                }

            }
        }
    }

    /**
     * Returns the page index of the current reading position.
     *
     * @return current page.
     */
    public int getCurrentPage() {
        // In the continuous modes, reaching the final page reports that page, even when
        // getCurrentPosition would report an earlier one.
        if (pages != null) {
            int pager = 0;
            if (layoutMode >= 3) {
                pager = pages.size() - 1;
                if (lastVisibleIndex == pager) {
                    pager = lastVisibleIndex;
                } else {
                    pager = getCurrentPosition();
                }
            } else {
                pager = getCurrentPosition();
            }
            return pager;
        }
        return 0;
    }

    /**
     * Called when the cache file of a page is available.
     *
     * @param p         page index.
     * @param cacheFile page file inside cache.
     */
    public void onPageFileReady(int p, File cacheFile) {
        // A late callback after close is ignored. Without a state, the file is kept in the LRU.
        if (!this.closed) {
            PageState ps = (PageState) pageStates.get(p);
            PageLoader fh = ReaderApplication.getFileHelper();
            if (ps != null) {
                if (cacheFile != null) {
                    ps.cacheFile = cacheFile;
                }
                // A prefetched file returns the state to RENDER_NONE with the file attached, so
                // the next requestPageRender schedules a direct file render.
                if (ps.renderState == RENDER_QUEUED) {
                    // Only the file was requested.
                    ps.renderState = RENDER_NONE;
                } else if (ps.renderState == RENDER_FILE_REQUESTED) {
                    // When a render was wanted but the file came back null, nothing is queued and
                    // the state stays RENDER_FILE_REQUESTED.
                    if (cacheFile != null) {
                        // Cache file is available. Queue a file render task
                        fh.scheduleFileRender(p, cacheFile.getPath(), this, nightMode, cacheEnabled, cropMargins,
                                ps.renderWidth, ps.renderZoom);
                    }
                }
            } else if (cacheFile != null) {
                // Keep the cache file for later use
                fileCache.put(p, cacheFile);
            }
        }
    }

    /**
     * Applies a view render of a page.
     *
     * @param p       page index.
     * @param res     render.
     * @param preview whether render is just a preview.
     */
    public void showRender(int p, ImageFrame res, boolean preview) {
        // A preview goes to the page slider. Otherwise the image is applied as the thumbnail of
        // the page's group, which needs pageGroups to exist.
        if (!this.closed) {
            ReaderActivity c = this.getHost();
            if (c != null) {
                if (this.pages != null && res != null) {
                    if (preview) {
                        if (c.pageSlider != null) {
                            c.pageSlider.showImage(res);
                        }
                    } else if (this.pageGroups != null) {
                        int pindex = ((CacheEntry) this.pages.get(p)).pageIndex;
                        c.applyThumbTile(pindex, p, res);
                    }
                }
            }
        }
    }

    public boolean isReady() {
        return pageGroups != null && pages != null;
    }

    public boolean isAttached() {
        return host != null;
    }

    /**
     * Returns 1-based labels such as "3-4", reversed to "4-3" in right-to-left order. Returns null
     * in the continuous modes or for a group index out of range.
     */
    String getPageLabel(int pindex) {
        String inf = null;
        if (pageGroups != null && pindex >= 0 && pindex < pageGroups.size() && layoutMode < 3) {
            List page = (List) pageGroups.get(pindex);
            if (page.size() > 1 && (Integer) page.get(1) >= 0) {
                if (rightToLeft) {
                    inf = String.format(Locale.US, "%d-%d", (Integer) page.get(1) + 1, (Integer) page.get(0) + 1);
                } else {
                    inf = String.format(Locale.US, "%d-%d", (Integer) page.get(0) + 1, (Integer) page.get(1) + 1);
                }
            } else {
                if (rightToLeft) {
                    inf = String.format(Locale.US, "%d", (Integer) page.get(0) + 1);
                } else {
                    inf = String.format(Locale.US, "%d", (Integer) page.get(0) + 1);
                }

            }
        }
        return inf;
    }

    public CacheEntry getPage(int n) {
        return (CacheEntry) pages.get(n);
    }

    public boolean isLoadRequested() {
        return loadRequested;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    /**
     * Fills an array of 2 boolean values, where true means the page on that
     * side is selected.
     *
     * @param index  page group index.
     * @param result sides selection array [left,right].
     */
    public void getSelectionFlags(int index, boolean[] result) {
        // result must hold at least two elements. Both are cleared first, so callers get false for
        // any case the checks skip.
        result[0] = false;
        result[1] = false;
        if (layoutMode <= 2) {
            if (selectedPages != null) {
                if (pageGroups != null && index >= 0 && index < pageGroups.size()) {
                    List group = (List) pageGroups.get(index);
                    if (group != null && group.size() > 0) {
                        if (group.size() == 1) {
                            result[0] = selectedPages.get((Integer) group.get(0), false);
                        } else {
                            // In right-to-left order the first page of a spread sits on the right,
                            // so its flag goes into result[1].
                            result[rightToLeft ? 1 : 0] = selectedPages.get((Integer) group.get(0), false);
                            result[rightToLeft ? 0 : 1] = selectedPages.get((Integer) group.get(1), false);
                        }
                    }
                }
            }
        }
    }

    public int getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Sets the item's size from the cached page data, then queues a task with the third flag true
     * and width 0, unlike the false flag requestPageRender passes.
     */
    public void requestPageDraw(int position, PageDocument page, int index) {
        if (this.pages != null) {
            CacheEntry cache = (CacheEntry) this.pages.get(position);
            page.setItemBounds(index, cache.width, cache.height, pageSpacing, position);
            // Start a low resolution render task
            PageLoader fh = ReaderApplication.getFileHelper();
            fh.scheduleRangeTask(position, this, true, nightMode, false, false, false, 0, 1);
        }
    }

    public void setDocumentUri(Uri uri) {
        documentUri = uri;
        // Only the exact extension "pdf" switches displayMode; nothing here switches it back.
        String ext = UiUtils.getExtension(uri.getLastPathSegment());
        if ("pdf".equals(ext)) {
            displayMode = TYPE_PDF;
        }
    }

    public void setHost(ReaderActivity a) {
        if (a != null) {
            // Takes effect only when a different activity is attached. Spacing and density are
            // reloaded from its resources. If the stored layout preference changed while detached,
            // changeLayoutMode rebuilds the groups; otherwise the pager is set up at the current
            // group. A null activity just detaches.
            if (host == null || !host.equals(a)) {
                Resources res = a.getResources();
                pageSpacing = (int) res.getDimension(2131165993);
                density = res.getDisplayMetrics().density;
                host = a;
                int lastLayoutMode = AppSettings.getDoublePage(a);
                if (layoutMode != lastLayoutMode) {
                    changeLayoutMode(lastLayoutMode);
                } else {
                    a.setupPager(currentGroup, rightToLeft);
                }
            }
        } else {
            host = null;
        }
    }

    void toggleNightMode() {
        nightMode = !nightMode;
    }

    void setTempUri(Uri result) {
        tempUri = result;
        String ext = UiUtils.getExtension(result.getLastPathSegment());
        if ("pdf".equals(ext)) {
            displayMode = TYPE_PDF;
        }
    }

    String getPageNumberText(int position) {
        String text = null;
        if (pageGroups != null) {
            if (layoutMode >= 3) {
                if (firstVisibleIndex != lastVisibleIndex) {
                    if (rightToLeft) {
                        text = String.format(Locale.US, "%d | %d", lastVisibleIndex + 1, firstVisibleIndex + 1);
                    } else {
                        text = String.format(Locale.US, "%d | %d", firstVisibleIndex + 1, lastVisibleIndex + 1);
                    }
                } else {
                    text = Integer.toString(firstVisibleIndex + 1);
                }
            } else {
                List group = (List) pageGroups.get(position);
                text = group.size() > 1 && (Integer) group.get(1) >= 0 ?
                      (rightToLeft
                            ? String.format(Locale.US, "%d | %d",
                            (Integer) group.get(1) + 1,
                            (Integer) group.get(0) + 1)
                            : String.format(Locale.US, "%d | %d", (Integer) group.get(0) + 1,
                            (Integer) group.get(1) + 1))
                      : Integer.toString((Integer) group.get(0) + 1);
            }

        }
        return text;
    }

    public void applySettings(ComicDatabase.PageState result) {
        // lastPage is written into every position field as a page index; the next regroupPages
        // turns currentGroup into a group.
        if (AppSettings.isOpenComicAtLastPage(ReaderApplication.getInstance())) {
            currentPage = currentGroup = firstVisibleIndex = lastVisibleIndex = result.lastPage;
        }
        // Direction, crop and color are per-document overrides where 0 keeps the global
        // preference. For crop and color, 1 means false and 2 means true, the encoding
        // saveReadingState writes. Direction changes only rightToLeft and dualPage, not
        // layoutMode.
        if (result.direction > 0) {
            switch (result.direction) {
                case 0:
                default:
                    break;
                case 1:
                    rightToLeft = false;
                    dualPage = false;
                    break;
                case 2:
                    rightToLeft = true;
                    dualPage = false;
                    break;
                case 3:
                    rightToLeft = false;
                    dualPage = true;
                    break;
                case 4:
                    rightToLeft = true;
                    dualPage = true;
                    break;
            }
        }
        if (result.crop > 0) {
            cropMargins = result.crop == 1 ? false : true;
        }
        if (result.color > 0) {
            nightMode = result.color == 1 ? false : true;
        }
        this.selectedPages = result.bookmarks;
    }

    /**
     * Called when a temporary copy of the document is available. A null uri
     * closes the reader.
     *
     * @param uri      temporary document uri.
     * @param fileName name passed to the application to build a local copy uri.
     */
    public void onTempFileReady(Uri uri, String fileName) {
        // A null uri finishes the host. Otherwise, when a document id is known, the temporary file
        // is copied to a local uri and the loader is told. If the copy cannot be made, tempCreated
        // stays true so close schedules the temporary file to be saved. Either way the chosen uri
        // becomes tempUri and reading is queued.
        if (!closed) {
            isLoading = false;
            if (uri == null) {
                if (host != null) {
                    host.finish();
                }
            } else {
                if (documentId > 0) {
                    ReaderApplication app = (MainApplication) ReaderApplication.getInstance();
                    Uri localUri = app.resolveDocumentUri(documentUri, fileName);
                    if (localUri != null) {
                        if (DocumentFileUtils.copy(app, uri, localUri)) {
                            ReaderApplication.getFileHelper().notifyFileReady(documentId, localUri);
                            tempCreated = false;
                            uri = localUri;
                        } else {
                            tempCreated = true;
                        }
                    } else {
                        tempCreated = true;
                    }
                } else {
                    tempCreated = true;
                }
                setTempUri(uri);
                ReaderApplication.getFileHelper().scheduleRead(this);
            }
        }
    }

    void setCurrentPage(int pole) {
        this.currentPage = pole;
    }

    public void setDocumentId(long id) {
        this.documentId = id;
    }

    public ImageFrame getPageRender(boolean firstRun) {
        // The view size is measured once through the host's layout settings, using the tw and th
        // values from the callback.
        if (isAttached()) {
            if (this.viewWidth == 0) {
                View v = getHost().pager;
                UiUtils.applyLayoutSettings(getHost(), v.getWidth(), v.getHeight(), (w, h, tw, th, g, gv) -> {
                    this.viewHeight = th;
                    this.viewWidth = tw;
                });
            }
            if (currentRender != null) {
                // A render is returned only when the flag matches, and it is acquired for the
                // caller, who owns that reference. A mismatched flag drops the cached render so a
                // new request can be made.
                if (firstRun == renderFlag) {
                    currentRender.acquire();
                    return currentRender;
                } else {
                    currentRender.release();
                    currentRender = null;
                    requestPending = false;
                }
            }
            // A request is queued only when the flag changed or nothing is pending, so repeated
            // calls while waiting do not pile up tasks. The result arrives through
            // setSearchResult.
            if (renderFlag != firstRun || !requestPending) {
                // Queue rendering request.
                renderFlag = firstRun;
                requestPending = true;
                searchText = null;
                ReaderApplication.getFileHelper().scheduleFolderLoad(getDocumentUri(), firstRun, viewWidth,
                        viewHeight, AbstractPageReader.this);
            }
        }
        return null;
    }

    public void changeLayoutMode(int newMode) {
        // The order matters. The current group is turned back into a page before the mode changes,
        // states are released into the LRU, and groupLists is emptied because regroupPages pools
        // the lists it points to. The new grouping then maps the page to its new group.
        if (this.host != null) {
            host.pager.setAdapter(null);
        }
        currentGroup = getCurrentPosition();
        layoutMode = newMode;
        // keepCache and cleanCache are false, so no window update runs here and the thumbnail
        // directory is left alone.
        releaseStates(host, false, false);
        groupLists.clear();
        regroupPages();
        updateCacheWindow(currentGroup);
        if (host != null) {
            host.setupPager(currentGroup, rightToLeft);
        }

    }

    public int getGroupOf(int curPage) {
        if (this.pages != null) {
            // Returns the group holding a page, or -1 for an out-of-range page or when no pages
            // are loaded.
            return curPage >= 0 && curPage < this.pages.size() ? ((CacheEntry) this.pages.get(curPage)).pageIndex : -1;
        }
        return -1;
    }

    public void refresh() {
        // Regroups with the current mode while the page states stay, so renders that are still
        // valid carry over. The window update then releases whatever is out of range.
        if (this.host != null) {
            host.pager.setAdapter(null);
            currentGroup = getCurrentPosition();
            groupLists.clear();
            if (pageGroups != null) {
                regroupPages();
                updateCacheWindow(currentGroup);
                host.setupPager(currentGroup, rightToLeft);
            }
        }

    }

    public SparseBooleanArray getBookmarks() {
        return bookmarkedGroups;
    }

    /**
     * Returns whether the page render, preview or thumbnail is available.
     *
     * @param page      page.
     * @param thumbnail whether thumbnail or preview is tested for existence.
     * @param preview   whether the preview is tested.
     * @param proc      expected render zoom.
     * @return availability of the render.
     */
    public boolean isPageRendered(int page, boolean thumbnail, boolean preview, float proc) {
        // A thumbnail check looks at the slider for previews, or else at the host's thumbnail for
        // the page's group. A render check returns false when there is no host or state, when a
        // finished non-stale render exists, or when the stored zoom differs from proc.
        boolean ret = true;
        if (thumbnail) {
            ReaderActivity host = getHost();
            if (preview) {
                ret = host.pageSlider != null;
            } else {
                int pindex = -1;
                if (this.pages != null) {
                    pindex = ((CacheEntry) pages.get(page)).pageIndex;
                    if (host != null && host.isThumbLoaded(pindex)) {
                        return true;
                    }
                }
                ret = false;
            }
        } else {
            synchronized (pageStates) {
                PageState ps = (PageState) pageStates.get(page);
                if (this.host == null || ps == null || (ps.render != null && !ps.rendering)
                        || !UiUtils.floatsEqual(ps.renderZoom, proc)) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    public void search(String text) {
        if (this.pages != null) {
            // The text search starts from the current page.
            ReaderApplication.getFileHelper().scheduleText(getCurrentPage(), this, text);
        }
    }

    public void setSearchResult(ImageFrame res, String text) {
        // The previous render's reference is released, and the new one is acquired so this object
        // holds its own. Clearing requestPending lets getPageRender return it when the flag
        // matches.
        if (currentRender != null) {
            currentRender.release();
            currentRender = null;
        }
        if (res != null) {
            res.acquire();
            currentRender = res;
            requestPending = false;
        }
        searchText = text;
        if (host != null) {
            host.pager.invalidate();
        }

    }

    /**
     * Scales the shorter page's width to the taller page's height, adds the two widths, then
     * multiplies by pageSpacing and divides by that height. Example: 1000×2000 and 800×1600 give
     * 800·2000/1600 = 1000, a total of 2000, so a spacing of 10 returns round(10·2000/2000) = 10.
     * Groups whose first page has no height return 0.
     */
    int getGroupWidth(int page) {
        if (page >= 0 && this.pages != null && pageGroups != null && page < pageGroups.size()) {
            List group = (List) pageGroups.get(page);
            int firstX = 0;
            int secondX = 0;
            int firstWidth = 0;
            int secondWidth = 0;
            if (group.size() > 0 && (Integer) group.get(0) >= 0) {
                CacheEntry l = (CacheEntry) pages.get((Integer) group.get(0));
                firstWidth = l.width;
                firstX = l.height;
            }
            if (group.size() > 1 && (Integer) group.get(1) >= 0) {
                CacheEntry r = (CacheEntry) pages.get((Integer) group.get(1));
                secondWidth = r.width;
                secondX = r.height;
            }
            if (firstX != 0 && secondX != 0 && firstX != secondX) {
                if (firstX > secondX) {
                    secondWidth = secondWidth * firstX / secondX;
                } else {
                    firstWidth = firstWidth * secondX / firstX;
                    firstX = secondX;
                }
            }
            int totalWidth = firstWidth + secondWidth;
            if (firstX > 0) {
                return Math.round((float) (pageSpacing * totalWidth) / firstX);
            }
        }
        return 0;
    }

    void saveReadingState(Context context) {
        if (documentId > 0 && this.pages != null) {
            int total = this.pages.size();
            // Mirrors getCurrentPage, so finishing a continuous document saves its last page.
            int position = layoutMode >= 3 && lastVisibleIndex == total - 1
                  ? lastVisibleIndex : getCurrentPosition();
            int savedLayout = computeLayoutMode(AppSettings.isRightToLeft(context), AppSettings.isUpToDown(context));
            int currentLayout = computeLayoutMode(rightToLeft, dualPage);
            // Each update value is 0 when the document matches the global preference. Otherwise it
            // is the current layout number, or 1 and 2 for false and true, the same encoding
            // applySettings reads back. Example: crop on while the global preference is off gives
            // 2.
            int updateMode = savedLayout != currentLayout ? currentLayout : 0;
            boolean savedCrop = AppSettings.isCropImage(context);
            int updateCrop = savedCrop != cropMargins ? cropMargins ? 2 : 1 : 0;
            boolean savedNight = AppSettings.isAutoColor(context);
            int updateNight = savedNight != nightMode ? nightMode ? 2 : 1 : 0;
            PageLoader fh = ReaderApplication.getFileHelper();
            fh.scheduleImageTask(documentId, documentUri, position, total, updateMode, updateCrop, updateNight, selectedPages);
        }
    }

    public void requestLoad(boolean setup) {
        // Opens only once; onLoadFinished resets the flag so another load can be requested.
        if (!loadRequested) {
            loadRequested = true;
            ReaderApplication.getFileHelper()
                  .scheduleOpen(getDocumentUri(), setup, AbstractPageReader.this);
        }
    }

    public int getLayoutMode() {
        return computeLayoutMode(rightToLeft, dualPage);
    }

    public void close() {
        // A temporary file that was not copied locally is handed to the loader for saving before
        // its uri is dropped.
        if (this.tempCreated && tempUri != null) {
            ReaderApplication.getFileHelper().scheduleFileSave(tempUri);
        }
        tempUri = null;
        if (this.pages != null) {
            this.pages.clear();
            this.pages = null;
        }
        extraPages = null;
        tempCreated = false;

        // States are recycled with a null cache so their files are dropped rather than moved into
        // an LRU that is about to be emptied.
        for (int i = 0; i < pageStates.size(); i++) {
            PageState ps = (PageState) pageStates.valueAt(i);
            ps.recycle(0, null);
        }
        pageStates.clear();
        groupLists.clear();
        groupLists = null;
        freeStates.clear();
        freeStates = null;
        // released is set before evictAll so the eviction does not hand files to the loader.
        // Afterwards the pools, groupLists and fileCache are null, so calls that use them need an
        // unclosed reader.
        fileCache.released = true;
        fileCache.evictAll();
        fileCache = null;
        if (currentRender != null) {
            currentRender.release();
            currentRender = null;
        }
        host = null;
        currentGroup = 0;
        firstVisibleIndex = 0;
        lastVisibleIndex = 0;
        currentPage = 0;
        selectedPages = null;
        bookmarkedGroups.clear();
        documentId = 0;
        closed = true;
    }

    public void togglePageSelected(int pindex, boolean rightSide) {
        // Selection works only in the paged modes. With a spread, tapping the side that holds the
        // second page selects index 1: the right side in left-to-right order or the left side in
        // right-to-left order.
        if (layoutMode <= 2) {
            if (pageGroups != null && pindex >= 0 && pindex < pageGroups.size()) {
                if (selectedPages == null) {
                    selectedPages = new SparseBooleanArray();
                }
                List group = (List) pageGroups.get(pindex);
                if (group != null && group.size() > 0) {
                    boolean marked = false;
                    int index = group.size() > 1 && rightSide != rightToLeft ? 1 : 0;
                    int curPage = (Integer) group.get(index);
                    // Unselecting one page of a spread keeps the group bookmarked while its other
                    // page is still selected. Selecting always marks the group.
                    if (selectedPages.get(curPage, false)) {
                        selectedPages.delete(curPage);
                        // Keep the group marked while the other page is
                        // still selected.
                        if (group.size() != 1) {
                            marked = selectedPages.get((Integer) group.get((1 - index)), false);
                        } else {
                            marked = false;
                        }
                    } else {
                        selectedPages.put(curPage, true);
                        marked = true;
                    }
                    if (marked) {
                        bookmarkedGroups.put(pindex, true);
                    } else {
                        bookmarkedGroups.delete(pindex);
                    }
                }
            }
        }
    }

    boolean refreshIfLoaded() {
        // Recomputes the window around the current group only when groups exist.
        if (pageGroups != null && pageGroups.size() > 0) {
            this.updateCacheWindow(currentGroup);
            return true;
        }
        return false;
    }

    public boolean isRenderReady(boolean firstRun) {
        // True while a request made with this flag is waiting and the reader is open.
        return requestPending && firstRun == renderFlag && !closed;
    }

    int getCurrentPosition() {
        // Turns the current group into a page. In the continuous modes the tracked currentPage is
        // used, with negatives mapped to 0. In the paged modes the second page of a spread is
        // chosen when scrollForward is set or the group is the last one. Before grouping,
        // currentGroup itself is returned, since it still holds a page index.
        int result = 0;
        if (pageGroups != null) {
            if (layoutMode >= 3) {
                if (currentPage >= 0) {
                    result = currentPage;
                } else {
                    result = 0;
                }
            } else {
                List listV = (List) pageGroups.get(currentGroup);
                if (listV.size() > 1 && (Integer) listV.get(1) >= 0
                        && (scrollForward || currentGroup == pageGroups.size() - 1)) {
                    result = (Integer) listV.get(1);
                } else {
                    result = (Integer) listV.get(0);
                }
            }
        } else {
            result = this.currentGroup;
        }
        return result;
    }

    String getPageInfoText() {
        String text = null;
        // In the continuous modes the visible range is shown; otherwise the current group.
        // Right-to-left formats put the page count first and use a backslash, e.g. "12 \ 4-3"
        // against "3-4 / 12".
        int pageCount = this.pages != null ? this.pages.size() : 0;
        if (pageGroups != null) {
            if (layoutMode >= 3) {
                if (firstVisibleIndex != lastVisibleIndex) {
                    if (rightToLeft) {
                        text = String.format(Locale.US, "%d \\ %d-%d", pageCount, lastVisibleIndex + 1,
                                firstVisibleIndex + 1);
                    } else {
                        text = String.format(Locale.US, "%d-%d / %d", firstVisibleIndex + 1, lastVisibleIndex + 1,
                                pageCount);
                    }
                } else {
                    if (rightToLeft) {
                        text = String.format(Locale.US, "%d \\ %d", pageCount, firstVisibleIndex + 1);
                    } else {
                        text = String.format(Locale.US, "%d / %d", firstVisibleIndex + 1, pageCount);
                    }
                }
            } else {
                List listV = (List) pageGroups.get(currentGroup);
                if (listV.size() > 1 && (Integer) listV.get(1) >= 0) {
                    if (rightToLeft) {
                        text = String.format(Locale.US, "%d \\ %d-%d", pageCount, (Integer) listV.get(1) + 1,
                                (Integer) listV.get(0) + 1);
                    } else {
                        text = String.format(Locale.US, "%d-%d / %d", (Integer) listV.get(0) + 1,
                                (Integer) listV.get(1) + 1, pageCount);
                    }
                } else {
                    if (rightToLeft) {
                        text = String.format(Locale.US, "%d \\ %d", pageCount, (Integer) listV.get(0) + 1);
                    } else {
                        text = String.format(Locale.US, "%d / %d", (Integer) listV.get(0) + 1, pageCount);
                    }
                }
            }
        }
        return text;
    }

    public boolean isValidPage(int index) {
        return pages != null && index >= 0 && index < pages.size();
    }

    public String getSearchText() {
        return searchText;
    }

    public List getPages() {
        return pages;
    }

    public void setPages(List pages, List info, int lastRefreshTime, ComicDatabase.PageState data) {
        if (!closed) {
            // Saved per-document settings are applied before grouping, so the grouping uses their
            // position and flags. An empty page list finishes the host.
            if (data != null) {
                applySettings(data);
            }
            if (pages == null || pages.size() == 0) {
                if (host != null) {
                    host.finish();
                }
            } else {
                // Enable preloading of adjacent groups for these sources
                boolean cacheHandler = SourceRouter.isNetworkUri(tempUri) && lastRefreshTime != PdfDocumentStream.STATE_OPEN;
                if (cacheHandler || lastRefreshTime == PdfDocumentStream.STATE_EMPTY
                        || lastRefreshTime == PdfDocumentStream.STATE_READY) {
                    maxPreload = 4;
                }
                this.pages = pages;
                this.extraPages = info;
                // currentGroup still holds a page index here, so it is clamped to the last page
                // before grouping.
                if (this.currentGroup >= pages.size()) {
                    this.currentGroup = pages.size() - 1;
                    firstVisibleIndex = currentGroup;
                    lastVisibleIndex = currentGroup;
                    currentPage = currentGroup;
                }
                // Rearrange pages
                regroupPages();
                updateCacheWindow(currentGroup);
                if (host != null) {
                    host.updateOrientationIcons();
                    host.setupPager(this.currentGroup, this.rightToLeft);
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Returns a document holding the pages of the specified group, with the
     * renders already available attached.
     *
     * @param index group index.
     * @return document of the group.
     */
    PageDocument createGroupLayout(int index) {
        // Builds a layout for one group in display order. Right-to-left reverses the pages except
        // in mode 4, and any finished tile is attached to each item. beginUpdate and endUpdate
        // bracket the changes, and the finally block closes the update even if a step throws.
        if (pages != null && pageGroups != null) {
            List group = (List) pageGroups.get(index);
            PageDocument ret = new PageDocument(layoutMode != 4, group.size());
            ret.beginUpdate();
            try {
                boolean reverse = rightToLeft && layoutMode != 4;
                int fromIndex = 0;
                for (int i = 0; i < group.size(); i++) {
                    int page = (Integer) group.get(reverse ? group.size() - 1 - i : i);
                    PageState ps = (PageState) pageStates.get(page);
                    if (ps != null && ps.render != null) {
                        ret.attachTile(fromIndex, ps.render, ps.backgroundColor, page);
                    }
                    CacheEntry p = (CacheEntry) pages.get(page);
                    ret.addItem(fromIndex, p.width, p.height, page);
                    fromIndex++;
                }
            } finally {
                ret.endUpdate();
            }
            return ret;
        }
        return null;
    }

    void releaseStates(ReaderActivity context, boolean keepCache, boolean cleanCache) {
        // Put all page states back into the pool
        synchronized (pageStates) {
            for (int i = 0; i < pageStates.size(); i++) {
                PageState ps = (PageState) pageStates.valueAt(i);
                if (ps != null) {
                    ps.recycle(pageStates.keyAt(i), fileCache);
                    freeStates.offer(ps);
                }
            }
            pageStates.clear();
        }

        if (cleanCache) {
            updateCacheWindow(currentGroup);
            UiUtils.deleteRecursively(context.getThumbsDir().getPath(), keepCache);
        }
    }

    public void onLoadFinished(ComicDatabase.CacheEntry entry) {
        // Clears the flag set by requestLoad and passes a non-null entry to the host.
        loadRequested = false;
        if (this.host != null && entry != null) {
            host.openRecentItem(entry);
        }
    }

    public long getDocumentId() {
        return documentId;
    }
}
