/*
 * SQLite storage for decision projects. DatabaseHelper builds the schema for new installs and
 * steps older files up one version block at a time. The instance methods read and write each table
 * through the db handle and context inherited from AppDatabase, and the static mappers turn cursor
 * rows into model objects. A project owns categories, criteria, options and opinions; facts join
 * an option to a criterion, ratings join a criterion, option and opinion, and links hang off
 * options. Insert methods write the generated row id back into the passed model, which copyProject
 * relies on to remap ids.
 */
package app.torvano.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvenor.torvano.R;

import java.util.HashMap;

import data.AppDatabase;
import model.Answer;
import model.Category;
import model.Criterion;
import model.Link;
import model.Opinion;
import model.Option;
import model.Project;
import model.Rating;

public final class DecisionDatabase extends AppDatabase {

	/**
	 * Set to true by onUpgrade when the upgrade creates the Link table, which happens for stored
	 * versions below 15. Being static, the flag is shared across the whole process rather than
	 * held by one helper.
	 */
	public static boolean linkTableCreated;
	/**
	 * Set to true by onUpgrade when it adds the vm_cost column, which happens for stored versions
	 * below 17; it is process-wide like linkTableCreated.
	 */
	public static boolean vmCostAdded;

	public static final class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// Version 19 must equal the highest step in onUpgrade. Raising it needs a new
			// `oldVersion < N` block and the same column in onCreate, or upgraded and fresh
			// databases end up with different columns.
			super(context, "torvano.db", null, 19);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// onCreate builds the latest schema in one pass. The ">= N" notes mark the upgrade
			// step that adds each column to older files. Upgraded tables get those columns at the
			// end, so column order differs between installs, which is why every reader looks
			// columns up by name.
			db.execSQL("create table Project" + " (_id integer primary key autoincrement," + " project_name text not null)");
			
			db.execSQL("create table Category" + " (_id integer primary key autoincrement," +
					" project_id integer not null references Project(_id) on delete cascade," +
					" type integer default 0," + // >=18
					" name text not null);"
			);
			
			// formula has no version note but is added by upgrade step 19. The "on delete" clauses
			// take effect only on a connection with SQLite foreign keys turned on.
			db.execSQL("create table Criterion" + " (_id integer primary key autoincrement," +
					" project_id integer not null references Project(_id) on delete cascade," +
					" criterion_name text not null," + " weight integer not null," +
					" type integer not null," + " labels text," + " enabled boolean default 1," +
					" req_rating float," + // >= 10
					" condition int," + // >= 12
					" condition_value text," + // >= 12
					" cat_id integer references Category(_id) on delete set null," + // >= 13
					" auto_rate boolean default 0," + // >= 14
					" extract_expr text," + // >= 16
					" formula text," +
					" negative boolean default 0," + // >= 3
					" vm_cost boolean default 0" + // >= 17
					")");

			db.execSQL("create table Option" + " (_id integer primary key autoincrement," +
					" project_id integer not null references Project(_id) on delete cascade," +
					" option_name text not null," + " notes text," + //>=6
					" cat_id integer references Category(_id) on delete set null," + // >= 18
					" enabled boolean default 1);"
			);

			// Fact holds one text value per option and criterion pair. The schema has no unique
			// constraint on the pair, and updateFact and getFact address facts by that pair.
			db.execSQL("create table Fact" + " (_id integer primary key autoincrement," +
					" option_id integer not null references Option(_id) on delete cascade," +
					" criterion_id integer not null references Criterion(_id) on delete cascade," +
					" value text not null);"
			);

			db.execSQL("create table Opinion" + " (_id integer primary key autoincrement," +
					" project_id integer not null references Project(_id) on delete cascade," +
					" opinion_name text not null," + " weight integer not null," +
					" enabled boolean default 1);"
			);

			// Rating holds one float per criterion, option and opinion triple; deleting any of the
			// three parents cascades to it.
			db.execSQL("create table Rating" + " (_id integer primary key autoincrement," +
					" criterion_id integer not null references Criterion(_id) on delete cascade," +
					" option_id integer not null references Option(_id) on delete cascade," +
					" opinion_id integer not null references Opinion(_id) on delete cascade," +
					" value float not null);"
			);

			// This matches the Link table that upgrade step 15 creates, so both paths give the
			// same four columns.
			db.execSQL("create table Link" + " (_id integer primary key autoincrement," +
				" option_id integer not null references Option(_id) on delete cascade," +
				" title text," +
				" url text);"
			);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TorvaNo", "Upgrading database from version " + oldVersion + " to "
								+ newVersion);
			// An exception from any statement is printed and thrown on, so the upgrade's
			// transaction is rolled back and the stored version stays the old one.
			try {
				// Steps are cumulative and run in ascending order. For a file at version 12,
				// blocks 13 through 19 run: Category and cat_id are created first, then auto_rate,
				// Link, extract_expr, vm_cost, Category.type with Option.cat_id, and finally
				// formula.
				if (oldVersion < 3) {
					db.execSQL("ALTER TABLE Criterion ADD negative boolean default 0");
				}
				if (oldVersion < 5) {
					// Every stored type code is shifted up by one before labels is added. An old
					// type 0 becomes 1, which matters because the rating and weighted queries keep
					// only rows with type > 0.
					db.execSQL("UPDATE Criterion SET type = type + 1");
					db.execSQL("ALTER TABLE Criterion ADD labels text");
				}
				if (oldVersion < 6) {
					db.execSQL("ALTER TABLE Option ADD notes text");
				}
				if (oldVersion < 10) {
					db.execSQL("ALTER TABLE Criterion ADD req_rating float");
				}
				if (oldVersion < 12) {
					db.execSQL("ALTER TABLE Criterion ADD condition int");
					db.execSQL("ALTER TABLE Criterion ADD condition_value text");
				}
				if (oldVersion < 13) {
					// type is added by step 18.
					db.execSQL("create table Category" + " (_id integer primary key autoincrement," +
							" project_id integer not null references Project(_id) on delete cascade," +
							" name text not null);"
					);
					// Category must exist before this column can reference it, so the order of the
					// two statements matters.
					db.execSQL("ALTER TABLE Criterion ADD cat_id integer references Category(_id) on delete set null");
				}
				if (oldVersion < 14) {
					db.execSQL("ALTER TABLE Criterion ADD auto_rate boolean default 0");
				}
				if (oldVersion < 15) {
					db.execSQL("create table Link" + " (_id integer primary key autoincrement," +
						" option_id integer not null references Option(_id) on delete cascade," +
						" title text," +
						" url text);"
					);
					linkTableCreated = true;
				}
				if (oldVersion < 16) {
					db.execSQL("ALTER TABLE Criterion ADD extract_expr text");
				}
				if (oldVersion < 17) {
					db.execSQL("ALTER TABLE Criterion ADD vm_cost boolean default 0");
					vmCostAdded = true;
				}
				if (oldVersion < 18) {
					// Existing categories get type 0 from the default, and queryCategories filters
					// on type, so they show up only under type 0.
					db.execSQL("ALTER TABLE Category ADD type integer default 0");
					db.execSQL("ALTER TABLE Option ADD cat_id integer references Category(_id) on delete set null");
				}
				if (oldVersion < 19) {
					db.execSQL("ALTER TABLE Criterion ADD formula text");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Reads columns by name with getColumnIndexOrThrow, so the cursor must contain every column
	 * read here or an IllegalArgumentException is thrown. getCriterion, getCriterionByName and
	 * queryCriteria select all of them.
	 */
	public static Criterion criterionFromCursor(Cursor cursor) {
		Criterion criterion = new Criterion();
		criterion.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		criterion.projectId = cursor.getInt(cursor.getColumnIndexOrThrow("project_id"));
		criterion.name = cursor.getString(cursor.getColumnIndexOrThrow("criterion_name"));
		criterion.weight = cursor.getInt(cursor.getColumnIndexOrThrow("weight"));
		criterion.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		criterion.labels = cursor.getString(cursor.getColumnIndexOrThrow("labels"));
		// A criterion counts as enabled only when the stored value is exactly 1; any other integer
		// gives false.
		criterion.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) ==  1;
		criterion.negative = cursor.getInt(cursor.getColumnIndexOrThrow("negative")) == 1;
		criterion.condition = cursor.getInt(cursor.getColumnIndexOrThrow("condition"));
		criterion.conditionValue = cursor.getString(cursor.getColumnIndexOrThrow("condition_value"));
		// insertCriterion and updateCriterion store null for a catId of 0 or below, so a stored
		// null stands for no category.
		criterion.catId = cursor.getInt(cursor.getColumnIndexOrThrow("cat_id"));
		criterion.autoRate = getBoolean(cursor, "auto_rate");
		criterion.vmCost = getBoolean(cursor, "vm_cost");
		criterion.extractExpr = cursor.getString(cursor.getColumnIndexOrThrow("extract_expr"));
		criterion.formula = cursor.getString(cursor.getColumnIndexOrThrow("formula"));
		return criterion;
	}

	/**
	 * Needs _id, project_id, option_name, enabled, notes and cat_id in the cursor; getOption,
	 * getOptionByName and queryOptions select exactly these.
	 */
	public static Option optionFromCursor(Cursor cursor) {
		Option option = new Option();
		option.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		option.projectId = cursor.getInt(cursor.getColumnIndexOrThrow("project_id"));
		option.name = cursor.getString(cursor.getColumnIndexOrThrow("option_name"));
		option.enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) ==  1);
		option.notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
		option.catId = cursor.getInt(cursor.getColumnIndexOrThrow("cat_id"));
		return option;
	}

	/**
	 * Maps a Fact row into an Answer. The joined name columns from queryFacts are ignored; only
	 * ids and value are read.
	 */
	public static Answer factFromCursor(Cursor cursor) {
		Answer answer = new Answer();
		answer.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		answer.optionId = cursor.getInt(cursor.getColumnIndexOrThrow("option_id"));
		answer.criterionId = cursor.getInt(cursor.getColumnIndexOrThrow("criterion_id"));
		answer.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
		return answer;
	}

	/**
	 * Needs _id, project_id, opinion_name, weight and enabled, which getOpinion and queryOpinions
	 * select.
	 */
	public static Opinion opinionFromCursor(Cursor cursor) {
		Opinion opinion = new Opinion();
		opinion.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		opinion.projectId = cursor.getInt(cursor.getColumnIndexOrThrow("project_id"));
		opinion.name = cursor.getString(cursor.getColumnIndexOrThrow("opinion_name"));
		opinion.weight = cursor.getInt(cursor.getColumnIndexOrThrow("weight"));
		opinion.enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) ==  1);
		return opinion;
	}
	
	/**
	 * Reads only the rating's ids and value, so it works on both queryRatings and
	 * queryRatingsForOption cursors even though they carry different extra columns.
	 */
	public static Rating ratingFromCursor(Cursor cursor) {
		Rating rating = new Rating();
		rating.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		rating.criterionId = cursor.getInt(cursor.getColumnIndexOrThrow("criterion_id"));
		rating.optionId = cursor.getInt(cursor.getColumnIndexOrThrow("option_id"));
		rating.opinionId = cursor.getInt(cursor.getColumnIndexOrThrow("opinion_id"));
		rating.value = cursor.getFloat(cursor.getColumnIndexOrThrow("value"));
		return rating;
	}

	public DecisionDatabase(Context aContext) {
		// Hands a fresh helper to AppDatabase, which supplies the db handle and context used by
		// every method below.
		super(aContext, new DatabaseHelper(aContext));
	}

	// ======== PROJECT

	public final void insertProject(Project aProject) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("project_name", aProject.name);
		// db.insert returns the new rowid, or -1 on failure. The value is narrowed to int and
		// stored in the model so the caller sees the new id.
		aProject.id = (int) db.insert("Project", null, initialValues);
	}
	
	public final Project getProject(int aId) {
		// Returns null when no project has this id; callers must check before use.
		Project item = null;
		Cursor cursor = db.query("Project", new String[] {"_id", "project_name" },
				"_id = " + aId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			item = new Project();
			item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			item.name = cursor.getString(cursor.getColumnIndexOrThrow("project_name"));
		}
		cursor.close();
		return item;
	}

	// ======== CATEGORY

	public final Category getCategory(int aId) {
		// type is selected but not copied into the Category, and a missing id yields null.
		Category item = null;
		Cursor cursor = db.query("Category", new String[] {"_id", "project_id", "type", "name" },
				"_id = " + aId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			item = new Category();
			item.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			item.projectId = cursor.getInt(cursor.getColumnIndexOrThrow("project_id"));
			item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		}
		cursor.close();
		return item;
	}
	
	public final Cursor queryCategories(int projectId, int type) {
		// Returns an open cursor of one project's categories of one type, sorted by name. The
		// caller must close it.
		return db.query("Category", new String[] {"_id", "type", "name"},
				"project_id = " + projectId + " AND type = " + type, null, null, null, "name" );
	}

	// ======== CRITERION

	public final void insertCriterion(Criterion aCriterion, boolean setDirty) {
		// enabled is not written, so a new row always gets the column default of 1 whatever
		// aCriterion.enabled holds.
		ContentValues initialValues = new ContentValues();
		initialValues.put("project_id", aCriterion.projectId);
		initialValues.put("criterion_name", aCriterion.name);
		initialValues.put("weight", aCriterion.weight);
		initialValues.put("type", aCriterion.type);
		initialValues.put("labels", aCriterion.labels);
		initialValues.put("negative", aCriterion.negative);
		initialValues.put("cat_id", aCriterion.catId > 0 ? aCriterion.catId : null);
		initialValues.put("condition", aCriterion.condition);
		initialValues.put("condition_value", aCriterion.conditionValue);
		initialValues.put("auto_rate", aCriterion.autoRate);
		initialValues.put("extract_expr", aCriterion.extractExpr);
		initialValues.put("vm_cost", aCriterion.vmCost);
		initialValues.put("formula", aCriterion.formula);
		aCriterion.id = (int) db.insert("Criterion", null, initialValues);
		if (setDirty) {
			// The sync task is started only when setDirty is true; copyProject passes false, so
			// copying starts no tasks.
			new CriterionSyncTask(this, aCriterion.id, aCriterion.projectId).start();
		}
	}
	
	public final void updateCriterion(Criterion aCriterion) {
		// Rewrites every editable column of the row matched by id; project_id is left as it is.
		ContentValues args = new ContentValues();
		args.put("criterion_name", aCriterion.name);
		args.put("weight", aCriterion.weight);
		args.put("type", aCriterion.type);
		args.put("labels", aCriterion.labels);
		args.put("enabled", aCriterion.enabled);
		args.put("negative", aCriterion.negative);
		args.put("cat_id", aCriterion.catId > 0 ? aCriterion.catId : null);
		args.put("condition", aCriterion.condition);
		args.put("condition_value", aCriterion.conditionValue);
		args.put("auto_rate", aCriterion.autoRate);
		args.put("extract_expr", aCriterion.extractExpr);
		args.put("vm_cost", aCriterion.vmCost);
		args.put("formula", aCriterion.formula);
		
		db.update("Criterion", args, "_id = " + aCriterion.id, null);
	}

	public final void setCriteriaEnabled(int projectId, boolean state) {
		// Sets enabled on every criterion of the project in one statement.
		ContentValues args = new ContentValues();
		args.put("enabled", state);
		db.update("Criterion", args, "project_id = " + projectId, null);
	}

	public final Criterion getCriterion(int aId) {
		Criterion item = null;
		// This column list must cover every name criterionFromCursor reads; dropping one makes
		// that mapper throw.
		Cursor cursor = db.query("Criterion",
				new String[] {
						"_id", "project_id", "criterion_name", "weight", "type", "labels", "enabled",
						"negative", "req_rating", "cat_id", "condition", "condition_value", 
						"auto_rate","vm_cost", "extract_expr", "formula" },
				"_id = " + aId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			item = criterionFromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	public final Criterion getCriterionByName(int projectID, String name) {
		Criterion item = null;
		// The name is bound as a LIKE pattern, so % and _ in it act as wildcards and SQLite
		// matches ASCII letters without regard to case. Only the first matching row is returned. A
		// null name becomes the text "null" through String.valueOf.
		Cursor cursor = db.query("Criterion",
				new String[] {
						"_id", "project_id", "criterion_name", "weight", "type", "labels", "enabled",
						"negative", "req_rating", "cat_id", "condition", "condition_value",
						"auto_rate","vm_cost", "extract_expr", "formula" },
				"project_id = " + projectID + " AND criterion_name LIKE ?", new String[] { String.valueOf(name) },
				null, null, null, null);
		if (cursor.moveToFirst()) {
			item = criterionFromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	// categ: sort by category first; onlyEn: enabled only; weighted: only types > 0
	public final Cursor queryCriteria(int projectID, int critID, boolean categ, boolean onlyEn, boolean weighted) {
		// The SQL is assembled by appending. For example, queryCriteria(4, 0, true, true, false)
		// gives "... WHERE c.project_id = 4  AND enabled = 1 ORDER BY ct.name, c.criterion_name
		// COLLATE NOCASE". The LEFT JOIN keeps criteria that have no category, and their category
		// column is null.
		StringBuffer sql = new StringBuffer(("SELECT c._id, c.project_id, c.criterion_name, c.type," +
				" c.weight, c.labels, c.negative, c.auto_rate, c.req_rating, c.enabled," +
				" c.cat_id, ct.name AS category," +
				" c.condition, c.condition_value," +
				" c.vm_cost," +
				" c.extract_expr, c.formula" +
				" FROM Criterion c LEFT JOIN Category ct ON c.cat_id = ct._id WHERE"
				+ " c.project_id = {0} ").replace("{0}", projectID+""));
		if (onlyEn) {
			sql.append(" AND enabled = 1");
		}
		// A critID of 0 means every criterion of the project; any other value narrows the result
		// to that one row.
		if (critID != 0) {
			sql.append(" AND c._id = " + critID);
		}
		if (weighted) {
			sql.append(" AND c.type > 0");
		}
		if (categ) {
			sql.append(" ORDER BY ct.name, c.criterion_name");
		} else {
			sql.append(" ORDER BY c.criterion_name");
		}

		// COLLATE NOCASE binds to the last ORDER BY term only. Criterion names sort without regard
		// to case, while the category sort stays case-sensitive and null categories come first.
		sql.append(" COLLATE NOCASE");
		return db.rawQuery(sql.toString(), null);
	}
	
	public final int countCriteria(int projectID, boolean weighted) {
		int ret = 0;
		// Here weighted counts only enabled criteria. Unlike the weighted flag of queryCriteria,
		// it does not test type.
		String sql = "SELECT COUNT(1) FROM Criterion WHERE project_id = ?";
		if (weighted) {
			sql += " AND enabled = 1";
		}
		Cursor cursor = db.rawQuery(sql, new String[] { projectID+"" });
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	// ======== OPTION

	public final void insertOption(Option aOption, boolean setDirty) {
		// Like insertCriterion, this never writes enabled, so the new option starts enabled.
		ContentValues initialValues = new ContentValues();
		initialValues.put("project_id", aOption.projectId);
		initialValues.put("option_name", aOption.name);
		initialValues.put("notes", aOption.notes);
		initialValues.put("cat_id", aOption.catId > 0 ? aOption.catId : null);
		aOption.id = (int) db.insert("Option", null, initialValues);
		if (setDirty) {
			// Starts an OptionSyncTask with this database, the new id and the project id only when
			// setDirty is true.
			new OptionSyncTask(this, aOption.id, aOption.projectId).start();
		}
	}

	public final void updateOption(Option aOption) {
		// Rewrites name, enabled, notes and category for the row matched by id.
		ContentValues args = new ContentValues();
		args.put("option_name", aOption.name);
		args.put("enabled", aOption.enabled);
		args.put("notes", aOption.notes);
		args.put("cat_id", aOption.catId > 0 ? aOption.catId : null);
		db.update("Option", args, "_id = " + aOption.id, null);
	}

	public final void setOptionsEnabled(int projectId, boolean state) {
		// Sets enabled on every option of the project in one statement.
		ContentValues args = new ContentValues();
		args.put("enabled", state);
		db.update("Option", args, "project_id = " + projectId, null);
	}

	public final Option getOption(int aId) {
		Option item = null;
		Cursor cursor = db.query("Option", new String[] {"_id", "project_id", "option_name",
				"enabled", "cat_id", "notes" }, "_id = " + aId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			item = optionFromCursor(cursor);
		}
		cursor.close();
		return item;
	}
	
	public final Option getOptionByName(int projectID, String name) {
		Option item = null;
		// Uses the same LIKE matching as getCriterionByName: wildcards are active, ASCII case is
		// ignored, and the first match is returned or null.
		Cursor cursor = db.query("Option",  new String[] {"_id", "project_id", "option_name", "enabled",
				"cat_id", "notes" }, "project_id = " + projectID + " AND option_name" + " LIKE ?",
				new String[] { String.valueOf(name) }, null, null, null, null);
		if (cursor.moveToFirst()) {
			item = optionFromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	public final Cursor queryOptions(int projectID, int optsID, boolean categ, boolean onlyEn) {
		// Works like queryCriteria. For example, queryOptions(2, 0, false, true) yields "... WHERE
		// o.project_id = 2  AND enabled = 1 ORDER BY o.option_name COLLATE NOCASE". The
		// unqualified enabled resolves to Option because Category has no such column.
		StringBuffer sql = new StringBuffer(("SELECT o._id, o.project_id, o.option_name, o.enabled, o.notes," +
				" o.cat_id, ct.name AS category " +
				" FROM Option o LEFT JOIN Category ct ON o.cat_id = ct._id WHERE o.project_id = {0} ")
				.replace("{0}", projectID+""));
		if (onlyEn) {
			sql.append(" AND enabled = 1");
		}
		if (optsID != 0) {
			sql.append(" AND o._id = " + optsID);
		}
		if (categ) {
			sql.append(" ORDER BY ct.name, o.option_name");
		} else {
			sql.append(" ORDER BY o.option_name");
		}
		sql.append(" COLLATE NOCASE");
		return db.rawQuery(sql.toString(), null);
	}

	public final int countOptions(int projectID, boolean onlyEn) {
		int ret = 0;
		String sql = "SELECT COUNT(1) FROM Option WHERE project_id = ?";
		// onlyEn adds the enabled test; otherwise disabled options are counted too.
		if (onlyEn) {
			sql += " AND enabled = 1";
		}
		Cursor cursor = db.rawQuery(sql, new String[] { projectID+"" });
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	// ======== OPINION
	
	public final void insertOpinion(Opinion aOpinion, boolean setDirty) {
		// weight and name are stored, but enabled is left to its default of 1.
		ContentValues initialValues = new ContentValues();
		initialValues.put("project_id", aOpinion.projectId);
		initialValues.put("opinion_name", aOpinion.name);
		initialValues.put("weight", aOpinion.weight);
		aOpinion.id = (int) db.insert("Opinion", null, initialValues);
		if (setDirty) {
			// Starts an OpinionSyncTask only when setDirty is true; copyProject passes false.
			new OpinionSyncTask(this, aOpinion.id, aOpinion.projectId).start();
		}
	}

	public final void updateOpinion(Opinion aOpinion) {
		// Rewrites name, weight and enabled for the row matched by id.
		ContentValues args = new ContentValues();
		args.put("opinion_name", aOpinion.name);
		args.put("weight", aOpinion.weight);
		args.put("enabled", aOpinion.enabled);
		db.update("Opinion", args, "_id = " + aOpinion.id, null);
	}

	public final void setOpinionsEnabled(int projectId, boolean state) {
		// Sets enabled on every opinion of the project in one statement.
		ContentValues args = new ContentValues();
		args.put("enabled", state);
		db.update("Opinion", args, "project_id = " + projectId, null);
	}

	public final Opinion getOpinion(int aId) {
		// Returns null when no opinion has this id.
		Opinion item = null;
		Cursor cursor = db.query("Opinion", new String[] {"_id", "project_id", "opinion_name",
				"weight", "enabled" }, "_id = " + aId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			item = opinionFromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	public final Cursor queryOpinions(int projectId, boolean weighted, boolean onlyEn) {
		// The weighted flag only chooses sorting by opinion_name. Without it the query has no
		// ORDER BY, so SQLite gives no promised order.
		String cond = "project_id = " + projectId;
		if (onlyEn) {
			cond += " AND enabled = 1";
		}
		return db.query("Opinion", new String[] {"_id", "opinion_name", "weight", "enabled", "project_id" },
				cond, null, null, null, weighted ? "opinion_name" : null);
	}

	public final int countOpinions(int projectID, boolean onlyEn) {
		int ret = 0;
		// With onlyEn false, disabled opinions are counted too.
		String sql = "SELECT COUNT(1) FROM Opinion WHERE project_id = ?";
		if (onlyEn) {
			sql += " AND enabled = 1";
		}
		Cursor cursor = db.rawQuery(sql, new String[] { projectID+"" });
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	// ======== FACT

	public final void insertFact(Answer aAnswer) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("option_id", aAnswer.optionId);
		initialValues.put("criterion_id", aAnswer.criterionId);
		initialValues.put("value", aAnswer.value);
		// No check for an existing fact is made, so calling this twice for one pair stores two
		// rows.
		aAnswer.id = (int) db.insert("Fact", null, initialValues);
	}
	
	public final boolean updateFact(Answer aAnswer) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("value", aAnswer.value);
		// Matches on the option and criterion pair, not on aAnswer.id. It returns false when no
		// row exists for the pair yet.
		return db.update("Fact", initialValues, "option_id = " + aAnswer.optionId + " AND " +
				"criterion_id" + " = " + aAnswer.criterionId, null) > 0;
	}
		
	public final Answer getFact(int optionId, int criterionId) {
		Answer item = null;
		// Uses queryFacts with no project filter, so the pair alone picks the row; the first match
		// or null is returned.
		Cursor cursor = queryFacts(0, optionId, criterionId, false, false);
		if (cursor.moveToFirst()) {
			item = factFromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	public final Cursor queryFactValues(int criterionID) {
		// The criterion id is pasted into the text in place of "?", not bound, and every row gets
		// the constant _id 0. DISTINCT removes repeated values, and they sort without regard to
		// case.
		String sql = ("SELECT DISTINCT 0 as _id, value FROM Fact WHERE criterion_id = ?" +
				" ORDER BY value COLLATE NOCASE").replace("?", criterionID + "");
		return db.rawQuery(sql, null);
	}

	public final Cursor queryFacts(int projectId, int optionId, int criterionId,
			boolean weighted, boolean distinct) {
		// The base text already has WHERE, so the indexOf checks below always find it and join
		// each filter with AND. For example, queryFacts(0, 7, 3, false, false) ends with "AND
		// option_id = 7 AND criterion_id = 3". The inner joins drop facts whose option or
		// criterion row is missing.
		StringBuffer sql = new StringBuffer("SELECT f._id, f.option_id, o.option_name," +
					" f.criterion_id, c.criterion_name, f.value FROM Fact f, Option o," +
					" Criterion c WHERE o._id = f.option_id AND   c._id = f.criterion_id");
		if (projectId != 0) {
			sql.append(" AND o.project_id = " + projectId);
		}
		if (optionId != 0) {
			sql.append(sql.indexOf("WHERE") != -1 ? " AND " : " WHERE ");
			sql.append("option_id = " + optionId);
		}
		if (criterionId != 0) {
			sql.append(sql.indexOf("WHERE") != -1  ? " AND " : " WHERE ");
			sql.append("criterion_id = " + criterionId);
		}
		if (weighted) {
			sql.append(" AND c.enabled = 1 AND o.enabled = 1");
		}
		// distinct only adds sorting by criterion name; it does not remove duplicate rows.
		if (distinct) {
			sql.append(" ORDER BY criterion_name COLLATE NOCASE");
		}
		return db.rawQuery(sql.toString(), null);
	}

	// ======== RATING

	public final void updateRating(Rating aRating) {
		ContentValues args = new ContentValues();
		// Only value changes; the row is found by its id, so the three foreign ids stay fixed.
		args.put("value", aRating.value);
		db.update("Rating", args, "_id = " + aRating.id, null);
	}

	public final Rating getRating(int optionID, int criterionID, int opinionID) {
		Rating item = null;
		// Goes through queryRatings, which keeps only criteria with type > 0, so a rating for any
		// other criterion type comes back as null.
		Cursor cursor = queryRatings(0, optionID, criterionID, opinionID, false, false);
		if (cursor.moveToFirst()) {
			item = ratingFromCursor(cursor);
		}
		cursor.close();
		return item;
	}

	public final void resetRatings(int criterionID) {
		// Zeroes the rating of this criterion for every option and opinion at once.
		ContentValues args = new ContentValues();
		args.put("value", 0);
		db.update("Rating", args, "criterion_id = " + criterionID, null);
	}

	public final Cursor queryRatingsForOption(int optionID, boolean onlyEn) {
		// Inner joins drop ratings whose criterion or opinion row is missing, and the LEFT JOIN
		// keeps uncategorised criteria. Both weights are aliased as c_weight and o_weight, so the
		// two columns named weight stay apart.
		StringBuffer sql = new StringBuffer("SELECT r._id, r.value, r.criterion_id," +
				" r.option_id, r.opinion_id, c._id, c.criterion_name, c.type," +
				" c.weight AS c_weight, c.labels, c.negative, c.req_rating," +
				" c.cat_id, ct.name AS cat_name, c.condition, c.condition_value," +
				" c.vm_cost, o.weight AS o_weight" +
				" FROM Rating r INNER JOIN Criterion c ON r.criterion_id = c._id" +
				" INNER JOIN Opinion o ON r.opinion_id = o._id" +
				" LEFT JOIN Category ct ON c.cat_id = ct._id" +
				" WHERE r.option_id = ? " + " AND c.type > 0");
		if (onlyEn) {
			sql.append(" AND c.enabled = 1 AND o.enabled = 1");
		}
		return db.rawQuery(sql.toString(), new String[] { Integer.toString(optionID) });
	}


	public final Cursor queryRatings(int projectId, int optionId, int criterionId, int opinionId,
			boolean weighted, boolean distinct) {
		// The LEFT JOIN brings in the matching fact value as fact, or null when none exists. For
		// example, criterionId 5 with distinct true appends "AND r.criterion_id = 5 ORDER BY
		// option_name COLLATE NOCASE"; with no criterion filter the sort is by criterion name.
		StringBuffer sql = new StringBuffer("SELECT r._id, r.option_id, o.option_name, r.criterion_id," +
				" c.criterion_name, c.type, c.labels, c.negative, c.auto_rate, c.req_rating," +
				" c.vm_cost, r.opinion_id, r.value," +
				" f.value AS fact" +
				" FROM Rating r" +
				" INNER JOIN Option o ON o._id = r.option_id" +
				" INNER JOIN Criterion c ON c._id = r.criterion_id" +
				" LEFT JOIN Fact f ON f.option_id = r.option_id" +
				" AND f.criterion_id = r.criterion_id" +
				" WHERE c.type > 0 ");
		if (projectId != 0) {
			sql.append(" AND o.project_id = " + projectId);
		}
		if (optionId != 0) {
			sql.append(" AND r.option_id = " + optionId);
		}
		String sortField = "criterion_name";
		if (criterionId != 0) {
			sql.append(" AND r.criterion_id = " + criterionId);
			sortField = "option_name";
		}
		if (opinionId != 0) {
			sql.append(" AND r.opinion_id = " + opinionId);
		}
		if (weighted) {
			sql.append(" AND c.enabled = 1 AND o.enabled = 1");
		}
		if (distinct) {
			sql.append(" ORDER BY " + sortField + " COLLATE NOCASE");
		}
		return db.rawQuery(sql.toString(), null);
	}

	// Copies the project with all its items under the name "copy of ..."
	public final Project copyProject(int aProjId) {
		// Both maps take an id in the source project to the new id of its copy. Criteria and
		// opinions are copied before options, because each option's facts and ratings need these
		// maps filled. Categories are not copied, so copied criteria and options keep the source
		// project's cat_id values.
		HashMap<Integer, Integer> criterionMap = new HashMap<Integer, Integer> (); // <old, new>
		HashMap<Integer, Integer> opinionMap = new HashMap<Integer, Integer> (); // <old, new>
		// copy Project

		Project proj = getProject(aProjId);
		// The loaded Project object is reused. insertProject overwrites its id, so from here on
		// proj is the new copy, and it is what the method returns.
		proj.name = context.getString(R.string.copy_of) + " " + proj.name;
		insertProject(proj);

		// ref cursors
		Cursor critCursor = queryCriteria(aProjId, 0, false, false, false);
		// These cursors are opened with no filters, so disabled items are copied as well.
		Cursor optsCursor = queryOptions(aProjId, 0, false, false);
		Cursor oppsCursor = queryOpinions(aProjId, false, false);

		// copy criteria
		while (critCursor.moveToNext()) {
			Criterion itemCopy = criterionFromCursor(critCursor);
			int oldId = itemCopy.id;

			itemCopy.projectId = proj.id;
			// insertCriterion overwrites itemCopy.id with the new row id, which is why oldId is
			// saved first.
			insertCriterion(itemCopy, false); // itemCopy.id !
			criterionMap.put(oldId, itemCopy.id);
		}
		critCursor.close();
		
		// copy opinions
		while (oppsCursor.moveToNext()) {
			Opinion itemCopy = opinionFromCursor(oppsCursor);
			int oldId = itemCopy.id;

			itemCopy.projectId = proj.id;
			insertOpinion(itemCopy, false);
			opinionMap.put(oldId, itemCopy.id);
		}
		oppsCursor.close();

		// copy options with their facts, links and ratings
		while (optsCursor.moveToNext()) {
			Option optionCopy = optionFromCursor(optsCursor);

			int oldOptionId = optionCopy.id;

			optionCopy.projectId = proj.id;

			insertOption(optionCopy, false);

			// Filters by the old option only. Each fact's criterion id is then translated through
			// criterionMap to the matching copy.
			Cursor oldFacts = queryFacts(0, oldOptionId, 0, false, false);
			while (oldFacts.moveToNext()) {
				Answer anAnswerCopy = factFromCursor(oldFacts);
				anAnswerCopy.optionId = optionCopy.id;
				anAnswerCopy.criterionId = criterionMap.get(anAnswerCopy.criterionId);
				insertFact(anAnswerCopy);
			}
			oldFacts.close();

			Cursor links = queryLinks(oldOptionId);
			while (links.moveToNext()) {
				Link link = new Link();
				// id and option_id are read but then replaced; insertLink gives the link a fresh
				// id under the copied option.
				link.id = links.getInt(links.getColumnIndexOrThrow("_id"));
				link.optionId = links.getInt(links.getColumnIndexOrThrow("option_id"));
				link.title = links.getString(links.getColumnIndexOrThrow("title"));
				link.url = links.getString(links.getColumnIndexOrThrow("url"));
				link.optionId = optionCopy.id;
				insertLink(link);
			}
			links.close();

			// onlyEn is false, so ratings tied to disabled criteria or opinions are copied. The
			// query's type > 0 filter still leaves out ratings of criteria with any other type.
			Cursor ratings = queryRatingsForOption(oldOptionId, false);

			while (ratings.moveToNext()) {
				Rating ratingCopy = ratingFromCursor(ratings);
				ratingCopy.optionId = optionCopy.id;
				ratingCopy.criterionId = criterionMap.get(ratingCopy.criterionId);
				ratingCopy.opinionId = opinionMap.get(ratingCopy.opinionId);
				ContentValues ratingArgs = new ContentValues();
				ratingArgs.put("criterion_id", ratingCopy.criterionId);
				ratingArgs.put("option_id", ratingCopy.optionId);
				ratingArgs.put("opinion_id", ratingCopy.opinionId);
				ratingArgs.put("value", ratingCopy.value);
				// The rating is inserted directly with the translated criterion, option and
				// opinion ids, since there is no insertRating method.
				ratingCopy.id = (int) db.insert("Rating", null, ratingArgs);
			}
			ratings.close();
		}

		optsCursor.close();
		return proj;
	}

	// ====Link

	public final Cursor queryLinks(int optionId) {
		// The option id is pasted into the text in place of "?" rather than bound.
		String sql = "SELECT _id, option_id, title, url FROM Link WHERE option_id = ?"
				.replace("?", optionId + "");
		return db.rawQuery(sql, null);
	}

	public final void insertLink(Link aLink) {
		// Stores title and url as given, and writes the new row id back into aLink.id.
		ContentValues initialValues = new ContentValues();
		initialValues.put("option_id", aLink.optionId);
		initialValues.put("title", aLink.title);
		initialValues.put("url", aLink.url);
		aLink.id = (int) db.insert("Link", null, initialValues);
	}
}
