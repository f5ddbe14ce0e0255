/*
 * Stand-in for androidx.fragment's FragmentManager: keeps an activity's fragments and hands
 * them the activity's lifecycle, menu and results.
 */
package androidx.fragment.app;

import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class FragmentManager {

	public final AppCompatActivity activity;
	public final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/** Request code to the fragment that started the activity for that result. */
	public final SparseArray<Fragment> requests = new SparseArray<Fragment>();
	public boolean resumed;

	public FragmentManager(AppCompatActivity activity) {
		this.activity = activity;
	}

	/** Attaches the fragment, adds its view to the container and returns the view. */
	public View add(Fragment fragment, ViewGroup container) {
		fragment.host = activity;
		fragment.onAttach(activity);
		fragment.view = fragment.onCreateView(LayoutInflater.from(activity), container, null);
		container.addView(fragment.view);
		fragment.onActivityCreated(null);
		fragments.add(fragment);
		if (resumed) {
			fragment.onResume();
		}
		return fragment.view;
	}

	public void remove(Fragment fragment) {
		if (fragments.remove(fragment)) {
			if (resumed) {
				fragment.onPause();
			}
			fragment.onDetach();
			fragment.host = null;
		}
	}

	public void setResumed(boolean resumed) {
		this.resumed = resumed;
		for (Fragment fragment : new ArrayList<Fragment>(fragments)) {
			if (resumed) {
				fragment.onResume();
			} else {
				fragment.onPause();
			}
		}
	}

	public void createOptionsMenu(Menu menu) {
		for (Fragment fragment : fragments) {
			if (fragment.hasOptionsMenu) {
				fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
			}
		}
	}

	/** Returns whether a fragment took the result. */
	public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = requests.get(requestCode);
		requests.remove(requestCode);
		if (fragment == null || !fragments.contains(fragment)) {
			return false;
		}
		fragment.onActivityResult(requestCode, resultCode, data);
		return true;
	}
}
