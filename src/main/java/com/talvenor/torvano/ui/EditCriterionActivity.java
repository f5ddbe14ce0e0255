/*
 * Lets the user create or edit one criterion of a project. onCreate wires the form widgets and,
 * when the intent carries criterionId, fills them from the stored criterion; otherwise it sets
 * defaults. save validates the form, copies the form's values into the Criterion, and writes it
 * with an update or an insert. It then runs SaveCriterionTask, which recalculates formulas and
 * automatic ratings in the background before the base class save finishes. The shared criterion
 * field is null until an existing record is loaded or save creates one, and the options menu, the
 * type warning and the rating reset all test it.
 */
package com.talvenor.torvano.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.torvano.R;

import base.BaseEditActivity;
import app.ratings.PermissionUtil;

import common.CategoryItem;
import util.ConfirmDialogs;

import app.torvano.db.DecisionDatabase;

import model.Criterion;

import app.ranking.RankingCalculator;

import util.FocusRunnable;
import util.FileShare;

public class EditCriterionActivity extends BaseEditActivity implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * 4 when the intent names an existing criterion and 2 for a new one; save uses it to choose
	 * between update and insert.
	 */
	public int mode;
	/**
	 * Criterion being edited, or null for a new entry until save builds one.
	 */
	public Criterion criterion;
	public EditText nameEdit;
	public Spinner typeSpinner;
	public Spinner categorySpinner;
	public Spinner conditionSpinner;
	public EditText conditionValue;
	public SeekBar weightBar;
	public TextView weightValue;
	public CheckBox negativeCheck;
	public CheckBox autoRateCheck;
	public CheckBox isCostCheck;
	public EditText formulaEdit;
	public CheckBox formulaCheck;
	public EditText extractExpr;
	public CheckBox extractCheck;
	/**
	 * Project that owns the criterion, read from the "projectId" extra with 0 as the default.
	 */
	public int projectId;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.criterion_edit);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		projectId = getIntent().getIntExtra("projectId", 0);
		nameEdit = findViewById(R.id.edName);
		typeSpinner = findViewById(R.id.spType);
		weightBar = findViewById(R.id.skWeight);
		weightBar.setOnSeekBarChangeListener(this);
		weightValue = findViewById(R.id.tvWeightValue);
		negativeCheck = findViewById(R.id.chkNegative);
		// The installed listener has an empty callback, so ticking this box changes only its own
		// state.
		negativeCheck.setOnCheckedChangeListener(new NoOpCheckedListener());
		autoRateCheck = findViewById(R.id.chkAutoRate);
		isCostCheck = findViewById(R.id.chkIsCost);
		categorySpinner = findViewById(R.id.spCategory);
		ImageButton newCatBtn = findViewById(R.id.btnNewCat);
		newCatBtn.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EditCriterionActivity.this, CategoryActivity.class);
				intent.putExtra("addFromItem", true);
				intent.putExtra("projectId", projectId);
				intent.putExtra("type", 0);
				// Request code 18 is matched in onActivityResult, which reloads the categories and
				// selects the one returned.
				startActivityForResult(intent, 18);
			}
		});
		// Fills the category spinner with a leading "none" entry; passing 0 skips selecting a
		// specific category.
		loadCategories(0);
		conditionSpinner = findViewById(R.id.spCondition);
		
		conditionValue = findViewById(R.id.edCondition);
		conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is treated as no condition, as in save. The value field is hidden
				// with INVISIBLE, which keeps its space, and it takes focus only when a real
				// condition is picked.
				conditionValue.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				if (position > 0) conditionValue.requestFocus();
			}
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
		});
		
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View view,
					final int position, long arg3) {
				// Warns only when editing an existing criterion whose stored type differs from the
				// new selection; save resets that criterion's ratings if the changed type is kept.
				if (getIntent().hasExtra("criterionId") && criterion != null && criterion.type != position) {
					ConfirmDialogs.showWarning(EditCriterionActivity.this, 
							getString(R.string.warning), 
							getString(R.string.change_type_warning), 
							null);
				}
				// Type position 0 forces weight 0, shown as "none", and disables weight, negative
				// and auto-rate. Other types re-enable them but keep the current weight.
				if (position == 0) {
					weightBar.setProgress(0);
					weightBar.setEnabled(false);
					negativeCheck.setChecked(false);
				} else {
					weightBar.setEnabled(true);
				}
				boolean isEnabled = position != 0;
				negativeCheck.setEnabled(isEnabled);
				autoRateCheck.setEnabled(isEnabled);
			}

			public void onNothingSelected(AdapterView<?> arg0) {			}
		});
		
		extractExpr = findViewById(R.id.edExtractExpr);
		extractExpr.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// typing '{' offers the placeholders that can be inserted
				if (s.length() > 0 && extractExpr.getSelectionStart() > 0 && s.charAt(extractExpr.getSelectionStart() - 1) == '{') {
					final PopupMenu menu = new PopupMenu(EditCriterionActivity.this, extractExpr);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							extractExpr.getText().insert(extractExpr.getSelectionStart(), item.getTitle() + "}");
							return true;
						}
					});
					menu.getMenu().add("any");
					menu.getMenu().add("value");
					menu.show();
				} 

			}
		});
		extractCheck = findViewById(R.id.chkExtract);
		extractCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When locked, the box is unticked again, which re-enters this listener with
				// isChecked false and so hides and clears the expression field.
				if (isChecked && ! Program.unlocked) {
					PermissionUtil.showUpgradeDialog(EditCriterionActivity.this);
					extractCheck.setChecked(false);
				} else {
					extractExpr.setVisibility(isChecked ?  View.VISIBLE : View.GONE);
					if (! isChecked) {
						extractExpr.setText("");		
					} else {
						extractExpr.requestFocus();
					}
				}
			}
		}); 
		formulaEdit = findViewById(R.id.edFormula);
		formulaEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// typing '[' offers the names of the other criteria of the project
				if (s.length() > 0 && formulaEdit.getSelectionStart() > 0 && s.charAt(formulaEdit.getSelectionStart() - 1) == '[') {
					PopupMenu menu = new PopupMenu(EditCriterionActivity.this, formulaEdit);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							formulaEdit.getText().insert(formulaEdit.getSelectionStart(), item.getTitle() + "]");
							return true;
						}
					});
					// Offers the project's distinct criterion names, sorted case-insensitively.
					// The name currently typed is left out, so a formula cannot refer to its own
					// criterion. The popup shows only if at least one name remains.
					String sql = "SELECT DISTINCT criterion_name FROM Criterion WHERE project_id = " + projectId
							+ " ORDER BY criterion_name COLLATE NOCASE";
					Cursor cursor = Program.database.db.rawQuery(sql, null);
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor.getColumnIndexOrThrow("criterion_name")); 
						if (! name.equalsIgnoreCase(nameEdit.getText().toString())) {
							menu.getMenu().add(name);
						}
					}
					cursor.close();
					if (menu.getMenu().size() > 0) {
						menu.show();
					}
				}
				
			}
		});
		formulaCheck = findViewById(R.id.chkFormula);
		formulaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// As with extraction, unticking when locked re-enters this listener and clears the
				// formula field.
				if (isChecked && ! Program.unlocked) {
					PermissionUtil.showUpgradeDialog(EditCriterionActivity.this);
					formulaCheck.setChecked(false);
				} else {
					formulaEdit.setVisibility(isChecked ?  View.VISIBLE : View.GONE);
					if (! isChecked) {
						formulaEdit.setText("");		
					} else {
						formulaEdit.requestFocus();
					}
				}
			}
		}); 
				
		// Setting the checkboxes fires their listeners, which make the fields visible before their
		// text is filled in.
		if (getIntent().hasExtra("criterionId")) {
			mode = 4;
			int criterionId = getIntent().getIntExtra("criterionId", 0);
			criterion = Program.database.getCriterion(criterionId);
			nameEdit.setText(criterion.name);
			typeSpinner.setSelection(criterion.type);
			weightBar.setProgress(criterion.weight);
			negativeCheck.setChecked(criterion.negative);
			autoRateCheck.setChecked(criterion.autoRate);
			isCostCheck.setChecked(criterion.vmCost);
			FileShare.selectItem(categorySpinner, criterion.catId); 
			conditionSpinner.setSelection(criterion.condition);
			conditionValue.setText(criterion.conditionValue);
			if (! FileShare.isBlank(criterion.extractExpr)) {
				extractCheck.setChecked(true);
				extractExpr.setText(criterion.extractExpr);
			}
			if (! FileShare.isBlank(criterion.formula)) {
				formulaCheck.setChecked(true);
				formulaEdit.setText(criterion.formula);
			}
			setTitle(R.string.edit_criterion);
		} else {
			mode = 2;
			// New criteria start at type position 1 and weight 3, which onProgressChanged labels
			// "medium".
			typeSpinner.setSelection(1);
			weightBar.setProgress(3);
			setTitle(R.string.new_criterion);
			nameEdit.post(new FocusRunnable(nameEdit));
		}
		// Calls the listener directly so the label matches the starting progress even when
		// setProgress produced no change notification, for example when progress stays at 0.
		onProgressChanged(weightBar, weightBar.getProgress(), false);
	}
	
	@Override
	public final void save() {
		
		// A failed check shows a toast and returns with nothing written and the screen still open.
		if (nameEdit.getText().length() == 0) {
			Toast.makeText(this, R.string.enter_criterion_name, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (conditionSpinner.getSelectedItemPosition() > 0 && conditionValue.getText().toString().length() == 0) {
			Toast.makeText(this, R.string.inform_condition_value, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (criterion == null) {
			criterion = new Criterion();
			criterion.projectId = projectId;
		} else {
			// Changing the type of an existing criterion resets its ratings before the new values
			// are stored.
			if (typeSpinner.getSelectedItemPosition() != criterion.type) {
				Program.database.resetRatings(criterion.id); 
			}			
		}
		criterion.name = nameEdit.getText().toString();
		criterion.type = typeSpinner.getSelectedItemPosition();
		criterion.weight = weightBar.getProgress();
		criterion.negative = negativeCheck.isChecked();
		criterion.autoRate = autoRateCheck.isChecked();
		criterion.extractExpr = extractExpr.getText().toString();
		criterion.formula = formulaEdit.getText().toString();
		// Position 0 is the "none" entry added by loadCategories and is stored as category id 0.
		criterion.catId = categorySpinner.getSelectedItemPosition() > 0 ? ((CategoryItem)categorySpinner.getSelectedItem()).id : 0;
		criterion.condition = conditionSpinner.getSelectedItemPosition();
		// The value is stored as null when no condition is chosen, so stale text in the hidden
		// field is not saved.
		criterion.conditionValue = conditionSpinner.getSelectedItemPosition() > 0 ? conditionValue.getText().toString() : null;
		criterion.vmCost = isCostCheck.isChecked();

		if (mode == 4) 
			Program.database.updateCriterion(criterion);
		else 
			Program.database.insertCriterion(criterion, true) ;
		
		// The screen is not finished here. SaveCriterionTask calls the base save from
		// onPostExecute, after the background recalculation has read the criterion's id.
		new SaveCriterionTask().execute();
	
	}
		
	@Override
	public final void duplicate() {
		// The copy is made only if PermissionUtil.checkLimit allows it, given the project's
		// current criterion count and the value 10.
		if (PermissionUtil.checkLimit(this,  
					Program.database.countCriteria(projectId, false), 
					10)) {
			int criterionId = criterion.id;
			DecisionDatabase database = Program.database;
			// Rereads the stored criterion instead of the form, so unsaved edits are not copied.
			// After insertion, the copy's id opens a new editor, and this one finishes.
			Criterion copy = database.getCriterion(criterionId);
			copy.name = database.context.getString(R.string.copy_of) + " " + copy.name;
			database.insertCriterion(copy, true);
			Intent intent = new Intent(this, EditCriterionActivity.class);
			intent.putExtra("projectId", projectId);
			intent.putExtra("criterionId", copy.id);
			startActivityForResult(intent, 4);
			finish();
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 18 && resultCode == RESULT_OK) {
			// data may be null, in which case 0 is passed and no specific category is selected.
			loadCategories(data != null ? data.getIntExtra("categoryId", 0) : 0);
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clone and remove are hidden until a stored criterion exists.
		if (criterion == null) {
			menu.findItem(R.id.menClone).setVisible(false);
			menu.findItem(R.id.menRemove).setVisible(false);
		}
		return true;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Maps progress 0 to 5 to a label; any other value leaves the text unchanged.
		switch (progress) {
			case 0:
				weightValue.setText(R.string.none_f);
				break;
			case 1:
				weightValue.setText(R.string.very_low);
				break;
			case 2:
				weightValue.setText(R.string.low);
				break;
			case 3:
				weightValue.setText(R.string.medium);
				break;
			case 4:
				weightValue.setText(R.string.high);
				break;
			case 5:
				weightValue.setText(R.string.very_high);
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
		// On confirmation, deletes the criterion's facts, then its ratings, then its own row, and
		// reports RESULT_OK to the caller.
		ConfirmDialogs.show(this, R.string.remove_criterion, R.string.remove_criterion_warning, R.string.yes, R.string.no,
			new View.OnClickListener() {
				public void onClick(View v) {
					int criterionId = criterion.id;
					// delete facts that will become invalid
					Program.database.db.delete("Fact", "criterion_id = " + criterionId, null);
					// remove the criterion from ratings
					Program.database.db.delete("Rating", "criterion_id = " + criterionId, null);
					// remove the criterion
					Program.database.db.delete("Criterion", "_id = " + criterionId, null);
					setResult(RESULT_OK);
					finish();
				}
			}, null);
	    
	}
	
	/**
	 * Rebuilds the category spinner from the database with "none" first, and selects categoryId
	 * only when it is nonzero.
	 */
	public final void loadCategories(int categoryId) {
		Cursor cursor = Program.database.queryCategories(projectId, 0);
		FileShare.fillSpinner(this, categorySpinner, cursor, "name", new String[] {getString(R.string.none_f)});
		if (categoryId != 0) {
			FileShare.selectItem(categorySpinner, categoryId);
		}
	}
	
	
	/**
	 * Runs the follow-up work for a saved criterion off the UI thread. It evaluates formulas only
	 * when one is set and refreshes automatic ratings only when autoRate is on. It clears the cost
	 * flag from the other criteria of the project when this one is the cost.
	 */
	public final class SaveCriterionTask extends AsyncTask<Void, Void, Void> {
		@Override
		public final Void doInBackground(Void... params) {
			if (! FileShare.isBlank(criterion.formula))
				RankingCalculator.evaluateFormulas(projectId, criterion.id, 0);
			
			if (criterion.autoRate) {
				RankingCalculator.updateAutoRatings(projectId, criterion.id);
			}
			if (criterion.vmCost) {
				// only one criterion of the project can be the cost
				// Clears the cost flag on every other criterion of the project, so this one stays
				// the single cost criterion.
				Program.database.db.execSQL("UPDATE Criterion SET vm_cost = 0 WHERE project_id = " + projectId + " AND _id != " + criterion.id);
			}
			
			return null;
		}
		
		@Override
		public final void onPostExecute(Void param) {
			// Runs on the UI thread once the background work ends, so the base save completes only
			// after the recalculation.
			EditCriterionActivity.super.save();
		}
	}

}
