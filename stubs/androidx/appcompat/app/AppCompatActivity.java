/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves as a jar:
 * the platform Activity with its toolbar as the action bar.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}
}
