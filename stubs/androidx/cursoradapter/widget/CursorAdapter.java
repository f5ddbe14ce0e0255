/*
 * Stand-in for androidx.cursoradapter's CursorAdapter: the platform CursorAdapter, which follows
 * its cursor's requery.
 */
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {

	@SuppressWarnings("deprecation")
	public CursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
}
