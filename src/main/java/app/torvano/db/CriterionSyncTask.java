/*
 * Inserts the missing Rating rows for one new item in a single SQL statement; subclasses only
 * change which column the id is matched on.
 */
package app.torvano.db;

/**
 * Gives a new criterion its Rating rows (value 0) against every option and opinion of the
 * project, so the ratings lists show it. Rows that exist already are kept. start() writes them
 * before it returns, so what the caller writes next for the new item, such as its ratings from
 * facts, finds them and adds no second row.
 */
public class CriterionSyncTask {

	public final DecisionDatabase database;
	public final int itemId;
	public final int projectId;
	/** The column that holds the new item's id in the cross join below. */
	public String itemColumn = "c._id";

	public CriterionSyncTask(DecisionDatabase database, int itemId, int projectId) {
		this.database = database;
		this.itemId = itemId;
		this.projectId = projectId;
	}

	public void start() {
		// The cross join pairs every criterion, option and opinion of the project, the filter
		// keeps the new item's combinations, and NOT EXISTS skips any already stored. Example: 3
		// options and 2 opinions give a new criterion 6 rows; with no opinions the join is empty
		// and nothing is inserted.
		database.db.execSQL("INSERT INTO Rating (criterion_id, option_id, opinion_id, value)" +
				" SELECT c._id, o._id, p._id, 0 FROM Criterion c, Option o, Opinion p" +
				" WHERE c.project_id = ? AND o.project_id = ? AND p.project_id = ? AND " + itemColumn + " = ?" +
				" AND NOT EXISTS (SELECT 1 FROM Rating r WHERE r.criterion_id = c._id" +
				" AND r.option_id = o._id AND r.opinion_id = p._id)",
				new Object[] { projectId, projectId, projectId, itemId });
	}
}
