/*
 * Shows the web page named by the "url" extra in an in-app WebView, with JavaScript on, under the
 * header text from the "title" extra; a missing url leaves the view blank.
 */
package com.mc.danshen.ui.sub;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.ui.BaseActivity;

/**
 * Shows the page at the "url" extra, with the "title" extra in the header.
 */
public class WebViewActivity extends BaseActivity {

    WebView webView;
    TextView pageTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initView();
    }

    private void initView() {
        pageTitle = (TextView) findViewById(R.id.page_title);
        pageTitle.setText(getIntent().getStringExtra("title"));

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no "url" extra nothing is loaded, and the WebView stays empty rather than failing.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
