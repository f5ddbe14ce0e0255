/*
 * Result holder filled by RankingCalculator and read through getters whose names differ from the
 * fields: getPosition returns rank, getValueRatio returns normalizedScore and getHighlights
 * returns criterionScores.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/**
 * An option with the scores RankingCalculator gave it.
 */
public class RankedOption {
	public Option option;
	public int rank;
	public int points;
	public float score;
	/** The option's cost in value-for-money mode, else 0. */
	public float cost;
	/** The score scaled by the lowest cost over this option's cost. */
	public float normalizedScore;
	/** The cost at which this option would match the first one's value for money. */
	public float targetCost;
	public HashMap<Integer, CategoryScore> categoryScores;
	/** Highlights: criterion name to points, best first. */
	public Map<String, Float> criterionScores;

	/**
	 * Points and score of one category of criteria.
	 */
	public static class CategoryScore {
		public String name;
		public float points;
		public float maxPoints;
		public float score;
	}

	public int getPosition() {
		return rank;
	}

	public Option getOption() {
		return option;
	}

	/**
	 * ChartsFragment treats this as a score out of 10 and draws it as a bar up to 100.
	 */
	public float getScore() {
		return score;
	}

	public float getCost() {
		return cost;
	}

	public float getValueRatio() {
		return normalizedScore;
	}

	public float getTargetCost() {
		return targetCost;
	}

	/**
	 * The getters hand out the maps themselves, so changes a caller makes show in this object.
	 */
	public HashMap<Integer, CategoryScore> getCategoryScores() {
		return categoryScores;
	}

	public Map<String, Float> getHighlights() {
		return criterionScores;
	}
}
