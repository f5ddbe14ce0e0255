/*
 * Uses compareToIgnoreCase, so apple and Apple compare as equal.
 */
package app.torvano.db;

import java.util.Comparator;

/**
 * Orders names regardless of letter case.
 */
public final class NameComparator implements Comparator<String> {
	@Override
	public final int compare(String a, String b) {
		return a.compareToIgnoreCase(b);
	}
}
