/*
 * Plain record of a criterion row, read and written whole: ItemsFragment loads one, changes
 * enabled and stores it back through updateCriterion.
 */
package model;

/**
 * One criterion of a project. type 0 is a fact only, 1 stars, 2 yes/no, 3 a scale of 0 to 10,
 * 4 a percent, 5 smileys and 6 labels.
 */
public class Criterion {
	public int id;
	public int projectId;
	public String name;
	public int weight;
	public int type;
	public String labels;
	public boolean enabled;
	public boolean negative;
	public int condition;
	public String conditionValue;
	public int catId;
	public boolean autoRate;
	public boolean vmCost;
	public String extractExpr;
	public String formula;
}
