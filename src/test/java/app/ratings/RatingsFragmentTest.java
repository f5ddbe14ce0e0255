/*
 * Tests the ratings tab of the main screen against a small trip project built by setUp, which
 * stores the project, its single opinion, the Car option and the criteria in shared fields. The
 * tests drive the fragment through its spinners, list rows, rating dialog and overflow menu, then
 * read the stored values back through rating(). Tests that use these fields must call setUp first.
 * The @After hook lets any open screens finish before the next test starts.
 */
package app.ratings;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static com.talvenor.torvano.ui.MainActivityTest.open;
import static com.talvenor.torvano.ui.MainActivityTest.text;
import static com.talvenor.torvano.ui.Ui.click;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.idle;
import static com.talvenor.torvano.ui.Ui.menuRow;
import static com.talvenor.torvano.ui.Ui.row;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.hsalf.smilerating.SmileRating;
import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.EditOptionActivity;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;
import com.talvenor.torvano.ui.Ui;

import model.Criterion;
import model.Opinion;
import model.Option;
import model.Project;
import transfer.ProjectTransfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingsFragmentTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	/**
	 * Filled by setUp and read by the helpers and assertions that follow. The index into criteria
	 * matches the order of names in setUp.
	 */
	public Project project;
	public Opinion mine;
	public Option car;
	public Criterion[] criteria;

	/** A project whose option Car and disabled option Bus are rated on one criterion of each type. */
	public MainActivity setUp() {
		project = project("Trip");
		// Only one opinion exists at first, so the opinion spinner is expected to stay hidden
		// until a second one is added.
		mine = opinion(project, "Mine", 3, false);
		car = option(project, "Car", false);
		Option bus = option(project, "Bus", false);
		// The flag is changed after the insert, so the updateOption call is what writes the
		// disabled state to the table.
		bus.enabled = false;
		Program.database.updateOption(bus);
		// Names are alphabetical and the list rows follow that order, so row i shows criteria[i].
		// "Zauto" sorts last, which keeps the auto-rated criterion at the end of the list.
		String[] names = { "Comfort", "Parking", "Quiet", "Share", "Style", "Zauto" };
		// Parallel to names: Zauto repeats type 1 and differs only by autoRate.
		int[] types = { 1, 2, 3, 4, 5, 1 };
		criteria = new Criterion[names.length];
		for (int i = 0; i < names.length; i++) {
			criteria[i] = criterion(project, names[i], types[i], 3, false);
		}
		criteria[5].autoRate = true;
		Program.database.updateCriterion(criteria[5]);
		// Builds the Rating rows for every option, criterion and opinion combination, so getRating
		// in rating() has a row to read before anything is rated.
		ProjectTransfer.syncRatings(project.id);
		return open(project);
	}

	public static RatingsFragment show(MainActivity main) {
		// Switches the main screen to the tab at index 3 and returns its fragment.
		return Ui.tab(main, 3);
	}

	public float rating(Option option, int criterion) {
		// Reads the stored value for one option and criteria[criterion], always under the opinion
		// mine.
		return Program.database.getRating(option.id, criteria[criterion].id, mine.id).value;
	}

	public static void menu(RatingsFragment page, int item) {
		// Opens the fragment's own menu button, then picks the row with that menu item id.
		page.getView().findViewById(R.id.btnMenu).performClick();
		menuRow(item);
	}

	@Test
	public void viewsPerOptionOrCriterionWithTheirSelectors() {
		MainActivity main = setUp();
		RatingsFragment page = show(main);
		assertEquals("Option", text(page.selectorLabel));
		// The two entries are Bus and Car, in name order, so index 1 selects Car.
		assertEquals(2, page.selectorSpinner.getCount());
		assertEquals(View.GONE, page.opinionSpinner.getVisibility());
		page.selectorSpinner.setSelection(1);
		idle();
		assertEquals(6, page.listView.getCount());
		assertEquals("Comfort", text(row(page.listView, 0).findViewById(R.id.tvItem)));

		// Enabled-only hides the disabled Bus, leaving one option.
		menu(page, R.id.menEnabledOnly);
		assertEquals(1, page.selectorSpinner.getCount());
		menu(page, R.id.menPerCriterion);
		assertEquals("Criterion", text(page.selectorLabel));
		assertEquals(6, page.selectorSpinner.getCount());
		// Per criterion the rows are options, and only Car remains while enabled-only is on.
		assertEquals(1, page.listView.getCount());
		assertEquals("Car", text(row(page.listView, 0).findViewById(R.id.tvItem)));

		opinion(project, "Yours", 2, false);
		// Reopening the project with a second opinion checks that the per-criterion view and the
		// enabled-only filter were kept, and that the opinion spinner now appears.
		page = show(open(project));
		assertEquals(1, page.ratingView);
		assertTrue(page.enabledOnly);
		assertEquals(View.VISIBLE, page.opinionSpinner.getVisibility());
		assertEquals(2, page.opinionSpinner.getCount());
	}

	@Test
	public void ratesByTheCriterionsType() {
		RatingsFragment page = show(setUp());
		page.selectorSpinner.setSelection(1);
		idle();

		shadowOf(page.listView).performItemClick(0);
		RatingBar stars = page.ratingDialog.findViewById(R.id.rtRating);
		assertEquals(View.VISIBLE, stars.getVisibility());
		// Invokes the listener directly, as a user change would, with fromUser true; the value is
		// saved and the row's stars update.
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 3.5f, true);
		assertEquals(3.5f, rating(car, 0), 0f);
		assertEquals(3.5f, ((RatingBar) row(page.listView, 0).findViewById(R.id.rtRating)).getRating(), 0f);

		((CheckBox) row(page.listView, 1).findViewById(R.id.ckYesNo)).performClick();
		// Ticking the yes/no box of row 1 stores 5.
		assertEquals(5f, rating(car, 1), 0f);

		// Row 2 (type 3) uses a 0 to 10 bar whose value is stored halved: progress 7 saves 3.5 and
		// shows "7". Row 3 (type 4) uses a 0 to 100 bar stored as is: 80 saves 80 and shows "80%".
		for (int i = 2; i <= 3; i++) {
			shadowOf(page.listView).performItemClick(i);
			SeekBar bar = page.ratingDialog.findViewById(R.id.skRating);
			assertEquals(i == 2 ? 10 : 100, bar.getMax());
			bar.setProgress(i == 2 ? 7 : 80);
			// setProgress is not a drag, so the stop-tracking callback is called by hand to reach
			// the saving code.
			page.onStopTrackingTouch(bar);
		}
		assertEquals(3.5f, rating(car, 2), 0f);
		assertEquals("7", text(row(page.listView, 2).findViewById(R.id.tvRating)));
		assertEquals(80f, rating(car, 3), 0f);
		assertEquals("80%", text(row(page.listView, 3).findViewById(R.id.tvRating)));

		shadowOf(page.listView).performItemClick(4);
		SmileRating faces = page.ratingDialog.findViewById(R.id.smile_rating);
		// Clicking the face at index 3 stores 4, and the row's smile rating reports selected smile
		// 3.
		faces.getChildAt(3).performClick();
		assertEquals(4f, rating(car, 4), 0f);
		assertEquals(3, ((SmileRating) row(page.listView, 4).findViewById(R.id.smile_rating)).getSelectedSmile());

		shadowOf(page.listView).performItemClick(0);
		// Delete puts the value back to 0 rather than removing the row, since getRating still
		// returns a value.
		page.ratingDialog.findViewById(R.id.btnDelete).performClick();
		assertEquals(0f, rating(car, 0), 0f);

		// a label rating picks its label
		Criterion level = criterion(project, "Level", 6, 3, false);
		// Labels are separated by semicolons, and the stored value is the label index: picking
		// High at index 2 stores 2.
		level.labels = "Low;Mid;High";
		Program.database.updateCriterion(level);
		ProjectTransfer.syncRatings(project.id);
		// Reloads the list so the new criterion appears. Level sorts between Comfort and Parking,
		// so it is row 1 and Zauto moves to row 6.
		page.refreshData(true);
		shadowOf(page.listView).performItemClick(1);
		assertTrue(page.ratingDialog.isShowing());
		Spinner labels = page.ratingDialog.findViewById(R.id.spRating);
		assertEquals("Low", labels.getSelectedItem());
		labels.setSelection(2);
		idle();
		assertEquals(2f, Program.database.getRating(car.id, level.id, mine.id).value, 0f);
		assertEquals("High", text(row(page.listView, 1).findViewById(R.id.tvRating)));
		page.ratingDialog.dismiss();

		View auto = row(page.listView, 6);
		// The auto-rated row gets a fixed background color, and tapping it shows a toast instead
		// of a rating dialog.
		assertEquals(0xFFE0E0E0, ((ColorDrawable) auto.getBackground()).getColor());
		shadowOf(page.listView).performItemClick(6);
		assertEquals("This criterion is rated from its facts.", toast());
	}

	@Test
	public void aLabelOpensTheOptionAndResetClearsRatings() {
		MainActivity main = setUp();
		RatingsFragment page = show(main);
		page.selectorSpinner.setSelection(1);
		idle();
		// the main screen requeries these when it comes back from the editor
		for (Cursor managed : shadowOf(main).getManagedCursors()) {
			assertFalse(managed.isClosed());
		}
		// Tapping the name of row 2 (Quiet) opens the option editor with both Car's id and that
		// criterion's id.
		row(page.listView, 2).findViewById(R.id.tvItem).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditOptionActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(car.id, edit.getIntExtra("optionId", 0));
		assertEquals(criteria[2].id, edit.getIntExtra("criterionId", 0));

		// Gives every rating a nonzero value so each reset shows which rows it cleared.
		Program.database.db.execSQL("UPDATE Rating SET value = 3");
		menu(page, R.id.menReset);
		assertEquals("Reset all ratings or only those for this option?", text(dialog().findViewById(android.R.id.message)));
		// The positive button clears only the selected option, Car, so Bus keeps 3. The neutral
		// button then clears everything.
		click(AlertDialog.BUTTON_POSITIVE);
		Option bus = Program.database.getOptionByName(project.id, "Bus");
		assertEquals(0f, rating(car, 0), 0f);
		assertEquals(3f, rating(bus, 0), 0f);
		menu(page, R.id.menReset);
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0f, rating(bus, 0), 0f);
	}
}
