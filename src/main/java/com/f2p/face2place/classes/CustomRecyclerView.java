/*
 * A RecyclerView that keeps the standard view constructors but reports zero bottom fading-edge
 * strength.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView{

    public CustomRecyclerView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomRecyclerView(Context context) {
        super(context);
    }


    /**
     * Returning 0 removes the fade at the bottom edge; the other edges keep the inherited
     * strength.
     */
    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0.0f;
    }

}
