/*
 * Shows a home screen as a list of storage volumes, recent comics and fixed shortcut rows. The
 * adapter builds these rows in setItems, and a ListDiffer turns each new list into RecyclerView
 * insert, move, change and remove notifications. ListItem.getTitle supplies the key that matches
 * rows between updates. onResume must run first: it creates the adapter, records the column layout
 * and registers the volume receiver, and only then calls reload. Data loading goes through the
 * file helper with this fragment passed in, and loaded lists come back through showItems.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textview.MaterialTextView;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase.BrowsableItem;
import com.galdenor.cdisplay.database.ComicDatabase.Comic;
import com.galdenor.cdisplay.database.ComicDatabase.Location;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import com.galdenor.cdisplay.settings.ConnectionDialog;
import settings.dialog.ActionDialog;
import settings.dialog.StorageTypeDialog;

import app.filename.ListDiffer;
import app.filename.StorageVolumeReceiver;
import app.filename.StorageVolumeReceiver.Volume;
import app.image.BrowserCallback;
import app.image.ImageFrame;
import app.image.RecycledBitmapDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ItemListFragment extends Fragment implements
    ConnectionDialog.EditorListener, FragmentCache.Releasable,
    MenuItem.OnMenuItemClickListener {
  /**
   * Set up in onCreateView; showItems stops its spinner after each update.
   */
  private SwipeRefreshLayout refreshLayout;

  private RecyclerView recyclerView;

  /**
   * Created lazily in the post-layout block of onResume, so any method that reads adapter.differ,
   * such as reload, needs onResume to have run first.
   */
  private ItemAdapter adapter;

  /**
   * Column count and card width come from UiUtils.applyLayoutSettings in onResume and are passed
   * on with each thumbnail request in FileItem.bind. They stay 0 until the first resume.
   */
  private int columnCount = 0;

  private int cardWidth = 0;

  private BrowserCallback listener = null;

  /**
   * Last orientation seen by onResume. It starts at 0, which differs from both portrait and
   * landscape, so the first resume always clears the differ.
   */
  public int orientation = 0;

  /**
   * Created in onCreateView, registered in onResume and unregistered in both onPause and
   * onDestroy.
   */
  public StorageVolumeReceiver receiver;

  /**
   * Each button is forced into the action bar and reports clicks to onMenuItemClick, which matches
   * it by the given id.
   */
  private void addMenuItem(final Menu menu, final int titleId,
      final int iconId, final int id) {
    menu.add(0, id, 0, titleId).setIcon(iconId).setOnMenuItemClickListener(
        this).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Hook for subclasses. setItems calls it first, so anything added here sits above the storage
   * section. It does nothing here.
   */
  public void addExtraItems(final List<ListItem> items) {
  }

  @Override
  public void onAttach(final Context context) {
    // Asks the activity to reapply its filters before this fragment attaches; the three flags are
    // passed as given.
    final BrowserActivity activity = (MainActivity) getActivity();

    if (activity != null) {
      activity.applyFilters(true, false, false);
    }

    // The host context must implement BrowserCallback, or this cast throws ClassCastException.
    // onDetach clears the reference again.
    listener = (BrowserCallback) context;

    super.onAttach(context);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // Id 6 is the value onMenuItemClick checks to open the settings URI.
    addMenuItem(menu, R.string.settings, R.drawable.ic_settings_menu, 6);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    // The saved locale is applied before inflating, so strings in the layout come out in that
    // locale.
    if (container != null) {
      SourceRouter.applySavedLocale(container.getContext());
    }

    final View view = inflater.inflate(R.layout.list, container, false);

    recyclerView = view.findViewById(android.R.id.list);

    final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

    final int orientation = getResources().getConfiguration().orientation;

    // Two columns in landscape, one in portrait.
    int spans = 1;

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      spans = 2;
    }

    // Only sets the span count when it differs from the current one. Portrait gives 1 column and
    // landscape gives 2.
    if (layoutManager != null && layoutManager.getSpanCount() != spans) {
      layoutManager.setSpanCount(spans);
    }

    refreshLayout = view.findViewById(R.id.swiperefresh);

    refreshLayout.setOnRefreshListener(this::onRefresh);

    // The refresh spinner starts four times its default start offset, and the pull distance is
    // shortened to match. For example, with a start offset of 10 and an end offset of 100, the
    // start becomes 40 and the trigger distance becomes 100 − 30 = 70.
    final int refreshPos = refreshLayout.getProgressViewStartOffset() * 3;

    refreshLayout.setProgressViewOffset(false,
        refreshLayout.getProgressViewStartOffset() + refreshPos,
        refreshLayout.getProgressViewEndOffset());
    refreshLayout.setDistanceToTriggerSync(
        refreshLayout.getProgressViewEndOffset() - refreshPos);

    // Reloads the list when storage volumes change.
    receiver = new StorageVolumeReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);

        ReaderApplication.clearTreeUris();

        reload();
      }
    };

    return view;
  }

  @Override
  public void onCreateRequested(final Location dbDir) {
    reload();
  }

  @Override
  public void onDestroy() {
    // Unregisters here as well as in onPause, which covers a destroy that happens without a
    // matching pause.
    receiver.unregister(getActivity());
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    listener = null;

    super.onDetach();
  }

  @Override
  public boolean onMenuItemClick(final MenuItem item) {
    // Only the settings button (id 6) does anything, and only while a listener is attached.
    // Returning false leaves the click unconsumed.
    if (listener != null && item.getItemId() == 6) {
      listener.openUrl(UiUtils.settingsUri, null);
    }

    return false;
  }

  @Override
  public void onPause() {
    super.onPause();

    receiver.unregister(getActivity());
  }

  /**
   * Pull-to-refresh asks the file helper to reload home with the flag set to true; reload passes
   * false.
   */
  public void onRefresh() {
    ReaderApplication.getFileHelper().loadHome(this, true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Posted to the RecyclerView so its width and height are measured before the layout settings
    // are worked out from them.
    recyclerView.post(() -> {
      final MainActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        UiUtils.applyLayoutSettings(activity, recyclerView.getWidth(),
            recyclerView.getHeight(),
            (icon, contentView, columns, itemWidth, cardPadding,
                cardSpacing) -> {
              ItemListFragment.this.columnCount = columns;
              ItemListFragment.this.cardWidth = itemWidth;
            });

        // Registered on each resume and unregistered in onPause, so broadcasts arrive only while
        // the fragment is in front.
        receiver.register(getActivity());

        if (adapter == null) {
          adapter = new ItemAdapter();
          recyclerView.setAdapter(adapter);
        }

        activity.showSearchBar();

        final int orientation = activity.getResources().getConfiguration().orientation;

        // On a rotation the differ's list is emptied, so the reload below rebuilds every row for
        // the new span count instead of diffing against rows laid out for the old one.
        if (orientation != ItemListFragment.this.orientation) {
          adapter.differ.clear();
          ItemListFragment.this.orientation = orientation;
        }

        reload();
      }
    });
  }

  /**
   * Requires adapter to exist. When the list is empty, placeholder rows go in first: the volumes
   * come from the receiver and the general entries are always added. The file helper then loads
   * the full data.
   */
  public void reload() {

    if (adapter.differ.getSize() == 0) {
      adapter.setItems(null, null, null, 0, 0, 0, 0);
    }

    ReaderApplication.getFileHelper().loadHome(this, false);
  }

  @Override
  public void onUpdateRequested(final Location dbDir) {
    reload();
  }

  public void showStorageTypeDialog() {
    StorageTypeDialog.show(this);
  }

  @Override
  public void release() {
    // Gives back the bitmaps behind the icons of the rows currently attached. Offscreen rows are
    // not visited here.
    if (recyclerView != null) {
      final int count = recyclerView.getChildCount();

      for (int index = 0; index < count; index++) {
        final View view = recyclerView.getChildAt(index);

        if (view != null) {
          final ImageView image = view.findViewById(android.R.id.icon);

          if (image != null) {
            RecycledBitmapDrawable.releaseFrom(image);
          }
        }
      }
    }

    // Marks every listed comic dirty once its bitmaps are released.
    suspend();
  }

  public void showItems(final List<Comic> comics,
      final List<Location> locations, final List<Volume> volumes, int runCount,
      int totalCount, long storageSize, int storageCount) {
    // The adapter is set again only when the RecyclerView has none, for example when showItems
    // runs before onResume has attached it.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(adapter);
    }

    // Passes the loaded data straight to the adapter, which rebuilds all rows and diffs them
    // against the current list.
    adapter.setItems(comics, locations, volumes, runCount, totalCount,
        storageSize, storageCount);

    refreshLayout.setRefreshing(false);
  }

  @Override
  public void suspend() {
    if (adapter != null) {
      // Only FileItem rows carry a comic. Each one is flagged dirty and no other row is changed.
      for (final ListItem item : (List<ListItem>) adapter.differ.getItems()) {
        if (item instanceof FileItem) {
          ((FileItem) item).comic.dirty = true;
        }
      }
    }
  }

  /**
   * Base row type. equals and hashCode compare the URI only, and getTitle supplies the differ key.
   * Subclasses add fields to equals, so a row with the same key but new contents counts as
   * changed.
   */
  protected abstract class ListItem implements View.OnClickListener {
    public Uri uri;

    public ListItem(final Uri uri) {
      this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final ListItem listItem = (ListItem) o;
      return Objects.equals(uri, listItem.uri);
    }

    // Key used to match items across list updates.
    public String getTitle() {
      return uri.toString();
    }

    @Override
    public int hashCode() {
      return Objects.hash(uri);
    }

    /**
     * Holders are reused across every row type that shares a layout, so this resets all shared
     * state first: click handlers, summary, chips, minimum height and a 24dp icon. Subclasses then
     * apply only their own changes.
     */
    public void bind(final ItemHolder viewHolder) {
      viewHolder.itemView.setOnClickListener(this);

      viewHolder.itemView.setOnLongClickListener(null);

      viewHolder.summaryView.setVisibility(View.GONE);

      viewHolder.chipGroup.removeAllViews();
      viewHolder.chipGroup.setVisibility(View.GONE);

      viewHolder.contentLayout.setMinimumHeight(
          (int) UiUtils.dpToPx(viewHolder.itemView.getContext(), 48));

      final FragmentActivity activity = getActivity();

      if (activity != null) {
        // Undoes the 80dp circular icon that FileItem.bind may have left on a reused holder.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.iconView.getLayoutParams();

        lp.height = lp.width = (int) UiUtils.dpToPx(activity, 24);
        lp.setMarginStart((int) UiUtils.dpToPx(activity, 8));

        viewHolder.iconView.setLayoutParams(lp);
        viewHolder.iconView.setBackground(null);
        viewHolder.iconView.setClipToOutline(false);
        viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }
    }

    /**
     * Inflates a chip from the given layout into the holder's group and returns it, so the caller
     * can set its text. The caller must still make the group visible.
     */
    Chip inflateChip(final ItemHolder viewHolder, final int layoutId) {
      final Chip view = (Chip) getLayoutInflater().inflate(layoutId,
          viewHolder.chipGroup, false);
      viewHolder.chipGroup.addView(view);
      return view;
    }

    /**
     * 0 picks the item_image layout in onCreateViewHolder; HeaderItem returns 1 for the title
     * layout.
     */
    public int getViewType() {
      return 0;
    }
  }

  /**
   * Row with a fixed icon and a title. When no name is given, the title falls back to the URI's
   * display name. A click opens the URI under that name.
   */
  private abstract class NamedItem extends ListItem {
    public final String name;

    public final int iconRes;

    public NamedItem(final Uri uri, final String name, final int iconRes) {
      super(uri);
      if (name == null || name.isEmpty()) {
        this.name = SourceRouter.getDisplayName(uri);
      } else {
        this.name = name;
      }
      this.iconRes = iconRes;
    }

    @Override
    public void bind(final ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(iconRes);
      viewHolder.titleView.setText(name);
    }

    @Override
    public void onClick(final View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, name);
      }
    }
  }

  /**
   * Recent-download row. It pairs a comic with its location, may show chips and a summary, and can
   * load a thumbnail in the background. Long clicks open the location's action dialog.
   */
  private class FileItem extends NamedItem implements PageLoader.ItemCallback, View.OnLongClickListener {
    private final Comic comic;

    private final Location location;

    public FileItem(final Comic comic, final Location location) {
      // When the comic has no title, the display name comes from the location's URI rather than
      // the comic's.
      super(comic.getUri3(),
          (comic.title == null || comic.title.isEmpty()) ? SourceRouter.getDisplayName(
              location.uri) : comic.title,
          SourceRouter.getUriIcon(comic.getUri3()));

      this.comic = comic;
      this.location = location;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      final FileItem fileItem = (FileItem) o;
      return Objects.equals(comic, fileItem.comic) && Objects.equals(location,
          fileItem.location);
    }

    /**
     * Keyed by location id rather than by URI, so the same location is matched across updates even
     * if the comic's URI changes.
     */
    @Override
    public String getTitle() {
      return "location:" + location.id;
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), comic);
    }

    @Override
    public void bind(final ItemHolder viewHolder) {
      super.bind(viewHolder);

      // Taller than the 48dp minimum set by ListItem.bind, leaving room for the summary and chips.
      viewHolder.contentLayout.setMinimumHeight(
          (int) UiUtils.dpToPx(viewHolder.itemView.getContext(), 72));

      viewHolder.itemView.setOnLongClickListener(this);

      if (location.isBrowsable()) {
        inflateChip(viewHolder, R.layout.chip_file);
      }

      // The summary and the count chips appear only when comic.status is positive. The plural
      // string takes status as both the quantity and the first argument, plus the formatted size
      // text.
      if (comic.status > 0) {
        final String sizeText = Formatter.formatFileSize(
            viewHolder.itemView.getContext(), comic.date);

        viewHolder.summaryView.setText(
            String.format(viewHolder.itemView.getResources().getQuantityString(
                    R.plurals.image_status, comic.status), comic.status,
                sizeText));

        if (comic.folder > 0) {
          final Chip view = inflateChip(viewHolder, R.layout.chip_folder);

          view.setText(Integer.toString(comic.folder));
        }

        if (comic.pageCount > 0) {
          final Chip view = inflateChip(viewHolder, R.layout.chip_page);

          view.setText(Integer.toString(comic.pageCount));
        }

        if (comic.lastPage > 0) {
          final Chip view = inflateChip(viewHolder, R.layout.chip_location);

          view.setText(Integer.toString(comic.lastPage));
        }

        // When every counted item is a favorite (favorite equals status), the favorite chip has no
        // number; otherwise it shows the favorite count. For example, status 5 with favorite 5
        // gives a plain chip, while status 5 with favorite 2 gives a chip reading "2".
        if (comic.favorite > 0) {
          if (comic.status == comic.favorite) {
            inflateChip(viewHolder, R.layout.chip_favorite);
          } else {
            final Chip view = inflateChip(viewHolder, R.layout.chip_favorite);

            view.setText(Integer.toString(comic.favorite));
          }
        }

        viewHolder.summaryView.setVisibility(View.VISIBLE);
      }

      if (viewHolder.chipGroup.getChildCount() > 0) {
        viewHolder.chipGroup.setVisibility(View.VISIBLE);
      }

      final FragmentActivity activity = getActivity();

      // Thumbnails appear only when the folder-stats setting is on. With it off, the row keeps the
      // small resource icon from NamedItem.bind.
      if (activity != null && AppSettings.isShowFolderStats(activity)) {
        final ReaderApplication app = ReaderApplication.getInstance();

        final String uri = comic.getUri3().toString();

        final ImageFrame frame = app.getCachedBitmap(uri);

        // A cached frame is shown at once, after the old drawable on this reused view is released.
        // With no frame, a load is queued only for media or SMB URIs not already in itemSet; other
        // rows keep the resource icon.
        if (frame != null) {
          RecycledBitmapDrawable.releaseFrom(viewHolder.iconView);

          final RecycledBitmapDrawable drawable = new RecycledBitmapDrawable(
              frame);

          viewHolder.iconView.setImageDrawable(drawable);
        } else if (!app.itemSet.contains(uri) && (UriHelper.isMediaScheme(
            comic.getUri3()) || UriHelper.isSmbUri(comic.getUri3()))) {
          viewHolder.iconView.setImageDrawable(null);

          ReaderApplication.getFileHelper().enqueueItem(
              app.getCacheDir().getPath(), comic, this, columnCount, cardWidth);
        }

        // Switches the icon to an 80dp circle with a border, cropped to fill. ListItem.bind sets
        // it back to 24dp on the next bind of a different row.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.iconView.getLayoutParams();

        lp.height = lp.width = (int) UiUtils.dpToPx(activity, 80);
        lp.setMarginStart(0);

        viewHolder.iconView.setLayoutParams(lp);
        viewHolder.iconView.setBackgroundResource(
            R.drawable.shape_circular_image_border);
        viewHolder.iconView.setClipToOutline(true);
        viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    }

    @Override
    public BrowsableItem getItem() {
      return comic;
    }

    @Override
    public void onItemResult(ImageFrame frame, int position, boolean hideStats) {
      // Once the thumbnail result arrives, the differ reports this row as changed, so bind shows
      // the cached frame.
      adapter.differ.refreshItem(this);
    }

    @Override
    public boolean onLongClick(View v) {
      // Opens the action dialog for this row's location. Returning true consumes the long click.
      ActionDialog.show(ItemListFragment.this, location);
      return true;
    }
  }

    /**
     * Section title row that spans the full width. Its URI is null, so it overrides getTitle to
     * build its key from the string resource id.
     */
    private class HeaderItem extends ListItem {
        private final int titleRes;

        public HeaderItem(int titleRes) {
            super(null);
            this.titleRes = titleRes;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public String getTitle() {
            return "title:"+titleRes;
        }

        /**
         * Does not call super.bind, so the holder gets no click listener. The item view itself is
         * cast to MaterialTextView, so the title layout's root must be one.
         */
        @Override
        public void bind(ItemHolder viewHolder) {
          ((MaterialTextView)viewHolder.itemView).setText(titleRes);
          final ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
          if(lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            final StaggeredGridLayoutManager.LayoutParams slp = (StaggeredGridLayoutManager.LayoutParams) lp;
            // Full span keeps the title on a line of its own when landscape uses two columns.
            slp.setFullSpan(true);
            viewHolder.itemView.setLayoutParams(slp);
          }
        }

        @Override
        public void onClick(View v) {

        }
    }

  /**
   * Storage shortcut. count and size are part of equals, so a change in either redraws the row
   * under the same key.
   */
  private class StorageItem extends ListItem {
    private final int count;
    private final long size;

    public StorageItem(int count, long size) {
      super(UiUtils.downloadUri);
      this.count = count;
      this.size = size;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      final StorageItem that = (StorageItem) o;
      return count == that.count && size == that.size;
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), count, size);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(R.drawable.ic_download);

      viewHolder.titleView.setText(R.string.storage);

      // With a positive count, the summary shows the count through the image_status plural
      // together with the formatted size. With zero, the summary is hidden.
      if (count > 0) {
        viewHolder.summaryView.setText(
            Formatter.formatFileSize(viewHolder.itemView.getContext(), size));

        final String sizeText = Formatter.formatFileSize(
            viewHolder.itemView.getContext(), size);

        viewHolder.summaryView.setText(
            String.format(viewHolder.itemView.getResources().getQuantityString(
                    R.plurals.image_status, count), count, sizeText));

        viewHolder.summaryView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.summaryView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Row for a storage volume, keyed by the volume's URI. Free space is read once at construction
   * and compared in equals, so a new reading makes the row unequal to the previous one.
   */
  private class ProviderItem extends ListItem {
    public final Volume volume;
    final long freeSpace;

    public ProviderItem(final Volume volume) {
      super(volume.toUri());

      this.volume = volume;

      this.freeSpace = volume.getFreeSpace2();

      // Removable volumes without a stored tree URI get a null entry under their path.
      if (volume.isRemovable() && !ReaderApplication.hasTreeUri(
          volume.getPath3())) {
        ReaderApplication.putTreeUri(volume.getPath3(), null);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      final ProviderItem that = (ProviderItem) o;
      return freeSpace == that.freeSpace && Objects.equals(volume, that.volume);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), volume, freeSpace);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, volume.getDescription(activity));
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();

      final Context context = viewHolder.itemView.getContext();

      viewHolder.iconView.setImageResource(volume.getIconResId());

      viewHolder.titleView.setText(volume.getDescription(context));

      String summary;

      // When free space is known, the summary shows it. Otherwise the summary falls back to the
      // volume URI, and it is hidden only if that text is empty.
      if (freeSpace > 0) {
        summary = viewHolder.itemView.getResources().getString(
            R.string.free_space);
        // Reads getFreeSpace2 again here instead of reusing freeSpace, so the shown figure is
        // taken at bind time.
        summary += " " + Formatter.formatFileSize(context,
            volume.getFreeSpace2());
      } else {
        summary = volume.toUri().toString();
      }

      viewHolder.summaryView.setText(summary);

      viewHolder.summaryView.setVisibility(
          TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
    }
  }

  private class ButtonItem extends ListItem {
    public ButtonItem() {
      super(UiUtils.folderUri);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(R.drawable.ic_folder_open);

      viewHolder.titleView.setText(R.string.open);

      viewHolder.summaryView.setVisibility(View.GONE);
    }
  }

  private class OptionItem extends ListItem {
    public OptionItem() {
      super(UiUtils.seriesUri);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(R.drawable.ic_settings);

      viewHolder.titleView.setText(R.string.options);

      viewHolder.summaryView.setVisibility(View.GONE);
    }
  }

  /**
   * Opens favoritesUri under the app_favorites title. It is the only fixed row whose bind does not
   * clear the icon's color filter.
   */
  private class SettingsItem extends ListItem {
    public SettingsItem() {
      super(UiUtils.favoritesUri);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);
      viewHolder.iconView.setImageResource(R.drawable.ic_info);

      viewHolder.titleView.setText(R.string.app_favorites);

      viewHolder.summaryView.setVisibility(View.GONE);
    }
  }

  private class HelpItem extends ListItem {
    public HelpItem() {
      super(UiUtils.unreadUri);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(R.drawable.ic_help);

      viewHolder.titleView.setText(R.string.help);

      viewHolder.summaryView.setVisibility(View.GONE);
    }
  }

  private class AboutItem extends ListItem {
    public AboutItem() {
      super(UiUtils.readUri);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(R.drawable.ic_about);

      viewHolder.titleView.setText(R.string.about);

      viewHolder.summaryView.setVisibility(View.GONE);
    }
  }

  /**
   * Statistics row. setItems builds it from runCount and storageCount, which show as read and
   * unread chips when positive.
   */
  private class CountItem extends ListItem {
    int readCount;
    int unreadCount;

    public CountItem(int readCount, int unreadCount) {
      super(UiUtils.readingUri);

      this.readCount = readCount;
      this.unreadCount = unreadCount;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      final CountItem that = (CountItem) o;
      return readCount == that.readCount && unreadCount == that.unreadCount;
    }

    @Override
    public int hashCode() {
      // Hashes readCount but not unreadCount. Equal items still get equal hashes, because equals
      // compares both.
      return Objects.hash(super.hashCode(), readCount);
    }

    @Override
    public void onClick(View v) {
      final BrowserActivity activity = (MainActivity) getActivity();

      if (activity != null) {
        activity.openUrl(uri, null);
      }
    }

    @Override
    public void bind(ItemHolder viewHolder) {
      super.bind(viewHolder);

      viewHolder.iconView.clearColorFilter();
      viewHolder.iconView.setImageResource(R.drawable.ic_viewed);

      viewHolder.titleView.setText(R.string.statistics);

      if (readCount > 0) {
        final Chip view = inflateChip(viewHolder, R.layout.chip_read);

        view.setText(Integer.toString(readCount));
      }

      if (unreadCount > 0) {
        // The unread count reuses the page chip layout.
        final Chip view = inflateChip(viewHolder, R.layout.chip_page);

        view.setText(Integer.toString(unreadCount));
      }

      if (viewHolder.chipGroup.getChildCount() > 0) {
        viewHolder.chipGroup.setVisibility(View.VISIBLE);
      }
    }
  }

  protected class ItemAdapter extends RecyclerView.Adapter {
    /**
     * The differ holds the current rows. It matches them by ListItem.getTitle and forwards each
     * range it works out to the matching RecyclerView notify call.
     */
    private final ListDiffer differ = new ListDiffer(new ArrayList<>()) {
      @Override
      public Object keyOf(final Object item) {
        return titleOf((ListItem) item);
      }

      @Override
      public void moveRange(final int fromPosition, final int toPosition) {
        ItemAdapter.this.notifyItemMoved(fromPosition, toPosition);
      }

      @Override
      public void insertRange(final int position, final int count) {
        ItemAdapter.this.notifyItemRangeInserted(position, count);
      }

      @Override
      public void changeRange(final int startPosition, final int count) {
        ItemAdapter.this.notifyItemRangeChanged(startPosition, count);
      }

      @Override
      public void removeRange(final int startPosition, final int count) {
        ItemAdapter.this.notifyItemRangeRemoved(startPosition, count);
      }

      public String titleOf(final ListItem item) {
        return item.getTitle();
      }
    };

    @Override
    public int getItemCount() {
      return differ.getSize();
    }

    @Override
    public void onBindViewHolder(
        final RecyclerView.ViewHolder viewHolder, final int position) {
      bindHolder((ItemHolder) viewHolder, position);
    }

    /**
     * Delegates to the row at this position, so each ListItem subclass decides how it fills the
     * shared holder.
     */
    public void bindHolder(final ItemHolder viewHolder, final int position) {
      final ListItem item = (ListItem) differ.getItem(position);

      item.bind(viewHolder);
    }

    @Override
    public int getItemViewType(final int position) {
      return ((ListItem) differ.getItem(position)).getViewType();
    }

    /**
     * Rebuilds the whole list in a fixed order: extras, a storage header with one row per volume,
     * a recent-downloads header with one row per comic, then a general header and seven fixed
     * rows. For example, 2 volumes and 3 comics give 1+2+1+3+1+7 = 15 rows.
     */
    public void setItems(final List<Comic> comics,
        final List<Location> locations, List<Volume> storages, int runCount,
        int totalCount, long storageSize, int storageCount) {

      final List<ListItem> items = new ArrayList<>();

      addExtraItems(items);

      // A null volume list, as sent by reload's placeholder call, is replaced by the receiver's
      // current volumes.
      if (storages == null) {
        storages = receiver.getVolumes(ReaderApplication.getInstance());
      }

      if (storages != null && storages.size() > 0) {
          items.add(new HeaderItem(R.string.storage_locations));

          for (final Volume storage : storages) {
              items.add(new ProviderItem(storage));
          }
      }

      if (comics != null && comics.size() > 0) {
          items.add(new HeaderItem(R.string.recent_downloads));

          // Comics and locations are paired by index, so locations needs at least as many entries
          // as comics or get throws.
          for (int index = 0; index < comics.size(); index++) {
              items.add(new FileItem(comics.get(index), locations.get(index)));
          }
      }

      items.add(new HeaderItem(R.string.general));

      items.add(new CountItem(runCount, storageCount));
      items.add(new OptionItem());
      items.add(new ButtonItem());
      items.add(new AboutItem());
      items.add(new HelpItem());
      items.add(new SettingsItem());
      items.add(new StorageItem(totalCount, storageSize));

      // The differ compares this list with the previous one and sends only the needed
      // notifications, then the view scrolls back to the top.
      differ.updateItems(items, false);

      recyclerView.scrollToPosition(0);
    }

    @Override
    public ItemHolder onCreateViewHolder(final ViewGroup parent,
        final int viewType) {
      // Applies the saved locale before each row is inflated, as onCreateView does for the list.
      SourceRouter.applySavedLocale(parent.getContext());

      final View view;

      switch (viewType) {
        case 0:
          view = LayoutInflater.from(parent.getContext()).inflate(
              R.layout.item_image, parent, false);
          break;

        case 1:
          view = LayoutInflater.from(parent.getContext()).inflate(
              R.layout.item_title, parent, false);
          break;

        // Returns null for view types other than the 0 and 1 that ListItem subclasses produce.
        default:
          return null;
      }

      return new ItemHolder(view);
    }
  }

  public static class ItemHolder extends RecyclerView.ViewHolder {
    final LinearLayout contentLayout;
    final ImageView iconView;
    final TextView titleView;
    final TextView summaryView;
    final ChipGroup chipGroup;

    /**
     * Finds the row's views by id once per holder. HeaderItem.bind uses only itemView, so the
     * title layout does not need these ids.
     */
    public ItemHolder(final View itemView) {
      super(itemView);

      contentLayout = itemView.findViewById(R.id.content_layout);
      iconView = itemView.findViewById(android.R.id.icon);
      titleView = itemView.findViewById(android.R.id.title);
      summaryView = itemView.findViewById(android.R.id.summary);
      chipGroup = itemView.findViewById(R.id.tags);
    }
  }
}
