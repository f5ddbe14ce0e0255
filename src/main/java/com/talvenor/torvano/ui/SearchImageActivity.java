/*
 * Lets the user pick an image from a web image search and returns its address to the caller.
 * onCreate sets up an uncached WebView with JavaScript enabled that keeps navigation inside
 * itself, and loads a search for the intent's query extra. A touch listener ends the activity with
 * RESULT_OK and the image URL as result data when a qualifying image is touched.
 */
package com.talvenor.torvano.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.torvano.R;

import androidx.appcompat.app.AppCompatActivity;

import util.NavigationHelper;

public class SearchImageActivity extends AppCompatActivity
{
	public WebView webView;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = findViewById(R.id.webview);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the URL here and returning true keeps followed links in this WebView
				// instead of passing them to another app.
				webView.loadUrl(url);
				return true;
			}
		});

		// a touched image outside the search site is returned as the result
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				final WebView.HitTestResult hitTestResult = ((WebView) view).getHitTestResult();
				final String imageUrl = hitTestResult.getExtra();
				final int hitTestType = hitTestResult.getType();
				Log.d("TorvaNo", "touch: " + "Type=" + hitTestType + " getExtra = " + imageUrl);
				if(hitTestType == WebView.HitTestResult.IMAGE_TYPE)
				{
					if(imageUrl != null && imageUrl.startsWith("http"))
					{
						// Image addresses containing the search host are skipped, so touching them
						// acts as a normal page touch.
						if(!imageUrl.contains("www.bing.com"))
						{
							Intent returnIntent = new Intent();
							returnIntent.setData(Uri.parse(imageUrl));
							setResult(RESULT_OK,returnIntent);
							finish();
							return true;
						}
					}
				}
				// Returning false lets the WebView handle the touch as usual, so scrolling and
				// tapping links still work.
				return false;
			}
		});

		final Intent request = getIntent();
		final String query = request.getStringExtra("query");
		// Uri.encode escapes the query, for example red apple becomes q=red%20apple.
		final String url = "https://www.bing.com/images/search?q=" + Uri.encode(query);
		webView.loadUrl(url);
	}

	@Override
	public final void onDestroy()
	{
		// The WebView is destroyed and dropped before super.onDestroy so it stops loading and no
		// longer holds this activity.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			NavigationHelper.navigateTo(this, MainActivity.class);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
