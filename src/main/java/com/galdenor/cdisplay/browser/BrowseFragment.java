/*
 * Shows the items under one browse uri as a RecyclerView of comics and folders in one of three
 * layouts: layout mode 0 gives icon rows, 1 gives list cards and 2 gives grid tiles. reloadItems
 * and reloadSearch authenticate through SourceRouter and then queue a file operation. Its result
 * arrives in onListLoaded, which hands the list to the adapter's ListDiffer, and the differ turns
 * each change into an adapter notification. FileListAdapter binds each item into a FileViewHolder,
 * or into a PlaceholderViewHolder for separator-scheme uris. The holders read fragment state such
 * as layoutMode, viewMode, columnCount and pixel sizes, which onCreate and the size-change and
 * resume callbacks must set before binding. Covers come from the application bitmap cache or are
 * queued with the file helper, which calls back onItemResult; selection lives in the shared
 * SelectionSet, and transfer progress arrives through the TransferQueue listener registered in
 * onAttach and removed in onDetach.
 */
package com.galdenor.cdisplay.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.EmptyStorageProvider;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;

import app.core.BrowserActivity;
import app.core.FragmentCache;
import app.core.PageLoader;
import app.core.ReaderApplication;
import app.core.SelectionSet;
import app.core.TransferQueue;
import app.filename.ListDiffer;
import app.filename.MenuUtil;
import app.filename.TextEllipsizer;
import app.image.BrowseSortSheet;
import app.image.BrowserCallback;
import app.image.ImageFrame;
import app.image.RecycledBitmapDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements four callback roles: TransferQueue progress (onProgress, onCancelled, onFinished),
 * PageLoader list results (onListLoaded), menu item clicks for the navigation entries
 * (onMenuItemClick) and FragmentCache release (suspend and release).
 */
public class BrowseFragment extends Fragment implements 
    TransferQueue.ProgressListener, PageLoader.ListCallback, MenuItem.OnMenuItemClickListener, FragmentCache.Releasable
{
	/**
	 * Holder for rows whose uri has the separator scheme. It only decides how many columns the row
	 * spans; progress, recycling and selection calls do nothing for it.
	 */
	public class PlaceholderViewHolder extends ItemViewHolder {
		public PlaceholderViewHolder(View itemView) {
			super(itemView);
		}
		
		@Override
		public void bind(Context context, int itemPosition, ComicDatabase.Comic item, boolean focused) {
			// The row spans every column unless viewMode equals columnCount. For example, viewMode
			// 1 with columnCount 2 gives a full-width row, while 2 and 2 gives a single-column
			// cell.
			setFullWidth(viewMode != columnCount);
		}

        @Override
        public void bindProgress(int progress) {

        }

        @Override
		public void recycle() {
    	}

		@Override
		public void setSelectedState(boolean focused) {
		}

        @Override
        public void hideProgress() {

        }
    }
	
	/**
	 * Binds one Comic into a MaterialCardView and also serves as the PageLoader.ItemCallback for
	 * its own cover load, so onItemResult writes straight into these views. Every helper
	 * dereferences item, so each of them relies on bind having run first.
	 */
	public class FileViewHolder extends ItemViewHolder
		implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, PageLoader.ItemCallback
	{
		/**
		 * Set on every bind. The cancel click, findViewHolderById, the selection calls and
		 * onItemResult all read the current value, so they always act on the item last bound here.
		 */
		public ComicDatabase.Comic item;

		final TextView titleView;
		final TextView subtitleView;
		final ChipGroup chipGroup;
		final TextView descriptionView;
		final ImageView thumbnail;
		final MaterialCardView card;
		final View selectionOverlay;
		public final LinearLayout textContainer;
        public final LinearLayout detailsContainer;
		final ImageView badgeIcon;
        final TextView pathView;
        final TextView countBadge;
        final ProgressBar progressBar;
        final CircularProgressBar circularProgress;
		
		/**
		 * The five pixel sizes come from 1, 2, 4, 10 and 10 dp and are computed once per holder.
		 * They stay 0 if the view has no context.
		 */
		private int hairlinePx;
		private int elevationPx;
		private int marginPx;
		private int leftMarginPx;
		private int rightMarginPx;
		
		FileViewHolder(View view) {
			super(view);
			
			Context context = view.getContext();
			if(context != null) {
				hairlinePx = (int)UiUtils.dpToPx(context, 1);
				elevationPx = (int)UiUtils.dpToPx(context, 2);
				marginPx = (int)UiUtils.dpToPx(context, 4);
				leftMarginPx = (int)UiUtils.dpToPx(context, 10);
				rightMarginPx = (int)UiUtils.dpToPx(context, 10);
			}

			card = (MaterialCardView)view;
			textContainer = view.findViewById(R.id.list_text_container);
			detailsContainer = view.findViewById(R.id.list_details_container);
			titleView = view.findViewById(R.id.list_title);
			subtitleView = view.findViewById(R.id.list_subtitle);
			chipGroup = view.findViewById(R.id.list_chips_group);
			descriptionView = view.findViewById(R.id.list_description);
			thumbnail = view.findViewById(R.id.list_image);
			selectionOverlay = view.findViewById(R.id.selection_overlay);
			badgeIcon = view.findViewById(R.id.list_badge);
			pathView = view.findViewById(R.id.list_path_text);
			countBadge = view.findViewById(R.id.list_count_badge);
			progressBar = view.findViewById(R.id.list_progress_bar);
			circularProgress = view.findViewById(R.id.list_progress_indicator);
			
			// Tapping the circular download indicator cancels the transfer for the id of the item
			// bound at the time of the tap, not at the time of construction.
			circularProgress.setOnClickListener(view1 -> {
                ReaderApplication.getStorageHelper().cancel(item.id);
            });
			
		}

        /**
         * Sizes the thumbnail box from viewMode, centers the crop and then shows the cover. In
         * case 0 the ratio comes from getNearestAspectRatio; for a ratio of 1.5 and a size of 100,
         * h = 150 and w = 150 / 1.5 = 100. For a ratio below 1 the ratio is doubled first, so 0.75
         * also gives h = 150 and w = 100. A viewMode outside 0 to 4 leaves the box as it is but
         * still sets the drawable.
         */
        private void bindSizedThumbnail(ImageFrame bitmap, int size) {
            RecycledBitmapDrawable drawable = new RecycledBitmapDrawable(bitmap);
            switch(viewMode) {
                case 0: {
                    float ratio = AppSettings.getNearestAspectRatio(bitmap.getWidth(), bitmap.getHeight());
                    int w, h;
                    if (ratio >= 1) {
                        h = (int) (size * ratio);
                        w = (int) (h / ratio);
                    } else {
                        h = (int) (size * ratio * 2);
                        w = (int) (h / (ratio * 2));
                    }
                    setThumbnailLayout(0, 0, h, w);
                    centerThumbnail(drawable);
                    break;
                }
                case 1:
                    setThumbnailLayout(0, 0, size, size);
                    centerThumbnail(drawable);
                    break;
                case 2:
                case 3:
                case 4: {
                    setThumbnailLayout(0, 0, (int)(size * AppSettings.getZoomRatio(viewMode)), size);
                    centerThumbnail(drawable);
                    break;
                }
            }
            thumbnail.setImageDrawable(drawable);
        }

        /**
         * The drawable is set before applyThumbnailScale runs, because the scaling reads the
         * bitmap and the box that are current at that moment.
         */
        private void bindFullThumbnail(ImageFrame bitmap) {
            RecycledBitmapDrawable drawable = new RecycledBitmapDrawable(bitmap);
            thumbnail.setImageDrawable(drawable);
            applyThumbnailScale(drawable);
        }

        /**
         * Takes the margins first, then the height, then the width; callers pass the height before
         * the width. The progress indicator is resized along with the thumbnail so it always stays
         * in proportion.
         */
        private void setThumbnailLayout(int leftMargin, int rightMargin, int height, int width) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            layoutParams.leftMargin = leftMargin;
            layoutParams.rightMargin = rightMargin;
            thumbnail.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) circularProgress.getLayoutParams();
            // The circular progress indicator is half the thumbnail size, rounded, and a layout
            // sentinel such as wrap-content is kept as it is. Example:
            // a 150 x 100 thumbnail gives a 75 x 50 indicator.
            layoutParams.height = height < 0 ? height : Math.round(height * 0.5f);
            layoutParams.width = width < 0 ? width : Math.round(width * 0.5f);
            circularProgress.setLayoutParams(layoutParams);
        }

        /**
         * Always makes the box a square of the given size. Only when displayIcon is true does it
         * replace the drawable with the item's icon; otherwise the current drawable stays.
         */
        private void loadPlaceholder(Context context, boolean displayIcon, int size) {
            setThumbnailLayout(0, 0, size, size);
            if (displayIcon) {
                RecycledBitmapDrawable icon = ReaderApplication.getInstance().getResourceBitmap(context, item.getIconRes(), size, size);
                thumbnail.setImageDrawable(icon);
            }
        }

        /**
         * Shows the item's icon at iconSize square, centered without cropping, on a transparent
         * background, for the icon-row layout.
         */
        private void bindIconPlaceholder() {
            ReaderApplication app = ReaderApplication.getInstance();
            thumbnail.setImageDrawable(app.getResourceBitmap(getActivity(), item.getIconRes(), iconSize, iconSize));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumbnail.setBackgroundColor(0);
        }

        /**
         * Remote items choose the case from viewMode, other items from columnCount. Case 0 resizes
         * one side to the cover's ratio and scrolls; cases 1 to 4 only center the crop; any other
         * value leaves the image unadjusted.
         */
        private void applyThumbnailScale(RecycledBitmapDrawable drawable) {
            int scaleMode = (item.isRemote() ? viewMode : columnCount);
            switch (scaleMode) {
                case 0:
                    fitThumbnailScroll(drawable);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    centerThumbnail(drawable);
                    break;
            }
        }

        /**
         * Colors the overlay by locType. Type 0 gets the remote color only when isSortBySize is
         * true, type 1 the bookmark color, and type 2 the active color when category is below 0
         * and the finished color otherwise. The overlay is made visible in every case, including a
         * transparent one.
         */
        private void updateSelectionBackground() {
            switch (item.locType) {
                case 0:
                    if(isSortBySize()) {
                        selectionOverlay.setBackgroundColor(getResources().getColor(R.color.browsePageRemote));
                    }
                    else {
                        selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                case 1:
                    selectionOverlay.setBackgroundColor(getResources().getColor(R.color.browsePageBookmark));
                    break;
                case 2:
                    selectionOverlay.setBackgroundColor(getResources().getColor(item.category<0 ? R.color.browsePageActive : R.color.browsePageFinished));
                    break;
                default:
                    selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
            selectionOverlay.setVisibility(View.VISIBLE);
        }

        /**
         * If a recycled bitmap is already shown, the icon bitmap is fetched and compared with it.
         * When the two are equal, the extra reference just obtained is released and the old image
         * stays; otherwise the old one is released, the box resized and the new one shown. With
         * nothing shown, it falls back to loadPlaceholder with the icon.
         */
        private void refreshThumbnail(Context context, int size) {
            RecycledBitmapDrawable oldBitmap = findThumbnail(thumbnail);
            if (oldBitmap != null) {
                RecycledBitmapDrawable newBitmap = ReaderApplication.getInstance().getResourceBitmap(context, item.getIconRes(), size, size);
                if (oldBitmap.equals(newBitmap)) {
                    newBitmap.release();
                } else {
                    RecycledBitmapDrawable.releaseFrom(thumbnail);
                    setThumbnailLayout(0, 0, size, size);
                    thumbnail.setImageDrawable(newBitmap);
                }
            } else {
                loadPlaceholder(context, true, size);
            }
        }

        /**
         * Layout mode 1 keeps the box height and derives the width, while mode 2 keeps the width
         * and derives the height; mode 0 changes nothing. For a ratio of 1 or more the crop is
         * then scrolled to center vertically. For example, a 200 x 400 bitmap in a box 100 wide
         * and 150 high scales to 200 high, giving an offset of -(200 - 150) / 2 = -25.
         */
        private void fitThumbnailScroll(RecycledBitmapDrawable bitmap) {
            Bitmap unscaledBitmap = bitmap.getBitmap();
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            float ratio = AppSettings.getNearestAspectRatio(unscaledBitmap.getWidth(), unscaledBitmap.getHeight());

            if (ratio >= 1) {
                if (layoutMode == 1) {
                    int newValue = (int) (layoutParams.height / ratio);
                    if (layoutParams.width != newValue) {
                        layoutParams.width = newValue;
                        thumbnail.setLayoutParams(layoutParams);
                    }
                } else if (layoutMode == 2) {
                    int newValue = (int) (layoutParams.width * ratio);
                    if (layoutParams.height != newValue) {
                        layoutParams.height = newValue;
                        thumbnail.setLayoutParams(layoutParams);
                    }
                } else {
                    // Layout mode 0 returns here, before the scroll, so icon rows are never
                    // offset.
                    return;
                }
                int offset = -(unscaledBitmap.getHeight() * layoutParams.width / unscaledBitmap.getWidth() - layoutParams.height) / 2;
                int scrollPos = thumbnail.getScrollX();
                thumbnail.scrollTo(scrollPos, offset);

            } else {
                if (layoutMode == 1) {
                    int newValue = (int) (layoutParams.height / (ratio * 2));
                    if (layoutParams.width != newValue) {
                        layoutParams.width = newValue;
                        thumbnail.setLayoutParams(layoutParams);
                    }
                } else if (layoutMode == 2) {
                    int newValue = (int) (layoutParams.width * (ratio * 2));
                    if (layoutParams.height != newValue) {
                        layoutParams.height = newValue;
                        thumbnail.setLayoutParams(layoutParams);
                    }
                }
            }
        }

        /**
         * The badge is always hidden on the favorites uri (isHiddenOn). Elsewhere, remote items
         * show it when selected and other items show it once lastPage is above 0.
         */
        private void updateBadgeVisibility() {
            boolean show = !isHiddenOn() && (item.isRemote() ? item.selected : item.lastPage > 0);
            badgeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /**
         * Compares the box's height-to-width ratio with the bitmap's. If the bitmap is relatively
         * taller, it scrolls vertically: a 100 x 200 bitmap in a box 100 wide and 150 high gives
         * translateY = -(200 - 150) / 2 = -25. If the ratio nearly equals
         * getScaleFactor(columnCount), it returns without scrolling. Otherwise it shifts
         * horizontally: a 200 x 100 bitmap in a 100 x 100 box gives (200 - 100) / 2 = 50, negated
         * to -50 when item.available is set.
         */
        private void centerThumbnail(RecycledBitmapDrawable bitmap) {
            Bitmap unscaledBitmap = bitmap.getBitmap();
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();

            float ratio = (float) unscaledBitmap.getHeight() / unscaledBitmap.getWidth();
            int translateY, translateX;
            if ((float) layoutParams.height / layoutParams.width < ratio) {
                translateY = -(unscaledBitmap.getHeight() * layoutParams.width / unscaledBitmap.getWidth() - layoutParams.height) / 2;
                translateX = thumbnail.getScrollX();
            } else if (AppSettings.isAlmostEqual(ratio, AppSettings.getScaleFactor(columnCount))) {
                return;
            } else {
                translateX = ((unscaledBitmap.getWidth() * layoutParams.height / unscaledBitmap.getHeight() - layoutParams.width) / 2);
                if (item.available) {
                    translateX = -translateX;
                }
                translateY = thumbnail.getScrollY();
            }
            thumbnail.scrollTo(translateX, translateY);
        }

        /**
         * The chips are rebuilt from scratch on every bind. Folders (a FolderEntry source or a
         * directory) get count chips for the folder, page, last-page and favorite counts, and the
         * last-page chip is skipped on the favorites uri. Files get plain chips chosen by the uri
         * predicates, locType and category. The group is hidden when no chip was added.
         */
        void addChips() {
            chipGroup.removeAllViews();
            if((item.source instanceof ComicDatabase.FolderEntry) || item.isDirectory()) {
                addCountChip(R.layout.chip_folders, item.folder, item.status);
                addCountChip(R.layout.chip_pages, item.pageCount, item.status);
                if(!isHiddenOn()) {
                    if(item.selected) {
                        // On the favorites uri branch this is skipped, but elsewhere a selected
                        // folder also refreshes its badge here.
                        updateBadgeVisibility();
                    }
                    addCountChip(R.layout.chip_last_page, item.lastPage, item.status);
                }
                addCountChip(R.layout.chip_favorites, item.favorite, item.status);
            }
            else {
                // Outside the download uri, a file with a localUri gets the folders chip.
                if(!isFilterEnabled() && item.localUri != null) {
                    addChipFromLayout(R.layout.chip_folders);
                }
                if(item.locType==0) {
                    if(isSortBySize()) {
                        addChipFromLayout(R.layout.chip_download);
                    }
                }
                else if(item.locType==1) {
                    addChipFromLayout(R.layout.chip_pages);
                }

                if(!isHiddenOn() && item.lastPage > 0) {
                    addChipFromLayout(R.layout.chip_last_page);
                }

                if(item.locType==2) {
                    if(item.category < 0) {
                        addChipFromLayout(R.layout.chip_favorites);
                    }
                    else {
                        addChipFromLayout(R.layout.chip_active);
                    }
                }
            }
            if(chipGroup.getChildCount() > 0) {
                chipGroup.setVisibility(View.VISIBLE);
            }
            else {
                chipGroup.setVisibility(View.GONE);
            }
        }

        /**
         * The value passed in is ignored. The indicator state is read fresh from the
         * TransferQueue, so a late or repeated callback cannot leave a stale value.
         */
        @Override
        public void bindProgress(int position) {
            updateDownloadProgress();
        }

        /**
         * Cover-load callback. It does nothing once the fragment is no longer added. For local
         * files it also records the page count: a status of 0 with totalCount 24 becomes 24, while
         * a status already at 30 stays 30.
         */
        @Override
        public void onItemResult(ImageFrame bitmap, int totalCount, boolean available) {
            if(BrowseFragment.this.isAdded()) {
                if (bitmap != null) {
                    if (!item.isDirectory() && !item.isRemote()) {
                        if (item.status <= 0 && totalCount > 0) {
                            item.status = totalCount;
                        }
                    }
                    item.available = available;

                    // A directory gets a sized cover only in card mode with layout mode 1 or 2;
                    // grid mode uses maxTileSize only while the folder grid is on. Any other
                    // directory only updates its overlay color.
                    if (item.isDirectory()) {
                        if (layoutMode != 0 && cardMode) {
                            switch (layoutMode) {
                                case 1:
                                    bindSizedThumbnail(bitmap, minTileSize);
                                    break;
                                case 2:
                                    if (showFolderGrid) {
                                        bindSizedThumbnail(bitmap, maxTileSize);
                                    } else {
                                        bindSizedThumbnail(bitmap, minTileSize);
                                    }
                                    break;
                            }
                        } else {
                            updateSelectionBackground();
                        }
                    } else {
                        // For files, mode 0 updates only the overlay color, mode 1 shows the full
                        // cover and mode 2 also fills the reading progress bar.
                        switch (layoutMode) {
                            case 0:
                                updateSelectionBackground();
                                break;
                            case 1:
                                bindFullThumbnail(bitmap);
                                break;
                            case 2:
                                bindFullThumbnail(bitmap);
                                updateProgressBar();
                                selectionOverlay.setVisibility(View.GONE); // grid, no background selection
                                break;
                        }
                    }
                } else if (item.isDirectory()) {
                    switch (layoutMode) {
                        case 1:
                            refreshThumbnail(getActivity(), SourceRouter.isAccepted(item.getUri3()) && item.status > 0 ? minTileSize : largeIconSize);
                            break;
                        case 2:
                            if (showFolderGrid) {
                                setPathText(item.getTitle(), false);
                                refreshThumbnail(getActivity(), maxTileSize);
                            } else {
                                refreshThumbnail(getActivity(), SourceRouter.isAccepted(item.getUri3()) && item.status > 0 ? minTileSize : largeIconSize);
                            }
                            break;
                    }
                } else {
                    // A file with no cover shows the export_book resource at spacing by
                    // bannerHeight. Grid tiles also show either the extension or the title as
                    // top-aligned path text.
                    RecycledBitmapDrawable.releaseFrom(this.thumbnail);
                    this.thumbnail.setImageDrawable(ReaderApplication.getInstance().getResourceBitmap(getActivity(), R.drawable.export_book, spacing, bannerHeight));
                    if (layoutMode == 2) {
                        setPathText(showTitles ? item.source.getExtension() : item.getTitle(), true);
                    }
                    // Remote grid tiles crop and shift up by a quarter of the box width; a width
                    // of 200 gives scrollTo(0, -50).
                    if (item.isRemote() && layoutMode == 2) {
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnail.scrollTo(0, -thumbnail.getLayoutParams().width / 4);
                    }
                }
            }
        }

        /**
         * Types 1 and 2 differ only in the drawable. The max is status, and the progress is the
         * whole status when category is below 0, otherwise category + 1; status 20 with category 4
         * shows 5 of 20. Any other locType hides the bar.
         */
        void updateProgressBar() {
            switch(item.locType) {
                case 1:
                    progressBar.setProgressDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.progress_horizontal_remote, null));
                    progressBar.setMax(item.status);
                    progressBar.setProgress(item.category<0 ? item.status : item.category + 1);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    progressBar.setProgressDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.progress_horizontal, null));
                    progressBar.setMax(item.status);
                    progressBar.setProgress(item.category<0 ? item.status : item.category + 1);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * A queued transfer shows the indicator at 0. Otherwise a status of 0 or more is shown as
         * the value, and a negative status hides the indicator. The queued check comes first, so
         * the status is not shown while the item is still waiting.
         */
        public void updateDownloadProgress() {
			TransferQueue storageHelper = ReaderApplication.getStorageHelper();
			CircularProgressBar progressBar = circularProgress;
			long id = item.id;
            if(storageHelper.isQueued(id)) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
			else {
                int value = storageHelper.getStatus(id);
                if(value >= 0) {
                    progressBar.setProgress(value);
                    progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    progressBar.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Shown only in stats mode, for remote items whose status is above 1. The end padding is
         * smallGap (5 dp) below 10, hairlineWidth (1 dp) above 99 and thinGap (2 dp) in between,
         * and the text drops from 12 sp to 10 sp above 99. For example, 150 gives 10 sp text with
         * 1 dp padding.
         */
        void updateCountBadge(boolean statsMode) {
            if(statsMode && item.status>1 && item.isRemote()) {
                countBadge.setText(Integer.toString(item.status));
                countBadge.setPaddingRelative(0, 0, item.status<10 ? smallGap : (item.status>99 ? hairlineWidth : thinGap), 0);
                countBadge.setTextSize(item.status>99 ? 10 : 12);
                countBadge.setVisibility(View.VISIBLE);
            }
            else {
                countBadge.setVisibility(View.GONE);
            }
        }

        /**
         * A FolderEntry shows its pageCount with getSize2 formatted as a size, or an empty size
         * when that is 0. A directory hides the subtitle when status is 0 or less and returns
         * before the final visibility call; otherwise item.date is formatted as the size. A file
         * always shows its size and picks one of three plurals from status and category; status 20
         * with category 4 uses pages_active with 5 and 20.
         */
        void updateSizeText() {
			if ((item.source instanceof ComicDatabase.FolderEntry)) {
				ComicDatabase.FolderEntry folderEntry = (ComicDatabase.FolderEntry) item.source;
				String size = (item.source.getSize2() > 0 ? Formatter.formatFileSize(getContext(), item.source.getSize2()) : "");
				subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.page_plural, folderEntry.pageCount), folderEntry.pageCount, size));
			} else if (item.isDirectory()) {
                if(item.status <= 0) {
                    subtitleView.setVisibility(View.GONE);
                    return;
                }
                String size = (item.date > 0 ? Formatter.formatFileSize(getContext(), item.date) : "");
                subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.page_plural, item.status), item.status, size));
            }
            else {
                String size = " " + Formatter.formatFileSize(getContext(), item.source.getSize2()) + ".";
                if(item.status > 0) {
                    if(item.category<0) {
                        subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.images_file_plural, item.status), item.status, size));
                    }
                    else if(item.category+1==item.status) {
                        subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.pages_finished, item.status), item.status, size));
                    }
                    else {
                        subtitleView.setText(String.format(getResources().getQuantityString(R.plurals.pages_active, item.category+1), item.category+1, item.status, size));
                    }
                }
                else {
                    subtitleView.setText(size);
                }
            }
            subtitleView.setVisibility(View.VISIBLE);
        }

        /**
         * Releases the previous cover, clears the tag, resets the scroll and sets the details
         * height to MATCH_PARENT before any branch runs, so no state from a recycled row leaks
         * into this one. Then it branches on directory versus file and on layoutMode. A cached
         * cover is bound at once; otherwise a load is queued with this holder as the callback, and
         * the result lands in onItemResult.
         */
        @Override
		public void bind(Context context, int itemPosition, ComicDatabase.Comic item, boolean focused) {
			RecycledBitmapDrawable.releaseFrom(thumbnail);
			this.item = item;
            thumbnail.setTag(null);

            MaterialCardView card = (MaterialCardView)itemView;
            StaggeredGridLayoutManager.LayoutParams cardLayoutParams = (StaggeredGridLayoutManager.LayoutParams)card.getLayoutParams();
            ViewGroup.LayoutParams detailsLayoutParams = detailsContainer.getLayoutParams();

            detailsLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            thumbnail.scrollTo(0, 0);

            ReaderApplication app = ReaderApplication.getInstance();
			// Directories in layout mode 0, or with card mode off, become plain icon rows that
			// span every column, whatever the layout mode is.
			if(item.isDirectory()) {
                if(layoutMode==0 || !cardMode) {
                    setFullWidth(true);
                    setContentGravity(true);
                    loadPlaceholder(context, true, iconSize);
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    thumbnail.setBackgroundColor(0);
                    setThumbnailLayout(leftMarginPx, rightMarginPx, iconSize, iconSize);

                    cardLayoutParams.setMargins(0, 0, marginPx, 0);
                    subtitleView.setVisibility(View.GONE);
                    chipGroup.setVisibility(View.GONE);
                    card.setCardElevation(0);
                    titleView.setTypeface(null, Typeface.NORMAL);

                    updateSelectionBackground();
                    textContainer.setPadding(0, 2 * marginPx, 0, 2 * marginPx);
                    progressBar.setVisibility(View.GONE);
                    badgeIcon.setVisibility(View.GONE);

                    titleView.setText(item.source.getTitle());
                    titleView.setTextSize(16);
                    textContainer.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.GONE);
                    pathView.setVisibility(View.GONE);

                    updateCountBadge(false);
                }
                else {
                    // Card-mode directories in list or grid layout. Grid with the folder grid on
                    // builds a tile; every other case falls into the list-card branch.
                    switch(layoutMode) {
                        case 2:
                            if (showFolderGrid) {
                                setFullWidth(false);
                                card.setCardElevation(elevationPx);
                                cardLayoutParams.setMargins(0, marginPx, marginPx, 0);

                                textContainer.setVisibility(View.GONE);
                                thumbnail.clearColorFilter();

                                // The tile height is maxTileSize times the viewMode zoom ratio;
                                // for example, 300 px at 1.5 gives 450. In viewMode 0 the details
                                // container wraps its content instead.
                                float zoomRatio = AppSettings.getZoomRatio(viewMode);
                                int finalWidth = (int) (maxTileSize * zoomRatio);
                                setThumbnailLayout(0, 0, finalWidth, maxTileSize);
                                detailsLayoutParams.height = (viewMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : finalWidth);

                                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                thumbnail.setAlpha(1.0f);
                                pathView.setVisibility(View.GONE);

                                updateProgressBar();
                                updateCountBadge(true);
                                updateBadgeVisibility();

                                selectionOverlay.setVisibility(View.GONE); // grid, no background selection
                                chipGroup.setVisibility(View.GONE);

                                // The cache is keyed by the uri string, the same key the queued
                                // load uses.
                                ImageFrame cachedFolder = app.getCachedBitmap(item.source.getUri2().toString());
                                if (cachedFolder != null) {
                                    bindSizedThumbnail(cachedFolder, maxTileSize);
                                } else if(SourceRouter.isAccepted(item.source.getUri2())) {
                                    // A uri listed in itemSet shows the icon placeholder and
                                    // its title instead of a cover. It is not queued again, so it
                                    // is not retried on every bind.
                                    boolean failed = app.itemSet.contains(item.source.getUri2().toString());
                                    loadPlaceholder(context, failed, maxTileSize);
                                    if(failed) {
                                        setPathText(item.getTitle(), false);
                                    }
                                    else {
                                        // The load reports back to this holder through
                                        // onItemResult and is drawn at spacing by bannerHeight.
                                        ReaderApplication.getFileHelper().enqueueItem(app.getCacheDir().getPath(), item, FileViewHolder.this, spacing, bannerHeight);
                                    }
                                }
                                else {
                                    loadPlaceholder(context, true, maxTileSize);
                                }
                                break;
                            }
                            // without the folder grid, folders use the list layout
                        case 1: {
                            // The card spans every column only when the folder grid is off, so
                            // mode 1 with the folder grid on keeps folder cards in columns.
                            setFullWidth(!showFolderGrid);
                            setContentGravity(true);
                            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbnail.clearColorFilter();
                            cardLayoutParams.setMargins(0, marginPx, marginPx, 0);
                            card.setCardElevation(elevationPx);

                            titleView.setTypeface(null, Typeface.BOLD);
                            updateSizeText();
                            addChips();

                            selectionOverlay.setVisibility(View.GONE);
                            textContainer.setPadding(marginPx, 0, 0, 0);
                            progressBar.setVisibility(View.GONE);
                            badgeIcon.setVisibility(View.GONE);

                            titleView.setText(item.source.getTitle());
                            titleView.setTextSize(16);
                            textContainer.setVisibility(View.VISIBLE);
                            descriptionView.setVisibility(View.GONE);
                            pathView.setVisibility(View.GONE);

                            updateCountBadge(false);

                            ImageFrame cachedFolder = app.getCachedBitmap(item.source.getUri2().toString());
                            if (cachedFolder != null) {
                                bindSizedThumbnail(cachedFolder, minTileSize);
                            } else if(SourceRouter.isAccepted(item.source.getUri2())) {
                                boolean failed = app.itemSet.contains(item.source.getUri2().toString());
                                // The placeholder is largeIconSize when status is 0 or less and
                                // minTileSize otherwise. Only a uri recorded in itemSet shows the
                                // icon; the others are queued for a cover.
                                loadPlaceholder(context, failed, item.status<=0 ? largeIconSize : minTileSize);
                                if(!failed) {
                                    ReaderApplication.getFileHelper().enqueueItem(app.getCacheDir().getPath(), item, FileViewHolder.this, spacing, bannerHeight);
                                }
                            }
                            else {
                                loadPlaceholder(context, true, largeIconSize);
                            }
                            break;
                        }
                    }
                }
                // Directories never show the download indicator.
                circularProgress.setVisibility(View.GONE);
			}
			else {
                // Files never span every column.
                setFullWidth(false);
                switch(layoutMode) {
                    case 1:
                        card.setCardElevation(elevationPx);
                        // The start padding follows the layout direction, so the text keeps its
                        // gap from the thumbnail in right-to-left layouts too.
                        if(ReaderApplication.isRtl()) {
                            textContainer.setPadding(0, 0, marginPx, 0);
                        }
                        else {
                            textContainer.setPadding(marginPx, 0, 0, 0);
                        }
                        cardLayoutParams.setMargins(0, marginPx, marginPx, 0);
                        textContainer.setVisibility(View.VISIBLE);
                        setContentGravity(true);
                        // showTitles chooses item.source.getExtension() for the title instead of
                        // item.getTitle().
                        titleView.setText(showTitles ? item.source.getExtension() : item.getTitle());
                        titleView.setTypeface(null, Typeface.BOLD);
                        titleView.setTextSize(16);
                        pathView.setVisibility(View.GONE);
                        updateSizeText();
                        addChips();

                        // The description line is shown only for uris that UiUtils does not treat
                        // as a series or folder uri. Its content depends on showTitles and
                        // isTitleMode, and it is ellipsized with the arguments 100 and 2.
                        if(!UiUtils.isSeriesOrFolderUri(item.source.getUri2())) {
                            if (showTitles) {
                                if (isTitleMode()) {
                                    String name;
                                    if(SourceRouter.isRemoteScheme(item.source.getUri2())) {
                                        name = TextEllipsizer.ellipsize(Uri.decode(UiUtils.getParentPath(item.source.getUri2())), 100, 2);
                                    }
                                    else {
                                        String filepath = item.source.getPath2();
                                        // A local path is cut at the last occurrence of the
                                        // extension before ellipsizing; a null path gives an empty
                                        // description.
                                        name = (filepath != null) ? TextEllipsizer.ellipsize(filepath.substring(0, filepath.lastIndexOf(item.source.getExtension())), 100, 2) : "";
                                    }
                                    descriptionView.setText(name);
                                    descriptionView.setVisibility(View.VISIBLE);
                                } else {
                                    descriptionView.setVisibility(View.GONE);
                                }
                            } else {
                                if (isTitleMode()) {
                                    descriptionView.setText(TextEllipsizer.ellipsize(UiUtils.getDecodedUrl(item.source.getUri2()), 100, 2));
                                } else {
                                    descriptionView.setText(item.source.getExtension());
                                }
                                descriptionView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            descriptionView.setVisibility(View.GONE);
                        }

                        thumbnail.clearColorFilter();

                        // Remote items size by the viewMode zoom ratio and local items by the
                        // columnCount ratio; either way the height is minTileSize times that
                        // ratio. The details container wraps its content when the chosen setting
                        // is 0.
                        if (item.isRemote()) {
                            float zoomRatio = AppSettings.getZoomRatio(viewMode);
                            int finalHeight = (int) (minTileSize * zoomRatio);
                            setThumbnailLayout(0, 0, finalHeight, minTileSize);
                            detailsLayoutParams.height = (viewMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : finalHeight);
                        } else {
                            float zoomRatio = AppSettings.getZoomRatio(columnCount);
                            int finalHeight = (int) (minTileSize * zoomRatio);
                            setThumbnailLayout(0, 0, finalHeight, minTileSize);
                            detailsLayoutParams.height = (columnCount > 0 ? finalHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        thumbnail.setAlpha(1.0f);

                        // The scale type is set before the cover is bound, because
                        // bindFullThumbnail may then scroll the crop.
                        ImageFrame cachedFile = app.getCachedBitmap(item.source.getUri2().toString());
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (cachedFile != null) {
                            bindFullThumbnail(cachedFile);
                        } else {
                            ReaderApplication.getFileHelper().enqueueItem(app.getCacheDir().getPath(), item, FileViewHolder.this, spacing, bannerHeight);
                        }
                        progressBar.setVisibility(View.GONE);
                        selectionOverlay.setVisibility(View.GONE);
                        updateCountBadge(false);
                        break;
                    case 0: {
                        // Layout mode 0 shows file rows with an icon, never a cover.
                        updateIconPlaceholderPath(cardLayoutParams);
                        break;
                    }
                    case 2: {
                        cardLayoutParams.setMargins(0, marginPx, marginPx, 0);
                        card.setCardElevation(elevationPx);

                        textContainer.setVisibility(View.GONE);
                        thumbnail.clearColorFilter();

                        // Remote tiles size by maxTileSize times the viewMode zoom, and local
                        // tiles use the precomputed cellHeight. The details container wraps its
                        // content when the matching setting is 0.
                        if (item.isRemote()) {
                            float zoomRatio = AppSettings.getZoomRatio(viewMode);
                            int finalWidth = (int) (maxTileSize * zoomRatio);
                            setThumbnailLayout(0, 0, finalWidth, maxTileSize);
                            detailsLayoutParams.height = (viewMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : finalWidth);
                        } else {
                            setThumbnailLayout(0, 0, cellHeight, maxTileSize);
                            detailsLayoutParams.height = (columnCount == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : cellHeight);
                        }
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumbnail.setAlpha(1.0f);
                        pathView.setVisibility(View.GONE);

                        cachedFile = app.getCachedBitmap(item.source.getUri2().toString());
                        if (cachedFile != null) {
                            bindFullThumbnail(cachedFile);
                        } else {
                            ReaderApplication.getFileHelper().enqueueItem(app.getCacheDir().getPath(), item, FileViewHolder.this, spacing, bannerHeight);
                        }

                        updateProgressBar();
                        updateCountBadge(true);
                        updateBadgeVisibility();

                        selectionOverlay.setVisibility(View.GONE); // grid, no background selection
                        chipGroup.setVisibility(View.GONE);
                        break;
                    }
                }
                // Each file bind re-reads the transfer state, so a row scrolled back into view
                // shows the current progress even if it missed onProgress calls while off screen.
                updateDownloadProgress();
			}
			// The layout params were changed in place above, so they are written back once here to
			// apply all the changes together.
			this.detailsContainer.setLayoutParams(detailsLayoutParams);
            card.setLayoutParams(cardLayoutParams);

            // A focused or selected item's card is checked.
            setSelectedState(focused || ReaderApplication.getSettingsHelper().containsItem(this.item));

            // The listeners are set again on every bind. Each one reads the holder's current item,
            // so a recycled view always acts on its new item.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
        }

        /**
         * Icon rows use wrap-content sizing with the left margin reduced by smallGap, a 1 dp
         * elevation and a 1 px top margin. The count badge here runs in stats mode.
         */
        private void updateIconPlaceholderPath(StaggeredGridLayoutManager.LayoutParams cardLayoutParams) {
            bindIconPlaceholder();

            updateSelectionBackground();    // icon but background selection
            textContainer.setVisibility(View.VISIBLE);
            setContentGravity(true);
            titleView.setText(showTitles ? item.source.getExtension() : item.getTitle());
            titleView.setTypeface(null, Typeface.NORMAL);
            titleView.setTextSize(16);
            subtitleView.setVisibility(View.GONE);
            chipGroup.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            pathView.setVisibility(View.GONE);

            setThumbnailLayout(leftMarginPx-smallGap, rightMarginPx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            card.setCardElevation(hairlinePx);
            textContainer.setPadding(0, 2 * marginPx, 0, 2 * marginPx);
            cardLayoutParams.setMargins(0, 1, marginPx, 0);
            progressBar.setVisibility(View.GONE);
            badgeIcon.setVisibility(View.GONE);

            updateCountBadge(true);
        }

        @Override
        public ComicDatabase.BrowsableItem getItem() {
            return item;
        }

        /**
         * true centers the text vertically and false aligns it to the top; every call shown here
         * passes true.
         */
        void setContentGravity(boolean isFolder) {
		    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textContainer.getLayoutParams();
		    layoutParams.gravity = (isFolder ? Gravity.CENTER_VERTICAL : Gravity.TOP);
		    textContainer.setLayoutParams(layoutParams);
        }

		/**
		 * Returns the cover bitmap when RecyclerView recycles the view, so pooled holders do not
		 * hold on to it.
		 */
		@Override
		public void recycle() {
			RecycledBitmapDrawable.releaseFrom(this.thumbnail);
		}

		/**
		 * Adds a chip only when count is above 0, and writes the number only when it is below
		 * totalCount. For example, 3 of 10 shows "3"; 10 of 10 adds the chip with its layout text
		 * unchanged; 0 adds nothing.
		 */
		void addCountChip(int metadataResId, int count, int totalCount) {
		    if(count>0)
            {
                Chip chip = (Chip)getLayoutInflater().inflate(metadataResId, chipGroup, false);
                if(count < totalCount) {
                    chip.setText(Integer.toString(count));
                }
                chipGroup.addView(chip);
            }
        }

		@Override
		public void setSelectedState(boolean focused) {
            card.setChecked(focused);
		}

        @Override
        public void hideProgress() {
            circularProgress.setVisibility(View.GONE);
        }

        /**
         * While a selection exists, a tap toggles this item in or out of the selection and
         * notifies the listener. With no selection, a tap opens the item. Nothing happens while
         * the fragment has no listener.
         */
        @Override
		public void onClick(View view) {
        	if(BrowseFragment.this.listener!=null) {
                SelectionSet selectionSet = ReaderApplication.getSettingsHelper();
                if(selectionSet.isNotEmpty()) {
                    if(selectionSet.containsItem(item)) {
                        selectionSet.removeItem(item);
                        setSelectedState(false);
                    }
                    else {
                        selectionSet.addItem(item);
                        setSelectedState(true);
                    }
                    listener.onClearHistory();
                }
                else {
                    openItem(item);
                }
            }
		}
		
		/**
		 * Starts a new selection containing only this item. Any existing selection is disposed of
		 * and cleared, and the item is marked dirty before it is added. Returning true consumes
		 * the long press, so the following click does not also open or toggle the item.
		 */
		@Override
		public boolean onLongClick(View view) {
            if(BrowseFragment.this.listener!=null) {
                SelectionSet selectionSet = ReaderApplication.getSettingsHelper();
                if(selectionSet.isNotEmpty()) {
                    selectionSet.dispose();
                    selectionSet.clear();
                }
                item.dirty = true;
                selectionSet.addItem(item);

                // The selection refresh is posted so it runs after the current touch event. It is
                // skipped while isComputingLayout() is true.
                recyclerView.post(() -> {
                    if(!recyclerView.isComputingLayout()) {
                        recyclerView.suppressLayout();
                        try {
                            adapter.selectionModel.refresh(false);
                        }
                        finally {
                            recyclerView.resumeLayout();
                        }
                    }
                });
                listener.onClearHistory();
                return true;
            }
            return false;
        }

        /**
         * Gives pressed feedback by checking the card on ACTION_DOWN. ACTION_UP unchecks it only
         * when nothing is selected, and ACTION_CANCEL unchecks it unless the item is selected.
         * Returning false lets the click and long-click handlers still run.
         */
        @Override
        public boolean onTouch(View view, MotionEvent E) {
            switch(E.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(!ReaderApplication.getSettingsHelper().containsItem(item)) {
                        setSelectedState(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(!ReaderApplication.getSettingsHelper().isNotEmpty()) {
                        setSelectedState(false);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if(!ReaderApplication.getSettingsHelper().containsItem(item)) {
                        setSelectedState(false);
                    }
                    break;
            }
            return false;
        }
		
		Chip addChipFromLayout(int metadataResId) {
            Chip chip = (Chip)getLayoutInflater().inflate(metadataResId, chipGroup, false);
            chipGroup.addView(chip);
            return chip;
        }

        /**
         * Top placement uses white text and center placement uses black text. The color is updated
         * only when the gravity changes, so the two always stay paired.
         */
        public void setPathText(String path, boolean top) {
            pathView.setText(path);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)pathView.getLayoutParams();
            int newGravity = top ? Gravity.TOP : Gravity.CENTER;
            if(layoutParams.gravity != newGravity) {
                layoutParams.gravity = newGravity;
                pathView.setTextColor(getResources().getColor(top ? R.color.white_87 : R.color.black_87));
                pathView.setLayoutParams(layoutParams);
            }
            pathView.setVisibility(View.VISIBLE);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
	
	/**
	 * The contract the adapter and the transfer callbacks use, so they can work on either holder
	 * type without casting.
	 */
	public abstract class ItemViewHolder extends RecyclerView.ViewHolder
	{
	    public ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Only StaggeredGridLayoutManager params can span columns; with any other params this does
         * nothing.
         */
        protected void setFullWidth(boolean fullWidth) {
            ViewGroup.LayoutParams origCardLayoutParams = itemView.getLayoutParams();
            if(origCardLayoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) origCardLayoutParams;
                layoutParams.setFullSpan(fullWidth);
                itemView.setLayoutParams(layoutParams);
            }
        }

        public abstract void bindProgress(int position);

        public abstract void bind(Context context, int itemPosition, ComicDatabase.Comic entry, boolean focused);
		
		public abstract void recycle();

        public abstract void setSelectedState(boolean focused);

        public abstract void hideProgress();
    }

	/**
	 * The rows are held in a ListDiffer whose callbacks become adapter notifications. The adapter
	 * is also the recycler's focus, key and touch listener, and it tracks one focused position for
	 * D-pad navigation.
	 */
	public class FileListAdapter extends RecyclerView.Adapter<ItemViewHolder>
		implements View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener
	{
		final ListDiffer selectionModel;
        /**
         * -1 means no item has keyboard focus. A bound holder is drawn checked when its position
         * equals this index.
         */
        private int focusedIndex = -1;
		
		FileListAdapter() {
			super();
			// Each range callback from the differ becomes an adapter notification. The second
			// value the differ passes reaches RecyclerView as the item count.
			selectionModel = new ListDiffer(null) {
				@Override
				public void insertRange(int start, int end) {
					FileListAdapter.this.notifyItemRangeInserted(start, end);
				}
				@Override
				public void changeRange(int start, int end) {
					FileListAdapter.this.notifyItemRangeChanged(start, end);
				}
				@Override
				public void removeRange(int start, int end) {
					FileListAdapter.this.notifyItemRangeRemoved(start, end);
				}
				@Override
				public void moveRange(int fromPosition, int toPosition) {
					FileListAdapter.this.notifyItemMoved(fromPosition, toPosition);
				}
				// items without a database id are keyed by their uri
				@Override
				public String 	keyOf(Object item)
				{
                    // An item with id 42 is keyed "42", while an id of 0 or less falls back to the
                    // uri string.
                    long key = ((ComicDatabase.Comic) item).getId();
                    if(key<=0) {
                        return ((ComicDatabase.Comic) item).getUri3().toString();
                    }
                    else {
                        return Long.toString(key);
                    }
				}

			};
		}
		
		@Override
        public void onViewDetachedFromWindow(ItemViewHolder holder) {
            onViewDetachedItem(holder);
        }
    
        /**
         * Only separator-scheme uris get type 1; a null item falls back to type 0.
         */
        @Override
        public int getItemViewType(int position) {
            ComicDatabase.Comic item = (ComicDatabase.Comic) selectionModel.getItem(position);
            // Items whose uri has the separator scheme use view type 1. onCreateViewHolder inflates that type as
            // a PlaceholderViewHolder, and type 0 as a FileViewHolder.
            if(item!=null && UriHelper.isSeparatorScheme(item.getUri3())) {
                return 1;
            }
            return 0;
        }
		
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The saved locale is applied before inflating file rows, so their resources use it.
			if(viewType==0) {
                SourceRouter.applySavedLocale(parent.getContext());

                View self = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_file, parent, false);

                 return new FileViewHolder(self);
            }
			else {
                View self = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_placeholder, parent, false);

                return new PlaceholderViewHolder(self);
            }
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			onBindViewHolderItem(holder, position);
		}
		
        /**
         * The bind is skipped while the fragment is detached or has no activity. The first
         * position bound while the recycler itself is focused becomes the focused index, so
         * keyboard users start on a visible row.
         */
        public void onBindViewHolderItem(ItemViewHolder holder, int position) {
            if(BrowseFragment.this.isAdded()) {
            	androidx.fragment.app.FragmentActivity activity = BrowseFragment.this.getActivity();
                if(activity != null) {
                    if (focusedIndex < 0 && recyclerView.isFocused())
                    {
                        focusedIndex = position;
                    }
                    ComicDatabase.Comic item = (ComicDatabase.Comic) selectionModel.getItems().get(position);
                    holder.bind(activity, position, item, position == focusedIndex);
                }
            }
        }

        @Override
        public void onViewRecycled(ItemViewHolder holder) {
            onViewRecycledItem(holder);
        }

        /**
         * super runs first, then the holder releases its cover bitmap.
         */
        public void onViewRecycledItem(ItemViewHolder holder) {
            super.onViewRecycled(holder);
            holder.recycle();
        }

        public void onViewDetachedItem(ItemViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }
    
        @Override
        public int getItemCount() {
            return selectionModel.getSize();
        }

        /**
         * Gaining focus moves the item focus to the first visible position of the first span and
         * leaves fullscreen. Losing focus clears the item focus.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                int pos = -1;
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int[] positions = layoutManager.findFirstVisibleItemPositions(null);
                    pos = (positions.length > 0) ? positions[0] : -1;
                    setFocusedIndex(pos);
                }
                if(listener!=null) {
                    listener.setFullscreen(false);
                }
            } else {
                if (focusedIndex >= 0) {
                    setFocusedIndex(-1);
                }
            }
        }


        /**
         * The first key press with no focused item only enters fullscreen and focuses the first
         * visible item, and returns false so the key is not consumed. After that, the arrows move
         * the focus, and Center, A or Enter opens the focused item with a click sound.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (focusedIndex < 0) {
                    if(listener!=null) {
                        listener.setFullscreen(true);
                    }
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    if(layoutManager != null) {
                        int[] positions = layoutManager.findFirstVisibleItemPositions(null);
                        if(positions.length>0) {
                            setFocusedIndex(positions[0]);
                        }
                    }
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        return moveFocusRight();
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        return moveFocusLeft();
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return moveFocusDown();
                    case KeyEvent.KEYCODE_DPAD_UP:
                        return moveFocusUp();
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_ENTER:
                        if (listener != null) {
                            BrowseFragment.this.openItem((ComicDatabase.Comic) selectionModel.getItem(focusedIndex));
                            recyclerView.playSoundEffect(SoundEffectConstants.CLICK);
                            return true;
                        }
                        break;
                }
            }
            return false;
        }

        /**
         * Any touch on the list asks the listener to refresh. Returning false lets the touch
         * continue to scrolling and the item views.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            listener.onRefresh();
            return false;
        }

        /**
         * Unchecks the old holder, scrolls to the new position and checks its holder. When that
         * holder is not laid out yet, notifyItemChanged rebinds it, and the bind draws it checked
         * because its position equals focusedIndex.
         */
        private void setFocusedIndex(int newIndex) {
            int oldIndex = focusedIndex;
            focusedIndex = newIndex;
            if(oldIndex >= 0) {
                ItemViewHolder oldHolder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(oldIndex);
                if (oldHolder != null) {
                    oldHolder.setSelectedState(false);
                }
            }
            if(focusedIndex >= 0) {
                recyclerView.smoothScrollToPosition(focusedIndex);
                ItemViewHolder newHolder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(focusedIndex);
                if (newHolder != null) {
                    newHolder.setSelectedState(true);
                }
                else {
                    notifyItemChanged(focusedIndex);
                }
            }
        }

        private boolean moveFocusDown() {
            if (focusedIndex >= 0) {
                ComicDatabase.Comic item = (ComicDatabase.Comic) selectionModel.getItem(focusedIndex);
                int nextIndex = focusedIndex;
                // Directory rows step by exactly one index. Other rows step by getSpanCount(), which matches
                // the column count the adapter set through setSpanCount. A step that does not advance, or
                // that runs past the last item, is refused.
                if (item.isDirectory()) {
                    nextIndex++;
                } else {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        nextIndex += ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
                    }
                }
                // For example, with 3 spans, a file focused at 4 and 6 items, the target 7 is past
                // the end, so the move is refused and the key is not consumed.
                if (nextIndex <= focusedIndex || nextIndex >= selectionModel.getSize()) {
                    return false;
                }
                setFocusedIndex(nextIndex);
                recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                return true;
            }
            return false;
        }

        /**
         * Works out the row above like moveFocusDown, then scans backwards from the item just
         * before the focus down to that target and stops at the first directory it finds. For
         * example, with 3 spans, a file focused at 7 and a directory at 6, the focus goes to 6
         * rather than 4. If the target is below 0 and no directory is found, or the focus cannot
         * move, the list enters fullscreen and the key is not consumed.
         */
        private boolean moveFocusUp() {
            if (focusedIndex >= 0) {
                ComicDatabase.Comic item = (ComicDatabase.Comic) selectionModel.getItem(focusedIndex);
                int previousIndex = focusedIndex;
                if (item.isDirectory()) {
                    previousIndex--;
                } else {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        previousIndex -= ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
                    }
                }
                if (previousIndex < focusedIndex) {
                    for(int i=focusedIndex-1; i>=previousIndex && i >= 0; i--) {
                        item = (ComicDatabase.Comic) selectionModel.getItem(i);
                        if(item.isDirectory()) {
                            previousIndex = i;
                            break;
                        }
                    }
                    if(previousIndex >= 0) {
                        setFocusedIndex(previousIndex);
                        recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                        return true;
                    }
                }
            }
            if(listener!=null) {
                listener.setFullscreen(true);
            }
            return false;
        }

        /**
         * Stops at the last item: with 5 items, a focus at 4 does not move.
         */
        private boolean moveFocusRight() {
            if (selectionModel!=null) {
                if (focusedIndex < selectionModel.getSize() - 1) {
                    setFocusedIndex(focusedIndex + 1);
                    recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                    return true;
                }
            }
            return false;
        }

        /**
         * Stops at index 0 and does not wrap around.
         */
        private boolean moveFocusLeft() {
            if (focusedIndex > 0) {
                setFocusedIndex(focusedIndex - 1);
                recyclerView.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                return true;
            }
            return false;
        }
    }
	
	/**
	 * Request codes that onActivityResult uses to tell a file access grant from a folder picker
	 * result.
	 */
	private static final int FILE_CODE = 12874;
	private static final int FOLDER_CODE = 62954;
			
	/**
	 * Parsed from the "browse-path" argument in onCreate. Most predicates, loads and settings
	 * lookups dereference it.
	 */
	private Uri browseUri = null;
	private String browseTitle = null;

	/**
	 * The sort mode saved for browseUri. It is passed to every file operation and changed through
	 * setSortOrder.
	 */
	private int sortOrder = 0;
	/**
	 * Filled from AppSettings.getAspectRatioSeries. It chooses the zoom and scaling cases for
	 * remote items and which placeholder rows span every column.
	 */
	private int viewMode = 1;
	/**
	 * 0 gives icon rows in 1 column, 1 gives list cards in listColumns columns and 2 gives grid
	 * tiles in gridColumns columns. It is re-read per uri on every resize and resume.
	 */
	public int layoutMode = 2;
	/**
	 * The last configuration orientation seen. onResume clears the list when it changes.
	 */
	private int orientation = 0;
	/**
	 * Filled from AppSettings.getAspectRatioBooks. It chooses the zoom and scaling cases for local
	 * items.
	 */
	private int columnCount = 2;
	/**
	 * Column counts from UiUtils.applyLayoutSettings. Until the first size callback both stay at
	 * 1.
	 */
	private int gridColumns = 1;
	private int listColumns = 1;
	/**
	 * Read from AppSettings.isUseOriginalFilename. When true, titles show the extension value and
	 * the description shows the path.
	 */
	private boolean showTitles = false;
	/**
	 * cardMode comes from isShowFolderStats and showFolderGrid from isShowFolderGrid; together
	 * they decide how directories are drawn.
	 */
	private boolean cardMode = false;
    private boolean showFolderGrid = false;
	/**
	 * Read from AppSettings.isOriginalSort and passed to every file operation.
	 */
	private boolean showHidden = false;
	/**
	 * Set when a load is queued and cleared in onListLoaded. onResume uses it to show the refresh
	 * spinner only if a load takes longer than a second.
	 */
	private boolean loading = false;

    private RecyclerView recyclerView = null;
	private SwipeRefreshLayout swipeRefresh = null;
	private AppCompatImageView emptyImage = null;
	private BrowserCallback listener = null;
	private FileListAdapter adapter = null;
	/**
	 * Pixel metrics from UiUtils.applyLayoutSettings. They stay 0 until the list has a size and
	 * the first layout callback has run.
	 */
	private int spacing, maxTileSize, cellHeight;
    /**
     * The layout menu item. setLayoutMode does nothing while it is null, which is before the
     * options menu is created.
     */
    private MenuItem layoutItem = null;

    /**
     * These sizes come from 100, 36, 24, 1, 5 and 2 dp in onCreate; bannerHeight instead comes
     * from the layout settings.
     */
    private int minTileSize;
	private int largeIconSize;
	private int iconSize;
    private int hairlineWidth;
	private int smallGap;
    private int thinGap;
	private int bannerHeight;
	/**
	 * A position to scroll to once the next list arrives, or -1 for none.
	 */
	private int restorePosition = -1;
	/**
	 * Created with the creating thread's looper; setBrowseUri uses it to delay reloads.
	 */
	private final Handler handler = new Handler();

	public Uri getBrowseUri() { return browseUri; }
	/**
	 * Stores the uri, copies it into the arguments so it survives re-creation, and posts a reload
	 * 600 ms later. Handler.postDelayed queues its runnable as a message with what 0, so a pending
	 * runnable skips itself while another one is queued. A quick series of calls therefore ends in
	 * one reload after the last call.
	 */
	public void setBrowseUri(Uri value) {
		browseUri = value;
		Bundle args = getArguments();
		if(args!=null) {
			args.putString("browse-path", value.toString());
		}
		handler.postDelayed(() -> {
			if (!handler.hasMessages(0)) {
				reloadItems();
			}
		}, 600);
	}

    public BrowseFragment() {
    }
    
    /**
     * Reuses the existing arguments bundle when there is one and changes it in place. Only a new
     * bundle goes through setArguments.
     */
    public void setBrowseArguments(Uri browseUri, String browseTitle) {
    	Bundle newArgs = null;
    	Bundle args = getArguments();
    	if(args!=null)
    	{
    		newArgs = args;
    	}
    	else {
    		newArgs = new Bundle();
    	}
    	newArgs.putString("browse-path", browseUri.toString());
    	newArgs.putString("browse-title", browseTitle);
    	if(newArgs != args) {
    		setArguments(newArgs);
    	}
    }

    public boolean isSortByName() {
    	return UiUtils.isQueryUri(browseUri);
    }

    /**
     * itemOrder is both the menu item id and the navigation option index, matching the ids
     * onMenuItemClick switches on. The navigation option value 0 hides the entry, 1 pins it to the
     * bar with the filled icon when browseUri is that section, and 2 puts it in the overflow menu
     * with the plain icon.
     */
    private void addSortMenuItem(Menu menu, int itemTitle, int itemNormalIcon, int itemSelectedIcon, int itemOrder) {
        BrowserActivity activity = (BrowserActivity) getActivity();
        if(activity != null) {
            boolean selected = false;
            switch(itemOrder) {
                case 0:
                    if(UiUtils.isFavoritesUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 1:
                    if(UiUtils.isSeriesUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 2:
                    if(UiUtils.isFolderUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 3:
                    if(UiUtils.isReadingUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 4:
                    if(UiUtils.isReadUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 5:
                    if(UiUtils.isUnreadUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 6:
                    if(UiUtils.isSettingsUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
                case 7:
                    if(UiUtils.isDownloadUri(browseUri))
                    {
                        selected = true;
                    }
                    break;
            }
            switch(AppSettings.getNavOptionValue(activity, itemOrder)) {
                case 0:
                    break;
                case 1:
                    menu.add(0, itemOrder, 0, itemTitle)
                            .setIcon(selected ? itemSelectedIcon : itemNormalIcon)
                            .setOnMenuItemClickListener(this)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;
                case 2:
                    menu.add(0, itemOrder, 0, itemTitle)
                            .setIcon(itemNormalIcon)
                            .setOnMenuItemClickListener(this)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    break;
            }
        }
    }
    
	/**
	 * Marks the fragment as loading and queues the listing only after SourceRouter.authenticate
	 * runs the task. The call differs from reloadSearch only in the second of its three literal
	 * booleans. The result comes back through onListLoaded.
	 */
	public void reloadItems() {
		loading = true;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if(activity!=null) {
            boolean sortBySize = AppSettings.isHiddenFolders(activity);
            Runnable enqueueTask = () -> ReaderApplication.getFileHelper().enqueueFileOperation(browseUri, null, SourceRouter.isEnabled(browseUri), sortOrder, showHidden, false, false, true, sortBySize, AppSettings.isRightToLeft(activity), AppSettings.isSortUsingArticle(activity), BrowseFragment.this);
            SourceRouter.authenticate(activity, browseUri, false, enqueueTask, null);
        }
	}
	
    /**
     * Nothing happens once the fragment is detached. An empty or null list shows an icon chosen
     * from the "app" host, the filtered media scheme or the scheme icon, and asks the listener for
     * fullscreen. A non-null list is handed to the differ only when the recycler is not computing
     * a layout, and a saved position is restored once after that.
     */
    @Override
    public void onListLoaded(List<ComicDatabase.Comic> newItems, boolean filtered) {
        if(this.isAdded()) {
            loading = false;
            swipeRefresh.setRefreshing(false);
            
            boolean mediaMode = false;
            if(newItems == null || newItems.isEmpty()) {
                // The empty icon is raised by a dimension resource; only the query host moves it
                // back to 0.
                emptyImage.setTranslationY(-getResources().getDimension(R.dimen.empty_msg_top));
                int imageResId = 0;

                String scheme = browseUri.getScheme();
                if (scheme != null) {
                    String query = browseUri.getHost();
                    if(query != null) {
                        if ("app".equals(scheme)) {
                            switch (query) {
                                case "series":
                                    imageResId = R.drawable.reading_entire_series_24px;
                                    break;
                                case "query":
                                    imageResId = R.drawable.manage_search_24px;
                                    emptyImage.setTranslationY(0);
                                    break;
                                case "reading":
                                    imageResId = R.drawable.read_books_24px;
                                    break;
                                case "unread":
                                    imageResId = R.drawable.library_books_24px;
                                    break;
                                case "read":
                                    imageResId = R.drawable.book_24px;
                                    break;
                                case "favorites":
                                    imageResId = R.drawable.picture_collage_portrait_24px;
                                    break;
                                case "folder":
                                    imageResId = R.drawable.card_stack_24px;
                                    break;
                                case "download":
                                    imageResId = R.drawable.download_24px;
                                    break;
                            }
                        } else if(filtered && "media".equals(scheme)) {
                            imageResId = R.drawable.media_folder_24px;
                            mediaMode = true;
                        } else {
                            imageResId = UriHelper.getSchemeIcon(scheme);
                        }
                    }
                }
                // A resource id of 0 means no matching icon, so the image is hidden.
                if (imageResId > 0) {
                    emptyImage.setImageResource(imageResId);
                    emptyImage.setVisibility(View.VISIBLE);
                } else {
                    emptyImage.setVisibility(View.GONE);
                }
                listener.setFullscreen(true);
            }
            else {
                emptyImage.setVisibility(View.GONE);
            }
            if(newItems!=null) {
            	if(!recyclerView.isComputingLayout()) {
            		recyclerView.suppressLayout();
	            	try {
	            		adapter.selectionModel.updateItems(newItems, false);
					}
	                finally {
	    				recyclerView.resumeLayout();
	    			}
	            	// The restore runs only once: the position is cleared after the first
	            	// successful update.
	            	if(restorePosition>=0) {
	            		recyclerView.scrollToPosition(restorePosition);
	            		restorePosition = -1;
	            	}
            	}
            }
            // mediaMode is true only when a filtered listing of the media scheme came back empty.
            if (filtered) {
                if(listener != null) {
                    listener.applyFilters(true, true, mediaMode);
                }
            }
        }
    }

    /**
     * Reaches only holders that are currently attached; off-screen rows pick up the state at their
     * next bind.
     */
    @Override
    public void onProgress(long id, int value) {
        ItemViewHolder viewHolder = findViewHolderById(id);
        if(viewHolder != null) {
            viewHolder.bindProgress(value);
        }
    }

    @Override
    public void onCancelled(long id) {
        ItemViewHolder viewHolder = findViewHolderById(id);
        if(viewHolder != null) {
            viewHolder.hideProgress();
        }
    }

    /**
     * Finds the first item with the old id, deletes its cover, records the new local uri and
     * rebinds that row. On the download uri the whole list is also reloaded.
     */
    @Override
    public void onFinished(long oldId, Uri newId) {
        for(int i=0; i<adapter.selectionModel.getSize(); i++) {
            ComicDatabase.Comic item = (ComicDatabase.Comic) adapter.selectionModel.getItem(i);
            if(item.id==oldId) {
                SourceRouter.deleteCover(oldId, item.getUri3());
                item.localUri = newId;
                adapter.notifyItemChanged(i);
                break;
            }
        }
        if(isFilterEnabled()){
            reloadItems();
        }
    }

    /**
     * File uris use FILE_CODE and every other uri uses FOLDER_CODE, so onActivityResult knows how
     * to check the grant.
     */
    public void requestStorageAccess() {
    	if(UriHelper.isFileUri(browseUri)) {
	        UriHelper.requestStorageAccess(this, getBrowseUri(), FILE_CODE);
    	}
    	else {
            UriHelper.requestStorageAccess(this, getBrowseUri(), FOLDER_CODE);
    	}
    }
    
    /**
     * Menu id 3 only reloads. Id 1 marks the selected items dirty in the differ's own list. Id 2
     * removes them from a copy, stepping i back so the item shifted into that index is checked
     * too: with [a, b, c] and a and b selected, removing a gives [b, c] at index 0, then removing
     * b gives [c]. Any other id changes nothing, and in every case except 3 the list is handed
     * back to the differ.
     */
    public void applyBulkAction(int menuId)
    {
    	if(menuId==3) {
    		reloadItems();
    		return;
    	}
    	
 		SelectionSet selectionSet = ReaderApplication.getSettingsHelper();
        List<ComicDatabase.Comic> newItems = adapter.selectionModel.getItems();
        if(menuId==2) {
        	newItems = new ArrayList<ComicDatabase.Comic>(newItems);
        }
        for(int i=0; i<newItems.size(); i++)
        {
        	ComicDatabase.Comic item = newItems.get(i);
        	if(selectionSet.containsItem(item))
        	{
	        	switch(menuId)
	        	{
		        	case 1: {
	                    item.dirty = true;
						break;
	                }
		        	case 2:
		        		// Removing shifts later items down by one, hence the i-- that follows.
		        		newItems.remove(i);
		        		i--;
		        		break;
		        }	
        	}
        }
        if(!recyclerView.isComputingLayout()) {
            recyclerView.suppressLayout();
            try {
                adapter.selectionModel.updateItems(newItems, false);
            }
            finally {
                recyclerView.resumeLayout();
            }
        }
    }
    	
    /**
     * A non-directory whose uri still needs a storage grant gets a snackbar (duration 0 is
     * Snackbar.LENGTH_LONG) whose action asks for access with FOLDER_CODE. Everything else goes to
     * the listener, and nothing happens without a listener.
     */
    public void openItem(ComicDatabase.Comic item)
    {
        if(listener!=null) {
            Uri uri = item.source.getUri2();
            if (getActivity() != null && !item.isDirectory() && TreeDocumentFile.needsPermission(getActivity(), uri)) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.msg_storage_permission, 0)
                            .setAction(R.string.action_grant_access, view1 -> UriHelper.requestStorageAccess(BrowseFragment.this, uri, FOLDER_CODE))
                            .show();
                }
            }
            else {
                listener.onFilterSelected(item);
            }
        }
    }
    
    /**
     * For FILE_CODE, filters are reapplied once the browse directory is readable. For FOLDER_CODE,
     * any result that is not cancelled and has data reapplies filters. Only uris from the external
     * storage documents provider then get a persistable read and write grant and are opened; any
     * other provider shows a toast. Other codes go to super.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (FILE_CODE == requestCode) {
            File browseDir = new File(browseUri.getPath());
            if (UriHelper.canAccessFile(browseDir)) {
               	MainActivity activity = (MainActivity) getActivity();
            	if(activity !=null) {
	                activity.applyFilters(false, false, false);
            	}
            }
        }        
    	else if(FOLDER_CODE == requestCode) {
            if (resultCode != Activity.RESULT_CANCELED && resultData != null) {
               	MainActivity activity = (MainActivity) getActivity();
            	if(activity !=null) {
                    activity.applyFilters(false, false, false);
                }
                Uri fileUri = resultData.getData();
                if (fileUri != null &&
                        "com.android.externalstorage.documents".equals(fileUri.getAuthority())) {
                    if(activity !=null) {
	                    activity.getContentResolver().takePersistableUriPermission(fileUri,
	                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
	                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                    ReaderApplication.getInstance().sendOpenUri(fileUri);
            		}
                }
                else {
                    ReaderApplication.showToast("Please use external storage provider only");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);

        }
    }

    /**
     * The context must implement BrowserCallback. The listener and the TransferQueue registration
     * are set up only when the application instance exists, which matches the check in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (ReaderApplication.getInstance() != null) {
            listener = (BrowserCallback) context;
            ReaderApplication.getStorageHelper().addListener(this);
        }
    }
    
    /**
     * Reads the uri, title and saved sort mode from the arguments, converts the dp sizes used by
     * the holders to pixels and turns on the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null) {
            browseUri = Uri.parse(args.getString("browse-path"));
            browseTitle = args.getString("browse-title");
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if(activity != null) {
                sortOrder = AppSettings.getSortMode(activity, browseUri);
            }
        }
        Context context = getContext();
        if(context != null) {
           	hairlineWidth = (int)UiUtils.dpToPx(context, 1);            
            thinGap = (int)UiUtils.dpToPx(context, 2);            
            smallGap = (int)UiUtils.dpToPx(context, 5);            
            iconSize = (int)UiUtils.dpToPx(context, 24);
            largeIconSize = (int)UiUtils.dpToPx(context, 36);
            minTileSize = (int)UiUtils.dpToPx(context, 100);
        }
        setHasOptionsMenu(true);
	}

    /**
     * Returns the shown drawable when it is recycled, or the second layer of a TransitionDrawable
     * when that layer is recycled, and null otherwise.
     */
    private static RecycledBitmapDrawable findThumbnail(ImageView view) {
        Drawable drawable = view.getDrawable();
        if(drawable != null) {
            if(drawable instanceof RecycledBitmapDrawable) {
                return (RecycledBitmapDrawable)drawable;
            }
            else if(drawable instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable)drawable;
                Drawable targetDrawable = transitionDrawable.getDrawable(1);
                if (targetDrawable instanceof RecycledBitmapDrawable) {
                    return (RecycledBitmapDrawable) targetDrawable;
                }
            }
        }
        return null;
    }

    /**
     * Searches only the attached child views, so off-screen items return null. Placeholder rows
     * are skipped.
     */
    private ItemViewHolder findViewHolderById(long id) {
        for(int i=0, c=recyclerView.getChildCount(); i<c; ++i) {
            View itemView = recyclerView.getChildAt(i);
            if(itemView != null) {
                ItemViewHolder viewHolder = (ItemViewHolder) recyclerView.getChildViewHolder(itemView);
                if(viewHolder instanceof FileViewHolder) {
                    FileViewHolder fileViewHolder = (FileViewHolder)viewHolder;
                    if(fileViewHolder.item.id == id) {
                        return viewHolder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * All section entries are added with order 0, so they appear in the order of these calls. The
     * layout item always shows an icon for the current layout mode and opens the sort sheet with
     * this fragment as its target; an IllegalStateException from showing the sheet is ignored, so
     * no sheet appears in that case.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuUtil.applyMenuStyle(menu);

        addSortMenuItem(menu, R.string.app_downloads, R.drawable.download_24px, R.drawable.download_filled_24px, 7);
        addSortMenuItem(menu, R.string.app_favorites, R.drawable.picture_collage_portrait_24px, R.drawable.picture_collage_portrait_filled_24px, 0);
        addSortMenuItem(menu, R.string.app_unread, R.drawable.library_books_24px, R.drawable.library_books_filled_24px, 5);
        addSortMenuItem(menu, R.string.app_read, R.drawable.book_24px, R.drawable.book_filled_24px, 4);
        addSortMenuItem(menu, R.string.app_folders, R.drawable.card_stack_24px, R.drawable.card_stack_filled_24px, 2);
        addSortMenuItem(menu, R.string.app_series, R.drawable.reading_entire_series_24px, R.drawable.reading_entire_series_filled_24px, 1);
        addSortMenuItem(menu, R.string.app_now_reading, R.drawable.read_books_24px, R.drawable.read_books_filled_24px, 3);
        addSortMenuItem(menu, R.string.app_settings, R.drawable.settings_24px, R.drawable.settings_24px, 6);

    	layoutItem = menu.add(R.string.app_layout);
        layoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        switch (layoutMode) {
            case 0:
                layoutItem.setIcon(R.drawable.auto_awesome_mosaic_24px);
                break;
            case 1:
                layoutItem.setIcon(R.drawable.view_agenda_24px);
                break;
            case 2:
                layoutItem.setIcon(R.drawable.dashboard_24px);
                break;
        }
        layoutItem.setOnMenuItemClickListener(item -> {
            BrowseSortSheet sheet = new BrowseSortSheet();
            sheet.setTargetFragment(BrowseFragment.this, 0);
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if(activity!=null) {
                try {
                    sheet.show(activity.getSupportFragmentManager(), "");
                } catch (IllegalStateException ignored) {
                }
            }
            return false;
        });
    }

    /**
     * Inflates the list, sets the activity title from the argument or from the uri, and wires the
     * resize callback, pull-to-refresh, adapter, listeners, span count and saved position.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container!=null) {
            SourceRouter.applySavedLocale(container.getContext());
		}

		final View rootView = inflater.inflate(R.layout.fragment_browse, container, false);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTitle(browseTitle==null ? UriHelper.getAppTitle(activity, browseUri) : browseTitle);
        }
		emptyImage = rootView.findViewById(R.id.empty_image);

        recyclerView = rootView.findViewById(R.id.recyclerview);
        // recompute the grid metrics and rebuild the adapter whenever the list is resized
        recyclerView.setOnSizeChanged(() -> {
            // Nothing is computed until both the width and the height are above 0.
            int width = recyclerView.getWidth();
            int height = recyclerView.getHeight();
            if(width > 0 && height > 0) {
                androidx.fragment.app.FragmentActivity activity1 = getActivity();
                if(activity1!=null) {
                    UiUtils.applyLayoutSettings(activity1, width, height, (columns, listColumns, spacing, bannerHeight, maxTileSize, cellHeight) -> {
                        BrowseFragment.this.gridColumns = columns;
                        BrowseFragment.this.listColumns = listColumns;
                        BrowseFragment.this.spacing = spacing;
                        BrowseFragment.this.bannerHeight = bannerHeight;
                        BrowseFragment.this.maxTileSize = maxTileSize;
                        BrowseFragment.this.cellHeight = cellHeight;

                        columnCount = AppSettings.getAspectRatioBooks(activity1);
                        viewMode = AppSettings.getAspectRatioSeries(activity1);
                        showTitles = AppSettings.isUseOriginalFilename(activity1);
                        showHidden = AppSettings.isOriginalSort(activity1);
                        cardMode = AppSettings.isShowFolderStats(activity1);
                        showFolderGrid = AppSettings.isShowFolderGrid(activity1);
                        layoutMode = AppSettings.getViewMode(activity1, browseUri);
                        int adapterColumns = 1;
                        switch (layoutMode) {
                            case 1:
                                adapterColumns = BrowseFragment.this.listColumns;
                                break;
                            case 2:
                                adapterColumns = BrowseFragment.this.gridColumns;
                                break;
                        }
                        orientation = activity1.getResources().getConfiguration().orientation;

                        // The adapter swap, the pool call and the column change all run between
                        // suppressLayout and resumeLayout. resumeLayout sits in finally, so it still
                        // runs if one of these steps throws.
                        recyclerView.suppressLayout();
                        try {
                            recyclerView.setAdapter(null);
                            recyclerView.getRecycledViewPool().clear();
                            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                // setSpanCount is called only when getSpanCount differs from the wanted column count.
                                // Layout mode 0 uses 1 column, mode 1 uses listColumns and mode 2
                                // uses gridColumns.
                                if(layoutManager.getSpanCount() != adapterColumns) {
                                    layoutManager.setSpanCount(adapterColumns);
                                }
                            }
                            recyclerView.setAdapter(adapter);
                        }
                        finally {
                            recyclerView.resumeLayout();
                        }
                    });
                }
            }
        });

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this::reloadSearch);
        // The spinner starts at four times the default start offset, and the distance that
        // triggers a pull-to-refresh is the end offset minus three times the start. For example, a
        // start of 40 and an end of 200 gives a start of 160 and a distance of 80.
        int offsetStart = swipeRefresh.getProgressViewStartOffset()*3;
        swipeRefresh.setProgressViewOffset(false, offsetStart + swipeRefresh.getProgressViewStartOffset(), swipeRefresh.getProgressViewEndOffset());
        swipeRefresh.setDistanceToTriggerSync(swipeRefresh.getProgressViewEndOffset() - offsetStart);

        // The adapter is kept when the view is re-created, so the differ keeps its items across
        // view re-creation.
        if(adapter==null)
    	{
            adapter = new FileListAdapter();
    	}
		// The list takes focus for keys but not on touch, so D-pad navigation goes through the
		// adapter's key and focus listeners.
		recyclerView.setFocusable(true);
		recyclerView.setFocusableInTouchMode(false);
		recyclerView.setAdapter(adapter);
        recyclerView.setOnFocusChangeListener(adapter);
        recyclerView.setOnKeyListener(adapter);
        recyclerView.setOnTouchListener(adapter);

        // The first span count uses whatever layoutMode and column values are set now; the resize
        // callback corrects them once the metrics are known.
        int adapterColumns = 1;
        switch (layoutMode) {
            case 1:
                adapterColumns = listColumns;
                break;
            case 2:
                adapterColumns = gridColumns;
                break;
        }

        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null && layoutManager.getSpanCount() != adapterColumns) {
            layoutManager.setSpanCount(adapterColumns);
        }
        // Only the position is restored here; onListLoaded scrolls to it after the next list
        // arrives.
        if(savedInstanceState!=null && savedInstanceState.containsKey("RESORE_POS")) {
            restorePosition = savedInstanceState.getInt("RESORE_POS");
        }

        if(activity!=null) {
            View focusedView = activity.getCurrentFocus();
            if(focusedView!=null) {
                // Focus sitting on a toolbar child moves to the list, so key navigation lands on
                // the items.
                if(focusedView.getParent() instanceof Toolbar) {
                    recyclerView.requestFocus();
                }
            }
        }
		return rootView;
	}
    
    /**
     * Clearing the listener turns off the clicks, keys and menu actions that check it, and
     * transfer callbacks stop arriving.
     */
    @Override
    public void onDetach() {
        listener = null;
        if(ReaderApplication.getInstance()!=null) {
            ReaderApplication.getStorageHelper().removeListener(this);
        }
        super.onDetach();
    }
    
    /**
     * Ids 0 to 7 match the itemOrder values from addSortMenuItem, and each opens its section uri.
     * Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
       	if(listener!=null)
    	{
	        switch (item.getItemId()) {
                case 0:
                    listener.openUrl(UiUtils.favoritesUri, null);
                    break;
                case 1:
                    listener.openUrl(UiUtils.seriesUri, null);
                    break;
                case 2:
                    listener.openUrl(UiUtils.folderUri, null);
                    break;
                case 3:
                    listener.openUrl(UiUtils.readingUri, null);
                    break;
                case 4:
                    listener.openUrl(UiUtils.readUri, null);
                    break;
                case 5:
                    listener.openUrl(UiUtils.unreadUri, null);
                    break;
                case 6:
                    listener.openUrl(UiUtils.settingsUri, null);
                    break;
                case 7:
                    listener.openUrl(UiUtils.downloadUri, null);
                    break;
            }
    	}
    	return false;
    }
    
    /**
     * The pull-to-refresh handler. It matches reloadItems except that the second of the three
     * literal booleans is true.
     */
    public void reloadSearch() {
		loading = true;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if(activity!=null) {
            boolean sortBySize = AppSettings.isHiddenFolders(activity);
            Runnable enqueueTask = () -> ReaderApplication.getFileHelper().enqueueFileOperation(browseUri, null, SourceRouter.isEnabled(browseUri), sortOrder, showHidden, false, true, true, sortBySize, AppSettings.isRightToLeft(activity), AppSettings.isSortUsingArticle(activity), BrowseFragment.this);
            SourceRouter.authenticate(activity, browseUri, false, enqueueTask, null);
        }
    }

    /**
     * The work is posted so it runs after layout has given the list a size. It re-reads every
     * setting and metric and fixes the span count. It clears the list when the layout mode or
     * orientation changed, then always reloads, and shows the spinner only if the load is still
     * running after 1000 ms.
     */
    @Override
    public void onResume() {
	    recyclerView.post(() -> {
            int width = recyclerView.getWidth();
            int height = recyclerView.getHeight();
            if(width > 0 && height > 0) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    UiUtils.applyLayoutSettings(activity, width, height, (columns, listColumns, spacing, bannerHeight, maxTileSize, cellHeight) -> {
                        BrowseFragment.this.gridColumns = columns;
                        BrowseFragment.this.listColumns = listColumns;
                        BrowseFragment.this.spacing = spacing;
                        BrowseFragment.this.bannerHeight = bannerHeight;
                        BrowseFragment.this.maxTileSize = maxTileSize;
                        BrowseFragment.this.cellHeight = cellHeight;

                        columnCount = AppSettings.getAspectRatioBooks(activity);
                        viewMode = AppSettings.getAspectRatioSeries(activity);
                        showTitles = AppSettings.isUseOriginalFilename(activity);
                        showHidden = AppSettings.isOriginalSort(activity);
                        cardMode = AppSettings.isShowFolderStats(activity);
                        showFolderGrid = AppSettings.isShowFolderGrid(activity);
                        int previousLayoutMode = layoutMode;
                        layoutMode = AppSettings.getViewMode(activity, browseUri);
                        int adapterColumns = 1;
                        switch (layoutMode) {
                            case 1:
                                adapterColumns = BrowseFragment.this.listColumns;
                                break;
                            case 2:
                                adapterColumns = BrowseFragment.this.gridColumns;
                                break;
                        }
                        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager != null && layoutManager.getSpanCount() != adapterColumns) {
                            layoutManager.setSpanCount(adapterColumns);
                        }

                        int previousOrientation = orientation;
                        orientation = activity.getResources().getConfiguration().orientation;
                        if ((previousLayoutMode != layoutMode || previousOrientation != orientation) && !recyclerView.isComputingLayout()) {
                            recyclerView.suppressLayout();
                            try {
                                adapter.selectionModel.clear();
                            } finally {
                                recyclerView.resumeLayout();
                            }
                        }
                        reloadItems();
                        recyclerView.postDelayed(() -> {
                            if (loading) {
                                swipeRefresh.setRefreshing(true);
                            }
                        }, 1000);
                    });
                }
            }
        });
        super.onResume();
    }

    /**
     * Adds every item except those whose source is an EmptyStorageProvider, then rebinds the whole
     * range so each card shows as checked.
     */
    public void selectAll() {
        SelectionSet selectionSet = ReaderApplication.getSettingsHelper();
        if(selectionSet!=null) {
            if (listener != null) {
                List<ComicDatabase.Comic> newItems = adapter.selectionModel.getItems();
                if (newItems.size() > 0) {
                    for (int i = 0; i < newItems.size(); ++i) {
                        ComicDatabase.Comic item = newItems.get(i);
                        if (!(item.source instanceof EmptyStorageProvider)) {
                            selectionSet.addItem(item);
                        }
                    }
                    adapter.notifyItemRangeChanged(0, newItems.size());
                    listener.onClearHistory();
                }
            }
        }
    }

    /**
     * Saves the order for this uri and reloads; nothing is changed while there is no activity.
     */
    public void setSortOrder(int order) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if(activity!=null) {
            this.sortOrder = order;
            AppSettings.setSortMode(activity, order, browseUri);
            reloadItems();
        }
    }

    /**
     * Needs the layout menu item and a recycler that is not computing a layout. It sets the span
     * count (1, listColumns or gridColumns), the icon and the saved mode, then clears the differ;
     * the method does not reload the items.
     */
    public void setLayoutMode(int gridMode) {
        if(layoutItem!=null) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && !recyclerView.isComputingLayout()) {
                    switch (gridMode) {
                        case 0:
                            layoutManager.setSpanCount(1);
                            layoutItem.setIcon(R.drawable.auto_awesome_mosaic_24px);
                            break;
                        case 1:
                            layoutManager.setSpanCount(listColumns);
                            layoutItem.setIcon(R.drawable.view_agenda_24px);
                            break;
                        case 2:
                            layoutManager.setSpanCount(gridColumns);
                            layoutItem.setIcon(R.drawable.dashboard_24px);
                            break;
                    }
                    layoutMode = gridMode;
                    AppSettings.setViewMode(activity, gridMode, browseUri);
                    recyclerView.suppressLayout();
                    try {
                        adapter.selectionModel.clear();
                    } finally {
                        recyclerView.resumeLayout();
                    }
                }
            }
        }
    }

    /**
     * Stores the flag through AppSettings.setSortUsingArticle and reloads the list.
     */
    public void setShowHidden(boolean check) {
       AppSettings.setSortUsingArticle(getContext(), check);
       reloadItems();
    }

    /**
     * These four predicates only test browseUri: the favorites, download, reading and app uri
     * checks in UiUtils.
     */
    private boolean isHiddenOn() {
        return UiUtils.isFavoritesUri(browseUri);
    }

    private boolean isFilterEnabled() {
        return UiUtils.isDownloadUri(browseUri);
    }

    private boolean isSortBySize() {
        return UiUtils.isReadingUri(browseUri);
    }

    private boolean isTitleMode() {
        return  UiUtils.isAppUri(browseUri);
    }

	/**
	 * Saves the first visible position of the first span, skipping -1. onCreateView reads it back
	 * under the same key.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        if(layoutManager != null) {
            int positions[] = layoutManager.findFirstVisibleItemPositions(null);
            if(positions != null && positions.length>0) {
                int findFirstVisibleItemPosition = positions[0];
                if (findFirstVisibleItemPosition >= 0) {
                    bundle.putInt("RESORE_POS", findFirstVisibleItemPosition);
                }
            }
        }
    }

    /**
     * Marks every loaded item dirty.
     */
    @Override
    public void suspend() {
        if(adapter != null) {
            for (ComicDatabase.Comic item : (List<ComicDatabase.Comic>) adapter.selectionModel.getItems()) {
                item.dirty = true;
            }
        }
    }

    /**
     * Releases the cover of each attached row, then marks every item dirty through suspend.
     */
    @Override
    public void release() {
        if(this.recyclerView != null) {
            for(int i=0, c=this.recyclerView.getChildCount(); i<c; ++i) {
                View itemView = this.recyclerView.getChildAt(i);
                if(itemView != null) {
                    ImageView icon = itemView.findViewById(R.id.list_image);
                    if(icon != null) {
                        RecycledBitmapDrawable.releaseFrom(icon);
                    }
                }
            }
        }
        suspend();
    }
}
