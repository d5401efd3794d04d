/*
 * Robolectric tests of WebViewCreate, the page window opened from the main page. open() launches
 * the main activity, calls GetAppExist, asks the main bridge for OpenCreate and builds
 * WebViewCreate from the started intent. Each test builds a WebViewCreate.JavascriptBridge on the
 * window's WebView to call it as the page would, and drives the page's WebViewClient and
 * WebChromeClient through their shadows.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WindowTest extends AppTest {
    /**
     * Setup shared by all three tests: OpenCreate must answer true and start WebViewCreate.
     */
    private WebViewCreate open() {
        launch();
        bridge("GetAppExist", "{\"self\":\"ru.torvalix.torvalix\"}");
        assertEquals("true", bridge("OpenCreate", "{\"title\":\"Editor\",\"url\":\"https://site.example/e\",\"link\":false,\"close\":false}"));
        Intent intent = started();
        assertEquals(WebViewCreate.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewCreate.class, intent).setup().get();
    }

    @Test
    public void pageWindowHasItsOwnBridge() {
        WebViewCreate window = open();
        assertEquals("Editor", window.getSupportActionBar().getTitle());
        WebView page = window.findViewById(R.id.WebView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://site.example/e?oktoolslang="));
        WebViewCreate.JavascriptBridge bridge = window.new JavascriptBridge(window.findViewById(R.id.WebView));
        // The window's bridge answers GetPrefs and GetAppExist itself, with uid 0 and the app's
        // own package found.
        assertTrue(bridge.getAndroidFunction("GetPrefs", "").contains("\"uid\":\"0\""));
        assertTrue(bridge.getAndroidFunction("GetAppExist", "").contains("\"self_ex\":\"true\""));

        // once the page has its settings, back goes to the page
        window.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(window.isFinishing());

        // ShowBanner sent from the window puts the banner into the main activity's bottom
        // container. A request without fields answers false.
        assertEquals("true", bridge.getAndroidFunction("ShowBanner", "{\"b\":\"bottom\",\"id\":\"unit\"}"));
        idle();
        assertTrue(main.bottomNavLin.getChildAt(1) instanceof BannerAdView);
        assertEquals("false", bridge.getAndroidFunction("ShowBanner", "{}"));

        // backPressed from the page answers true and finishes the window.
        assertEquals("true", bridge.getAndroidFunction("backPressed", ""));
        assertTrue(window.isFinishing());
    }

    @Test
    public void pageWindowKeepsToItsOwnSite() {
        WebViewCreate window = open();
        WebView page = window.findViewById(R.id.WebView);
        String start = shadowOf(page).getLastLoadedUrl();
        // The window rejects certificate errors too, and start keeps the first address to build
        // the cases below.
        assertTrue(certificateRejected(page));
        WebViewCreate.JavascriptBridge bridge = window.new JavascriptBridge(window.findViewById(R.id.WebView));
        // a followed link leaves the site: that page gets nothing from the app
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://other.example/e", null);
        assertEquals("false", bridge.getAndroidFunction("GetAppExist", ""));
        // The same address over http also counts as off-site. Starting a https page on the first
        // host again restores the bridge's answers.
        shadowOf(page).getWebViewClient().onPageStarted(page, start.replace("https:", "http:"), null);
        assertEquals("false", bridge.getAndroidFunction("GetAppExist", ""));
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://site.example/next", null);
        assertTrue(bridge.getAndroidFunction("GetAppExist", "").contains("\"self_ex\":\"true\""));
    }

    /** What a page's file input asks for. */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        // One accept type in open mode; the other members return empty values.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        WebViewCreate window = open();
        WebView page = window.findViewById(R.id.WebView);
        // A one-slot array lets the lambda keep the Uris it is handed.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, accepting("image/*"));
        idle();
        // The chooser wraps an ACTION_PICK intent. A RESULT_OK carrying a data Uri must reach the
        // page's callback as a one-element array.
        Intent chooser = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(window).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        idle();
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, picked[0]);

        // an input with no accept type takes any file
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, accepting(""));
        idle();
        chooser = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
