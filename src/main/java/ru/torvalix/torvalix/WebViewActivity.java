/*
 * Shows one web page under a toolbar. onCreate reads a title and an address from the launching
 * intent's extras, appends language and night-theme query parameters, sets up the action bar and a
 * WebView, then loads the address. Both the toolbar's up arrow and the back gesture close the
 * activity instead of stepping back through the page history.
 */
package ru.torvalix.torvalix;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

public class WebViewActivity extends BaseActivity {
    /**
     * Set from the "url" extra and rewritten in onCreate before loading; stays null when the
     * intent has no extras or no such key.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        View root = findViewById(R.id.rootLayout);
        applyInsetsChild(root, R.id.app_bar, R.id.content);

        Bundle bundle = getIntent().getExtras();
        
        String title = null;
        if (bundle != null) title = bundle.getString("title");
        if (bundle != null) url = bundle.getString("url");

        // A null or empty address skips the rewrite and reaches loadUrl unchanged.
        if (url != null && !url.isEmpty()) {
            String nightMode = isNightTheme ? "1" : "0";
            String lang = getSystemLanguage();
            if (url.contains("?")) url += "&oktoolslang=" + lang + "&oktoolsdark=" + nightMode;
            else url += "?oktoolslang=" + lang + "&oktoolsdark=" + nightMode;
            // The preference defaults to true; when it is false, every "https:" in the string is
            // replaced, not only the leading scheme.
            if (!PREF.getBoolean("ssl", true)) url = url.replace("https:","http:");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(title);
        }

        // Tied to this activity's lifecycle, so the callback only receives back events while the
        // activity is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        final ObservableWebView WebView = findViewById(R.id.WebView);
        WebView.setVerticalScrollBarEnabled(false);
        WebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        WebView.setFocusable(true);
        WebView.setFocusableInTouchMode(true);
        WebView.getSettings().setJavaScriptEnabled(true);
        WebView.getSettings().setDomStorageEnabled(true);
        WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebView.getSettings().setAllowFileAccessFromFileURLs(true);
        WebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        WebView.getSettings().setAllowFileAccess(true);
        WebView.getSettings().setAllowContentAccess(true);
        WebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        WebView.setWebChromeClient(new WebChromeClient());
        WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) { 
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page whose certificate is rejected does not load
                handler.cancel(); 
            }
        });

        WebView.loadUrl(url);
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Enabled from construction, so every back press closes the activity.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };
}
