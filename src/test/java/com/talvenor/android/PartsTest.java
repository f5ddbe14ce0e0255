/*
 * Tests three standalone screens and views: the cloud backup activity, BoxedLayout, and the image
 * chooser. Backup runs go through backup(), which starts the activity from an intent and waits
 * until it finishes, so each call covers one whole action and its result code. The @After hook
 * lets screens finish before the next test.
 */
package com.talvenor.android;

import static com.talvenor.torvano.ui.Ui.await;
import static com.talvenor.torvano.ui.Ui.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenor.android.cloudbackup.CloudBackupActivity;
import com.talvenor.android.ui.BoxedLayout;
import com.talvenor.torvano.R;
import com.talvenor.torvano.ui.Ui;
import com.talvenor.torvano.ui.ChooseImageActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/** Lets the screens finish and close. */
	@After
	public void settle() {
		Ui.settle();
	}

	/**
	 * The action picks what the activity does, and filePath names the local file it uploads or
	 * writes to. The other extras carry the keys and provider number it reads.
	 */
	public static CloudBackupActivity backup(String action, String filePath) throws InterruptedException {
		Intent intent = new Intent(action).putExtra("cloudRailKey", "key").putExtra("appKey", "app")
				.putExtra("appSecret", "secret").putExtra("provider", 2).putExtra("filePath", filePath);
		CloudBackupActivity activity = Robolectric.buildActivity(CloudBackupActivity.class, intent).setup().get();
		// The work finishes asynchronously, so this blocks until the activity is finishing and its
		// result code and toast are set.
		await(activity::isFinishing);
		return activity;
	}

	@Test
	public void cloudBackupSignsInUploadsAndDownloads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Sign-in needs no file, and afterwards a token is saved for later calls.
		CloudBackupActivity activity = backup("com.talvenor.action_BACKUP_AUTH", null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Signed in.", toast());
		assertTrue(CloudBackupActivity.hasSavedToken(context));

		File file = new File(context.getFilesDir(), "backup/projects.db");
		file.getParentFile().mkdirs();
		// A small known byte pattern, so the downloaded copy can be compared byte for byte.
		byte[] bytes = { 1, 2, 3, 42 };
		Files.write(file.toPath(), bytes);
		assertEquals(Activity.RESULT_OK, shadowOf(backup("com.talvenor.action.BACKUP_UPLOAD", file.getPath())).getResultCode());
		// Deleting the local file first means a passing comparison can only come from the download
		// recreating it.
		file.delete();
		assertEquals(Activity.RESULT_OK, shadowOf(backup("com.talvenor.action_BACKUP_DOWNLOAD", file.getPath())).getResultCode());
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

		// a failed download leaves the local file as it was
		File local = new File(file.getParent(), "missing.db");
		// missing.db was never uploaded; it is written locally only to check that a failed
		// download leaves it untouched.
		Files.write(local.toPath(), bytes);
		activity = backup("com.talvenor.action_BACKUP_DOWNLOAD", local.getPath());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("Download failed: File not found: /missing.db", toast());
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));

		activity = backup("com.talvenor.action.UNKNOWN", null);
		// An action the activity does not handle ends with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void boxedLayoutShowsItsCaptionAndChildrenInside() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The caption comes from the custom caption attribute, as it would when inflated from XML.
		AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.caption, "Engine").build();
		BoxedLayout box = new BoxedLayout(activity, attributes);
		// as README's example: one vertical LinearLayout with the lines
		LinearLayout lines = new LinearLayout(activity);
		lines.setOrientation(LinearLayout.VERTICAL);
		TextView first = new TextView(activity);
		first.setText("Power");
		TextView second = new TextView(activity);
		second.setText("Fuel");
		lines.addView(first);
		lines.addView(second);
		// The child is placed inside the inner frame, not as a direct child of the box.
		box.addView(lines);
		activity.setContentView(box);
		Ui.idle();

		assertEquals("Engine", ((TextView) box.findViewById(R.id.tvCaption)).getText().toString());
		FrameLayout inner = box.findViewById(R.id.pnlInner);
		assertEquals(1, inner.getChildCount());
		assertSame(lines, inner.getChildAt(0));
		// The box keeps only its own single child, which holds the caption and the inner frame.
		assertEquals(1, box.getChildCount());
		// Ui.idle above ran layout, so positions are real and show the lines stacked vertically.
		assertTrue(second.getTop() >= first.getBottom());
	}

	@Test
	public void chooseImageSearchesForTheText() {
		Intent intent = new Intent().putExtra("searchText", "red car");
		ChooseImageActivity activity = Robolectric.buildActivity(ChooseImageActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		// The space in the search text is sent as %20 in the query.
		assertEquals("http://images.google.com/images?q=red%20car", shadowOf(webView).getLastLoadedUrl());
		// a tap tells the address of the image under it
		Message message = new Message();
		message.getData().putString("url", "http://shop.test/red-car.png");
		// Builds the activity's handler directly and feeds it a message carrying a url, as a tap
		// on an image would.
		activity.new ImageMessageHandler(activity).handleMessage(message);
		assertEquals("img=http://shop.test/red-car.png", toast());
	}
}
