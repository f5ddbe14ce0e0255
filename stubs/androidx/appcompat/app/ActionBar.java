/*
 * Stand-in for androidx.appcompat's ActionBar: hands the calls on to the platform's action bar.
 */
package androidx.appcompat.app;

public class ActionBar {

	public final android.app.ActionBar actionBar;

	public ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
