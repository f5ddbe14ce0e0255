/*
 * Base of the comparison screens. The toolbar save item calls save, which by default ends the
 * screen with RESULT_OK through onComparisonFinished. Up finishes without setting a result, so the
 * caller gets RESULT_CANCELED.
 */
package app.ratings;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.talvenor.torvano.R;

/**
 * A screen that works out something for its caller, with a save button in the toolbar.
 */
public class BaseCompareActivity extends AppCompatActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menSave) {
			save();
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Saving ends the work as it stands. */
	public void save() {
		onComparisonFinished();
	}

	public void onComparisonFinished() {
		setResult(RESULT_OK);
		finish();
	}
}
