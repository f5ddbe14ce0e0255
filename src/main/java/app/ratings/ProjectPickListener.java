/*
 * Returns the clicked project to the activity's caller: the row id goes back as the projectId
 * extra with RESULT_OK, and the activity finishes.
 */
package app.ratings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.talvenor.torvano.ui.ProjectActivity;

public final class ProjectPickListener implements AdapterView.OnItemClickListener {
    public final ProjectActivity activity;

    public ProjectPickListener(ProjectActivity activity) { this.activity = activity; }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int which, long id) {
        Intent intent = new Intent();
        // The long row id is cast to int, so the caller reads it as an int extra.
        intent.putExtra("projectId", (int) id);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
