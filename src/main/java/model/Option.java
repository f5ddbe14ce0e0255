/*
 * Plain record of an option row; the getters serve readers such as ChartsFragment's labels.
 */
package model;

/**
 * One option of a project, the thing being decided on.
 */
public class Option {
	public int id;
	public int projectId;
	public String name;
	public boolean enabled;
	public String notes;
	public int catId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
