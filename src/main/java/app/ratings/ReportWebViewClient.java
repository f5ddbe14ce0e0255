/*
 * Hands links clicked in the report to an outside application instead of following them inside the
 * WebView.
 */
package app.ratings;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens links of the report in an external application.
 */
public final class ReportWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Stays false for a null address, leaving the WebView to handle it.
        boolean r = false;
        if (url != null) {
            // Strip the base path
            url = url.replace("http://baseurl.com/", "");
            // An address without a scheme is a web one; mailto:, tel: and the like stay as they are
            if (Uri.parse(url).getScheme() == null)
                url = "http://" + url;
            // Call external application
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // ACTION_VIEW lets the system choose the application for the address's scheme.
            view.getContext().startActivity(intent);
            // Returning true keeps the WebView from also loading the address itself.
            r = true;
        }
        return r;
    }
}
