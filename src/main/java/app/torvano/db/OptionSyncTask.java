/*
 * Matches the new option on o._id; start is inherited unchanged, so only zero rows are added.
 */
package app.torvano.db;

/**
 * Gives a new option its Rating rows (value 0) against every criterion and opinion of the project.
 */
public class OptionSyncTask extends CriterionSyncTask {

	public OptionSyncTask(DecisionDatabase database, int itemId, int projectId) {
		super(database, itemId, projectId);
		itemColumn = "o._id";
	}
}
