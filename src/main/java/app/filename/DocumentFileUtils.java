package app.filename;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import app.core.ReaderApplication;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers and has no fields, so calls share no state.
 */
public abstract class DocumentFileUtils {

	/**
	 * Tries to recover a file URI for a content URI by opening it read-only and turning the
	 * detached descriptor number into a path with UiUtils.getStatusString. It returns null for a
	 * URI without authority, for the listed provider authorities, when no path comes back or the
	 * path lies under the data directory, and on any exception.
	 */
	public static Uri resolveFileUri(Context context, Uri sourceUri) {
		String authority = sourceUri.getAuthority();
		if (authority == null) return null;
		switch (authority) {
			case ("com.microsoft.windows.content.provider"):
			case ("com.microsoft.skydrive.content.external"):
			case ("com.whatsapp.provider.media"):
			case ("com.google.android.apps.docs.storage.legacy"):
			case ("mega.privacy.android.app.providers.fileprovider"):
			case ("com.dropbox.android.FileCache"):
			case ("org.thoughtcrime.securesms.part"):
			case ("org.telegram.messenger.provider"):
				return null;
		}
		final Uri.Builder fileUriBuilder = new Uri.Builder();
		fileUriBuilder.scheme("file").authority("");
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
			if (parcelFileDescriptor == null)
				return null;
			// detachFd hands over the raw descriptor number, so the ParcelFileDescriptor closed in
			// finally no longer owns it.
			String path = UiUtils.getStatusString(parcelFileDescriptor.detachFd());
			String dataDirectory = Environment.getDataDirectory().getPath();
			if (path == null || path.startsWith(dataDirectory)) {
				return null;
			}
			File file = new File(path);
			appendEncodedPath(fileUriBuilder, file.getAbsolutePath());
			// A trailing empty segment makes a directory URI end with a slash.
			if (file.isDirectory())
				fileUriBuilder.appendPath("");
			return fileUriBuilder.build();
		} catch (Throwable e) {
		} finally {
			closeQuietly(parcelFileDescriptor);
		}
		return null;
	}

	public static Uri toUri(final File file) {
		final Uri.Builder fileUriBuilder = new Uri.Builder();
		fileUriBuilder.scheme("file").authority("").path(file.getAbsolutePath());
		if (file.isDirectory())
			fileUriBuilder.appendPath("");
		return fileUriBuilder.build();
	}

	// Returns 1 for a directory, 0 otherwise, 2 when access is denied.
	public static int checkIsDirectory(final Context context, final Uri sourceUri) {
		switch (sourceUri.getScheme()) {
			case ("file"): {
				return new File(sourceUri.getPath()).isDirectory() ? 1 : 0;
			}
			case (ContentResolver.SCHEME_CONTENT): {
				ContentResolver contentResolver = context.getContentResolver();
				Cursor cursor = null;
				try {
					// Only the MIME type column is read, and a directory document reports
					// MIME_TYPE_DIR. An empty cursor, a null cursor (its NullPointerException is
					// caught) and other errors all end as 0.
					cursor = contentResolver.query(sourceUri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
					if (cursor.moveToNext()) {
						return DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0)) ? 1 : 0;
					}
				} catch (final SecurityException e) {
					return 2;
				} catch (final Throwable e) {
					// Ignored
				} finally {
					closeQuietly(cursor);
				}
			}
			break;
		}
		return 0;
	}

	/**
	 * Returns a URI for the child directory directoryName under parentUri. For a file parent,
	 * mkdirs is called when the directory is absent. For a content parent, which must be a tree
	 * document URI, the first child whose display name matches is reused, and otherwise a new
	 * directory document is created. Errors and other schemes give null.
	 */
	public static Uri getOrCreateDirectory(final Context context, final Uri parentUri, final String directoryName) {
		switch (parentUri.getScheme()) {
			case ("file"): {
				File file = new File(parentUri.getPath(), directoryName);
				if (!file.exists()) {
					file.mkdirs();
				}
				return toUri(file);
			}
			case (ContentResolver.SCHEME_CONTENT): {
				Cursor cursor = null;
				try {
					final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, DocumentsContract.getDocumentId(parentUri));
					cursor = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
					Uri uri = null;
					while (cursor.moveToNext()) {
						if (directoryName.equals(cursor.getString(1))) {
							uri = DocumentsContract.buildDocumentUriUsingTree(parentUri, cursor.getString(0));
							break;
						}
					}
					if (uri == null) {
						uri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, DocumentsContract.Document.MIME_TYPE_DIR, directoryName);
					}
					return uri;
				} catch (final Throwable e) {
					// Ignored
				} finally {
					closeQuietly(cursor);
				}
			}
			break;
		}
		return null;
	}

	/**
	 * Closes a cursor or descriptor. Null is skipped and checked exceptions are dropped, but
	 * runtime exceptions are rethrown to the caller.
	 */
	private static void closeQuietly(AutoCloseable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception IGNORED) {
		}
	}

	/**
	 * Maps a file URI to a tree document URI of the external storage documents provider, or
	 * returns null when the path or its volume cannot be found. The volume id is primary for paths
	 * under the external storage directory or on an emulated volume. For another volume listed by
	 * storageVolumeReceiver (a new one is made when null) it is that volume's UUID, and otherwise
	 * it is the second segment of a /storage/<id>/... path.
	 */
	public static Uri toDocumentUri(Context context, StorageVolumeReceiver storageVolumeReceiver, Uri sourceUri, boolean hasPermissionTree, List<String> volumeNames) {
		String path = sourceUri.getPath();
		if (path == null) {
			return null;
		}
		Uri uri = null;
		String volumeUuid = null;
		String externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
		if (path.startsWith(externalStorageDirectory)) {
			volumeUuid = "primary";
			path = path.substring(externalStorageDirectory.length());
		} else {
			StorageVolumeReceiver.Volume volume = null;
			if (storageVolumeReceiver == null) {
				storageVolumeReceiver = new StorageVolumeReceiver();
			}
			List<StorageVolumeReceiver.Volume> volumes = storageVolumeReceiver.getVolumes(context);
			for (int i = 0; i < volumes.size(); i++) {
				volume = volumes.get(i);
				String volumePath = volume.getPath3();
				if (path.startsWith(volumePath)) {
					// Emulated volumes are addressed as the primary volume
					volumeUuid = volume.isEmulated() ? "primary" : volume.getUuid();
					path = path.substring(volumePath.length());
					break;
				}
			}
			if (volumeUuid == null) {
				List<String> pathSegments = sourceUri.getPathSegments();
				if (pathSegments.size() > 1) {
					if ("storage".equals(pathSegments.get(0))) {
						volumeUuid = pathSegments.get(1);
						// For /storage/1234-ABCD/Comics/x.cbz the id is 1234-ABCD, and 9 + 9
						// characters are cut, leaving /Comics/x.cbz.
						path = path.substring(volumeUuid.length() + "/storage/".length());
					}
				}
			}
		}

		if (volumeUuid != null) {
			// Each persisted grant is turned into a file URI, and the longest one that prefixes
			// sourceUri is kept, so the tree part names the deepest granted folder.
			if (hasPermissionTree) {
				List<UriPermission> uriPermissionList = ReaderApplication.getInstance().getContentResolver().getPersistedUriPermissions();
				for (int i = 0; i < uriPermissionList.size(); i++) {
					Uri uri1 = treeUriToFileUri(context, uriPermissionList.get(i).getUri(), volumeNames);
					if (uri1 != null) {
						if (sourceUri.toString().startsWith(uri1.toString())) {
							if (uri == null || uri.getPath().length() < uri1.getPath().length())
								uri = uri1;
						}
					}
				}
			}
			// A path that is empty or ends in a slash names a directory, whose last segment then
			// belongs to the tree id as well. For a file, the last segment goes only into the
			// document id.
			boolean directory = path.isEmpty() || path.charAt(path.length() - 1) == '/';
			List<String> oldPathSegments = Uri.parse(path).getPathSegments();
			int oldPathSegmentCount = oldPathSegments.size();

			StringBuilder newUriPathBuilder = new StringBuilder();
			newUriPathBuilder.append(volumeUuid).append(':');
			int i = 0;
			if (uri != null) {
				List<String> pathSegments = uri.getPathSegments();
				int skip = sourceUri.getPathSegments().size() - oldPathSegmentCount;
				for (; i < pathSegments.size() - skip; i++) {
					if (i > 0)
						newUriPathBuilder.append("/");
					newUriPathBuilder.append(pathSegments.get(i + skip));
				}
			} else {
				// Without a grant, the tree is the parent folder of a file or the directory
				// itself: /Books/a.cbz gives the tree id primary:Books.
				int end = directory ? oldPathSegmentCount : oldPathSegmentCount - 1;
				for (; i < end; i++) {
					if (i > 0) {
						newUriPathBuilder.append("/");
					}
					newUriPathBuilder.append(oldPathSegments.get(i));
				}
			}

			Uri.Builder newUriBuilder = new Uri.Builder();
			// appendPath encodes the whole id as one segment, so its colon and slashes are escaped
			// inside the URI.
			newUriBuilder.scheme("content").authority("com.android.externalstorage.documents").appendPath("tree").appendPath(newUriPathBuilder.toString());

			// The loop resumes from i, so the document id repeats the tree id and adds the
			// remaining segments, for example primary:Books/a.cbz.
			for (; i < oldPathSegmentCount; i++) {
				if (i > 0) {
					newUriPathBuilder.append("/");
				}
				newUriPathBuilder.append(oldPathSegments.get(i));
			}
			newUriBuilder.appendPath("document").appendPath(newUriPathBuilder.toString()).build();
			return newUriBuilder.build();
		}
		return null;
	}

	private static Uri treeUriToFileUri(Context context, Uri treeUri, List<String> volumeNames) {
		if ("com.android.externalstorage.documents".equals(treeUri.getAuthority())) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("file").authority("");

			String docId = isDocumentUri(treeUri) ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
			docId = Uri.decode(docId);

			int split = docId.indexOf(':');
			if (split >= 0) {
				String volumeName = docId.substring(0, split);
				volumeName = StorageVolumeReceiver.resolveVolumePath(context, volumeName, volumeNames);
				if (volumeName == null) return null;
				appendEncodedPath(builder, volumeName);
				appendEncodedPath(builder, docId.substring(split + 1));
			} else {
				docId = StorageVolumeReceiver.resolveVolumePath(context, docId, volumeNames);
				if (docId == null) return null;
				appendEncodedPath(builder, docId);
			}
			builder.appendPath("");
			return builder.build();
		} else {
			return null;
		}
	}

	/**
	 * Recognises document/<id> and tree/<id>/document/<id> by segment count and position; a bare
	 * tree/<id> URI returns false.
	 */
	public static boolean isDocumentUri(Uri uri) {
		List<String> paths = uri.getPathSegments();
		if (paths.size() == 2) {
			return "document".equals(paths.get(0));
		} else {
			return paths.size() == 4 && "tree".equals(paths.get(0)) && "document".equals(paths.get(2));
		}
	}

	/**
	 * Percent and hash are escaped first, so Uri.parse reads them as literal characters and not as
	 * escapes or a fragment. The decoded segments are then re-encoded one by one by appendPath.
	 * Example: /a/50%#1 yields the segments a and 50%#1.
	 */
	private static void appendEncodedPath(Uri.Builder builder, String path) {
		path = path.replace("%", "%25");
		path = path.replace("#", "%23");
		List<String> pathSegments = Uri.parse(path).getPathSegments();
		for (String pathSegment : pathSegments) {
			builder.appendPath(pathSegment);
		}
	}

	/**
	 * Follows the same close rule as closeQuietly: null is skipped, checked exceptions are dropped
	 * and runtime exceptions propagate.
	 */
	private static void closeInputStream(final InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception IGNORED) {
		}
	}

	/**
	 * A string starting with a slash is taken as a file path and anything else is parsed as a URI;
	 * null returns null.
	 */
	public static Uri parseUri(String path) {
		try {
			if (path != null) {
				if (path.startsWith("/")) {
					return toUri(new File(path));
				} else {
					return Uri.parse(path);
				}
			}
		} catch (Exception e) {
			return toUri(new File(path));
		}
		return null;
	}

	/**
	 * Lists direct children as file URIs or as tree document URIs, and an unreadable directory
	 * gives an empty list. Unlike the other content branches, query errors here are not caught and
	 * propagate after the cursor is closed.
	 */
	public static List<Uri> listChildren(final Context context, final Uri parentUri) {
		final List<Uri> children = new ArrayList<>();
		switch (parentUri.getScheme()) {
			case ("file"): {
				File[] fileList = new File(parentUri.getPath()).listFiles();
				if (fileList != null) {
					for (File child : fileList) {
						children.add(toUri(child));
					}
				}
			}
			break;
			case (ContentResolver.SCHEME_CONTENT): {
				final ContentResolver contentResolver = context.getContentResolver();
				final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, DocumentsContract.getDocumentId(parentUri));
				Cursor cursor = null;
				try {
					cursor = contentResolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
					while (cursor.moveToNext()) {
						children.add(DocumentsContract.buildDocumentUriUsingTree(parentUri, cursor.getString(0)));
					}
				} finally {
					closeQuietly(cursor);
				}
			}
			break;
		}

		return children;
	}

	// Deletes the source once it has been copied.
	public static boolean copy(final Context context, final Uri srcUri, final Uri dstUri) {
		if (UriHelper.isFileUri(dstUri)) delete(context, dstUri);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = openInputStream2(context, srcUri);
			outputStream = openOutputStream2(context, dstUri);
			// Data is streamed in 16 KiB chunks until read returns -1. Any exception is printed
			// and returns false, and the source then stays in place because delete runs only after
			// the try.
			byte[] buffer = new byte[16384];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
			outputStream.flush();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			closeInputStream(inputStream);
			closeOutputStream(outputStream);
		}
		delete(context, srcUri);
		return true;
	}

	/**
	 * Opens file URIs with FileInputStream and content URIs through the ContentResolver; other
	 * schemes throw FileNotFoundException, and the caller must close the stream.
	 */
	public static InputStream openInputStream2(Context context, Uri sourceUri) throws FileNotFoundException {
		switch (sourceUri.getScheme()) {
			case ("file"): {
				return new FileInputStream(new File(sourceUri.getPath()));
			}
			case (ContentResolver.SCHEME_CONTENT): {
				return context.getContentResolver().openInputStream(sourceUri);
			}
		}
		throw new FileNotFoundException();
	}

	private static void closeOutputStream(OutputStream outputStream) {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception IGNORED) {
		}
	}

	/**
	 * Mirrors openInputStream2 for writing, and FileOutputStream creates or truncates a file
	 * target.
	 */
	public static OutputStream openOutputStream2(Context context, Uri sourceUri) throws FileNotFoundException {
		switch (sourceUri.getScheme()) {
			case ("file"): {
				return new FileOutputStream(new File(sourceUri.getPath()));
			}
			case (ContentResolver.SCHEME_CONTENT): {
				return context.getContentResolver().openOutputStream(sourceUri);
			}
		}
		throw new FileNotFoundException();
	}

	/**
	 * The source is passed as a file URI, so copy deletes the source file after a successful copy.
	 */
	public static boolean copyFile(final Context context, final File source, final Uri targetUri) {
		return copy(context, toUri(source), targetUri);
	}

	// Returns 1 when the target exists and is not empty, 0 otherwise, 2 when access is denied.
	public static int hasSize(final Context context, final Uri sourceUri) {
		if (sourceUri != null) {
			switch (sourceUri.getScheme()) {
				case ("file"): {
					// For a file only existence is tested, so an empty file still returns 1; for
					// content, OpenableColumns.SIZE is compared with 0.
					return new File(sourceUri.getPath()).exists() ? 1 : 0;
				}
				case (ContentResolver.SCHEME_CONTENT): {
					ContentResolver contentResolver = context.getContentResolver();
					Cursor cursor = null;
					try {
						cursor = contentResolver.query(sourceUri, new String[]{OpenableColumns.SIZE}, null, null, null);
						if (cursor.moveToNext()) {
							return cursor.getLong(0) > 0 ? 1 : 0;
						}
					} catch (final SecurityException e) {
						return 2;
					} catch (final Throwable e) {
						// Ignored
					} finally {
						closeQuietly(cursor);
					}
				}
				break;
			}
		}
		return 0;
	}

	public static Uri getParentUri(final Uri sourceUri) {
		Uri.Builder builder = sourceUri.buildUpon().path("");
		List<String> paths = sourceUri.getPathSegments();
		for (int i = 0; i < paths.size() - 1; i++) {
			builder.appendPath(paths.get(i));
		}
		return builder.build();
	}

	/**
	 * Returns false when a file does not exist, for other schemes and when the provider call
	 * throws; otherwise it returns the result of File.delete or DocumentsContract.deleteDocument.
	 */
	public static boolean delete(Context context, Uri sourceUri) {
		switch (sourceUri.getScheme()) {
			case ("file"): {
				File file = new File(sourceUri.getPath());
				if (file.exists()) return file.delete();
				return false;
			}
			case (ContentResolver.SCHEME_CONTENT): {
				try {
					return DocumentsContract.deleteDocument(context.getContentResolver(), sourceUri);
				} catch (Throwable e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * For a file parent only the URI is built and nothing is created on disk. For a tree parent,
	 * an existing child with the same display name is deleted first and a new document is then
	 * created. Failures return null.
	 */
	public static Uri createFile(Context context, Uri parentUri, String fileName) {
		switch (parentUri.getScheme()) {
			case ("file"): {
				File file = new File(parentUri.getPath(), fileName);
				return toUri(file);
			}
			case (ContentResolver.SCHEME_CONTENT): {
				Cursor cursor = null;
				try {
					final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, DocumentsContract.getDocumentId(parentUri));
					cursor = context.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
					while (cursor.moveToNext()) {
						if (fileName.equals(cursor.getString(1))) {
							delete(context, DocumentsContract.buildDocumentUriUsingTree(parentUri, cursor.getString(0)));
							break;
						}
					}
					return DocumentsContract.createDocument(context.getContentResolver(), parentUri, null, fileName);
				} catch (final Throwable e) {
					// Ignored
				} finally {
					closeQuietly(cursor);
				}
			}
			break;
		}
		return null;
	}
}
