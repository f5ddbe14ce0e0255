/*
 * Stand-in for PercentageChartView: a horizontal bar of 0 to 100 percent.
 */
package com.ramijemli.percentagechartview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class PercentageChartView extends ProgressBar {

	public PercentageChartView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}

	public void setProgress(float progress, boolean animate) {
		// The animate flag is ignored here and progress rounded, unlike the library, which can
		// animate.
		setProgress(Math.round(progress));
	}
}
