/*
 * Serializable, so an answer can go into an Intent extra or a Bundle. The empty constructor leaves
 * id at 0 and value null.
 */
package model;

import java.io.Serializable;

/**
 * A fact: the value an option has for one criterion.
 */
public class Answer implements Serializable {
	public int id;
	public int optionId;
	public int criterionId;
	public String value;

	public Answer() {
	}

	public Answer(int optionId, int criterionId, String value) {
		this.optionId = optionId;
		this.criterionId = criterionId;
		this.value = value;
	}
}
