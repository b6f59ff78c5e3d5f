package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import com.galdenor.cdisplay.MainApplication;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.image.ImageUtils;
import com.galdenor.cdisplay.pdfium.PdfiumCore;
import com.galdenor.cdisplay.pdfium.QPAI_2;
import com.galdenor.cdisplay.reader.AbstractPageReader;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;
import app.filename.MimeTypeDetector;
import app.filename.WebpFrameParser;
import app.image.AnimatedFrame;
import app.image.ImageFrame;
import app.image.StaticFrame;
import app.pdf.CacheEntry;
import app.pdf.PdfDocumentStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class PageLoader {
	private static String charsetName = "UTF-8";

	protected final Handler mainHandler;
	private final Queue bitmapTaskPool;
	private final Queue freeUriTasks;
	private final Queue freeFileTasks;
	private final Queue freeMergeTasks;
	private final Queue freeOptionTasks;
	private final Queue freeRotateTasks;
	private final Queue freeDeleteTasks;
	private final Queue freeRenderTasks;
	private final Queue folderTaskPool;
	private final Queue fileTaskPool;
	private final Queue cleanPool;
	private final Queue bufferPool;
	private final Queue decodeResults;
	private final Queue decodeQueue;
	private final Queue downloadPool;
	private final Queue cacheQueue;
	protected final ThreadPoolExecutor renderExecutor;
	protected final ThreadPoolExecutor decodeExecutor;
	protected final ThreadPoolExecutor ioExecutor;
	private final ScheduledThreadPoolExecutor scheduler;
	private DownloadNotifier currentTask = null;

	protected interface ResultCallback {
		void onPageReady(ImageFrame frame, int pageIndex);
	}

	public abstract class MessageTask implements Runnable {
		public void handleMessage2(Message msg) {}
	}

	public class CacheRemoveTask extends MessageTask {
		private Uri uri;
		private long id;

		public void setTarget(Uri uri, long id) {
			this.id = id;
			this.uri = uri;
		}

		@Override
		public void run() {
			MainApplication mainApp = ((MainApplication)ReaderApplication.getInstance());
			ComicDatabase.getInstance(mainApp).clearLocal(mainApp, uri, id);
			// Cleared before the task goes back to its queue so a reused task keeps no old target.
			uri = null;
			id = 0;
			getPendingReloads(PageLoader.this).offer(this);
		}
	}

	public class PositionSaveTask extends MessageTask {
		long docId;
		Uri uri;

		public void init(long docId, Uri uri) {
			this.docId = docId;
			this.uri = uri;
		}

		@Override
		public void run() {
			ComicDatabase.getInstance(ReaderApplication.getInstance()).setComicLocal(docId, uri);
			docId = 0;
			uri = null;
			getPendingCloses(PageLoader.this).offer(this);
		}
	}

	private class PageRenderTask2 extends MessageTask {
		private boolean cropEnabled = false;
		private boolean rotateEnabled = false;
		private boolean fitToWidth = false;
		private int backgroundColor = 0xff000000;
		private boolean thumbnail = false;
		private boolean cancelled = false;
		private Uri fileUri = null;
		private long pageKey = -1;
		private String pageName = null;
		private int pageIndex = -1;
		private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		private PdfDocumentStream pageStream = new PdfDocumentStream();
		private ImageFrame result = null;
		private WeakReference<AbstractPageReader> readerRef = null;
		private int maxPixels = 0;
		private float scale = 1;
		private File cacheFile = null;

		public void setup(int page, AbstractPageReader ctx, boolean thumb, boolean crop,
						  boolean cancel, boolean fitToWidth, boolean rotate, int maxPix, float scale) {
			this.fitToWidth = fitToWidth;
			this.cropEnabled = crop;
			this.cancelled = cancel;
			this.rotateEnabled = rotate;
			this.thumbnail = thumb;
			this.pageIndex = page;
			this.fileUri = ctx.tempUri;
			// ctx.getPage(page) must return an entry, because its id and path are read without a
			// check.
			CacheEntry entry = ctx.getPage(pageIndex);
			this.pageKey = entry.fileId;
			this.pageName = entry.path;
			this.maxPixels = maxPix;
			this.scale = scale;
			this.readerRef = new WeakReference<AbstractPageReader>(ctx);
		}

		@Override
		public void handleMessage2(Message message) {
			AbstractPageReader ctx = this.readerRef.get();
			if(ctx != null) {
				ReaderActivity host = ctx.getHost();
				if(host != null) {
					if(thumbnail) {
						// finishTask runs only for thumbnails that succeeded and were not
						// cancelled, but showRender always runs, even with a null result.
						if (!cancelled && this.result != null)
							finishTask(PageLoader.this, host, this.pageIndex, this.result);
						ctx.showRender(this.pageIndex, this.result, this.cancelled);
					}
					else ctx.onRenderComplete(this.pageIndex, this.result, this.backgroundColor,
							this.scale, cacheFile);
				}
			}

			cacheFile = null;
			fileUri = null;
			thumbnail = false;
			pageKey = -1;
			pageIndex = -1;
			pageName = null;
			// The reader is held weakly so a pending render does not keep it alive. If it is gone,
			// the result is still released.
			readerRef.clear();
			readerRef = null;
			backgroundColor = Color.BLACK;

			// Balances the acquire made in run().
			if(this.result != null) {
				this.result.release();
				this.result = null;
			}

			// Offered back only after every field is reset, since the next setup reuses this
			// instance.
			freeUpdateTaskQueue(PageLoader.this).offer(this);
		}

		@Override
		public void run() {
			boolean success = false;
			AbstractPageReader ctx = this.readerRef.get();

			// Work happens only when isPageRendered returns true. Otherwise result stays null and
			// a failure message is sent.
			if (ctx != null && ctx.isPageRendered(this.pageIndex, cropEnabled, cancelled, scale)) {
				if (thumbnail && !cancelled) {
					Bitmap bitmap = decodeSampled(PageLoader.this, ctx.getHost(), pageIndex, decodeOptions);

					// Thumbnails try decodeSampled first, then a preview source, and fall back to
					// a full decode only if both yield nothing.
					if (bitmap == null) {
						this.result = SourceRouter.createPreviewSource(fileUri, pageIndex,pageKey);
						if (this.result != null) {
							this.result.acquire();
							success = true;
						}
					} else {
						this.result = new StaticFrame(bitmap);
						this.result.acquire();
						success = true;
					}
				}

				if (!success) {
					byte[] buffer = obtainBuffer(PageLoader.this);
					Bitmap bitmap = null;
					try {
						this.cacheFile = null;

						if (!this.thumbnail) {
							ReaderActivity host = ctx.getHost();
							if (host != null) {
								// Full pages get a unique file under a folder for the current task
								// id. Thumbnails pass a null cache file.
								File parent = new File(host.getCacheDir().getPath() + "/reader");
								if (!parent.exists())
									parent.mkdir();
								File subFolder = new File(parent, Integer.toString(host.getTaskId()));
								if (!subFolder.exists())
									subFolder.mkdir();
								this.cacheFile = new File(subFolder, UUID.randomUUID().toString() + ".page");
							}
						}

						if (pageStream.open(fileUri, buffer) == 1 &&
								pageStream.openSource(pageKey, pageName, false, this.cacheFile)) {
							prepareOptions(this.decodeOptions);
							Object tempStore = obtainBuffer(PageLoader.this);
							this.decodeOptions.inTempStorage = (byte[]) tempStore;

							try {
								boolean isFile = AppSettings.isTrueColor(ReaderApplication.getInstance());

								if (MimeTypeDetector.isPdfStream(pageStream)) {
									// cacheFile is opened as a file descriptor just below, so the
									// stream is read to its end and closed first.
									pageStream.skip(Integer.MAX_VALUE);
									pageStream.closeSource();
									PdfiumCore core = new PdfiumCore(ctx.getHost());
									QPAI_2 doc = core.BsUX(ParcelFileDescriptor.open(cacheFile,
											ParcelFileDescriptor.MODE_READ_ONLY));

									if (doc != null) {
										int w, h;

										try {
											core.ueSg(doc, 0);
											double ratio = (double) core.uR1Z(doc, 0) / core.G9d2(doc, 0);

											if (thumbnail) {
												h = ctx.pageSpacing;
											} else {
												// Aims for about 10,000,000 * scale² pixels, capped
												// at maxPixels, then picks h so that h * (h * ratio)
												// is near that target. With scale 1, ratio 0.5 and
												// maxPixels 4,000,000, h = sqrt(8,000,000) = 2828
												// and w = 1414.
												int target = Math.round(10000000 * scale * scale);
												if (target > maxPixels) target = maxPixels;
												h = (int) Math.sqrt(target / ratio);
											}

											w = (int) (h * ratio);
											bitmap = Bitmap.createBitmap(w, h, isFile ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
											// A new bitmap starts as all zero pixels (transparent,
											// or black in RGB_565), so it is filled with white
											// before the page is drawn.
											bitmap.eraseColor(0xffffffff);
											core.NupR(doc, bitmap, 0, 0, 0, w, h);
										} finally {
											// In a finally block so it runs even when sizing or
											// drawing the page throws.
											core.QPAI(doc);
										}

										bitmap = ImageUtils.applyEffects(bitmap, this.cropEnabled);

										if (fitToWidth) {
											this.backgroundColor = ImageUtils.getBitmapByteCount(bitmap);
										}

										if (!this.thumbnail) {
											bitmap = ImageUtils.cropBorders(bitmap, this.rotateEnabled);
										}

										this.result = new StaticFrame(bitmap);
										this.result.acquire();
									}
								} else {
									pageStream.rewind(cacheFile);
									BitmapFactory.decodeStream(pageStream, null, decodeOptions);

									// GIFs get the animated path only for full pages. Thumbnails
									// and other types fall through to the still decode.
									if (this.thumbnail || !"image/gif".equals(decodeOptions.outMimeType)) {
										if (!this.thumbnail && "image/webp".equals(decodeOptions.outMimeType)) {
											pageStream.rewind(cacheFile);

											Canvas testCanvas = new Canvas();

											// If parseFrames returns false, any partial animation
											// is released and the still-image decode below runs
											// instead.
											if (!WebpFrameParser.parseFrames(pageStream, (data, frameIndex, duration, background, blend, reset, lastFrame) -> {
												// The first frame fixes the animation size and the
												// sample size, and turns off bounds-only decoding.
												// Later frames reuse the same options.
												if (this.result == null) {
													this.result = new AnimatedFrame(this.decodeOptions.outWidth, this.decodeOptions.outHeight);
													this.result.acquire();
													int targetPixels = Math.round(decodeOptions.outWidth * decodeOptions.outHeight * this.scale * this.scale);
													if (targetPixels >= this.maxPixels) targetPixels = this.maxPixels;
													this.decodeOptions.inSampleSize = ImageUtils.computeSampleSizeForPixels(decodeOptions.outWidth, decodeOptions.outHeight, targetPixels, ctx.density);
													this.decodeOptions.inJustDecodeBounds = false;
												}

												Bitmap frameBmp = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

												if (frameBmp != null) {
													// A blended frame is drawn over a copy of the
													// previous frame, because the previous bitmap is
													// already stored in the animation.
													if (blend && !reset) {
														Bitmap prev = this.result.getBitmap();

														if (prev != null) {
															Bitmap copy = prev.copy(prev.getConfig(), true);
															testCanvas.setBitmap(copy);
															testCanvas.drawBitmap(frameBmp, 0, 0, null);
															testCanvas.setBitmap(null);
															frameBmp.recycle();
															frameBmp = copy;
														}
													}

													Bitmap proc;
													if (isFile) {
														proc = ensureArgb(frameBmp);
													} else {
														proc = copyBitmap(frameBmp);
													}

													if (this.fitToWidth && frameIndex == 0) {
														this.backgroundColor = background == 0 ? ImageUtils.getBitmapByteCount(proc) : background;
													}
													((AnimatedFrame) this.result).addFrame(proc, duration);
												}
											})) {
												if (result != null) {
													result.release();
													result = null;
												}
											}
											testCanvas.setBitmap(null);
										}
									} else {
										pageStream.skip(Integer.MAX_VALUE);
										pageStream.closeSource();

										try (FileInputStream inStream = new FileInputStream(cacheFile)) {
											BufferedInputStream buffStream = new BufferedInputStream(inStream);
											pl.droidsonroids.gif.QPAI_2 gifDrawable = new pl.droidsonroids.gif.QPAI_2(new pl.droidsonroids.gif.G9d2_2.Vk8L_2(buffStream));
											int count = gifDrawable.G9d2();

											if (count > 0) {
												this.result = new AnimatedFrame(gifDrawable.BaGg(), gifDrawable.funV());
												this.result.acquire();
												bitmap = Bitmap.createBitmap(gifDrawable.BaGg(), gifDrawable.funV(), Bitmap.Config.ARGB_8888);

												// One scratch bitmap is reused for every GIF frame,
												// so each frame is copied before limitPixels. The
												// pixel target uses the bounds read earlier, not the
												// GIF's own size.
												for (int i = 0; i < count; i++) {
													gifDrawable.yPrv(i, bitmap);
													int target = Math.min(Math.round(decodeOptions.outWidth * decodeOptions.outHeight * this.scale * this.scale), this.maxPixels);
													Bitmap.Config conf = isFile ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
													Bitmap fr = ImageUtils.limitPixels(bitmap.copy(conf, true), target, this.cropEnabled, false);

													if (i == 0 && this.fitToWidth) {
														this.backgroundColor = ImageUtils.getBitmapByteCount(fr);
													}

													((AnimatedFrame) this.result).addFrame(fr, gifDrawable.Vk8L(i));
												}

												bitmap.recycle();
											}
										}
									}
								}

								// Nothing produced yet: decode the page as a single still image.
								if (this.result == null) {
									int target;
									if (this.thumbnail) {
										target = ctx.pageSpacing;
										decodeOptions.inSampleSize = ImageUtils.computeSampleSize(decodeOptions.outHeight, target, 1);
									} else {
										target = Math.round(decodeOptions.outWidth * decodeOptions.outHeight * this.scale * this.scale);
										if (target >= this.maxPixels) target = this.maxPixels;
										decodeOptions.inSampleSize = ImageUtils.computeSampleSizeForPixels(decodeOptions.outWidth, decodeOptions.outHeight, target, ctx.density);
									}

									decodeOptions.inJustDecodeBounds = false;
									decodeOptions.outHeight = 0;
									decodeOptions.outWidth = 0;

									if (isFile) {
										applyConfig(decodeOptions);
									} else {
										applyRgbConfig(decodeOptions);
									}

									// Earlier decodes used up the stream, so it is rewound before
									// the real decode.
									pageStream.rewind(cacheFile);
									bitmap = BitmapFactory.decodeStream(pageStream, null, decodeOptions);

									if (bitmap != null) {
										if (isFile) {
											bitmap = ensureArgb(bitmap);
										} else {
											bitmap = copyBitmap(bitmap);
										}

										if (this.fitToWidth) {
											this.backgroundColor = ImageUtils.getBitmapByteCount(bitmap);
										}

										bitmap = this.thumbnail ? ImageUtils.scaleToHeight(bitmap, target, this.cropEnabled) :
												ImageUtils.limitPixels(bitmap, this.maxPixels, this.cropEnabled, this.rotateEnabled);

										this.result = new StaticFrame(bitmap);
										this.result.acquire();
									}
								}
							} catch (Throwable err) {
								// Any failure leaves no result. Only running out of memory shows a
								// message to the user.
								if (err instanceof OutOfMemoryError) {
									ReaderApplication.showToastRes(R.string.render_out_of_memory);
								}
								this.result = null;
								if (bitmap != null) {
									bitmap.recycle();
								}
							} finally {
								// The pooled temp buffer is returned on every path and then
								// detached, so the reused options never keep a buffer that is back
								// in the pool.
								returnBuffer(PageLoader.this, this.decodeOptions.inTempStorage);
								this.decodeOptions.inTempStorage = null;
							}
							pageStream.closeSource();
						}
						pageStream.releaseNative();
					} finally {
						returnBuffer(PageLoader.this, buffer);
					}
					success = this.result != null;
				}
			}

			// The cache file is kept only when a result exists, because it is handed to
			// onRenderComplete. Otherwise it is deleted here.
			File file = this.cacheFile;
			if (file != null && this.result == null) {
				file.delete();
				this.cacheFile = null;
			}

			// The task itself travels as the message object, with what = 1 on success, so
			// handleMessage2 can deliver this result, reset the task and put it back in its pool.
			PageLoader.this.mainHandler.obtainMessage(success ? 1 : 0, this).sendToTarget();
		}
	}

}
