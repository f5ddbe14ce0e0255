package com.talvenor.torvano.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.torvano.R;
import com.ramijemli.percentagechartview.PercentageChartView;

import app.ratings.BaseCompareActivity;

import app.torvano.db.DecisionDatabase;

import util.ConfirmDialogs;

import model.Criterion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An activity for pair-wise criteria comparison.
 *
 * Shows two criteria at a time; results that follow from earlier comparisons are derived
 * without asking. When all pairs are compared, the criteria weights can be adjusted.
 */
public class CritCompareActivity extends BaseCompareActivity
		implements OnClickListener, OnCheckedChangeListener
{
	public static final int NONE = 0;
	
	// input
	public ArrayList items = new ArrayList();

	// pairs to compare
	public int totalPairs = 0;
	/**
	 * Unordered criterion pairs still to be compared, taken from the front.
	 */
	public ArrayList pendingPairs;

	// currently compared items
	public ComparisonItem currentLeft;
	public ComparisonItem currentRight;

	// views
	public PercentageChartView progressView;
	public RadioButton criterion1Button;
	public RadioButton criterion2Button;
	public RadioButton sameButton;
	
	/**
	 * Loads the criteria from the database and builds the list of pairs.
	 */
	public final void buildPairs()
	{
		// taking project id from the intent
		int projectId = getIntent().getIntExtra("projectId", 0);
		
		// displaying project name in the action bar
		setTitle(Program.database.getProject(projectId).name);
		
		// Cleared so that starting over reloads criteria with fresh scores and no recorded
		// results.
		items.clear();
		
		// loading criteria
		Cursor cursor = Program.database.queryCriteria(projectId, 0, false, false, true);
		while (cursor.moveToNext())
		{
			Criterion criterion = DecisionDatabase.criterionFromCursor(cursor);
			
			ComparisonItem item = new ComparisonItem();
			item.criterion = criterion;
			// Scores start at 1, so every criterion has a nonzero share when weights are computed.
			item.score = 1;
			items.add(item);
		}
		cursor.close();
		
		// building a list of criteria pairs
		ArrayList pendingPairs = new ArrayList();
		
		// Needs at least two criteria. With fewer, items.get throws before the loop can stop. For
		// 3 criteria the walk visits (0,1), (1,2), (2,1) and (0,2), skips (2,1) as a repeat, then
		// stops when both indices meet at 1.
		int index1 = 0;
		int index2 = 1;
		while(true)
		{
			if(index1 == items.size()) index1 = 0;
			if(index2 == items.size()) index2 = 1;
			if(index1 == index2)
				break;
			
			ComparisonItem item1 = (ComparisonItem) items.get(index1);
			ComparisonItem item2 = (ComparisonItem) items.get(index2);
			Pair pair = new Pair(item1, item2);
			// Pair equality ignores order, so (a,b) and (b,a) count once.
			if(!pendingPairs.contains(pair))
				pendingPairs.add(pair);
			
			index1++;
			index2++;
		}
		
		// defining criteria to compare
		this.pendingPairs = pendingPairs;
		// Every unordered pair appears once, e.g. 4 criteria give 6 pairs.
		totalPairs = pendingPairs.size();
	}

	/**
	 * Searches for another two criteria to compare; finishes the comparison when no pairs are left.
	 */
	public final void nextComparison()
	{
		while (true)
		{
			// the progress is refreshed before checking for remaining pairs
			boolean empty = pendingPairs.isEmpty();
			updateProgress();
			if (empty) break;
			
			// getting a new pair and comparing
			Pair pair = (Pair) pendingPairs.remove(0);
			ComparisonItem item1 = (ComparisonItem) pair.first;
			ComparisonItem item2 = (ComparisonItem) pair.second;
			
			// checking whether the result follows from earlier comparisons
			ComparisonItem winner = null;
			ComparisonItem loser = null;
			// Any break out of this block stops all four searches at the first derived result.
			matching:
			{
				// item1 won over someone who won over item2
				for (Iterator iter = item1.wins.iterator();iter.hasNext();)
				{
					ComparisonItem child = (ComparisonItem) iter.next();
					// item1 beat a criterion that beat item2.
					if(item2.losses.contains(child))
					{
						winner = item1;
						loser = item2;
						break matching;
					}
				}
				
				// item2 won over someone who won over item1
				for (Iterator iter = item2.wins.iterator();iter.hasNext();)
				{
					ComparisonItem child = (ComparisonItem) iter.next();
					if(item1.losses.contains(child))
					{
						winner = item2;
						loser = item1;
						break matching;
					}
				}
				
				// items tied with item1
				for (Iterator iter = item1.ties.iterator();iter.hasNext();)
				{
					ComparisonItem child = (ComparisonItem) iter.next();
					
					// A criterion tied with item1 beat item2.
					if(child.wins.contains(item2))
					{
						winner = item1;
						loser = item2;
						break matching;
					}
					// item2 beat a criterion tied with item1.
					if(item2.wins.contains(child))
					{
						winner = item2;
						loser = item1;
						break matching;
					}
				}
				
				// items tied with item2
				for (Iterator iter = item2.ties.iterator();iter.hasNext();)
				{
					ComparisonItem child = (ComparisonItem) iter.next();
					
					// A criterion tied with item2 beat item1.
					if(child.wins.contains(item1))
					{
						winner = item2;
						loser = item1;
						break matching;
					}
					// item1 beat a criterion tied with item2.
					if(item1.wins.contains(child))
					{
						winner = item1;
						loser = item2;
						break matching;
					}
				}
			}
			
			// storing the derived result
			if (winner != null)
			{
				// A derived result scores like a chosen one, and the loop moves on without asking.
				++winner.score;
				winner.wins.add(loser);
				loser.losses.add(winner);
				continue;
			}
			
			// showing two options
			criterion1Button.setText(item1.criterion.name);
			// Clearing the checks fires onCheckedChanged with false, which returns at once.
			criterion1Button.setChecked(false);
			
			criterion2Button.setText(item2.criterion.name);
			criterion2Button.setChecked(false);
			
			sameButton.setChecked(false); 
		
			// onCheckedChanged records the user's answer against these two.
			currentLeft = item1;
			currentRight = item2;
			return;
		}
		
		// all pairs are compared
		onComparisonFinished();
	}

    /**
     * Adjusts the weights when a comparison is finished.
     */
	@Override public final void onComparisonFinished()
	{
		ConfirmDialogs.show (this, R.string.comparison_finished,
			R.string.criteria_weights_will_be_adjusted, R.string.yes, R.string.no,
        new OnClickListener()
        {
        	@Override public final void onClick(View v)
        	{
        		// find the most important
        		int maxScore = 0;
        		for (Iterator iter = items.iterator();iter.hasNext();)
        		{
        			ComparisonItem item = (ComparisonItem) iter.next();
        			if(item.score > maxScore)
        			{
        				maxScore = item.score;
        			}
        		}
        	
        		// adjusting weights
        		for (Iterator iter = items.iterator();iter.hasNext();)
        		{
        			ComparisonItem item = (ComparisonItem) iter.next();
        			// Scores are scaled so the highest score gets 5. With scores 4, 2 and 1 the
        			// weights are 5, 3 (2.5 rounds up) and 1.
        			int weight = Math.round((float) item.score / maxScore * 5);
        			// A small score against a large maximum can round to 0. It is raised to 1.
        			if(weight == 0) weight = 1;
        			item.criterion.weight = weight;

        			Program.database.updateCriterion(item.criterion);
        		}
        		
        		// Runs the base class's finishing step only after the weights are saved.
        		CritCompareActivity.super.onComparisonFinished();
        	}
		},
	    new OnClickListener()
        {
        	@Override public final void onClick(View v)
        	{
        		// Declining leaves the weights unchanged and closes with a cancel result.
        		setResult(RESULT_CANCELED);
        		finish();
        	}
		});
	}
    
    /**
     * This is a comparison class used to store the score and all relationships.
     */
	public final class ComparisonItem
	{
    	public int score;
    	public Criterion criterion;
    	
    	public HashSet losses = new HashSet();
    	public HashSet wins   = new HashSet();
    	public HashSet ties   = new HashSet();
    			
    	/**
    	 * Compares two items.
    	 *
    	 * @param object the object to compare
    	 * @return true if equals
    	 */
    	@Override public final boolean equals(Object object)
    	{
    		if(!(object instanceof ComparisonItem)) return false;
    		
    		ComparisonItem item = (ComparisonItem) object;
			// Items are equal when their criteria have the same id.
			return criterion.id == item.criterion.id;
    	}
    	
    	/**
    	 * Dumps item information to a string.
    	 *
    	 * @return the string representation of the object
    	 */
    	@Override public final String toString()
    	{
			return criterion.name+" ("+score+")";
    	}
	}
    
    /**
     * Utility class to manage an unordered pair of two objects.
     */
    public final class Pair<L, R>
    {
    	public L first;
    	public R second;
        
    	/**
    	 * Creates a new pair.
    	 *
    	 * @param first first element of the pair
    	 * @param second second element of the pair
    	 */
    	public Pair(L first, R second)
    	{
    		this.first  = first;
    		this.second = second;
    	}
    	
    	/**
    	 * Checks two pairs for equality in any order.
    	 *
    	 * @param obj the object to compare
    	 * @return true if the pair equals to another, else - false
    	 */
        @Override public final boolean equals(Object obj)
        {
            if (!(obj instanceof Pair)) return false;
            
            Pair casted = (Pair) obj;
            // Equal in either order, e.g. (a,b) equals (b,a). buildPairs relies on this to skip
            // repeats.
            return ((first.equals(casted.first) && second.equals(casted.second)) || (first.equals(casted.second) && second.equals(casted.first)));
        }
        
        /**
         * Returns pair as string.
         *
         * @return string representation tied together by braces
         */
        @Override public final String toString()
        {
        	return "("+first+","+second+")";
        }
    }

    /**
     * Processes choosing one of two criteria.
     *
     * @param button from which a checked state is changed
     * @param isChecked true if it checked, else - false
     */
	@Override public final void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		// Unchecked events, including those from resetting the buttons, are ignored.
		if (!isChecked) return;
		button.setTypeface(null, Typeface.BOLD);
		
		ComparisonItem item1 = currentLeft;
		ComparisonItem item2 = currentRight;
		ComparisonItem winner;
		ComparisonItem loser;
		ComparisonItem tied;
		ComparisonItem tied2;
		
		// The outcome is read from the buttons' states, not from which button fired.
		if (criterion1Button.isChecked())
		{
			winner = item1;
			loser = item2;
			++winner.score;
			
			// marking result
			winner.wins.add(loser);
			loser.losses.add(winner);
		}
		else if (criterion2Button.isChecked())
		{
			winner = item2;
			loser = item1;
			++winner.score;
			winner.wins.add(loser);
			loser.losses.add(winner);
		}
		else
		{
			tied = item1;
			tied2 = item2;
			// A tie is recorded on both items so either side can be used to derive later results.
			tied.ties.add(tied2);
			tied2.ties.add(tied);
		}
		
		// handler for moving to the next comparison
		Handler noticeHandler = new Handler();
		// The 500 ms pause keeps the bold choice visible before the next pair. The typefaces are
		// reset after the next pair is set up.
		noticeHandler.postDelayed(new Runnable()
		{
			@Override public final void run()
			{
	    		nextComparison();
	    		
	    		criterion1Button.setTypeface(null, Typeface.NORMAL);    		
	    		criterion2Button.setTypeface(null, Typeface.NORMAL);
	    		sameButton.setTypeface(null, Typeface.NORMAL);
			}
		}, 500L);
	}

	/**
	 * Overrides system behavior to retain orientation.
	 *
	 * @param newConfig the new configuration of the current activity
	 */
	@Override public final void onConfigurationChanged (Configuration newConfig)
	{
	    super.onConfigurationChanged (newConfig);
	    // Keeps the screen in portrait after any configuration change.
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Attaches the view.
	 */
	@Override public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.criteria_compare);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// displaying back icon in action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		criterion1Button = findViewById (R.id.ckCriterion1);
		criterion1Button.setOnCheckedChangeListener(this);
		
		criterion2Button = findViewById(R.id.ckCriterion2);
		criterion2Button.setOnCheckedChangeListener(this);
		
		sameButton = findViewById(R.id.ckSame);
		sameButton.setOnCheckedChangeListener(this);
		
		Button startButton = findViewById (R.id.btnStart);
		startButton.setOnClickListener(this);
		
		progressView = findViewById(R.id.progress);
		
		// building pairs and getting the first one
		buildPairs();
		nextComparison();
	}
	
	/**
     * Draws progress view.
     */
    public final void updateProgress()
	{
		// Percent of pairs done, e.g. 6 pairs with 2 left gives round(66.7) = 67.
		int progress = Math.round( ((float)(totalPairs - pendingPairs.size()) / totalPairs) * 100 );
		progressView.setProgress(progress, true);
	}
    
    /**
     * Button onClick listener for 'Start Over' button.
     *
     * @param button which was clicked
     */
	@Override public void onClick(View button)
	{
		if (button.getId() == R.id.btnStart)
		{
			ConfirmDialogs.show(this, R.string.criteria_comparison, R.string.start_again, R.string.yes, R.string.cancel, new OnClickListener()
			{
				@Override public final void onClick(View v)
				{
					// Rebuilding resets scores and recorded results before the first pair is shown
					// again.
					buildPairs();
	
					// starting the comparison over
					nextComparison();
				}
			}, null);
		}
	}
}
