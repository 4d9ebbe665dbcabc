/*
 * Shows a web page whose URL arrives as an intent extra. The static getIntent builds that intent,
 * and initView reads it back to load the page under an app bar set to TERM_OF_USE mode.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.view.JLAppBar;

public class WebViewActivity extends JottActivity {

    private static final String EXTRA_URL = "extraUrl";

    public static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_web_view);
        JLAppBar appBar = (JLAppBar) findViewById(R.id.app_bar);
        appBar.setUpViews(JLAppBar.Mode.TERM_OF_USE, null);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void doLogout() {
        // empty
    }
}
