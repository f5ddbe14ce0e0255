/*
 * Builds a scrollable column of label and bar pairs, one per ranked option. onCreateView makes the
 * empty column and onActivityCreated fills it once the page has its context.
 */
package app.ratings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvenor.torvano.ui.Program;
import com.talvenor.torvano.ui.ResultActivity;

import app.ranking.RankingCalculator;
import model.RankedOption;

/**
 * The ranking of the results' project as bars: one per option, its name and its score out of 10.
 */
public class ChartsFragment extends BaseFragment {

	public LinearLayout chartPanel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = new ScrollView(container.getContext());
		chartPanel = new LinearLayout(container.getContext());
		chartPanel.setOrientation(LinearLayout.VERTICAL);
		chartPanel.setPadding(32, 16, 32, 16);
		view.addView(chartPanel);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every item the ranking returns is cast to RankedOption, and the bars follow the list's
		// order.
		for (Object item : RankingCalculator.rankOptions(ResultActivity.projectId, 0, false, false)) {
			RankedOption rankedOption = (RankedOption) item;
			// A label reads as the rank, a dot, the name, two spaces, then the score as
			// Program.oneDecimalFormat formats it.
			TextView label = new TextView(context);
			label.setText(rankedOption.getPosition() + ". " + rankedOption.getOption().getName() + "  "
					+ Program.oneDecimalFormat.format(rankedOption.getScore()));
			label.setPadding(0, 16, 0, 0);
			chartPanel.addView(label);
			ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// A score out of 10 maps onto 0 to 100: 7.46 becomes round(74.6) = 75.
			bar.setMax(100);
			bar.setProgress(Math.round(rankedOption.getScore() * 10));
			chartPanel.addView(bar);
		}
	}
}
