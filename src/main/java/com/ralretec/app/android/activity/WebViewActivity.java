package com.ralretec.app.android.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralretec.app.android.R;
import com.ralretec.app.android.activity.common.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the page of the "url" extra under the "title" extra (the FAQ and Legal menu rows).
 */
@EActivity(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity {

    @ViewById
    WebView webView;

    @AfterViews
    void init() {
        setTitle(getIntent().getStringExtra("title"));
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
