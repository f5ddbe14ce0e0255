/*
 * Drives the option editor under Robolectric with native graphics. Each test builds projects,
 * criteria, opinions, options and facts through the database helpers, works the editor, and then
 * reads Program.database back after each save, clone or removal. The static helpers act on an open
 * EditOptionActivity and are shared with other tests: tag reaches into the tag row, link fills and
 * confirms the link dialog, select moves the fact spinner to a criterion, and picture writes a
 * small PNG for image results. Editors come from EditorsTest.edit or straight from Robolectric.
 */
package com.talvenor.torvano.ui;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.fact;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static app.torvano.db.DecisionDatabaseTest.rating;
import static com.talvenor.torvano.ui.EditorsTest.edit;
import static com.talvenor.torvano.ui.EditorsTest.save;
import static com.talvenor.torvano.ui.MainActivityTest.text;
import static com.talvenor.torvano.ui.Ui.await;
import static com.talvenor.torvano.ui.Ui.click;
import static com.talvenor.torvano.ui.Ui.dialog;
import static com.talvenor.torvano.ui.Ui.idle;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvenor.torvano.R;

import java.io.File;
import java.io.FileOutputStream;

import model.Criterion;
import model.Opinion;
import model.Option;
import model.Project;
import util.FileShare;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditOptionActivityTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	/** A tag's text, or its cross. */
	public static View tag(EditOptionActivity editor, int position, int part) {
		// Child 0 of tagGroup is the tag that adds a link, and links follow it in the order they
		// were added, as newOptionWithFactsAndLinks traces.
		return ((ViewGroup) editor.tagGroup.getChildAt(position)).getChildAt(part);
	}

	/**
	 * Sets both fields and presses the positive button; with both left empty the editor answers
	 * with a toast instead of adding a tag.
	 */
	public static void link(String title, String url) {
		((EditText) dialog().findViewById(R.id.edTitle)).setText(title);
		((EditText) dialog().findViewById(R.id.edUrl)).setText(url);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Matches on the spinner's item id instead of assuming an order, and calls idle after each
	 * selection so the work queued by it has run before factEdit is read or typed into.
	 */
	public static void select(EditOptionActivity editor, Criterion criterion) {
		for (int i = 0; i < editor.factSpinner.getCount(); i++) {
			if (editor.factSpinner.getItemIdAtPosition(i) == criterion.id) {
				editor.factSpinner.setSelection(i);
				idle();
			}
		}
	}

	/**
	 * Writes an 8 by 8 ARGB bitmap as PNG into the app's cache directory, so its file Uri can be
	 * returned as an activity result.
	 */
	public static File picture(String name) throws Exception {
		File file = new File(Program.database.context.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void newOptionWithFactsAndLinks() throws Exception {
		Project project = project("Trip");
		Opinion mine = opinion(project, "Mine", 3, false);
		Criterion price = criterion(project, "Price", 1, 3, false);
		Criterion seats = criterion(project, "Seats", 1, 3, false);
		Criterion total = criterion(project, "Total", 1, 3, false);
		// Total's fact comes from its formula: with Price 100 and Seats 5 typed below, the save
		// must store 500, and autoRate must give Mine a rating of 5 for it.
		total.formula = "[Price] * [Seats]";
		total.autoRate = true;
		Program.database.updateCriterion(total);
		// Bus's Price of 90 is the only earlier Price value, which is why the fact field's adapter
		// holds exactly one entry once Price is selected.
		fact(option(project, "Bus", false), price, "90");
		app.ratings.OptionsFragmentTest.group(project, "Cars");
		// A one-element array lets the anonymous receiver count broadcasts, since it can only
		// capture an effectively final variable.
		final int[] broadcasts = { 0 };
		LocalBroadcastManager.getInstance(Program.database.context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter("com.talvenor.contrack.event.UPDATE"));
		// A null extra opens the editor on a new option, so a save with no name must be refused.
		EditOptionActivity editor = edit(EditOptionActivity.class, project, null, 0);
		shadowOf(editor).clickMenuItem(R.id.menSave);
		assertEquals("Enter a name for the option.", toast());

		editor.nameEdit.setText("Car");
		editor.notesEdit.setText("Red");
		editor.categorySpinner.setSelection(1);
		select(editor, price);
		assertEquals(1, editor.factEdit.getAdapter().getCount());
		editor.factEdit.setText("100");
		select(editor, seats);
		editor.factEdit.setText("5");
		select(editor, total);
		// Total is computed, so its field is disabled; going back to Price must show the 100 typed
		// earlier, so unsaved facts are kept per criterion.
		assertFalse(editor.factEdit.isEnabled());
		select(editor, price);
		assertEquals("100", text(editor.factEdit));

		// links: "+" adds, an empty one is refused, a long tap edits, a tap opens, the cross removes
		tag(editor, 0, 0).performClick();
		link("", "");
		assertEquals("Enter a title and an address.", toast());
		tag(editor, 0, 0).performClick();
		link("Shop", "http://127.0.0.1/car");
		tag(editor, 0, 0).performClick();
		link("Other", "http://127.0.0.1/other");
		// After the refused attempt, Shop and then Other are added, so the row holds the add tag,
		// Shop at 1 and Other at 2; the long press opens Shop and turns it into Dealer.
		tag(editor, 1, 0).performLongClick();
		assertEquals("Shop", text(dialog().findViewById(R.id.edTitle)));
		link("Dealer", "http://127.0.0.1/dealer");
		tag(editor, 1, 0).performClick();
		assertEquals("http://127.0.0.1/dealer", shadowOf(editor).getNextStartedActivity().getDataString());
		// Other's cross leaves only the add tag and Dealer, so Dealer is the only link saved.
		tag(editor, 2, 1).performClick();
		assertEquals(2, editor.tagGroup.getChildCount());
		save(editor);

		Option car = Program.database.getOptionByName(project.id, "Car");
		assertEquals("Red", car.notes);
		assertEquals("Cars", Program.database.getCategory(car.catId).name);
		assertEquals("100", Program.database.getFact(car.id, price.id).value);
		assertEquals("5", Program.database.getFact(car.id, seats.id).value);
		assertEquals(500f, FileShare.parseNumber(Program.database.getFact(car.id, total.id).value), 0f);
		assertEquals(5f, Program.database.getRating(car.id, total.id, mine.id).value, 0f);
		// the fact shown again before the save is written once
		assertEquals(3, DatabaseUtils.queryNumEntries(Program.database.db, "Fact", "option_id = " + car.id));
		// one row for each criterion and opinion, there once the save is done
		assertEquals(3, DatabaseUtils.queryNumEntries(Program.database.db, "Rating", "option_id = " + car.id));
		Cursor links = Program.database.queryLinks(car.id);
		assertEquals(1, links.getCount());
		links.moveToFirst();
		assertEquals("Dealer", links.getString(links.getColumnIndexOrThrow("title")));
		links.close();
		// The whole save, facts, ratings and link included, must send exactly one update
		// broadcast.
		assertEquals(1, broadcasts[0]);
	}

	@Test
	public void existingOptionFactsCloneAndRemove() throws Exception {
		Project project = project("Trip");
		Opinion mine = opinion(project, "Mine", 3, false);
		Criterion price = criterion(project, "Price", 1, 3, false);
		Criterion colour = criterion(project, "Colour", 1, 3, false);
		Criterion seats = criterion(project, "Seats", 1, 3, false);
		Option car = option(project, "Car", false);
		fact(car, price, "100");
		fact(car, colour, "red");
		rating(car, price, mine, 4);
		model.Link link = new model.Link();
		link.optionId = car.id;
		link.title = "Shop";
		link.url = "http://127.0.0.1/car";
		Program.database.insertLink(link);

		// The criterionId extra makes the editor open with Colour selected and its stored value
		// shown.
		Intent intent = new Intent().putExtra("projectId", project.id).putExtra("optionId", car.id).putExtra("criterionId", colour.id);
		EditOptionActivity editor = Robolectric.buildActivity(EditOptionActivity.class, intent).setup().get();
		assertEquals("Car", text(editor.nameEdit));
		assertEquals(colour.id, editor.factSpinner.getSelectedItemId());
		assertEquals("red", text(editor.factEdit));
		// An emptied fact is expected to be deleted on save, while Price is overwritten and Seats
		// gains a new fact.
		editor.factEdit.setText("");
		select(editor, price);
		editor.factEdit.setText("120");
		select(editor, seats);
		editor.factEdit.setText("4");
		save(editor);
		assertEquals("120", Program.database.getFact(car.id, price.id).value);
		assertNull(Program.database.getFact(car.id, colour.id));
		assertEquals("4", Program.database.getFact(car.id, seats.id).value);
		// the editor still answers once its facts are written
		select(editor, colour);

		editor = edit(EditOptionActivity.class, project, "optionId", car.id);
		// Cloning creates Copy of Car with Car's facts, ratings and link, then starts an editor
		// whose optionId is the copy's id.
		shadowOf(editor).clickMenuItem(R.id.menClone);
		Option copy = Program.database.getOptionByName(project.id, "Copy of Car");
		assertEquals(copy.id, shadowOf(editor).getNextStartedActivity().getIntExtra("optionId", 0));
		assertEquals("120", Program.database.getFact(copy.id, price.id).value);
		assertEquals(4f, Program.database.getRating(copy.id, price.id, mine.id).value, 0f);
		assertEquals(1, Program.database.queryLinks(copy.id).getCount());

		// An empty file at the option's image path is enough to check that removal deletes the
		// image too.
		File image = FileShare.imageFile(editor, car.id);
		image.createNewFile();
		editor = edit(EditOptionActivity.class, project, "optionId", car.id);
		shadowOf(editor).clickMenuItem(R.id.menRemove);
		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(Program.database.getOption(car.id));
		assertNull(Program.database.getFact(car.id, price.id));
		assertNull(Program.database.getRating(car.id, price.id, mine.id));
		assertFalse(image.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void imagesArePickedFoundClearedAndShown() throws Exception {
		Project project = project("Trip");
		Option car = option(project, "Car", false);
		EditOptionActivity editor = edit(EditOptionActivity.class, project, "optionId", car.id);
		File image = FileShare.imageFile(editor, car.id);

		// picked with the document picker
		editor.appBar.setExpanded(false);
		// collapsed is an effectively final copy for the lambdas, because editor is reassigned
		// later; with the app bar collapsed the image button is expected to be GONE.
		EditOptionActivity collapsed = editor;
		await(() -> collapsed.fabImage.getVisibility() == View.GONE);
		editor.fabImage.performClick();
		Ui.popup(R.id.menSelectImg);
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// The picked document comes back as a file Uri. The test waits for the image button to be
		// visible before saving, and the image file is awaited, not checked at once.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("red.png"))));
		await(() -> collapsed.fabImage.getVisibility() == View.VISIBLE);
		save(editor);
		await(image::exists);

		// found by the image search
		editor = edit(EditOptionActivity.class, project, "optionId", car.id);
		editor.fabImage.performClick();
		Ui.popup(R.id.menSearchImg);
		Intent search = shadowOf(editor).getNextStartedActivity();
		assertEquals(SearchImageActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Car", search.getStringExtra("query"));
		// Setting the modification time to 0 lets the wait below tell that saving the search
		// result rewrote the existing file.
		image.setLastModified(0);
		shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("blue.png"))));
		save(editor);
		await(() -> image.lastModified() != 0);

		// a tap shows it; clear removes it
		editor = edit(EditOptionActivity.class, project, "optionId", car.id);
		editor.optionImage.performClick();
		assertEquals(Uri.fromFile(image).toString(), shadowOf(editor).getNextStartedActivity().getStringExtra("imageUri"));
		editor.fabImage.performClick();
		Ui.popup(R.id.menClearImage);
		save(editor);
		assertFalse(image.exists());

		// the camera asks for its permission first
		editor = edit(EditOptionActivity.class, project, "optionId", car.id);
		editor.fabImage.performClick();
		Ui.popup(R.id.menTakePic);
		// Choosing the camera only requests CAMERA with code 17; the capture is started once the
		// grant is reported.
		assertEquals(17, shadowOf(editor).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.CAMERA, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);

		// granted, the camera app gets a file of the app's own through its provider, and the photo
		// comes back also to an editor made anew meanwhile
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Registering a resolvable activity for ACTION_IMAGE_CAPTURE gives the package manager a
		// camera app to start when the grant is reported.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		editor.onRequestPermissionsResult(17, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		// The content scheme shows the output file is handed out through a provider, not as a file
		// Uri.
		Uri photo = shadowOf(editor).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", photo.getScheme());
		// The state is saved and a new editor built from it before the result is delivered, so
		// imageUri must survive through the bundle.
		Bundle state = new Bundle();
		editor.onSaveInstanceState(state);
		editor = Robolectric.buildActivity(EditOptionActivity.class, editor.getIntent()).setup(state).get();
		editor.onActivityResult(9, Activity.RESULT_OK, null);
		assertEquals(photo, editor.imageUri);
	}

	@Test
	public void aSharedTextOpensTheLinkDialog() {
		Project project = project("Trip");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("projectId", project.id)
				.putExtra(Intent.EXTRA_SUBJECT, "Good car").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/car");
		// A text/plain ACTION_SEND opens the link dialog with the subject as title and the text as
		// address.
		Robolectric.buildActivity(EditOptionActivity.class, share).setup();
		assertNotNull(dialog());
		assertEquals("Good car", text(dialog().findViewById(R.id.edTitle)));
		assertEquals("http://127.0.0.1/car", text(dialog().findViewById(R.id.edUrl)));
	}
}
