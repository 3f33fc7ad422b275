/*
 * A ScrollView whose bottom fading edge strength is always zero, so no fade is drawn at the bottom
 * edge.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	
	public CustomScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public CustomScrollView(Context context) {
		super(context);
	}


	@Override
	protected float getBottomFadingEdgeStrength() {
		return 0.0f;
	}
	
}
