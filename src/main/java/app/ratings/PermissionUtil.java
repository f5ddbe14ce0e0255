/*
 * Gates two things. The item counts of the locked app go through the upgrade dialog, and the
 * camera or storage permission is asked for at run time when it is missing.
 */
package app.ratings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.Program;

import util.ConfirmDialogs;

/**
 * The limits of the locked app, and the runtime permissions.
 */
public final class PermissionUtil {

	/**
	 * Tells that the feature needs the full version; nothing in the app unlocks it.
	 */
	public static void showUpgradeDialog(Activity activity) {
		ConfirmDialogs.showWarning(activity, activity.getString(R.string.upgrade),
				activity.getString(R.string.upgrade_message), null);
	}

	/**
	 * True while unlocked or below the limit; else shows the upgrade dialog.
	 */
	public static boolean checkLimit(Activity activity, int count, int limit) {
		// Example: with limit 2 and 1 opinion stored, 1 < 2 allows the add, and at 2 the dialog
		// shows. Once Program.unlocked is set, every count passes.
		if (Program.unlocked || count < limit) {
			return true;
		}
		showUpgradeDialog(activity);
		return false;
	}

	/**
	 * True when the permission of the request (17 the camera, else the storage) is granted; else
	 * asks for it, and onRequestPermissionsResult gets the answer under the request code.
	 */
	public static boolean hasPermission(Activity activity, int requestCode) {
		String permission = requestCode == 17 ? Manifest.permission.CAMERA
				: Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The false return tells the caller to stop now and carry on in
		// onRequestPermissionsResult.
		activity.requestPermissions(new String[] { permission }, requestCode);
		return false;
	}
}
