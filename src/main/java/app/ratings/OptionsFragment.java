/*
 * Shows the current project's options in a list grouped by category. Each row has a check box that
 * writes the enabled state straight to the database, and a thumbnail that opens the full image; a
 * title line shows enabled versus all options. onCreateView finds the views, and onActivityCreated
 * then attaches the cursor adapter and registers a local broadcast receiver that reloads the list.
 * Results from the add, edit and multiple-add screens come back through onActivityResult by
 * request code and refresh the list and counts. FactsUpdateTask fills facts from each option's
 * links in the background, guarded by the static FactExtractor.extracting flag that
 * OptionsMenuListener also checks.
 */
package app.ratings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.EditOptionActivity;
import com.talvenor.torvano.ui.MainActivity;
import com.talvenor.torvano.ui.Program;
import com.talvenor.torvano.ui.ShowImageActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.SectionCursorAdapter;
import data.AppDatabase;
import app.facts.FactExtractor;
import model.Answer;
import model.Option;
import app.ranking.RankingCalculator;
import util.FileShare;

import java.io.File;

/**
 * The fragment is the single listener for every row's check box and image and for item clicks, so
 * handlers tell rows apart by view tags, not by listener instance.
 */
public class OptionsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    public FloatingActionButton addButton;
    /**
     * Found in onCreateView, which runs before onActivityCreated first calls refreshCounts.
     */
    public TextView countText;
    /**
     * Kept so that onDestroyView unregisters the same instance registered in onActivityCreated.
     */
    public BroadcastReceiver receiver;

    public static final int ALL = 0;

    /**
     * Supplies section titles and the two row layouts from option rows that carry _id,
     * option_name, enabled, cat_id and category columns.
     */
    public final class OptionAdapter extends SectionCursorAdapter
    {
        /**
         * When false, bindSectionView hides every header even if the row has a title.
         */
        public boolean showSectionTitles = true;

        public OptionAdapter(Activity context, Cursor cursor)
        {
            super(context, cursor);
        }

        @Override
        public final String getSectionTitle(Cursor cursor)
        {
            // The title is the category id, a bar, then the name; e.g. cat_id 7 with category
            // "Cars" gives "7|Cars", so two categories of the same name stay apart, and cat_id 0
            // gives null, which bindSectionView hides.
            int catId = cursor.getInt(cursor.getColumnIndexOrThrow("cat_id"));
            return catId != 0 ? Integer.toString(catId) + "|" + cursor.getString(cursor.getColumnIndexOrThrow("category")) : null;
        }

        @Override
        public final View newSectionView()
        {
            return inflater.inflate(R.layout.section_list_item, null, false);
        }

        @Override
        public final void bindSectionView(View view, Object section)
        {
            TextView textView = view.findViewById(R.id.title);
            if (section != null && showSectionTitles)
            {
                // indexOf finds the first bar, which follows the numeric id, so a bar inside the
                // name survives: "7|A|B" shows "A|B".
                String sectionTitle = (String)section;
                // strip the category id in front of the name
                textView.setText(sectionTitle.substring(sectionTitle.indexOf('|') + 1));
                textView.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
            } else
            {
                // Both the row and its title are hidden so that a null or switched-off title
                // leaves no empty header.
                view.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
        }

        @Override
        public final View newItemView(Context context)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.option_list_item, null, false);
            // set up a holder object
            OptionViewHolder holder = new OptionViewHolder();
            holder.checkBox = view.findViewById(R.id.ckEnabled);
            holder.nameView = view.findViewById(R.id.tvName);
            holder.imageView = view.findViewById(R.id.imgOption);
            // The fragment handles every row's image click; onClick reads the option id back from
            // the image's tag.
            holder.imageView.setOnClickListener(OptionsFragment.this);
            view.setTag(holder);

            return view;
        }

        public final class OptionViewHolder
        {
            public CheckBox checkBox;
            public TextView nameView;
            public ImageView imageView;
        }

        @Override
        public final void bindItemView(View view, Cursor cursor)
        {
            // Rows are recycled, so every holder field is set again here for the new cursor row.
            OptionViewHolder holder = (OptionViewHolder) view.getTag();

            int optionId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String optionName = cursor.getString(cursor.getColumnIndexOrThrow("option_name"));
            boolean enabled = AppDatabase.getBoolean(cursor, "enabled");

            holder.nameView.setText(optionName);
            // The check box carries the option id so that onCheckedChanged knows which option
            // changed.
            holder.checkBox.setTag(optionId);
            // The listener is removed while the stored state is applied; otherwise setChecked on a
            // recycled row would fire onCheckedChanged and write to the database during binding.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(enabled);
            holder.checkBox.setOnCheckedChangeListener(OptionsFragment.this);

            File imagePath = FileShare.imageFile(context(), optionId);
            // An image is shown only if a file is stored for this option id; without one the image
            // view is hidden, so it cannot be clicked.
            if (imagePath.exists())
            {
                // The signature joins file size and modification time, e.g. size 20480 and time
                // 5000 give "20480@5000", so a replaced file gets a new cache key and Glide does
                // not show the old cached picture.
                Glide.with(activity()).load(imagePath).dontAnimate()
                        .placeholder(R.drawable.ic_camera_image_white_48dp)
                        .error(R.drawable.ic_camera_image_white_48dp)
                        .signature(new StringSignature(imagePath.length() + "@" + imagePath.lastModified()))
                        .into(holder.imageView);
                // Stored under the view id as key; onClick reads it back.
                holder.imageView.setTag(R.id.imgOption, optionId);
                holder.imageView.setVisibility(View.VISIBLE);
            } else
            {
                holder.imageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        // The tag is the Integer set in bindItemView; toString and parseInt turn it back into the
        // option id.
        int optionId = Integer.parseInt(view.getTag().toString());
        Option option = Program.database.getOption(optionId);
        option.enabled = isChecked;
        Program.database.updateOption(option);
        // Toggling changes the enabled count but not the total, so the counts can be refreshed
        // before reload.
        refreshCounts(false);
        reload();
    }

    @Override
    public final void onClick(View view)
    {
        if (view.getId() == R.id.imgOption)
        {
            try
            {
                // If the tag is missing, unboxing throws and the catch below shows the toast
                // instead.
                int optionId = (Integer) ((ImageView)view).getTag(R.id.imgOption);
                File imagePath = FileShare.imageFile(context(), optionId);
                if (imagePath.exists())
                {
                    // The file URI travels as a string extra named imageUri, together with
                    // ACTION_VIEW.
                    Uri uri = Uri.fromFile(imagePath);
                    Intent intent = new Intent(activity, ShowImageActivity.class);
                    intent.putExtra("imageUri", uri.toString());
                    intent.setAction(Intent.ACTION_VIEW);
                    activity.startActivity(intent);
                }
            }catch(Exception subEx)
            {
                Toast.makeText(activity, R.string.cannot_display_image, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // create a cursor and populate the list view
        Cursor cursor = createCursor();
        OptionAdapter adapter = new OptionAdapter(activity, cursor);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Must come after setAdapter, because refreshCounts reads the total from the adapter's
        // cursor.
        refreshCounts(false);

        // add a broadcast receiver to handle refresh intents
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any local broadcast with this action reloads the list; the counts are not
                // refreshed here.
                reload();
            }
        };
        IntentFilter filter = new IntentFilter("com.talvenor.contrack.event.UPDATE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    @Override
    public final void onDestroyView()
    {
        // the receiver reloads this view's list, so it goes with the view
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 3: // list of new option names
                if (resultCode == Activity.RESULT_OK)
                {
                    // Only the text before the first comma of each line is used, e.g. "Red car,
                    // 12" becomes "Red car"; lines whose first field is blank are skipped.
                    String[] options = data.getStringArrayExtra("items");
                    // One Option is reused for every insert; only its name changes between
                    // inserts.
                    Option option = new Option();
                    option.projectId = MainActivity.currentProjectId;
                    for (int i = 0; i < options.length; i++)
                    {
                        if (!Program.unlocked && (listView.getCount() + i) >= 3)
                        {
                            break;  // stop at the free limit
                        }
                        String[] optionLine  = options[i].split(",");
                        if (optionLine != null && optionLine.length > 0 && optionLine[0].trim().length() > 0)
                        {
                            option.name = optionLine[0].trim();
                            Program.database.insertOption(option, true);
                        }
                    }
                    // Rows were added, so the list is reloaded before the counts are read.
                    reload();
                    refreshCounts(false);
                }
                break;
            // Codes 2 and 4 come from the add button and from item clicks; nothing is read from
            // the returned data, and on RESULT_OK the list and counts are only refreshed.
            case 2: // add option
            case 4: // edit option
                if (resultCode == Activity.RESULT_OK)
                {
                    reload();
                    refreshCounts(false);
                }
                break;
        }
    }

    @Override
    public final Cursor createCursor()
    {
        super.createCursor();
        // A fourth argument of false selects all options rather than only checked ones, as
        // FactsUpdateTask passes checkedOnly in that place.
        Cursor cursor = Program.database.queryOptions(MainActivity.currentProjectId, ALL, true, false);
        // startManagingCursor ties deactivating, requerying and closing the cursor to the
        // activity's lifecycle.
        activity.startManagingCursor(cursor);
        return cursor;
    }

    @Override
    public final void refreshCounts(boolean redraw)
    {
        super.refreshCounts(false);
        // The enabled count comes from the database and the total from the adapter's cursor; e.g.
        // 3 enabled of 10 rows pass 3 and 10 to the options_n_n format.
        int enabledCount = Program.database.countOptions(MainActivity.currentProjectId, true);
        int allCount = ((CursorAdapter)listView.getAdapter()).getCursor().getCount();
        countText.setText(String.format(getString(R.string.options_n_n), enabledCount, allCount));
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A row whose id is 0 opens nothing; other ids open the editor with request code 4, which
        // onActivityResult answers with a reload.
        if (id != 0)
        {
            Intent intent = new Intent(activity, EditOptionActivity.class);
            intent.putExtra("projectId", MainActivity.currentProjectId);
            intent.putExtra("optionId", (int) id);
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.options, container, false);
        countText = view.findViewById(R.id.tvTitle);

        // menu button
        ImageButton menuButton = view.findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each click; its items go to OptionsMenuListener, which
                // gets this fragment so it can start tasks and refresh.
                PopupMenu popup = new PopupMenu(activity(), view);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.options_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new OptionsMenuListener(OptionsFragment.this));
                popup.show();
            }
        });

        // create a list view without adapter to display the options
        listView = view.findViewById(android.R.id.list);
        // The adapter is attached later in onActivityCreated; the empty view shows until then and
        // whenever the cursor has no rows.
        emptyView = view.findViewById(android.R.id.empty);
        listView.setTextFilterEnabled(true);
        listView.setEmptyView(emptyView);

        addButton = view.findViewById(R.id.fabAdd);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // checkLimit receives the project's option count and the limit 3; the editor opens
                // with request code 2 only when it returns true.
                if (PermissionUtil.checkLimit(activity(), Program.database.countOptions(MainActivity.currentProjectId, false), 3))
                {
                    Intent intent = new Intent(activity, EditOptionActivity.class);
                    intent.putExtra("projectId", MainActivity.currentProjectId);
                    startActivityForResult(intent, 2);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // hide the add button if the list is scrolled away from the top;
            // show it again whenever the scroll state changes
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                addButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                addButton.setVisibility(firstVisibleItem == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return view;
    }

    /**
     * The Boolean parameter chooses checked options only (true) or all options (false); the result
     * holds the found and updated counts, or null when another extraction was already running.
     */
    public final class FactsUpdateTask extends AsyncTask<Boolean, Boolean, int[]> {

        @Override
        public final void onPreExecute() {
            Toast.makeText(activity(), R.string.facts_update_started, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final int[] doInBackground(Boolean... params) {
            int projectId = MainActivity.currentProjectId;
            boolean checkedOnly = params[0];
            // another extraction is already running
            if (FactExtractor.extracting) return null;
            int foundCount = 0, updatedCount = 0;
            // The flag is set from the background thread and cleared only at the end of this
            // method; OptionsMenuListener reads it before starting a task.
            FactExtractor.extracting = true;
            // One Answer is reused for every insert and update; all three fields are set each
            // time.
            Answer answer = new Answer();

            Cursor optionCursor = Program.database.queryOptions(projectId, ALL, false, checkedOnly);
            Cursor criteriaCursor = Program.database.queryCriteria(projectId, ALL, false, false, false);
            // lastUrl and content live across all options and criteria, so a read is skipped
            // whenever consecutive reads use the same URL, even for different options.
            String lastUrl = null;
            String content = null;
            String value;
            while (optionCursor.moveToNext()) {
                int optionId = optionCursor.getInt(optionCursor.getColumnIndexOrThrow("_id"));
                String optionName = optionCursor.getString(optionCursor.getColumnIndexOrThrow("option_name"));

                // The criteria cursor is rewound for each option, so every option is tried against
                // every criterion.
                if (criteriaCursor.moveToFirst()) {
                    do {
                        String template = criteriaCursor.getString(criteriaCursor.getColumnIndexOrThrow("extract_expr"));
                        // Criteria without an extraction template are skipped.
                        if (!TextUtils.isEmpty(template)) {
                            int criterionId = criteriaCursor.getInt(criteriaCursor.getColumnIndexOrThrow("_id"));

                            // The option's links are tried in order until one yields a non-empty
                            // value for this criterion.
                            Cursor urlCursor = Program.database.queryLinks(optionId);
                            while (urlCursor.moveToNext()) {
                                String url = urlCursor.getString(urlCursor.getColumnIndexOrThrow("url"));
                                if (TextUtils.isEmpty(url)) continue;
                                // "{name}" in a URL is replaced by the option's name before
                                // reading.
                                url = url.replace("{name}", optionName);

                                try {
                                    // reuse the content when the same url is requested again
                                    if ((lastUrl == null || url.compareTo(lastUrl) != 0))  {
                                        // Cleared first so that a failing read leaves
                                        // neither the content nor the URL of the previous one.
                                        // E.g. one URL shared by five facts of an option is
                                        // read once, not five times.
                                        content = null;
                                        lastUrl = null;
                                        content = FactExtractor.readPage(url);
                                        lastUrl = url;
                                    }
                                    // A non-empty value counts as found even if it matches the
                                    // stored one.
                                    value = FactExtractor.extractValue(content, template);
                                    if (!TextUtils.isEmpty(value)) {
                                        foundCount++;
                                        Answer existing = Program.database.getFact(optionId, criterionId);
                                        if (existing == null) {
                                            // add new answer
                                            answer.criterionId = criterionId;
                                            answer.optionId = optionId;
                                            answer.value = value;
                                            Program.database.insertFact(answer);
                                        } else {
                                            // An unchanged value ends the search for this
                                            // criterion without counting as updated; e.g.
                                            // extracting "42" with "42" stored adds one to the
                                            // found count only.
                                            if (value.equals(existing.value)) break;
                                            // update the existing
                                            answer.criterionId = criterionId;
                                            answer.optionId = optionId;
                                            answer.value = value;
                                            Program.database.updateFact(answer);
                                        }
                                        updatedCount++;
                                        // The first link that yields a value wins; later links are
                                        // not read for this criterion.
                                        break;
                                    }
                                } catch (Exception ex) {
                                    // A failed read or extraction is logged and the next link is
                                    // tried; lastUrl stays null, so that URL is read again if it
                                    // comes up next.
                                    Log.e("TorvaNo", "Error extracting value: " + ex.getMessage());
                                }
                            }
                            urlCursor.close();
                        }
                    } while (criteriaCursor.moveToNext());
                }
            }
            criteriaCursor.close();
            optionCursor.close();
            FactExtractor.extracting = false;
            return new int[] { foundCount, updatedCount };
        }

        @Override
        public final void onPostExecute(int[] result) {
            // null: another extraction was running, and that one reports
            if (result == null) return;
            // result[1] is the count of inserted or changed facts; only then are ratings
            // recalculated.
            if (result[1] > 0) {
                // recalculate the ratings and refresh the list
                RankingCalculator.updateAutoRatings(MainActivity.currentProjectId, 0);
                reload();
            }
            // The found count and then the updated count fill the facts_updated format.
            Toast.makeText(activity(), String.format(getString(R.string.facts_updated),
                    result[0], result[1]), Toast.LENGTH_LONG).show();
        }
    }
}
