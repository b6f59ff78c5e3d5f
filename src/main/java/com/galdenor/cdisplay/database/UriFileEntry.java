/*
 * Represents a network file or folder reached through an SMB URI as a browse entry. The entry is
 * backed either by a jcifs SmbFile or by an Smb2File, as chosen by sourceMode. In mode 0 the
 * choice is made lazily: the first query that needs the network asks Smb2File whether it handles
 * the URI and then fixes the mode to 2, or otherwise to 1. The listing methods also fall back from
 * Smb2File to jcifs when its listing fails. Size, modification time, child, share and media flags
 * are cached in fields where -1 means unknown, so repeated queries skip the network. Static
 * helpers open streams or random access for a URI from the global source setting, and pack a
 * folder's media files into an uncompressed zip.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import androidx.collection.LruCache;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.io.FileTypes;
import com.galdenor.cdisplay.io.Smb2File;
import com.galdenor.cdisplay.settings.Settings;

import core.AppHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbRandomAccessFile;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

import streams.ThrottledInputStream;

/**
 * BrowseEntry wrapping a raw URI.
 */
public class UriFileEntry extends BrowseEntry {
    /**
     * Keys are file offsets and sizeOf counts each value's byte length, so the limit passed to the
     * constructor is a byte budget rather than an entry count.
     */
    static class ReadCache extends LruCache<Long, byte[]> {
        ReadCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Long key, byte[] value) {
            return value.length;
        }
    }

    /**
     * Random access over a read-only jcifs file that remembers small fully read blocks by their
     * start offset, so repeated small reads at the same offset skip the network.
     */
    static class BufferedUriAccess implements NetBufferAccess {
        BufferedUriAccess(Uri uri) throws MalformedURLException {
            SmbFile file = UriFileEntry.toSmbFile(uri);
            this.smbRandomFile = new SmbRandomAccessFile(file, "r");
        }

        private SmbRandomAccessFile smbRandomFile;

        /**
         * A 25,600-byte budget holds fifty 512-byte blocks before the least recently used ones are
         * evicted.
         */
        private ReadCache cache = new ReadCache(25_600);
        private int position = 0;

        @Override
        public void close() {
            // Trimming to zero evicts every cached block before the reference is dropped; read and
            // seek are not usable after close because both fields are nulled.
            cache.trimToSize(0);
            cache = null;
            try {
                smbRandomFile.close();
            } catch (IOException ignore) {
            }
            smbRandomFile = null;
        }

        /**
         * A hit needs a cached block at the current pointer that is at least as long as the
         * request. For example, after a cached 512-byte read at offset 1024, a 100-byte read at
         * 1024 copies the first 100 bytes and moves the pointer to 1124.
         */
        @Override
        public int read(byte[] buffer, int offset, int length) {
            long actpos = smbRandomFile.getFilePointer();
            byte[] data = cache.get(actpos);
            if (data != null && data.length >= length) {
                System.arraycopy(data, 0, buffer, offset, length);
                // Moving the pointer keeps the file position the same as if the bytes had really
                // been read, so later reads and seeks stay in step.
                smbRandomFile.seek(actpos + length);
                return length;
            }

            int read = smbRandomFile.read(buffer, offset, length);
            // only cache blocks that were read in full
            if (length <= 512 && read == length) {
                // The block is copied out because the caller owns the buffer and may overwrite it;
                // reads longer than 512 bytes, such as 4096, are never cached.
                data = Arrays.copyOfRange(buffer, offset, offset + length);
                cache.put(actpos, data);
            }
            return read;
        }

        /**
         * whence 0 seeks to an absolute offset, 1 seeks relative to the current pointer and 2
         * seeks relative to the file length. Any other value leaves the pointer unchanged and
         * returns it. An SmbException yields -1.
         */
        @Override
        public long seek(long offset, int whence) {
            try {
                switch (whence) {
                    case 0:
                        smbRandomFile.seek(offset);
                        break;
                    case 1:
                        smbRandomFile.seek(smbRandomFile.getFilePointer() + offset);
                        break;
                    case 2:
                        smbRandomFile.seek(smbRandomFile.length() + offset);
                        break;
                }
                return smbRandomFile.getFilePointer();
            } catch (SmbException e) {
                return -1;
            }
        }
    }

    /**
     * Used for listed children, so the mode is fixed to jcifs. '#' is escaped as %23 so that
     * Uri.parse keeps it in the path instead of starting a fragment there.
     */
    private UriFileEntry(SmbFile smbFile) {
        jcifsFile = smbFile;
        sourceMode = 1;
        uri = Uri.parse(smbFile.getPath()
                .replace("#", "%23"));
    }

    /**
     * Same as the jcifs constructor, but fixes the mode to Smb2File and takes the path from that
     * file's URI.
     */
    private UriFileEntry(Smb2File smbFile) {
        smb2File = smbFile;
        sourceMode = 2;
        uri = Uri.parse(smbFile.uri.toString()
                .replace("#", "%23"));
    }

    @Override
    public boolean addFavorite() {
        AppHost.getFavorites().add(getUri());
        return true;
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    /**
     * Calling this in mode 0 settles the backend for all later calls on this entry.
     */
    @Override
    public Object getFile() {
        switch (sourceMode) {
            case 0:
                if (Smb2File.isSmbUri(uri)) {
                    sourceMode = 2;
                    return getSmb2File();
                }
                sourceMode = 1;
                return getJcifsFile();
            case 1:
                return getJcifsFile();
            case 2:
                return getSmb2File();
            default:
                return null;
        }
    }

    /**
     * folderType and shareType are set only by hasPlayableChildren (and folderType also by the
     * metadata constructor), so before that call the default branches apply. In jcifs mode, type 4
     * maps to the computer icon and type 8 to the shared folder icon. Mode 0 always gets the plain
     * folder icon.
     */
    @Override
    public int getIconResId(boolean matchFolder) {
        switch (sourceMode) {
            case 1:
                // jcifs resource type
                switch (folderType) {
                    case 4:
                        return R.drawable.ic_computer_black_24px;
                    case 8:
                        return R.drawable.ic_folder_shared_black_24px;
                    default:
                        return matchFolder ? R.drawable.ic_folder_black_24px : super.getIconResId(matchFolder);
                }
            case 2:
                // Smb2File share type
                switch (shareType) {
                    case 2:
                        return R.drawable.ic_folder_shared_black_24px;
                    case 3:
                        return R.drawable.ic_computer_black_24px;
                    default:
                        return matchFolder ? R.drawable.ic_folder_black_24px : super.getIconResId(matchFolder);
                }
            default:
                return R.drawable.ic_folder_black_24px;
        }
    }

    /**
     * -1 means not yet computed, 0 means no playable content and 1 means it has playable content.
     */
    private int cachedMediaState = -1;

    /**
     * In mode 0 a known size is returned without settling the mode, which keeps entries built with
     * metadata off the network. A jcifs failure returns 0 without caching, so the next call tries
     * again.
     */
    @Override
    public long getSize() {
        switch (sourceMode) {
            case 0:
                if (cachedSize != -1) {
                    return cachedSize;
                }
                if (Smb2File.isSmbUri(uri)) {
                    cachedSize = getSmb2File().getLength();
                    sourceMode = 2;
                    return cachedSize;
                }
                sourceMode = 1;
                break;
            case 1:
                break;
            case 2:
                if (cachedSize == -1) {
                    cachedSize = getSmb2File().getLength();
                }
                return cachedSize;
            default:
                return cachedSize != -1 ? cachedSize : 0;
        }
        try {
            if (cachedSize == -1) {
                cachedSize = getJcifsFile().length();
            }
            return cachedSize;
        } catch (SmbException e) {
            return 0;
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * Mirrors getSize: a cached time in mode 0 avoids resolving the backend, and a jcifs failure
     * returns 0 uncached.
     */
    @Override
    public long getLastModified() {
        switch (sourceMode) {
            case 0:
                if (cachedModified != -1L) {
                    return cachedModified;
                }
                if (Smb2File.isSmbUri(uri)) {
                    cachedModified = getSmb2File().getLastModified();
                    sourceMode = 2;
                    return cachedModified;
                }
                sourceMode = 1;
                break;
            case 1:
                break;
            case 2:
                if (cachedModified == -1) {
                    cachedModified = getSmb2File().getLastModified();
                }
                return cachedModified;
            default:
                return 0;
        }
        try {
            if (cachedModified == -1L) {
                cachedModified = getJcifsFile().lastModified();
            }
            return cachedModified;
        } catch (SmbException e) {
            return 0;
        }
    }

    /**
     * In modes 0 and 2 the Smb2File listing is tried first, and a return of 0 means success. If it
     * fails in mode 2, an IOException is thrown. In mode 0 the Smb2File is dropped and the mode
     * falls back to jcifs for good. Under jcifs, an SmbException is logged and null is returned,
     * while any other throwable becomes an IOException.
     */
    @Override
    public List<BrowseEntry> listChildren(Context context, boolean byName, boolean folderFirst, boolean folderOnly, boolean hidden, Object cancel) throws IOException {
        switch (sourceMode) {
            case 1:
                break;
            case 0:
            case 2:
                ArrayList<Smb2File> list = new ArrayList<>();
                if (getSmb2File().listFiles(list) == 0) {
                    sourceMode = 2;
                    return buildEntriesFromSmb(list, byName, folderFirst, folderOnly, hidden);
                }
                if (sourceMode == 2) {
                    throw new IOException();
                }
                smb2File = null;
                sourceMode = 1;
                break;
            default:
                return null;
        }
        SmbFile[] files;
        try {
            files = getJcifsFile().listFiles();
        } catch (SmbException e) {
            AppHost.logError(e.getLocalizedMessage());
            return null;
        } catch (Throwable e) {
            throw new IOException();
        }
        return buildEntries(files, byName, folderFirst, folderOnly, hidden);
    }

    /**
     * Same -1/0/1 scheme as cachedMediaState.
     */
    private int cachedHasChildren = -1;

    @Override
    public boolean hasPlayableChildren() {
        switch (sourceMode) {
            case 0:
                if (cachedHasChildren != -1) {
                    return cachedHasChildren != 0;
                }
                if (Smb2File.isSmbUri(uri)) {
                    // On the Smb2File path the child count is stored in shareType and a positive
                    // count counts as having children; the jcifs path instead uses isDirectory and
                    // records getType in folderType for getIconResId.
                    shareType = getSmb2File().getChildCount();
                    cachedHasChildren = shareType > 0 ? 1 : 0;
                    sourceMode = 2;
                    return cachedHasChildren != 0;
                }
                sourceMode = 1;
                break;
            case 1:
                break;
            case 2:
                if (cachedHasChildren == -1) {
                    shareType = getSmb2File().getChildCount();
                    cachedHasChildren = shareType > 0 ? 1 : 0;
                }
                return cachedHasChildren != 0;
            default:
                return false;
        }
        try {
            if (cachedHasChildren == -1) {
                cachedHasChildren = getJcifsFile().isDirectory() ? 1 : 0;
                folderType = getJcifsFile().getType();
            }
            return cachedHasChildren != 0;
        } catch (SmbException e) {
            return false;
        }
    }

    @Override
    public String getPath() {
        return uri.getPath();
    }

    /**
     * The cache is checked before the mode, so the answer is computed once per instance. A failure
     * caches false, and that answer stays until a new entry is built.
     */
    @Override
    public boolean hasPlayableContent(boolean recursive, boolean hidden) {
        if (cachedMediaState != -1) {
            return cachedMediaState == 1;
        }
        switch (sourceMode) {
            case 1:
                break;
            case 0:
            case 2:
                ArrayList<Smb2File> list = new ArrayList<>();
                if (getSmb2File().listFiles(list) == 0) {
                    sourceMode = 2;
                    cachedMediaState = isMediaFolderSmb(list, recursive, hidden) ? 1 : 0;
                    return cachedMediaState == 1;
                }
                // An Smb2File listing failure in fixed mode 2 has no fallback and is cached as no
                // content.
                if (sourceMode == 2) {
                    cachedMediaState = 0;
                    return false;
                }

                smb2File = null;
                sourceMode = 1;
                break;
            default:
                cachedMediaState = 0;
                return false;
        }

        try {
            cachedMediaState = isMediaFolder(getJcifsFile()
                    .listFiles(), recursive, hidden) ? 1 : 0;
            return cachedMediaState == 1;
        } catch (Throwable e) {
            cachedMediaState = 0;
            return false;
        }
    }

    /**
     * cachedShared uses the same -1/0/1 scheme; under jcifs it is filled from isHidden, and an
     * SmbException reports the entry as shared without caching.
     */
    private int cachedShared = -1;
    private int shareType = -1;
    private SmbFile jcifsFile = null;
    private Smb2File smb2File = null;

    @Override
    public boolean isShared() {
        switch (sourceMode) {
            case 0:
                if (cachedShared != -1)
                    return cachedShared != 0;
                if (Smb2File.isSmbUri(uri)) {
                    cachedShared = getSmb2File().isShare() ? 1 : 0;
                    sourceMode = 2;
                    return cachedShared != 0;
                }
                sourceMode = 1;
                break;
            case 1:
                break;
            case 2:
                if (cachedShared == -1) {
                    cachedShared = getSmb2File().isShare() ? 1 : 0;
                }
                return cachedShared != 0;
            default:
                return false;
        }
        try {
            if (cachedShared == -1) {
                cachedShared = getJcifsFile().isHidden() ? 1 : 0;
            }
            return cachedShared != 0;
        } catch (SmbException e) {
            return true;
        }
    }

    /**
     * Drops at most one trailing slash; a null last segment is returned as null.
     */
    @Override
    public String getTrimmedName() {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null && lastPathSegment.endsWith("/"))
            return lastPathSegment.substring(0, lastPathSegment.length() - 1);
        return lastPathSegment;
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public int getKind() {
        return 2;
    }

    /**
     * Reports only media file names that don't start with '.', each with length -1 and zero method
     * and crc. Listing failures end the walk silently, and in mode 0 an Smb2File failure falls
     * back to jcifs as in listChildren.
     */
    @Override
    public void forEachName(NameSink sink) {
        switch (sourceMode) {
            case 1:
                break;
            case 0:
            case 2:
                ArrayList<Smb2File> list = new ArrayList<>();
                if (getSmb2File().listFiles(list) == 0) {
                    sourceMode = 2;
                    collectSmbNames(list, sink);
                    return;
                }
                if (sourceMode == 2) {
                    return;
                }

                smb2File = null;
                sourceMode = 1;
                break;
            default:
                return;
        }
        try {
            collectNames(getJcifsFile()
                    .listFiles(), sink);
        } catch (Throwable e) {
        }
    }

    /**
     * The child URI is built by appending name to this folder's path. Unless cpu is true, the
     * stream is wrapped in a ThrottledInputStream with a 0xFC00 (64512) argument.
     */
    @Override
    public InputStream openEntry(String name, long crc, boolean cpu) {
        InputStream stream = openStream(uri.buildUpon()
                .appendPath(name)
                .build());
        return stream != null && !cpu ? new ThrottledInputStream(stream, 0xFC00) : stream;
    }

    /**
     * Picks the backend from the global setting rather than from any entry's sourceMode; any
     * failure, including a malformed URL, returns null.
     */
    static InputStream openStream(Uri uri) {
        try {
            int source = Settings.getSourceMode(AppHost.getContext());
            switch (source) {
                case 0:
                    if (Smb2File.isSmbUri(uri))
                        return new Smb2File(uri, false);
                    return toSmbFile(uri).getInputStream();
                case 1:
                    return toSmbFile(uri).getInputStream();
                case 2:
                    return new Smb2File(uri, false);
                default:
                    return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    // 0: chosen from the URI on first access, 1: jcifs, 2: Smb2File
    private int sourceMode;

    /**
     * Built lazily; a malformed URL is logged and null is returned, and the conversion is retried
     * on the next call.
     */
    private SmbFile getJcifsFile() {
        if (jcifsFile == null) {
            try {
                jcifsFile = toSmbFile(uri);
            } catch (MalformedURLException e) {
                AppHost.logError(e.getLocalizedMessage());
            }
        }
        return jcifsFile;
    }

    /**
     * Built lazily and kept, so every query in mode 2 shares one Smb2File instance.
     */
    private Smb2File getSmb2File() {
        if (smb2File == null) {
            smb2File = new Smb2File(uri, false);
        }
        return smb2File;
    }

    private int folderType = -1;

    private long cachedModified = -1L;
    private long cachedSize = -1L;
    private final Uri uri;
    /**
     * Field initializers run before constructor bodies, so this setting, read once per instance,
     * is available when the constructors copy it into sourceMode.
     */
    private final int defaultSource = Settings.getSourceMode(AppHost.getContext());

    /**
     * Pre-fills the caches so size and time need no network trip, and marks the entry as having no
     * children and not shared; folderType 1 falls to the default icon branch.
     */
    UriFileEntry(Uri uri, long modified, long size) {
        this.uri = uri;
        sourceMode = defaultSource;

        this.cachedModified = modified;
        this.cachedSize = size;

        this.cachedHasChildren = 0;
        this.cachedShared = 0;
        this.folderType = 1;
    }

    public UriFileEntry(Uri uri) {
        this.uri = uri;
        sourceMode = defaultSource;
    }

    static public SmbFile toSmbFile(Uri uri) throws MalformedURLException {
        final StringBuilder path = new StringBuilder();
        path.append("smb://");
        String authority = uri.getEncodedAuthority();
        if (authority != null)
            path.append(authority);
        path.append(uri.getPath());
        return new SmbFile(path.toString());
    }

    /**
     * With folderOnly, only directories are kept, and a file whose check throws is skipped.
     * Otherwise each file goes through FileFilter. Kept entries have their time and size fetched
     * once here so later calls return the cached values.
     */
    private static List<BrowseEntry> buildEntries(SmbFile archiveFiles[], boolean byName, boolean folderFirst, boolean folderOnly, boolean hidden) {
        List<BrowseEntry> entries = new ArrayList<>();
        if (archiveFiles != null) {
            if (folderOnly) {
                for (int i = 0; i < archiveFiles.length; i++) {
                    SmbFile file = archiveFiles[i];
                    try {
                        if (file.isDirectory()) {
                            BrowseEntry entry = new UriFileEntry(archiveFiles[i]);
                            entry.getLastModified();
                            entry.getSize();
                            entries.add(entry);
                        }
                    } catch (Throwable e) {
                    }
                }
            } else
                for (int i = 0; i < archiveFiles.length; i++) {
                    BrowseEntry entry = new UriFileEntry(archiveFiles[i]);
                    if (FileFilter.accept(entry, byName, folderFirst, hidden)) {
                        entry.getLastModified();
                        entry.getSize();
                        entries.add(entry);
                    }
                }
        }
        return entries;
    }

    /**
     * Unlike buildEntries, entries accepted outside folderOnly are not prefetched here; their time
     * and size load on first request.
     */
    private static List<BrowseEntry> buildEntriesFromSmb(List<Smb2File> archiveFiles, boolean byName, boolean folderFirst, boolean folderOnly, boolean hidden) {
        List<BrowseEntry> entries = new ArrayList<>();
        if (archiveFiles != null) {
            if (folderOnly) {
                for (int i = 0; i < archiveFiles.size(); i++) {
                    Smb2File file = archiveFiles.get(i);
                    try {
                        if (file.isDirectory()) {
                            BrowseEntry entry = new UriFileEntry(file);
                            entry.getLastModified();
                            entry.getSize();
                            entries.add(entry);
                        }
                    } catch (Throwable e) {
                    }
                }
            } else
                for (int i = 0; i < archiveFiles.size(); i++) {
                    BrowseEntry entry = new UriFileEntry(archiveFiles.get(i));
                    if (FileFilter.accept(entry, byName, folderFirst, hidden)) {
                        entries.add(entry);
                    }
                }
        }
        return entries;
    }

    /**
     * Random-access counterpart of openStream. Smb2File serves directly as the access, while jcifs
     * is wrapped in BufferedUriAccess. Any failure returns null.
     */
    static NetBufferAccess openAccess(Uri uri) {
        try {
            int source = Settings.getSourceMode(AppHost.getContext());
            switch (source) {
                case 0:
                    if (Smb2File.isSmbUri(uri))
                        return new Smb2File(uri, false);
                    return new BufferedUriAccess(uri);
                case 1:
                    return new BufferedUriAccess(uri);
                case 2:
                    return new Smb2File(uri, false);
                default:
                    return null;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * An exception stops the walk, but names already handed to the sink stay there.
     */
    private void collectNames(SmbFile smbFiles[], NameSink sink) {
        try {
            for (SmbFile file : smbFiles) {
                String name = file.getName();
                if (name == null || name.startsWith("."))
                    continue;
                if (FileTypes.isMediaFile(name))
                    sink.add(name, -1, 0, 0);
            }
        } catch (Throwable e) {
        }
    }

    private void collectSmbNames(List<Smb2File> smbFiles, NameSink sink) {
        for (Smb2File file : smbFiles) {
            String name = file.uri.getLastPathSegment();
            if (name == null || name.startsWith("."))
                continue;
            if (FileTypes.isMediaFile(name))
                sink.add(name, -1, 0, 0);
        }
    }

    /**
     * A folder counts as media only if it has no subdirectory or known folder name and more than
     * one playable name; dotfiles are skipped first. For example, two playable names plus one
     * other give true, while a single playable name gives false. After ten non-playable names with
     * no playable one, the scan stops early with false.
     */
    private boolean isMediaFolder(SmbFile smbFiles[], boolean recursive, boolean hidden) {
        try {
            int media = 0;
            int other = 0;
            for (SmbFile file : smbFiles) {
                String name = file.getName();
                if (name == null || name.startsWith("."))
                    continue;
                name = FileTypes.normalizeName(name);
                if (file.isDirectory() || FileTypes.isKnownFolder(name, recursive, hidden))
                    return false;
                if (FileTypes.isPlayableName(name)) {
                    media++;
                } else {
                    other++;
                }
                if (media == 0 && other == 10)
                    return false;
            }
            return media > 1;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same rule as isMediaFolder for Smb2File listings, but without catching exceptions.
     */
    private boolean isMediaFolderSmb(List<Smb2File> smbFiles, boolean recursive, boolean hidden) {
        int media = 0;
        int other = 0;
        for (Smb2File file : smbFiles) {
            String name = file.uri.getLastPathSegment();
            if (name == null || name.startsWith("."))
                continue;
            name = FileTypes.normalizeName(name);
            if (file.isDirectory() || FileTypes.isKnownFolder(name, recursive, hidden))
                return false;
            if (FileTypes.isPlayableName(name)) {
                media++;
            } else {
                other++;
            }
            if (media == 0 && other == 10)
                return false;
        }
        return media > 1;
    }

    /**
     * Collects the source folder's media names, then stores each one uncompressed under the same
     * name in a zip at the destination's local path, reporting progress after each. It returns
     * false when there are no names or a ZipException occurs; entries already written stay in the
     * zip.
     */
    public static boolean writeZip(Uri source, Uri destination, FileTypes.ProgressListener progressListener) {
        UriFileEntry entry = new UriFileEntry(source);
        List<String> names = new ArrayList<>();
        entry.forEachName((s, n, m, a) -> addName(names, s, n, m, a));
        if (names.size() > 0) {
            progressListener.onTotal(names.size());
            ZipFile writer = new ZipFile(destination.getPath());
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(name);
                parameters.setCompressionMethod(CompressionMethod.STORE);
                // cpu is false here, so each stream is read through the throttled wrapper from
                // openEntry.
                InputStream stream = entry.openEntry(name, -1, false);
                try {
                    writer.addStream(stream, parameters);
                } catch (ZipException e) {
                    return false;
                } finally {
                    try {
                        if (stream != null)
                            stream.close();
                    } catch (IOException ignore) {
                    }
                }
                // Progress is one-based, so the last call reports total of total.
                progressListener.onProgress(i + 1, names.size());
            }
            return true;
        } else
            return false;
    }

    /**
     * Adapts the NameSink callback to a plain list, keeping only the name and ignoring length,
     * method and crc.
     */
    private static void addName(List list, String name, int length, int method, int crc) {
        list.add(name);
    }
}
