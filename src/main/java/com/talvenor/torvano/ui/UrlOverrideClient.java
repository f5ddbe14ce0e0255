package com.talvenor.torvano.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This is Web client class.
 * 
 * @see WebViewClient WebViewClient
 *
 */
public final class UrlOverrideClient extends WebViewClient
{
    /**
     * Overrides URL loading.
     * 
     * @param view WebView
     * @param url loaded URL
     */
    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Loading the URL here and returning true keeps every link inside this WebView instead of
        // handing it to another app.
        view.loadUrl(url);
        return true;
    }
}
