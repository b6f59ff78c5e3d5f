/*
 * Turns a Material chip into a drop-down: the chip reads a string array from its android:entries
 * attribute, and a click opens a bottom-sheet list built from the same array. The sheet gets the
 * current index, the chip's view id, the array id and the freeSize flag as fragment arguments, so
 * it keeps no reference to the chip. Tapping a row looks the chip up again by id in the host
 * activity, calls selectItem with the listener enabled, and closes the sheet. selectItem then
 * records the index, notifies the listener and shows the chosen label.
 */
package com.galdenor.cdisplay.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.galdenor.cdisplay.R;

public class ChipSpinner extends Chip {
    public interface OnItemSelectedListener {
        void onItemSelected(int id,int pos);
    }

    private String[] entries = null;
    private final int entriesResId;
    private int selectedIndex = -1;
    private final boolean freeSize;
    private OnItemSelectedListener itemSelectedListener = null;

    public ChipSpinner(Context context, AttributeSet attr) {
        super(context, attr);
        // Zero means there is no entries attribute; the array stays null and the sheet later shows
        // an empty list.
        entriesResId = attr.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        if(entriesResId != 0) {
            entries = context.getResources().getStringArray(entriesResId);
        }
        // With freeSize set, the sheet's list wraps its content instead of keeping the height from
        // its layout.
        freeSize = attr.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "freeSize", false);
    }

    /**
     * The listener fires before the bounds check, so it hears about any position, including -1 or
     * one past the end, while the label changes only for an index inside the array. For example,
     * position 3 on a three-entry array notifies the listener but keeps the old text. Pass
     * callListener as false to restore a saved choice without firing the listener.
     */
    public void selectItem(int position,boolean callListener) {
        selectedIndex = position;
        if(callListener && itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(getId(),position);
        }
        if(position >= 0 && entries != null && position < entries.length) {
            setText(entries[position]);
        }
    }

    @Override
    public boolean performClick() {
        // The chip's context must be a FragmentActivity, since the sheet is shown through that
        // activity's support fragment manager.
        ItemPickerDialog.show((FragmentActivity) getContext(),selectedIndex, getId(), entriesResId, freeSize);
        return super.performClick();
    }

    public void setOnItemSelected(OnItemSelectedListener onItemSelectedListener) {
        this.itemSelectedListener = onItemSelectedListener;
    }

    public static class ItemPickerDialog extends BottomSheetDialogFragment {
        private int itemPos = 0;
        private int itemId = 0;
        private int resId = 0;
        private boolean freeSize = false;
        private ItemAdapter adapter = null;
        private RecyclerView recyclerView = null;

        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final MaterialCardView cardView;
            final TextView titleView;
            /**
             * Set by bind and read on click; it is -1 only before the first bind.
             */
            int position = -1;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(android.R.id.title);
                cardView = itemView.findViewById(R.id.card);
                cardView.setOnClickListener(this);
            }

            public void bind(int position,String title, boolean selected) {
                titleView.setText(title);
                cardView.setChecked(selected);
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // The chip is looked up again by id, since the dialog may outlive the original view
                FragmentActivity activity = (FragmentActivity) ItemPickerDialog.this.getContext();
                if(activity != null) {
                    // If no view with this id is found, the choice is dropped, but the sheet still
                    // closes.
                    ChipSpinner chip = activity.findViewById(ItemPickerDialog.this.itemId);
                    if(chip != null) {
                        chip.selectItem(position,true);
                    }
                }
                ItemPickerDialog.this.dismiss();
            }
        }

        private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
            /**
             * Stays empty when the dialog has no context or no array id, giving an empty list.
             */
            private String[] labels = new String[0];

            ItemAdapter() {
                super();
                Context context = ItemPickerDialog.this.getContext();
                if (context != null && ItemPickerDialog.this.resId != 0) {
                    labels = context.getResources().getStringArray(ItemPickerDialog.this.resId);
                }
            }

            @NonNull
            @Override
            public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chip_spin, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
                // A row is checked only when its index equals the passed-in position, so a chip
                // with nothing selected (-1) opens with no row checked.
                holder.bind(position,labels[position], position == ItemPickerDialog.this.itemPos);
            }

            @Override
            public int getItemCount() {
                return labels.length;
            }
        }

        public ItemPickerDialog() {
            super();
        }

        public static void show(FragmentActivity activity, int current,int itemId, int resId,boolean freeSize) {
            ItemPickerDialog bottomSheet = new ItemPickerDialog();
            // A newly made fragment has no arguments, so a new bundle is created here.
            Bundle args = bottomSheet.getArguments();
            if(args == null) {
                args = new Bundle();
            }
            args.putInt("ITEM_POS",current);
            args.putInt("ITEM_ID",itemId);
            args.putInt("RES_ID",resId);
            args.putBoolean("FREE_SIZE",freeSize);
            bottomSheet.setArguments(args);
            bottomSheet.show(activity.getSupportFragmentManager(), "");
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_chip_spin, container, false);
            recyclerView = view.findViewById(android.R.id.list);

            Bundle args = getArguments();
            if(args != null) {
                // The fields are filled here, before onResume builds the adapter that reads resId
                // and itemPos.
                itemPos = args.getInt("ITEM_POS");
                itemId = args.getInt("ITEM_ID");
                resId = args.getInt("RES_ID");
                freeSize = args.getBoolean("FREE_SIZE");
            }
            if(freeSize) {
                ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                recyclerView.setLayoutParams(params);
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter is built only once, after onCreateView has loaded resId. Later resumes
            // reuse it, so the list is not rebuilt and scrolled back to the selection.
            if (this.adapter == null) {
                adapter = new ItemAdapter();
                recyclerView.setAdapter(adapter);
                recyclerView.scrollToPosition(itemPos);
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Uses the same keys as the arguments bundle.
            outState.putInt("ITEM_POS",itemPos);
            outState.putInt("ITEM_ID",itemId);
            outState.putInt("RES_ID",resId);
            outState.putBoolean("FREE_SIZE",freeSize);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The parent of the inflated view is the sheet container that carries the
            // BottomSheetBehavior. Forcing it to expanded shows the whole list at once instead of
            // a partly collapsed sheet.
            View parent = (View) requireView().getParent();
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
