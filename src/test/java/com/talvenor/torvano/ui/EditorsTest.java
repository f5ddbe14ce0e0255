/*
 * Tests the criterion and opinion editors: validation toasts, how weight bars map to labels and
 * stored weights, the formula and extract features that need the unlocked app, category creation,
 * type changes that reset ratings, and clone and remove within the locked app's limits. The
 * helpers edit, save and type are shared with other UI tests: edit builds and starts an editor
 * from extras, save presses Save and waits for the editor to finish with RESULT_OK, and type
 * inserts text at the cursor. lock resets Program.unlocked after every test because newCriterion
 * sets it.
 */
package com.talvenor.torvano.ui;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.fact;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static app.torvano.db.DecisionDatabaseTest.rating;
import static com.talvenor.torvano.ui.MainActivityTest.text;
import static com.talvenor.torvano.ui.ProjectActivityTest.name;
import static com.talvenor.torvano.ui.StartTest.answer;
import static com.talvenor.torvano.ui.StartTest.handBack;
import static com.talvenor.torvano.ui.Ui.await;
import static com.talvenor.torvano.ui.Ui.click;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.idle;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvenor.torvano.R;

import common.CategoryItem;
import model.Criterion;
import model.Opinion;
import model.Option;
import model.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	/** Locks the app again, and lets the screens finish and close. */
	@After
	public void lock() {
		Program.unlocked = false;
		Ui.settle();
	}

	/**
	 * projectId is always put; a null extra leaves the item id out, which opens the editor on a
	 * new item.
	 */
	public static <T extends Activity> T edit(Class<T> type, Project project, String extra, int id) {
		Intent intent = new Intent().putExtra("projectId", project.id);
		if (extra != null) {
			intent.putExtra(extra, id);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Callers fill every required field first: a refused save leaves the editor open, and the wait
	 * for finishing is then not met.
	 */
	public static void save(Activity editor) throws InterruptedException {
		shadowOf(editor).clickMenuItem(R.id.menSave);
		await(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	/** Types the text at the end of the field, as a keyboard would. */
	public static void type(EditText edit, String text) {
		// Moving the cursor first makes the text land at the end wherever the cursor was;
		// newCriterion relies on typing "[" this way to open the name popup.
		edit.setSelection(edit.length());
		edit.getText().insert(edit.getSelectionStart(), text);
	}

	@Test
	public void newCriterion() throws Exception {
		Project project = project("Trip");
		Criterion price = criterion(project, "Price", 1, 3, false);
		// Price starts with vmCost set; the new criterion is saved with isCost checked, and Price
		// is then expected to lose the flag.
		price.vmCost = true;
		Program.database.updateCriterion(price);
		Option car = option(project, "Car", false);
		fact(car, price, "21");
		Opinion mine = opinion(project, "Mine", 3, false);
		EditCriterionActivity editor = edit(EditCriterionActivity.class, project, null, 0);
		shadowOf(editor).clickMenuItem(R.id.menSave);
		assertEquals("Enter a name for the criterion.", toast());
		assertFalse(editor.isFinishing());

		// the weight's label follows the bar; type 0 has no weight
		editor.weightBar.setProgress(5);
		// Progress 5 reads Very high; type 0 forces progress 0, disables the bar and shows None,
		// and idle lets the spinner's selection take effect first.
		assertEquals("Very high", text(editor.weightValue));
		editor.typeSpinner.setSelection(0);
		idle();
		assertEquals(0, editor.weightBar.getProgress());
		assertFalse(editor.weightBar.isEnabled());
		assertEquals("None", text(editor.weightValue));
		editor.typeSpinner.setSelection(1);
		idle();
		editor.weightBar.setProgress(4);

		// a condition needs a value
		editor.nameEdit.setText("Twice");
		// Condition position 3 needs a value, so the save is refused; position 0 needs none.
		editor.conditionSpinner.setSelection(3);
		idle();
		shadowOf(editor).clickMenuItem(R.id.menSave);
		assertEquals("Enter a value for the condition.", toast());
		editor.conditionSpinner.setSelection(0);
		idle();

		// extract and formula need the full version
		for (CheckBox box : new CheckBox[] { editor.extractCheck, editor.formulaCheck }) {
			// While locked, each box stays unchecked and shows a dialog, which is closed with its
			// positive button.
			box.performClick();
			assertFalse(box.isChecked());
			assertTrue(dialog().isShowing());
			click(AlertDialog.BUTTON_POSITIVE);
		}
		Program.unlocked = true;
		editor.formulaCheck.performClick();
		// Price is the only other criterion, so the popup holds one name, and choosing it
		// completes the text to [Price].
		type(editor.formulaEdit, "[");
		PopupMenu names = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(1, names.getMenu().size());
		shadowOf(names).getOnMenuItemClickListener().onMenuItemClick(names.getMenu().getItem(0));
		editor.formulaEdit.getText().append(" * 2");
		assertEquals("[Price] * 2", text(editor.formulaEdit));
		editor.autoRateCheck.setChecked(true);
		editor.isCostCheck.setChecked(true);
		save(editor);

		Criterion twice = Program.database.getCriterionByName(project.id, "Twice");
		assertEquals(4, twice.weight);
		assertTrue(twice.autoRate);
		// The formula doubles Car's Price of 21 to 42, weight 4 comes straight from progress 4,
		// and autoRate rates the fact 5 for Mine.
		assertEquals(42f, util.FileShare.parseNumber(Program.database.getFact(car.id, twice.id).value), 0f);
		assertEquals(5f, Program.database.getRating(car.id, twice.id, mine.id).value, 0f);
		assertTrue(twice.vmCost);
		assertFalse(Program.database.getCriterion(price.id).vmCost);
	}

	@Test
	public void editedCriterion() throws Exception {
		Project project = project("Trip");
		Criterion price = criterion(project, "Price", 1, 3, false);
		Opinion mine = opinion(project, "Mine", 3, false);
		Option car = option(project, "Car", false);
		fact(car, price, "100");
		rating(car, price, mine, 4);
		EditCriterionActivity editor = edit(EditCriterionActivity.class, project, "criterionId", price.id);
		assertEquals("Price", text(editor.nameEdit));
		assertEquals("Medium", text(editor.weightValue));

		// a new category made from here comes back selected
		editor.findViewById(R.id.btnNewCat).performClick();
		// The category made in the answered CategoryActivity comes back selected, with the id held
		// in categories.editingId.
		CategoryActivity categories = answer(editor, CategoryActivity.class);
		name("Costs");
		handBack(editor, categories);
		assertEquals("Costs", ((CategoryItem) editor.categorySpinner.getSelectedItem()).name);

		// changing the type warns, and saving resets the ratings
		editor.typeSpinner.setSelection(3);
		// Confirming the Warning dialog lets the save store type 3 and reset Mine's rating of 4 to
		// 0.
		idle();
		assertEquals("Warning", shadowOf(dialog()).getTitle().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		save(editor);
		Criterion saved = Program.database.getCriterion(price.id);
		assertEquals(3, saved.type);
		assertEquals(categories.editingId, saved.catId);
		assertEquals(0f, Program.database.getRating(car.id, price.id, mine.id).value, 0f);

		// clone
		editor = edit(EditCriterionActivity.class, project, "criterionId", price.id);
		shadowOf(editor).clickMenuItem(R.id.menClone);
		Criterion copy = Program.database.getCriterionByName(project.id, "Copy of Price");
		Intent opened = shadowOf(editor).getNextStartedActivity();
		assertEquals(copy.id, opened.getIntExtra("criterionId", 0));
		assertTrue(editor.isFinishing());
		// Price, Copy of Price and C2 to C9 make ten criteria, so the next clone shows the full
		// version message and the count stays 10.
		for (int i = 2; i < 10; i++) {
			criterion(project, "C" + i, 1, 3, false);
		}
		editor = edit(EditCriterionActivity.class, project, "criterionId", price.id);
		shadowOf(editor).clickMenuItem(R.id.menClone);
		assertEquals("This needs the full version of the app.", text(dialog().findViewById(android.R.id.message)));
		assertEquals(10, Program.database.countCriteria(project.id, false));

		// remove after confirming, with its facts and ratings
		shadowOf(editor).clickMenuItem(R.id.menRemove);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertNull(Program.database.getCriterion(price.id));
		assertNull(Program.database.getFact(car.id, price.id));
		assertNull(Program.database.getRating(car.id, price.id, mine.id));
	}

	@Test
	public void opinionNewAndEdited() throws Exception {
		Project project = project("Trip");
		Criterion price = criterion(project, "Price", 1, 3, false);
		price.autoRate = true;
		Program.database.updateCriterion(price);
		Option car = option(project, "Car", false);
		fact(car, price, "100");
		EditOpinionActivity editor = edit(EditOpinionActivity.class, project, null, 0);
		shadowOf(editor).clickMenuItem(R.id.menSave);
		assertEquals("Enter a name for the opinion.", toast());
		assertFalse(editor.isFinishing());
		// Opinion weight progress runs 0 to 2 with these labels, and the stored weight is progress
		// plus one: the default progress 2 is weight 3, and progress 0 saves weight 1.
		String[] labels = { "Low", "Medium", "High" };
		for (int i = 0; i < 3; i++) {
			editor.weightBar.setProgress(i);
			assertEquals(labels[i], text(editor.weightValue));
		}
		editor.nameEdit.setText("Mine");
		save(editor);
		Opinion mine = Program.database.getOpinion(1);
		assertEquals("Mine", mine.name);
		assertEquals(3, mine.weight);
		// rated from the facts at once, in one row
		assertEquals(5f, Program.database.getRating(car.id, price.id, mine.id).value, 0f);
		assertEquals(1, DatabaseUtils.queryNumEntries(Program.database.db, "Rating", "opinion_id = " + mine.id));

		editor = edit(EditOpinionActivity.class, project, "opinionId", mine.id);
		assertEquals(2, editor.weightBar.getProgress());
		editor.weightBar.setProgress(0);
		save(editor);
		assertEquals(1, Program.database.getOpinion(mine.id).weight);

		editor = edit(EditOpinionActivity.class, project, "opinionId", mine.id);
		assertEquals("Low", text(editor.weightValue));
		// The first clone makes two opinions; a second one is refused with a dialog, because two
		// is the most while locked.
		shadowOf(editor).clickMenuItem(R.id.menClone);
		assertEquals(2, Program.database.countOpinions(project.id, false));
		editor = edit(EditOpinionActivity.class, project, "opinionId", mine.id);
		shadowOf(editor).clickMenuItem(R.id.menClone);
		assertEquals(2, Program.database.countOpinions(project.id, false));
		assertTrue(dialog().isShowing());

		shadowOf(editor).clickMenuItem(R.id.menRemove);
		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(Program.database.getOpinion(mine.id));
		assertNull(Program.database.getRating(car.id, price.id, mine.id));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}
}
