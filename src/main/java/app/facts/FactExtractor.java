/*
 * Fetches a page over HTTP and pulls one value out of its text by turning a template into a
 * regular expression.
 */
package app.facts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.FileShare;

/**
 * Reads facts from web pages. A template is the text around the value on the page: "{value}"
 * stands for the value and "{any}" for any text, the rest is matched as it is.
 */
public final class FactExtractor {

	/** Set while a pass over the options runs. */
	public static boolean extracting;

	/** The page at the address, as text. */
	public static String readPage(String url) throws IOException {
		// The finally block disconnects whether the read succeeds or throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return FileShare.readText(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/** The value the template finds in the content, trimmed; null when it finds none. */
	public static String extractValue(String content, String template) {
		StringBuilder regex = new StringBuilder();
		// Literal text between placeholders is quoted, {value} becomes a lazy capturing group and
		// {any} a lazy group without capture. [\s\S] lets both span line breaks.
		Matcher parts = Pattern.compile("\\{value\\}|\\{any\\}").matcher(template);
		int last = 0;
		while (parts.find()) {
			regex.append(Pattern.quote(template.substring(last, parts.start())));
			regex.append(parts.group().equals("{value}") ? "([\\s\\S]*?)" : "[\\s\\S]*?");
			last = parts.end();
		}
		regex.append(Pattern.quote(template.substring(last)));
		Matcher matcher = Pattern.compile(regex.toString()).matcher(content);
		// Example: the template <b>{value}</b> on x<b> 42 </b>y yields 42. A template without
		// {value} has no group and gives null; with two, only the first is returned.
		if (!matcher.find() || matcher.groupCount() == 0) {
			return null;
		}
		return matcher.group(1).trim();
	}
}
