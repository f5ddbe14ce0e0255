package com.talvenor.torvano.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.torvano.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;

import util.ConfirmDialogs;
import util.NavigationHelper;

import app.ratings.CategoryItemClickListener;

import model.Category;

/**
 * This is a class for category list / category choose activity.
 *
 * @see AppCompatActivity AppCompatActivity
 * @see DialogInterface.OnClickListener DialogInterface.OnClickListener
 */
public class CategoryActivity extends AppCompatActivity
		implements DialogInterface.OnClickListener, AbsListView.MultiChoiceModeListener, SimpleCursorAdapter.ViewBinder
{
	/**
	 * Fallback project id when the intent carries none.
	 */
	public static final int NO_PROJECT_ID = 0;

	/**
	 * Read by the name dialog handler: 2 adds a new entry and 4 renames the one in editingId. 5 is
	 * set while removing.
	 */
	public int pendingAction;
	public boolean addFromItem;
	
	public int editingId;
	public int projectId;
	public int itemType;
	
	public AlertDialog dialog;
	public ListView listView;
	
    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories);
        
        // attaching the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// displaying back icon in action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// reading incoming intent
		projectId = getIntent().getIntExtra("projectId", NO_PROJECT_ID);
		addFromItem = getIntent().getBooleanExtra("addFromItem", false);

		// type 1 is a group, else a category
		itemType = getIntent().getIntExtra("type", 0);
		int title = (itemType == 1) ? R.string.groups : R.string.categories;
		
        setTitle(title);
        listView = findViewById(android.R.id.list);
        
        String[] from = new String[] { "name" };
        int[] to =      new int[]    { R.id.tvName };
        
        // the cursor is managed by the activity
        Cursor cursor = Program.database.queryCategories(projectId, itemType);
        // The activity takes over this cursor's lifecycle, so it is not closed here.
        startManagingCursor(cursor);
        
        // Creating an adapter to store the list of categories
        SimpleCursorAdapter adapter = new SimpleCursorAdapter
        	(this, R.layout.category_list_item, cursor, from, to);

        // Assigning the adapter to the list view
        listView.setAdapter(adapter);
        // The binder always returns false, so the adapter's default text binding fills tvName.
        adapter.setViewBinder(this);

        // Adding the empty list notification view
        listView.setEmptyView(findViewById(android.R.id.empty));
        // In modal multi-choice mode a long press starts the action mode, and check changes go to
        // this listener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(new CategoryItemClickListener(this));

        // attaching floating button
		FloatingActionButton fabAdd = findViewById(R.id.fabAdd);
		fabAdd.setVisibility(View.VISIBLE);

		listView.setOnScrollListener(new FabScrollListener(fabAdd));
		fabAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override public final void onClick(View view)
			{
				// adding a new category
				pendingAction = 2;
				// A null name gives the dialog its "new" title and an empty field.
				showNameDialog(null);
			}
		});
		
		// starting 'new name' dialog
		if (addFromItem)
			fabAdd.performClick();
    }

    /**
     * A function for category list view adapter. It leaves the binding to the adapter.
     * @param view the bound view
     * @param cursor the cursor
     * @param columnIndex the index of the column
     * @return always false
     */
    @Override public final boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{
		// Returning false leaves every column to the adapter's own binding.
		return false;
	}

	/**
	 * Sets a title to the CAB.
	 * It is called when user checks any item in the list view.
	 * @see AbsListView.MultiChoiceModeListener AbsListView.MultiChoiceModeListener
     * @param mode the CAB
     * @param position of the checked item
     * @param id of the item
     * @param checked item flag
	 */
	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
	{
		// The action mode title is the number of checked rows.
		mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
		
		CursorAdapter adapter = (CursorAdapter) listView.getAdapter();
        Cursor        cursor  = adapter.getCursor();
        cursor.moveToPosition(position);
	}

	/**
	 * Sets up the CAB.
	 * It is called when user makes the long click over an item in the list view.
	 * @param mode the CAB
	 * @param menu to inflate
	 * @see AbsListView.MultiChoiceModeListener AbsListView.MultiChoiceModeListener
	 */
	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_category, menu);
		mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
		
		return true;
	}

    /**
     * Context action bar implementation.
     * Displays confirmation message for deletion selected categories.
     * @param item menu item
     * @return true
     * @see AbsListView.MultiChoiceModeListener AbsListView.MultiChoiceModeListener
     */
	@Override
	public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
	{
		// Only removal asks for confirmation. Any other action runs on the selection at once.
		if (item.getItemId() == R.id.menRemove)
		{
			int title = (itemType == 1) ? R.string.remove_groups : R.string.remove_categories;
						
			View.OnClickListener onYesClick = new View.OnClickListener()
			{
				@Override public final void onClick(View v)
				{
					// Deletes the rows first; the requery below then refreshes the list with the
					// rows gone.
					deleteSelected(item);
					
                    Cursor cursor = ((CursorAdapter) listView.getAdapter()).getCursor();
                    cursor.requery();
                    
                    int message = (itemType == 1) ? R.string.groups_removed_successfully
                    		: R.string.categories_removed_successfully;
                    Toast.makeText(CategoryActivity.this, message, Toast.LENGTH_SHORT).show();
                    // Finishing the mode closes the action bar and clears the checked rows.
                    mode.finish();
				}
			};
			
			ConfirmDialogs.show(this, title, R.string.operation_cannot_undone,
				R.string.yes, R.string.cancel, onYesClick, null);
		}
		else
		{
			deleteSelected(item);
			mode.finish();
		}
		
		return true;
	}

	/**
	 * Performs the given action on every selected category; the remove action deletes them.
	 * @param item menu item
	 */
	public final void deleteSelected(MenuItem item)
	{
        SparseBooleanArray array = listView.getCheckedItemPositions();
		// The cursor is requeried after each delete. Walking from the highest position down keeps
		// the lower positions on the rows they were checked at.
		for (int i = array.size() - 1; i >= 0; i--)
		{
			// Positions that were checked and then unchecked stay in the array with a false value.
			if (!array.valueAt(i)) continue;
			
            int position = array.keyAt(i);
            ListAdapter adapter = listView.getAdapter();
            Cursor cursor = ((CursorAdapter) adapter).getCursor();
        	cursor.moveToPosition(position);
            
            // After the loop this holds the id of the lowest checked position.
            editingId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            
            switch (item.getItemId())
            {
                case R.id.menRemove:
                	// removing the category
                	pendingAction = 5;
                    Program.database.db.delete("Category", "_id = " + editingId, null);
                    
                    cursor = ((CursorAdapter) listView.getAdapter()).getCursor();
                    cursor.requery();
                    break;
            }
		}
	}

	/**
	 * Called when mode is prepared.
	 * @param mode the current mode
	 * @param menu of items
	 * @return always false
	 * @see AbsListView.MultiChoiceModeListener AbsListView.MultiChoiceModeListener
	 */
	@Override public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// False tells the framework the menu was not changed.
		return false;
	}

	/**
	 * Called when mode destroyed.
	 * @param mode the current mode
	 * @see AbsListView.MultiChoiceModeListener AbsListView.MultiChoiceModeListener
	 */
	@Override public final void onDestroyActionMode(ActionMode mode)
	{
	}

    /**
     * Displays the category name dialog.
     * @param name of a category to be renamed, or null for a new one
     */
	public final void showNameDialog(String name)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with no parent because the dialog hosts it. onClick later finds edName through
		// the dialog.
		View layout = inflater.inflate(R.layout.category_new_dialog, null);
		builder.setView(layout);
		
		if (name != null)
		{
			int title = (itemType == 1) ? R.string.rename_group : R.string.rename_category;
			builder.setTitle(title);
			
			// setting the category name
			EditText edName = layout.findViewById(R.id.edName);
			edName.setText(name);
		}
		else
		{
			int title = (itemType == 1) ? R.string.new_group : R.string.new_category;
			builder.setTitle(title);
		}
		
        // Both buttons report to this activity's onClick(DialogInterface, int).
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
        dialog = builder.create();
        dialog.show();
	}
	
    /**
     * Handles the buttons of the category name dialog when adding or renaming a category.
     * @see DialogInterface.OnClickListener DialogInterface.OnClickListener
     */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case AlertDialog.BUTTON_POSITIVE:
		        // The field is looked up through the most recently shown dialog.
		        EditText edName = this.dialog.findViewById(R.id.edName);
                String name = edName.getText().toString();
                // An empty name reopens the dialog, titled for the same action, and shows a hint.
                // pendingAction is kept, so the next OK retries that action.
                if(name.length() == 0)
                {
                	showNameDialog(pendingAction == 4 ? "" : null);
                	int message = (itemType == 1) ? R.string.enter_group_name : R.string.enter_category_name;
                	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                	return;
                }
                
            	Category category = null;
                if(pendingAction == 2)
                {
                	// inserting a new category
                	ContentValues values = new ContentValues();
                	values.put("project_id", projectId);
                	values.put("type", itemType);
                	values.put("name", name);
                	// insert returns the new row id, or -1 if the insert fails. The value is
                	// narrowed to int.
                	editingId = (int) Program.database.db.insert("Category", null, values);
                	
                	// The caller receives the new id under "categoryId".
                	if (addFromItem)
                	{
                		Intent intent = new Intent();
                		intent.putExtra("categoryId", editingId);

                		// setting result
                		setResult(RESULT_OK, intent);
                		finish();
                	}
                }
                else if(pendingAction == 4)
                {
                    // Renaming loads the stored row and rewrites its columns with the new name.
                    category = Program.database.getCategory(editingId);
                	category.name = name;

                    // updating category
                	ContentValues values = new ContentValues();
                	values.put("project_id", category.projectId);
                	values.put("type", itemType);
                	values.put("name", category.name);
                	Program.database.db.update("Category", values, "_id = " + category.id, null);
                }
                
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
                // Requery so the list shows the inserted or renamed entry.
                adapter.getCursor().requery();

            // The positive case falls through to here, so the dialog is dismissed after either
            // button.
            case AlertDialog.BUTTON_NEGATIVE:
            	this.dialog.dismiss();
            	break;
		}
	}

	/**
	 * Returning back to previous activity.
	 */
	@Override public final void onBackPressed()
	{
		// Reports a cancel to a caller waiting for a result.
		setResult(RESULT_CANCELED);
		finish();
	}
	
    /**
     * Creating the options menu.
     */
    @Override public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // No items are added here. Returning true still lets the menu show.
        return true;
    }

    /**
     * Performs an option selected action.
     * @param item menu item
     * @return false if any menu has not processed, else - true
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
    		case android.R.id.home:
    			// Home opens MainActivity through NavigationHelper instead of just finishing.
    			NavigationHelper.navigateTo(this, MainActivity.class);
    			return true;
    	}
    	
        // False lets other handlers process unhandled items.
        return false;
    }
}
