/*
 * Matches the new opinion on p._id. Once its zero rows exist, RankingCalculator.updateAutoRatings
 * runs, so the ratings it writes find those rows.
 */
package app.torvano.db;

import app.ranking.RankingCalculator;

/**
 * Gives a new opinion its Rating rows against every criterion and option of the project: 0, and
 * for the criteria rated from their facts the rating the facts give, as for the other opinions.
 */
public class OpinionSyncTask extends CriterionSyncTask {

	public OpinionSyncTask(DecisionDatabase database, int itemId, int projectId) {
		super(database, itemId, projectId);
		itemColumn = "p._id";
	}

	@Override
	public void start() {
		super.start();
		RankingCalculator.updateAutoRatings(projectId, 0);
	}
}
