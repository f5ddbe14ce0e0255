/*
 * Dialog button listener whose click cancels the dialog it belongs to, closing it without action.
 */
package com.talvenor.torvano.ui;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public final void onClick( DialogInterface dialog, int which ) {
			dialog.cancel();
		}
	}
