/*
 * Opens one web page in a WebView with JavaScript turned on, a title taken from the intent, and
 * optional zoom. Because a WebViewClient is set, links load inside the view. Back steps through
 * the page history before it closes the screen.
 */
package com.branolor.woxiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.R;

/**
 * In-app browser. Extras: OPEN_URL (page), TITLE (bar title), ISZOME (zoom controls). Closing it
 * returns RESULT_OK.
 */
public class WebAppActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_web_app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Set first, so every way of leaving the screen, back or the title bar button, reports
        // RESULT_OK.
        setResult(RESULT_OK);

        View v = findViewById(R.id.id_web_app_include);
        v.findViewById(R.id.id_action_bar_left_imgbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) v.findViewById(R.id.id_action_bar_title)).setText(intent.getStringExtra("TITLE"));

        webView = (WebView) findViewById(R.id.id_web_app_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        boolean zoom = intent.getBooleanExtra("ISZOME", false);
        // The one flag turns on both zoom support and the built-in controls; if the extra is
        // missing it defaults to false.
        webView.getSettings().setSupportZoom(zoom);
        webView.getSettings().setBuiltInZoomControls(zoom);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("OPEN_URL"));
    }

    @Override
    public void onBackPressed() {
        // Back moves to the previous page while there is history, and finishes the activity only
        // on the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
