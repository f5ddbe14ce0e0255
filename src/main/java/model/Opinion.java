/*
 * Plain record of an opinion row; enabled is what the list's check boxes toggle.
 */
package model;

/**
 * A point of view whose weight scales the ratings given under it.
 */
public class Opinion {
	public int id;
	public int projectId;
	public String name;
	public int weight;
	public boolean enabled;
}
