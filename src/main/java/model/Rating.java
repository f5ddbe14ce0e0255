/*
 * Plain holder of one rating's ids and value, read and set directly.
 */
package model;

/**
 * How one opinion rates one option on one criterion.
 */
public class Rating {
	public int id;
	public int criterionId;
	public int optionId;
	public int opinionId;
	public float value;

	public float getValue() {
		return value;
	}
}
