/*
 * Presents an SMB network folder or file as a StorageProvider that can use either the jcifs
 * library or the SMB2 client, with the mode read from settings. The `state` field starts as that
 * mode; in auto mode the first call that touches the network picks a client and pins `state` to
 * it. Listing calls try SMB2 first and fall back to jcifs on failure. The small int fields cache
 * lookups so later calls skip the network. Static helpers open streams or random-access readers
 * for child URIs, and exportZip copies a folder's image files into a local zip.
 */
package com.galdenor.cdisplay.database;

import android.content.Context;
import android.net.Uri;

import androidx.collection.LruCache;

import app.core.ReaderApplication;
import app.pdf.ReadAheadInputStream;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.image.Smb2File;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class NetworkFile extends StorageProvider
{
	private final Uri uri;
	/**
	 * Field initializers run before the constructor body, so each constructor can copy this into
	 * `state`; it is read from settings once per instance.
	 */
	private final int initialMode = AppSettings.getSmbMode(ReaderApplication.getInstance());

	// 0: auto, 1: jcifs, 2: smb2
	private int state;

	private SmbFile jcifsFile = null;
	private Smb2File smb2File = null;

	// -1: unknown, 0:false 1: true
	private int dirCache = -1;
	/**
	 * Cached result of isAvailable, using the same -1/0/1 encoding as the line above.
	 */
	private int lookupResult = -1;
	private long size = -1;
	private long lastModified = -1;
	/**
	 * jcifs file type, recorded by isFolder and read by getIconId in jcifs mode.
	 */
	private int fileType = -1;
	/**
	 * SMB2 file type, recorded by isFolder and read by getIconId in SMB2 mode.
	 */
	private int itemKind = -1;
	/**
	 * Cached result of isRoot; it holds the SMB2 writable flag or the jcifs hidden flag, depending
	 * on the client.
	 */
	private int readableCache = -1;

	/**
	 * Copies every non-hidden image in the source folder into an uncompressed (STORE) zip at the
	 * target path and reports progress after each entry. Returns false if the folder lists no
	 * images, a stream fails to open, or zip4j throws. Entries already written stay in the
	 * archive.
	 */
	public static boolean exportZip(Uri source, Uri target, UiUtils.CopyCallback callback)
	{
		NetworkFile file = new NetworkFile(source);
		List<String> entries = new ArrayList<>();
		// setProgressListener lists the folder at once and calls the listener once for each image
		// name, so `entries` is filled by the time it returns.
		file.setProgressListener(
				(filename, fileSize, fileType, progress) -> {
					entries.add(filename);
				}
		);
		if (entries.size() > 0)
		{
			callback.checkLength(entries.size());
			ZipFile archive = new ZipFile(target.getPath());
			for (int i = 0; i < entries.size(); i++)
			{
				String filename = entries.get(i);
				ZipParameters parameters = new ZipParameters();
				parameters.setFileNameInZip(filename);
				parameters.setCompressionMethod(CompressionMethod.STORE);
				try
				{
					// cacheFriendly false makes openStream wrap the stream in a
					// ReadAheadInputStream.
					InputStream is = file.openStream(filename, -1, false);
					if (is == null)
					{
						return false;
					}
					try
					{
						archive.addStream(is, parameters);
					} finally
					{
						try
						{
							is.close();
						} catch (IOException e)
						{
						}
					}
					callback.onProgress(i + 1, entries.size());
				}
				catch (ZipException e)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * LRU cache whose budget is counted in bytes rather than entries, because sizeOf returns each
	 * chunk's length.
	 */
	static class ByteArrayLruCache extends LruCache<Long, byte[]>
	{
		ByteArrayLruCache(int maxSize)
		{
			super(maxSize);
		}

		@Override
		protected int sizeOf(Long pos, byte[] s)
		{
			return s.length;
		}
	}

	/**
	 * Random-access reader over a jcifs file. Small reads are cached by their starting offset, up
	 * to 25600 bytes in total.
	 */
	static class CachedSmbReader implements NetBufferAccess
	{
		private ByteArrayLruCache cache = new ByteArrayLruCache(25600);
		private SmbRandomAccessFile smbStream;
		private int position = 0;

		CachedSmbReader(Uri uri) throws MalformedURLException, SmbException, java.net.UnknownHostException
		{
			SmbFile file = toSmbUrl(uri);
			smbStream = new SmbRandomAccessFile(file, "r");
		}

		/**
		 * The reader can't be used after this, because both the cache and the stream are set to
		 * null.
		 */
		public void close()
		{
			cache.trimToSize(0);
			cache = null;
			try
			{
				smbStream.close();
			} catch (IOException e)
			{
			}
			smbStream = null;
		}

		/**
		 * A cache hit needs an entry at the exact current file pointer that is at least len bytes
		 * long. Example: a completed 100-byte read at offset 4096 is stored, so a later read of up
		 * to 100 bytes at 4096 is copied from memory and the pointer moves to 4096 + len.
		 */
		public int read(byte[] s, int off, int len) throws SmbException
		{
			long start = smbStream.getFilePointer();
			byte[] chunk = cache.get(start);
			if (chunk != null && chunk.length >= len)
			{
				System.arraycopy(chunk, 0, s, off, len);
				// Moves the pointer forward as a real read would, so the next read starts at the
				// right offset.
				smbStream.seek(start + len);
				return len;
			} else
			{
				int count = smbStream.read(s, off, len);
				// small reads are cached, only when complete
				if (len <= 512 && count == len)
				{
					// Copies the bytes, because the caller's buffer `s` is reused.
					chunk = Arrays.copyOfRange(s, off, len + off);
					cache.put(start, chunk);
				}
				return count;
			}
		}

		public long seek(long value, int how)
		{
			try
			{
				// 0 seeks to an absolute position, 1 moves relative to the current position and 2
				// moves relative to length(). Any other value only returns the current position, and
				// an SMB error returns -1.
				switch (how)
				{
					case 0:
						smbStream.seek(value);
						break;
					case 1:
						smbStream.seek(smbStream.getFilePointer() + value);
						break;
					case 2:
						smbStream.seek(smbStream.length() + value);
						break;
				}
				return smbStream.getFilePointer();
			} catch (SmbException e)
			{
				return -1;
			}
		}
	}

	/**
	 * Creates the SMB2 handle lazily. Fallback code sets `smb2File` to null so this can build it
	 * again.
	 */
	private Smb2File getSmb2File()
	{
		if (smb2File == null)
		{
			smb2File = new Smb2File(uri, false);
		}
		return smb2File;
	}

	/**
	 * Creates the jcifs handle lazily. A malformed URI shows a toast and returns null.
	 */
	private SmbFile getJcifsFile()
	{
		if (jcifsFile == null)
		{
			try
			{
				jcifsFile = toSmbUrl(uri);
			} catch (MalformedURLException e)
			{
				ReaderApplication.showToast(e.getLocalizedMessage());
			}
		}
		return jcifsFile;
	}

	/**
	 * Guesses whether a jcifs listing is a folder of images. Dot-files are skipped, and a
	 * directory or document entry ends the scan with false. If ten other entries are seen before
	 * any image, the scan stops early. Returns true for two or more images; for example a.jpg,
	 * b.png and notes.txt give true. Any exception gives false.
	 */
	private boolean looksLikeMediaArray(SmbFile[] array, boolean isOpenDoc, boolean isOpenArchive)
	{
		try
		{
			int countImages = 0;
			int countOthers = 0;

			for (SmbFile f : array)
			{
				String name = f.getName();
				if (name == null || name.startsWith("."))
				{
					continue;
				}
				String ext = UiUtils.getExtension(name);
				if (f.isDirectory() || UiUtils.isDocumentExtension(ext, isOpenDoc, isOpenArchive))
				{
					countImages = 0;
					break;
				} else if (UiUtils.isImageExtension(ext))
				{
					countImages++;
				} else
				{
					countOthers++;
				}
				if (countImages == 0 && countOthers == 10)
				{
					break;
				}
			}
			return countImages > 1;
		} catch (Throwable t)
		{

		}
		return false;
	}

	/**
	 * SMB2 counterpart of the method above. An entry whose exists() is true, or one with a
	 * document extension, ends the scan with false.
	 */
	private boolean looksLikeMediaFolder(List<Smb2File> files, boolean isOpenDoc, boolean isOpenArchive)
	{
		int countImages = 0;
		int countOthers = 0;

		for (Smb2File f : files)
		{
			String name = f.uri.getLastPathSegment();
			if (name == null || name.startsWith("."))
			{
				continue;
			}
			String ext = UiUtils.getExtension(name);
			if (f.exists() || UiUtils.isDocumentExtension(ext, isOpenDoc, isOpenArchive))
			{
				countImages = 0;
				break;
			} else if (UiUtils.isImageExtension(ext))
			{
				countImages++;
			} else
			{
				countOthers++;
			}
			if (countImages == 0 && countOthers == 10)
			{
				break;
			}
		}
		return countImages > 1;
	}

	/**
	 * Calls the listener with each non-hidden image name; size -1 and zero type and progress are
	 * passed. Exceptions end the listing silently.
	 */
	private void listFiles(SmbFile[] list, ProgressListener listener)
	{
		try
		{
			for (SmbFile f : list)
			{
				String name = f.getName();
				if (name == null || name.startsWith("."))
				{
					continue;
				}
				if (UiUtils.isImageFile(name))
				{
					listener.onProgress(name, -1, 0, 0);
				}
			}
		} catch (Throwable t)
		{

		}
	}

	private void listNames(List<Smb2File> files, ProgressListener listener)
	{
		for (Smb2File f : files)
		{
			String name = f.uri.getLastPathSegment();
			if (name == null || name.startsWith("."))
			{
				continue;
			}
			if (UiUtils.isImageFile(name))
			{
				listener.onProgress(name, -1, 0, 0);
			}
		}
	}

	/**
	 * Wraps jcifs entries as providers. In folder mode only directories are kept, and an entry
	 * that throws is skipped. Otherwise ComicDatabase.matchesFilter chooses the entries. Calling
	 * getSize2 and getModified on each kept entry fills its caches now, so later sorting or
	 * display doesn't go back to the network.
	 */
	private static List<StorageProvider> collectSources(SmbFile files[], boolean isOpenDoc, boolean isOpenArchive, boolean fromFolder, boolean fromFile)
	{
		List<StorageProvider> items = new ArrayList<>();
		if (files != null)
		{
			if (fromFolder)
			{
				for (int i = 0; i < files.length; i++)
				{
					try
					{
						if (files[i].isDirectory())
						{
							NetworkFile f = new NetworkFile(files[i]);
							f.getSize2();
							f.getModified();
							items.add(f);
						}
					} catch (Throwable t)
					{

					}
				}
			} else
			{
				for (int i = 0; i < files.length; i++)
				{
					NetworkFile f = new NetworkFile(files[i]);
					if (ComicDatabase.matchesFilter(f, isOpenDoc, isOpenArchive, fromFile))
					{
						f.getSize2();
						f.getModified();
						items.add(f);
					}
				}
			}
		}
		return items;
	}

	/**
	 * SMB2 counterpart of collectSources. Folder mode keeps entries whose exists() is true and
	 * prefetches their size and date.
	 */
	private static List<StorageProvider> collectFromSmbFiles(List<Smb2File> files, boolean isOpenDoc, boolean isOpenArchive, boolean fromFolder, boolean fromFile)
	{
		List<StorageProvider> items = new ArrayList<>();
		if (files != null)
		{
			if (fromFolder)
			{
				for (int i = 0; i < files.size(); i++)
				{
					try
					{
						Smb2File f = files.get(i);
						if (f.exists())
						{
							NetworkFile nf = new NetworkFile(f);
							nf.getSize2();
							nf.getModified();
							items.add(nf);
						}
					} catch (Throwable t)
					{

					}
				}
			} else
			{
				for (int i = 0; i < files.size(); i++)
				{
					NetworkFile f = new NetworkFile(files.get(i));
					if (ComicDatabase.matchesFilter(f, isOpenDoc, isOpenArchive, fromFile))
					{
						items.add(f);
					}
				}
			}
		}
		return items;
	}

	/**
	 * The SMB2 listFiles returns 0 on success, which pins `state` to SMB2. A failure when SMB2 is
	 * already pinned throws IOException. In auto mode a failure drops the SMB2 handle and falls
	 * through to jcifs. A jcifs SmbException shows a toast and returns null; any other error
	 * becomes an IOException.
	 */
	@Override
	public List<StorageProvider> listChildren(Context context, boolean isOpenDoc, boolean isOpenArchive, boolean fromFolder, boolean fromFile, Object extra) throws IOException
	{
		switch (state)
		{
			case 0:
			case 2:
				ArrayList<Smb2File> list = new ArrayList<>();
				if (getSmb2File().listFiles(list) == 0)
				{
					state = 2;
					return collectFromSmbFiles(list, isOpenDoc, isOpenArchive, fromFolder, fromFile);
				}
				if (state == 2)
				{
					throw new IOException();
				}
				// fall back to jcifs
				smb2File = null;
				state = 1;

			case 1:

				SmbFile[] jlist;
				try
				{
					jlist = getJcifsFile().listFiles();
				} catch (SmbException e)
				{
					ReaderApplication.showToast(e.getLocalizedMessage());
					return null;
				} catch (Throwable e)
				{
					throw new IOException();
				}
				return collectSources(jlist, isOpenDoc, isOpenArchive, fromFolder, fromFile);
		}
		return null;
	}

	/**
	 * Chooses the client from the current settings, not from any instance state. In auto mode SMB2
	 * is used when Smb2File.checkExists succeeds. Any failure returns null.
	 */
	static NetBufferAccess openBufferAccess(Uri uri)
	{
		try
		{
			switch (AppSettings.getSmbMode(ReaderApplication.getInstance()))
			{
				case 2:
					return new Smb2File(uri, false);

				case 1:
					return new CachedSmbReader(uri);

				case 0:
					if (Smb2File.checkExists(uri))
					{
						return new Smb2File(uri, false);
					} else
					{
						return new CachedSmbReader(uri);
					}
			}
		} catch (Throwable t)
		{
			return null;
		}
		return null;
	}

	static InputStream openInputStream(Uri uri)
	{
		try
		{
			switch (AppSettings.getSmbMode(ReaderApplication.getInstance()))
			{
				case 2:
					return new Smb2File(uri, false);

				case 1:
					return NetworkFile.toSmbUrl(uri).getInputStream();

				case 0:
					if (Smb2File.checkExists(uri))
					{
						return new Smb2File(uri, false);
					} else
					{
						return NetworkFile.toSmbUrl(uri).getInputStream();
					}
			}
		} catch (Throwable t)
		{
			return null;
		}
		return null;
	}

	public static SmbFile toSmbUrl(Uri uri) throws MalformedURLException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("smb://");
		String authority = uri.getEncodedAuthority();
		if (authority != null)
		{
			sb.append(authority);
		}
		sb.append(uri.getPath());
		return new SmbFile(sb.toString());
	}


	@Override
	public int getKind()
	{
		return 2;
	}

	/**
	 * Answers from the cached value after the first call. Otherwise it lists the folder with the
	 * same SMB2-then-jcifs fallback as listChildren, and caches true only when the listing looks
	 * like a folder of images.
	 */
	@Override
	public boolean isAvailable(boolean isOpenDoc, boolean isOpenArchive)
	{
		if (lookupResult != -1)
		{
			return lookupResult == 1;
		}

		switch (state)
		{
			case 0:
			case 2:

				ArrayList<Smb2File> list = new ArrayList<>();
				if (getSmb2File().listFiles(list) == 0)
				{
					state = 2;
					lookupResult = looksLikeMediaFolder(list, isOpenDoc, isOpenArchive) ? 1 : 0;
					return lookupResult == 1;
				}
				if (state == 2)
				{
					lookupResult = 0;
					return false;
				}
				// fall back to jcifs
				smb2File = null;
				state = 1;

			case 1:
				SmbFile[] jlist = null;
				try
				{
					jlist = getJcifsFile().listFiles();
				} catch (Throwable e)
				{
					lookupResult = 0;
					return false;
				}
				lookupResult = looksLikeMediaArray(jlist, isOpenDoc, isOpenArchive) ? 1 : 0;
				return lookupResult == 1;
		}
		lookupResult = 0;
		return false;
	}

	/**
	 * Opens the child named `filename` under this URI. The `size` argument is not used. Streams
	 * that are not cache-friendly are wrapped in a ReadAheadInputStream with 64512 passed as its
	 * size.
	 */
	@Override
	public InputStream openStream(String filename, long size, boolean cacheFriendly)
	{
		InputStream in = openInputStream(uri.buildUpon().appendPath(filename).build());
		if (in != null && !cacheFriendly)
		{
			return new ReadAheadInputStream(in, 64512);
		}
		return in;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public Uri getUri2()
	{
		return uri;
	}

	@Override
	public String getTitle()
	{
		String name = uri.getLastPathSegment();
		if ((name != null) && name.endsWith("/"))
		{
			// strip a trailing '/'
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	@Override
	public String getPath2()
	{
		return uri.getPath();
	}

	/**
	 * Returns the whole last path segment as it is, not only the part after a dot.
	 */
	@Override
	public String getExtension()
	{
		return uri.getLastPathSegment();
	}

	/**
	 * In auto mode the choice is made here by checkExists; if SMB2 fails, control falls through to
	 * the jcifs case.
	 */
	@Override
	public Object getHandle()
	{
		switch (state)
		{
			case 0:
				if (Smb2File.checkExists(uri))
				{
					state = 2;
					return getSmb2File();
				}
				else
				{
					state = 1;
				}

			case 1:
				return getJcifsFile();

			case 2:
				return getSmb2File();

			default:
				return null;
		}
	}

	/**
	 * In auto mode a size already set by the three-argument constructor is returned without a
	 * network probe. On the jcifs path an SmbException returns 0 without caching it, so the next
	 * call tries again.
	 */
	@Override
	public long getSize2()
	{
		switch (state)
		{
			case 0:
				if (size != -1)
				{
					return size;
				}
				if (Smb2File.checkExists(uri))
				{
					state = 2;
					size = getSmb2File().getSize();
					return size;
				}
				else
				{
					state = 1;
				}

			case 1:
				try
				{
					if (size == -1)
					{
						size = getJcifsFile().length();
					}
					return size;
				} catch (SmbException e)
				{
					return 0;
				}

			case 2:
				if (size == -1)
				{
					size = getSmb2File().getSize();
				}
				return size;
		}
		return 0;
	}

	/**
	 * Same pattern as getSize2, caching the last-modified time. An SmbException returns 0 and
	 * leaves the value uncached.
	 */
	@Override
	public long getModified()
	{
		switch (state)
		{
			case 0:
				if (lastModified != -1)
				{
					return lastModified;
				}
				if (Smb2File.checkExists(uri))
				{
					state = 2;
					lastModified = getSmb2File().getModified();
					return lastModified;
				}
				else
				{
					state = 1;
				}

			case 1:
				try
				{
					if (lastModified == -1)
					{
						lastModified = getJcifsFile().lastModified();
					}
					return lastModified;
				} catch (SmbException e)
				{
					return 0;
				}

			case 2:
				if (lastModified == -1)
				{
					lastModified = getSmb2File().getModified();
				}
				return lastModified;

			default:
				return lastModified == -1 ? 0 : lastModified;
		}
	}

	/**
	 * Caches the SMB2 writable flag, or the jcifs hidden flag, in `readableCache`. A jcifs
	 * SmbException returns true without caching it.
	 */
	@Override
	public boolean isRoot()
	{
		switch (state)
		{
			case 0:
				if (readableCache != -1)
				{
					return readableCache == 1;
				}
				if (Smb2File.checkExists(uri))
				{
					state = 2;
					readableCache = getSmb2File().getWritable() ? 1 : 0;
					return readableCache == 1;
				}
				else
				{
					state = 1;
				}

			case 1:
				try
				{
					if (readableCache == -1)
					{
						readableCache = getJcifsFile().isHidden() ? 1 : 0;
					}
					return readableCache == 1;
				} catch (SmbException e)
				{
					return true;
				}

			case 2:
				if (readableCache == -1)
				{
					readableCache = getSmb2File().getWritable() ? 1 : 0;
				}
				return readableCache == 1;
		}
		return false;
	}

	/**
	 * On SMB2 any file type above 0 counts as a folder. Both branches record the client's type
	 * code so getIconId can choose an icon later.
	 */
	@Override
	public boolean isFolder()
	{
		switch (state)
		{
			case 0:
				if (dirCache != -1)
				{
					return dirCache != 0;
				}
				if (Smb2File.checkExists(uri))
				{
					dirCache = ((itemKind = getSmb2File().getFileType()) > 0) ? 1 : 0;
					state = 2;
					return dirCache != 0;
				}
				else
				{
					state = 1;
				}

			case 1:
				try
				{
					if (dirCache == -1)
					{
						dirCache = getJcifsFile().isDirectory() ? 1 : 0;
						// Needed by getIconId in jcifs mode.
						fileType = getJcifsFile().getType();
					}
					return dirCache != 0;
				} catch (SmbException e)
				{
					return false;
				}

			case 2:
				if (dirCache == -1)
				{
					dirCache = ((itemKind = getSmb2File().getFileType()) > 0) ? 1 : 0;
				}
				return dirCache != 0;
		}
		return false;
	}

	/**
	 * Doesn't store the listener. It lists the folder straight away with the usual SMB2-then-jcifs
	 * fallback and calls the listener for each image name before returning. A failed listing calls
	 * it for none.
	 */
	@Override
	public void setProgressListener(ProgressListener listener)
	{
		switch (state)
		{
			case 0:
			case 2:

				ArrayList<Smb2File> list = new ArrayList<>();
				if (getSmb2File().listFiles(list) == 0)
				{
					state = 2;
					listNames(list, listener);
					return;
				}
				if (state == 2)
				{
					return;
				}
				// fall back to jcifs
				smb2File = null;
				state = 1;

			case 1:
				SmbFile[] array;
				try
				{
					array = getJcifsFile().listFiles();
				} catch (Throwable t)
				{
					return;
				}
				listFiles(array, listener);
		}
	}

	/**
	 * Depends on the type code that isFolder recorded. Before that the code is -1, so the default
	 * icon is used; in auto mode no_thumbnail_png is returned.
	 */
	@Override
	public int getIconId(boolean thumbnail)
	{
		switch (state)
		{
			case 2:
				switch (itemKind)
				{
					case 2:
						return R.drawable.ic_folder_net_png;

					case 3:
						return R.drawable.ic_file_net_png;

					default:
						return thumbnail ? R.drawable.no_thumbnail_png : super.getIconId(thumbnail);
				}

			case 1:
				switch (fileType)
				{
					case 4:
						return R.drawable.ic_file_net_png;

					case 8:
						return R.drawable.ic_folder_net_png;

					default:
						return thumbnail ? R.drawable.no_thumbnail_png : super.getIconId(thumbnail);
				}
		}
		return R.drawable.no_thumbnail_png;
	}

	@Override
	public boolean delete()
	{
		// Queues the delete of the uri's SMB file on the file helper, and always reports success.
		ReaderApplication.getFileHelper().deleteFromSmb(getUri2());
		return true;
	}

	public NetworkFile(Uri uri)
	{
		this.uri = uri;
		state = initialMode;
	}

	/**
	 * Fills the caches ahead of time from known metadata, so isFolder and isRoot return false and
	 * the size and date come back without a network call.
	 */
	NetworkFile(Uri uri, long size, long modified)
	{
		this.uri = uri;
		this.state = initialMode;
		this.size = size;
		this.lastModified = modified;
		dirCache = 0;
		readableCache = 0;
		fileType = 1;
	}

	/**
	 * Pins jcifs mode. '#' is escaped so Uri.parse keeps it in the path rather than reading it as
	 * a fragment marker.
	 */
	private NetworkFile(SmbFile file)
	{
		jcifsFile = file;
		this.state = 1;
		uri = Uri.parse(file.getPath().replace("#", "%23"));
	}

	/**
	 * Pins SMB2 mode and escapes '#' in the same way as the jcifs constructor.
	 */
	private NetworkFile(Smb2File file)
	{
		smb2File = file;
		this.state = 2;
		uri = Uri.parse(file.uri.toString().replace("#", "%23"));
	}


}
