/*
 * Provides the settings screen: a draggable list of saved comic sources, the download folder
 * picker, and many switches, chip spinners, three-way nav buttons and control icons, each bound to
 * an AppSettings value. onCreateView reads every stored value into its widget and registers this
 * fragment as the shared listener, so onClick, onItemSelected and the menu callbacks write changes
 * back. The nested FolderAdapter gets its rows through the file helper's enqueueSettings queue and
 * applies them through a ListDiffer. Drag order is saved to ComicDatabase when a drag ends.
 * Nav-option changes rebuild the options menu through invalidateMenu, so onCreateOptionsMenu reads
 * the new placements.
 */
package com.galdenor.cdisplay.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.image.BrowserCallback;
import app.core.BrowserActivity;
import app.core.ReaderApplication;
import settings.dialog.ControlChoiceDialog;
import settings.dialog.MegapixelPickerDialog;
import settings.dialog.StorageTypeDialog;
import app.filename.DocumentFileUtils;
import app.filename.ListDiffer;
import app.filename.MenuUtil;

public class SettingsFragment extends Fragment
												implements
												View.OnClickListener,
												FolderPickerDialog.OnFolderChosenListener,
												ChipSpinner.OnItemSelectedListener,
												ConnectionDialog.EditorListener,
												MenuItem.OnMenuItemClickListener {
	
	/**
	 * Both request codes fit in 16 bits, which the fragment startActivityForResult path requires;
	 * onActivityResult tells the system settings screen and the document tree picker apart by
	 * these values.
	 */
	private static final int MANAGE_ALL_FILES_REQUEST_ID = 0x324A;
	private static final int CHOOSE_DIRECTORY_REQUEST_ID = 0xDF45;
	
	/**
	 * Set in onCreateView only when the inflated recycler_view really is a RecyclerView;
	 * getAdapter reads its adapter through this field.
	 */
	private RecyclerView recyclerView;
	/**
	 * Host activity cast in onAttach and cleared in onDetach. onMenuItemClick checks it for null
	 * before use, and it is passed to each new FolderAdapter.
	 */
	private BrowserCallback listener;
	
	/**
	 * The folder-grid switch, kept so the folder-stats switch can enable or disable it when
	 * clicked; it is usable only while folder stats are on.
	 */
	private SwitchCompat dependentSwitch;
	
	/**
	 * The AppSettings nav key (the one BrowseFragment reads) of each nav number used here: 0 unread,
	 * 1 updated (the read list), 2 tags (the folder list), 3 favorites, 4 reading, 5 series, 6 exit
	 * (settings), 7 download.
	 */
	private static final int[] navKeys = {5, 4, 2, 0, 3, 1, 6, 7};
	
	/**
	 * Adapter for the saved source locations. The rows come from the file helper queue, which
	 * hands the list to submitList. A ListDiffer turns each new list into range notifications.
	 * Drag-to-reorder changes the differ's own list in place.
	 */
	public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {
		
		/**
		 * Entries are keyed by their database id through keyOf.
		 */
		private final ListDiffer differ = new ListDiffer(new ArrayList<ComicDatabase.Location>()) {
			@Override
			public Object keyOf(Object entry) {
				return ((ComicDatabase.Location) entry).id;
			}
			
			// The four range callbacks pass the differ's computed inserts, moves, removals and
			// changes straight to RecyclerView, so only the affected rows animate. No full
			// notifyDataSetChanged is used.
			@Override
			public void insertRange(final int index, final int count) {
				FolderAdapter.this.notifyItemRangeInserted(index, count);
			}
			
			@Override
			public void moveRange(final int fromPosition, final int toPosition) {
				FolderAdapter.this.notifyItemMoved(fromPosition, toPosition);
			}
			
			@Override
			public void removeRange(final int index, final int count) {
				FolderAdapter.this.notifyItemRangeRemoved(index, count);
			}
			
			@Override
			public void changeRange(final int index, final int count) {
				FolderAdapter.this.notifyItemRangeChanged(index, count);
			}
		};
		
		private final BrowserCallback listener;
		
		/**
		 * Queues an initial load for this adapter with 0L and false, the same arguments
		 * onCreateRequested and onUpdateRequested use. It then attaches a drag-only
		 * ItemTouchHelper to the given recycler, so the adapter must be built once per recycler.
		 */
		FolderAdapter(BrowserCallback listener, RecyclerView recyclerView) {
			ReaderApplication.getFileHelper().enqueueSettings(this, 0L, false);
			this.listener = listener;
			ItemTouchHelper.Callback callback = new DragCallback();
			ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
			touchHelper.attachToRecyclerView(recyclerView);
		}
		
		@NonNull
		@Override
		public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Applies the saved locale to the parent context before inflating, so strings in the
			// row layout match the app's chosen language.
			SourceRouter.applySavedLocale(parent.getContext());
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.video_entry, parent, false);
			return new FolderHolder(view);
		}
		
		@Override
		public void onBindViewHolder(@NonNull FolderHolder holder, int position) {
			// Positions index the differ's current list, which onMove may have reordered in place
			// during a drag.
			holder.bind((ComicDatabase.Location) this.differ.getItem(position));
		}
		
		@Override
		public int getItemCount() {
			return this.differ != null ? this.differ.getSize() : 0;
		}
		
		/**
		 * The false flag is passed through to updateItems; the differ compares the new list by
		 * keyOf and sends the resulting range notifications.
		 */
		public void submitList(List<ComicDatabase.Location> items) {
			this.differ.updateItems(items, false);
		}
		
		/**
		 * Drag handling for the location list. Rows can only move up or down, and swiping is
		 * switched off. The new order is saved only once, when the drag ends in clearView, not on
		 * every step.
		 */
		class DragCallback extends ItemTouchHelper.Callback {
			
			final int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
			
			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
				final int from = source.getAdapterPosition();
				final int to = target.getAdapterPosition();
				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(differ.getItems(), i, i + 1);
					}
				} else {
					for (int i = from; i > to; i--) {
						Collections.swap(differ.getItems(), i, i - 1);
					}
				}
				FolderAdapter.this.notifyItemMoved(from, to);
				return true;
			}
			
			/**
			 * Left empty because isItemViewSwipeEnabled returns false, so no swipe ever reaches
			 * this method.
			 */
			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}
			
			@Override
			public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				return ItemTouchHelper.Callback.makeMovementFlags(this.dragFlags, 0);
			}
			
			@Override
			public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				// ItemTouchHelper calls clearView once the drag is released. The adapter is looked
				// up again through the fragment, and the whole current list is written to the
				// database in its new order.
				super.clearView(recyclerView, viewHolder);
				// save the new order
				ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
				db.saveOrdering(SettingsFragment.this.getAdapter().differ.getItems());
			}
			
			@Override
			public boolean isItemViewSwipeEnabled() {
				return false;
			}
			
		}
		
		/**
		 * One row of the location list. It shows an icon, a title and a path. Both the row and its
		 * overflow button use this holder as click listener, and it also handles the popup menu
		 * items.
		 */
		class FolderHolder extends RecyclerView.ViewHolder
													implements
													View.OnClickListener,
													PopupMenu.OnMenuItemClickListener {
			
			final View rowView;
			final ImageView iconView;
			final TextView titleView;
			final TextView pathView;
			final ImageButton menuButton;
			
			/**
			 * The location last bound to this holder. Clicks and menu actions act on it, so it
			 * changes whenever the recycler reuses the holder.
			 */
			ComicDatabase.Location item;
			
			FolderHolder(View view) {
				super(view);
				this.rowView = view;
				this.iconView = view.findViewById(R.id.icon_view);
				this.titleView = view.findViewById(R.id.name_view);
				this.pathView = view.findViewById(R.id.path_view);
				this.menuButton = view.findViewById(R.id.button_menu);
				view.setOnClickListener(this);
				this.menuButton.setOnClickListener(this);
			}
			
			/**
			 * The icon is chosen from the entry's uri, but the title fallback and the path use
			 * fullUri. A null or empty name falls back to the display name taken from fullUri.
			 */
			void bind(ComicDatabase.Location item) {
				this.item = item;
				this.iconView.setImageResource(SourceRouter.getUriIcon(item.uri));
				String itemName = item.name;
				if (itemName == null || itemName.isEmpty()) {
					this.titleView.setText(SourceRouter.getDisplayName(item.fullUri));
				} else {
					this.titleView.setText(item.name);
				}
				Uri pathUri = item.fullUri;
				// Local uris show a resolved file path. Other uris are normalized with the shown
				// flags and then percent-decoded, so for example an escaped space appears as a
				// plain space.
				if (UriHelper.isLocalUri(pathUri)) {
					this.pathView.setText(UiUtils.resolvePath(pathUri));
				} else {
					String noAdblockUrl = SourceRouter.normalizeUrl(pathUri, true, false, false);
					String uriDecode = Uri.decode(noAdblockUrl);
					this.pathView.setText(uriDecode);
				}
			}
			
			@Override
			public void onClick(final View v) {
				// Row and menu button share this listener, so the clicked view is compared with
				// each field to choose the action.
				if (v.equals(this.rowView)) {
					FolderAdapter.this.listener.onFrameSelected(this.item);
				} else if (v.equals(this.menuButton)) {
					// The popup is built on a themed wrapper, and the saved locale is applied to
					// that wrapper before inflating, so the menu titles follow the app language.
					// The delete item is made visible explicitly before the menu style is applied.
					ContextThemeWrapper wrapper = new ContextThemeWrapper(SettingsFragment.this.getContext(), R.style.Widget_AppCompat_PopupMenu);
					PopupMenu popupMenu = new PopupMenu(wrapper, v);
					SourceRouter.applySavedLocale(wrapper);
					popupMenu.inflate(R.menu.popup_source);
					MenuItem remove = popupMenu.getMenu().findItem(R.id.action_delete);
					remove.setVisible(true);
					popupMenu.setOnMenuItemClickListener(this);
					MenuUtil.applyMenuStyle(popupMenu.getMenu());
					popupMenu.show();
				}
			}
			
			/**
			 * Delete returns true only when the adapter is still attached. Otherwise it falls
			 * through to false, like any unknown item.
			 */
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The stats item goes through confirmRemove, and edit opens the connection editor
				// for this entry. Delete first sends the entry id to the application and then
				// queues an adapter refresh with the id and whether its uri scheme is remote.
				switch (menuItem.getItemId()) {
				case R.id.action_stats:
					confirmRemove(this.item);
					return true;
					
				case R.id.action_edit:
					ConnectionDialog.showEditorFor(SettingsFragment.this, this.item);
					return true;
					
				case R.id.action_delete:
					ReaderApplication.getInstance().sendPageId(this.item.id);
					FolderAdapter adapter = SettingsFragment.this.getAdapter();
					if (adapter != null) {
						ReaderApplication.getFileHelper().enqueueSettings(adapter, this.item.id, SourceRouter.isRemoteScheme(this.item.uri));
						return true;
					}
					break;
				}
				return false;
			}
			
		}
		
	}
	
	/**
	 * Returns null if the recycler has no adapter; the delete path checks for that before
	 * queueing.
	 */
	private FolderAdapter getAdapter() {
		return (FolderAdapter) recyclerView.getAdapter();
	}
	
	/**
	 * Empties the application's caches and, while attached, deletes the covers folder under the
	 * activity's cache dir. It is used when RGB565 encoding is turned on and when the column
	 * counts change.
	 */
	private void clearCache() {
		ReaderApplication.getInstance().evictAllCaches();
		Context context = getActivity();
		if (context != null) {
			UiUtils.deleteRecursively(UiUtils.getCoversPath(context.getCacheDir().getPath()), false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu is never called and the nav shortcuts
		// do not appear.
		setHasOptionsMenu(true);
	}
	
	/**
	 * The menu item id is the nav number itself, which lets onMenuItemClick map a click back to
	 * its destination. Its placement is read from navKeys[settingID]: 1 always shows it in the
	 * bar, 2 puts it in overflow, and any other value such as 0 adds nothing.
	 */
	private void addMenuItem(Menu menu, int titleResId, int iconResId, int settingID) {
		BrowserActivity activity = (BrowserActivity) getActivity();
		if (activity == null) return;
		
		// 1: shown in the action bar, 2: shown in the overflow menu
		switch (AppSettings.getNavOptionValue(activity, navKeys[settingID])) {
		case 1:
			menu.add(Menu.NONE, settingID, Menu.NONE, titleResId).setIcon(iconResId).setOnMenuItemClickListener(this)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			break;
		case 2:
			menu.add(Menu.NONE, settingID, Menu.NONE, titleResId).setIcon(iconResId).setOnMenuItemClickListener(this)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Seven of the eight nav numbers are added here; number 6 is not, so it never appears in
		// this menu. The order of the calls sets the order of the items.
		MenuUtil.applyMenuStyle(menu);
		addMenuItem(menu, R.string.download, R.drawable.ic_baseline_get_app_24, 7);
		addMenuItem(menu, R.string.title_unread, R.drawable.ic_baseline_visibility_off_24, 0);
		addMenuItem(menu, R.string.menu_series, R.drawable.ic_baseline_library_books_24, 5);
		addMenuItem(menu, R.string.title_reading, R.drawable.ic_baseline_import_contacts_24, 4);
		addMenuItem(menu, R.string.all_tags, R.drawable.ic_baseline_loyalty_24, 2);
		addMenuItem(menu, R.string.title_updated, R.drawable.ic_baseline_schedule_24, 1);
		addMenuItem(menu, R.string.title_favorites, R.drawable.ic_baseline_star_24, 3);
	}
	
	@Override
	public boolean onMenuItemClick(@NonNull MenuItem item) {
		// After detach there is nothing to open, so the click is ignored.
		if (this.listener == null) return false;
		
		// Maps each nav number used in onCreateOptionsMenu to its browse uri; unknown ids do
		// nothing.
		switch (item.getItemId()) {
		case 3:
			this.listener.openUrl(UiUtils.favoritesUri, null);
			break;
		
		case 1:
			this.listener.openUrl(UiUtils.readUri, null);
			break;
		
		case 2:
			this.listener.openUrl(UiUtils.folderUri, null);
			break;
		
		case 4:
			this.listener.openUrl(UiUtils.readingUri, null);
			break;
		
		case 5:
			this.listener.openUrl(UiUtils.seriesUri, null);
			break;
		
		case 0:
			this.listener.openUrl(UiUtils.unreadUri, null);
			break;
		
		case 7:
			this.listener.openUrl(UiUtils.downloadUri, null);
			break;
		
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment becomes visible it asks the host activity to show its search bar.
		BrowserActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.showSearchBar();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The locale is applied before inflation so the settings strings use the saved language.
		if (container != null) {
			SourceRouter.applySavedLocale(container.getContext());
		}
		
		View view = inflater.inflate(R.layout.activity_folder_list, container, false);
		View recycler = view.findViewById(R.id.recycler_view);
		if (recycler instanceof RecyclerView) {
			Context context = recycler.getContext();
			recyclerView = (RecyclerView) recycler;
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			// onAttach runs before onCreateView in the fragment lifecycle, so the listener given
			// to the adapter is already set here.
			recyclerView.setAdapter(new FolderAdapter(listener, recyclerView));
		}
		
		ImageButton button = view.findViewById(R.id.button_add);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The add button opens the storage-type dialog, which starts the flow for creating
				// a new source.
				StorageTypeDialog.show(SettingsFragment.this);
			}
		});
		
		// set apk version
		TextView textView = view.findViewById(R.id.apk_version);
		// Locale.US keeps the label format the same whatever the device language.
		textView.setText(String.format(Locale.US, "v %s", "1.3.92"));
		
		button = view.findViewById(R.id.button_open_tree);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SettingsFragment self = SettingsFragment.this;
				
				// The picker opens at the current download folder when it can. A content uri is
				// passed as is, and a file uri is first turned into a document uri.
				// EXTRA_INITIAL_URI is only read from API 26, so older devices open at the system
				// default.
				Uri lastUri = AppSettings.getDownloadFolder(self.getActivity());
				String scheme = lastUri.getScheme();
				Context context = self.getContext();
				if (context == null) return;
				
				// The read, write, prefix and persistable grant flags let onActivityResult take a
				// persistable permission on the chosen tree.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				if (scheme != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					switch (scheme) {
					case "content":
						intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, lastUri);
						break;
					
					case "file":
						lastUri = DocumentFileUtils.toDocumentUri(context, null, lastUri, false, null);
						intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, lastUri);
						break;
					}
				}
				// If no activity handles the document-tree intent, a toast explains the missing
				// directory permission instead of crashing.
				try {
					self.startActivityForResult(intent, CHOOSE_DIRECTORY_REQUEST_ID);
				} catch (final Throwable e) {
					e.printStackTrace();
					ReaderApplication.showToastRes(R.string.directory_permission);
				}
			}
		});
		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				final SettingsFragment self = SettingsFragment.this;
				// On API 30 and later with all-files access, a long press opens the in-app folder
				// picker instead of the system one. Returning false in other cases leaves the long
				// press unconsumed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && UriHelper.hasAllFilesAccess()) {
					Uri lastUri = AppSettings.getDownloadFolder(self.getActivity());
					String scheme = lastUri.getScheme();
					Context context = self.getContext();
					if (context == null) return true;
					
					if (scheme != null) {
						if (scheme.equals("file")) {
							lastUri = TreeDocumentFile.toMediaUri(context, lastUri, null);
						} else if (!scheme.equals("media")) {
							lastUri = null;
						}
					} else {
						lastUri = null;
					}
					FolderPickerDialog.showFolderPicker(self, lastUri != null ? lastUri : Uri.parse("media://primary"), null, true);
					return true;
				}
				return false;
			}
		});
		
		// show folder path
		TextView dwTextView = view.findViewById(R.id.folder_path);
		// The path label shows the stored download folder; onFolderChosen refreshes it after a new
		// choice.
		dwTextView.setText(UiUtils.resolvePath(AppSettings.getDownloadFolder(getActivity())));
		
		((LinearLayout) view.findViewById(R.id.download_item)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.openUrl(UiUtils.downloadUri, null);
			}
		});
		
		ReaderApplication application = ReaderApplication.getInstance();
		
		// The all-files switch only exists as a setting from API 30; on older devices it gets no
		// state and no listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			SwitchCompat allFilesSwitch = view.findViewById(R.id.settings_all_files);
			allFilesSwitch.setChecked(UriHelper.hasAllFilesAccess());
			allFilesSwitch.setOnClickListener(this);
		}
		
		SwitchCompat settingsSwitch = view.findViewById(R.id.settings_zip);
		settingsSwitch.setChecked(AppSettings.isArchivesAreComics(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_folders);
		settingsSwitch.setChecked(AppSettings.isFoldersAreComics(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_pdf);
		settingsSwitch.setChecked(AppSettings.isPdfEnabled(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_hidden);
		settingsSwitch.setChecked(AppSettings.isHiddenFolders(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_folder_stats);
		settingsSwitch.setChecked(AppSettings.isShowFolderStats(application));
		settingsSwitch.setOnClickListener(this);
		
		this.dependentSwitch = view.findViewById(R.id.settings_folder_grid);
		this.dependentSwitch.setChecked(AppSettings.isShowFolderGrid(application));
		// At this point settingsSwitch still refers to the folder-stats switch, so the grid switch
		// starts enabled only when folder stats are on. Moving these lines would bind it to the
		// wrong switch.
		this.dependentSwitch.setEnabled(settingsSwitch.isChecked());
		this.dependentSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_suggestions);
		settingsSwitch.setChecked(AppSettings.isMakeSuggestions(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_nested_stats);
		settingsSwitch.setChecked(AppSettings.isNestedStats(application));
		settingsSwitch.setOnClickListener(this);
		
		ChipSpinner chipSpinner = view.findViewById(R.id.settings_smb_mode);
		chipSpinner.selectItem(AppSettings.getSmbMode(application), false);
		chipSpinner.setOnItemSelected(this);
		
		settingsSwitch = view.findViewById(R.id.settings_stream_thumbs);
		settingsSwitch.setChecked(AppSettings.isStreamThumbs(application));
		settingsSwitch.setOnClickListener(this);
		
		// The chip index is the stored column count minus one, except that 0 stays 0. For example,
		// 3 stored columns select chip 2, and onItemSelected adds the 1 back.
		chipSpinner = view.findViewById(R.id.settings_portrait_cols);
		int currentValue = AppSettings.getPortraitCols(application);
		if (currentValue > 1) currentValue--;
		chipSpinner.selectItem(currentValue, false);
		chipSpinner.setOnItemSelected(this);
		
		// The landscape chip index is the stored count minus two, except for 0. For example, 4
		// stored columns select chip 2, and onItemSelected adds 2 back.
		chipSpinner = view.findViewById(R.id.settings_landscape_cols);
		currentValue = AppSettings.getLandscapeCols(application);
		if (currentValue > 1) currentValue -= 2;
		chipSpinner.selectItem(currentValue, false);
		chipSpinner.setOnItemSelected(this);
		
		settingsSwitch = view.findViewById(R.id.settings_original_filename);
		settingsSwitch.setChecked(AppSettings.isUseOriginalFilename(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_original_book);
		settingsSwitch.setChecked(AppSettings.isOriginalNextBook(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_find_next);
		settingsSwitch.setChecked(AppSettings.isFindNextComicInFolder(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_original_comic);
		settingsSwitch.setChecked(AppSettings.isOriginalSort(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_full_text);
		settingsSwitch.setChecked(AppSettings.isFullTextSearch(application));
		settingsSwitch.setOnClickListener(this);
		
		// The last argument is the nav number, the same index addMenuItem and onMenuItemClick use
		// into navKeys.
		setupRadioGroup(view, R.id.settings_nav_favorites_off, R.id.settings_nav_favorites_bar, R.id.settings_nav_favorites_overflow, 3);
		setupRadioGroup(view, R.id.settings_nav_updated_off, R.id.settings_nav_updated_bar, R.id.settings_nav_updated_overflow, 1);
		setupRadioGroup(view, R.id.settings_nav_tags_off, R.id.settings_nav_tags_bar, R.id.settings_nav_tags_overflow, 2);
		setupRadioGroup(view, R.id.settings_nav_reading_off, R.id.settings_nav_reading_bar, R.id.settings_nav_reading_overflow, 4);
		setupRadioGroup(view, R.id.settings_nav_series_off, R.id.settings_nav_series_bar, R.id.settings_nav_series_overflow, 5);
		setupRadioGroup(view, R.id.settings_nav_unread_off, R.id.settings_nav_unread_bar, R.id.settings_nav_unread_overflow, 0);
		setupRadioGroup(view, R.id.settings_nav_download_off, R.id.settings_nav_download_bar, R.id.settings_nav_download_overflow, 7);
		setupRadioGroup(view, R.id.settings_nav_exit_off, R.id.settings_nav_exit_bar, R.id.settings_nav_exit_overflow, 6);
		
		settingsSwitch = view.findViewById(R.id.settings_true_color);
		settingsSwitch.setChecked(AppSettings.isTrueColor(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_reopen_last);
		settingsSwitch.setChecked(AppSettings.isReopenLastComic(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_last_page);
		settingsSwitch.setChecked(AppSettings.isOpenComicAtLastPage(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_keep_screen);
		settingsSwitch.setChecked(AppSettings.isKeepScreenOn(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_display_cutout);
		settingsSwitch.setChecked(AppSettings.isDisplayCutoutNotch(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_immersive_reader);
		settingsSwitch.setChecked(AppSettings.isImmersiveReader(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_auto_background);
		settingsSwitch.setChecked(AppSettings.isAutoBackground(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_crop_image);
		settingsSwitch.setChecked(AppSettings.isCropImage(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_slide_transition);
		settingsSwitch.setChecked(AppSettings.isSlideTransition(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_tap_transition);
		settingsSwitch.setChecked(AppSettings.isTapTransition(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_left_to_right);
		settingsSwitch.setChecked(AppSettings.isRightToLeft(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_double_tap_scroll);
		settingsSwitch.setChecked(AppSettings.isDoubleTapScroll(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_auto_color);
		settingsSwitch.setChecked(AppSettings.isAutoColor(application));
		settingsSwitch.setOnClickListener(this);
		
		textView = view.findViewById(R.id.image_text);
		// Locale.US keeps the digits in the megapixel label as ASCII on every device language.
		textView.setText(String.format(Locale.US, "%d MP", AppSettings.getReaderCacheSize(getActivity())));
		
		((LinearLayout) view.findViewById(R.id.cache_megapixels)).setOnClickListener(this);
		
		chipSpinner = view.findViewById(R.id.settings_scroll_distance);
		// The stored distance is a fraction that the chip index counts down in tenths: index = 10
		// - 10 × distance. For example, 0.7 gives index 3, and onItemSelected turns 3 back into
		// (10 - 3) / 10 = 0.7.
		chipSpinner.selectItem((int) (10 - 10 * AppSettings.getAutoscrollDistance(application)), false);
		chipSpinner.setOnItemSelected(this);
		
		// duration
		chipSpinner = view.findViewById(R.id.settings_scroll_duration);
		// Durations are stored in milliseconds and shown as chip indexes. getDurationIndex and
		// getDurationMs convert between the two forms.
		chipSpinner.selectItem(AppSettings.getDurationIndex(AppSettings.getAutoscrollDuration(application)), false);
		chipSpinner.setOnItemSelected(this);
		
		chipSpinner = view.findViewById(R.id.settings_zoom_duration);
		chipSpinner.selectItem(AppSettings.getDurationIndex(AppSettings.getAutozoomDuration(application)), false);
		chipSpinner.setOnItemSelected(this);
		
		settingsSwitch = view.findViewById(R.id.settings_reverse_rtl);
		settingsSwitch.setChecked(AppSettings.isReverseRtl(application));
		settingsSwitch.setOnClickListener(this);
		
		settingsSwitch = view.findViewById(R.id.settings_soft_encode);
		settingsSwitch.setChecked(AppSettings.isSoftEncodeRgb565(application));
		settingsSwitch.setOnClickListener(this);
		
		chipSpinner = view.findViewById(R.id.comic_aspect_ratio);
		chipSpinner.selectItem(AppSettings.getAspectRatioSeries(application), false);
		chipSpinner.setOnItemSelected(this);
		
		chipSpinner = view.findViewById(R.id.book_aspect_ratio);
		chipSpinner.selectItem(AppSettings.getAspectRatioBooks(application), false);
		chipSpinner.setOnItemSelected(this);
		
		settingsSwitch = view.findViewById(R.id.settings_sll_ignore);
		settingsSwitch.setChecked(AppSettings.isIgnoreSslWarnings(application));
		settingsSwitch.setOnClickListener(this);
		
		// control icons
		
		setupIconButton(view, R.id.tap_top_left, 0);
		setupIconButton(view, R.id.tap_top, 1);
		setupIconButton(view, R.id.tap_top_right, 2);
		
		setupIconButton(view, R.id.tap_left, 3);
		setupIconButton(view, R.id.tap_middle, 4);
		setupIconButton(view, R.id.tap_right, 5);
		
		setupIconButton(view, R.id.tap_bottom_left, 6);
		setupIconButton(view, R.id.tap_bottom, 7);
		setupIconButton(view, R.id.tap_bottom_right, 8);
		
		setupIconButton(view, R.id.long_press_top_left, 9);
		setupIconButton(view, R.id.long_press_top, 10);
		setupIconButton(view, R.id.long_press_top_right, 11);
		
		setupIconButton(view, R.id.long_press_left, 12);
		setupIconButton(view, R.id.long_press_middle, 13);
		setupIconButton(view, R.id.long_press_right, 14);
		
		setupIconButton(view, R.id.long_press_bottom_left, 15);
		setupIconButton(view, R.id.long_press_bottom, 16);
		setupIconButton(view, R.id.long_press_bottom_right, 17);
		
		setupIconButton(view, R.id.volume_up, 18);
		setupIconButton(view, R.id.volume_down, 19);
		
		setupIconButton(view, R.id.keyboard_down, 20);
		setupIconButton(view, R.id.keyboard_left, 21);
		setupIconButton(view, R.id.keyboard_right, 22);
		setupIconButton(view, R.id.keyboard_up, 23);
		
		return view;
	}
	
	/**
	 * Checks the button that matches the stored placement: 0 off, 1 bar, 2 overflow. Any other
	 * value leaves all three unchecked. Clicks on all three go to onClick, which writes the new
	 * value.
	 */
	private void setupRadioGroup(View view, int off, int bar, int overflow, int nav) {
		MaterialButton nav_off = view.findViewById(off);
		MaterialButton nav_bar = view.findViewById(bar);
		MaterialButton nav_overflow = view.findViewById(overflow);
		switch (AppSettings.getNavOptionValue(view.getContext(), navKeys[nav])) {
		case 1:
			nav_bar.setChecked(true);
			break;
		
		case 2:
			nav_overflow.setChecked(true);
			break;
		
		case 0:
			nav_off.setChecked(true);
			break;
		
		default:
			break;
		}
		
		nav_off.setOnClickListener(this);
		nav_bar.setOnClickListener(this);
		nav_overflow.setOnClickListener(this);
	}
	
	/**
	 * The button shows the icon of the action currently assigned to control slot nav.
	 */
	private void setupIconButton(View view, int buttonId, int nav) {
		ReaderApplication application = ReaderApplication.getInstance();
		
		AppCompatImageButton imageButton = view.findViewById(buttonId);
		imageButton.setImageResource(AppSettings.getNavOptionIcon(application, nav));
		imageButton.setOnClickListener(this);
	}
	
	/**
	 * Makes the activity rebuild its options menu, so onCreateOptionsMenu runs again with the new
	 * nav placements.
	 */
	private void invalidateMenu() {
		Activity activity = getActivity();
		if (activity == null) return;
		
		activity.invalidateOptionsMenu();
	}
	
	@Override
	public void onClick(final View view) {
		final ReaderApplication application = ReaderApplication.getInstance();
		
		if (view instanceof SwitchCompat) {
			// A SwitchCompat has already toggled itself when its click listener runs, so isChecked
			// is the new value to store.
			boolean checked = ((SwitchCompat) view).isChecked();
			switch (view.getId()) {
			// This switch does not store anything itself. It opens the system all-files access
			// screen, and onActivityResult sets the switch to the permission actually granted.
			case R.id.settings_all_files:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Context context = getActivity();
					if (context == null) return;
					
					Intent all_file_intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					Uri uri = Uri.fromParts("package", context.getPackageName(), null);
					all_file_intent.setData(uri);
					try {
						startActivityForResult(all_file_intent, MANAGE_ALL_FILES_REQUEST_ID);
					} catch (ActivityNotFoundException ignored) {
						ReaderApplication.showToastRes(R.string.directory_permission);
					}
				}
				break;
			
			case R.id.settings_zip:
				AppSettings.setArchivesAreComics(application, checked);
				break;
			
			case R.id.settings_folders:
				AppSettings.setFoldersAreComics(application, checked);
				break;
			
			case R.id.settings_pdf:
				AppSettings.setPdfEnabled(application, checked);
				break;
			
			case R.id.settings_hidden:
				AppSettings.setHiddenFolders(application, checked);
				break;
			
			case R.id.settings_folder_stats:
				AppSettings.setShowFolderStats(application, checked);
				// The grid switch depends on folder stats, so it is enabled or disabled at once to
				// match.
				this.dependentSwitch.setEnabled(checked);
				break;
			
			case R.id.settings_folder_grid:
				AppSettings.setShowFolderGrid(application, checked);
				// Changing the grid or filename display clears the disk cache so entries drawn the
				// old way are not reused.
				ReaderApplication.getDiskCache().clear();
				break;
			
			case R.id.settings_suggestions:
				AppSettings.setMakeSuggestions(application, checked);
				break;
			
			case R.id.settings_nested_stats:
				AppSettings.setNestedStats(application, checked);
				break;
			
			case R.id.settings_stream_thumbs:
				AppSettings.setStreamThumbs(application, checked);
				break;
			
			case R.id.settings_original_filename:
				AppSettings.setUseOriginalFilename(application, checked);
				ReaderApplication.getDiskCache().clear();
				break;
			
			case R.id.settings_original_book:
				AppSettings.setOriginalNextBook(application, checked);
				break;
				
			case R.id.settings_find_next:
				AppSettings.setFindNextComicInFolder(application, checked);
				break;
				
			case R.id.settings_original_comic:
				AppSettings.setOriginalSort(application, checked);
				break;
			
			case R.id.settings_full_text:
				AppSettings.setFullTextSearch(application, checked);
				break;
				
			case R.id.settings_true_color:
				AppSettings.setTrueColor(application, checked);
				break;
				
			case R.id.settings_reopen_last:
				AppSettings.setReopenLastComic(application, checked);
				break;
			
			case R.id.settings_last_page:
				AppSettings.setOpenComicAtLastPage(application, checked);
				break;
				
			case R.id.settings_keep_screen:
				AppSettings.setKeepScreenOn(application, checked);
				break;
				
			case R.id.settings_display_cutout:
				AppSettings.setDisplayCutoutNotch(application, checked);
				break;
				
			case R.id.settings_immersive_reader:
				AppSettings.setImmersiveReader(application, checked);
				break;
			
			case R.id.settings_auto_background:
				AppSettings.setAutoBackground(application, checked);
				break;
			
			case R.id.settings_crop_image:
				AppSettings.setCropImage(application, checked);
				break;
				
			case R.id.settings_slide_transition:
				AppSettings.setSlideTransition(application, checked);
				break;
				
			case R.id.settings_tap_transition:
				AppSettings.setTapTransition(application, checked);
				break;
				
			case R.id.settings_left_to_right:
				AppSettings.setRightToLeft(application, checked);
				break;
				
			case R.id.settings_reverse_rtl:
				AppSettings.setReverseRtl(application, checked);
				break;
				
			case R.id.settings_double_tap_scroll:
				AppSettings.setDoubleTapScroll(application, checked);
				break;
				
			case R.id.settings_auto_color:
				AppSettings.setAutoColor(application, checked);
				break;
				
			case R.id.settings_sll_ignore:
				AppSettings.setIgnoreSslWarnings(application, checked);
				break;
				
			case R.id.settings_soft_encode:
				// clear the image cache when enabled
				AppSettings.setSoftEncodeRgb565(application, checked);
				if (checked) {
					clearCache();
				}
				break;
			
			}
		} else if (view instanceof ImageButton) {
			// Turns the clicked control button back into the slot index used by setupIconButton.
			// tap_top_left and any unknown id fall to slot 0.
			int nav;
			switch (view.getId()) {
			case R.id.tap_top:
				nav = 1;
				break;
			
			case R.id.tap_top_right:
				nav = 2;
				break;
			
			case R.id.tap_left:
				nav = 3;
				break;
			
			case R.id.tap_middle:
				nav = 4;
				break;
			
			case R.id.tap_right:
				nav = 5;
				break;
			
			case R.id.tap_bottom_left:
				nav = 6;
				break;
			
			case R.id.tap_bottom:
				nav = 7;
				break;
			
			case R.id.tap_bottom_right:
				nav = 8;
				break;
			
			case R.id.long_press_top_left:
				nav = 9;
				break;
			
			case R.id.long_press_top:
				nav = 10;
				break;
			
			case R.id.long_press_top_right:
				nav = 11;
				break;
			
			case R.id.long_press_left:
				nav = 12;
				break;
			
			case R.id.long_press_middle:
				nav = 13;
				break;
			
			case R.id.long_press_right:
				nav = 14;
				break;
			
			case R.id.long_press_bottom_left:
				nav = 15;
				break;
			
			case R.id.long_press_bottom:
				nav = 16;
				break;
			
			case R.id.long_press_bottom_right:
				nav = 17;
				break;
			
			case R.id.volume_up:
				nav = 18;
				break;
			
			case R.id.volume_down:
				nav = 19;
				break;
			
			case R.id.keyboard_down:
				nav = 20;
				break;
			
			case R.id.keyboard_left:
				nav = 21;
				break;
			
			case R.id.keyboard_right:
				nav = 22;
				break;
			
			case R.id.keyboard_up:
				nav = 23;
				break;
			
			case R.id.tap_top_left:
			default:
				nav = 0;
				break;
			}
			// The button's view id is passed along with the slot to the choice dialog.
			ControlChoiceDialog.show(this, nav, view.getId());
		} else if (view instanceof LinearLayout) {
			if (view.getId() == R.id.cache_megapixels) {
				MegapixelPickerDialog.show(this);
			}
		} else if (view instanceof MaterialButton) {
			// Each nav button stores 0, 1 or 2 under its navKeys entry, then rebuilds the menu so
			// the change shows at once.
			switch (view.getId()) {
			case R.id.settings_nav_favorites_off:
				AppSettings.setNavOptionValue(application, navKeys[3], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_favorites_bar:
				AppSettings.setNavOptionValue(application, navKeys[3], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_favorites_overflow:
				AppSettings.setNavOptionValue(application, navKeys[3], 2);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_updated_off:
				AppSettings.setNavOptionValue(application, navKeys[1], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_updated_bar:
				AppSettings.setNavOptionValue(application, navKeys[1], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_updated_overflow:
				AppSettings.setNavOptionValue(application, navKeys[1], 2);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_reading_off:
				AppSettings.setNavOptionValue(application, navKeys[4], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_reading_bar:
				AppSettings.setNavOptionValue(application, navKeys[4], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_reading_overflow:
				AppSettings.setNavOptionValue(application, navKeys[4], 2);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_tags_off:
				AppSettings.setNavOptionValue(application, navKeys[2], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_tags_bar:
				AppSettings.setNavOptionValue(application, navKeys[2], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_tags_overflow:
				AppSettings.setNavOptionValue(application, navKeys[2], 2);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_series_off:
				AppSettings.setNavOptionValue(application, navKeys[5], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_series_bar:
				AppSettings.setNavOptionValue(application, navKeys[5], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_series_overflow:
				AppSettings.setNavOptionValue(application, navKeys[5], 2);
				invalidateMenu();
				break;
				
			case R.id.settings_nav_unread_off:
				AppSettings.setNavOptionValue(application, navKeys[0], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_unread_bar:
				AppSettings.setNavOptionValue(application, navKeys[0], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_unread_overflow:
				AppSettings.setNavOptionValue(application, navKeys[0], 2);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_download_off:
				AppSettings.setNavOptionValue(application, navKeys[7], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_download_bar:
				AppSettings.setNavOptionValue(application, navKeys[7], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_download_overflow:
				AppSettings.setNavOptionValue(application, navKeys[7], 2);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_exit_off:
				AppSettings.setNavOptionValue(application, navKeys[6], 0);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_exit_bar:
				AppSettings.setNavOptionValue(application, navKeys[6], 1);
				invalidateMenu();
				break;
			
			case R.id.settings_nav_exit_overflow:
				AppSettings.setNavOptionValue(application, navKeys[6], 2);
				invalidateMenu();
				break;
			
			default:
				break;
			}
		}
	}
	
	/**
	 * Called by every chip spinner. Each case turns the chip position back into the stored form
	 * and writes only when the value changed, so reselecting the current chip does not clear
	 * caches.
	 */
	@Override
	public void onItemSelected(int resId, int position) {
		ReaderApplication application = ReaderApplication.getInstance();
		
		int newPortrait, newLandscape;
		
		switch (resId) {
		case R.id.comic_aspect_ratio:
			if (AppSettings.getAspectRatioSeries(application) != position) {
				AppSettings.setAspectRatioSeries(application, position);
				ReaderApplication.getDiskCache().clear();
			}
			break;
		
		case R.id.book_aspect_ratio:
			if (AppSettings.getAspectRatioBooks(application) != position) {
				AppSettings.setAspectRatioBooks(application, position);
				ReaderApplication.getDiskCache().clear();
			}
			break;
		
		case R.id.settings_portrait_cols:
			newPortrait = AppSettings.getPortraitCols(application);
			// Reverses the offset used in onCreateView. Chip 0 stays 0, and chip 2 becomes 3
			// columns.
			if (position != 0) {
				position += 1;
			}
			if (newPortrait != position) {
				AppSettings.setPortraitCols(application, position);
				// A new column count clears both the covers folder and the disk cache.
				clearCache();
				ReaderApplication.getDiskCache().clear();
			}
			break;
		
		case R.id.settings_landscape_cols:
			newLandscape = AppSettings.getLandscapeCols(application);
			// Reverses the landscape offset of two. Chip 0 stays 0, and chip 2 becomes 4 columns.
			if (position != 0) {
				position += 2;
			}
			if (newLandscape != position) {
				AppSettings.setLandscapeCols(application, position);
				clearCache();
				ReaderApplication.getDiskCache().clear();
			}
			break;
		
		case R.id.settings_scroll_distance:
			float distance = AppSettings.getAutoscrollDistance(application);
			// Chip 3 becomes (10 - 3) / 10 = 0.7, the fraction onCreateView turned into that
			// index.
			float position2 = (10 - position) / 10f;
			if (distance != position2) {
				AppSettings.setAutoscrollDistance(application, position2);
			}
			break;
		
		case R.id.settings_scroll_duration:
			int durationMs = AppSettings.getAutoscrollDuration(application);
			position = AppSettings.getDurationMs(position);
			if (durationMs != position) {
				AppSettings.setAutoscrollDuration(application, position);
			}
			break;
		
		case R.id.settings_zoom_duration:
			durationMs = AppSettings.getAutozoomDuration(application);
			position = AppSettings.getDurationMs(position);
			if (durationMs != position) {
				AppSettings.setAutozoomDuration(application, position);
			}
			break;
			
		case R.id.settings_smb_mode:
			if (AppSettings.getSmbMode(application) != position) {
				AppSettings.setSmbMode(application, position);
			}
			break;
		}
	}
	
	@Override
	public void onCreateRequested(ComicDatabase.Location entry) {
		ReaderApplication.getFileHelper().enqueueSettings(getAdapter(), 0L, false);
	}
	
	@Override
	public void onUpdateRequested(ComicDatabase.Location entry) {
		ReaderApplication.getFileHelper().enqueueSettings(getAdapter(), 0L, false);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Context context;
		switch (requestCode) {
		case CHOOSE_DIRECTORY_REQUEST_ID:
			// Any result except cancel, with data present, is taken as a choice. Taking the
			// persistable read and write grant keeps access to the tree after restarts. The tree
			// uri is then turned into the document uri of its root before it is stored.
			if (resultCode != Activity.RESULT_CANCELED && data != null) {
				Uri downloadUri = data.getData();
				context = getActivity();
				if (context != null) {
					context.getContentResolver().takePersistableUriPermission(downloadUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(downloadUri, DocumentsContract.getTreeDocumentId(downloadUri));
					onFolderChosen(documentUri);
				}
			}
			break;
		
		case MANAGE_ALL_FILES_REQUEST_ID:
			// When returning from the system access screen, the switch is set to the permission
			// really granted, not to the value the user tapped, and the storage-manager setting is
			// updated.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				View view = getView();
				if (view == null) break;
				
				SwitchCompat all_files = view.findViewById(R.id.settings_all_files);
				all_files.setChecked(UriHelper.hasAllFilesAccess());
				context = getContext();
				if (context != null) {
					AppSettings.updateStorageManager(context);
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onFolderChosen(final Uri folderUri) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		final Uri realUri;
		// fix storage manager uris to file uris
		if ("media".equals(folderUri.getScheme())) {
			realUri = TreeDocumentFile.toFileUri(activity, folderUri, null);
		} else {
			realUri = folderUri;
		}
		AppSettings.setDownloadFolder(activity, realUri);
		// Update ui
		View currentView = getView();
		if (currentView == null) return;
		
		TextView textView = currentView.findViewById(R.id.folder_path);
		if (textView != null) {
			textView.setText(UiUtils.resolvePath(realUri));
		}
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		
		// The host must implement BrowserCallback; any other host causes a ClassCastException
		// here.
		listener = (BrowserCallback) context;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Cleared so no callbacks reach the activity after detach; onMenuItemClick checks for this
		// null.
		listener = null;
	}
	
	/**
	 * Reached from the row popup's stats item. It authenticates against the entry's uri with the
	 * false flag and a null final argument before the callback runs.
	 */
	protected void confirmRemove(ComicDatabase.Location entry) {
		// The re-index request (sendFileId) is sent from the callback given to authenticate, never
		// directly from here.
		SourceRouter.authenticate(getActivity(), entry.uri, false, () -> ReaderApplication.getInstance().sendFileId(entry.id), null);
	}
	
}
