/*
 * Bottom sheet that lets the user pick a layout mode, toggle the sort_mode button and choose one
 * of nine sort orders for its target fragment, which must be a BrowseFragment. onCreateView
 * inflates the view. onViewStateRestored then reads the current settings for the target's browse
 * URI, checks the matching controls and only afterwards attaches this sheet as listener. Clicks go
 * straight to the target, and they are ignored when there is no target.
 */
package app.image;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.settings.AppSettings;

public class BrowseSortSheet extends BottomSheetDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
  private ListView listView;
  private SortItemAdapter adapter = null;

  @Override
  public void onClick(View view) {
    BrowseFragment fragment;

    fragment = (BrowseFragment)getTargetFragment();
    if (fragment != null) {
      // The layout buttons map to modes 0 (layout_list_detail), 1 (layout_list) and 2
      // (layout_grid), the same values onViewStateRestored reads back from the settings. The
      // sort_mode toggle passes its new checked state to setShowHidden.
      switch (view.getId()) {
        case R.id.sort_mode:
          fragment.setShowHidden(((MaterialButton)view).isChecked());
          break;
        case R.id.layout_list_detail:
          fragment.setLayoutMode(0);
          break;
        case R.id.layout_list:
          fragment.setLayoutMode(1);
          break;
        case R.id.layout_grid:
          fragment.setLayoutMode(2);
          break;
      }
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view;

    view = inflater.inflate(R.layout.browse_sort_sheet_layout, container, false);
    listView = view.findViewById(android.R.id.list);
    return view;
  }

  @Override
  public void onItemClick(AdapterView AdapterView, View view, int i, long l) {
    BrowseFragment fragment;

    fragment = (BrowseFragment)getTargetFragment();
    if (fragment != null) {
      // ArrayAdapter reports an item's position as its id, and populate adds codes 0 to 8 in
      // position order, so the row id equals the sort code.
      fragment.setSortOrder((int)l);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The sheet container is the parent of the root view. Expanding it shows the whole list
    // instead of a collapsed sheet.
    BottomSheetBehavior behavior = BottomSheetBehavior.from((View)requireView().getParent());

    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    View view;

    view = getView();
    FragmentActivity context = getActivity();
    BrowseFragment fragment = (BrowseFragment)getTargetFragment();

    // The activity and target are needed to read the per-URI settings and forward clicks; without
    // them the controls stay unchecked and unwired.
    if (view != null && context != null && fragment != null) {
      MaterialButton listDetailButton;
      MaterialButton gridButton;
      MaterialButton listButton;
      MaterialButton articleButton;

      articleButton = view.findViewById(R.id.sort_mode);
      gridButton = view.findViewById(R.id.layout_grid);
      listDetailButton = view.findViewById(R.id.layout_list_detail);
      listButton = view.findViewById(R.id.layout_list);
      // A view mode other than 0, 1 or 2 leaves every layout button unchecked.
      switch (AppSettings.getViewMode(context, fragment.getBrowseUri())) {
        case 1:
          listButton.setChecked(true);
          break;
        case 2:
          gridButton.setChecked(true);
          break;
        case 0:
          listDetailButton.setChecked(true);
          break;
      }
      gridButton.setOnClickListener(this);
      listDetailButton.setOnClickListener(this);
      listButton.setOnClickListener(this);
      articleButton.setChecked(AppSettings.isSortUsingArticle(getContext()));
      articleButton.setOnClickListener(this);
      // The sort list is filled and made clickable only when SourceRouter.isEnabled returns true
      // for this URI; otherwise it stays empty.
      if (SourceRouter.isEnabled(fragment.getBrowseUri())) {
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new SortItemAdapter(context);
        listView.setAdapter(adapter);

        // Find the item that matches our code
        int sortMode = AppSettings.getSortMode(context, fragment.getBrowseUri());

        // Matches by sort code rather than by position, so an unknown code leaves no row checked.
        for (int i = 0; i < adapter.getCount(); i++) {
          SortItem item = (SortItem)adapter.getItem(i);

          if (item != null && item.id == sortMode) {
            listView.setItemChecked(i, true);
            break;
          }
        }
      }
    }
    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * One row of the sort list: the code passed to setSortOrder, plus the icon and title resources
   * shown for it.
   */
  private static class SortItem {
    int id;
    int iconRes;
    int titleRes;

    public SortItem(int id, int iconRes, int titleRes) {
      this.id = id;
      this.iconRes = iconRes;
      this.titleRes = titleRes;
    }

    public void bindView(View view) {
      ImageView iconview;
      TextView textView;

      iconview = view.findViewById(android.R.id.icon);
      textView = view.findViewById(android.R.id.title);
      iconview.setImageResource(iconRes);
      textView.setText(titleRes);
    }

    public View inflateView(View view, ViewGroup parent) {
      // A recycled row view is reused as it is. Only a fresh inflation applies the saved locale
      // first, and both paths then rebind the icon and title.
      if (view == null) {
        // Normal Inflate
        SourceRouter.applySavedLocale(parent.getContext());
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_item, parent, false);
      }
      bindView(view);
      return view;
    }
  }

  private class SortItemAdapter extends ArrayAdapter {
    public SortItemAdapter(Context context) {
      super(context, 0);
      populate();
    }

    /**
     * Order matters here: a row's position becomes the id passed to onItemClick, so each code must
     * equal its position.
     */
    public void populate() {
      add(new SortItem(0, R.drawable.ic_list_24dp, R.string.sort_alpha));
      add(new SortItem(1, R.drawable.ic_list_revert_24dp, R.string.sort_alpha_reverse));
      add(new SortItem(2, R.drawable.ic_list_24dp, R.string.sort_date));
      add(new SortItem(3, R.drawable.ic_list_revert_24dp, R.string.sort_date_reverse));
      add(new SortItem(4, R.drawable.ic_list_24dp, R.string.sort_size));
      add(new SortItem(5, R.drawable.ic_list_revert_24dp, R.string.sort_size_reverse));
      add(new SortItem(6, R.drawable.ic_list_24dp, R.string.sort_date_added));
      add(new SortItem(7, R.drawable.ic_list_revert_24dp, R.string.sort_date_added_reverse));
      add(new SortItem(8, R.drawable.ic_shuffle_24dp, R.string.sort_random));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      SortItem item = (SortItem)getItem(i);

      return item.inflateView(view, viewGroup);
    }
  }
}
