/*
 * Holds per-entry data and keeps the widths and heights of a list of entries in a binary cache
 * file keyed by a long. saveEntries writes the file, and saveIfInvalid reads it back only when
 * some entry lacks a size. The file holds the tag 2, the entry count, then each entry's fileId,
 * width and height in list order. A read therefore needs the same list in the same order.
 */
package app.pdf;

import android.content.Context;

import com.galdenor.cdisplay.image.UiUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CacheEntry {
    public long fileId;
    public String path;
    public int width;
    public int height;
    public int pageIndex;
    public int documentIndex;

    public CacheEntry() {
        this.fileId = 0;
        this.path = null;
        this.width = 0;
        this.height = 0;
        this.pageIndex = -1;
        this.documentIndex = -1;
    }

    private static boolean readEntries(DataInputStream in, List entries) {
        try {
            int tag = in.readInt();
            // Any tag other than the 2 written by writeEntries rejects the file.
            if (tag != 2)
                return false;

            int count = in.readInt();
            // Records are matched to entries by position alone, so the counts must agree.
            if (count != entries.size())
                return false;

            for (int i = 0; i < count; ++i) {
                CacheEntry entry = (CacheEntry)(entries.get(i));
                // Stops at the first failing record, and entries before it keep the sizes already
                // read.
                if (!entry.readEntry(in)) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeEntry(DataOutputStream out) throws IOException {
        out.writeLong(this.fileId);
        out.writeInt(this.width);
        out.writeInt(this.height);
    }

    private boolean readEntry(DataInputStream in) throws IOException {
        long id = in.readLong();
        // A differing id means the list no longer matches the file.
        if (id != this.fileId)
            return false;

        this.width = in.readInt();
        this.height = in.readInt();

        // A zero or negative side fails the read, though the values are already stored in this
        // entry.
        return (this.width > 0 && this.height > 0);
    }

    public static boolean saveEntries(Context context, long meta,List entries) {
        File file = metaFile(context, meta);
        return writeFile(file, entries);
    }

    private static File metaFile(Context context, long meta) {
        // For example, meta 42 maps to metas/meta-42.bin inside the cache directory, and the
        // folder is created on first use.
        File directory = new File(context.getCacheDir().getPath() + "/metas");
        if (!directory.exists()) {
            directory.mkdir();
        }

        String name = "meta-" + Long.toString(meta) + ".bin";
        return new File(directory, name);
    }

    private static boolean writeEntries(DataOutputStream out,List entries) {
        try {
            out.writeInt(2);

            int count = entries.size();
            out.writeInt(count);

            for (int i = 0; i < count; ++i) {
                CacheEntry entry = (CacheEntry)(entries.get(i));
                entry.writeEntry(out);
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveIfInvalid(Context context, long meta, List entries) {
        for (int i = 0; i < entries.size(); ++i) {
            CacheEntry entry = (CacheEntry)entries.get(i);
            // One entry with a zero side loads every size from the file, and the read result is
            // returned. With all sizes set, the result is true.
            if (entry.height == 0 || entry.width == 0) {
                File file = metaFile(context, meta);
                return CacheEntry.readFile(file, entries);
            }
        }
        return true;
    }

    private static boolean writeFile(File file, List entries) {
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                DataOutputStream dos = new DataOutputStream(fos);
                return writeEntries(dos, entries);
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean readFile(File file, List entries) {
        if (!file.exists())
            return false;

        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                DataInputStream dis = new DataInputStream(fis);
                return CacheEntry.readEntries(dis, entries);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public int getArea() {
        return this.width * this.height;
    }

    public boolean hasValidSize() {
        return UiUtils.isNearlySquare(this.width, this.height);
    }

    /**
     * Compares the text before the last slash. Paths whose last slash sits at different positions
     * never match. Two paths that both lack a slash, or both have it only at the start, always
     * match. Example: a/b/1.png and a/c/2.png both have it at 3, but a/b differs from a/c, so the
     * result is false. Two null paths match, and one null does not.
     */
    public boolean isSameDirectory(CacheEntry other) {
        if (this.path != null && other.path != null) {
            int thisSep = this.path.lastIndexOf('/');
            int otherSep = other.path.lastIndexOf('/');
            if (thisSep != otherSep)
                return false;
            if (thisSep > 0)
                return this.path.substring(0, thisSep).equals(other.path.substring(0, otherSep));
            return true;
        } else
            return (this.path == null && other.path == null);
    }
}
