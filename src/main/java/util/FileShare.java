package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for texts, numbers in texts, files and views.
 */
public final class FileShare {

	public static final Pattern NUMBER = Pattern.compile("-?\\d*\\.?\\d+");

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * The first number in the text, so "120 km" gives 120; a text with no number gives 0.
	 */
	public static float parseNumber(String text) {
		Matcher matcher = NUMBER.matcher(text == null ? "" : text);
		return matcher.find() ? Float.parseFloat(matcher.group()) : 0f;
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Offers the file to the apps that take the type, through the system chooser.
	 */
	public static void share(Context context, String path, String mimeType, String name) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		context.startActivity(Intent.createChooser(intent, name));
	}
}
