package ru.torvalix.torvalix;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script the app sends to its pages and every address they load, since Robolectric's WebView keeps only the last. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();
    static final List<String> PAGES = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        PAGES.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
