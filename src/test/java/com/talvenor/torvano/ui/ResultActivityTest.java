/*
 * Robolectric tests of ResultActivity, which shows a project's results as an HTML report in a
 * WebView on tab 0 and as bar charts on tab 1. trip() builds one fixed project, with two options
 * rated by one opinion on a cost criterion in a category and on a second criterion, and both tests
 * use it. The first test reaches the results from MainActivity's menu and checks the report, the
 * bars, link handling and the up button. The second writes Program.preferences and then calls
 * ReportFragment.buildReport directly, so that each setting's effect shows in the returned HTML.
 */
package com.talvenor.torvano.ui;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.fact;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static app.torvano.db.DecisionDatabaseTest.rating;
import static com.talvenor.torvano.ui.MainActivityTest.open;
import static com.talvenor.torvano.ui.MainActivityTest.text;
import static com.talvenor.torvano.ui.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvenor.torvano.R;

import app.ratings.ChartsFragment;
import app.ratings.ReportFragment;
import model.Criterion;
import model.Opinion;
import model.Option;
import model.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	/** Car and Bus rated on Price (a cost, in the category Costs) and Seats. */
	public static Project trip() {
		Project project = project("Trip");
		// Categories have no helper, so the Category row is inserted straight into the database.
		ContentValues category = new ContentValues();
		category.put("project_id", project.id);
		category.put("name", "Costs");
		Criterion price = criterion(project, "Price", 1, 5, false);
		// criterion() has already stored Price, so catId and vmCost are set on the object and
		// written back with updateCriterion.
		price.catId = (int) Program.database.db.insert("Category", null, category);
		price.vmCost = true;
		Program.database.updateCriterion(price);
		Criterion seats = criterion(project, "Seats", 1, 4, false);
		Opinion mine = opinion(project, "Mine", 3, false);
		Option car = option(project, "Car", false);
		Option bus = option(project, "Bus", false);
		// Prices as facts, Car 100 and Bus 50; these are the values shown in the report and used
		// for value for money.
		fact(car, price, "100");
		fact(bus, price, "50");
		rating(car, price, mine, 4);
		rating(car, seats, mine, 5);
		rating(bus, price, mine, 3);
		rating(bus, seats, mine, 2);
		return project;
	}

	@Test
	public void resultsShowTheReportAndTheCharts() throws Exception {
		MainActivity main = open(trip());
		shadowOf(main).clickMenuItem(R.id.menResults);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Built with the very intent that MainActivity started, so it carries that project.
		ResultActivity results = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		assertEquals("Trip", results.getTitle().toString());
		WebView webView = results.findViewById(R.id.webView);
		// The report is loaded into the WebView asynchronously, so the test waits for the load.
		await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// Among the expected parts: Car ranks 1 with 8.9 points and Bus 2 with 5.1; Car's rating
		// of 5 on Seats shows as five dots.
		String[] shown = { "<td class=\"r_pos\">1</td><td width=\"0\"></td><td class=\"r_item\">Car</td><td class=\"r_points\">8.9</td>",
				"<td class=\"r_pos\">2</td><td width=\"0\"></td><td class=\"r_item\">Bus</td><td class=\"r_points\">5.1</td>",
				"<td class=\"f_crit\">Costs</td><td class=\"r_points\">8</td>",
				"<td class=\"f_crit\">Price</td><td class=\"f_value\">100</td>",
				"<td class=\"d_crit\">Seats</td><td class=\"d_rating\"><span class=\"rating\">\u25cf\u25cf\u25cf\u25cf\u25cf</span></td>",
				"<th class=\"d_title_option\">Car</th></tr><tr><td class=\"d_rating\">Price</td></tr><tr><td class=\"d_rating\">Seats</td></tr>" };
		for (String part : shown) {
			assertTrue(part, html.contains(part));
		}
		// The menType item stays hidden while the report tab is shown.
		assertFalse(shadowOf(results).getOptionsMenu().findItem(R.id.menType).isVisible());

		LinearLayout bars = Ui.<ChartsFragment>tab(results, 1).chartPanel;
		assertEquals("1. Car  8.9", text((TextView) bars.getChildAt(0)));
		// The bar holds the score in tenths: 8.9 points give progress 89.
		assertEquals(89, ((ProgressBar) bars.getChildAt(1)).getProgress());
		assertEquals("2. Bus  5.1", text((TextView) bars.getChildAt(2)));

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://baseurl.com/shop.test/car");
		assertEquals("http://shop.test/car", shadowOf(results).getNextStartedActivity().getDataString());
		// Up starts MainActivity.
		shadowOf(results).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsChangeTheReport() {
		Project project = trip();
		MainActivity.currentProjectId = project.id;
		ResultActivity results = Robolectric.buildActivity(ResultActivity.class,
				new Intent().putExtra("projectId", project.id)).setup().get();
		ReportFragment report = Ui.tab(results, 0);

		// apply() changes the values in memory right away, so the buildReport call that follows
		// sees them.
		Program.preferences.edit().putBoolean("showFacts", false).putString("reportLayout", "1").apply();
		// With showFacts off, no fact values appear; with reportLayout "1", the table has a column
		// per option, and the Costs category shows 8 for Car and 6 for Bus.
		String html = report.buildReport();
		assertFalse(html.contains("f_value"));
		assertTrue(html.contains("<tr><th></th><th class=\"f_title_option\">Car</th><th class=\"f_title_option\">Bus</th></tr>"));
		assertTrue(html.contains("<tr><td class=\"f_crit\">Costs</td><td class=\"r_points\">8</td><td class=\"r_points\">6</td></tr>"));

		// A maxResults of "1" keeps only the top option, Car.
		Program.preferences.edit().putString("maxResults", "1").apply();
		html = report.buildReport();
		assertTrue(html.contains("Car"));
		assertFalse(html.contains("Bus"));

		// by value for money the cost criterion scores nothing: Car 10 at 100, Bus 4 at 50
		Program.preferences.edit().putString("maxResults", "0").putBoolean("rankByValue", true).apply();
		html = report.buildReport();
		assertTrue(html.contains("<th class=\"r_header\">Value for money</th><th class=\"r_header\">Cost</th><th class=\"r_header\">Target cost</th>"));
		assertTrue(html.contains("<td class=\"r_item\">Car</td><td class=\"r_points\">5</td><td class=\"r_points\">100.00</td><td class=\"r_points\">100.00</td>"));
		// Bus is back, so "0" lifts the limit set before.
		assertTrue(html.contains("<td class=\"r_item\">Bus</td><td class=\"r_points\">4</td><td class=\"r_points\">50.00</td><td class=\"r_points\">40.00</td>"));
	}
}
