/*
 * Hosts the browser screen: one fragment in fragment_frame, a bottom app bar with a title, a
 * floating action button, a search view in the options menu, and a contextual toolbar shown while
 * the shared selection set from getSettingsHelper is non-empty. Navigation runs openUrl, then
 * getDiskCache().navigate, then showFragment, which replaces the fragment, re-shows the bottom bar
 * and hides the button. Every bulk toolbar action ends in navigateToMode, which applies the action
 * to the browse fragment and then clears the selection. Back presses first clear a selection, then
 * step back through the cache, and only exit on a second unhandled press.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.StorageProvider;
import com.galdenor.cdisplay.image.UiUtils;
import com.galdenor.cdisplay.settings.AppSettings;
import app.image.BrowserCallback;
import app.image.SearchOptionsDialog;
import app.filename.MenuUtil;

public abstract class BrowserActivity extends AppCompatActivity implements BrowserCallback, View.OnClickListener, MenuItem.OnMenuItemClickListener {
	private BottomAppBar bottomAppBar;
	private BottomAppBar toolbar;
	private FrameLayout contentFrame;
	private TextView countText;
	private TextView titleText;
	public FloatingActionButton fab;
	/**
	 * Created on the first immediate pulse in applyFilters and reused afterwards; when pulseIn
	 * ends it starts pulseOut.
	 */
	private ScaleAnimation pulseIn = null;
	private ScaleAnimation pulseOut = null;
	protected Handler handler = new Handler();
	/**
	 * Set true on resume and whenever back steps to a cached fragment. The first back press with
	 * nothing to go back to only clears it, and the next one exits.
	 */
	private boolean exitArmed = true;
	/**
	 * Lets onFilterSelected dispatch at most one download per resume; onResume sets it back to
	 * true.
	 */
	public boolean promptPending = true;
	/**
	 * Each field holds the toolbar item with the matching id from initToolbar; all stay null until
	 * the toolbar is first built.
	 */
	private MenuItem menuItemOne, menuItemTwo, menuItemThree, menuItemFour, menuItemFive, menuItemSix,
			menuItemSeven, menuItemEight, menuItemNine, menuItemTen, menuItemEleven, menuItemTwelve;
	/**
	 * Built once in onCreateOptionsMenu and re-attached on each menu rebuild, so its mode and
	 * query survive invalidateOptionsMenu.
	 */
	private SearchMenuView searchView = null;

	/**
	 * Search action view with an extra mode button; while a ready browse fragment is shown, typing
	 * rewrites that fragment's URI query.
	 */
	private class SearchMenuView extends SearchView implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
		/**
		 * Starts at -1 so the constructor's first applySearchMode call always counts as a change
		 * and sets the icon.
		 */
		private int searchMode = -1;
		private final ImageButton searchButton;

		public SearchMenuView(Context context) {
			super(context);

			// The mode button goes in at index 0 of the search edit frame, so it sits before the
			// text field; it stays hidden until the search icon is clicked.
			LinearLayout ll = findViewById(R.id.search_edit_frame);
			searchButton = new ImageButton(context);
			applySearchMode(AppSettings.getSearchTarget(context));
			searchButton.setBackgroundResource(R.drawable.styled_dark_background);
			searchButton.setVisibility(View.GONE);
			ll.addView(searchButton, 0);

			// addView has given the button LinearLayout params by this point, so the cast holds;
			// it becomes 40dp wide and fills the frame's height.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = (int) UiUtils.dpToPx(context, 40);
			searchButton.setLayoutParams(params);

			searchButton.setOnClickListener(view -> showSearchModeMenu(view));
			setQueryHint(getResources().getString(R.string.search_hint));

			setOnSearchClickListener(this);
			setOnCloseListener(this);
			setOnQueryTextListener(this);
		}

		/**
		 * Returns true only when the mode changes. A value other than 0, 1 or 2 is still stored
		 * but keeps the previous icon.
		 */
		private boolean applySearchMode(int mode) {
			if (searchMode != mode) {
				searchMode = mode;
				switch (mode) {
					case 0: {
						searchButton.setImageResource(R.drawable.ic_title);
						break;
					}
					case 1: {
						searchButton.setImageResource(R.drawable.ic_folder_root);
						break;
					}
					case 2: {
						searchButton.setImageResource(R.drawable.ic_tag);
						break;
					}
				}
				return true;
			}
			return false;
		}

		private void showSearchModeMenu(View anchor) {
			androidx.appcompat.view.ContextThemeWrapper context = new androidx.appcompat.view.ContextThemeWrapper(getContext(), R.style.Style_MenuButton);
			androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(context, anchor);
			SourceRouter.applySavedLocale(context);
			popup.inflate(R.menu.searchmode);
			MenuUtil.applyMenuStyle(popup.getMenu());
			popup.setOnMenuItemClickListener(this::onSearchModeSelected);
			popup.show();
		}

		/**
		 * Any id other than author or folder maps to mode 0, the title mode.
		 */
		private int menuIdToSearchMode(int id) {
			switch (id) {
				case R.id.searchmode_author:
					return 2;
				case R.id.searchmode_folder:
					return 1;
			}
			return 0;
		}

		/**
		 * Returning true marks a submit as handled; the query has already been applied as it was
		 * typed.
		 */
		@Override
		public boolean onQueryTextSubmit(String query) {
			return true;
		}

		/**
		 * Drops every existing query parameter and appends t and q. For example, mode 2 with text
		 * "bat" turns a URI ending "?x=1" into one ending "?t=2&q=bat". Nothing happens unless a
		 * sort-by-name browse fragment is shown.
		 */
		@Override
		public boolean onQueryTextChange(String newText) {
			BrowseFragment fragment = getReadyBrowserFragment();
			if (fragment != null) {
				Uri browseUri = fragment.getBrowseUri();
				fragment.setBrowseUri(browseUri.buildUpon()
					.clearQuery()
					.appendQueryParameter("t", Integer.toString(searchMode))
					.appendQueryParameter("q", newText)
					.build());
			}
			return false;
		}

		/**
		 * Runs on every options-menu build. With a ready fragment it expands and restores q from
		 * the fragment's URI (setQuery with submit true). Otherwise it collapses with an empty
		 * query.
		 */
		public void addToMenu(Menu menu) {
			MenuItem item = menu.add(R.string.action_search);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setActionView(this);

			BrowseFragment fragment = getReadyBrowserFragment();
			if (fragment != null) {
				setIconified(false);
				Uri browseUri = fragment.getBrowseUri();
				String query = browseUri.getQueryParameter("q");
				if (query != null && !query.isEmpty()) {
					setQuery(query, true);
				}
			} else {
				setQuery("", false);
				setIconified(true);
			}
		}

		/**
		 * When no ready browse fragment is shown, the view collapses and opens the query URI
		 * first, so the next search acts on that fragment.
		 */
		@Override
		public void onClick(View view) {
			if (getReadyBrowserFragment() == null) {
				setIconified(true);
				openUrl(UiUtils.queryUri, "");
			}
			searchButton.setVisibility(View.VISIBLE);
			setBackgroundResource(R.drawable.ic_editview_background);
		}

		/**
		 * Saves the mode and reruns the current text only when the mode actually changed.
		 */
		boolean onSearchModeSelected(MenuItem item) {
			if (applySearchMode(menuIdToSearchMode(item.getItemId()))) {
				AppSettings.setSearchTarget(ReaderApplication.getInstance(), searchMode);
				onQueryTextChange(getQuery().toString());
			}
			return false;
		}

		/**
		 * Clears any selection, then steps back one cached fragment. Returning false lets
		 * SearchView carry out its default clear and collapse.
		 */
		@Override
		public boolean onClose() {
			BrowseFragment fragment = getReadyBrowserFragment();
			if (fragment != null) {
				if (ReaderApplication.getSettingsHelper().isNotEmpty())
					navigateToMode(1);
				showPendingFragment();
			}
			searchButton.setVisibility(View.GONE);
			setBackground(null);
			return false;
		}
	}

	@Override
	public void onRefresh() {
		if (searchView != null && searchView.hasFocus()) {
			searchView.clearFocus();
		}
	}

	/**
	 * Turns selection mode on or off to match whether the selection set still has items.
	 */
	@Override
	public void onClearHistory() {
		setSelectionMode(ReaderApplication.getSettingsHelper().isNotEmpty());
	}

	@Override
	public void setFullscreen(boolean show) {
	}

	/**
	 * Applies the bulk action to the browse fragment, if one is shown, and then always leaves
	 * selection mode, which clears the set and hides the toolbar.
	 */
	public void navigateToMode(int mode) {
		BrowseFragment fragment = getBrowserFragment();
		if (fragment != null) {
			fragment.applyBulkAction(mode);
		}
		setSelectionMode(false);
	}

	/**
	 * Returns true only when the cache yielded a previous fragment and it was shown.
	 */
	private boolean showPendingFragment() {
		Fragment fragment = ReaderApplication.getDiskCache().back(this);
		if (fragment != null) {
			showFragment(fragment);
			return true;
		}
		return false;
	}

	/**
	 * Only key-downs that nothing else consumed reach here. A/Center clicks the focused view if it
	 * is clickable and otherwise returns false. B/Select act as back.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = super.dispatchKeyEvent(event);
		if (!consumed) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_BUTTON_A:
					case KeyEvent.KEYCODE_DPAD_CENTER: {
						View v = getCurrentFocus();
						if (v != null && v.isClickable())
							return v.performClick();
						break;
					}
					case KeyEvent.KEYCODE_BUTTON_B:
					case KeyEvent.KEYCODE_BUTTON_SELECT: {
						onBackPressed();
						return true;
					}
				}
			}
		}
		return consumed;
	}

	@Override
	public void openUrl(Uri uri, String title) {
		// Reopening the current URI is ignored, so the history gains no duplicate entry. Any
		// selection is cleared before navigating.
		if (!isCurrentUri(uri)) {
			if (ReaderApplication.getSettingsHelper().isNotEmpty()) {
				navigateToMode(1);
			}
			showFragment(ReaderApplication.getDiskCache().navigate(this, uri, title));
		}
	}

	public MenuItem addMenuItem(Menu menu, int id, int title, int iconId, int showAs) {
		// Group and order are both 0, so items keep the order in which they were added.
		MenuItem item = menu.add(0, id, 0, title);
		item.setIcon(iconId).setOnMenuItemClickListener(this).setShowAsAction(showAs);
		return item;
	}

	@Override
	public void onFrameSelected(ComicDatabase.Location location) {
		Uri u = location.getAuthenticatedUri();
		// Falls back to a name derived from the URI when the location has no name or an empty one.
		openUrl(u, location.name != null && !location.name.isEmpty() ?
				location.name :
				SourceRouter.getDisplayName(location.uri));
	}

	private boolean isCurrentUri(Uri uri) {
		Uri currentUri = ReaderApplication.getDiskCache().currentUri;
		// A null current URI never matches, so the first openUrl always navigates.
		return currentUri != null && currentUri.equals(uri);
	}

	/**
	 * On builds or refreshes the toolbar items, creating the toolbar on first use. Off empties the
	 * selection set.
	 */
	public void setSelectionMode(boolean on) {
		if (on) {
			updateMenuVisibility();
		} else {
			ReaderApplication.getSettingsHelper().clear();
		}
		setBottomBarMode(on);
	}

	private void setBottomBarMode(boolean selectionMode) {
		if (selectionMode) {
			showSearchBar();
			toolbar.setVisibility(View.VISIBLE);
		} else {
			showTitleBar();
			// Only the off branch checks for null, because the on branch runs after
			// updateMenuVisibility has created the toolbar.
			if (toolbar != null)
				toolbar.setVisibility(View.GONE);
		}
	}

	public void showSearchBar() {
		titleText.setVisibility(View.GONE);
		bottomAppBar.setHideOnScroll(false);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) contentFrame.getLayoutParams();
		// The bar is pinned here, so the content is lifted by the bar's measured height; this is 0
		// if the bar has not been laid out yet.
		params.bottomMargin = bottomAppBar.getHeight();
		contentFrame.setLayoutParams(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 12873 are handled here; all other codes go to the
		// superclass.
		if (requestCode != 12873) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					// On SDK 24 to 28 any tree is accepted. Otherwise a path that starts with
					// "/tree/primary:", or whose first ':' is not its last character, is refused.
					// For example, "/tree/ABCD:" passes, while "/tree/ABCD:Comics" and a path with
					// no colon are refused.
					if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 28) {
						// allowed
					} else {
						String path = treeUri.getPath();
						if (path != null) {
							if (path.startsWith("/tree/primary:") || path.indexOf(':') != path.length() - 1) {
								ReaderApplication.cancelPendingRoot();
								ReaderApplication.showToastRes(R.string.fs_access_root);
								return;
							}
						}
					}
					// Any Throwable from taking the persistable permission or from the refresh is
					// caught and ignored. The selection is cleared either way.
					try {
						getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						ReaderApplication.onTreeUriGranted(treeUri);
						ReaderApplication.getSettingsHelper().refreshAll(this, false);
					} catch (Throwable e) {
					}
					navigateToMode(1);
				}
			}
		} else {
			// A cancelled or failed pick drops the pending root. An OK result with no data or no
			// URI does nothing.
			ReaderApplication.cancelPendingRoot();
		}
	}

	@Override
	public void onBackPressed() {
		// The order is: clear a selection, else go back a fragment, else arm and then allow exit.
		if (ReaderApplication.getSettingsHelper().isNotEmpty()) {
			navigateToMode(1);
		} else {
			if (showPendingFragment()) {
				exitArmed = true;
			} else {
				if (exitArmed) {
					exitArmed = false;
				} else
					super.onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// This listener serves both the FAB and the contextual toolbar's navigation icon, so any
		// view other than the FAB clears the selection.
		if (v.getId() != R.id.fab) {
			navigateToMode(1);
		} else {
			Fragment fragment = getContentFragment();
			if (fragment != null) {
				if (fragment instanceof BrowseFragment) {
					((BrowseFragment) fragment).requestStorageAccess();
				} else if (fragment instanceof DatabaseAdapter) {
					((DatabaseAdapter) fragment).showStorageTypeDialog();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// With no application instance the activity finishes at once; super.onCreate still runs
		// first, as Activity requires.
		if (ReaderApplication.getInstance() == null) {
			super.onCreate(icicle);
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SourceRouter.applySavedLocale(this);
		setContentView(R.layout.main);
		// On API 35 and above, setAppearanceLightStatusBars receives true unless the configuration is in night mode.
		if (Build.VERSION.SDK_INT >= 35) {
			Window window = getWindow();
			if (window != null) {
				WindowCompat.getInsetsController(window, window.getDecorView())
						.setAppearanceLightStatusBars((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);
			}
		}
		// Draws edge to edge; the listener below pads the coordinator itself instead.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content_coordinator), (v, insets) -> {
			// Left, top and right padding come from the first inset type. Bottom padding uses the
			// second type's value when isVisible reports it, otherwise the first type's.
			androidx.core.graphics.Insets initialPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			int bottom = insets.isVisible(WindowInsetsCompat.Type.ime())
					? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
					: initialPadding.bottom;
			v.setPadding(initialPadding.left, initialPadding.top,
					initialPadding.right, bottom);
			// Returning CONSUMED keeps children from applying the same insets again.
			return WindowInsetsCompat.CONSUMED;
		});
		contentFrame = findViewById(R.id.fragment_frame);
		bottomAppBar = findViewById(R.id.bottom_app_bar);
		titleText = findViewById(R.id.title);
		setSupportActionBar(bottomAppBar);
		bottomAppBar.setNavigationOnClickListener(view -> {
			BrowserActivity.this.openUrl(UiUtils.homeUri, "Home");
		});
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(this);
		super.onCreate(icicle);
	}

	/**
	 * Ids 3 to 9 are always-shown icons that start hidden until updateMenuVisibility decides. Ids
	 * 1, 2, 10, 11 and 12 go in the overflow, and 10, 11 and 12 are never hidden.
	 */
	private void initToolbar() {
		toolbar = findViewById(R.id.action_bar);
		countText = findViewById(R.id.select_count);
		toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
		toolbar.setNavigationOnClickListener(this);
		Menu menu = toolbar.getMenu();
		MenuUtil.applyMenuStyle(menu);
		menuItemNine = addActionItem(menu, 9, R.string.action_add, R.drawable.ic_add).setVisible(false);
		menuItemEight = addActionItem(menu, 8, R.string.action_series, R.drawable.ic_series).setVisible(false);
		menuItemThree = addActionItem(menu, 3, R.string.action_bookmark, R.drawable.ic_bookmark).setVisible(false);
		menuItemFour = addActionItem(menu, 4, R.string.action_markread, R.drawable.ic_mark_read).setVisible(false);
		menuItemFive = addActionItem(menu, 5, R.string.action_markunread, R.drawable.ic_mark_unread).setVisible(false);
		menuItemSix = addActionItem(menu, 6, R.string.action_favorite, R.drawable.ic_favorite).setVisible(false);
		menuItemSeven = addActionItem(menu, 7, R.string.action_unfavorite, R.drawable.ic_unfavorite).setVisible(false);
		menuItemTwelve = addMenuItem(menu, 12, R.string.action_flag, R.drawable.ic_toolbar_flag, MenuItem.SHOW_AS_ACTION_NEVER);
		menuItemEleven = addMenuItem(menu, 11, R.string.action_noflag, R.drawable.ic_toolbar_flag_cleared, MenuItem.SHOW_AS_ACTION_NEVER);
		menuItemOne = addMenuItem(menu, 1, R.string.action_delete, R.drawable.ic_toolbar_delete, MenuItem.SHOW_AS_ACTION_NEVER);
		menuItemTwo = addMenuItem(menu, 2, R.string.action_delete2, R.drawable.ic_toolbar_delete, MenuItem.SHOW_AS_ACTION_NEVER);
		menuItemTen = addMenuItem(menu, 10, R.string.action_select_all, R.drawable.ic_toolbar_select_all, MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (searchView == null)
			searchView = new SearchMenuView(this);
		searchView.addToMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Recomputes the count text and each item's visibility from the current selection. Delete (1)
	 * is hidden only while the download URI is current.
	 */
	public void updateMenuVisibility() {
		if (toolbar == null) {
			initToolbar();
		}
		SelectionSet helper = ReaderApplication.getSettingsHelper();
		countText.setText(String.format(toolbar.getResources().getQuantityString(R.plurals.selected_items, helper.size()), helper.size()));
		menuItemTwo.setVisible(helper.allRemovable());
		menuItemOne.setVisible(!UiUtils.downloadUri.equals(ReaderApplication.getDiskCache().currentUri));
		menuItemThree.setVisible(helper.isSingleItem());
		menuItemFour.setVisible(helper.hasModifiedFolders());
		menuItemFive.setVisible(helper.hasPendingItems());
		menuItemSix.setVisible(helper.hasUnchecked());
		menuItemSeven.setVisible(helper.anyChecked());
		menuItemEight.setVisible(helper.allSettled());
		menuItemNine.setVisible(helper.allReady());
	}

	private MenuItem addActionItem(Menu menu, int id, int title, int iconId) {
		return addMenuItem(menu, id, title, iconId, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Captured when the click arrives, so the confirm callback in case 2 compares against this
		// value, not against the URI at confirm time.
		Uri currentUri = ReaderApplication.getDiskCache().currentUri;
		// item ids as assigned in initToolbar()
		switch (item.getItemId()) {
			case 1: {
				UiUtils.showConfirmDialog(BrowserActivity.this, R.string.delete_confirmation, AppSettings.deleteDontAskKey, () -> {
					BrowserActivity activity = BrowserActivity.this;
					// If checkWritePermissions returns false, nothing is refreshed and the
					// selection stays.
					if (ReaderApplication.getSettingsHelper().checkWritePermissions(activity)) {
						ReaderApplication.getSettingsHelper().refreshAll(activity, false);
						activity.navigateToMode(2);
					}
				});
				break;
			}
			case 2: {
				UiUtils.showConfirmDialog(BrowserActivity.this, R.string.delete_confirmation, AppSettings.deleteDontAskKey, () -> {
					BrowserActivity activity = BrowserActivity.this;
					ReaderApplication.getSettingsHelper().refreshAll(activity, true);
					if (currentUri.equals(UiUtils.downloadUri)) {
						activity.navigateToMode(2);
					} else {
						activity.navigateToMode(1);
					}
				});
				break;
			}
			case 3: {
				ReaderApplication.getSettingsHelper().enqueueAll(this);
				navigateToMode(1);
				break;
			}
			case 4: {
				ReaderApplication.getSettingsHelper().setState(2);
				// The mode passed depends on the current list: reading gives 3, the unread list
				// gives 2, and anything else gives 1. Case 5 does the same with the read list.
				if (currentUri.equals(UiUtils.readingUri)) {
					navigateToMode(3);
				} else if (currentUri.equals(UiUtils.unreadUri)) {
					navigateToMode(2);
				} else {
					navigateToMode(1);
				}
				break;
			}
			case 5: {
				ReaderApplication.getSettingsHelper().setState(0);
				if (currentUri.equals(UiUtils.readingUri)) {
					navigateToMode(3);
				} else if (currentUri.equals(UiUtils.readUri)) {
					navigateToMode(2);
				} else {
					navigateToMode(1);
				}
				break;
			}
			case 6: {
				ReaderApplication.getSettingsHelper().setChecked(true);
				if (currentUri.equals(UiUtils.favoritesUri)) {
					navigateToMode(2);
				} else {
					navigateToMode(1);
				}
				break;
			}
			case 7: {
				ReaderApplication.getSettingsHelper().setChecked(false);
				if (currentUri.equals(UiUtils.favoritesUri)) {
					navigateToMode(2);
				} else {
					navigateToMode(1);
				}
				break;
			}
			case 8: {
				// The series URI's path is replaced by the first name. The selection is cleared
				// even when there is no name.
				String series = ReaderApplication.getSettingsHelper().getFirstName();
				if (series != null) {
					openUrl(UiUtils.seriesUri.buildUpon().path(series).build(), series);
				}
				navigateToMode(1);
				break;
			}
			case 9: {
				// Unlike most cases, cases 9 and 10 keep the selection.
				SearchOptionsDialog.open(getContentFragment(), true, false, true);
				break;
			}
			case 10: {
				BrowseFragment fragment = getBrowserFragment();
				if (fragment != null) 
					fragment.selectAll();
				break;
			}
			case 11: {
				ReaderApplication.getSettingsHelper().setFlagged(false);
				navigateToMode(1);
				break;
			}
			case 12: {
				ReaderApplication.getSettingsHelper().setFlagged(true);
				navigateToMode(1);
				break;
			}
		}
		return true;
	}

	private BrowseFragment getBrowserFragment() {
		Fragment fragment = getContentFragment();
		if (fragment != null) {
			if (fragment instanceof BrowseFragment) {
				return (BrowseFragment) fragment;
			}
		}
		return null;
	}

	private Fragment getContentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
	}

	private BrowseFragment getReadyBrowserFragment() {
		BrowseFragment fragment = getBrowserFragment();
		// Search only acts when the shown fragment is a BrowseFragment with isSortByName true;
		// otherwise this returns null.
		return (fragment == null || !fragment.isSortByName()) ? null : fragment;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// A selection that outlived recreation brings the toolbar back.
		if (ReaderApplication.getSettingsHelper().isNotEmpty()) {
			setSelectionMode(true);
		}
		refreshBottomBar();
	}

	@Override
	protected void onResume() {
		ReaderApplication.getInstance().ensureMessageBridge();
		// Re-enables one download prompt and re-arms the two-press exit on each resume.
		promptPending = true;
		exitArmed = true;
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// An IllegalStateException from the superclass is swallowed, so state saving never throws.
		try {
			super.onSaveInstanceState(state);
		} catch (IllegalStateException ignored) {
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		FragmentCache cache = ReaderApplication.getDiskCache();
		// No current URI means a fresh start: history slot 0 is restored and opened, or home is
		// opened when it is empty. Otherwise the shown fragment is re-registered under the current
		// URI, or rebuilt from the cache if none is attached.
		if (cache.currentUri == null) {
			Uri restored = AppSettings.getHistoryUri(this, 0);
			if (restored == null) {
				openUrl(UiUtils.homeUri, null);
				return;
			}
			cache.restoreHistory(this);
			openUrl(restored, AppSettings.getHistoryTitle(this, 0));
			if (AppSettings.isReopenLastComic(ReaderApplication.getInstance()))
				AppSettings.restoreLastComic(this);
		} else {
			Fragment frag = getContentFragment();
			if (frag != null)
				ReaderApplication.getDiskCache().putFragment(cache.currentUri, frag);
			else
				showFragment(ReaderApplication.getDiskCache().reload(this));
		}
	}

	/**
	 * Setting a title also switches the bar back to title mode.
	 */
	public void setTitle(String title) {
		showTitleBar();
		titleText.setText(title);
	}

	public void showFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_frame, fragment);
		// commit is asynchronous, so the new fragment may not be attached yet when the bar and FAB
		// are updated below.
		ft.commit();
		refreshBottomBar();
		// Every fragment change hides the FAB; showing it again needs a later applyFilters(true,
		// ...).
		applyFilters(false, false, false);
	}

	private void refreshBottomBar() {
		bottomAppBar.performShow();
	}

	@Override
	public void onFilterSelected(ComicDatabase.Comic comic) {
		StorageProvider source = comic.source;
		// Folder entries and comics with id 0 open as URIs. Anything else starts a download, at
		// most once until promptPending is reset.
		if (source instanceof ComicDatabase.FolderEntry || comic.id == 0) {
			openUrl(comic.source.getUri2(), comic.source.getTitle());
		} else {
			if (promptPending) {
				promptPending = false;
				ReaderApplication.getFileHelper().dispatchDownload(this, comic);
			}
		}
	}

	@Override
	public void applyFilters(boolean show, boolean reading, boolean immediate) {
		// A play icon is used when reading, otherwise add. An immediate show scales the button
		// from 1 to 1.7 for 500 ms, pivoting on its bottom-right corner, holds that size, then
		// pulseOut shrinks it back over 500 ms. A non-immediate show stops any pulse.
		if (fab != null) {
			if (show) {
				fab.setImageResource(reading ? R.drawable.ic_play : R.drawable.ic_add);
				fab.show();
				if (immediate) {
					if (pulseIn == null) {
						pulseIn = new ScaleAnimation(1f, 1.7f, 1f, 1.7f, Animation.RELATIVE_TO_SELF, 1f,
								Animation.RELATIVE_TO_SELF, 1f);
						pulseIn.setFillEnabled(true);
						pulseIn.setFillBefore(true);
						pulseIn.setFillAfter(true);
						pulseIn.setDuration(500);
						pulseOut = new ScaleAnimation(1.7f, 1f, 1.7f, 1f, Animation.RELATIVE_TO_SELF, 1f,
								Animation.RELATIVE_TO_SELF, 1f);
						pulseOut.setDuration(500);
						pulseIn.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								fab.startAnimation(pulseOut);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
					}
					fab.startAnimation(pulseIn);
				} else {
					fab.clearAnimation();
				}
			} else {
				fab.hide();
			}
			// Rebuilds the options menu, which reruns onCreateOptionsMenu and re-attaches the
			// search view.
			invalidateOptionsMenu();
		}
	}

	public void showTitleBar() {
		titleText.setVisibility(View.VISIBLE);
		bottomAppBar.setHideOnScroll(true);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) contentFrame.getLayoutParams();
		// Uses the title's layout-param height, not its measured height, as the content's bottom
		// margin.
		params.bottomMargin = titleText.getLayoutParams().height;
		contentFrame.setLayoutParams(params);
	}
}
