package com.talvenor.torvano.ui;

import android.view.View;
import android.widget.AbsListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Handler of floating action button visibility.
 */
public final class FabScrollListener implements AbsListView.OnScrollListener
{
	/** Floating action button. */
	public final FloatingActionButton button;

	/**
	 * Creates a listener for the given button.
	 *
	 * @param button floating action button
	 */
	public FabScrollListener(FloatingActionButton button)
	{
		this.button = button;
	}

	/**
	 * Shows the button only while the first item is visible.
	 */
	@Override public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The button is hidden once the first row scrolls off. INVISIBLE keeps its layout space.
		int visibility = (firstVisibleItem == 0) ? View.VISIBLE : View.INVISIBLE;
		button.setVisibility(visibility);
	}

	/**
	 * Shows floating action button.
	 */
	@Override public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Any change of scroll state shows the button again until the next onScroll hides it.
		button.setVisibility(View.VISIBLE);
	}
}
