/*
 * Moves a project between the database and files. exportProject walks categories, criteria,
 * opinions and options through database cursors and writes them with an XmlSerializer in the order
 * importXml needs. importXml gives each item a new database id as it meets it, and later
 * references look that id up by the id written in the file. importXml runs in one transaction and
 * calls syncRatings before committing. importCsv stores readCsv's rows as facts and syncs the same
 * way, and every method works through the shared Program.database.
 */
package transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import com.talvenor.torvano.ui.Program;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.torvano.db.CriterionSyncTask;
import app.torvano.db.DecisionDatabase;
import model.Answer;
import model.Criterion;
import model.Link;
import model.Opinion;
import model.Option;
import model.Project;
import model.Rating;
import util.FileShare;

/**
 * The project file: a plain XML of the project's items, and CSV tables of facts.
 *
 * <pre>
 * &lt;project name=""&gt;
 *   &lt;category id="" type="" name=""/&gt;
 *   &lt;criterion id="" name="" weight="" type="" category="" ... formula=""/&gt;
 *   &lt;opinion id="" name="" weight="" enabled=""/&gt;
 *   &lt;option id="" name="" notes="" enabled="" category=""&gt;
 *     &lt;fact criterion=""&gt;value&lt;/fact&gt;
 *     &lt;link title="" url=""/&gt;
 *     &lt;rating criterion="" opinion="" value=""/&gt;
 *   &lt;/option&gt;
 * &lt;/project&gt;
 * </pre>
 * Ids only tie the items of one file together; an import gives them new ones.
 */
public final class ProjectTransfer {

	/**
	 * Writes the project's categories and criteria, and as asked its options with their facts
	 * and links, its opinions and its ratings. A template goes to "name.xml" in the templates
	 * folder, any other file to the app's external files folder, with the time in its name when
	 * asked. Returns the file's path.
	 */
	public static String exportProject(Context context, int projectId, String name, boolean timestamp,
			boolean withOptions, boolean withOpinions, boolean withRatings, boolean template) throws IOException {
		DecisionDatabase database = Program.database;
		// With timestamp set, the file name is the name, an underscore and the time as
		// yyyyMMdd_HHmmss, so repeated exports get separate files. Without it, an earlier file of
		// the same name is overwritten by the FileOutputStream.
		String fileName = timestamp ? name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) : name;
		// A null folder name makes getExternalFilesDir return the app's own external folder, so
		// only templates go into a subfolder.
		File file = new File(context.getExternalFilesDir(template ? "templates" : null), fileName + ".xml");
		OutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "project");
			attribute(xml, "name", name);
			// Category type 0 is always written; type 1, the kind the option list groups by, only
			// when options go out, so the loop runs once or twice.
			for (int type = 0; type <= (withOptions ? 1 : 0); type++) {
				Cursor cursor = database.queryCategories(projectId, type);
				while (cursor.moveToNext()) {
					xml.startTag(null, "category");
					// The database id is written so that criteria and options can name their
					// category; the import replaces it with a new one.
					attribute(xml, "id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					attribute(xml, "type", type);
					attribute(xml, "name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
					xml.endTag(null, "category");
				}
				cursor.close();
			}
			// Criteria come before opinions and options, so that on import every fact and rating
			// finds its criterion already mapped.
			Cursor cursor = database.queryCriteria(projectId, 0, false, false, false);
			while (cursor.moveToNext()) {
				Criterion criterion = DecisionDatabase.criterionFromCursor(cursor);
				xml.startTag(null, "criterion");
				// Every field goes through attribute, so null strings such as a missing formula
				// are left out and read back as null. Numbers and booleans are written with
				// String.valueOf, e.g. true as "true", which is the text the import compares
				// against.
				attribute(xml, "id", criterion.id);
				attribute(xml, "name", criterion.name);
				attribute(xml, "weight", criterion.weight);
				attribute(xml, "type", criterion.type);
				attribute(xml, "labels", criterion.labels);
				attribute(xml, "enabled", criterion.enabled);
				attribute(xml, "negative", criterion.negative);
				attribute(xml, "condition", criterion.condition);
				attribute(xml, "conditionValue", criterion.conditionValue);
				attribute(xml, "category", criterion.catId);
				attribute(xml, "autoRate", criterion.autoRate);
				attribute(xml, "vmCost", criterion.vmCost);
				attribute(xml, "extractExpr", criterion.extractExpr);
				attribute(xml, "formula", criterion.formula);
				xml.endTag(null, "criterion");
			}
			cursor.close();
			if (withOpinions) {
				// Opinions precede options because each rating names its opinion by its id in the
				// file.
				cursor = database.queryOpinions(projectId, false, false);
				while (cursor.moveToNext()) {
					Opinion opinion = DecisionDatabase.opinionFromCursor(cursor);
					xml.startTag(null, "opinion");
					attribute(xml, "id", opinion.id);
					attribute(xml, "name", opinion.name);
					attribute(xml, "weight", opinion.weight);
					attribute(xml, "enabled", opinion.enabled);
					xml.endTag(null, "opinion");
				}
				cursor.close();
			}
			if (withOptions) {
				cursor = database.queryOptions(projectId, 0, false, false);
				while (cursor.moveToNext()) {
					Option option = DecisionDatabase.optionFromCursor(cursor);
					xml.startTag(null, "option");
					attribute(xml, "id", option.id);
					attribute(xml, "name", option.name);
					attribute(xml, "notes", option.notes);
					attribute(xml, "enabled", option.enabled);
					attribute(xml, "category", option.catId);
					// Facts, links and ratings are nested inside their option, so on import they
					// belong to the option read last; each inner cursor is closed before the next
					// is opened.
					Cursor items = database.queryFacts(0, option.id, 0, false, false);
					while (items.moveToNext()) {
						Answer fact = DecisionDatabase.factFromCursor(items);
						xml.startTag(null, "fact");
						attribute(xml, "criterion", fact.criterionId);
						// The fact's value is the element's text rather than an attribute, with
						// any special characters escaped by the serializer.
						xml.text(fact.value);
						xml.endTag(null, "fact");
					}
					items.close();
					items = database.queryLinks(option.id);
					while (items.moveToNext()) {
						xml.startTag(null, "link");
						attribute(xml, "title", items.getString(items.getColumnIndexOrThrow("title")));
						attribute(xml, "url", items.getString(items.getColumnIndexOrThrow("url")));
						xml.endTag(null, "link");
					}
					items.close();
					if (withRatings) {
						// Without withRatings no rating is written, and importXml has syncRatings
						// create them instead.
						items = database.queryRatings(0, option.id, 0, 0, false, false);
						while (items.moveToNext()) {
							Rating rating = DecisionDatabase.ratingFromCursor(items);
							xml.startTag(null, "rating");
							attribute(xml, "criterion", rating.criterionId);
							attribute(xml, "opinion", rating.opinionId);
							attribute(xml, "value", rating.value);
							xml.endTag(null, "rating");
						}
						items.close();
					}
					xml.endTag(null, "option");
				}
				cursor.close();
			}
			xml.endTag(null, "project");
			xml.endDocument();
		} finally {
			// The stream is closed even when writing throws; the path is returned only after the
			// whole document was written.
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Writes nothing for a null value, so on import the attribute reads as null, which number
	 * turns into 0 and the boolean checks into their defaults.
	 */
	public static void attribute(XmlSerializer xml, String name, Object value) throws IOException {
		if (value != null) {
			xml.attribute(null, name, String.valueOf(value));
		}
	}

	/**
	 * Reads a project file into the project, or with projectId 0 into a new project under the
	 * file's name. Ratings that the file lacks are made as for any new item.
	 */
	public static void importXml(InputStream stream, int projectId) throws Exception {
		DecisionDatabase database = Program.database;
		// The three maps take the id written in the file to the id the insert gave. They fill only
		// while reading, so a reference to an item later in the file, or to one not in it,
		// resolves to 0.
		HashMap<String, Integer> categories = new HashMap<String, Integer>();
		HashMap<String, Integer> criteria = new HashMap<String, Integer>();
		HashMap<String, Integer> opinions = new HashMap<String, Integer>();
		// The option read last, to which fact, link and rating tags attach. Such a tag before any
		// option throws a NullPointerException, and the whole import rolls back.
		Option option = null;
		XmlPullParser xml = Xml.newPullParser();
		// A null encoding lets the parser take it from the XML declaration.
		xml.setInput(stream, null);
		// all of the file or nothing: a file cut off leaves no half-made project
		database.db.beginTransaction();
		try {
			// Only start tags are acted on; text, end tags and unknown tags are passed over, and
			// elements are matched by name regardless of nesting.
			while (xml.next() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = xml.getName();
				// With a project id given, the project tag and its name are ignored. Otherwise a
				// new project is inserted and its id used for everything that follows, so the
				// project tag must come first.
				if (tag.equals("project") && projectId == 0) {
					Project project = new Project();
					project.name = xml.getAttributeValue(null, "name");
					database.insertProject(project);
					projectId = project.id;
				} else if (tag.equals("category")) {
					ContentValues values = new ContentValues();
					values.put("project_id", projectId);
					values.put("type", number(xml, "type"));
					values.put("name", xml.getAttributeValue(null, "name"));
					// The category's new id is the row id the insert returns, stored under the
					// file's id.
					categories.put(xml.getAttributeValue(null, "id"), (int) database.db.insert("Category", null, values));
				} else if (tag.equals("criterion")) {
					Criterion criterion = new Criterion();
					criterion.projectId = projectId;
					criterion.name = xml.getAttributeValue(null, "name");
					criterion.weight = number(xml, "weight");
					criterion.type = number(xml, "type");
					criterion.labels = xml.getAttributeValue(null, "labels");
					// Enabled holds unless the file says "false", so a missing attribute enables;
					// negative, autoRate and vmCost hold only for "true".
					criterion.enabled = !"false".equals(xml.getAttributeValue(null, "enabled"));
					criterion.negative = "true".equals(xml.getAttributeValue(null, "negative"));
					criterion.condition = number(xml, "condition");
					criterion.conditionValue = xml.getAttributeValue(null, "conditionValue");
					// The category attribute holds the file's id; id maps it to the new one, or 0
					// if unknown.
					criterion.catId = id(categories, xml, "category");
					criterion.autoRate = "true".equals(xml.getAttributeValue(null, "autoRate"));
					criterion.vmCost = "true".equals(xml.getAttributeValue(null, "vmCost"));
					criterion.extractExpr = xml.getAttributeValue(null, "extractExpr");
					criterion.formula = xml.getAttributeValue(null, "formula");
					database.insertCriterion(criterion, false);
					if (!criterion.enabled) {
						database.updateCriterion(criterion);
					}
					// Mapped only after insertCriterion has set criterion.id.
					criteria.put(xml.getAttributeValue(null, "id"), criterion.id);
				} else if (tag.equals("opinion")) {
					Opinion opinion = new Opinion();
					opinion.projectId = projectId;
					opinion.name = xml.getAttributeValue(null, "name");
					opinion.weight = number(xml, "weight");
					opinion.enabled = !"false".equals(xml.getAttributeValue(null, "enabled"));
					database.insertOpinion(opinion, false);
					if (!opinion.enabled) {
						database.updateOpinion(opinion);
					}
					opinions.put(xml.getAttributeValue(null, "id"), opinion.id);
				} else if (tag.equals("option")) {
					option = new Option();
					option.projectId = projectId;
					option.name = xml.getAttributeValue(null, "name");
					option.notes = xml.getAttributeValue(null, "notes");
					option.enabled = !"false".equals(xml.getAttributeValue(null, "enabled"));
					option.catId = id(categories, xml, "category");
					database.insertOption(option, false);
					if (!option.enabled) {
						database.updateOption(option);
					}
				} else if (tag.equals("fact")) {
					int criterionId = id(criteria, xml, "criterion");
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the loop goes on after the fact; an unmapped criterion gives 0.
					database.insertFact(new Answer(option.id, criterionId, xml.nextText()));
				} else if (tag.equals("link")) {
					Link link = new Link();
					link.optionId = option.id;
					link.title = xml.getAttributeValue(null, "title");
					link.url = xml.getAttributeValue(null, "url");
					database.insertLink(link);
				} else if (tag.equals("rating")) {
					ContentValues values = new ContentValues();
					values.put("criterion_id", id(criteria, xml, "criterion"));
					values.put("option_id", option.id);
					values.put("opinion_id", id(opinions, xml, "opinion"));
					// A rating without a value, or with a non-number, throws here and the import
					// rolls back.
					values.put("value", Float.parseFloat(xml.getAttributeValue(null, "value")));
					database.db.insert("Rating", null, values);
				}
			}
			// Runs inside the transaction, before it is marked successful, so the ratings it
			// creates commit or roll back with the rest.
			syncRatings(projectId);
			database.db.setTransactionSuccessful();
		} finally {
			// setTransactionSuccessful is reached only when every tag was read; without it
			// endTransaction rolls everything back. The stream is closed either way.
			database.db.endTransaction();
			stream.close();
		}
	}

	/**
	 * A missing attribute gives 0; a present one must be a whole number or parseInt throws, so
	 * "2.5" fails the import.
	 */
	public static int number(XmlPullParser xml, String name) {
		String value = xml.getAttributeValue(null, name);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** The new id of the item the attribute names in the file, 0 for none. */
	public static int id(HashMap<String, Integer> ids, XmlPullParser xml, String name) {
		Integer id = ids.get(xml.getAttributeValue(null, name));
		return id == null ? 0 : id;
	}

	/** Gives every criterion, option and opinion of the project the ratings it lacks. */
	public static void syncRatings(int projectId) {
		// itemColumn is set before start, pointing the task at the project id that both arguments
		// carry.
		CriterionSyncTask sync = new CriterionSyncTask(Program.database, projectId, projectId);
		sync.itemColumn = "c.project_id";
		sync.start();
	}

	/**
	 * Splits comma separated lines into cells; a cell in double quotes may hold commas, and "" in
	 * it stands for one quote. Blank lines are skipped.
	 */
	public static List<String[]> readCsv(InputStream stream) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		// Lines split on \n or \r\n, so a quoted cell cannot span lines; whitespace-only lines are
		// dropped before any cell is read.
		for (String line : FileShare.readText(stream).split("\r?\n")) {
			if (FileShare.isBlank(line)) {
				continue;
			}
			List<String> cells = new ArrayList<String>();
			StringBuilder cell = new StringBuilder();
			// Quote state is per line, and a quote inside a cell toggles it, so x"y"z reads as
			// xyz.
			boolean quoted = false;
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				// Inside quotes, a doubled quote adds one quote and skips the second: "a""b" gives
				// a"b.
				if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append(ch);
					i++;
				} else if (ch == '"') {
					quoted = !quoted;
				} else if (ch == ',' && !quoted) {
					cells.add(cell.toString());
					cell.setLength(0);
				} else {
					cell.append(ch);
				}
			}
			// The last cell is added after the loop, so a trailing comma yields an empty last cell
			// and every row has at least one cell.
			cells.add(cell.toString());
			rows.add(cells.toArray(new String[0]));
		}
		return rows;
	}

	/**
	 * Stores a table's cells as facts. The first row names the criteria and the first column the
	 * options, or the other way round when optionsAsRows is false. A name not yet in the project
	 * is added when its flag is set; else its cells are skipped.
	 */
	public static void importCsv(List<String[]> rows, int projectId, boolean optionsAsRows,
			boolean addCriteria, boolean addOptions) {
		DecisionDatabase database = Program.database;
		// The first row must exist, or get throws. Both rows and header are walked from index 1,
		// so the top-left cell is never read.
		String[] header = rows.get(0);
		for (int r = 1; r < rows.size(); r++) {
			String[] row = rows.get(r);
			// Cells beyond the header's width are ignored, and a short row simply ends early.
			for (int c = 1; c < row.length && c < header.length; c++) {
				String value = row[c].trim();
				// With optionsAsRows, a header [ , Price, Seats] and a row [Car, 12000, 5] give
				// Car the Price fact 12000 and the Seats fact 5. With it false, the header holds
				// the option names and the first column the criteria.
				String optionName = (optionsAsRows ? row[0] : header[c]).trim();
				String criterionName = (optionsAsRows ? header[c] : row[0]).trim();
				// Empty values, and cells whose option or criterion name is empty after trimming,
				// are skipped before any lookup.
				if (value.length() == 0 || optionName.length() == 0 || criterionName.length() == 0) {
					continue;
				}
				Option option = database.getOptionByName(projectId, optionName);
				// An added option is found by name for the table's later cells. It is added even
				// when this cell's criterion then turns out missing and the cell is skipped.
				if (option == null && addOptions) {
					option = new Option();
					option.projectId = projectId;
					option.name = optionName;
					database.insertOption(option, false);
				}
				Criterion criterion = database.getCriterionByName(projectId, criterionName);
				if (criterion == null && addCriteria) {
					// the editor's defaults for a new criterion: stars, medium weight
					criterion = new Criterion();
					criterion.projectId = projectId;
					criterion.name = criterionName;
					criterion.type = 1;
					criterion.weight = 3;
					database.insertCriterion(criterion, false);
				}
				if (option == null || criterion == null) {
					continue;
				}
				Answer fact = new Answer(option.id, criterion.id, value);
				// An existing fact is overwritten; updateFact returning false means there was
				// none, so one is inserted.
				if (!database.updateFact(fact)) {
					database.insertFact(fact);
				}
			}
		}
		// Runs once after all cells, giving added options and criteria their ratings. The facts
		// are written one by one outside any transaction, so a failure partway leaves the earlier
		// cells stored.
		syncRatings(projectId);
	}
}
