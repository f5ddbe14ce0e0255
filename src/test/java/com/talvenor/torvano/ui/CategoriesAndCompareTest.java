/*
 * Tests the category screen and the criteria comparison screen on fresh projects. For both
 * category types, the category test adds, renames and removes entries through the screen. It
 * checks the stored names with names() and that removing a category clears it from a criterion.
 * The comparison test answers pairs through choose(), which waits out the screen's delay. It then
 * checks progress, the skipped pair and the weights saved at the end.
 */
package com.talvenor.torvano.ui;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.project;
import static com.talvenor.torvano.ui.MainActivityTest.text;
import static com.talvenor.torvano.ui.ProjectActivityTest.name;
import static com.talvenor.torvano.ui.Ui.click;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.row;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.RadioButton;

import com.talvenor.torvano.R;

import java.time.Duration;

import model.Criterion;
import model.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CategoriesAndCompareTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	/**
	 * Joins the project's category names of one type with commas, in the order the query returns
	 * them.
	 */
	public static String names(Project project, int type) {
		Cursor cursor = Program.database.queryCategories(project.id, type);
		StringBuilder names = new StringBuilder();
		while (cursor.moveToNext()) {
			names.append(names.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		}
		cursor.close();
		return names.toString();
	}

	@Test
	public void categoriesAreAddedRenamedAndRemoved() {
		Project project = project("Trip");
		// Type 0 is shown as categories and type 1 as groups. Both use the same activity and the
		// same checks.
		for (int type = 0; type <= 1; type++) {
			Intent intent = new Intent().putExtra("projectId", project.id).putExtra("type", type);
			CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
			assertEquals(type == 0 ? "Categories" : "Groups", activity.getTitle().toString());
			// The empty name comes first and is refused with a toast, so only the three real names
			// are stored.
			for (String name : new String[] { "", "Comfort", "Costs", "Looks" }) {
				activity.findViewById(R.id.fabAdd).performClick();
				name(name);
			}
			assertEquals(type == 0 ? "Enter a name for the category." : "Enter a name for the group.", toast());
			// Names come back alphabetically, which is why renaming Comfort to Space moves it to
			// the end.
			assertEquals("Comfort,Costs,Looks", names(project, type));
			assertEquals(3, activity.listView.getCount());

			shadowOf(activity.listView).performItemClick(0);
			assertEquals("Comfort", text(dialog().findViewById(R.id.edName)));
			name("Space");
			assertEquals("Costs,Looks,Space", names(project, type));

			// a long press starts the selection, whose bar has the remove item; its items lose it
			Criterion price = criterion(project, "Price" + type, 1, 3, false);
			price.catId = (int) activity.listView.getItemIdAtPosition(0);
			Program.database.updateCriterion(price);
			activity.listView.setItemChecked(0, true);
			activity.listView.setItemChecked(2, true);
			// Checking rows starts the list's selection mode; the action mode is held in a private
			// ListView field, so it is read by reflection. Its title is the count of checked rows.
			ActionMode selection = ReflectionHelpers.getField(activity.listView, "mChoiceActionMode");
			assertEquals("2", selection.getTitle().toString());
			activity.onActionItemClicked(selection, selection.getMenu().findItem(R.id.menRemove));
			click(AlertDialog.BUTTON_POSITIVE);
			assertEquals("Looks", names(project, type));
			// After the removal the criterion has catId 0, meaning no category.
			assertEquals(0, Program.database.getCriterion(price.id).catId);
			assertEquals(1, activity.listView.getCount());

			// Home starts MainActivity instead of just closing.
			shadowOf(activity).clickMenuItem(android.R.id.home);
			assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// With addFromItem the name dialog opens at once. The result carries the id of the new
		// category back to the caller.
		Intent fromEditor = new Intent().putExtra("projectId", project.id).putExtra("addFromItem", true);
		CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, fromEditor).setup().get();
		name("Safety");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Program.database.getCategory(shadowOf(activity).getResultIntent().getIntExtra("categoryId", 0)).name, "Safety");
	}

	public static void choose(CritCompareActivity activity, RadioButton button) {
		button.performClick();
		// The screen shows the next pair only after a delay, so the main looper is advanced 600 ms
		// before the buttons are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void comparingCriteriaSetsTheirWeights() {
		Project project = project("Trip");
		String[] names = { "A", "B", "C" };
		for (String name : names) {
			criterion(project, name, 1, 3, false);
		}
		Intent intent = new Intent().putExtra("projectId", project.id);
		CritCompareActivity activity = Robolectric.buildActivity(CritCompareActivity.class, intent).setup().get();
		// With three criteria there are three pairs: A-B, A-C and B-C.
		assertEquals("A", text(activity.criterion1Button));
		assertEquals("B", text(activity.criterion2Button));
		assertEquals(0, activity.progressView.getProgress());
		choose(activity, activity.criterion1Button);
		assertEquals("B", text(activity.criterion1Button));
		assertEquals("C", text(activity.criterion2Button));
		// One of three pairs answered gives 33 percent.
		assertEquals(33, activity.progressView.getProgress());

		// start over
		activity.findViewById(R.id.btnStart).performClick();
		// Confirming start over drops the answers, so the first pair and 0 percent return.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("A", text(activity.criterion1Button));
		assertEquals(0, activity.progressView.getProgress());

		// A over B and B as C: A over C follows and is not asked
		choose(activity, activity.criterion1Button);
		choose(activity, activity.sameButton);
		// After two answers the third pair follows from them, so progress reaches 100 and the
		// finished dialog opens.
		assertEquals(100, activity.progressView.getProgress());
		assertEquals("Comparison finished", shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		// Confirming the finished dialog saves these weights: A, which ranks above both others,
		// gets 5, and B and C, judged the same, get 2 each.
		int[] weights = { 5, 2, 2 };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], weights[i], Program.database.getCriterionByName(project.id, names[i]).weight);
		}
		// Saving also finishes the screen with RESULT_OK.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
