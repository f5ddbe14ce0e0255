/*
 * Starts a new BackgroundTask on the main activity when a dialog button is clicked; which button
 * was clicked is ignored.
 */
package com.talvenor.torvano.ui;

import android.content.DialogInterface;

public final class StartTaskOnClickListener implements DialogInterface.OnClickListener
{
	public final MainActivity activity;

	public StartTaskOnClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.new BackgroundTask().execute();
	}
}
