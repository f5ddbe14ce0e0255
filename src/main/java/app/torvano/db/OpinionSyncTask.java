package app.torvano.db;

/**
 * Gives a new opinion its Rating rows (value 0) against every criterion and option of the project.
 */
public class OpinionSyncTask extends CriterionSyncTask {

	public OpinionSyncTask(DecisionDatabase database, int itemId, int projectId) {
		super(database, itemId, projectId);
		itemColumn = "p._id";
	}
}
