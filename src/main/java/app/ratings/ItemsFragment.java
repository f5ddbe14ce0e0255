/*
 * One page class serves two lists, chosen by the opinions flag, which must be set before the views
 * are made. The list binds each item's name and an enabled check box from a managed cursor.
 * Toggling a box, enabling or disabling all, or a RESULT_OK from an editor writes to the database
 * and calls reload, which requeries the cursor and then rewrites the count line. Adding goes
 * through the limit of the locked app.
 */
package app.ratings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.CategoryActivity;
import com.talvenor.torvano.ui.CritCompareActivity;
import com.talvenor.torvano.ui.EditCriterionActivity;
import com.talvenor.torvano.ui.EditOpinionActivity;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;

import data.AppDatabase;
import model.Criterion;
import model.Opinion;

/**
 * The criteria page, or with opinions set the opinions page: the project's items, each with a
 * check box that enables it, their count, an add button and a menu.
 */
public class ItemsFragment extends BaseFragment implements SimpleCursorAdapter.ViewBinder,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener {

	public boolean opinions;
	public TextView countText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.options, container, false);
		countText = view.findViewById(R.id.tvTitle);
		listView = view.findViewById(android.R.id.list);
		emptyView = view.findViewById(android.R.id.empty);
		emptyView.setText(opinions ? R.string.no_opinions : R.string.no_criteria);
		listView.setEmptyView(emptyView);
		view.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(activity, v);
				popup.getMenuInflater().inflate(R.menu.items_menu, popup.getMenu());
				// Categories and comparison exist only for criteria, so the opinions page hides
				// both.
				popup.getMenu().findItem(R.id.menCategories).setVisible(!opinions);
				popup.getMenu().findItem(R.id.menCompare).setVisible(!opinions);
				popup.setOnMenuItemClickListener(ItemsFragment.this);
				popup.show();
			}
		});
		view.findViewById(R.id.fabAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int projectId = MainActivity.currentProjectId;
				// while locked, as many as their clone allows
				int count = opinions ? Program.database.countOpinions(projectId, false)
						: Program.database.countCriteria(projectId, false);
				// The count is the counter called with false; refreshCounts calls it with true for
				// the enabled ones. The limit is 2 opinions or 10 criteria: with 10 criteria
				// stored and the app locked, 10 < 10 fails and the upgrade dialog shows instead of
				// the editor.
				if (PermissionUtil.checkLimit(activity, count, opinions ? 2 : 10)) {
					Intent intent = new Intent(activity, opinions ? EditOpinionActivity.class : EditCriterionActivity.class);
					intent.putExtra("projectId", projectId);
					// Request code 2 marks an add; onActivityResult reloads on any RESULT_OK,
					// whatever the code.
					startActivityForResult(intent, 2);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] from = { opinions ? "opinion_name" : "criterion_name", "enabled" };
		int[] to = { R.id.tvName, R.id.ckEnabled };
		// the adapter hears each requery, so the list follows what is stored
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, R.layout.option_list_item, createCursor(), from, to,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The counts read the adapter's size, so they can first be shown only after the adapter is
		// set.
		refreshCounts(false);
	}

	@Override
	public Cursor createCursor() {
		int projectId = MainActivity.currentProjectId;
		Cursor cursor = opinions ? Program.database.queryOpinions(projectId, true, false)
				: Program.database.queryCriteria(projectId, 0, false, false, false);
		// A managed cursor follows the activity's lifecycle, so the activity closes it when it is
		// destroyed.
		activity.startManagingCursor(cursor);
		return cursor;
	}

	@Override
	public void refreshCounts(boolean redraw) {
		int projectId = MainActivity.currentProjectId;
		int enabledCount = opinions ? Program.database.countOpinions(projectId, true)
				: Program.database.countCriteria(projectId, true);
		// The first number is the enabled items and the second is every row in the list: with 3 of
		// 5 criteria checked, the format gets 3 and 5.
		int allCount = listView.getAdapter().getCount();
		countText.setText(String.format(getString(opinions ? R.string.opinions_n_n : R.string.criteria_n_n), enabledCount, allCount));
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Only the check box is bound here; returning false leaves the name to the adapter's
		// default text binding.
		if (view.getId() != R.id.ckEnabled) {
			return false;
		}
		CheckBox checkBox = (CheckBox) view;
		// The row's _id is kept on the box, so onCheckedChanged knows which item to update.
		checkBox.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		// no write while a recycled row is bound
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(AppDatabase.getBoolean(cursor, "enabled"));
		checkBox.setOnCheckedChangeListener(this);
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Loads the stored item, changes only its enabled flag and writes it back; reload then
		// refreshes the cursor and the counts.
		int id = (Integer) view.getTag();
		if (opinions) {
			Opinion opinion = Program.database.getOpinion(id);
			opinion.enabled = isChecked;
			Program.database.updateOpinion(opinion);
		} else {
			Criterion criterion = Program.database.getCriterion(id);
			criterion.enabled = isChecked;
			Program.database.updateCriterion(criterion);
		}
		reload();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, opinions ? EditOpinionActivity.class : EditCriterionActivity.class);
		intent.putExtra("projectId", MainActivity.currentProjectId);
		intent.putExtra(opinions ? "opinionId" : "criterionId", (int) id);
		// Request code 4 is shared with the comparison screen; both only lead to a reload on
		// RESULT_OK.
		startActivityForResult(intent, 4);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			reload();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int projectId = MainActivity.currentProjectId;
		int id = item.getItemId();
		if (id == R.id.menEnableAll || id == R.id.menDisableAll) {
			if (opinions) {
				Program.database.setOpinionsEnabled(projectId, id == R.id.menEnableAll);
			} else {
				Program.database.setCriteriaEnabled(projectId, id == R.id.menEnableAll);
			}
			reload();
		} else if (id == R.id.menCategories) {
			Intent intent = new Intent(activity, CategoryActivity.class);
			intent.putExtra("projectId", projectId);
			// Type 0 asks for criterion categories.
			intent.putExtra("type", 0);
			startActivity(intent);
		} else if (id == R.id.menCompare) {
			// the comparison takes the rated criteria two at a time
			Cursor rated = Program.database.queryCriteria(projectId, 0, false, false, true);
			int ratedCount = rated.getCount();
			// Only the row count is needed, so the cursor is closed at once.
			rated.close();
			if (ratedCount < 2) {
				Toast.makeText(activity, R.string.compare_needs_two, Toast.LENGTH_LONG).show();
				return true;
			}
			Intent intent = new Intent(activity, CritCompareActivity.class);
			intent.putExtra("projectId", projectId);
			startActivityForResult(intent, 4);
		}
		// Every item counts as handled, including ones not matched above.
		return true;
	}
}
