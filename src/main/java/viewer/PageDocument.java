package viewer;

import java.util.Arrays;

/**
 * The strip of pages one PagedZoomView draws: side by side when horizontal, one below the other
 * otherwise. Items keep their page's size in pixels and are scaled to the strip's common cross
 * size (the tallest page of a horizontal strip, the widest of a vertical one), so the pages of a
 * spread line up. Sizes and offsets are in those scaled source units.
 */
public class PageDocument {
    private final boolean horizontal;
    private int count = 0;
    private int[] widths;
    private int[] heights;
    private int[] pages;
    private int[] colors;
    private PageTile[] tiles;
    /** offsets[i] is where item i starts along the strip; offsets[count] is the strip's length. */
    private float[] offsets = new float[1];
    private float cross = 0;
    private int updating = 0;

    public PageDocument(boolean horizontal, int capacity) {
        this.horizontal = horizontal;
        widths = new int[capacity];
        heights = new int[capacity];
        pages = new int[capacity];
        colors = new int[capacity];
        tiles = new PageTile[capacity];
    }

    private void ensureCapacity(int size) {
        if (size > widths.length) {
            widths = Arrays.copyOf(widths, size);
            heights = Arrays.copyOf(heights, size);
            pages = Arrays.copyOf(pages, size);
            colors = Arrays.copyOf(colors, size);
            tiles = Arrays.copyOf(tiles, size);
        }
    }

    /**
     * Size of item i along the strip once scaled to the cross size.
     */
    private float along(int i) {
        int length = horizontal ? widths[i] : heights[i];
        int side = horizontal ? heights[i] : widths[i];
        return side > 0 ? length * cross / side : 0;
    }

    private void layout() {
        cross = 0;
        for (int i = 0; i < count; i++) {
            cross = Math.max(cross, horizontal ? heights[i] : widths[i]);
        }
        offsets = new float[count + 1];
        for (int i = 0; i < count; i++) {
            offsets[i + 1] = offsets[i] + along(i);
        }
    }

    /**
     * Holds back the layout while items are added; endUpdate lays them out once.
     */
    public void beginUpdate() {
        updating++;
    }

    public void endUpdate() {
        if (--updating == 0) {
            layout();
        }
    }

    public void addItem(int index, int width, int height, int page) {
        ensureCapacity(index + 1);
        widths[index] = width;
        heights[index] = height;
        pages[index] = page;
        count = Math.max(count, index + 1);
        if (updating == 0) {
            layout();
        }
    }

    /**
     * Sets item index to show page at its size; a page whose size is not known yet takes a
     * square of the page spacing.
     */
    public void setItemBounds(int index, int width, int height, int spacing, int page) {
        boolean known = width > 0 && height > 0;
        addItem(index, known ? width : spacing, known ? height : spacing, page);
    }

    /**
     * Shows tile on item index with its background colour. The document takes its own reference,
     * so the caller still releases its tile; a tile already on the item is released.
     */
    public void attachTile(int index, PageTile tile, int bgColor, int page) {
        ensureCapacity(index + 1);
        if (tiles[index] != null) {
            tiles[index].release();
        }
        tiles[index] = tile != null ? new PageTile(tile.frame) : null;
        colors[index] = bgColor;
        pages[index] = page;
    }

    /**
     * Drops the tile of the item that shows page (the reader releases by page, and a
     * right-to-left strip holds its pages in reverse order).
     */
    public void releaseItem(int page) {
        for (int i = 0; i < count; i++) {
            if (pages[i] == page && tiles[i] != null) {
                tiles[i].release();
                tiles[i] = null;
            }
        }
    }

    /**
     * Drops every tile, so the pages are drawn again only from tiles attached later.
     */
    public void invalidateTiles() {
        recycle();
    }

    public void recycle() {
        for (int i = 0; i < count; i++) {
            if (tiles[i] != null) {
                tiles[i].release();
                tiles[i] = null;
            }
        }
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isReady() {
        return count > 0 && updating == 0;
    }

    public int getPageCount() {
        return count;
    }

    public float getTotalWidth() {
        return horizontal ? offsets[count] : cross;
    }

    public float getTotalHeight() {
        return horizontal ? cross : offsets[count];
    }

    public float getPageWidth(int index) {
        return horizontal ? along(index) : cross;
    }

    public float getPageHeight(int index) {
        return horizontal ? cross : along(index);
    }

    /**
     * Start of item index along the strip; an index past the end gives the strip's length.
     */
    public float getPageOffset(int index) {
        return offsets[Math.max(0, Math.min(index, count))];
    }

    /**
     * The item under pos; an item that ends exactly at pos is passed over.
     */
    public int getFirstIndexAt(float pos) {
        int i = 0;
        while (i < count - 1 && offsets[i + 1] <= pos) {
            i++;
        }
        return i;
    }

    /**
     * The item under pos; an item that starts exactly at pos is passed over.
     */
    public int getLastIndexAt(float pos) {
        int i = Math.max(0, count - 1);
        while (i > 0 && offsets[i] >= pos) {
            i--;
        }
        return i;
    }

    public int getPrefetchStart(int first, float pos) {
        return Math.min(first, getFirstIndexAt(pos));
    }

    public int getPrefetchEnd(int last, float pos) {
        return Math.max(last, getLastIndexAt(pos));
    }

    /**
     * Page shown by item index (clamped, as a draw that shows nothing reports item -1).
     */
    public int getPageNumber(int index) {
        return count > 0 ? pages[Math.max(0, Math.min(index, count - 1))] : 0;
    }

    public int getPageAt(int item) {
        return getPageNumber(item);
    }

    public int getPageColor(int index) {
        return colors[index];
    }

    public PageTile getTile(int index) {
        return tiles[index];
    }

    /**
     * Pixel area of the item's page, the share of the render budget the reader gives it.
     */
    public float getItemSize(int item) {
        return (float) widths[item] * heights[item];
    }

    public float getRangeSize(int from, int to) {
        float size = 0;
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            size += getItemSize(i);
        }
        return size;
    }

    /**
     * Scale from the page's pixels to the screen at view zoom zoom.
     */
    public float getItemZoom(int item, float zoom) {
        int side = horizontal ? heights[item] : widths[item];
        return side > 0 ? zoom * cross / side : zoom;
    }
}
