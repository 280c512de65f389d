/*
 * Fills the activity with one WebView, turns on JavaScript, attaches the bridge object and loads
 * the site address kept in the string resources.
 */
package com.brirarel.brirarel;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity {

    /** Shows the site in a WebView whose page reaches the app through the bridge "Android" */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this, webView, FirebaseAnalytics.getInstance(this)), "Android");
        webView.loadUrl(getString(R.string.site_url));
    }
}
