package com.zendavio.basebookingapp.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;

/**
 * Shows the page at extra "url" with extra "title" in the action bar.
 */
public class WebViewActivity extends AbstractWebserviceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.web_view_webView);
        // Links followed in the page stay in this view instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
