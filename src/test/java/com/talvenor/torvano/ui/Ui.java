/*
 * Static helpers that act as a user on screens under Robolectric and wait for the app's work to
 * finish. Most actions idle the main looper before or after, so that posted work, such as showing
 * a dialog or running a click handler, happens before the test looks. dialog, toast and the popup
 * lookups read the latest ones from Robolectric's shadows, so they see what was opened last,
 * whichever screen opened it. settle is meant for @After, and await for work done on background
 * threads.
 */
package com.talvenor.torvano.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.talvenor.torvano.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * What a user does on a screen, for the tests.
 */
public final class Ui {

	public static void idle() {
		// Runs the tasks queued on the main looper that are due now; tasks posted with a delay
		// stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ends a test: runs what the screens left to do, then closes their windows, so that no later
	 * test lays them out after their resources are gone.
	 */
	public static void settle() {
		idle();
		// Closes every window still open, dialogs included.
		WindowManagerGlobal.getInstance().closeAll(null, null, null);
		idle();
	}

	/** Runs the main looper until the background work is done, 10 seconds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Each pass moves the looper's clock on by 10 ms and sleeps 10 ms of real time so that
		// background threads can get on; after 1000 passes it fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		// The latest toast is part of the message because a failing step often reports itself
		// through one.
		throw new AssertionError("timed out; last toast: " + toast());
	}

	/**
	 * Gives the latest dialog shown, which may already have been dismissed, or null if none was
	 * shown.
	 */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button of the latest dialog. */
	public static void click(int which) {
		// Idles first so the dialog's buttons exist, and afterwards so that what the click posts
		// has run.
		idle();
		dialog().getButton(which).performClick();
		idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks an item of the latest platform popup menu. */
	public static void popup(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the menu's listener directly rather than tapping the item; a menu with no listener
		// fails here with a NullPointerException.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
	}

	/** Picks an item of the latest androidx popup menu, as a tap on its row in the popup's window. */
	public static void menuRow(int itemId) {
		idle();
		// Expects the latest popup window's content to be a ListView whose items are MenuItems.
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListAdapter items = rows.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				rows.performItemClick(null, i, items.getItemId(i));
				idle();
				return;
			}
		}
		// Reached when no row has the id.
		throw new AssertionError("no such item in the popup");
	}

	/** Taps the screen's tab at the position and returns the page it shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T tab(AppCompatActivity activity, int position) {
		((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
		idle();
		// Finds the page by the tag that FragmentPagerAdapter gives its fragments,
		// "android:switcher:<pager id>:<position>"; pages made any other way aren't found, and
		// null is returned.
		return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
	}

	public static View row(ListView list, int position) {
		// Measuring with 0, 0 leaves both sizes unspecified; the 480 by 2000 layout makes the list
		// create row views. getChildAt counts the views on screen, so position equals the adapter
		// position only while the list is scrolled to the top.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position);
	}

	/** Draws the activity's screen into target/NAME.png. */
	public static void picture(Activity activity, String name) throws IOException {
		idle();
		View root = activity.getWindow().getDecorView();
		// The decor view must already have been laid out, since a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder has to exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
