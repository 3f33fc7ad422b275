/*
 * Adds empty space before the first item and after the last, so either end can sit centred in the
 * list. On each call it works out the item's size along the scroll axis, subtracts it from the
 * list's size and gives half the rest as the offset. Only the outer edge of the first and last
 * items is touched; all other items keep a zero offset.
 */
package com.f2p.face2place.classes;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pads the first and last item by half of the free space around them, so that with a snap helper
 * the ends of the list can also reach the centre.
 */
public class BoundsOffsetDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed, or not yet bound to an adapter position, get no offset.
        if (position == RecyclerView.NO_POSITION) return;
        // A layout manager that is not a LinearLayoutManager is treated as vertical.
        boolean vertical = !(parent.getLayoutManager() instanceof LinearLayoutManager)
                || ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL;
        // Before its first layout the item has no measured size yet: a fixed size or a measure
        // without limits stands in.
        int fixed = view.getLayoutParams() == null ? 0 : vertical ? view.getLayoutParams().height : view.getLayoutParams().width;
        // Measures only when there is no fixed size and the view has never been measured, so a
        // size left over from an earlier layout is reused.
        if (fixed <= 0 && view.getMeasuredWidth() == 0 && view.getMeasuredHeight() == 0)
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int size = fixed > 0 ? fixed : vertical ? view.getMeasuredHeight() : view.getMeasuredWidth();
        // For example, a 1080 px wide horizontal list and a 300 px item give (1080 - 300) / 2 =
        // 390 px. An item larger than the list gives a negative value, which is clamped to 0.
        int offset = Math.max(0, ((vertical ? parent.getHeight() : parent.getWidth()) - size) / 2);
        if (position == 0) {
            if (vertical) outRect.top = offset; else outRect.left = offset;
        }
        // With a single item both checks pass, so that item gets space on both sides.
        if (position == state.getItemCount() - 1) {
            if (vertical) outRect.bottom = offset; else outRect.right = offset;
        }
    }
}
