package com.galdenor.cdisplay.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import app.core.ReaderApplication;
import com.galdenor.cdisplay.settings.AppSettings;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import app.filename.FileNameParser;

public class ComicDatabase extends SQLiteOpenHelper {

    /**
     * Lists what ComicDatabase.listReading returns for the enclosing database; all listChildren
     * arguments are ignored.
     */
    public class ReadingListSource extends UriListSource {
        ReadingListSource(Uri uri) {
            super(uri);
        }

        @Override
        public List listChildren(Context context, boolean includeArchive, boolean includePdf,
                boolean flattened, boolean skipreading, Object handle) {
            return ComicDatabase.listReading(ComicDatabase.this);
        }
    }

    /**
     * Lists what ComicDatabase.listRead returns for the enclosing database; all listChildren
     * arguments are ignored.
     */
    public class CollectionQuery extends UriListSource {
        CollectionQuery(Uri uri) {
            super(uri);
        }

        @Override
        public List listChildren(Context context, boolean includeArchive, boolean includePdf,
                boolean flattened, boolean skipreading, Object handle) {
            return ComicDatabase.listRead(ComicDatabase.this);
        }
    }

    /**
     * Lists what ComicDatabase.listUnread returns for the enclosing database; all listChildren
     * arguments are ignored.
     */
    public class ItemQuery extends UriListSource {
        ItemQuery(Uri uri) {
            super(uri);
        }

        @Override
        public List listChildren(Context context, boolean includeArchive, boolean includePdf,
                boolean flattened, boolean skipreading, Object handle) {
            return ComicDatabase.listUnread(ComicDatabase.this);
        }
    }

    /**
     * Lists what ComicDatabase.listDownloads returns for the enclosing database; all listChildren
     * arguments are ignored.
     */
    public class DownloadListSource extends UriListSource {
        DownloadListSource(Uri uri) {
            super(uri);
        }

        @Override
        public List listChildren(Context context, boolean includeArchive, boolean includePdf,
                boolean flattened, boolean skipreading, Object handle) {
            return ComicDatabase.listDownloads(ComicDatabase.this);
        }
    }

    /**
     * Lists the entries behind an "app" URI, or any URI SourceRouter can open, and sorts them when
     * sort is set. Returns null when the URI cannot be resolved; otherwise returns a list that may
     * be empty. mode picks the final sort key: 0 and 1 use title, 2 and 3 modification time, 4 and
     * 5 size, 6 and 7 length or time. Any other value sorts by the shared keys only. global
     * reduces modes 0 and 1 to an extension comparison.
     */
    public List loadItems(Uri uri, boolean sort, int mode, boolean global, boolean flattened,
            boolean skiptts, boolean skipreading, boolean fulllist, boolean ignoreArticle,
            boolean allowEmpty, Object waitHandle) throws IOException {
        // The archive, folder and PDF settings are read once per call and apply to the whole
        // listing.
        ReaderApplication app = ReaderApplication.getInstance();
        boolean includeArchive = AppSettings.isArchivesAreComics(app);
        boolean includeFolder = AppSettings.isFoldersAreComics(app);
        boolean includePdf = AppSettings.isPdfEnabled(app);
        List<Comic> ret = new ArrayList();
        boolean hasFolderPrefix = false;
        String scheme = uri.getScheme();
        UriHelper.OpenResult or = new UriHelper.OpenResult();
        if ("app".equals(scheme)) {
            // An "app" URI must carry a host; a null host makes the string switch throw
            // NullPointerException. An unrecognised host returns null, not an empty list.
            switch (uri.getHost()) {
            case "download":
                or.source = new DownloadListSource(uri);
                break;
            case "series":
            case "folder":
                or.source = new FolderEntry(uri);
                // True only for a series or folder URI with no last path segment, the root of that
                // listing.
                hasFolderPrefix = uri.getLastPathSegment() == null;
                break;
            case "query":
                or.source = new SearchQuery(uri);
                break;
            case "unread":
                or.source = new ItemQuery(uri);
                break;
            case "read":
                or.source = new CollectionQuery(uri);
                break;
            case "reading":
                or.source = new ReadingListSource(uri);
                break;
            case "favorites":
                or.source = new FavoritesQuery(uri);
                break;
            default:
                return null;
            }
        } else if (!SourceRouter.openSource(this, uri, or, waitHandle, false)) {
            return null;
        }

        // or.source may still be null after SourceRouter succeeds; the result is then an empty
        // list rather than null.
        if (or.source != null) {
            List comics = or.source.listChildren(app, includeArchive, includePdf, flattened,
                    skipreading, or.handle);
            // A null child list from the source also gives an empty list.
            if (comics != null) {
                syncComics(comics, ret, includeArchive, includeFolder, includePdf, skiptts,
                        fulllist);
                // The location rank applies only to a root series or folder listing, and only when
                // suggestions are turned on.
                boolean rootFolder = hasFolderPrefix && AppSettings.isMakeSuggestions(app);
                // sort rank per location type, used only for root folder listings
                final int[] LOC_TYPE_RANK = {1, 0, 1};
                // Without sort, ret keeps the order syncComics produced, and mode, global and
                // ignoreArticle have no effect.
                if (sort) {
                    // The placeholder is added only when sorting, when allowEmpty is set, when not
                    // flattened and when there are at least two entries. A list of zero or one
                    // never gets it.
                    if (allowEmpty && !flattened && ret.size() > 1) {
                        // placeholder entry; dropped again below if it sorts to the front
                        Comic empty = new Comic();
                        empty.source = EmptyStorageProvider.INSTANCE;
                        ret.add(empty);
                    }
                    // nr is null when ignoreArticle is false and is passed to compareSortKeys as
                    // is.
                    final Pattern nr = ignoreArticle ? FileNameParser.articlePattern()
                            : null;
                    // All modes share the same leading order. Directories come first. Then remote
                    // entries come before local ones, since Boolean.compare(b, a) puts true first.
                    // Then entries with a folder source, then the location rank. Only the last key
                    // differs per mode. Collections.sort is stable, so entries equal on every key
                    // keep the order syncComics gave them.
                    switch (mode) {
                    case 0: {
                        if (global) {
                            // In a global listing, both directories and files are compared only by
                            // source extension; title and numbering are not used.
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareNullable(a.source.getExtension(),
                                                b.source.getExtension());
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0 && rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = compareNullable(a.source.getExtension(),
                                                b.source.getExtension());
                                }
                                return r;
                            });
                        } else {
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareSortKeys(a.source.getExtension(),
                                                b.source.getExtension(), nr);
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0 && rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0) {
                                        r = compareSortKeys(a.title, b.title, nr);
                                        if (r == 0) {
                                            // Entries that isSameAs each other compare volume,
                                            // then numStart, then numVersion, then year. Other
                                            // entries compare year first, then volume, numStart
                                            // and numVersion. Subtitle is the last key in both
                                            // cases.
                                            if (a.isSameAs(b)) {
                                                r = compareInts(a.volume, b.volume);
                                                if (r == 0) {
                                                    r = compareInts(a.numStart, b.numStart);
                                                    if (r == 0) {
                                                        r = compareInts(a.numVersion, b.numVersion);
                                                        if (r == 0) {
                                                            r = compareInts(a.year, b.year);
                                                            if (r == 0)
                                                                r = compareNullable(a.subtitle,
                                                                        b.subtitle);
                                                        }
                                                    }
                                                }
                                            } else {
                                                r = compareInts(a.year, b.year);
                                                if (r == 0) {
                                                    r = compareInts(a.volume, b.volume);
                                                    if (r == 0) {
                                                        r = compareInts(a.numStart, b.numStart);
                                                        if (r == 0) {
                                                            r = compareInts(a.numVersion,
                                                                    b.numVersion);
                                                            if (r == 0)
                                                                r = compareNullable(a.subtitle,
                                                                        b.subtitle);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                return r;
                            });
                        }
                    }
                    break;
                    // Mode 1 is the descending form of mode 0, but only the last key is negated.
                    // Directories still lead and still compare ascending. Remote and folder-source
                    // entries still come first, and the location rank keeps its ascending order.
                    case 1:
                        if (global) {
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareNullable(a.source.getExtension(),
                                                b.source.getExtension());
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0) {
                                        if (rootFolder && a.locType >= 0 && a.locType <= 2
                                                && b.locType >= 0 && b.locType <= 2)
                                            r = compareInts(LOC_TYPE_RANK[a.locType],
                                                    LOC_TYPE_RANK[b.locType]);
                                        // A non-zero rank result is kept as is; only a tie falls
                                        // through to the negated extension comparison.
                                        r = r == 0 ? -compareNullable(a.source.getExtension(),
                                                b.source.getExtension()) : r;
                                    }
                                }
                                return r;
                            });
                        } else {
                            Collections.sort(ret, (a, b) -> {
                                if (a.isDirectory()) {
                                    if (b.isDirectory())
                                        return compareSortKeys(a.source.getExtension(),
                                                b.source.getExtension(), nr);
                                    return -1;
                                }
                                if (b.isDirectory())
                                    return 1;
                                int r = Boolean.compare(b.isRemote(), a.isRemote());
                                if (r == 0) {
                                    r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                    if (r == 0) {
                                        if (rootFolder && a.locType >= 0 && a.locType <= 2
                                                && b.locType >= 0 && b.locType <= 2)
                                            r = compareInts(LOC_TYPE_RANK[a.locType],
                                                    LOC_TYPE_RANK[b.locType]);
                                        if (r == 0) {
                                            r = -compareSortKeys(a.title, b.title, nr);
                                            if (r == 0) {
                                                if (a.isSameAs(b)) {
                                                    r = -compareInts(a.volume, b.volume);
                                                    if (r == 0) {
                                                        r = -compareInts(a.numStart, b.numStart);
                                                        if (r == 0) {
                                                            r = -compareInts(a.numVersion,
                                                                    b.numVersion);
                                                            if (r == 0) {
                                                                r = -compareInts(a.year, b.year);
                                                                if (r == 0)
                                                                    r = -compareNullable(a.subtitle,
                                                                            b.subtitle);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    r = -compareInts(a.year, b.year);
                                                    if (r == 0) {
                                                        r = -compareInts(a.volume, b.volume);
                                                        if (r == 0) {
                                                            r = -compareInts(a.numStart, b.numStart);
                                                            if (r == 0) {
                                                                r = -compareInts(a.numVersion,
                                                                        b.numVersion);
                                                                if (r == 0)
                                                                    r = -compareNullable(a.subtitle,
                                                                            b.subtitle);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                return r;
                            });
                        }
                        break;
                    // Modes 2 and 3 order by source modification time, ascending and descending;
                    // directories are ordered by that time too.
                    case 2:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getModified();
                            long m1 = b.source.getModified();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m0, m1);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = Long.compare(m0, m1);
                                }
                            }
                            return r;
                        });
                        break;
                    case 3:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getModified();
                            long m1 = b.source.getModified();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m1, m0);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    r = r == 0 ? Long.compare(m1, m0) : r;
                                }
                            }
                            return r;
                        });
                        break;
                    // Modes 4 and 5 order files by getSize2, ascending and descending, but
                    // directories are still ordered by extension ascending in both modes.
                    case 4:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getSize2();
                            long m1 = b.source.getSize2();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return compareNullable(a.source.getExtension(),
                                            b.source.getExtension());
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = Long.compare(m0, m1);
                                }
                            }
                            return r;
                        });
                        break;
                    case 5:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = a.source.getSize2();
                            long m1 = b.source.getSize2();
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return compareNullable(a.source.getExtension(),
                                            b.source.getExtension());
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    r = r == 0 ? Long.compare(m1, m0) : r;
                                }
                            }
                            return r;
                        });
                        break;
                    // Modes 6 and 7 use the larger of length and the source modification time,
                    // ascending and descending, for directories as well as files.
                    case 6:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = Math.max(a.length, a.source.getModified());
                            long m1 = Math.max(b.length, b.source.getModified());
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m0, m1);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    if (r == 0)
                                        r = Long.compare(m0, m1);
                                }
                            }
                            return r;
                        });
                        break;
                    case 7:
                        Collections.sort(ret, (a, b) -> {
                            long m0 = Math.max(a.length, a.source.getModified());
                            long m1 = Math.max(b.length, b.source.getModified());
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return Long.compare(m1, m0);
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0) {
                                    if (rootFolder && a.locType >= 0 && a.locType <= 2
                                            && b.locType >= 0 && b.locType <= 2)
                                        r = compareInts(LOC_TYPE_RANK[a.locType],
                                                LOC_TYPE_RANK[b.locType]);
                                    r = r == 0 ? Long.compare(m1, m0) : r;
                                }
                            }
                            return r;
                        });
                        break;
                    // Any other mode stops after the location rank, so ties keep their incoming
                    // order.
                    default:
                        Collections.sort(ret, (a, b) -> {
                            if (a.isDirectory()) {
                                if (b.isDirectory())
                                    return compareNullable(a.source.getExtension(),
                                            b.source.getExtension());
                                return -1;
                            }
                            if (b.isDirectory())
                                return 1;
                            int r = Boolean.compare(b.isRemote(), a.isRemote());
                            if (r == 0) {
                                r = Boolean.compare(b.hasFolderSource(), a.hasFolderSource());
                                if (r == 0 && rootFolder && a.locType >= 0 && a.locType <= 2
                                        && b.locType >= 0 && b.locType <= 2)
                                    r = compareInts(LOC_TYPE_RANK[a.locType],
                                            LOC_TYPE_RANK[b.locType]);
                            }
                            return r;
                        });
                        break;
                    }
                }
            }
        }
        // The handle is released whether or not the source returned any children.
        if (or.handle != null)
            UriHelper.releaseHandle(or.handle);
        // The placeholder is removed only when it ends up first after sorting. If it sorts
        // anywhere else, it stays in the returned list. This method adds one only when sort is
        // true, so an unsorted result never gains one here.
        if (ret.size() > 0 && ret.get(0).source instanceof EmptyStorageProvider)
            ret.remove(0);
        return ret;
    }
}
