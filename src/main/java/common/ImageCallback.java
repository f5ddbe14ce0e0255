/*
 * A Glide target that writes the loaded bitmap as a JPEG at quality 90 to the option's image file.
 */
package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.FileOutputStream;
import java.io.IOException;

import util.FileShare;

/**
 * Saves the image Glide loaded as the option's image file.
 */
public final class ImageCallback extends SimpleTarget<Bitmap> {
	public final Context context;
	public final int optionId;

	public ImageCallback(Context context, int optionId) {
		// Keeping the application context means a pending load holds on to no activity.
		this.context = context.getApplicationContext();
		this.optionId = optionId;
	}

	@Override
	public final void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
		try (FileOutputStream out = new FileOutputStream(FileShare.imageFile(context, optionId))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			// A failed write is only logged; nothing is thrown back to Glide.
			Log.e("TorvaNo", "Failed to save the image of option " + optionId, e);
		}
	}
}
