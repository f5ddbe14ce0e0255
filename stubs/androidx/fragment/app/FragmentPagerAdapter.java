/*
 * Stand-in for androidx.fragment's FragmentPagerAdapter: each page is the fragment getItem gives.
 */
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {

	public final FragmentManager fragmentManager;

	public FragmentPagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		return fragmentManager.add(getItem(position), container);
	}

	@Override
	public void destroyItem(ViewGroup container, int position) {
		fragmentManager.remove(getItem(position));
	}

	@Override
	public void setPrimaryItem(int position, boolean primary) {
		getItem(position).setUserVisibleHint(primary);
	}
}
