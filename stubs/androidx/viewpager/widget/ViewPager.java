/*
 * Stand-in for androidx.viewpager's ViewPager: holds all pages of its adapter and shows one. As
 * in the real one, the pages get their views once the pager is attached to its window, after the
 * activity's onCreate. Pages change through setCurrentItem (TabLayout calls it); there is no
 * swiping.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

	public PagerAdapter adapter;
	public int currentItem;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(PagerAdapter newAdapter) {
		for (int i = 0; i < getChildCount(); i++) {
			adapter.destroyItem(this, i);
		}
		removeAllViews();
		adapter = newAdapter;
		currentItem = 0;
		if (isAttachedToWindow()) {
			populate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adapter != null && getChildCount() == 0) {
			populate();
		}
	}

	public void populate() {
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.instantiateItem(this, i);
		}
		setCurrentItem(currentItem);
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		int previous = currentItem;
		currentItem = item;
		if (getChildCount() == 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == item ? View.VISIBLE : View.GONE);
		}
		if (previous != item) {
			adapter.setPrimaryItem(previous, false);
		}
		adapter.setPrimaryItem(item, true);
	}
}
