/*
 * Plain record of a category row; its type is not kept here.
 */
package model;

/**
 * A named group of criteria (type 0) or of options (type 1).
 */
public class Category {
	public int id;
	public int projectId;
	public String name;
}
