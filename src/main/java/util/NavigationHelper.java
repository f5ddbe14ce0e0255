/*
 * Starts the target screen over the back stack and finishes the current one.
 */
package util;

import android.app.Activity;
import android.content.Intent;

/**
 * Up navigation: back to the given screen below this one, closing those above it.
 */
public final class NavigationHelper {

	public static void navigateTo(Activity activity, Class<?> target) {
		Intent intent = new Intent(activity, target);
		// CLEAR_TOP closes the screens above an existing target, and SINGLE_TOP keeps that
		// instance instead of recreating it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
