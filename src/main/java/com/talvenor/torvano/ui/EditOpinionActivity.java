/*
 * Lets the user create or edit an opinion of a project, which has a name and a three-step weight.
 * The seek bar holds the weight minus one: stored weights 1 to 3 appear as progress 0 to 2,
 * labelled low, medium and high, and save adds one back before updating or inserting. The opinion
 * field stays null for a new entry until save creates it, and while it is null the menu hides
 * clone and remove. Removing deletes the opinion's ratings before its row.
 */
package com.talvenor.torvano.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.torvano.R;

import base.BaseEditActivity;
import app.ratings.PermissionUtil;

import util.ConfirmDialogs;

import app.torvano.db.DecisionDatabase;

import model.Opinion;

import util.FocusRunnable;

public class EditOpinionActivity extends BaseEditActivity implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * 4 when the intent names an existing opinion and 2 for a new one; save uses it to choose
	 * between update and insert.
	 */
	public int mode;
	public Opinion opinion;
	public int projectId;
	public EditText nameEdit;
	public SeekBar weightBar;
	public TextView weightValue;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_edit);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		projectId = getIntent().getIntExtra("projectId", 0);
		nameEdit = findViewById(R.id.edName);
		weightBar = findViewById(R.id.skWeight);
		weightBar.setOnSeekBarChangeListener(this);
		weightValue = findViewById(R.id.tvWeightValue);
		
		if (getIntent().hasExtra("opinionId")) {
			mode = 4;
			int opinionId = getIntent().getIntExtra("opinionId", 0);
			opinion = Program.database.getOpinion(opinionId);
			nameEdit.setText(opinion.name);
			// A stored weight of 2 becomes progress 1, labelled "medium".
			weightBar.setProgress(opinion.weight - 1);
			setTitle(R.string.edit_opinion);
		} else {
			mode = 2;
			// New opinions default to progress 1, which save stores as weight 2.
			weightBar.setProgress(1);
			setTitle(R.string.new_opinion);
			nameEdit.post(new FocusRunnable(nameEdit));
		}
		// SeekBar does not notify when progress is set to its current value, for example 0 (Low).
		onProgressChanged(weightBar, weightBar.getProgress(), false);
	}
	
	@Override
	public final void save() {
		
		if (nameEdit.getText().length() == 0) {
			Toast.makeText(this, R.string.enter_opinion_name, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (opinion == null) {
			opinion = new Opinion();
			opinion.projectId = projectId;
		}
		opinion.name = nameEdit.getText().toString();
		// Undoes the offset applied in onCreate, so progress 0 to 2 is stored as weight 1 to 3.
		opinion.weight = weightBar.getProgress() + 1;
		
		if (mode == 4) 
			Program.database.updateOpinion(opinion);
		else 
			Program.database.insertOpinion(opinion, true) ;
		
		super.save();
	}
	
	@Override
	public final void duplicate() {
		// The copy is made only if PermissionUtil.checkLimit allows it, given the project's
		// opinion count and the value 2.
		if (PermissionUtil.checkLimit(this,  
				Program.database.countOpinions(projectId, false), 
				2)) {
			int opinionId = opinion.id;
			DecisionDatabase database = Program.database;
			// Copies the stored record, not the form, and opens the copy in a new editor while
			// this one finishes.
			Opinion copy = database.getOpinion(opinionId);
			copy.name = database.context.getString(R.string.copy_of) + " " + copy.name;
			database.insertOpinion(copy, true);
			Intent intent = new Intent(this, EditOpinionActivity.class);
			intent.putExtra("projectId", projectId);
			intent.putExtra("opinionId", copy.id);
			startActivityForResult(intent, 4);
			finish();
		}
	}	

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (opinion == null) {
			menu.findItem(R.id.menClone).setVisible(false);
			menu.findItem(R.id.menRemove).setVisible(false);
		}
		return true;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (progress) {
			case 0:
				weightValue.setText(R.string.low);
				break;
			case 1:
				weightValue.setText(R.string.medium);
				break;
			case 2:
				weightValue.setText(R.string.high);
				break;
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public final void remove() {
		ConfirmDialogs.show(this, R.string.remove_opinion, R.string.remove_opinion_warning, R.string.yes, R.string.no, 
			new View.OnClickListener() {
				public void onClick(View v) {
					int opinionId = opinion.id;
					//delete opinion ratings
					Program.database.db.delete("Rating", "opinion_id = " + opinionId, null);
					// delete the opinion
					Program.database.db.delete("Opinion", "_id = " + opinionId, null);
					setResult(RESULT_OK);
					finish();
				}
			}, null);
	    
	}
	
}
