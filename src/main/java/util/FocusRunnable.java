/*
 * Runnable holding a view and asking focus for it whenever run.
 */
package util;

import android.view.View;

/**
 * Posted to a field, gives it the focus once it is laid out.
 */
public final class FocusRunnable implements Runnable {
	public final View view;

	public FocusRunnable(View view) {
		this.view = view;
	}

	@Override
	public final void run() {
		view.requestFocus();
	}
}
