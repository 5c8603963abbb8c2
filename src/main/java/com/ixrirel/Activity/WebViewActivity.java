/*
 * Shows a web page inside the app with a back button that closes the screen. It must be started
 * with the "webview_bundle" extra that MenuActivity.openWebPage builds, holding "web_title" and
 * "web_url"; the URL loads with JavaScript enabled.
 */
package com.ixrirel.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrirel.R;

public class WebViewActivity extends AppCompatActivity {

    WebView webView;
    ImageView backButton;
    Bundle webViewBundle;
    String url;

    /**
     * Loading each clicked link itself and returning true keeps navigation inside this WebView
     * instead of handing it to another app.
     */
    private class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webViewBundle = getIntent().getBundleExtra("webview_bundle");
        String title = webViewBundle.getString("web_title");
        url = webViewBundle.getString("web_url");

        backButton = findViewById(R.id.iv_web_back);
        webView = findViewById(R.id.webview);

        webView.setWebViewClient(new UrlOverrideClient());

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.loadUrl(url);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
