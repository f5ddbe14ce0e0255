/*
 * Stand-in for androidx.viewpager's PagerAdapter: gives a ViewPager its pages.
 */
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	public abstract int getCount();

	public CharSequence getPageTitle(int position) {
		return null;
	}

	/** Creates the page's view in the container and returns it. */
	public abstract View instantiateItem(ViewGroup container, int position);

	public void destroyItem(ViewGroup container, int position) {
	}

	/** Tells the page whether it is the one shown. */
	public void setPrimaryItem(int position, boolean primary) {
	}
}
