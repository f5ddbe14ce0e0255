/*
 * Plain record of a project row; its name becomes MainActivity's title.
 */
package model;

/**
 * A decision project, the owner of all other items.
 */
public class Project {
	public int id;
	public String name;
}
