/*
 * Extends the SDK's MegaApiAndroid with a per-account client cache and blocking helpers. getClient
 * parses credentials from a URI, then reuses or builds a client and logs it in through
 * loginSession. loginSession posts a FastLoginTask with runCallback and waits on the task's
 * monitor. loadThumbnail and downloadFile post their work the same way, resolve the node through
 * MegaDocumentFile, and block the caller until the SDK callbacks set flags on a listener. Those
 * flags are read and written only inside synchronized blocks.
 */
package com.galdenor.cdisplay.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.image.UiUtils;

import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;
import app.image.ImageFrame;
import app.image.StaticFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.UUID;

import nz.pribenia.sdk.MegaApiAndroid;
import nz.pribenia.sdk.MegaApiJava;
import nz.pribenia.sdk.MegaError;
import nz.pribenia.sdk.MegaNode;
import nz.pribenia.sdk.MegaRequest;
import nz.pribenia.sdk.MegaRequestListenerInterface;
import nz.pribenia.sdk.MegaTransfer;
import nz.pribenia.sdk.MegaTransferListenerInterface;

public class MegaClient extends MegaApiAndroid {
	/**
	 * Holds the clients that logged in, keyed by "login@host". It is touched only inside
	 * getClient, which is static synchronized, so all access runs under the class lock.
	 */
	private final static HashMap clientCache = new HashMap();

	/**
	 * Created on the first loginSession call and reused after that, so the session key passed on
	 * that first call is the one every later call uses.
	 */
	private LoginTask loginTask = null;

	public MegaClient(final String key) {
		// The same "login@host" key names this client's cache directory. A null key, or a
		// directory that cannot be created, passes a null path to the SDK.
		super("MEGA_APP_KEY", getUserAgent(), key != null ? getCachePath(key) : null);
		retrySSLerrors(true);
		setDownloadMethod(4);
	}

	/**
	 * Chains a login into a node fetch on one listener, and sets the done and success flags that
	 * loginSession waits on.
	 */
	abstract class LoginTask implements Runnable, MegaRequestListenerInterface {
		public boolean success = false;
		public boolean done = false;

		public void onRequestStart(MegaApiJava api, MegaRequest request) {
		}

		public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
		}

		public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
		}

		// request type 0 is the login, type 9 the node fetch that follows it
		public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
			if (e.getErrorCode() == 0) {
				if (request.getType() == 0) {
					// Success on the login returns without setting done, so the waiter keeps
					// blocking until the fetch (type 9) finishes on this same listener.
					MegaClient.this.fetchNodes(this);
					return;
				} else if (request.getType() == 9) {
					success = true;
				}
			} else {
				// A login failing with -26 returns with no toast.
				if (request.getType() == 0 && e.getErrorCode() == -26) {
					synchronized (this) {
						done = true;
						notify();
					}
					return;
				}
				// For other errors, only login and fetch failures show a toast. success is not
				// changed here before done is set.
				if (request.getType() == 0 || request.getType() == 9) {
					ReaderApplication.showToast(e.getErrorString());
				}
			}
			synchronized (this) {
				done = true;
				notify();
			}
		}
	}

	/**
	 * Example: authority "u:p@h" splits into ["u:p","h"], then into ["u","p"], giving key "u@h"
	 * and password "p". A password containing ':' or a missing '@' gives another array length, and
	 * the method returns null.
	 */
	public static synchronized MegaClient getClient(final Uri uri) {
		String cred[] = uri.getAuthority().split("@");
		if (cred.length != 2) {
			return null;
		}
		String host = cred[1];
		cred = cred[0].split(":");
		if (cred.length != 2) {
			return null;
		}
		String login = cred[0];
		String password = cred[1];
		String key = login + "@" + host;
		MegaClient client = (MegaClient) clientCache.get(key);
		if (client != null) {
			// For a cached client, the login result is ignored and the client is returned anyway.
			client.loginSession(password);
			return client;
		}
		client = new MegaClient(key);
		// A new client is cached only after its login succeeds. Otherwise it is dropped and the
		// method returns null.
		if (client.loginSession(password)) {
			clientCache.put(key, client);
			return client;
		}
		return null;
	}

	public static ImageFrame loadThumbnail(Uri uri) {
		MegaClient client = getClient(uri);
		if (client != null) {
			SimpleRequestListener listener = new SimpleRequestListener();
			File target = ReaderApplication.getInstance().getTempDir();
			// Gives each call its own random file name in the temp dir, so concurrent thumbnail
			// loads do not collide.
			final File out = new File(target, UUID.randomUUID().toString());
			client.runCallback(() -> {
				MegaNode node = MegaDocumentFile.resolveNode(client, uri);
				if (node != null && node.hasThumbnail()) {
					client.getThumbnail(node, out.toString(), listener);
				} else {
					// With no node or no thumbnail, done is set here, because no SDK callback
					// would come to wake the waiter.
					synchronized (listener) {
						listener.done = true;
						listener.notify();
					}
				}
			});
			synchronized (listener) {
				try {
					// The loop checks done before waiting, so a notify that arrives before the
					// wait is not missed. An interrupt ends the wait early and falls through to
					// the file check.
					while (!listener.done)
						listener.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (out.exists()) {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inSampleSize = 0;
				bmOptions.outHeight = bmOptions.outWidth = 0;
				bmOptions.outMimeType = null;
				bmOptions.inJustDecodeBounds = false;
				// RGB_565 uses 2 bytes per pixel. An OutOfMemoryError shows a toast, and other
				// decode failures are swallowed. The temp file is deleted whether decoding worked
				// or not.
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bm = null;
				try {
					bm = BitmapFactory.decodeFile(out.getPath(), bmOptions);
				} catch (Throwable e) {
					if (e instanceof OutOfMemoryError) {
						ReaderApplication.showToastRes(R.string.msgOutOfMemory);
					}
				}
				out.delete();
				if (bm != null) {
					return new StaticFrame(bm);
				}
			}
		}
		return null;
	}

	private static String getUserAgent() {
		// Builds "CDisplayEx/1.3.92 (Android; proPlay; release)".
		StringBuilder agent = new StringBuilder(100);
		agent.append("CDisplayEx").append('/').append("1.3.92").append(' ');
		agent.append('(').append("Android").append(';').append(' ');
		agent.append("proPlay").append(';').append(' ');
		agent.append("release").append(')');
		return agent.toString();
	}

	/**
	 * Blocks until the transfer finishes. Returns false when no client or node is found, the
	 * output stream cannot be opened, the transfer never starts or ends with an error, or the
	 * callback cancels.
	 */
	public static boolean downloadFile(final Uri uri, final Uri out, final UiUtils.CopyCallback callback) {
		MegaClient client = getClient(uri);
		if (client != null) {
			final TransferListener transferListener = new TransferListener();
			client.runCallback(() -> {
				MegaNode node = MegaDocumentFile.resolveNode(client, uri);
				if (node != null) {
					// A file URI is downloaded directly to its path. Any other URI streams into an
					// output stream opened from the URI.
					if (UriHelper.isFileUri(out)) {
						client.startDownload(node, out.getPath(), out.getLastPathSegment(), null, true, null,
								1, 1, transferListener);
						return;
					} else {
						try {
							client.startUnbufferedDownload(node,
									DocumentFileUtils.openOutputStream2(ReaderApplication.getInstance(), out), transferListener);
							return;
						} catch (FileNotFoundException e) {
						}
					}
				}
				// Reached when there is no node or the stream cannot open. The listener's state is
				// still -1, so the waiting loop returns false.
				synchronized (transferListener) {
					transferListener.pending = true;
					transferListener.notify();
				}
			});
			boolean cancelRequested = false;
			// Starts at 0 only so the loop runs. The real value comes from the listener.
			int state = 0;
			// states set by TransferListener: -1 failed, 0 started, 1 progress, 2 finished
			while (state != 2) {
				long bytesTransferred;
				long totalBytes;
				// Fields are copied under the lock and the callback runs outside it, so a slow
				// callback does not hold the monitor the SDK callbacks need. Several callbacks
				// arriving before a wake-up merge into one, and only the latest state is seen.
				// cancelRequested is handed to the listener here, on the next pass after
				// onProgress returns false.
				synchronized (transferListener) {
					try {
						while (!transferListener.pending)
							transferListener.wait();
						transferListener.pending = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					state = transferListener.state;
					bytesTransferred = transferListener.bytesTransferred;
					totalBytes = transferListener.totalBytes;
					transferListener.cancelRequested = cancelRequested;
				}
				if (state == -1) {
					return false;
				}
				if (state == 0) {
					callback.checkLength(totalBytes);
				} else if (state == 1) {
					if (!callback.onProgress(bytesTransferred, totalBytes)) {
						cancelRequested = true;
					}
				}
			}
			// A transfer that finishes after a cancel was requested still reports failure.
			return !cancelRequested;
		}
		return false;
	}

	private static String getCachePath(String dir) {
		final File cache = ReaderApplication.getInstance().getCacheDir();
		final File mca = new File(cache, "mega");
		// Example: "u@h" becomes the directory cacheDir/mega/u%40h. If mkdirs fails, the method
		// returns null.
		final File file = new File(mca, Uri.encode(dir));
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		return file.getPath();
	}

	public void clearCache() {
		// basePath is the inherited field that holds the cache path passed to the constructor, and
		// it may be null.
		String basePath = this.basePath;
		if (basePath != null) {
			UiUtils.deleteRecursively(basePath, false);
		}
	}

	public boolean loginSession(final String session) {
		if (loginTask == null) {
			loginTask = new FastLoginTask(this, session);
		}
		// done is reset before each run, because the task object is reused. success is not reset.
		loginTask.done = false;
		this.runCallback(loginTask);
		synchronized (loginTask) {
			try {
				while (!loginTask.done)
					loginTask.wait();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return loginTask.success;
	}

	/**
	 * Reports completion for a single request. loadThumbnail waits on done, and success records
	 * whether the code was API_OK.
	 */
	private static class SimpleRequestListener implements MegaRequestListenerInterface {
		public boolean success = false;
		public boolean done = false;

		public void onRequestStart(MegaApiJava api, MegaRequest request) {
		}

		public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
		}

		public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
		}

		public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
			synchronized (this) {
				success = e.getErrorCode() == MegaError.API_OK;
				done = true;
				notify();
			}
		}
	}

	/**
	 * Carries transfer progress from SDK callbacks to the thread in downloadFile. state is -1
	 * until a start or finish callback sets it.
	 */
	private static class TransferListener implements MegaTransferListenerInterface {
		public long bytesTransferred = 0;
		public long totalBytes = 0;
		public int state = -1;
		public boolean cancelRequested = false;
		/** Set with each notify and cleared by the waiter, so a notify sent before it waits is not lost. */
		public boolean pending = false;

		public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
			synchronized (this) {
				state = 0;
				totalBytes = transfer.getTotalBytes();
				pending = true;
				notify();
			}
		}

		public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {
			synchronized (this) {
				long bytes = transfer.getTransferredBytes();
				// Only a rising byte count wakes the waiter. Updates of 100, 100 and then 50
				// notify once.
				if (bytes > bytesTransferred) {
					bytesTransferred = bytes;
					state = 1;
					pending = true;
					notify();
				}
			}
			// The cancel flag is read and cleared outside the lock, and the transfer is cancelled
			// through the API that reported the update.
			if (cancelRequested) {
				api.cancelTransfer(transfer);
				cancelRequested = false;
			}
		}

		public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
		}

		public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError error) {
			synchronized (this) {
				// A finish without error reports state 2, and an error reports -1.
				state = error.getErrorCode() == MegaError.API_OK ? 2 : -1;
				pending = true;
				notify();
			}
		}

		public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {
			return true;
		}

		public void onFolderTransferUpdate(MegaApiJava api, MegaTransfer transfer, int stage, long folderCount, long createdFolderCount, long fileCount,
				String currentFolder, String currentFileName) {
		}
	}
}
