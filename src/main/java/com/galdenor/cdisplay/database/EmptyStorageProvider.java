/*
 * A storage entry with no content. Every query returns null, false, zero or an empty string,
 * except the URI, which is a fixed one with the "separator" scheme. One shared INSTANCE is exposed
 * for callers to use.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public class EmptyStorageProvider extends StorageProvider {
	public static final EmptyStorageProvider INSTANCE = new EmptyStorageProvider();

	/**
	 * The URI is built once and has only a scheme, so every call to getUri2 returns the same
	 * object.
	 */
	private static final Uri SEPARATOR_URI = new Uri.Builder().scheme("separator").build();

	@Override
	public Object getHandle() {
		return null;
	}

	@Override
	public List listChildren(Context ctx, boolean onlyTracked, boolean addFiles, boolean addDirectories, boolean addHidden, Object filter) {
		return null;
	}

	@Override
	public boolean isAvailable(boolean onlyTracked, boolean deep) {
		return false;
	}

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public Uri getUri2() {
		return SEPARATOR_URI;
	}

	@Override
	public String getExtension() {
		return "";
	}

	@Override
	public long getSize2() {
		return 0L;
	}

	@Override
	public long getModified() {
		return 0L;
	}

	@Override
	public String getPath2() {
		return "";
	}
}
