/*
 * Opens the writable database once in the constructor. Its static readers find a column by name
 * and throw when the cursor has no such column.
 */
package data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the open database with the helper that opened it, and reads cursor columns by name.
 */
public class AppDatabase {

	public SQLiteDatabase db;
	public SQLiteOpenHelper dbHelper;
	public Context context;

	public AppDatabase(Context aContext, SQLiteOpenHelper aHelper) {
		context = aContext;
		dbHelper = aHelper;
		// getWritableDatabase may create or upgrade the schema through the helper.
		db = aHelper.getWritableDatabase();
		// the schema's "on delete cascade" and "on delete set null" work only with this
		db.setForeignKeyConstraintsEnabled(true);
	}

	public static boolean getBoolean(Cursor cursor, String column) {
		// Only a stored 1 reads as true; 0, 2 or any other number reads as false.
		return cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1;
	}

	public static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	public static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}
}
