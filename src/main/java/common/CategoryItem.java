/*
 * Pairs a category id with its name; toString gives the name, which an ArrayAdapter shows.
 */
package common;

/**
 * A spinner entry: a category's id, shown by its name.
 */
public final class CategoryItem {
	public final int id;
	public final String name;

	public CategoryItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
