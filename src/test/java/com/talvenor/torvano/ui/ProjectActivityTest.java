/*
 * Robolectric tests of ProjectActivity, the project list, which the app opens for a result and
 * which hands back the chosen or new project's id as the "projectId" extra. Each test fills
 * Program.database through the DecisionDatabaseTest helpers. It then drives the screen with the Ui
 * helpers (dialogs, popup menus, list rows, await for background work) and checks the database,
 * the list, the toasts and the activity's result. open, name and newProject are shared helpers:
 * StartTest reuses name for the same dialog. The feature tests rely on Program.unlocked, which
 * lock() turns off again after every test.
 */
package com.talvenor.torvano.ui;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static app.torvano.db.DecisionDatabaseTest.rating;
import static com.talvenor.torvano.ui.Ui.await;
import static com.talvenor.torvano.ui.Ui.click;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.idle;
import static com.talvenor.torvano.ui.Ui.popup;
import static com.talvenor.torvano.ui.Ui.row;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvenor.torvano.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.FileInputStream;
import java.io.FileWriter;

import app.torvano.db.DecisionDatabase;
import model.Criterion;
import model.Opinion;
import model.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

	/** Locks the app again, and lets the screens finish and close. */
	@After
	public void lock() {
		// Program.unlocked is a static field, so resetting it here keeps one test's full version
		// from carrying over into the tests that run after it.
		Program.unlocked = false;
		Ui.settle();
	}

	/**
	 * setup() takes the activity through create, start, resume and becoming visible, so its list
	 * and any dialog it opens on its own exist when this returns.
	 */
	public static ProjectActivity open() {
		return Robolectric.buildActivity(ProjectActivity.class).setup().get();
	}

	/**
	 * Types into the latest dialog's R.id.edName field and presses OK; the new-project, rename and
	 * clone dialogs all have that field, and any dialog without it fails with a
	 * NullPointerException.
	 */
	public static void name(String name) {
		((EditText) dialog().findViewById(R.id.edName)).setText(name);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	public static int newProject(ProjectActivity activity, String name, String template) {
		// Picks the template by comparing each spinner item with the name using equals, so the
		// items must be the template names themselves; with no match the spinner keeps its current
		// choice, and as the loop doesn't stop, the last match wins.
		Spinner templates = (Spinner) dialog().findViewById(R.id.spTemplate);
		for (int i = 0; i < templates.getCount(); i++) {
			if (templates.getItemAtPosition(i).equals(template)) {
				templates.setSelection(i);
			}
		}
		name(name);
		// A new project is handed back as the activity's result, and is not opened here.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// getIntExtra gives the default 0 when the extra is missing, so a failed creation shows up
		// as id 0.
		return shadowOf(activity).getResultIntent().getIntExtra("projectId", 0);
	}

	@Test
	public void firstStartAsksForTheFirstProject() {
		// With no projects in the database, the screen opens the name dialog by itself.
		ProjectActivity activity = open();
		AlertDialog first = dialog();
		assertTrue(first.isShowing());
		// An empty name is refused with a toast, and a new dialog takes the place of the first
		// one, as the assertNotSame shows.
		name("");
		assertEquals("Enter a name for the project.", toast());
		assertNotSame(first, dialog());
		assertTrue(dialog().isShowing());

		int id = newProject(activity, "House", "None");

		assertEquals("House", Program.database.getProject(id).name);
		// A project made from the "None" template still gets exactly one opinion, "My opinion",
		// with weight 3.
		Cursor opinions = Program.database.queryOpinions(id, false, false);
		assertEquals(1, opinions.getCount());
		opinions.moveToFirst();
		Opinion opinion = DecisionDatabase.opinionFromCursor(opinions);
		opinions.close();
		assertEquals("My opinion", opinion.name);
		assertEquals(3, opinion.weight);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTemplateGivesTheNewProjectItsCriteria() throws Exception {
		// A file put into the app's external "templates" folder is offered in the spinner under
		// its base name, so Big.xml shows up as "Big".
		File templates = RuntimeEnvironment.getApplication().getExternalFilesDir("templates");
		FileWriter big = new FileWriter(new File(templates, "Big.xml"));
		big.write("<project name=\"Big\">");
		// Writes 12 criteria, C1 to C12, so that the template is over the limit checked below.
		for (int i = 1; i <= 12; i++) {
			big.write("<criterion id=\"" + i + "\" name=\"C" + i + "\" weight=\"3\" type=\"1\"/>");
		}
		big.write("</project>");
		big.close();

		// "Car" has no file written here, yet it yields 6 criteria, Price among them, so it comes
		// with the app.
		int car = newProject(open(), "My car", "Car");
		assertEquals(6, Program.database.countCriteria(car, false));
		assertEquals("Price", Program.database.getCriterionByName(car, "Price").name);
		// Projects exist now, so no dialog opens by itself, and the add button has to open it.
		ProjectActivity activity = open();
		activity.findViewById(R.id.fabAdd).performClick();
		int id = newProject(activity, "Many", "Big");
		// 12 criteria in the template, 10 kept, and a toast says so.
		assertEquals(10, Program.database.countCriteria(id, false));
		assertEquals("Only the first 10 criteria of the template were kept.", toast());
	}

	@Test
	public void theListShowsProjectsAndReturnsTheTappedOne() {
		Project alpha = project("Alpha");
		// Alpha gets an option and Beta none, which is what sets their icons apart below.
		option(alpha, "Hut", false);
		Project beta = project("Beta");
		ProjectActivity activity = open();
		// A non-empty list opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ListView list = activity.listView;
		// The filled folder is expected for Alpha, which has an option, and the outline for Beta,
		// which is empty.
		int[] icons = { R.drawable.ic_folder_black_36dp, R.drawable.ic_folder_outline_black_36dp };
		String[] names = { "Alpha", "Beta" };
		for (int i = 0; i < 2; i++) {
			// row() lays the list out first, because before that the list has no child views.
			View row = row(list, i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.tvName)).getText().toString());
			ImageView icon = row.findViewById(R.id.imgProject);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		// Tapping position 1 returns Beta's id, not an index.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(beta.id, shadowOf(activity).getResultIntent().getIntExtra("projectId", 0));

		activity = open();
		// Back gives RESULT_CANCELED with no extra and closes the screen.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRowsMenuRenamesClonesAndRemoves() throws InterruptedException {
		Project alpha = project("Alpha");
		criterion(alpha, "Price", 1, 3, false);
		ProjectActivity activity = open();
		// The row's menu button opens a platform PopupMenu, which popup() answers by item id.
		row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
		popup(R.id.menRename);
		assertEquals("Alpha", ((EditText) dialog().findViewById(R.id.edName)).getText().toString());
		// The rename writes the database and also refreshes the visible row, and both are checked.
		name("Gamma");
		assertEquals("Gamma", Program.database.getProject(alpha.id).name);
		assertEquals("Gamma", ((TextView) row(activity.listView, 0).findViewById(R.id.tvName)).getText().toString());

		row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
		popup(R.id.menClone);
		// The clone is made in the background, so the test waits until the dialog naming it is up.
		await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.edName) != null);
		EditText cloneName = dialog().findViewById(R.id.edName);
		// The suggested name is "Copy of " followed by the source's current name.
		assertEquals("Copy of Gamma", cloneName.getText().toString());
		// listed before it is renamed, so also when the rename is cancelled
		assertEquals(2, activity.listView.getCount());
		name("Delta");
		assertEquals(2, activity.listView.getCount());
		// After the clone, activity.projectId holds the copy's id; its 1 criterion shows that
		// Alpha's Price criterion was copied along.
		Project delta = Program.database.getProject(activity.projectId);
		assertEquals("Delta", delta.name);
		assertEquals(1, Program.database.countCriteria(delta.id, false));

		// Row 0 is now the clone Delta, as the check on delta.id below shows.
		row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
		popup(R.id.menRemove);
		// Removing asks first, and OK confirms.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Project removed.", toast());
		assertEquals(1, activity.listView.getCount());
		assertEquals(null, Program.database.getProject(delta.id));
	}

	@Test
	public void lockedFeaturesShowTheUpgradeDialog() {
		project("Alpha");
		ProjectActivity activity = open();
		// Each of these row menu items only shows the upgrade dialog while the app is locked; OK
		// closes that dialog before the next item is tried.
		for (int item : new int[] { R.id.menExport, R.id.menSaveTemplate, R.id.menImportCSV }) {
			row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
			popup(item);
			assertTrue(dialog().isShowing());
			assertEquals("This needs the full version of the app.",
					((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
			click(AlertDialog.BUTTON_POSITIVE);
		}
		// The XML import in the options menu is locked as well, and opens no file picker.
		shadowOf(activity).clickMenuItem(R.id.menImportXML);
		assertTrue(dialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unlockedExportsSavesTemplatesAndImports() throws Exception {
		Program.unlocked = true;
		Project alpha = project("Alpha");
		Criterion price = criterion(alpha, "Price", 1, 3, false);
		// One rating of 4, kept so that the import below can check that ratings come along.
		rating(option(alpha, "Hut", false), price, opinion(alpha, "Mine", 3, false), 4);
		ProjectActivity activity = open();

		// export: the storage permission first
		row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
		popup(R.id.menExport);
		// Export first asks for the storage permission with request code 16, and the same code has
		// to come back in the result below.
		assertEquals(16, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Clears what was started so far, so that the next started activity is the export's.
		shadowOf(activity).clearNextStartedActivities();
		// The grant is set in the shadow and the permission callback is called by hand, as nothing
		// else delivers it here.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(16, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The export starts a chooser that wraps the share intent in EXTRA_INTENT; the shared
		// stream is the written file, named "Alpha_" plus more.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri exported = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(exported.getPath()).getName().startsWith("Alpha_"));

		// import it from the menu as a new project
		shadowOf(activity).clickMenuItem(R.id.menImportXML);
		// Picking from the menu starts a file picker; its answer is faked below with a content URI
		// whose stream is the exported file.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		Uri uri = Uri.parse("content://files/alpha.xml");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(exported.getPath()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		await(() -> "Project imported.".equals(toast()));
		assertEquals(2, activity.listView.getCount());
		// The imported copy is expected to get the next id after Alpha.
		Project copy = Program.database.getProject(alpha.id + 1);
		assertEquals("Alpha", copy.name);
		assertEquals(1, Program.database.countCriteria(copy.id, false));
		// The copy's only rating has the value 4, as the original's did, so ratings are imported
		// with their options.
		assertEquals(4, DatabaseUtils.longForQuery(Program.database.db, "SELECT r.value FROM Rating r"
				+ " JOIN Option o ON o._id = r.option_id WHERE o.project_id = " + copy.id, null));

		// a file cut off inside its options leaves nothing behind
		String xml = new String(Files.readAllBytes(new File(exported.getPath()).toPath()), "UTF-8");
		shadowOf(activity).clickMenuItem(R.id.menImportXML);
		pick = shadowOf(activity).getNextStartedActivity();
		uri = Uri.parse("content://files/cut.xml");
		// The stream ends 10 characters after the first "<option", in the middle of that element;
		// the counts below staying at 2 projects and 2 criteria show that the criteria read before
		// the failure are not kept.
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(xml.substring(0, xml.indexOf("<option") + 10).getBytes("UTF-8")));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		await(() -> "The file could not be imported.".equals(toast()));
		assertEquals(2, DatabaseUtils.queryNumEntries(Program.database.db, "Project"));
		assertEquals(2, DatabaseUtils.queryNumEntries(Program.database.db, "Criterion"));

		// save as template, then again over the existing one
		for (int i = 0; i < 2; i++) {
			// The toast is cleared on every pass so that await waits for this pass's "Template
			// saved.", not for the last one.
			ShadowToast.reset();
			row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
			popup(R.id.menSaveTemplate);
			click(AlertDialog.BUTTON_POSITIVE);
			// The second save finds Alpha.xml in place and asks "Template exists" first; OK
			// overwrites it.
			if (i == 1) {
				assertEquals("Template exists", shadowOf(dialog()).getTitle().toString());
				click(AlertDialog.BUTTON_POSITIVE);
			}
			await(() -> "Template saved.".equals(toast()));
		}
		assertTrue(new File(activity.getExternalFilesDir("templates"), "Alpha.xml").exists());

		// import a CSV table, adding what is new
		ShadowToast.reset();
		row(activity.listView, 0).findViewById(R.id.imgMenu).performClick();
		popup(R.id.menImportCSV);
		pick = shadowOf(activity).getNextStartedActivity();
		uri = Uri.parse("content://files/table.csv");
		// A CSV whose header has an empty first cell and then criterion names, and whose row
		// starts with the option: Hut gets 100 for Price and "2,5" for Size; the quotes keep the
		// comma inside a single field.
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(",Price,Size\nHut,100,\"2,5\"\n".getBytes("UTF-8")));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		((CheckBox) dialog().findViewById(R.id.chkAddCriteria)).setChecked(true);
		((CheckBox) dialog().findViewById(R.id.chkAddOptions)).setChecked(true);
		// With both boxes ticked, the Size criterion, which is new, gets added; the facts are
		// stored as text, as the string checks below show.
		click(AlertDialog.BUTTON_POSITIVE);
		await(() -> "Project imported.".equals(toast()));
		int hut = Program.database.getOptionByName(alpha.id, "Hut").id;
		assertEquals("100", Program.database.getFact(hut, Program.database.getCriterionByName(alpha.id, "Price").id).value);
		assertEquals("2,5", Program.database.getFact(hut, Program.database.getCriterionByName(alpha.id, "Size").id).value);
	}
}
