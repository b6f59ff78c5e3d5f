/*
 * Base bottom sheet that shows a single-choice list of rows, each with an icon and a label.
 * onCreateView builds the list, and onResume creates the adapter once and calls populateItems.
 * Subclasses override populateItems to add Item rows and override onItemClick to handle taps.
 * onStart sets the sheet behaviour state once the view exists.
 */
package settings.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.SourceRouter;

public class ItemListSheet extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {
    protected ItemAdapter adapter;
    protected ListView listView;

    protected class ItemAdapter extends ArrayAdapter<Item> {

        /**
         * The resource passed to the super constructor goes unused, because getView builds every
         * row itself.
         */
        public ItemAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = (Item)getItem(position);
            // A recycled row view is reused when one is given; otherwise a new one is inflated.
            return item.createOrReuseView(convertView, parent);
        }
    }

    protected static class Item {
        int itemId;
        int iconRes;
        int textRes;

        public Item(int id, int ico, int textRes) {
            this.itemId = id;
            this.iconRes = ico;
            this.textRes = textRes;
        }

        public void bindViews(View v) {
            ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
            TextView tv = (TextView)v.findViewById(android.R.id.title);
            iv.setImageResource(iconRes);
            tv.setText(textRes);
        }

        public View createOrReuseView(View v, ViewGroup parent) {
            if (v == null) {
                // New rows are inflated only after the saved locale is applied to the parent's
                // context. Reused rows are just rebound.
                SourceRouter.applySavedLocale(parent.getContext());
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.viewer_item, parent, false);
            }
            bindViews(v);
            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_list_bottom_sheet, container, false);
        listView = (ListView)v.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnTouchListener((touchSource, touchSourceEvent) -> {
            // While the list can still scroll up, a down touch asks the parent not to intercept,
            // so the gesture scrolls the list instead of dragging the sheet. The event is still
            // passed to the list.
            if (touchSourceEvent.getAction() == MotionEvent.ACTION_DOWN && listView.canScrollVertically(-1)) {
                touchSource.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return touchSource.onTouchEvent(touchSourceEvent);
        });
        return v;
    }

    public void populateItems() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check makes the list get filled only once across resumes. The adapter is
        // assigned before populateItems so subclasses can add to it, and only then is it attached.
        if (adapter == null) {
            adapter = new ItemAdapter(getActivity(), 0);
            populateItems();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The root view's parent is the container handed to BottomSheetBehavior.from; requireView
        // throws if no view exists.
        View parentV = (View)requireView().getParent();
        // State 3 is applied on every start, not only the first.
        BottomSheetBehavior.from(parentV).setState(3);
    }
}
