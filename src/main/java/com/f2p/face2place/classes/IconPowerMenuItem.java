/*
 * Holds a PowerMenu entry's title, drawable resource id and destructive flag, and supplies an
 * adapter that draws such entries. The adapter reuses or inflates a power_menu_view row, fills in
 * the icon and title, tints both by the flag, then hands the row to the base adapter.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.f2p.face2place.R;
import com.skydoves.powermenu.MenuBaseAdapter;

public class IconPowerMenuItem {
    private String title;
    private Integer icon;
    private boolean isDestructive;

    /**
     * The two-argument form always makes a non-destructive item. The icon must be non-null,
     * because getView unboxes it.
     */
    public IconPowerMenuItem(String title, Integer icon){
        this.title = title;
        this.icon = icon;
        this.isDestructive = false;
    }

    public IconPowerMenuItem(String title, Integer icon,boolean isDestructive){
        this.title = title;
        this.icon = icon;
        this.isDestructive = isDestructive;
    }

    public Integer getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDestructive() {
        return isDestructive;
    }

    public static class IconMenuAdapter extends MenuBaseAdapter<IconPowerMenuItem> {
        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            Context context = viewGroup.getContext();

            // A recycled row is reused, and only a null view is inflated. attachToRoot is false
            // because the list attaches the row itself.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.power_menu_view, viewGroup, false);
            }

            IconPowerMenuItem item = (IconPowerMenuItem) getItem(index);

            ImageView iconView = view.findViewById(R.id.icon);
            iconView.setImageResource(item.getIcon());

            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(item.getTitle());

            // Both colours are set on every call, because a reused row may still carry the tint
            // from an earlier item.
            if (item.isDestructive()){
                iconView.setColorFilter(Color.parseColor("#ed0505"), PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(Color.parseColor("#ed0505"));
            }else {
                iconView.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
                titleView.setTextColor(-1);
            }

            // The filled row is passed to MenuBaseAdapter.getView, and whatever that call returns
            // is used as the row.
            return super.getView(index, view, viewGroup);
        }
    }
}
