/*
 * Abstract base for one storage entry. Subclasses give its URI, path, title, extension, size,
 * modification time and folder flag, and list its children. The progress listener and openStream
 * have default bodies that do nothing or return null. getIconId picks a drawable from the entry's
 * category.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import com.galdenor.cdisplay.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class StorageProvider {
	public interface ProgressListener {
		public void onProgress(String message, int max, int count, int index);
	}

	/**
	 * A listed name as one encoded path segment for appendEncodedPath: '%', '#' and '?' are
	 * escaped so they stay in the name, and all else is kept as it is.
	 */
	static String escapeName(String name) {
		// '%' is replaced first, so the "%" added by the later replacements is not escaped again.
		// Example: "a#b?%" becomes "a#b?%25", then "a%23b?%25", then "a%23b%3F%25".
		return name.replace("%", "%25").replace("#", "%23").replace("?", "%3F");
	}

	public abstract Object getHandle();

	public abstract boolean isAvailable(boolean onlyTracked, boolean deep);

	public abstract boolean isReadOnly();

	public abstract int getKind();

	public abstract boolean isRoot();

	public abstract boolean delete();

	public abstract Uri getUri2();

	public abstract String getPath2();

	public abstract String getTitle();

	public abstract boolean isFolder();

	public abstract String getExtension();

	public abstract long getSize2();

	public abstract long getModified();

	public void setProgressListener(ProgressListener listener) {
	}

	public abstract List listChildren(Context ctx, boolean onlyTracked, boolean addFiles, boolean addDirectories, boolean addHidden, Object filter) throws IOException;

	public InputStream openStream(String ext, long position, boolean force) {
		return null;
	}

	public int getIconId(boolean asDirectory) {
		if (asDirectory) {
			return R.drawable.ic_folder;
		}
		// The category comes from the extension and the folder flag. A category outside 0 to 3
		// gives 0.
		int category = ComicDatabase.getCategory(getExtension(), isFolder());
		// drawable resource ids by category
		switch (category) {
		case 0:
			return 2131230950;
		case 1:
			return 2131230905;
		case 2:
			return 2131230904;
		case 3:
			return 2131230984;
		default:
			return 0;
		}
	}
}
