/*
 * Shows one image full-screen from a URI string passed as the imageUri extra, loaded
 * asynchronously with Glide.
 */
package com.talvenor.torvano.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.talvenor.torvano.R;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class ShowImageActivity extends AppCompatActivity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);

		// get intent data
		final Intent intent = getIntent();
		final String imageUriString = intent.getStringExtra("imageUri");
		// Without the extra nothing is loaded, and the image view stays as the layout defines it.
		if(imageUriString != null)
		{
			final Uri imageUri = Uri.parse(imageUriString);
			final ImageView imageView = findViewById(R.id.imageView);
			// load the image into the view, with the camera icon as fallback drawable
			Glide.with(this).load(imageUri).fitCenter()
					.error(R.drawable.ic_camera_image_white_48dp)
					.placeholder(R.drawable.ic_camera_image_white_48dp)
					.dontAnimate()
					.into(imageView);
		}
	}
}
