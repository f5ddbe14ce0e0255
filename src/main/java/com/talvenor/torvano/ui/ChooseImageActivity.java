package com.talvenor.torvano.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvenor.torvano.R;

/**
 * This is a class allowing to choose image using browser.
 *
 * @see View.OnClickListener View.OnClickListener
 */
public class ChooseImageActivity extends Activity implements android.view.View.OnClickListener
{
    public WebView webView;
    
    /**
     * Attaching image catcher.
     */
    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_chooser);
        
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new UrlOverrideClient());
        // A click asks the WebView for the image under the last touch.
        webView.setOnClickListener(this);
        
        // The intent must carry extras. Otherwise getExtras returns null and this line throws.
        String searchText = getIntent().getExtras().getString("searchText");
        // Uri.encode escapes the query, so "red car" is sent as "red%20car".
        webView.loadUrl("http://images.google.com/images?q=" + Uri.encode(searchText));
    }

    /**
     * Active image catcher.
     * 
     * @param v the clicked view
     */
    @Override public void onClick(View v)
	{
    	// requestImageRef fills this message and delivers it to the handler set as its target.
    	Message msg = new Message();
    	msg.setTarget(new ImageMessageHandler(this));
    	webView.requestImageRef(msg);
	}
    
    /**
     * This is a message handler for Image catcher messages.
     */
    public final class ImageMessageHandler extends Handler
    {
        /**
         * Context used to show the toast.
         */
        public Context context;
        
        /**
         * Creating a new message handler.
         */
        public ImageMessageHandler(Context context)
        {
        	this.context = context;
        }
        
        /**
         * Processing message from the catcher.
         * 
         * @param message message to process
         */
		@Override public final void handleMessage(Message message)
        {
        	// requestImageRef puts the image's address in the message's data under "url".
        	String url = message.getData().getString("url");
        	Toast.makeText(context, "img="+url, Toast.LENGTH_LONG).show();
        }
    }
}
