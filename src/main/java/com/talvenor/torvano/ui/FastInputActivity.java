/*
 * Collects several entries at once. The text field's content is split on newlines and handed back
 * as the string array extra "items", in the intent that started this activity, together with
 * RESULT_OK.
 */
package com.talvenor.torvano.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.talvenor.torvano.R;

import app.ratings.BaseCompareActivity;

public class FastInputActivity extends BaseCompareActivity {
	
	public EditText entriesEdit;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_input);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		int projectId = getIntent().getIntExtra("projectId", 0);
		if (projectId == 0) {
			finish();
		}
		// The title shows the name of the project the entries are for.
		setTitle(Program.database.getProject(projectId).name);
		entriesEdit = findViewById(R.id.edEntries);
		entriesEdit.setHint(R.string.enter_all_items);
		entriesEdit.requestFocus();	
	}
	
	@Override
	public final void save() {
		// Each line becomes one item, and blank lines in the middle are kept. Java's split drops
		// trailing empty strings, so "a\n\nb\n" gives ["a", "", "b"].
		String[] items = entriesEdit.getText().toString().split("\n");
		Intent intent = getIntent();
		intent.putExtra("items", items);
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
