/*
 * Generates an HTML report for the project in ResultActivity.projectId and shows it in a WebView.
 * Once the activity exists, ReportTask runs buildReport off the UI thread. buildReport reads
 * display preferences from Program.preferences, ranks options through Program.rankingCalculator
 * and queries categories, criteria, facts, opinions and ratings from Program.database. It then
 * fills the report.html asset at its content placeholder. The finished page goes to the WebView,
 * where ReportWebViewClient routes clicked links. formatRating turns one rating into HTML by
 * criterion type and is static, so it needs no fragment instance.
 */
package app.ratings;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.Program;
import com.talvenor.torvano.ui.ResultActivity;

import data.AppDatabase;
import model.RankedOption;
import model.Rating;
import util.FileShare;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ReportFragment extends BaseFragment {
    /**
     * Value kept for maxResults when the preference cannot be parsed; it is handed to rankOptions
     * like any other limit.
     */
    public static final int NO_LIMIT = 0;

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.result_menu, menu);
        // The shared result menu is reused, but its menType entry is hidden on this screen.
        menu.findItem(R.id.menType).setVisible(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report, container, false);
        webView = view.findViewById(R.id.webView);
        // Links clicked in the report go through ReportWebViewClient instead of loading inside
        // this view.
        webView.setWebViewClient(new ReportWebViewClient());
        // Process-wide switch that lets WebViews draw the whole page rather than only its visible
        // part.
        WebView.enableSlowWholeDocumentDraw();
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task starts here, after onCreateView, because onPostExecute writes into webView.
        setHasOptionsMenu(true);
        new ReportTask().execute();
    }

    /**
     * Builds the report in background and shows it in the WebView.
     */
    public final class ReportTask extends AsyncTask<Void, Void, String> {
        /**
         * Set in onPreExecute and set back to null once dismissed, so it is dismissed at most
         * once.
         */
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            // Show progress dialog
            progressDialog = ProgressDialog.show(context, null, "Generating report...", true);
        }

        @Override
        public String doInBackground(Void... params) {
            // Runs on a worker thread; a null result means building failed.
            return buildReport();
        }

        @Override
        public void onPostExecute(String content) {
            // only when the fragment is still attached
            if (ReportFragment.this.isAdded()) {
                // Exceptions from dismissing the dialog or loading the page are swallowed, so the
                // screen simply stays as it is.
                try {
                    // close progress dialog
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The page is loaded with a base address so that relative links resolve
                    // against it; ReportWebViewClient removes that same prefix from clicked links.
                    if (content == null)
                        Toast.makeText(context, "An error occurred in report generation.", Toast.LENGTH_LONG).show();
                    else
                        webView.loadDataWithBaseURL("http://baseurl.com/", content, "text/html", "UTF-8", null);
                }catch (Exception e){}
            }
        }
    }

    /**
     * Returns the complete HTML page, or null when any step throws. Sections always come in this
     * order: ranking, category scores, facts, ratings and highlights, and preferences switch the
     * last three on or off. Layout 1 puts options in columns with one row per category or
     * criterion. Any other layout stacks one block per option with two-column rows.
     */
    public final String buildReport() {
        // Read preferences
        final boolean ratings = Program.preferences.getBoolean("showRatings", true);
        final boolean facts = Program.preferences.getBoolean("showFacts", true);
        final boolean highlights = Program.preferences.getBoolean("showHighlights", true);
        // reportLayout 0 means choose by orientation, 1 means options side by side, and other
        // values mean one block per option.
        int layout = Integer.parseInt(Program.preferences.getString("reportLayout", "2"));
        String maxResultsValue = Program.preferences.getString("maxResults", "0");
        int maxResults = NO_LIMIT;
        try {
            // A non-numeric maxResults leaves NO_LIMIT in place rather than failing the report.
            maxResults  = Integer.parseInt(maxResultsValue);
        }catch (Exception e){}
        boolean rankByValue = Program.preferences.getBoolean("rankByValue", false);

        // Auto select layout by orientation
        if (layout == 0) {
            // In auto mode landscape selects layout 1 and portrait keeps 2.
            layout = 2;
            if (requireActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                layout = 1;
        }

        // Build html report
        Cursor factCur = null, critCur = null, oCur = null;
        // All sections are appended here and inserted into the template only at the very end.
        final StringBuilder sb = new StringBuilder();
        try {
            // Read html template
            String template = FileShare.readText(context.getAssets().open("report.html"));

            // calculate options scores
            List<RankedOption> list = Program.rankingCalculator.rankOptions(ResultActivity.projectId, maxResults, rankByValue, true);

            // Check if asked to show a vfm ratio ranking
            boolean vfmRanking = rankByValue;
            // Value-for-money columns need a positive ratio for every option; for example, ratios
            // 1.4, 0 and 0.9 switch the whole table back to plain scores.
            for (RankedOption rankedOption : list)
                if (rankedOption.getValueRatio() <= 0) {
                    vfmRanking = false;
                    break;
                }

            // Formatters
            NumberFormat numberFormat = NumberFormat.getInstance();
            // Scores and ratios show at most one decimal: 7.25 prints as 7.2 under the default
            // half-even rounding, and separators follow the default locale.
            numberFormat.setMaximumFractionDigits(1);
            NumberFormat priceFormat = NumberFormat.getInstance();
            // Prices always carry two decimals, for example 12 becomes 12.00.
            priceFormat.setMinimumFractionDigits(2);
            priceFormat.setMaximumFractionDigits(2);

            // options value points
            sb.append("<br/><span class=\"r_title\">").append(getString(R.string.ranking)).append("</span>");
            sb.append("<table class=\"r_table\">");
            sb.append("<tr>");
            sb.append("<th class=\"r_header\">#</th>");
            // The option header spans the zero-width spacer cell and the name cell of each row.
            sb.append("<th colspan=\"2\" class=\"r_header\">").append(getString(R.string.option)).append("</th>");
            if (vfmRanking) {
                sb.append("<th class=\"r_header\">").append(getString(R.string.vm_ratio)).append("</th>");
                // The actual cost column is shown only in the wider layout 1.
                if (layout == 1)
                    sb.append("<th class=\"r_header\">").append(getString(R.string.cost)).append("</th>");
                sb.append("<th class=\"r_header\">").append(getString(R.string.target_cost)).append("</th>");
            } else {
                sb.append("<th class=\"r_header\">").append(getString(R.string.score)).append("</th>");
            }
            sb.append("</tr>");
            for (RankedOption rankedOption : list) {
                String s;
                sb.append("<tr>");
                sb.append("<td class=\"r_pos\">").append(rankedOption.getPosition()).append("</td>");
                // Zero-width spacer that matches the colspan of the option header.
                sb.append("<td width=\"0\"></td>");
                sb.append("<td class=\"r_item\">").append(escapeHtml(rankedOption.getOption().getName())).append("</td>");
                if (vfmRanking) {
                    sb.append("<td class=\"r_points\">").append(numberFormat.format(rankedOption.getValueRatio())).append("</td>");
                    if (layout == 1)
                        sb.append("<td class=\"r_points\">").append(priceFormat.format(rankedOption.getCost())).append("</td>");
                    // The last cell holds the target cost in value-for-money mode and the score
                    // otherwise; both go into the single cell appended below.
                    s = priceFormat.format(rankedOption.getTargetCost());
                } else {
                    s = numberFormat.format(rankedOption.getScore());
                }
				sb.append("<td class=\"r_points\">").append(s).append("</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");

            // score per category for all options
            boolean hasCategories = false;
            // The category section appears if at least one option has category scores.
            for (RankedOption rankedOption : list) {
                if (rankedOption.getCategoryScores() != null) {
                    hasCategories = true;
                    break;
                }
            }
            if (hasCategories) {
                sb.append("<br><span class=\"f_title\">").append(getString(R.string.score_per_category)).append("</span>");
                sb.append("<table class=\"f_table\">");

                if (layout == 1) {
                    sb.append("<tr>");
                    sb.append("<th></th>");
                    for (RankedOption rankedOption : list)
                        sb.append("<th class=\"f_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                    sb.append("</tr>");

                    // Categories come from the database, so every category gets a row even if no
                    // option scored it; this cursor is closed after the loop, not in finally.
                    Cursor cCur = Program.database.queryCategories(ResultActivity.projectId, 0);
                    while (cCur.moveToNext()) {
                        sb.append("<tr>");
                        sb.append("<td class=\"f_crit\">").append(escapeHtml(AppDatabase.getString(cCur, "name"))).append("</td>");
                        int categoryId = AppDatabase.getInt(cCur, "_id");
                        for (RankedOption rankedOption : list) {
                            if (rankedOption.getCategoryScores() != null && rankedOption.getCategoryScores().containsKey(categoryId)) {
                                RankedOption.CategoryScore categoryScore = rankedOption.getCategoryScores().get(categoryId);
                                // A zero score prints as a dash, exactly like a missing one.
                                if (categoryScore.score != 0)
                                    sb.append("<td class=\"r_points\">").append(numberFormat.format(categoryScore.score)).append("</td>");
                                else
                                    sb.append("<td class=\"r_points\">-</td>");
                            } else
                                sb.append("<td class=\"r_points\">-</td>");
                        }
                        sb.append("</tr>");
                    }
                    cCur.close();
                } else {
                    // Only the categories in each option's map are listed, in that map's iteration
                    // order, and here zero scores print as numbers.
                    for (RankedOption rankedOption : list) {
                        sb.append("<tr>");
                        sb.append("<th colspan=\"2\" class=\"f_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                        sb.append("</tr>");
                        if (rankedOption.getCategoryScores() != null)
                            for (RankedOption.CategoryScore categoryScore : rankedOption.getCategoryScores().values()) {
                                sb.append("<tr>");
                                sb.append("<td class=\"f_crit\">").append(escapeHtml(categoryScore.name)).append("</td>");
                                sb.append("<td class=\"r_points\">").append(numberFormat.format(categoryScore.score)).append("</td>");
                                sb.append("</tr>");
                            }
                    }
                }
                sb.append("</table>");
            }

            // For each criterion report option specific facts
            if (facts) {
                // Left open after this section because the ratings section reuses it.
                critCur = Program.database.queryCriteria(ResultActivity.projectId, 0, false, true, false);
                sb.append("<br><span class=\"f_title\">").append(getString(R.string.facts)).append("</span>");
                sb.append("<table class=\"f_table\">");

                if (layout == 1) {
                    sb.append("<tr>");
                    sb.append("<th></th>");
                    for (RankedOption rankedOption : list)
                        sb.append("<th class=\"f_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                    sb.append("</tr>");

                    while (critCur.moveToNext()) {
                        sb.append("<tr>");
                        sb.append("<td class=\"f_crit\">").append(escapeHtml(AppDatabase.getString(critCur, "criterion_name"))).append("</td>");
                        for (RankedOption rankedOption : list) {
                            // One query per criterion and option; factCur is reassigned each time,
                            // so finally only ever sees the most recent one.
                            factCur = Program.database.queryFacts(0, rankedOption.getOption().getId(), AppDatabase.getInt(critCur, "_id"), true, false);
                            if (factCur.moveToFirst())
                                sb.append("<td class=\"f_value\">").append(AppDatabase.getString(factCur, "value")).append("</td>");
                            else
                                sb.append("<td class=\"f_value\">-</td>");
                            factCur.close();
                        }
                        sb.append("</tr>");
                    }
                } else {
                    for (RankedOption rankedOption : list) {
                        sb.append("<tr>");
                        sb.append("<th colspan=\"2\" class=\"f_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                        sb.append("</tr>");
                        // Unlike layout 1, this makes one query per option, and each returned row
                        // supplies both its criterion_name and its value.
                        factCur = Program.database.queryFacts(0, rankedOption.getOption().getId(), 0, true, true);
                        if (factCur.moveToFirst())
                            do {
                                sb.append("<tr>");
                                sb.append("<td class=\"f_crit\">").append(escapeHtml(AppDatabase.getString(factCur, "criterion_name"))).append("</td>");
                                sb.append("<td class=\"f_value\">").append(AppDatabase.getString(factCur, "value")).append("</td>");
                                sb.append("</tr>");
                            } while (factCur.moveToNext());
                        else
                            sb.append("<tr><td class=\"f_value\" colspan=\"2\">n/a</tr>");
                        factCur.close();
                    }
                }
                sb.append("</table>");
            }

            // criteria ratings
            if (ratings) {
                // the criteria are also needed when facts are hidden
                if (critCur == null)
                    critCur = Program.database.queryCriteria(ResultActivity.projectId, 0, false, true, false);
                // Opinions form the outer loop. For each one the criteria cursor is rewound with
                // moveToFirst, since the facts section or the previous opinion left it at the end.
                oCur = Program.database.queryOpinions(ResultActivity.projectId, true, true);
                sb.append("<br><span class=\"d_title\">").append(getString(R.string.ratings)).append("</span>");
                sb.append("<table class=\"d_table\">");

                if (layout == 1) {
                    // For each opinion report ratings referred to each option
                    while (oCur.moveToNext()) {
                        sb.append("<tr>");
                        // The opinion name shows only when there is more than one opinion; with a
                        // single opinion the corner cell stays empty.
                        if (oCur.getCount() > 1)
                            sb.append("<th class=\"d_title_opinion\">").append(escapeHtml(AppDatabase.getString(oCur, "opinion_name"))).append("</th>");
                        else
                            sb.append("<th></th>");
                        for (RankedOption rankedOption : list)
                            sb.append("<th class=\"d_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                        sb.append("</tr>");

                        if (critCur.moveToFirst())
                            do {
                                // A value of 1 in negative marks a criterion whose cells use the
                                // d_rating_neg style.
                                boolean negative = AppDatabase.getInt(critCur, "negative") == 1;
                                sb.append("<tr>");
                                sb.append("<td class=\"d_crit\">").append(escapeHtml(AppDatabase.getString(critCur, "criterion_name"))).append("</td>");
                                for (RankedOption rankedOption : list) {
                                    // One rating lookup per option, criterion and opinion; a
                                    // missing rating shows as a dash.
                                    Rating rating = Program.database.getRating(rankedOption.getOption().getId(), AppDatabase.getInt(critCur, "_id"), AppDatabase.getInt(oCur, "_id"));
                                    if (rating != null) {
                                        if (negative)
                                            sb.append("<td class=\"d_rating_neg\">");
                                        else
                                            sb.append("<td class=\"d_rating\">");
                                        sb.append(formatRating(rating.getValue(), AppDatabase.getInt(critCur, "type"), AppDatabase.getString(critCur, "labels"))).append("</td>");
                                    } else
                                        sb.append("<td class=\"d_rating\">-</td>");
                                }
                                sb.append("</tr>");
                            } while (critCur.moveToNext());
                    }
                } else {
                    // For each opinion report ratings grouped by option
                    while (oCur.moveToNext()) {
                        // Print opinion title only in case of multi-opinion mode
                        if (oCur.getCount() > 1) {
                            sb.append("<tr>");
                            sb.append("<th colspan=\"2\" class=\"d_title_opinion\">").append(escapeHtml(AppDatabase.getString(oCur, "opinion_name"))).append("</th>");
                            sb.append("</tr>");
                        }

                        for (RankedOption rankedOption : list) {
                            sb.append("<tr>");
                            sb.append("<th colspan=\"2\" class=\"d_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                            sb.append("</tr>");
                            if (critCur.moveToFirst())
                                do {
                                    boolean negative = AppDatabase.getInt(critCur, "negative") == 1;
                                    Rating rating = Program.database.getRating(rankedOption.getOption().getId(), AppDatabase.getInt(critCur, "_id"), AppDatabase.getInt(oCur, "_id"));
                                    // In this layout unrated criteria are left out entirely
                                    // instead of shown as dashes; n/a appears only when there are
                                    // no criteria at all.
                                    if (rating != null) {
                                        sb.append("<tr>");
                                        sb.append("<td class=\"d_crit\">").append(escapeHtml(AppDatabase.getString(critCur, "criterion_name"))).append("</td>");
                                        if (negative)
                                            sb.append("<td class=\"d_rating_neg\">");
                                        else
                                            sb.append("<td class=\"d_rating\">");
                                        sb.append(formatRating(rating.getValue(), AppDatabase.getInt(critCur, "type"), AppDatabase.getString(critCur, "labels"))).append("</td>");
                                        sb.append("</tr>");
                                    }
                                } while (critCur.moveToNext());
                            else
                                sb.append("<tr><td class=\"d_rating\" colspan=\"2\">n/a</tr>");
                        }
                    }
                }
                sb.append("</table>");
            }

            // highlights
            if (highlights) {
                sb.append("<br><span class=\"f_title\">").append(getString(R.string.highlights)).append("</span>");
                sb.append("<table class=\"f_table\">");

                for (RankedOption rankedOption : list) {
                    sb.append("<tr>");
                    sb.append("<th class=\"d_title_option\">").append(escapeHtml(rankedOption.getOption().getName())).append("</th>");
                    sb.append("</tr>");

                    // Each highlight key gets its own row; keys whose value is not positive still
                    // produce a row, but with an empty cell.
                    Map<String, Float> hm = rankedOption.getHighlights();
                    String[] sa = hm.keySet().toArray(new String[hm.size()]);
                    for (String s : sa) {
                        sb.append("<tr>");
                        float value = hm.get(s);
                        if (value > 0) {
                            sb.append("<td class=\"d_rating\">");
                            sb.append(s).append("</td>");
                        }else {
                            sb.append("<td></td>");
                        }
                        sb.append("</tr>");
                    }
                }
                sb.append("</table>");
            }

            // return html code
            return template.replace("<%CONTENT%>", sb.toString());
        } catch (Exception e) {
            // Any failure while reading the template, ranking or querying ends up here, and the
            // null makes onPostExecute show an error toast.
            e.printStackTrace();
            return null;
        } finally {
            // close cursors
            if (critCur != null)
                critCur.close();
            // Fact cursors are normally closed inside the loops; this covers an exception thrown
            // while one is still open.
            if (factCur != null)
                factCur.close();
            if (oCur != null)
                oCur.close();
        }
    }


    private static String escapeHtml(String s) {
        // htmlEncode escapes ampersands, angle brackets and quotes so names cannot break the table
        // markup; null is passed through unchanged.
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Returns the HTML for one rating value according to the criterion's type code. A rating that
     * is zero, negative or NaN gets the same fallback entity as an unknown type.
     */
    public static String formatRating(float rating, int type, String labels) {
        int i;
        String html, s;
        StringBuilder sb;

        // Written as !(rating > 0) so that NaN also takes this branch.
        if (!(rating > 0))
            html = "&#x2212;";
        else
            switch (type) {
                // Type 1 appends one full symbol per whole unit plus a half symbol for any
                // fraction: 3.5 gives three full and one half, while 4 gives four full.
                case 1:
                    sb = new StringBuilder();
                    sb.append("<span class=\"rating\">");
                    // append full stars (circled symbols)
                    for (i = 1; i <= rating; i++)
                        sb.append("\u25CF");
                    // append half star
                    if (rating % 1 > 0)
                        sb.append("\u25D0");
                    sb.append("</span>");
                    html = sb.toString();
                    break;
                case 4:
                    // Type 4 shows the value itself as a percentage, formatted by
                    // Program.oneDecimalFormat.
                    html = "<b>" + Program.oneDecimalFormat.format(rating) + "%</b>";
                    break;
                case 3:
                    // Type 3 shows double the stored value, for example 4.5 becomes 9.
                    html = "<b>" + Program.oneDecimalFormat.format(rating * 2) + "</b>";
                    break;
                case 6:
                    // Type 6 picks a label by the truncated rating from the semicolon-separated
                    // list: 1.0 with labels a;b;c selects b.
                    s = labels.split(";")[(int) rating];
                    html = "<b>" + escapeHtml(s) + "</b>";
                    break;
                case 2:
                    // Type 2 shows the same fixed mark for any positive value.
                    html = "&#x2713";
                    break;
                case 5:
                    // Type 5 truncates to an integer; 1 to 5 choose a face and anything else gives
                    // an empty cell, so 3.9 picks the face for 3.
                    i = (int) rating;
                    switch (i) {
                        default:
                            html = "";
                            break;
                        case 1:
                            html = "\ud83d\ude21"; // pouting face
                            break;
                        case 2:
                            html = "\ud83d\ude1f"; // worried face
                            break;
                        case 3:
                            html = "\ud83d\ude15"; // confused face
                            break;
                        case 4:
                            html = "\ud83d\ude42"; // slightly smiling face
                            break;
                        case 5:
                            html = "\ud83d\ude03"; // smiling face
                            break;
                    }
                    break;
                default:
                    html = "&#x2212;";
                    break;
            }
        return html;
    }

}
