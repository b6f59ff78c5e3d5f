package app.pdf;

import com.galdenor.cdisplay.pdfium.PdfDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A single node in a bookmark tree. Each bookmark has a title and a target page number,
 * and may contain nested child bookmarks forming a tree hierarchy. The {@link #children}
 * list is {@code null} for leaf nodes.
 *
 * <p>Static factory methods are provided for converting the {@code BookmarkNode}
 * entries of a {@link PdfDocument} into a {@code Bookmark} tree, and for
 * building a {@code Bookmark} tree from slash-delimited {@link CacheEntry} paths.
 */
public class Bookmark {
    /**
     * The display title of this bookmark entry.
     */
    public String title;

    /**
     * The target page number within the document.
     */
    public int page;

    /**
     * Child bookmark nodes, or {@code null} if this is a leaf node.
     */
    public List children = null;

    /**
     * @param title the display title of the bookmark
     * @param page  the target page number
     */
    public Bookmark(String title, int page) {
        this.title = title;
        this.page = page;
    }

    /**
     * Converts a list of {@link PdfDocument.BookmarkNode} entries
     * into a list of {@link Bookmark} objects, recursively including children.
     *
     * @param source the bookmark list to convert
     * @return a list of converted bookmarks, or {@code null} if source is null
     */
    public static List convertList(List<PdfDocument.BookmarkNode> source) {
        if (source == null)
            return null;
        List<Bookmark> list = new ArrayList<Bookmark>();
        for (int i = 0; i < source.size(); ++i) {
            PdfDocument.BookmarkNode node = source.get(i);
            Bookmark bookmark = new Bookmark(node.getTitle(), (int)node.getPage());
            // Leaf nodes keep children null rather than an empty list.
            if (node.hasChildren())
                bookmark.children = convertList(node.getChildren());
            list.add(bookmark);
        }
        return list;
    }

    /**
     * Builds a bookmark tree from the folder parts of the {@link CacheEntry} paths.
     * Each folder segment of a slash-delimited path (the last segment is skipped)
     * becomes a nested node whose page is the index of the first entry in it.
     * Leading levels that hold a single node are skipped.
     *
     * @param items the source cache entries with optional path hierarchies
     * @return the first level with more than one node, or {@code null} if there is none
     */
    public static List buildTree(List<CacheEntry> items) {
        if (items == null)
            return null;

        // Holds the current folder chain. Index 0 is the untitled root, and index k+1 is the node
        // for segment k of the last path.
        List stack = new ArrayList();
        Bookmark root = new Bookmark(null, 0);
        stack.add(root);

        for (int i = 0; i < items.size(); ++i) {
            CacheEntry entry = items.get(i);
            // An entry without a path adds no folders but still uses up its index, so page values
            // stay aligned with items.
            if (entry.path == null)
                continue;

            String[] segments = entry.path.split("/");

            // The last segment is the file name, so only folder segments create nodes. A path with
            // no slash adds nothing.
            for (int j = 0; j < segments.length - 1; ++j) {
                // At a depth already on the stack, the node is reused if its title matches.
                // Otherwise it and everything deeper are dropped before a new branch.
                if (j < stack.size() - 1) {
                    // Same folder as the previous entry at this depth
                    if (((Bookmark)stack.get(j + 1)).title.equals(segments[j]))
                        continue;
                    while (j < stack.size() - 1)
                        stack.remove(j + 1);
                }

                // Page is the index of the first entry in this folder. Example: paths a/x, a/y,
                // b/z give a with page 0 and b with page 2.
                Bookmark child = new Bookmark(segments[j], i);
                ((Bookmark)stack.get(stack.size() - 1)).addChild(child);
                stack.add(child);
            }
        }

        // From here on, stack holds one tree level. Single-node levels are descended, so a/b/x and
        // a/c/y return [b, c]. With no folders at all the result is null.
        do {
            stack = ((Bookmark)stack.get(0)).children;
        } while (stack != null && stack.size() == 1);

        return stack;
    }

    /**
     * Adds a child bookmark to this node. Creates the children list lazily
     * if it has not been allocated yet.
     *
     * @param child the child bookmark to add
     */
    public void addChild(Bookmark child) {
        if (children == null)
            children = new ArrayList();
        children.add(child);
    }
}
