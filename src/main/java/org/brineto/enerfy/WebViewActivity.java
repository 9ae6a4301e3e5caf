package org.brineto.enerfy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * The app's main screen: starts the services and shows the web start page shipped with the app.
 * Opened from a notification with a launch URL, the page gets that URL as its "launchUrl"
 * fragment parameter.
 */
public class WebViewActivity extends Activity
{
    private static final String TAG = "WebViewActivity";
    private static final String START_PAGE = "file:///android_asset/www/index.html";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EnerfyApp.getSingleton(this).startupServices(true);

        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.loadUrl(getStartUrl(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getData() != null)
            mWebView.loadUrl(getStartUrl(intent));
    }

    private String getStartUrl(Intent intent)
    {
        Uri launchUrl = intent.getData();
        if (launchUrl == null)
            return START_PAGE;
        Log.d(TAG, "Launch URL: " + launchUrl);
        return START_PAGE + "#launchUrl=" + Uri.encode(launchUrl.toString());
    }
}
