/*
 * Walks the app's start as a user meets it. The launcher activity named in the manifest opens
 * ProjectActivity for a result; answer() runs that activity from the recorded intent, and
 * handBack() returns its result to the caller, since Robolectric only records started activities.
 * The test then names a project, checks the main screen's tabs and first page, and launches again
 * to see that the saved project opens straight away. Native graphics mode lets picture() draw the
 * real screens into PNG files.
 */
package com.talvenor.torvano.ui;

import static com.talvenor.torvano.ui.ProjectActivityTest.name;
import static com.talvenor.torvano.ui.Ui.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvenor.torvano.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start as a user meets it, from the manifest's launcher activity; writes the screens
 * to target/start-projects.png and target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	/** Starts the launcher activity that the manifest names. */
	public static Activity launch() throws ClassNotFoundException {
		// The launch intent comes from the package manager, so the test follows whatever activity
		// the manifest marks as launcher.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Fails with a ClassCastException if the named class isn't an Activity.
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(start, launcher).setup().get();
	}

	/** Runs the activity the given one started for a result, and hands the result back. */
	public static <T extends Activity> T answer(Activity caller, Class<T> type) {
		// This is null when nothing was started for a result, and the next line then throws a
		// NullPointerException.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	public static void handBack(Activity caller, Activity callee) {
		// Passes the callee's own intent back, which is the one the caller started, so Robolectric
		// can find the request code it was started with.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	@Test
	public void startsWithTheProjectListThenOpensTheProject() throws Exception {
		Activity main = launch();
		ProjectActivity projects = answer(main, ProjectActivity.class);
		picture(projects, "start-projects");
		// No template is picked, so the spinner's current choice is used.
		name("Trip");
		handBack(main, projects);

		assertEquals("Trip", main.getTitle().toString());
		TabLayout tabs = main.findViewById(R.id.tabLayout);
		String[] titles = { "Options", "Criteria", "Opinions", "Ratings" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
		}
		ViewPager pages = main.findViewById(R.id.viewPager);
		// The main screen has four pages and opens on the first one, Options.
		assertEquals(4, pages.getAdapter().getCount());
		assertEquals(0, pages.getCurrentItem());
		// A new project has no options, hence "0 of 0".
		assertEquals("0 of 0 options enabled", ((TextView) Ui.tab((MainActivity) main, 0).getView().findViewById(R.id.tvTitle)).getText().toString());
		picture(main, "start");

		// Clears what the first launch started, so that the check below sees only the second
		// launch.
		shadowOf(main).clearNextStartedActivities();
		Activity next = launch();
		assertEquals("Trip", next.getTitle().toString());
		// A second launch reopens "Trip" and starts nothing, so it doesn't ask for a project
		// again.
		assertNull(shadowOf(next).getNextStartedActivity());
	}
}
