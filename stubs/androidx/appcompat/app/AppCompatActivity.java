/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves as a jar:
 * the platform Activity with its toolbar as the action bar, and a FragmentManager that hands
 * the fragments their lifecycle, menu items and results.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

	public FragmentManager fragmentManager;

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}

	public FragmentManager getSupportFragmentManager() {
		if (fragmentManager == null) {
			fragmentManager = new FragmentManager(this);
		}
		return fragmentManager;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportFragmentManager().createOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSupportFragmentManager().setResumed(true);
	}

	@Override
	protected void onPause() {
		getSupportFragmentManager().setResumed(false);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getSupportFragmentManager().dispatchResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
