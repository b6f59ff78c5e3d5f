/*
 * Represents a file or folder in a MegaClient account, addressed by a Uri path, with all metadata
 * fixed at construction. Listing runs the node lookups inside the client's runCallback and blocks
 * the calling thread until that callback signals it has finished. It then returns the collected
 * children as new instances. Folders reached through an incoming share carry the share's node
 * handle as the Uri query, and resolveNode walks down from that handle by name instead of looking
 * up the absolute path.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import app.core.RemoteTaskRunner;
import app.core.ReaderApplication;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;

import java.util.ArrayList;
import java.util.List;

import nz.pribenia.sdk.MegaNode;

public class MegaDocumentFile extends StorageProvider {
    private final Uri uri;
    private final boolean isFolderNode;
    private final long size;
    private final long lastModified;
    private final boolean inShareRoot;

    MegaDocumentFile(Uri uri, boolean isFolderNode, boolean inShareRoot, long size, long lastModified) {
        this.uri = uri;
        this.isFolderNode = isFolderNode;
        this.size = size;
        this.lastModified = lastModified;
        this.inShareRoot = inShareRoot;
    }

    private void addChildNodes(boolean allowImages, boolean allowDocuments, boolean allowFolders, List list, MegaClient client, MegaNode node) {
        if (node != null) {
            ArrayList children = client.getChildren(node);
            addNodes(allowImages, allowDocuments, allowFolders, list, children, false);
        }
    }

    /**
     * Folders are always added, with a trailing empty segment so the Uri ends in a slash. Files
     * are added only when allowFolders is false and isDocumentPath accepts the name, and they keep
     * their size and modification time. The flags reach isDocumentPath in the order listChildren
     * received them, bAllowDocuments then bAllowImages.
     */
    private void addNodes(boolean allowImages, boolean allowDocuments, boolean allowFolders, List list, ArrayList children, boolean inShares) {
        if (children != null) {
            for (Object child : children) {
                MegaNode node = (MegaNode) child;
                if (node.isFolder()) {
                    Uri.Builder uriBuilder = uri.buildUpon().appendPath(node.getName()).appendPath("");
                    if (inShares)
                        uriBuilder.query(Long.toString(node.getHandle()));
                    list.add(new MegaDocumentFile(uriBuilder.build(), true, inShares, 0, 0));
                } else if (!allowFolders && UiUtils.isDocumentPath(node.getName(), allowImages, allowDocuments)) {
                    Uri.Builder uriBuilder = uri.buildUpon().appendPath(node.getName());
                    list.add(new MegaDocumentFile(uriBuilder.build(), false, false, node.getSize(), node.getModificationTime()));
                }
            }
        }
    }

    /**
     * Without a query the whole path is looked up. With one, the walk starts at the handle node
     * and descends by segments from index 1, skipping the share's own name; for /Shared/a/b?42 it
     * goes node 42, then child a, then b. A missing name or an empty path gives null, and a
     * non-numeric query throws NumberFormatException.
     */
    public static MegaNode resolveNode(MegaClient client, Uri uri) {
        MegaNode childNode = null;
        List<String> paths = uri.getPathSegments();
        if (paths != null && paths.size() > 0) {
            String query = uri.getQuery();
            if (query == null) {
                childNode = client.getNodeByPath(uri.getPath());
            }
            else {
                MegaNode parentNode = client.getNodeByHandle(Long.parseLong(query));
                int i = 1;
                childNode = parentNode;
                while (i < paths.size() && childNode != null) {
                    parentNode = childNode;
                    childNode = client.getChildNode(parentNode, paths.get(i));
                    ++i;
                }
            }
        }
        return childNode;
    }

    @Override
    public boolean isAvailable(boolean block, boolean inAppOnly) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Object getHandle() {
        return null;
    }

    @Override
    public int getIconId(boolean mainList) {
        if (mainList) {
            if (inShareRoot)
                return R.drawable.view_sxfc;
            else
                return R.drawable.sxfc;
        } else
            return super.getIconId(mainList);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public boolean isFolder() {
        return isFolderNode;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public long getSize2() {
        return size;
    }

    @Override
    public String getExtension() {
        return uri.getLastPathSegment();
    }

    @Override
    public String getPath2() {
        return uri.getPath();
    }

    @Override
    public List listChildren(Context context, boolean bAllowDocuments, boolean bAllowImages, boolean no_sort_on_size, boolean bApply, Object clientParam) {
        final List list = new ArrayList();
        // With no client for the Uri an empty list is returned; clientParam is not used.
        final MegaClient client = MegaClient.getClient(uri);
        if (client != null) {
            final MegaDocumentFile self = this;
            final boolean[] done = new boolean[1];
            // This thread waits on list until done[0] is set under the same lock; the while loop
            // keeps it waiting through any wakeup that comes before the flag is set.
            client.runCallback(() -> {
                List<String> paths = self.uri.getPathSegments();
                // At the account root the listing is the root node's children followed by the
                // incoming shares.
                if (paths == null || paths.size() == 0) {
                    MegaNode node = client.getRootNode();
                    self.addChildNodes(bAllowDocuments, bAllowImages, no_sort_on_size, list, client, node);
                    ArrayList inShares = client.getInShares();
                    self.addNodes(bAllowDocuments, bAllowImages, no_sort_on_size, list, inShares, true);
                } else {
                    MegaNode node = resolveNode(client, self.uri);
                    self.addChildNodes(bAllowDocuments, bAllowImages, no_sort_on_size, list, client, node);
                }
                synchronized (list) {
                    done[0] = true;
                    list.notify();
                }
            });
            synchronized (list) {
                try {
                    while (!done[0])
                        list.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the list is returned as collected so far.
                    e.printStackTrace();
                }
            }

        }
        return list;
    }

    @Override
    public boolean delete() {
        RemoteTaskRunner loader = ReaderApplication.getFileHelper();
        // Only queues the document's delete with the loader, and always reports success.
        loader.deleteFromMega(this.uri);
        return true;
    }

    @Override
    public String getTitle() {
        return getExtension();
    }

    @Override
    public Uri getUri2() {
        return uri;
    }

    @Override
    public long getModified() {
        return lastModified;
    }

}
