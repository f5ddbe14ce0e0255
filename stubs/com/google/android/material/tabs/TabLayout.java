/*
 * Stand-in for material's TabLayout: a row of page titles; a tap shows that page of the pager.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class TabLayout extends LinearLayout {

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupWithViewPager(final ViewPager pager) {
		removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 24, 0, 24);
			tab.setTextColor(0xFFFFFFFF);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
					select(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		select(pager.getCurrentItem());
	}

	/** The selected tab is fully opaque, the others faded. */
	public void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
		}
	}
}
