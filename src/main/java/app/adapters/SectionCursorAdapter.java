/*
 * Turns a cursor into a list with title rows. rows() walks the cursor once and records, for each
 * list position, either a section title or the cursor position behind it. Every count, type, id
 * and view call looks its position up in that table. Subclasses supply each row's title and make
 * and bind both kinds of view.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

/**
 * A list of the cursor's rows with a section row before each new section title. Section rows
 * have id 0; rows without a title get no section row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

	/** For each list position, the title of a section row, or the cursor position as Integer. */
	public ArrayList<Object> rows;

	public SectionCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}

	public abstract String getSectionTitle(Cursor cursor);

	public abstract View newSectionView();

	public abstract void bindSectionView(View view, Object section);

	public abstract View newItemView(Context context);

	public abstract void bindItemView(View view, Cursor cursor);

	/**
	 * The table is built on first use. A title starts a section only when it differs from the row
	 * just before, null included: titles A, A, null, A give [A, 0, 1, 2, A, 3]. A null or empty
	 * cursor gives an empty list.
	 */
	public final ArrayList<Object> rows() {
		if (rows == null) {
			rows = new ArrayList<Object>();
			Cursor cursor = getCursor();
			String last = null;
			for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
				String title = getSectionTitle(cursor);
				if (title != null && !title.equals(last)) {
					rows.add(title);
				}
				last = title;
				rows.add(i);
			}
		}
		return rows;
	}

	@Override
	public void notifyDataSetChanged() {
		// Dropping the table before the list asks for counts makes the next rows() call rebuild it
		// from the current cursor.
		rows = null;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows().size();
	}

	public final boolean isSection(int position) {
		return rows().get(position) instanceof String;
	}

	@Override
	public long getItemId(int position) {
		return isSection(position) ? 0 : super.getItemId((Integer) rows().get(position));
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make the list recycle section views and item views apart, so the
		// convertView handed to getView always matches the kind of row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSection(position)) {
			View view = convertView != null ? convertView : newSectionView();
			bindSectionView(view, rows().get(position));
			return view;
		}
		// CursorAdapter gets the cursor position, not the list position; it moves the cursor there
		// and then calls newView and bindView.
		return super.getView((Integer) rows().get(position), convertView, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newItemView(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindItemView(view, cursor);
	}
}
