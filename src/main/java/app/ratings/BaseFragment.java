/*
 * Common base of the app's pages: onAttach stores the host activity, its context and an inflater,
 * and subclasses fill the shared views and override the cursor and refresh hooks, which do nothing
 * here. reload ties these together by requerying the list's cursor and then refreshing the counts.
 */
package app.ratings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.talvenor.torvano.ui.FastInputActivity;
import com.talvenor.torvano.ui.MainActivity;

/**
 * A page of the main or the results screen: its host activity and the views the pages share.
 */
public class BaseFragment extends Fragment {

	public Activity activity;
	public Context context;
	public LayoutInflater inflater;
	public ListView listView;
	public TextView emptyView;
	public WebView webView;
	/** Until onAttach, and again after onDetach: the page has no activity and no views. */
	public boolean detached = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must be an Activity; the cast throws otherwise.
		activity = (Activity) context;
		inflater = LayoutInflater.from(context);
		detached = false;
	}

	@Override
	public void onDetach() {
		// Only the flag changes; the stored activity, context and views are kept, so callers must
		// check detached before using them.
		detached = true;
		super.onDetach();
	}

	public final Activity activity() {
		return activity;
	}

	public final Context context() {
		return context;
	}

	/** The list's cursor; a page with a list returns its own. */
	public Cursor createCursor() {
		return null;
	}

	/** Shows the page's counts; a page with counts shows its own. */
	public void refreshCounts(boolean redraw) {
	}

	/** Reads the page's data again; a page with more than a list refreshes the rest too. */
	public void refreshData(boolean forced) {
	}

	/** A page that shows a preview of the result redraws it here. */
	public void refreshPreview() {
	}

	/** Reloads the list from the database, and the counts that follow it. */
	public void reload() {
		((CursorAdapter) listView.getAdapter()).getCursor().requery();
		// Counts come after the requery, because a page's counts may read the adapter, as the
		// criteria page does with getCount.
		refreshCounts(false);
	}

	/** Opens the screen where several items are typed at once; they come back as result 3. */
	public void addMultiple(String items) {
		// The typed items come back through onActivityResult with request code 3, under the open
		// project.
		Intent intent = new Intent(activity, FastInputActivity.class);
		intent.putExtra("projectId", MainActivity.currentProjectId);
		startActivityForResult(intent, 3);
	}
}
