package com.talvenor.torvano.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.talvenor.torvano.R;

import d.g_2;

import i2.h_2;

import o1.d_2;
import o1.k_2;

public class ShowImageActivity extends g_2
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);

		// get intent data
		final Intent intent = getIntent();
		// Without an "imageUri" extra, nothing is loaded and the ImageView keeps whatever the
		// layout gives it.
		final String imageUriString = intent.getStringExtra("imageUri");
		if(imageUriString != null)
		{
			final Uri imageUri = Uri.parse(imageUriString);
			final ImageView imageView = (ImageView) findViewById(R.id.imageView);
			// load the image into the view, with the camera icon as fallback drawable
			final k_2 loader = h_2.e.b(this);
			final d_2 request = loader.d(Uri.class);
			request.j = imageUri;
			request.l = true;
			request.g();
			request.n = R.drawable.ic_camera_image_white_48dp;
			request.u = 2;
			request.m = R.drawable.ic_camera_image_white_48dp;
			request.r = new m2.a_2<>();
			request.h(imageView);
		}
	}
}
