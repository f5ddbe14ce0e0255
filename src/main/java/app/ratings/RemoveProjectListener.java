/*
 * Deletes the ProjectActivity's current project together with its criteria, options and opinions,
 * then refreshes the activity's list and confirms with a toast.
 */
package app.ratings;

import android.view.View;
import android.widget.Toast;

import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.Program;
import com.talvenor.torvano.ui.ProjectActivity;


public final class RemoveProjectListener implements View.OnClickListener {
    public final ProjectActivity activity;

    public RemoveProjectListener(ProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // remove the project
        int projectId = activity.projectId;
        // Rows that carry the project id are deleted first and the Project row last; projectId is
        // an int, so the where clause is plain numeric, like "project_id = 12".
        Program.database.db.delete("Criterion", "project_id = " + projectId, null);
        Program.database.db.delete("Option", "project_id = " + projectId, null);
        Program.database.db.delete("Opinion", "project_id = " + projectId, null);
        Program.database.db.delete("Project", "_id = " + projectId, null);
        activity.refreshList();
        Toast.makeText(this.activity, R.string.project_removed, Toast.LENGTH_SHORT).show();
    }
}
