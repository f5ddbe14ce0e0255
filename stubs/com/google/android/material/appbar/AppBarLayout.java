/*
 * Stand-in for material's AppBarLayout: a vertical bar that does not scroll; setExpanded tells
 * the listeners the bar is fully expanded (offset 0) or fully collapsed.
 */
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AppBarLayout extends LinearLayout {

	public interface OnOffsetChangedListener {
		void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
	}

	public final ArrayList<OnOffsetChangedListener> listeners = new ArrayList<OnOffsetChangedListener>();

	public AppBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
		listeners.add(listener);
	}

	public final int getTotalScrollRange() {
		return getHeight();
	}

	public void setExpanded(boolean expanded) {
		for (OnOffsetChangedListener listener : listeners) {
			listener.onOffsetChanged(this, expanded ? 0 : -getTotalScrollRange());
		}
	}
}
