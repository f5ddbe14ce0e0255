/*
 * Stand-in for androidx.cursoradapter's SimpleCursorAdapter: puts each column's text into the
 * TextView of the same position.
 */
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

public class SimpleCursorAdapter extends ResourceCursorAdapter {

	public final String[] from;
	public final int[] to;

	public SimpleCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor);
		this.from = from;
		this.to = to;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		for (int i = 0; i < to.length; i++) {
			((TextView) view.findViewById(to[i])).setText(cursor.getString(cursor.getColumnIndexOrThrow(from[i])));
		}
	}
}
