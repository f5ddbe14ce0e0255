/*
 * Handles the ratings popup menu: it toggles the enabled-only filter, switches between per-option
 * and per-criterion views, and resets ratings after a confirmation dialog. It writes
 * RatingsFragment's public fields directly, then rebuilds the selector and the list in that order,
 * because the list query reads the selector's selection. Filter and view choices are saved to the
 * preferences that onActivityCreated reads.
 */
package app.ratings;

import android.content.ContentValues;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import util.ConfirmDialogs;
import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;

public final class RatingsMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Kept so that the two view items can update each other's check marks.
     */
    public final PopupMenu menu;
    public final RatingsFragment ratingsFragment;

    public RatingsMenuListener(RatingsFragment ratingsFragment, PopupMenu menu) {
        this.ratingsFragment = ratingsFragment;
        this.menu = menu;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menEnabledOnly:
                // Popup menus do not toggle checkable items themselves, so the state is flipped
                // here before it is read.
                item.setChecked(!item.isChecked());
                ratingsFragment.enabledOnly = item.isChecked();
                ratingsFragment.setupSelector();
                ratingsFragment.setupList();
                Program.preferences.edit().putBoolean("enabledOnly", ratingsFragment.enabledOnly).apply();
                break;

            case R.id.menReset:
                // The first handler resets only the ratings of the item selected in the selector
                // spinner; the second resets every rating of the current project's options.
                ConfirmDialogs.show(ratingsFragment.activity, ratingsFragment.getString(R.string.reset_ratings), "Reset all ratings or only those for this " + (ratingsFragment.ratingView == 0 ? "option" : "criterion") + "?", ratingsFragment.ratingView == 0 ? "Option" : "Criterion", "All", "Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selected = (int) ratingsFragment.selectorSpinner.getSelectedItemId();
                        // Per-option view zeroes that option's ratings with a direct update;
                        // per-criterion view passes the criterion id to resetRatings.
                        if (ratingsFragment.ratingView == 0) {
                            ContentValues values = new ContentValues();
                            values.put("value", 0);
                            Program.database.db.update("Rating", values, "option_id = " + selected, null);
                        } else
                            Program.database.resetRatings(selected);
                        ratingsFragment.setupList();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Program.database.db.execSQL("UPDATE Rating SET value = 0 WHERE option_id IN (SELECT _id FROM Option WHERE project_id = " + MainActivity.currentProjectId + ")");
                        ratingsFragment.setupList();
                    }
                }, null);
                break;

            case R.id.menPerOption:
                // The two view items are kept mutually exclusive by setting both check marks by
                // hand.
                menu.getMenu().findItem(R.id.menPerCriterion).setChecked(false);
                menu.getMenu().findItem(R.id.menPerOption).setChecked(true);
                ratingsFragment.ratingView = 0;
                ratingsFragment.setupSelector();
                ratingsFragment.setupList();
                Program.preferences.edit().putInt("ratingView", ratingsFragment.ratingView).apply();
                break;
            case R.id.menPerCriterion:
                menu.getMenu().findItem(R.id.menPerCriterion).setChecked(true);
                menu.getMenu().findItem(R.id.menPerOption).setChecked(false);
                ratingsFragment.ratingView = 1;
                ratingsFragment.setupSelector();
                ratingsFragment.setupList();
                Program.preferences.edit().putInt("ratingView", ratingsFragment.ratingView).apply();
                break;
        }
        // Every click is reported as handled.
        return true;
    }
}
