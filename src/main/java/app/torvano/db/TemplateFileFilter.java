/*
 * The name is lower-cased before the test, so a file ending in .XML is accepted too.
 */
package app.torvano.db;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the template files, those ending in ".xml".
 */
public final class TemplateFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".xml");
	}
}
