/*
 * Handles a tap on a category: it records on the activity which category is being edited and for
 * which action, then opens the name dialog with the current name.
 */
package app.ratings;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.talvenor.torvano.ui.CategoryActivity;

/**
 * A tap on a category opens its rename dialog.
 */
public final class CategoryItemClickListener implements AdapterView.OnItemClickListener {
	public final CategoryActivity activity;

	public CategoryItemClickListener(CategoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a cursor adapter the item at a position is the cursor itself, already moved to that
		// row.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		activity.editingId = (int) id;
		activity.pendingAction = 4;
		activity.showNameDialog(cursor.getString(cursor.getColumnIndexOrThrow("name")));
	}
}
