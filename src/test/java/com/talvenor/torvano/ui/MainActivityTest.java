/*
 * Checks the main screen's tabbed pages of criteria and opinions, switching and renaming projects
 * through ProjectActivity, and that the settings screen writes its report keys into
 * Program.preferences. open chooses a project by writing currentProjectId to the preferences and
 * then builds MainActivity. page, text and names are helpers reused by other UI tests; names reads
 * each row's tvName in display order.
 */
package com.talvenor.torvano.ui;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.project;
import static com.talvenor.torvano.ui.ProjectActivityTest.name;
import static com.talvenor.torvano.ui.StartTest.answer;
import static com.talvenor.torvano.ui.StartTest.handBack;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.menuRow;
import static com.talvenor.torvano.ui.Ui.popup;
import static com.talvenor.torvano.ui.Ui.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenor.torvano.R;

import app.ratings.ItemsFragment;
import model.Criterion;
import model.Opinion;
import model.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	public static MainActivity open(Project project) {
		// The preference is written before the activity is built, so it opens on that project.
		Program.preferences.edit().putInt("currentProjectId", project.id).apply();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static ItemsFragment page(MainActivity main, int index) {
		return Ui.tab(main, index);
	}

	public static String text(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void projectsFromTheMenuSwitchesTheProject() {
		Project alpha = project("Alpha");
		Project beta = project("Beta");
		criterion(beta, "Speed", 1, 3, false);
		MainActivity main = open(alpha);
		// Alpha has no criteria, so its criteria page, tab 1, is empty; Beta's Speed must appear
		// only after switching.
		assertEquals(0, page(main, 1).listView.getCount());

		// the open project renamed in the list, then back
		shadowOf(main).clickMenuItem(R.id.menProjects);
		ProjectActivity projects = answer(main, ProjectActivity.class);
		// The row's popup renames Alpha, the open project, to Gamma, and after going back the main
		// title follows.
		row(projects.listView, 0).findViewById(R.id.imgMenu).performClick();
		popup(R.id.menRename);
		name("Gamma");
		projects.onBackPressed();
		handBack(main, projects);
		assertEquals("Gamma", main.getTitle().toString());

		shadowOf(main).clickMenuItem(R.id.menProjects);
		projects = answer(main, ProjectActivity.class);
		// With Alpha renamed to Gamma, row 0 now holds Beta, so the tap makes Beta current.
		shadowOf(projects.listView).performItemClick(0);
		handBack(main, projects);

		assertEquals("Beta", main.getTitle().toString());
		assertEquals(beta.id, MainActivity.currentProjectId);
		ItemsFragment criteria = page(main, 1);
		assertEquals("Speed", text(row(criteria.listView, 0).findViewById(R.id.tvName)));
		assertEquals("1 of 1 criteria enabled", text(criteria.countText));

		// one rated criterion is not enough to compare
		shadowOf(main).clearNextStartedActivities();
		criteria.getView().findViewById(R.id.btnMenu).performClick();
		menuRow(R.id.menCompare);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Comparing needs at least two rated criteria.", Ui.toast());
	}

	public static String[] names(ListView list) {
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = text(row(list, i).findViewById(R.id.tvName));
		}
		return names;
	}

	@Test
	public void criteriaAndOpinionsPagesListCountEnableAddAndOpen() {
		Project project = project("Trip");
		Criterion price = criterion(project, "Price", 1, 3, false);
		criterion(project, "Size", 1, 3, false);
		// Criteria start disabled and opinions enabled, so the pages count 0 of 2 and 2 of 2
		// before any box is touched.
		Program.database.setCriteriaEnabled(project.id, false);
		Opinion mine = opinion(project, "Mine", 3, false);
		Opinion yours = opinion(project, "Yours", 2, false);
		MainActivity main = open(project);
		String[] kinds = { "criteria", "opinions" };
		Class<?>[] editors = { EditCriterionActivity.class, EditOpinionActivity.class };
		String[] extras = { "criterionId", "opinionId" };
		// Pass 0 uses the criteria page, tab 1, and pass 1 the opinions page, tab 2, each with its
		// editor class and id extra.
		for (int i = 0; i < 2; i++) {
			ItemsFragment page = page(main, i + 1);
			String counted = i == 0 ? "0 of 2 " : "2 of 2 ";
			assertEquals(counted + kinds[i] + " enabled", text(page.countText));

			CheckBox first = row(page.listView, 0).findViewById(R.id.ckEnabled);
			// Checking the first row, then Disable all and Enable all from the page menu, moves
			// the count to 1, 0 and 2 of 2.
			first.performClick();
			assertEquals("1 of 2 " + kinds[i] + " enabled", text(page.countText));
			page.getView().findViewById(R.id.btnMenu).performClick();
			menuRow(R.id.menDisableAll);
			assertEquals("0 of 2 " + kinds[i] + " enabled", text(page.countText));
			assertFalse(((CheckBox) row(page.listView, 1).findViewById(R.id.ckEnabled)).isChecked());
			page.getView().findViewById(R.id.btnMenu).performClick();
			menuRow(R.id.menEnableAll);
			assertEquals("2 of 2 " + kinds[i] + " enabled", text(page.countText));

			page.getView().findViewById(R.id.fabAdd).performClick();
			Intent add = shadowOf(main).getNextStartedActivity();
			if (i == 0) {
				assertEquals(editors[i].getName(), add.getComponent().getClassName());
				assertEquals(project.id, add.getIntExtra("projectId", 0));
				assertFalse(add.hasExtra("criterionId"));
				criterion(project, "Delivery", 1, 3, false);
				// Delivery is inserted directly, and the OK result from the add editor refreshes
				// the list to Delivery, Price, Size.
				shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
				assertArrayEquals(new String[] { "Delivery", "Price", "Size" }, names(page.listView));

				page.getView().findViewById(R.id.btnMenu).performClick();
				menuRow(R.id.menCompare);
				assertEquals(CritCompareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			} else {
				// two opinions are the most while locked
				assertNull(add);
				assertTrue(dialog().isShowing());
			}

			// a tap opens the row's item, whose editor renames the criterion or removes the opinion
			shadowOf(page.listView).performItemClick(i == 0 ? 1 : 0);
			Intent edit = shadowOf(main).getNextStartedActivity();
			assertEquals(editors[i].getName(), edit.getComponent().getClassName());
			assertEquals(i == 0 ? price.id : mine.id, edit.getIntExtra(extras[i], 0));
			if (i == 0) {
				// Renaming Price to Weight moves it from row 1 to row 2, which the later tap
				// confirms by its id; deleting Mine leaves Yours alone at row 0.
				price.name = "Weight";
				Program.database.updateCriterion(price);
			} else {
				Program.database.db.delete("Opinion", "_id = " + mine.id, null);
			}
			shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
			assertArrayEquals(i == 0 ? new String[] { "Delivery", "Size", "Weight" } : new String[] { "Yours" }, names(page.listView));
			assertEquals(i == 0 ? "3 of 3 criteria enabled" : "1 of 1 opinions enabled", text(page.countText));
			shadowOf(page.listView).performItemClick(i == 0 ? 2 : 0);
			assertEquals(i == 0 ? price.id : yours.id, shadowOf(main).getNextStartedActivity().getIntExtra(extras[i], 0));
		}
	}

	@Test
	public void settingsStoreTheReportKeys() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each box is flipped from its current state; the reads below pass defaults opposite to
		// the expected values, so a key that was never written fails.
		for (String key : new String[] { "showRatings", "showFacts", "showHighlights", "rankByValue" }) {
			CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
			preference.setChecked(!preference.isChecked());
		}
		((ListPreference) settings.findPreference("reportLayout")).setValue("1");
		((EditTextPreference) settings.findPreference("maxResults")).setText("3");

		assertFalse(Program.preferences.getBoolean("showRatings", true));
		assertFalse(Program.preferences.getBoolean("showFacts", true));
		assertFalse(Program.preferences.getBoolean("showHighlights", true));
		assertTrue(Program.preferences.getBoolean("rankByValue", false));
		assertEquals("1", Program.preferences.getString("reportLayout", "2"));
		assertEquals("3", Program.preferences.getString("maxResults", "0"));
	}
}
