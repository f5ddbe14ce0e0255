/*
 * Robolectric UI tests of OptionsFragment, the first tab of MainActivity. They build projects
 * directly in Program.database, open the main screen, and drive the list, its check boxes, the
 * menu, dialogs and started activities through the shared Ui helpers. Several tests rely on
 * Program.unlocked being false, which limits adding to three options and refuses the web fact
 * update; lock resets it after each test. The web test runs a local HttpServer for the fact
 * extractor to fetch from.
 */
package app.ratings;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static com.talvenor.torvano.ui.MainActivityTest.open;
import static com.talvenor.torvano.ui.MainActivityTest.text;
import static com.talvenor.torvano.ui.StartTest.answer;
import static com.talvenor.torvano.ui.StartTest.handBack;
import static com.talvenor.torvano.ui.Ui.await;
import static com.talvenor.torvano.ui.Ui.click;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.idle;
import static com.talvenor.torvano.ui.Ui.menuRow;
import static com.talvenor.torvano.ui.Ui.row;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;
import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.CategoryActivity;
import com.talvenor.torvano.ui.EditOptionActivity;
import com.talvenor.torvano.ui.FastInputActivity;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;
import com.talvenor.torvano.ui.Ui;
import com.talvenor.torvano.ui.ShowImageActivity;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import app.facts.FactExtractor;
import model.Criterion;
import model.Link;
import model.Option;
import model.Project;
import util.FileShare;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsFragmentTest {

	/** Locks the app again, and lets the screens finish and close. */
	@After
	public void lock() {
		// Reset here because updatesFactsFromTheWeb sets it true and the next test would otherwise
		// start unlocked; settle lets pending screen work end.
		Program.unlocked = false;
		Ui.settle();
	}

	public static OptionsFragment page(MainActivity main) {
		// The options page is tab 0 of the main screen.
		return Ui.tab(main, 0);
	}

	public static void menu(OptionsFragment page, int item) {
		// Clicks the page's menu button, then picks the menu row with the item's id.
		page.getView().findViewById(R.id.btnMenu).performClick();
		menuRow(item);
	}

	public static int group(Project project, String name) {
		ContentValues values = new ContentValues();
		values.put("project_id", project.id);
		// Type 1 makes it an option category, the kind this page groups by.
		values.put("type", 1);
		values.put("name", name);
		return (int) Program.database.db.insert("Category", null, values);
	}

	@Test
	public void listsOptionsByGroupAndEnablesThem() {
		Project project = project("Trip");
		int cars = group(project, "Cars");
		// Walk stays ungrouped, while Van and Bus go into Cars.
		option(project, "Walk", false);
		for (String name : new String[] { "Van", "Bus" }) {
			Option option = option(project, name, false);
			option.catId = cars;
			option.enabled = true;
			Program.database.updateOption(option);
		}
		OptionsFragment page = page(open(project));

		// Ungrouped options come first, then the group's header, then its members by name, so Bus
		// precedes Van though it was added after it.
		String[] rows = { "Walk", "Cars", "Bus", "Van" };
		for (int i = 0; i < rows.length; i++) {
			View row = row(page.listView, i);
			// Row 1 is the group header, whose text sits in a title view rather than a name view.
			int id = i == 1 ? R.id.title : R.id.tvName;
			assertEquals(rows[i], text(row.findViewById(id)));
		}
		assertEquals("3 of 3 options enabled", text(page.countText));
		((CheckBox) row(page.listView, 0).findViewById(R.id.ckEnabled)).performClick();
		// Unchecking row 0 disables Walk and writes that to the database at once.
		assertEquals("2 of 3 options enabled", text(page.countText));
		assertFalse(Program.database.getOptionByName(project.id, "Walk").enabled);
		// Disable all and enable all change every row and the count together.
		menu(page, R.id.menDisableAll);
		assertEquals("0 of 3 options enabled", text(page.countText));
		// Row 3 is Van, the last row.
		assertFalse(((CheckBox) row(page.listView, 3).findViewById(R.id.ckEnabled)).isChecked());
		menu(page, R.id.menEnableAll);
		assertEquals("3 of 3 options enabled", text(page.countText));
	}

	@Test
	public void addsOneUpToTheLimitAndOpensGroups() {
		Project project = project("Trip");
		MainActivity main = open(project);
		OptionsFragment page = page(main);
		// Under the limit, adding starts the editor with the project id and no option id, which
		// makes it a new option.
		page.addButton.performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(EditOptionActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(project.id, add.getIntExtra("projectId", 0));
		assertFalse(add.hasExtra("optionId"));

		// Three options reach the locked limit, so the next add shows a dialog and starts nothing.
		for (String name : new String[] { "A", "B", "C" }) {
			option(project, name, false);
		}
		page.addButton.performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(dialog().isShowing());

		menu(page, R.id.menCategories);
		Intent groups = shadowOf(main).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), groups.getComponent().getClassName());
		// The categories screen is opened for type 1, the option categories.
		assertEquals(1, groups.getIntExtra("type", 0));
	}

	@Test
	public void addsSeveralUpToTheLimit() {
		Project project = project("Trip");
		MainActivity main = open(project);
		OptionsFragment page = page(main);
		menu(page, R.id.menAddMultiple);
		FastInputActivity input = answer(main, FastInputActivity.class);
		// a blank line adds nothing, but counts toward the three that are tried while locked
		((EditText) input.findViewById(R.id.edEntries)).setText("Car, red\n   \n  Bus \nTrain");
		// Saving and handBack return the input screen's lines to the main screen.
		shadowOf(input).clickMenuItem(R.id.menSave);
		handBack(main, input);

		// Car, the blank line and Bus use up the three tries, so Train is left out. The text after
		// the comma in "Car, red" is not part of the name, and "  Bus " is trimmed.
		assertEquals(2, page.listView.getCount());
		assertEquals("Bus", text(row(page.listView, 0).findViewById(R.id.tvName)));
		assertEquals("Car", text(row(page.listView, 1).findViewById(R.id.tvName)));
		assertEquals("2 of 2 options enabled", text(page.countText));
	}

	@Test
	public void showsTheThumbnailAndOpensTheImage() throws Exception {
		Project project = project("Trip");
		Option car = option(project, "Car", false);
		// A small one-colour JPEG is written to the option's image file before the screen opens,
		// so the row finds it.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFF0000);
		try (FileOutputStream out = new FileOutputStream(FileShare.imageFile(Program.database.context, car.id))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainActivity main = open(project);
		ImageView thumbnail = row(page(main).listView, 0).findViewById(R.id.imgOption);
		// The thumbnail shows because the image file exists.
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		thumbnail.performClick();

		Intent show = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
		// The viewer is built from the started intent so it gets the same extras.
		ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, show).setup().get();
		ImageView image = viewer.findViewById(R.id.imageView);
		// Glide loads the picture in the background, and await polls until the drawable is set.
		await(() -> image.getDrawable() instanceof GlideBitmapDrawable);
	}

	@Test
	public void reloadsWhenAnEditorSaves() {
		Project project = project("Trip");
		MainActivity main = open(project);
		OptionsFragment page = page(main);
		option(project, "Car", false);
		// A local broadcast of this action makes the page reload; Car, added after the screen
		// opened, appears only then.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.talvenor.contrack.event.UPDATE"));
		idle();
		assertEquals(1, page.listView.getCount());
		assertEquals("1 of 1 options enabled", text(page.countText));

		option(project, "Bus", false);
		// Tapping Car starts its editor, and a RESULT_OK from it reloads the list, which then also
		// shows Bus.
		page.onItemClick(page.listView, null, 0, Program.database.getOptionByName(project.id, "Car").id);
		Intent edit = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals(2, page.listView.getCount());
		assertEquals("2 of 2 options enabled", text(page.countText));

		// a closed main screen's page no longer listens
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.talvenor.contrack.event.UPDATE"));
		// Nothing is asserted; the broadcast must only pass without failing once a main screen has
		// been destroyed.
		idle();
	}

	@Test
	public void updatesFactsFromTheWeb() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Car", exchange -> {
			// The page holds both values in the forms the two extract expressions look for.
			byte[] page = "<p>Price: 12000 EUR</p><p>Seats: 5 seats</p>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			Project project = project("Trip");
			Criterion price = criterion(project, "Price", 1, 3, false);
			price.extractExpr = "Price: {value} EUR";
			Program.database.updateCriterion(price);
			// read from the same page after the same failing link
			Criterion seats = criterion(project, "Seats", 1, 3, false);
			seats.extractExpr = "Seats: {value} seats";
			Program.database.updateCriterion(seats);
			Option car = option(project, "Car", false);
			// The first link points at a path the server has no context for, so its fetch fails.
			// The second has {name} in its path, which for the option Car must reach the /Car
			// context.
			String[] urls = { "http://127.0.0.1:" + server.getAddress().getPort() + "/missing",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/{name}" };
			for (String url : urls) {
				Link link = new Link();
				link.optionId = car.id;
				link.title = "Shop";
				link.url = url;
				Program.database.insertLink(link);
			}
			Option bus = option(project, "Bus", false);
			bus.enabled = false;
			// Bus is disabled and has no links, so it adds no facts.
			Program.database.updateOption(bus);
			OptionsFragment page = page(open(project));

			menu(page, R.id.menUpdateFacts);
			// While locked, the menu item only shows this notice.
			assertEquals("This needs the full version of the app.", text(dialog().findViewById(android.R.id.message)));
			click(AlertDialog.BUTTON_POSITIVE);

			Program.unlocked = true;
			menu(page, R.id.menUpdateFacts);
			assertEquals("Update the facts of all options or only of the checked ones?",
					text(dialog().findViewById(android.R.id.message)));
			click(AlertDialog.BUTTON_NEGATIVE);
			// The negative button runs the update; each criterion's value is read from the page,
			// 12000 and 5, so two facts are found and both are stored.
			await(() -> "2 facts found, 2 updated.".equals(toast()));
			assertEquals("12000", Program.database.getFact(car.id, price.id).value);
			assertEquals("5", Program.database.getFact(car.id, seats.id).value);

			menu(page, R.id.menUpdateFacts);
			click(AlertDialog.BUTTON_POSITIVE);
			// A second run finds the same two values unchanged, so none counts as updated.
			await(() -> "2 facts found, 0 updated.".equals(toast()));

			// a pass asked for while another runs leaves the report to that one
			FactExtractor.extracting = true;
			// With extracting set, this second task runs to its end without a report of its own;
			// the flag is cleared afterwards so later tests extract normally.
			AsyncTask<Boolean, Boolean, int[]> second = page.new FactsUpdateTask().execute(false);
			await(() -> second.getStatus() == AsyncTask.Status.FINISHED);
			FactExtractor.extracting = false;
		} finally {
			// Stopping with delay 0 frees the port at once, whether or not the assertions passed.
			server.stop(0);
		}
	}
}
