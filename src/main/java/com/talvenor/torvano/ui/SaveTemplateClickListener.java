/*
 * Saves the current project as a named template when the text field is clicked, asking first if a
 * file of that name already exists. Both paths start the same save task with the project id and
 * the typed name.
 */
package com.talvenor.torvano.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.talvenor.torvano.R;

import util.ConfirmDialogs;

import java.io.File;

public final class SaveTemplateClickListener implements View.OnClickListener
{
	public final ProjectActivity activity;

	public SaveTemplateClickListener(ProjectActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// The listener must be set on an EditText, because the cast fails for any other view.
		final EditText editText = (EditText) view;

		final String templateName = editText.getText().toString();
		final Context appContext = activity.getApplicationContext();
		final File templateDir = appContext.getExternalFilesDir("templates");

		// ask before overwriting an existing template
		final File target = new File(templateDir, templateName + ".xml");
		if(target.exists())
		{
			ConfirmDialogs.show(activity, R.string.template_already_exists, R.string.overwrite_template, R.string.yes, R.string.cancel,
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Runs only on the positive button; cancel has no listener, so nothing is
					// saved.
					activity.new SaveTemplateTask().execute(activity.projectId, templateName);
				}
			}, null);
		}
		else
		{
			activity.new SaveTemplateTask().execute(activity.projectId, templateName);
		}
	}
}
