/*
 * Stand-in for androidx.fragment's Fragment: a part of a screen that FragmentManager attaches to
 * its activity, gives a view and passes the activity's callbacks to.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class Fragment {

	public AppCompatActivity host;
	public View view;
	public boolean hasOptionsMenu;

	public void onAttach(Context context) {
	}

	public void onDetach() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public void setHasOptionsMenu(boolean hasMenu) {
		hasOptionsMenu = hasMenu;
	}

	/** Tells the page whether it is the one the user sees. */
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}

	public final Activity getActivity() {
		return host;
	}

	public final Activity requireActivity() {
		if (host == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
		}
		return host;
	}

	public Context getContext() {
		return host;
	}

	public final Context requireContext() {
		return requireActivity();
	}

	public final boolean isAdded() {
		return host != null;
	}

	public final View getView() {
		return view;
	}

	public final String getString(int resId) {
		return requireContext().getString(resId);
	}

	public void startActivity(Intent intent) {
		requireActivity().startActivity(intent);
	}

	/** The result comes back to this fragment's onActivityResult. */
	public void startActivityForResult(Intent intent, int requestCode) {
		host.getSupportFragmentManager().requests.put(requestCode, this);
		host.startActivityForResult(intent, requestCode);
	}
}
