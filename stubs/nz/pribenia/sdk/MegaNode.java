/*
 * Stand-in for the MEGA SDK's MegaNode, written for this project (the SDK needs its native library and the
 * MEGA service, neither of which can be had): a file or folder of the account folder (see MegaApiJava).
 */
package nz.pribenia.sdk;

import java.io.File;
import java.util.Locale;

public class MegaNode {
    final File file;
    private final long handle;

    MegaNode(File file, long handle) {
        this.file = file;
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    /** 0 for a folder. */
    public long getSize() {
        return file.isDirectory() ? 0 : file.length();
    }

    /** In seconds since the epoch, as the SDK gives it. */
    public long getModificationTime() {
        return file.lastModified() / 1000;
    }

    /** Images and zip archives (cbz) have one: see MegaApiJava.getThumbnail. */
    public boolean hasThumbnail() {
        String name = getName().toLowerCase(Locale.ROOT);
        return !isFolder() && (isImageName(name) || name.endsWith(".cbz") || name.endsWith(".zip"));
    }

    static boolean isImageName(String name) {
        name = name.toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")
                || name.endsWith(".webp") || name.endsWith(".bmp");
    }
}
