/*
 * Robolectric tests of RankingCalculator against the shared Program.database. Each builds a
 * project with the DecisionDatabaseTest helpers and stores ratings and facts. It then checks the
 * order, points, scores, positions, category scores and highlights that rankOptions returns, or
 * the ratings and facts that updateAutoRatings and evaluateFormulas write.
 */
package app.ranking;

import static app.torvano.db.DecisionDatabaseTest.criterion;
import static app.torvano.db.DecisionDatabaseTest.fact;
import static app.torvano.db.DecisionDatabaseTest.opinion;
import static app.torvano.db.DecisionDatabaseTest.option;
import static app.torvano.db.DecisionDatabaseTest.project;
import static app.torvano.db.DecisionDatabaseTest.rating;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.talvenor.torvano.ui.Program;

import java.util.ArrayList;
import java.util.List;

import model.Criterion;
import model.Opinion;
import model.Option;
import model.Project;
import model.RankedOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingCalculatorTest {

	public static List<RankedOption> rank(Project project, int max, boolean costDependent) {
		// The last argument is always true here; max 0 is used for all options and max 1 for only
		// the top one.
		return RankingCalculator.rankOptions(project.id, max, costDependent, true);
	}

	public static String names(List<RankedOption> list) {
		List<String> names = new ArrayList<>();
		for (RankedOption rankedOption : list) {
			names.add(rankedOption.getOption().getName());
		}
		// Joins option names in list order, e.g. "B,A,C,D", so one assertion checks the whole
		// order.
		return String.join(",", names);
	}

	public static void update(Criterion criterion) {
		Program.database.updateCriterion(criterion);
	}

	@Test
	public void ranksByPointsWithCategoriesAndHighlights() {
		Project project = project("Cars");
		Opinion mine = opinion(project, "Mine", 2, false);
		ContentValues category = new ContentValues();
		category.put("project_id", project.id);
		category.put("name", "Comfort");
		Criterion seats = criterion(project, "Seats", 1, 4, false);
		// Seats gets a category after creation and update stores it; Speed stays without one.
		seats.catId = (int) Program.database.db.insert("Category", null, category);
		update(seats);
		Criterion speed = criterion(project, "Speed", 1, 5, false);
		// Rows are A to D, each giving the Seats and then the Speed rating.
		float[][] values = { { 5, 4 }, { 4, 5 }, { 5, 4 }, { 1, 1 } };
		String[] names = { "A", "B", "C", "D" };
		for (int i = 0; i < names.length; i++) {
			Option option = option(project, names[i], false);
			rating(option, seats, mine, values[i][0]);
			rating(option, speed, mine, values[i][1]);
		}

		List<RankedOption> list = rank(project, 0, false);

		// B leads despite A's higher Seats rating; A and C have the same ratings and come out as A
		// then C.
		assertEquals("B,A,C,D", names(list));
		// The expected points fit the numbers passed above, 4 for Seats, 5 for Speed and 2 for the
		// opinion. B gives (4·4 + 5·5)·2 = 82 and D gives (1·4 + 1·5)·2 = 18. Scores are points
		// out of the best possible 90, times ten, so 82 gives 9.1.
		int[] points = { 82, 80, 80, 18 };
		float[] scores = { 9.1f, 8.9f, 8.9f, 2f };
		// Tied options share a position and the next one takes the following number, so D is 3,
		// not 4.
		int[] ranks = { 1, 2, 2, 3 };
		// The Comfort category holds only Seats, so its score is that rating times two: 5 gives
		// 10.
		float[] comfort = { 8f, 10f, 10f, 2f };
		for (int i = 0; i < list.size(); i++) {
			RankedOption rankedOption = list.get(i);
			assertEquals(points[i], rankedOption.points);
			assertEquals(scores[i], rankedOption.getScore(), 0.001f);
			assertEquals(ranks[i], rankedOption.getPosition());
			RankedOption.CategoryScore score = rankedOption.getCategoryScores().get(seats.catId);
			assertEquals("Comfort", score.name);
			assertEquals(comfort[i], score.score, 0.001f);
		}
		// B is highlighted for Speed and A for Seats, each option's better-rated criterion; D has
		// none.
		assertEquals("[Speed]", list.get(0).getHighlights().keySet().toString());
		assertEquals("[Seats]", list.get(1).getHighlights().keySet().toString());
		assertTrue(list.get(3).getHighlights().isEmpty());
		// A limit of 1 keeps only the top option.
		assertEquals("B", names(rank(project, 1, false)));
	}

	@Test
	public void ranksAnOptionWithoutRatings() {
		Project project = project("Empty");
		option(project, "A", false);
		// An option with no ratings is still ranked and has no highlights.
		List<RankedOption> list = rank(project, 0, false);
		assertEquals("A", names(list));
		assertTrue(list.get(0).getHighlights().isEmpty());
	}

	@Test
	public void scalesNegativePercentAndLabelTypes() {
		Project project = project("Types");
		Opinion mine = opinion(project, "Mine", 1, false);
		Criterion noise = criterion(project, "Noise", 1, 1, false);
		noise.negative = true;
		update(noise);
		Criterion share = criterion(project, "Share", 4, 1, false);
		Criterion waste = criterion(project, "Waste", 4, 1, false);
		waste.negative = true;
		update(waste);
		Criterion level = criterion(project, "Level", 6, 1, false);
		level.labels = "a;b;c;d";
		update(level);
		Option option = option(project, "A", false);
		rating(option, noise, mine, 4);
		rating(option, share, mine, 80);
		rating(option, waste, mine, 80);
		rating(option, level, mine, 2);

		RankedOption ranked = rank(project, 0, false).get(0);

		// 1 + 4 + 1 + 2.5 of 20: a negative percentage is inverted once scaled
		assertEquals(9, ranked.points);
		assertEquals(4.5f, ranked.getScore(), 0.001f);
	}

	@Test
	public void leavesOutOptionsFailingTheCondition() {
		Project project = project("Conditions");
		Opinion mine = opinion(project, "Mine", 1, false);
		Criterion kind = criterion(project, "Kind", 1, 1, false);
		Option x = option(project, "X", false);
		Option y = option(project, "Y", false);
		fact(x, kind, "car 50");
		fact(y, kind, "bus 150");
		rating(x, kind, mine, 3);
		rating(y, kind, mine, 3);
		// Condition codes 0 to 5 are tried in turn, each with its value. X's fact holds 50 and Y's
		// 150, so codes 3 and 4 split them around 100, and codes 1 and 2 keep the option whose
		// fact is or is not "car 50".
		String[] values = { "", "car 50", "car 50", "100", "100", "AR" };
		String[] expected = { "X,Y", "X", "Y", "X", "Y", "X" };
		for (int condition = 0; condition <= 5; condition++) {
			kind.condition = condition;
			kind.conditionValue = values[condition];
			update(kind);
			// The condition number in the message tells which case failed.
			assertEquals("condition " + condition, expected[condition], names(rank(project, 0, false)));
		}
	}

	@Test
	public void ranksByValueForMoneyWhenEveryOptionHasACost() {
		Project project = project("Value");
		Opinion mine = opinion(project, "Mine", 1, false);
		Criterion quality = criterion(project, "Quality", 1, 5, false);
		Criterion price = criterion(project, "Price", 1, 3, false);
		// vmCost marks Price as the criterion whose fact gives each option's cost.
		price.vmCost = true;
		update(price);
		Option a = option(project, "A", false);
		Option b = option(project, "B", false);
		rating(a, quality, mine, 5);
		rating(b, quality, mine, 4);
		rating(a, price, mine, 5);
		rating(b, price, mine, 5);
		fact(a, price, "100");
		fact(b, price, "50");

		List<RankedOption> list = rank(project, 0, true);

		// B ranks first on value for money, though A has the higher quality rating.
		assertEquals("B,A", names(list));
		assertEquals(50f, list.get(0).getCost(), 0f);
		// A's expected target cost of 62.5 is its cost 100 times its ratio 5, divided by B's ratio
		// 8. That is the cost at which A would match B, while B's target equals its own cost.
		assertEquals(8f, list.get(0).getValueRatio(), 0.001f);
		assertEquals(50f, list.get(0).getTargetCost(), 0.001f);
		assertEquals(100f, list.get(1).getCost(), 0f);
		assertEquals(5f, list.get(1).getValueRatio(), 0.001f);
		assertEquals(62.5f, list.get(1).getTargetCost(), 0.001f);
		assertEquals(2, list.get(1).getPosition());

		// without a cost on every option the order is by points
		Program.database.db.delete("Fact", "option_id = " + b.id, null);
		list = rank(project, 0, true);
		assertEquals("A,B", names(list));
		// Ordered by points, no value ratio is given, so A's is 0.
		assertEquals(0f, list.get(0).getValueRatio(), 0f);
	}

	@Test
	public void updateAutoRatingsRatesFromFacts() {
		Project project = project("Auto");
		Opinion mine = opinion(project, "Mine", 1, false);
		Opinion yours = opinion(project, "Yours", 1, false);
		Criterion parking = criterion(project, "Parking", 2, 1, false);
		Criterion range = criterion(project, "Range", 1, 1, false);
		Criterion manual = criterion(project, "Manual", 1, 1, false);
		parking.autoRate = true;
		range.autoRate = true;
		update(parking);
		update(range);
		Option a = option(project, "A", false);
		Option b = option(project, "B", false);
		fact(a, parking, "yes");
		fact(b, parking, "no");
		fact(a, range, "200 km");
		fact(b, range, "130 km");
		fact(a, manual, "7");
		// A rating set beforehand for A on Range, which the automatic rating replaces with 5.
		rating(a, range, mine, 1);

		RankingCalculator.updateAutoRatings(project.id, 0);

		for (Opinion opinion : new Opinion[] { mine, yours }) {
			// Both opinions get the same automatic ratings, including Yours, which had none; on
			// this criterion "yes" gives 5 and "no" gives 0.
			assertEquals(5f, Program.database.getRating(a.id, parking.id, opinion.id).value, 0f);
			assertEquals(0f, Program.database.getRating(b.id, parking.id, opinion.id).value, 0f);
			// Range is rated against the best fact, 200 km, which gets 5.
			assertEquals(5f, Program.database.getRating(a.id, range.id, opinion.id).value, 0f);
			// 130 of 200 is 3.25, to the nearest half 3.5
			assertEquals(3.5f, Program.database.getRating(b.id, range.id, opinion.id).value, 0f);
			// Manual has a fact but no autoRate, so no rating is made for it.
			assertNull(Program.database.getRating(a.id, manual.id, opinion.id));
		}
	}

	@Test
	public void evaluateFormulasStoresResultsAsFacts() {
		Project project = project("Formulas");
		Criterion price = criterion(project, "Price", 1, 1, false);
		Criterion twice = criterion(project, "Twice", 0, 0, false);
		twice.formula = "[Price] * 2";
		update(twice);
		Criterion discount = criterion(project, "Discount", 1, 1, false);
		Criterion total = criterion(project, "Total", 0, 0, false);
		total.formula = "[Price] + [Discount]";
		update(total);
		Criterion broken = criterion(project, "Broken", 0, 0, false);
		broken.formula = "[Price] * (";
		update(broken);
		Option a = option(project, "A", false);
		fact(a, price, "21");
		fact(a, discount, "0");
		// A stale fact on the broken criterion shows that a failing formula clears it.
		fact(a, broken, "old");

		RankingCalculator.evaluateFormulas(project.id, 0, 0);

		// The stored fact is read back through parseNumber, so its exact text form does not
		// matter.
		assertEquals(42f, util.FileShare.parseNumber(Program.database.getFact(a.id, twice.id).value), 0f);
		// a zero adds as a number, not as text
		assertEquals(21f, util.FileShare.parseNumber(Program.database.getFact(a.id, total.id).value), 0f);
		// The unfinished formula yields an empty fact rather than keeping "old".
		assertEquals("", Program.database.getFact(a.id, broken.id).value);
	}
}
