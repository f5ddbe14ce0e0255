/*
 * Stand-in for androidx.cursoradapter's ResourceCursorAdapter: rows and drop-down rows inflated
 * from layouts.
 */
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ResourceCursorAdapter extends CursorAdapter {

	public int layout;
	public int dropDownLayout;

	public ResourceCursorAdapter(Context context, int layout, Cursor cursor) {
		super(context, cursor);
		this.layout = layout;
		dropDownLayout = layout;
	}

	public void setDropDownViewResource(int dropDownLayout) {
		this.dropDownLayout = dropDownLayout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(dropDownLayout, parent, false);
	}
}
