/*
 * Static helpers shared by the screens: reading a whole stream as text, pulling the first number
 * out of a text, sharing a file through an intent, and filling and selecting spinners of
 * CategoryItem entries. fillSpinner and selectItem go together, since selectItem compares the ids
 * fillSpinner stored.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import common.CategoryItem;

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

	/**
	 * An optional minus, optional digits and point, then at least one digit: "-3.5", ".5" and "7"
	 * match, while in "1,200" only "1" does.
	 */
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
		// All bytes are gathered before decoding, so a character split between two reads still
		// decodes whole.
		return out.toString("UTF-8");
	}

	/**
	 * The first number in the text, so "120 km" gives 120; a text with no number gives 0.
	 */
	public static float parseNumber(String text) {
		Matcher matcher = NUMBER.matcher(text == null ? "" : text);
		// The first match wins: "from 5 to 9" gives 5.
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

	/**
	 * Fills the spinner with the given first entries (id 0), then the cursor's rows by their id
	 * and the column's text, and closes the cursor.
	 */
	public static void fillSpinner(Context context, Spinner spinner, Cursor cursor, String column, String[] first) {
		ArrayAdapter<CategoryItem> adapter = new ArrayAdapter<CategoryItem>(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String name : first) {
			// Each first entry gets id 0, so selecting 0 picks the first of them.
			adapter.add(new CategoryItem(0, name));
		}
		while (cursor.moveToNext()) {
			adapter.add(new CategoryItem(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
					cursor.getString(cursor.getColumnIndexOrThrow(column))));
		}
		cursor.close();
		spinner.setAdapter(adapter);
	}

	/** Selects the spinner's entry with the id, if there is one. */
	public static void selectItem(Spinner spinner, int id) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((CategoryItem) spinner.getItemAtPosition(i)).id == id) {
				// The loop does not stop at a match, so with repeated ids the last one is
				// selected; no match leaves the selection as it was.
				spinner.setSelection(i);
			}
		}
	}

	/** A fact is typed by hand only when its criterion has no formula. */
	public static boolean isFreeText(String formula) {
		return isBlank(formula);
	}

	/** Where the option's picture is kept. */
	public static File imageFile(Context context, int optionId) {
		// One JPEG per option, named by its id, in the external images folder.
		return new File(context.getExternalFilesDir("images"), optionId + ".jpg");
	}
}
