/*
 * Holds the database tests and the static helpers that other test classes import to build
 * projects, criteria, options, opinions, facts and ratings through Program.database. The tests
 * check that a fresh database works and that a hand-built version-12 file is upgraded on open.
 * They also check that inserting an item with setDirty true creates a zero Rating row for every
 * option, criterion and opinion combination. A last test copies a whole project and compares every
 * copied item by name.
 */
package app.torvano.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talvenor.torvano.ui.Program;

import java.io.File;

import model.Answer;
import model.Criterion;
import model.Link;
import model.Opinion;
import model.Option;
import model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecisionDatabaseTest {

	/**
	 * Callers use project.id after this returns, as the insert fills it in.
	 */
	public static Project project(String name) {
		Project project = new Project();
		project.name = name;
		Program.database.insertProject(project);
		return project;
	}

	/**
	 * Criteria are always created enabled. setDirty is passed through;
	 * newItemsGetRatingsForEveryCombination shows that true makes the insert create the missing
	 * Rating rows.
	 */
	public static Criterion criterion(Project project, String name, int type, int weight, boolean setDirty) {
		Criterion criterion = new Criterion();
		criterion.projectId = project.id;
		criterion.name = name;
		criterion.type = type;
		criterion.weight = weight;
		criterion.enabled = true;
		Program.database.insertCriterion(criterion, setDirty);
		return criterion;
	}

	/**
	 * Only project and name are set, and everything else keeps the Option defaults.
	 */
	public static Option option(Project project, String name, boolean setDirty) {
		Option option = new Option();
		option.projectId = project.id;
		option.name = name;
		Program.database.insertOption(option, setDirty);
		return option;
	}

	public static Opinion opinion(Project project, String name, int weight, boolean setDirty) {
		Opinion opinion = new Opinion();
		opinion.projectId = project.id;
		opinion.name = name;
		opinion.weight = weight;
		Program.database.insertOpinion(opinion, setDirty);
		return opinion;
	}

	public static void fact(Option option, Criterion criterion, String value) {
		Program.database.insertFact(new Answer(option.id, criterion.id, value));
	}

	/**
	 * Inserts straight into the Rating table with raw column names, so no other rows are touched
	 * or synced. The test using it builds its items with setDirty false.
	 */
	public static void rating(Option option, Criterion criterion, Opinion opinion, float value) {
		ContentValues values = new ContentValues();
		values.put("criterion_id", criterion.id);
		values.put("option_id", option.id);
		values.put("opinion_id", opinion.id);
		values.put("value", value);
		Program.database.db.insert("Rating", null, values);
	}

	/**
	 * The project has that many ratings, all of value 0, as soon as the insert that syncs them
	 * returns, so nothing written next for the new item can add a second row.
	 */
	public static void assertRatings(Project project, long expected) {
		// The join to Option limits the count to this project's zero-valued ratings.
		String sql = "SELECT COUNT(1) FROM Rating r JOIN Option o ON o._id = r.option_id"
				+ " WHERE r.value = 0 AND o.project_id = " + project.id;
		assertEquals(expected, DatabaseUtils.longForQuery(Program.database.db, sql, null));
		// Also counts the whole table, so any Rating row outside that set, of any project or
		// value, fails the check.
		assertEquals(expected, DatabaseUtils.queryNumEntries(Program.database.db, "Rating"));
	}

	@Test
	public void newDatabaseIsCreatedAndOldOneUpgraded() {
		Project created = project("New");
		assertEquals("New", Program.database.getProject(created.id).name);

		// a database as version 12 left it
		Context context = RuntimeEnvironment.getApplication();
		// The open connection is closed before the file is deleted, so the hand-built file
		// replaces it.
		Program.database.db.close();
		File file = context.getDatabasePath("torvano.db");
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The old schema has no Category table; the test later relies on the upgrade adding it.
		old.execSQL("create table Project (_id integer primary key autoincrement, project_name text not null)");
		old.execSQL("create table Criterion (_id integer primary key autoincrement, project_id integer not null,"
				+ " criterion_name text not null, weight integer not null, type integer not null, labels text,"
				+ " enabled boolean default 1, req_rating float, condition int, condition_value text,"
				+ " negative boolean default 0)");
		old.execSQL("create table Option (_id integer primary key autoincrement, project_id integer not null,"
				+ " option_name text not null, notes text, enabled boolean default 1)");
		old.execSQL("create table Fact (_id integer primary key autoincrement, option_id integer not null,"
				+ " criterion_id integer not null, value text not null)");
		old.execSQL("create table Opinion (_id integer primary key autoincrement, project_id integer not null,"
				+ " opinion_name text not null, weight integer not null, enabled boolean default 1)");
		old.execSQL("create table Rating (_id integer primary key autoincrement, criterion_id integer not null,"
				+ " option_id integer not null, opinion_id integer not null, value float not null)");
		// These are the first rows in fresh autoincrement tables, so the project and its items get
		// id 1, which the queries below use.
		old.execSQL("insert into Project (project_name) values ('Old')");
		old.execSQL("insert into Criterion (project_id, criterion_name, weight, type) values (1, 'Price', 3, 1)");
		old.execSQL("insert into Option (project_id, option_name) values (1, 'Car')");
		// Marks the file as version 12, so opening it with DecisionDatabase runs the upgrade from
		// there.
		old.setVersion(12);
		old.close();

		// Replaces the shared instance, so later code in this test runs on the upgraded file.
		Program.database = new DecisionDatabase(context);
		Cursor criteria = Program.database.queryCriteria(1, 0, true, false, true);
		assertTrue(criteria.moveToFirst());
		assertEquals("Price", DecisionDatabase.criterionFromCursor(criteria).name);
		criteria.close();
		Cursor options = Program.database.queryOptions(1, 0, true, false);
		assertTrue(options.moveToFirst());
		assertEquals("Car", DecisionDatabase.optionFromCursor(options).name);
		options.close();
		// A successful insert with project_id, type and name, read back by queryCategories, shows
		// the upgrade created Category with those columns.
		ContentValues category = new ContentValues();
		category.put("project_id", 1);
		category.put("type", 1);
		category.put("name", "Group");
		Program.database.db.insert("Category", null, category);
		Cursor categories = Program.database.queryCategories(1, 1);
		assertEquals(1, categories.getCount());
		categories.close();
	}

	@Test
	public void newItemsGetRatingsForEveryCombination() {
		Project project = project("Sync");
		// Count trace: one opinion and option A with no criterion gives 1×0×1 = 0 rows. Adding
		// Price gives 1×1×1 = 1. Adding B gives 2×1×1 = 2. Adding Yours gives 2×1×2 = 4.
		opinion(project, "Mine", 3, false);
		option(project, "A", true);
		assertRatings(project, 0);
		criterion(project, "Price", 1, 3, true);
		assertRatings(project, 1);
		option(project, "B", true);
		assertRatings(project, 2);
		opinion(project, "Yours", 2, true);
		assertRatings(project, 4);
	}

	@Test
	public void copyProjectCopiesAllItems() {
		Project project = project("Trip");
		Criterion price = criterion(project, "Price", 1, 4, false);
		Opinion mine = opinion(project, "Mine", 3, false);
		Option car = option(project, "Car", false);
		// One fact, one rating and one link hang off Car, so each kind of child row is checked in
		// the copy.
		fact(car, price, "100");
		rating(car, price, mine, 4);
		Link link = new Link();
		link.optionId = car.id;
		link.title = "Shop";
		link.url = "http://127.0.0.1/car";
		Program.database.insertLink(link);

		Project copy = Program.database.copyProject(project.id);

		assertEquals("Copy of Trip", Program.database.getProject(copy.id).name);
		// Copies get new ids, so each copied item is looked up by name under copy.id.
		Criterion copiedPrice = Program.database.getCriterionByName(copy.id, "Price");
		assertEquals(4, copiedPrice.weight);
		Option copiedCar = Program.database.getOptionByName(copy.id, "Car");
		assertNotNull(copiedCar);
		assertEquals("100", Program.database.getFact(copiedCar.id, copiedPrice.id).value);
		Cursor opinions = Program.database.queryOpinions(copy.id, false, false);
		assertTrue(opinions.moveToFirst());
		Opinion copiedMine = DecisionDatabase.opinionFromCursor(opinions);
		opinions.close();
		assertEquals("Mine", copiedMine.name);
		// The copied rating must point at the copied option, criterion and opinion, not at the
		// originals.
		assertEquals(4f, Program.database.getRating(copiedCar.id, copiedPrice.id, copiedMine.id).value, 0f);
		Cursor links = Program.database.queryLinks(copiedCar.id);
		assertTrue(links.moveToFirst());
		assertEquals("http://127.0.0.1/car", links.getString(links.getColumnIndexOrThrow("url")));
		links.close();
	}
}
