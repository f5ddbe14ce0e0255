/*
 * Handles the options popup menu of one OptionsFragment: starting fact updates, adding several
 * options, enabling or disabling all options of the current project, and opening the categories
 * screen. Each item acts on the fragment's list and counts directly, and every click returns true
 * so the menu treats it as handled.
 */
package app.ratings;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.cursoradapter.widget.CursorAdapter;

import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.CategoryActivity;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;

import app.facts.FactExtractor;
import util.ConfirmDialogs;

public final class OptionsMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final OptionsFragment fragment;

    public OptionsMenuListener(OptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.menUpdateFacts:
                // Fact updates need Program.unlocked, otherwise the upgrade dialog appears; while
                // an extraction runs, the item does nothing.
                if (Program.unlocked) {
                    if (!FactExtractor.extracting) {
                        int checkedCount = Program.database
                                .countOptions(MainActivity.currentProjectId,true);
                        int allCount = ((CursorAdapter) fragment.listView.getAdapter()).getCursor().getCount();

                        // The choice is offered only when some options are unchecked, e.g. 4
                        // checked of 6; when all are checked, both choices would cover the same
                        // options, so the task runs on all at once.
                        if (checkedCount != allCount) {
                            ConfirmDialogs.showChoiceDialog(fragment.activity(),
                                    R.string.update_facts, R.string.which_options_to_update,
                                    R.string.all_f, R.string.checked,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The first button runs on all options (false), the
                                            // second on checked ones only (true); each click
                                            // builds a new task, because an AsyncTask can run only
                                            // once.
                                            fragment.new FactsUpdateTask().execute(false);
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            fragment.new FactsUpdateTask().execute(true);
                                        }
                                    });
                        } else {
                            fragment.new FactsUpdateTask().execute(false);
                        }
                    }
                } else {
                    PermissionUtil.showUpgradeDialog(fragment.activity());
                }
                break;
            case R.id.menAddMultiple:
                fragment.addMultiple("options");
                break;
            case R.id.menDisableAll:
                Program.database.setOptionsEnabled(MainActivity.currentProjectId, false);
                // The total row count does not change here, so the counts can be refreshed before
                // the reload.
                this.fragment.refreshCounts(false);
                this.fragment.reload();
                break;
            case R.id.menEnableAll:
                Program.database.setOptionsEnabled(MainActivity.currentProjectId, true);
                this.fragment.refreshCounts(false);
                this.fragment.reload();
                break;
            case R.id.menCategories:
                intent = new Intent(fragment.activity, CategoryActivity.class);
                intent.putExtra("projectId", MainActivity.currentProjectId);
                intent.putExtra("type", 1);
                fragment.startActivity(intent);
                break;
        }
        return true;
    }
}
