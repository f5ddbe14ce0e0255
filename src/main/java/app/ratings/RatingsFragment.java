/*
 * Shows the current project's ratings as a list filtered by a selector spinner (options or
 * criteria, per ratingView) and an opinion spinner, and lets the user change each rating in place.
 * createCursor builds the list query from both spinners, and RatingsAdapter draws each row with a
 * widget chosen by the row's type column. Tapping a row opens one shared dialog whose rating bar,
 * seek bar, label spinner or smiley widget all lead into updateRating, which writes a changed
 * value and then requeries the list. refreshData(true) requeries the spinners and swaps in a fresh
 * list cursor, refreshData(false) only requeries the list, and both then set which panels are
 * visible.
 */
package app.ratings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import data.AppDatabase;
import app.torvano.db.DecisionDatabase;
import model.Rating;
import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.EditOptionActivity;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;
import com.hsalf.smilerating.SmileRating;

/**
 * The fragment is the listener for every widget it wires, so each callback below tells its source
 * apart by view id or by currentCriterionType.
 */
public class RatingsFragment extends BaseFragment implements RatingBar.OnRatingBarChangeListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, SmileRating.OnSmileySelectionListener {
    /**
     * Built on the first row tap and kept; its listeners are wired once, and each later tap only
     * refills its titles and widgets.
     */
    public Dialog ratingDialog;
    public Spinner selectorSpinner;
    /**
     * When true, the spinners and the list are queried with the enabled-only flag; it comes from
     * saved state or the enabledOnly preference and is toggled from the popup menu.
     */
    public boolean enabledOnly;
    public Spinner opinionSpinner;
    public TextView opinionLabel;
    public View separatorView;
    /**
     * Id of the rating the dialog edits; set in onItemClick before the dialog shows and read by
     * every dialog callback.
     */
    public int currentRatingId;
    /**
     * Type of that rating's criterion; it picks the dialog widget and decides how seek bar
     * progress maps back to a stored value.
     */
    public int currentCriterionType;
    /**
     * 1 means per-criterion: the selector lists criteria and rows show option names. Any other
     * value takes the per-option path in the queries and row labels. It starts at -1 until
     * onActivityCreated sets it.
     */
    public int ratingView = -1;
    public View selectorPanel;
    public View shadowView;
    public TextView selectorLabel;

    /**
     * Binds rating rows; each row view keeps a ViewHolder in its tag, made once in newView and
     * reused by bindView.
     */
    public final class RatingsAdapter extends CursorAdapter {
        /**
         * These initialisers and the constructor call requireContext and requireActivity, so the
         * adapter can only be built while the fragment is attached. The gray marks auto-rated
         * rows.
         */
        public final int grayColor = requireContext().getResources().getColor(R.color.light_gray);
        /**
         * The theme's selectableItemBackground resource, put back on rows that are not auto-rated,
         * since a recycled view may still carry the gray background.
         */
        public final int backgroundResId;

        public final class ViewHolder {
            public TextView label;
            public RatingBar ratingBar;
            public CheckBox checkBox;
            public TextView valueText;
            public TextView factText;
            public SmileRating smileRating;
        }

        public RatingsAdapter(Activity activity, Cursor c) {

            super(activity, c);
            TypedValue backgroundValue = new TypedValue();
            requireActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, backgroundValue, true);
            backgroundResId = backgroundValue.resourceId;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            final RatingsAdapter.ViewHolder holder = (RatingsAdapter.ViewHolder) view.getTag();
            int optionId;
            String optionName;
            int criterionId;
            String criterionName;
            String fact;
            int type;
            String labels;
            boolean negative, autoRate;
            float value;
            String[] splitLabels;

            // Set item text
            optionId = cursor.getInt(cursor.getColumnIndexOrThrow("option_id"));
            optionName = cursor.getString(cursor.getColumnIndexOrThrow("option_name"));
            criterionId = cursor.getInt(cursor.getColumnIndexOrThrow("criterion_id"));
            criterionName = cursor.getString(cursor.getColumnIndexOrThrow("criterion_name"));
            type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            labels = cursor.getString(cursor.getColumnIndexOrThrow("labels"));
            // negative colours the label red; auto_rate grays the row and disables the yes/no
            // checkbox.
            negative = AppDatabase.getBoolean(cursor, "negative");
            autoRate = AppDatabase.getBoolean(cursor, "auto_rate");
            value = cursor.getFloat(cursor.getColumnIndexOrThrow("value"));
            fact = cursor.getString(cursor.getColumnIndexOrThrow("fact"));
            // Per-criterion view labels each row with its option, per-option view with its
            // criterion. The ids stored in the label and fact tags are read by the click listeners
            // set in newView.
            holder.label.setText(ratingView == 1 ? optionName : criterionName);
            holder.label.setTextColor(negative ? Color.RED : Color.BLACK);
            holder.label.setTag(optionId);

            // Set color
            if (autoRate)
                view.setBackgroundColor(grayColor);
            else
                view.setBackgroundResource(backgroundResId);

            // Set value fact
            if (!TextUtils.isEmpty(fact)) {
                holder.factText.setText(fact);
                holder.factText.setVisibility(View.VISIBLE);
            } else
                holder.factText.setVisibility(View.GONE);
            // The tag is set whether or not the fact is shown, because both click listeners read
            // it to pass the criterion id.
            holder.factText.setTag(criterionId);

            // Set value type
            switch (type) {
                // Each case shows one value widget and hides the others, since a recycled row may
                // have shown another type before.
                case 1:
                    holder.ratingBar.setRating(value);
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.smileRating.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.valueText.setText(Program.oneDecimalFormat.format(value) + "%");
                    holder.valueText.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.smileRating.setVisibility(View.GONE);
                    break;
                case 3:
                    // The stored value is shown doubled, so 3.5 is displayed as 7 in
                    // Program.oneDecimalFormat; the dialog's 0–10 seek bar uses the same scale.
                    holder.valueText.setText(Program.oneDecimalFormat.format(value * 2));
                    holder.valueText.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.smileRating.setVisibility(View.GONE);
                    break;
                case 5:
                    // Stored smiley values are one-based; a value of 3 selects smiley index 2.
                    holder.smileRating.setSelectedSmile((int) value - 1);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.smileRating.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // The row's _id in the tag tells onCheckedChanged which rating to write.
                    holder.checkBox.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                    // The listener is removed while the stored state is applied, so binding a
                    // recycled row does not fire onCheckedChanged and write a rating.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(value > 0);
                    holder.checkBox.setOnCheckedChangeListener(RatingsFragment.this);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.smileRating.setVisibility(View.GONE);
                    holder.checkBox.setEnabled(!autoRate);
                    break;
                case 6:
                    // labels is a semicolon-separated list and the value indexes into it; with
                    // labels "Low;Mid;High" and value 1 the row reads Mid.
                    splitLabels = labels.split(";");
                    holder.valueText.setText(splitLabels[(int) value]);
                    holder.valueText.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.smileRating.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {

            View view = LayoutInflater.from(context).inflate(R.layout.rating_list_item, null, false);
            final RatingsAdapter.ViewHolder holder = new RatingsAdapter.ViewHolder();
            holder.label = view.findViewById(R.id.tvItem);
            holder.ratingBar = view.findViewById(R.id.rtRating);
            holder.valueText = view.findViewById(R.id.tvRating);
            holder.checkBox = view.findViewById(R.id.ckYesNo);
            holder.factText = view.findViewById(R.id.tvFact);
            holder.smileRating = view.findViewById(R.id.smile_rating);
            // Both click targets open EditOptionActivity with ids read from the tags at click
            // time, so a recycled view opens the row it is currently bound to.
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), EditOptionActivity.class);
                    intent.putExtra("projectId", MainActivity.currentProjectId);
                    intent.putExtra("optionId", (Integer) holder.label.getTag());
                    intent.putExtra("criterionId", (Integer) holder.factText.getTag());
                    startActivity(intent);
                }
            });
            holder.factText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), EditOptionActivity.class);
                    intent.putExtra("projectId", MainActivity.currentProjectId);
                    intent.putExtra("optionId", (Integer) holder.label.getTag());
                    intent.putExtra("criterionId", (Integer) holder.factText.getTag());
                    startActivity(intent);
                }
            });
            view.setTag(holder);
            return view;
        }
    }

    /**
     * Builds the list query from the two spinners' selected ids; the list cursor it replaces is
     * closed by changeListCursor.
     */
    @Override
    public final Cursor createCursor() {

        super.createCursor();
        Cursor cursor;

        // Both spinners must have a selection. The selector id goes in the second argument in
        // per-option view and in the third in per-criterion view, with 0 in the other. Without
        // both selections the query runs with -1 ids and both flags false.
        if (opinionSpinner.getSelectedItemPosition() > -1 && selectorSpinner.getSelectedItemPosition() > -1) {
            int opinionId = (int) opinionSpinner.getSelectedItemId();
            int selectorId = (int) selectorSpinner.getSelectedItemId();
            cursor = Program.database.queryRatings(0, ratingView == 1 ? 0 : selectorId, ratingView == 1 ? selectorId : 0, opinionId, enabledOnly, true);
        } else
            cursor = Program.database.queryRatings(0, -1, -1, -1, false, false);

        // The activity manages the cursor across its lifecycle; changeListCursor takes it back
        // before closing it.
        activity.startManagingCursor(cursor);
        return cursor;
    }

    /**
     * Refills the selector spinner with criteria in per-criterion view or options otherwise, under
     * the current enabledOnly filter. The old adapter's cursor is closed only after the new
     * adapter is installed, so the spinner never holds a closed cursor. Callers run it before
     * setupList, whose query reads this spinner's selection.
     */
    public final void setupSelector() {

        Cursor c;
        ResourceCursorAdapter adapter;

        if (ratingView == 1) {
            selectorLabel.setText(R.string.criterion);
            String[] from = new String[]{"criterion_name"};
            int[] to = new int[]{android.R.id.text1};
            c = Program.database.queryCriteria(MainActivity.currentProjectId, 0, false, enabledOnly, true);
            adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, c, from, to);
            selectorSpinner.setPrompt(getString(R.string.criterion));
        } else {
            selectorLabel.setText(R.string.option);
            String[] from = new String[]{"option_name"};
            int[] to = new int[]{android.R.id.text1};
            c = Program.database.queryOptions(MainActivity.currentProjectId, 0, false, enabledOnly);
            adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, c, from, to);
            selectorSpinner.setPrompt(getString(R.string.option));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        CursorAdapter old = (CursorAdapter) selectorSpinner.getAdapter();
        selectorSpinner.setAdapter(adapter);
        if (old != null)
            old.getCursor().close();
    }

    /**
     * Installs a new adapter instead of swapping the cursor; used at start-up and when the view
     * mode, filter or ratings are reset from the menu.
     */
    public final void setupList() {

        Cursor c = createCursor();
        listView.setAdapter(new RatingsAdapter(activity, c));
        listView.setOnItemClickListener(this);
    }

    public final void updateRating(int ratingId, float value) {

        // Reads the rating row by _id to get the full Rating that updateRating on the database
        // takes.
        Cursor c = Program.database.db.query("Rating", new String[]{"_id", "criterion_id", "option_id", "opinion_id", "value"}, "_id = " + ratingId, null, null, null, null, null);
        Rating r = c.moveToFirst() ? DecisionDatabase.ratingFromCursor(c) : null;
        c.close();
        // Skipping unchanged values keeps programmatic selections, such as setSelection on the
        // dialog's label spinner, from causing writes and refreshes.
        if (r.value != value) {
            r.value = value;
            Program.database.updateRating(r);
            refreshData(false);
            refreshPreview();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The column reads below rely on the adapter cursor being positioned on the tapped row.
        Cursor c = ((CursorAdapter) listView.getAdapter()).getCursor();

        // Auto-rated rows cannot be edited by hand; a toast explains this and no dialog opens.
        if (AppDatabase.getBoolean(c, "auto_rate")) {
            Toast.makeText(activity, R.string.criterion_auto_rated, Toast.LENGTH_LONG).show();
            return;
        }

        currentCriterionType = c.getInt(c.getColumnIndexOrThrow("type"));
        // The list row id is the rating's _id.
        currentRatingId = (int) id;
        // Yes/no ratings are changed through the row's checkbox, so no dialog opens; the type and
        // id are still recorded.
        if (currentCriterionType == 2)
            return;

        int optionId = c.getInt(c.getColumnIndexOrThrow("option_id"));
        String optionName = c.getString(c.getColumnIndexOrThrow("option_name"));
        int criterionId = c.getInt(c.getColumnIndexOrThrow("criterion_id"));
        String criterionName = c.getString(c.getColumnIndexOrThrow("criterion_name"));
        float value = c.getFloat(c.getColumnIndexOrThrow("value"));
        String labels = c.getString(c.getColumnIndexOrThrow("labels"));

        // The fragment receives every dialog widget's events and routes them using currentRatingId
        // and currentCriterionType.
        if (ratingDialog == null) {
            ratingDialog = new Dialog(activity);
            ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ratingDialog.setOwnerActivity(activity);
            ratingDialog.setContentView(R.layout.rating_dialog);
            // Widens the dialog window to the screen width.
            WindowManager.LayoutParams attributes = ratingDialog.getWindow().getAttributes();
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ratingDialog.getWindow().setAttributes(attributes);
            RatingBar ratingBar = ratingDialog.findViewById(R.id.rtRating);
            ratingBar.setOnRatingBarChangeListener(this);
            SeekBar seekBar = ratingDialog.findViewById(R.id.skRating);
            seekBar.setOnSeekBarChangeListener(this);
            Spinner spinner = ratingDialog.findViewById(R.id.spRating);
            spinner.setOnItemSelectedListener(this);
            SmileRating smileRating = ratingDialog.findViewById(R.id.smile_rating);
            smileRating.setOnSmileySelectionListener(this);
            ImageButton btnDelete = ratingDialog.findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button sets the rating to 0 and does not remove the row.
                    updateRating(currentRatingId, 0);
                    ratingDialog.dismiss();
                }
            });
        }
        TextView title1 = ratingDialog.findViewById(R.id.tvTitle1);
        title1.setText(optionName);
        title1.setTag(optionId);
        TextView title2 = ratingDialog.findViewById(R.id.tvTitle2);
        title2.setText(criterionName);
        title2.setTag(criterionId);
        RatingBar ratingBar = ratingDialog.findViewById(R.id.rtRating);
        LinearLayout seekBarPanel = ratingDialog.findViewById(R.id.pnlSeekBar);
        Spinner spinner = ratingDialog.findViewById(R.id.spRating);
        SmileRating smileRating = ratingDialog.findViewById(R.id.smile_rating);

        switch (currentCriterionType) {
            case 1:
                ratingBar.setRating(value);
                ratingBar.setVisibility(View.VISIBLE);
                seekBarPanel.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                smileRating.setVisibility(View.GONE);
                break;

            case 3:
            case 4:
                SeekBar seekBar = ratingDialog.findViewById(R.id.skRating);
                // Percentage ratings use a 0–100 bar with progress equal to the value; type 3 uses
                // 0–10 with progress at twice the value, so 3.5 becomes 7 and onStopTrackingTouch
                // halves it back.
                seekBar.setMax(currentCriterionType == 4 ? 100 : 10);
                seekBar.setProgress((int) (currentCriterionType == 4 ? value : value * 2));
                ratingBar.setVisibility(View.GONE);
                seekBarPanel.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                smileRating.setVisibility(View.GONE);
                break;

            case 6:
                String[] splitLabels = labels.split(";");
                // The adapter is rebuilt on every open, since each criterion has its own label
                // list.
                ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, splitLabels);
                labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(labelAdapter);
                // The stored value is the zero-based label index.
                spinner.setSelection((int) value);
                spinner.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
                seekBarPanel.setVisibility(View.GONE);
                smileRating.setVisibility(View.GONE);
                break;

            case 5:
                int smileIndex = (int) value - 1;
                smileRating.setSelectedSmile(smileIndex);
                ratingBar.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                seekBarPanel.setVisibility(View.GONE);
                smileRating.setVisibility(View.VISIBLE);
                break;

            // Any other type leaves the dialog hidden.
            default:
                return;
        }

        ratingDialog.show();
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The dialog's label spinner rates by the label's index; updateRating writes only a change.
        if (parent.getId() == R.id.spRating) {
            updateRating(currentRatingId, position);
            return;
        }
        // Any other spinner (the selector or the opinion spinner) changes the list's filter, so
        // the list gets a new cursor.
        changeListCursor(createCursor());
    }

    /**
     * Hands the list a new cursor. The one it replaces is taken back from the activity before it
     * is closed, since the activity requeries the cursors it manages when it restarts.
     */
    public final void changeListCursor(Cursor cursor) {
        Cursor old = ((CursorAdapter) listView.getAdapter()).swapCursor(cursor);
        activity.stopManagingCursor(old);
        old.close();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user changes are written; the setRating call in onItemClick also reaches this
        // listener, with fromUser false.
        if (fromUser) {
            updateRating(currentRatingId, rating);
            ratingDialog.dismiss();
        }
    }

    @Override
    public final void onSmileySelected(int smiley, boolean reselected) {
        // The zero-based smiley index is stored one-based.
        updateRating(currentRatingId, smiley + 1);
        ratingDialog.dismiss();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Type 3 progress counts half steps of the stored scale, so progress 7 stores 3.5; type 4
        // stores progress unchanged.
        updateRating(currentRatingId, currentCriterionType == 3 ? seekBar.getProgress() / 2f : seekBar.getProgress());
        ratingDialog.dismiss();
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A live label while dragging: type 4 shows progress with a percent sign, type 3 the raw
        // 0–10 progress, matching the list's doubled display.
        TextView tvRating = ratingDialog.findViewById(R.id.tvRating);
        tvRating.setText(currentCriterionType == 4 ? progress + "%" : "" + progress);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes priority over preferences, so a recreated fragment keeps its
        // in-session view and filter.
        if (savedInstanceState != null) {
            currentRatingId = savedInstanceState.getInt("currentRatingId");
            currentCriterionType = savedInstanceState.getInt("currentCriterionType");
            enabledOnly = savedInstanceState.getBoolean("enabledOnly");
            ratingView = savedInstanceState.getInt("ratingView");
        } else {
            enabledOnly = Program.preferences.getBoolean("enabledOnly", false);
            // If the stored preference cannot be read as an int, ratingView keeps its initial -1.
            try {
                ratingView = Program.preferences.getInt("ratingView", 0);
            } catch (Exception ignored) {
            }
        }

        String[] from = new String[]{"opinion_name"};
        int[] to = new int[]{android.R.id.text1};
        // The opinion spinner is filled first because the list query in setupList reads both
        // spinners' selections.
        Cursor c = Program.database.queryOpinions(MainActivity.currentProjectId, true, enabledOnly);
        ResourceCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, c, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        opinionSpinner.setAdapter(adapter);

        setupSelector();
        setupList();
        // a page made while it is the one shown missed setUserVisibleHint's full refresh
        refreshData(getUserVisibleHint());
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox tag is the row's rating _id from bindView; checked stores 5 and unchecked
        // stores 0.
        updateRating(Integer.parseInt(buttonView.getTag().toString()), isChecked ? 5 : 0);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        // These keys match the ones read back in onActivityCreated.
        outState.putInt("currentRatingId", currentRatingId);
        outState.putInt("currentCriterionType", currentCriterionType);
        outState.putBoolean("enabledOnly", enabledOnly);
        outState.putInt("ratingView", ratingView);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ratings, container, false);

        ImageButton btnMenu = view.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                popupMenu.getMenuInflater().inflate(R.menu.ratings_menu, popupMenu.getMenu());
                // A new PopupMenu is built on each click, so its check marks are set from the
                // fragment's fields every time.
                popupMenu.getMenu().findItem(R.id.menPerCriterion).setChecked(ratingView == 1);
                popupMenu.getMenu().findItem(R.id.menPerOption).setChecked(ratingView == 0);
                popupMenu.getMenu().findItem(R.id.menEnabledOnly).setChecked(enabledOnly);

                // RatingsMenuListener writes the fragment's fields directly and rebuilds the
                // selector and the list.
                popupMenu.setOnMenuItemClickListener(new RatingsMenuListener(RatingsFragment.this, popupMenu));
                popupMenu.show();
            }
        });

        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        listView.setTextFilterEnabled(true);
        listView.setEmptyView(emptyView);
        selectorPanel = view.findViewById(R.id.pnlSelector);
        selectorLabel = view.findViewById(R.id.tvSelector);
        shadowView = view.findViewById(R.id.shadow);
        selectorSpinner = view.findViewById(R.id.spSelector);
        // Both filter spinners share onItemSelected, which rebuilds the list cursor for any
        // spinner other than the dialog's.
        selectorSpinner.setOnItemSelectedListener(this);
        opinionLabel = view.findViewById(R.id.tvOpinion);
        opinionSpinner = view.findViewById(R.id.spOpinion);
        opinionSpinner.setOnItemSelectedListener(this);
        separatorView = view.findViewById(R.id.separator);

        return view;
    }

    @Override
    public final void refreshData(boolean forced) {

        // Nothing is refreshed while detached.
        if (detached)
            return;

        CursorAdapter adapter;

        if (forced) {
            // A forced refresh requeries both spinner cursors first, so added or removed opinions,
            // options and criteria show up before the list query reads their selections.
            adapter = (CursorAdapter) opinionSpinner.getAdapter();
            adapter.getCursor().requery();
            adapter = (CursorAdapter) selectorSpinner.getAdapter();
            adapter.getCursor().requery();

            // Set opinion view
            if (opinionSpinner.getCount() < 2) {
                opinionLabel.setVisibility(View.GONE);
                opinionSpinner.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
                if (opinionSpinner.getCount() > 0 && opinionSpinner.getSelectedItemPosition() == -1)
                    opinionSpinner.setSelection(0);
            } else {
                opinionLabel.setVisibility(View.VISIBLE);
                opinionSpinner.setVisibility(View.VISIBLE);
                separatorView.setVisibility(View.INVISIBLE);
            }

            // An empty selector is disabled; otherwise its first entry is selected if nothing is,
            // and the list query then uses it.
            if (selectorSpinner.getCount() == 0)
                selectorSpinner.setEnabled(false);
            else {
                selectorSpinner.setEnabled(true);
                if (selectorSpinner.getSelectedItemPosition() == -1)
                    selectorSpinner.setSelection(0);
            }

            // changeListCursor keeps this adapter object and swaps only its cursor, so the
            // emptiness check below sees the new rows.
            adapter = (CursorAdapter) listView.getAdapter();
            changeListCursor(createCursor());
        } else {
            adapter = (CursorAdapter) listView.getAdapter();
            // A light refresh keeps the current query and reruns it.
            adapter.getCursor().requery();
        }

        // Set visibility
        if (adapter.isEmpty()) {
            // An empty list also hides the selector panel and its shadow, leaving only the empty
            // view.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            selectorPanel.setVisibility(View.GONE);
            shadowView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            selectorPanel.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any preference change triggers a light requery of the list.
        refreshData(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The preference listener is registered only between onResume and onPause.
        Program.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Program.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming the visible page forces a full refresh of the spinners and the list.
        if (isVisibleToUser)
            refreshData(true);
    }
}
