/*
 * Shows a bottom sheet list of selectable rows built from the caller's items. When the sheet
 * closes, it reports the adapter's item list to onResultListener. The caller fills items,
 * withReset and the listener before the dialog is built, because setupDialog reads them once to
 * fill the list and decide whether the reset button shows. Reset clears the fragment's list and
 * closes the sheet, and dismissal by any route then reports. SelectorStruct carries one row's
 * type, icons, texts and flags, is Serializable, and only its selected flag can change after
 * construction.
 */
package com.f2p.face2place.controllers.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.handlers.adapters.ItemSelectorAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemSelectorFragment extends BottomSheetDialogFragment {

    private View view;
    private RecyclerView recyclerView;
    public ArrayList<SelectorStruct> items = new ArrayList<>();
    private ItemSelectorAdapter itemSelectorAdapter;
    public ItemSelectorFragment.OnResultListener onResultListener;

    /**
     * Unboxed in setupDialog, so it must not be null; true makes the reset button visible.
     */
    public Boolean withReset = false;
    private TextView reset;
    private BottomSheetBehavior<View> behavior;

    public static ItemSelectorFragment newInstance() {
        return new ItemSelectorFragment();
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_item_selector, null);
        dialog.setContentView(view);

        // Works only after setContentView, which places the view inside the dialog's sheet
        // container.
        behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        initRecyclerView();

        reset = (TextView) view.findViewById(R.id.reset);
        reset.setOnClickListener((view) -> {
            // Clears this fragment's list; what the listener then receives comes from the adapter,
            // which got this list through setItems.
            items.clear();
            dismiss();
        });

        if (withReset) {
            reset.setVisibility(View.VISIBLE);
        }
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemSelectorAdapter = new ItemSelectorAdapter();
        itemSelectorAdapter.parent = this;
        recyclerView.setAdapter(itemSelectorAdapter);
        // Items reach the adapter only here, during dialog setup, so they must be filled before
        // the sheet is shown.
        itemSelectorAdapter.setItems(items);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // With no listener set, a dismissal reports nothing; the adapter read here is the one
        // created in initRecyclerView.
        if (onResultListener != null)
            onResultListener.onResult(itemSelectorAdapter.items);
    }

    public interface OnResultListener {
        void onResult(ArrayList<SelectorStruct> result);
    }

    public enum SelectorContentType {
        icon,
        accounts,
        space,
        switchedReplaceIcon,
        singleDatePicker
    }

    public static class SelectorStruct implements Serializable {

        private SelectorContentType type;
        private Integer icon;
        private String icon_link;
        private Integer selected_icon;
        private String title;
        private String subtitle;
        private Boolean isSelected;
        private Boolean isDisabled;

        /**
         * All values are boxed and stored as given, so any of them may be null.
         */
        public SelectorStruct(SelectorContentType type, Integer icon, String icon_link, Integer selected_icon, String title, String subtitle, Boolean isSelected, Boolean isDisabled) {
            this.type = type;
            this.icon = icon;
            this.icon_link = icon_link;
            this.selected_icon = selected_icon;
            this.title = title;
            this.subtitle = subtitle;
            this.isSelected = isSelected;
            this.isDisabled = isDisabled;
        }

        public SelectorContentType getType() {
            return type;
        }

        public Integer getIcon() {
            return icon;
        }

        public String getIconLink() {
            return icon_link;
        }

        public Integer getSelectedIcon() {
            return selected_icon;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public Boolean getIsSelected() { return isSelected; }

        /**
         * The only setter, so icon, texts and the disabled flag keep their constructed values.
         */
        public void setIsSelected(Boolean isSelected) {
            this.isSelected = isSelected;
        }

        public Boolean getIsDisabled() { return isDisabled; }

    }

}
