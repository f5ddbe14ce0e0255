/*
 * Builds AlertDialogs with up to three buttons and adapts View.OnClickListeners to the dialog's
 * own click listener. Every public overload ends in the nine-argument show.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Question and warning dialogs whose buttons call View.OnClickListeners; a null listener only
 * closes the dialog.
 */
public final class ConfirmDialogs {

	public static AlertDialog show(Activity activity, int title, int message, int yes, int no,
			View.OnClickListener onYes, View.OnClickListener onNo) {
		// Resource ids are turned into strings and the neutral button is left out, giving one yes
		// and one no button.
		return show(activity, activity.getString(title), activity.getString(message),
				activity.getString(yes), null, activity.getString(no), onYes, null, onNo);
	}

	/**
	 * Up to three buttons, from right to left: positive, neutral (skipped when null) and negative.
	 */
	public static AlertDialog show(Activity activity, String title, String message, String first,
			String second, String third, View.OnClickListener onFirst, View.OnClickListener onSecond,
			View.OnClickListener onThird) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
		builder.setPositiveButton(first, click(onFirst));
		if (second != null) {
			builder.setNeutralButton(second, click(onSecond));
		}
		if (third != null) {
			builder.setNegativeButton(third, click(onThird));
		}
		return builder.show();
	}

	public static AlertDialog showWarning(Activity activity, String title, String message,
			View.OnClickListener onOk) {
		// A single OK button using the platform's own label.
		return show(activity, title, message, activity.getString(android.R.string.ok), null, null,
				onOk, null, null);
	}

	public static AlertDialog showChoiceDialog(Activity activity, int title, int message, int first,
			int second, View.OnClickListener onFirst, View.OnClickListener onSecond) {
		// Same as the two-button show.
		return show(activity, title, message, first, second, onFirst, onSecond);
	}

	public static DialogInterface.OnClickListener click(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// The listener gets the Button the dialog holds for which, so code written for
					// views can react to it; the dialog still closes after the click.
					listener.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		};
	}
}
