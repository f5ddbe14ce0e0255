/*
 * Ranks the options of a decision and fills in criterion values that are derived rather than
 * entered. rankOptions reads each option's ratings and stored facts from the shared
 * Program.database. It drops any option whose fact breaks a criterion condition and scores the
 * rest. It can also add per-category scores, standout criteria and cost weighting before it sorts
 * and ranks them. updateAutoRatings turns facts into ratings for auto-rated criteria and writes
 * them for every opinion. evaluateFormulas runs each criterion formula through Rhino, substituting
 * other criteria's facts. It stores the results as facts, which the other two methods read back
 * through getFact.
 */
package app.ranking;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.talvenor.torvano.ui.Program;

import data.AppDatabase;
import app.torvano.db.DecisionDatabase;
import model.Answer;
import model.Criterion;
import model.Option;
import model.RankedOption;
import model.Rating;
import util.FileShare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

public final class RankingCalculator {

	/**
	 * Returns one RankedOption per option that passes every condition, sorted and ranked.
	 * maxOptions of 0 or less means no limit. includeRatings adds category scores, highlights and
	 * target costs. costDependent switches to cost-weighted ordering when every option has a cost.
	 */
	public static List rankOptions(int decisionId, int maxOptions, 
	boolean costDependent, boolean includeRatings) {
        DecisionDatabase database = Program.database;
        ArrayList options = new ArrayList();
        // All options are loaded and the cursor is closed before the loop, which then opens one
        // ratings cursor per option.
        Cursor optionCursor = database.queryOptions(decisionId, 0, 
        	false, true);
        while (optionCursor.moveToNext()) {
            options.add(DecisionDatabase.optionFromCursor(optionCursor));
        }
        optionCursor.close();
        ArrayList rankedOptions = new ArrayList(options.size());
        // The label lets a failed condition, found deep inside the rating loop, skip the whole
        // option.
        optionLoop:
        for (Iterator it = options.iterator(); it.hasNext();) {
            Option option = (Option)it.next();
            Cursor ratingCursor = Program.database.queryRatingsForOption(
            	option.id, true);
            // Stays null unless includeRatings is set and at least one rating belongs to a
            // category, so callers must accept a null map.
            HashMap categoryScores = null;
            // an option without ratings has no highlights
            HashMap criterionScores = new HashMap();
            // Sum of the best possible points over all ratings, used as the denominator of the
            // score out of ten.
            float totalMaxScore = 0.0f;
            // Stays 0 unless a cost criterion with a fact is read; with several, the last one read
            // wins.
            float costValue = 0.0f;
            float points = 0.0f;
            while (ratingCursor.moveToNext()) {
                int criterionId = ratingCursor.getInt(ratingCursor
                	.getColumnIndexOrThrow("_id"));
                String criterionName = ratingCursor.getString(
                	ratingCursor.getColumnIndexOrThrow("criterion_name"));
                int weight = ratingCursor.getInt(
                	ratingCursor.getColumnIndexOrThrow("c_weight"));
                int preferenceWeight = ratingCursor.getInt(
                	ratingCursor.getColumnIndexOrThrow("o_weight"));
                float ratingValue = ratingCursor.getFloat(
                	ratingCursor.getColumnIndexOrThrow("value"));
                boolean negative = AppDatabase.getBoolean(
                	ratingCursor, "negative");
                int criterionType = ratingCursor.getInt(
                	ratingCursor.getColumnIndexOrThrow("type"));
                String labels = ratingCursor.getString(
                	ratingCursor.getColumnIndexOrThrow("labels"));
                int dependencyType = ratingCursor.getInt(
                	ratingCursor.getColumnIndexOrThrow("condition"));
                String dependencyValue = ratingCursor.getString(
                	ratingCursor.getColumnIndexOrThrow("condition_value"));
                int categoryId = ratingCursor.getInt(
                	ratingCursor.getColumnIndexOrThrow("cat_id"));
                String categoryName = ratingCursor.getString(
                	ratingCursor.getColumnIndexOrThrow("cat_name"));
                boolean costCriterion = AppDatabase.getBoolean(
                	ratingCursor, "vm_cost");
                // Type 4 values are scaled from 0 to 100 down to 0 to 5, so 60 becomes 3. Type 6
                // values are divided by the number of semicolon-separated labels and scaled to 5,
                // so 2 with labels "a;b;c;d" becomes 2.5.
                if (criterionType == 4) {
                    ratingValue = ratingValue * 5f / 100f;
                } else if (criterionType == 6) {
                    float n = labels.split(";").length;
                    ratingValue = ratingValue / n * 5f;
                }
                // A negative criterion is inverted on the 0 to 5 scale, once its type has been scaled
                // to it, so a rating of 4 counts as 1.
                if (negative) {
                    ratingValue = 5f - ratingValue;
                }
                // In cost mode a cost criterion adds no points; its fact value instead becomes the
                // option's cost below.
                if (costDependent && costCriterion) {
                    weight = 0;
                }
                // Conditions are only tested when a fact exists, so an option with no fact for
                // this criterion always passes it.
                Answer fact = Program.database.getFact(option.id, 
                	criterionId);
                if (fact != null) {
                    String value = fact.value;
                    // Each condition type names what the fact must satisfy to stay in: 1 equal, 2
                    // not equal (both case-insensitive), 3 numerically below, 4 numerically above,
                    // 5 containing the condition value. For example, type 3 with condition value
                    // 100 drops a fact of 120.
                    if ((dependencyType == 1 && 
                    		!value.equalsIgnoreCase(dependencyValue))
                    	|| (dependencyType == 2 && 
                    		value.equalsIgnoreCase(dependencyValue))
                    	|| (dependencyType == 3 && 
                    		FileShare.parseNumber(value) >= FileShare.parseNumber(dependencyValue))
                    	|| (dependencyType == 4 && 
                    		FileShare.parseNumber(value) <= FileShare.parseNumber(dependencyValue))
                    ||  (dependencyType == 5 && 
                    	!value.toLowerCase().contains(dependencyValue.toLowerCase()))) {
                        // the option fails this criterion's condition and is left out of the ranking
                        ratingCursor.close();
                        continue optionLoop;
                    }
                    // Read whether or not costDependent is set, so opt.cost is filled in either
                    // mode.
                    if (costCriterion) {
                        costValue = FileShare.parseNumber(value);
                    }
                }
                // With weight 3, rating 4 and preference weight 2 this gives 24 points out of a
                // maximum of 30.
                float actual = (float)weight * ratingValue * preferenceWeight;
                points += actual;
                float max = weight * 5 * preferenceWeight;
                totalMaxScore += max;
                if (includeRatings) {
                    if (categoryId != 0) {
                        if (categoryScores == null) {
                            categoryScores = new HashMap();
                        }
                        RankedOption.CategoryScore categoryScore = 
                        	(RankedOption.CategoryScore)categoryScores.get(categoryId);
                        if (categoryScore == null) {
                            categoryScore = new RankedOption.CategoryScore();
                            categoryScore.name = categoryName;
                            categoryScores.put(categoryId, categoryScore);
                        }
                        categoryScore.points += actual;
                        categoryScore.maxPoints += max;
                    }
                    // Only heavily weighted criteria with a strong preference and an extreme
                    // rating (at least 4 or at most 2) become highlight candidates. Criteria with
                    // the same name add their points together.
                    if (weight > 3 && 
                    	(ratingValue >= 4f || ratingValue <= 2f) && preferenceWeight > 1) {
                        if (criterionScores.containsKey(criterionName)) {
                            criterionScores.put(criterionName, 
                            	(Float) criterionScores.get(criterionName) + 
                            	actual);
                        } else {
                            criterionScores.put(criterionName, actual);
                        }
                    }
                }
            }
            // Points are rounded to a whole number before they are stored and before they feed the
            // score.
            float score = Math.round(points);

            // score out of ten for each category, rounded to one decimal
            if (includeRatings && categoryScores != null) {
                // 12 points of 20 gives 6.0.
                for (Iterator i = categoryScores.values().iterator(); i.hasNext();) {
                    RankedOption.CategoryScore s = (RankedOption.CategoryScore)i.next();
                    s.score = (float) Math.round(s.points / s.maxPoints * 10f * 10f) / 10f;
                }

            }
            RankedOption opt = new RankedOption();
            opt.option = option;
            opt.points = (int) score;
            // For example, 42 points of a possible 60 gives 7.0. When totalMaxScore is 0 the
            // division gives NaN, and Math.round turns that into 0, so the score is 0.0.
            opt.score = (float) Math.round(score / totalMaxScore * 10f * 10f) / 10f;
            opt.categoryScores = categoryScores;
            // The cost read above, 0 when no cost fact was found.
            opt.cost = costValue;
            opt.criterionScores = criterionScores;
            rankedOptions.add(opt);
            ratingCursor.close();
        }

        // find the top criteria for each option when compared to all other options
        if (includeRatings) {
            // Keeps a highlight only where this option beats the others. A criterion is zeroed
            // here as soon as another option has a higher positive value (or a lower negative
            // one). count includes this option and every other option with exactly the same value.
            // Options that lack the criterion are neither compared nor counted.
            for (Iterator i = rankedOptions.iterator(); i.hasNext();) {
                RankedOption opt = (RankedOption)i.next();
                for (Iterator j = opt.criterionScores.keySet().iterator(); j.hasNext();) {
                    String id = (String)j.next();
                    float optValue = ((Float) opt.criterionScores.get(id)).floatValue();
                    int count = 1;
                    for (Iterator k = rankedOptions.iterator(); k.hasNext();) {
                        RankedOption opt2 = (RankedOption)k.next();
                        if (opt2 == opt || 
                        	opt2.criterionScores.get(id) == null) {
                            continue;
                        }
                        float p = ((Float) opt2.criterionScores.get(id)).
                        	floatValue();
                        if (optValue != p) {
                            if ((optValue > 0.0f && p > optValue) || 
                            	(optValue < 0.0f && p < optValue)) {
                                opt.criterionScores.put(id, 0.0f);
                                break;
                            }
                        } else {
                            count++;
                        }
                    }
                    // When every option ties on the criterion, it is zeroed in all of them. Each
                    // option then already holds this key, so put only replaces values, and
                    // iteration over the keySet goes on undisturbed.
                    if (count == rankedOptions.size()) {
                        Iterator others = rankedOptions.iterator(); 
                        while (others.hasNext()) {
                            RankedOption opt3 = (RankedOption)others.next();
                            opt3.criterionScores.put(id, 0.0f);
                        }
                    }
                }
                // Entries are sorted by value, largest first, and copied into a LinkedHashMap so
                // that order survives.
                List list = new LinkedList(opt.criterionScores.entrySet());
                Collections.sort(list, new EntryValueComparator());
                LinkedHashMap result = new LinkedHashMap();
                for (Iterator entries = list.iterator(); entries.hasNext();) {
                    Map.Entry entry = (Map.Entry)entries.next();
                    result.put(entry.getKey(), entry.getValue());
                }

                Iterator resultEntries = result.entrySet().iterator();
                // index counts every entry visited, removed or not. So only entries among the
                // first five sorted positions that are non-zero survive.
                for (int index = 0; resultEntries.hasNext();) {
                    Map.Entry e = (Map.Entry)resultEntries.next();
                    if (((Float)e.getValue()).floatValue() == 0.0F || index >= 5) {
                        resultEntries.remove();
                    }
                    index++;
                }

                opt.criterionScores = result;
            }

        }
        // weight by cost only when every option has a positive cost
        boolean weightByCost = costDependent;
        // An option with no cost fact has cost 0, which alone turns weighting off for all options.
        if (costDependent) {
            for (Iterator i = rankedOptions.iterator(); i.hasNext();) {
                RankedOption option = (RankedOption)i.next();
                if (option.cost <= 0.0f) {
                    weightByCost = false;
                    break;
                }
            }
        }
        if (weightByCost) {
            // normalize weighted scores to the lowest cost
            float lowestCost = 0.0f;
            // Zero marks "no cost seen yet"; it cannot collide with a real cost because every
            // cost here is positive.
            for (Iterator i = rankedOptions.iterator(); i.hasNext();) {
                RankedOption opt = (RankedOption)i.next();
                if (lowestCost == 0.0f || opt.cost < lowestCost) {
                    lowestCost = opt.cost;
                }
            }

            for (Iterator i = rankedOptions.iterator(); i.hasNext();) {
                RankedOption opt = (RankedOption)i.next();
                // Higher cost lowers the score in proportion: score 8.0, cost 200, lowest cost
                // 100 gives factor 0.5 and 4.0.
                float factor = lowestCost / opt.cost;
                opt.normalizedScore = (float)Math.round(opt.score / 10f * 
                	factor * 10f * 10f) / 10f;
            }

            // Must run before targetCost, which measures each option against the first one
            // after sorting.
            Collections.sort(rankedOptions, new ScoreDescComparator());
            // targetCost is only computed when includeRatings is set; otherwise it keeps whatever
            // default RankedOption gives it.
            if (includeRatings) {
            	float firstScore = 0f;
                for (int i = 0; i < rankedOptions.size(); i++) {
                    RankedOption option = (RankedOption)rankedOptions.get(i);
                    // targetCost scales each cost by its share of the top score: top 6.0,
                    // this option 3.0 with cost 300 gives 150.
                    if (i == 0) {
                        firstScore = option.normalizedScore;
                        option.targetCost = option.cost;
                    } else {
                        option.targetCost = option.normalizedScore / 
                        	firstScore * option.cost;
                    }
                }
            }
        } else {
            // no weighting. order purely on points.
            Collections.sort(rankedOptions, new PointsDescComparator());
        }
        
        // assign ranks in sorted order; tied options share the previous rank.
        for (int i = 0; i < rankedOptions.size(); i++) {
            RankedOption option = (RankedOption)rankedOptions.get(i);
            if (i == 0) {
                option.rank = 1;
            } else {
            	RankedOption previousOption = (RankedOption)rankedOptions.get(i - 1);
                // Consecutive equal values of the sort key share a rank, and the next distinct value
                // takes one more, so ranks run 1, 1, 2 rather than 1, 1, 3.
                if ((weightByCost && option.normalizedScore == 
                	previousOption.normalizedScore) || 
                	(!weightByCost && option.points == previousOption.points)) {
                    option.rank = previousOption.rank;
                } else {
                    option.rank = previousOption.rank + 1;
                }
            }
		}
        // The limited result is a subList view backed by rankedOptions, not a separate list.
        return maxOptions > 0 && rankedOptions.size() > maxOptions ? 
        	rankedOptions.subList(0, maxOptions) : rankedOptions;
    }

    /**
     * For each auto-rated criterion (all of them when crit is 0, else just crit), every option
     * with a fact gets a rating derived from that fact. The rating is written for every opinion:
     * inserted when missing, updated only when the value differs.
     */
    public static void updateAutoRatings(int decisionId, int crit) {
		float maxScore = 0f;
		String value = null;
		DecisionDatabase database = Program.database;
		Cursor criteriaCursor = database.queryCriteria(decisionId, crit, 
			false, false, true);
		Cursor optionCursor = database.queryOptions(decisionId, 0, false, false);
		// One opinion cursor is rewound with moveToFirst for each option instead of being queried
		// again.
		Cursor opinionCursor = database.queryOpinions(decisionId, false, false);
		while (criteriaCursor.moveToNext()) {
			if (!AppDatabase.getBoolean(criteriaCursor, "auto_rate")) {
				continue;
			}
			int criterionId = criteriaCursor.getInt(
				criteriaCursor.getColumnIndexOrThrow("_id"));
			if (crit != 0 && criterionId != crit) {
				continue;
			}
			int type = criteriaCursor.getInt(
				criteriaCursor.getColumnIndexOrThrow("type"));
			Cursor factCursor = database.queryFactValues(criterionId);
			if (optionCursor.moveToFirst()) {
				// -1 marks the criterion's maximum as not yet computed. It is filled lazily from
				// all of the criterion's fact values at the first numeric fact, then reused for
				// the other options.
				maxScore = -1f;
				do {
					int optionId = optionCursor.getInt(
						optionCursor.getColumnIndexOrThrow("_id"));
					Answer answer = database.getFact(optionId, criterionId);
					float ratingValue;
					if (answer != null) {
						value = answer.value;
						// Any non-blank value other than n, no (either case) or - counts as yes
						// and rates 5, so "yes" gives 5 and "No" gives 0.
						if (type == 2) {
							if (!FileShare.isBlank(value) && 
								!value.equalsIgnoreCase("n") && 
								!value.equalsIgnoreCase("no") && 
								!value.equals("-")) {
								ratingValue = 5f;
							} else {
								ratingValue = 0f;
							}
						} else if (type == 1 || 
							type == 3 || 
							type == 4 || 
							type == 5) {
							float floatValue = FileShare.parseNumber(value);
							if (maxScore == -1f && factCursor.moveToFirst()) {
								do {
									float factValue = FileShare.parseNumber(
										factCursor.getString(
											factCursor.getColumnIndexOrThrow("value")));
									if (factValue > maxScore) {
										maxScore = factValue;
									}
								} while (factCursor.moveToNext());
							}
							// Scales the value against the maximum to 0 to 5 and rounds to the
							// nearest half. With maximum 80 and value 50, 50 / 16 = 3.125, doubled
							// 6.25, rounded 6, halved 3.0.
							ratingValue = (float)
								Math.round(floatValue / (maxScore / 5f) * 2f) / 2f;
						} else {
							// -1 marks types that get no automatic rating, so nothing is written
							// for them.
							ratingValue = -1f;
						}
						if (ratingValue != -1f && opinionCursor.moveToFirst()) {
							do {
								int opinionId = opinionCursor.getInt(
									opinionCursor.getColumnIndexOrThrow("_id"));
								Rating rating = database.getRating(optionId, 
									criterionId, opinionId);
								if (rating == null) {
									ContentValues values = new ContentValues();
									values.put("criterion_id", criterionId);
									values.put("option_id", optionId);
									values.put("opinion_id", opinionId);
									values.put("value", ratingValue);
									// A missing rating is inserted straight into the Rating table
									// through the underlying database handle.
									database.db.insert("Rating", null, values);
								} else if (rating.value != ratingValue) {
									rating.value = ratingValue;
									database.updateRating(rating);
								}
							} while (opinionCursor.moveToNext());
						}
					}
				} while (optionCursor.moveToNext());
			}
			// The facts cursor is opened per criterion and closed here. The three outer cursors
			// are closed only after every criterion has been processed.
			factCursor.close();
		}
		opinionCursor.close();
		optionCursor.close();
		criteriaCursor.close();
	}

	/**
	 * For each criterion with a formula (limited to crit and option when they are non-zero), the
	 * formula is evaluated once per option. The result string is stored as that option's fact for
	 * the criterion, inserted or updated. One Rhino context and scope serve every evaluation in
	 * the call, so globals set by one formula stay visible to later ones.
	 */
	public static void evaluateFormulas(int decisionId, int crit, int option) {
		DecisionDatabase database = Program.database;
		Cursor criteriaCursor = database.queryCriteria(decisionId, crit, 
			false, false, false);
		Cursor optionCursor = database.queryOptions(decisionId, option, 
			false, false);
		Context rhino = null;
		ScriptableObject myscope = null;
		String value = null;
		while (criteriaCursor.moveToNext()) {
			String formula = criteriaCursor.getString(
				criteriaCursor.getColumnIndexOrThrow("formula"));
			if (FileShare.isBlank(formula)) {
				continue;
			}
			int criterionId = criteriaCursor.getInt(
				criteriaCursor.getColumnIndexOrThrow("_id"));
			if (crit != 0 && criterionId != crit) {
				continue;
			}
			// Braces are stripped, so "{[Price]*2}" becomes "[Price]*2".
			String expr = formula.replace("{", "").replace("}", "");
			if (optionCursor.moveToFirst()) {
				do {
					int optionId = optionCursor.getInt(
						optionCursor.getColumnIndexOrThrow("_id"));
					if (option != 0 && optionId != option) {
						// In a do-while, continue jumps to the moveToNext condition, so skipping
						// an option still advances the cursor.
						continue;
					}
					// replace [criterion] references with this option's values
					if (expr.contains("[")) {
						// The lazy lookaround pattern yields each bracketed name on its own, so
						// "[Price]*[Qty]" gives Price, then Qty. The matcher scans expr, so values
						// already substituted into expression are never scanned for names.
						Matcher myMatcher = Pattern.compile(
							"(?<=\\[).+?(?=\\])").matcher(expr);
						String expression = expr;
						while (myMatcher.find()) {
							String name = myMatcher.group();
							Criterion referencedCriterion = 
								database.getCriterionByName(decisionId, name);
							if (referencedCriterion == null) {
								// Names that match no criterion stay in the expression with their
								// brackets.
								continue;
							}
							Answer referenced = database.getFact(optionId, 
								referencedCriterion.id);
							if (referenced == null) {
								value = "";
							} else {
								value = referenced.value;
							}
							double numeric = Double.NaN;
							try {
								numeric = Double.parseDouble(value);
							}
							catch (Exception e) {
								// not a number
							}
							// Values that fail to parse are inserted as escaped JavaScript strings, so
							// "red" becomes 'red' and a missing fact becomes ''; "0" stays the number 0.
							if (Double.isNaN(numeric)) {
								value = "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
							}
							// String.replace substitutes every occurrence of the reference, so a
							// name used twice is filled in once. Its later match changes nothing
							// further.
							expression = expression.replace(
								"[" + name + "]", value);
						}
						value = expression;
					} else {
						value = expr;
					}
					// The context is entered once, on first use, and runs in interpreted mode
					// (optimization level -1). It is exited at the end only if it was entered, on
					// the same thread.
					if (rhino == null) {
						rhino = Context.enter();
						rhino.setOptimizationLevel(-1);
						myscope = rhino.initStandardObjects();
					}
					try {
						value = String.valueOf(
							rhino.evaluateString(myscope, value, 
								"Expression", 1, null));
						// Results whose string form begins with the Rhino package name are stored
						// as an empty string.
						if (value.startsWith("org.mozilla.javascript")) {
							value = "";
						}
					} catch (RhinoException e) {
						Log.e("TorvaNo", "JS error: " + e.getMessage() + 
							" evaluating " + value);
						value = "";
					}
					Answer fact = database.getFact(optionId, criterionId);
					if (fact == null) {
						fact = new Answer();
						fact.criterionId = criterionId;
						fact.optionId = optionId;
						fact.value = value;
						database.insertFact(fact);
					} else {
						fact.value = value;
						database.updateFact(fact);
					}
				} while (optionCursor.moveToNext());
			}
		}
		if (rhino != null) {
			Context.exit();
		}
		optionCursor.close();
		criteriaCursor.close();
	}

    /**
     * Sorts by points, highest first, and returns 0 for equal points. Collections.sort is stable,
     * so tied options keep the order the options query returned them in.
     */
    public static final class PointsDescComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            RankedOption opt1 = (RankedOption)o1;
            RankedOption opt2 = (RankedOption)o2;
            if (opt1.points > opt2.points) {
                return -1;
            }
            return opt1.points >= opt2.points ? 0 : 1;
        }
    }

    /**
     * Sorts by normalizedScore, highest first. Equal scores return 0, and so does a NaN score,
     * because NaN is neither greater nor less than any value.
     */
    public static final class ScoreDescComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            RankedOption opt1 = (RankedOption)o1;
            RankedOption opt2 = (RankedOption)o2;
            if (opt1.normalizedScore > opt2.normalizedScore) {
                return -1;
            }
            return opt1.normalizedScore < opt2.normalizedScore ? 1 : 0;
        }
    }

}
