/*
 * Routes the toolbar items of the item editors: save, clone and remove go to methods each editor
 * defines, and up finishes. The default save ends with RESULT_OK, on which the lists reload; up
 * sets no result, so callers get RESULT_CANCELED.
 */
package base;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.talvenor.torvano.R;

/**
 * An editor of one item, with save, clone and remove in its toolbar menu.
 */
public abstract class BaseEditActivity extends AppCompatActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menSave) {
			save();
		} else if (id == R.id.menClone) {
			duplicate();
		} else if (id == R.id.menRemove) {
			remove();
		} else if (id == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Ends the editor once the item is saved. */
	public void save() {
		setResult(RESULT_OK);
		finish();
	}

	public abstract void duplicate();

	public abstract void remove();
}
