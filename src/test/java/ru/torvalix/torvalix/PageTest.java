/*
 * Robolectric tests of the main screen's page bridge. Each test first calls launch(), then drives
 * the main activity in one of two ways: through its views, or through bridge(name, data) calls
 * made as the page would make them. It then checks the activity's fields and views, the intents it
 * started, its toasts and the scripts the page is expected to have been told. idle() or idleFor()
 * runs the main looper between a step and the asserts that depend on work it posted.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import com.yandex.mobile.ads.banner.BannerAdView;

import org.json.JSONObject;
import org.junit.Test;

public class PageTest extends AppTest {
    @Test
    public void sectionsAreKeptAndSentToThePage() {
        launch();
        // Selecting tab index 1 must make it the current TAB and send the page changeRazdel with
        // that index.
        main.tabLayout.getTabAt(1).select();
        idle();
        assertEquals(1, main.TAB);
        assertTrue(told("MAIN.changeRazdel('1','0')"));
        // With tab 1 current, picking the cat item of the bottom bar stores 3 in Tabs[1], and the
        // page is told setPage('cat').
        main.bottomNavigation.setSelectedItemId(R.id.menu_cat);
        idle();
        assertEquals(3, main.Tabs[1]);
        assertTrue(told("MAIN.setPage('cat')"));

        // The page can set tab and bottom page in one call. Tab 2 with page 1 moves TAB, stores
        // Tabs[2] and selects the matching bottom item, menu_izb. Without a page field the call
        // answers false and changes nothing the test relies on.
        bridge("setBottomPage", "{\"tab\":2,\"page\":1}");
        assertEquals(2, main.TAB);
        assertEquals(1, main.Tabs[2]);
        assertEquals(R.id.menu_izb, main.bottomNavigation.getSelectedItemId());
        assertEquals("false", bridge("setBottomPage", "{\"tab\":2}"));
    }

    @Test
    public void pageStorage() throws Exception {
        launch();
        // Values round-trip as strings. SaveJson then GetJson gives back the same text, SetPref
        // and GetPref carry a boolean, and SetPrefStr answers with the string it stored.
        assertEquals("true", bridge("SaveJson", "{\"n\":\"fav\",\"v\":\"[1,2]\"}"));
        assertEquals("[1,2]", bridge("GetJson", "fav"));
        assertEquals("true", bridge("SetPref", "{\"n\":\"flag\",\"v\":true}"));
        assertEquals("true", bridge("GetPref", "flag"));
        // A key that was never set reads as false rather than failing.
        assertEquals("false", bridge("GetPref", "unset"));
        assertEquals("abc", bridge("SetPrefStr", "{\"n\":\"maxHeightBanner\",\"v\":\"abc\"}"));
        assertEquals("abc", bridge("GetPrefStr", "maxHeightBanner"));
        bridge("SaveUid", "42");
        // GetPrefs answers one JSON object with each value as a string. uid is the 42 saved just
        // above, and SwitchNotification is expected to be true without ever being set.
        JSONObject prefs = new JSONObject(bridge("GetPrefs", ""));
        assertEquals("42", prefs.getString("uid"));
        assertEquals("true", prefs.getString("SwitchNotification"));
        // Malformed JSON, or a SetPref without its v field, answers false instead of throwing.
        assertEquals("false", bridge("SaveJson", "{broken"));
        assertEquals("false", bridge("SetPref", "{\"n\":\"flag\"}"));
    }

    @Test
    public void scrollingMovesTheBarsUnlessLocked() {
        launch();
        // A 300 px scroll moves the app bar up by the scroll distance, capped at its own height.
        // For example, a 200 px bar ends at -200. The page is also told showPanel(false, ...).
        main.WebView.scrollTo(0, 300);
        idle();
        int bar = main.appBarHeight;
        assertTrue(bar > 0);
        assertEquals(-Math.min(300, bar), main.appBar.getTranslationY(), 0.1);
        assertTrue(told("MAIN.showPanel(false, "));

        // s true locks scrolling: a later scroll to 600 leaves the page at 300 and disables
        // pull-to-refresh. Sending s false turns refresh back on.
        bridge("AppBar", "{\"h\":false,\"f\":false,\"s\":true,\"b\":false}");
        main.WebView.scrollTo(0, 600);
        assertEquals(300, main.WebView.getScrollY());
        assertFalse(main.swipe.isEnabled());
        bridge("AppBar", "{\"h\":false,\"f\":false,\"s\":false,\"b\":false}");
        assertTrue(main.swipe.isEnabled());
    }

    @Test
    public void screenControl() throws Exception {
        launch();
        bridge("SwipeBlock", "true");
        assertFalse(main.swipe.isEnabled());
        bridge("SwipeBlock", "false");
        assertTrue(main.swipe.isEnabled());

        // h true slides the app bar fully out once 500 ms of looper time has passed for its
        // animation, and b true sets BACK.
        bridge("AppBar", "{\"h\":true,\"f\":true,\"s\":false,\"b\":true}");
        idleFor(500);
        assertEquals(-main.appBarHeight, main.appBar.getTranslationY(), 0.1);
        assertTrue(main.BACK);

        // Both heights come back in dp through the same pxToDp: bar for the app bar and h for the
        // bottom container.
        JSONObject heights = new JSONObject(bridge("GetHeightBottom", ""));
        assertEquals(main.MAIN.pxToDp(main.appBarHeight), heights.getInt("bar"));
        assertEquals(main.MAIN.pxToDp(main.bottomNavLin.getHeight()), heights.getInt("h"));

        bridge("ShowToast", "Hi");
        assertEquals("Hi", toast());
        // Loading another address first proves that webViewReload loads the asset main.html again,
        // with a query string.
        main.WebView.loadUrl("about:blank");
        bridge("webViewReload", "");
        assertTrue(shadowOf(main.WebView).getLastLoadedUrl().startsWith("file:///android_asset/main.html?"));
        // initMain must stop a running refresh and clear webViewFirstLoad.
        main.swipe.setRefreshing(true);
        bridge("initMain", "");
        assertFalse(main.swipe.isRefreshing());
        assertFalse(main.webViewFirstLoad);
    }

    @Test
    public void profileBadgeAndPage() {
        launch();
        idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem profile = toolbar.getMenu().findItem(R.id.action_profile);
        // A count of 3 shows the badge with the text colour parsed from the hex string. A count of
        // 0 hides the same badge view.
        bridge("SetProfileBadge", "{\"t\":\"3\",\"c\":\"#000000\",\"b\":\"\",\"bc\":\"\"}");
        TextView badge = profile.getActionView().findViewById(R.id.profileBadgeCount);
        assertTrue(shown(badge));
        assertEquals("3", badge.getText().toString());
        assertEquals(Color.BLACK, badge.getCurrentTextColor());
        bridge("SetProfileBadge", "{\"t\":\"0\",\"c\":\"\",\"b\":\"\",\"bc\":\"\"}");
        assertFalse(shown(badge));

        // Tapping the profile action view opens WebViewActivity, titled with the profile string,
        // on a profile.php address for uid 0.
        profile.getActionView().performClick();
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(main.getString(R.string.mainMenuProfile), intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("url").contains("profile.php?uid=0&aid="));
    }

    @Test
    public void inAppBrowserAndOutsideLinks() {
        launch();
        // OpenWeb answers true. The activity built from the started intent must show the title,
        // load the address with oktoolslang appended, reject a certificate error and finish on up
        // navigation.
        assertEquals("true", bridge("OpenWeb", "{\"title\":\"News\",\"url\":\"https://site.example/a\",\"link\":true,\"close\":false}"));
        Intent intent = started();
        WebViewActivity web = org.robolectric.Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("News", web.getSupportActionBar().getTitle());
        String url = shadowOf((WebView) web.findViewById(R.id.WebView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://site.example/a?oktoolslang="));
        assertTrue(certificateRejected(web.findViewById(R.id.WebView)));
        web.onSupportNavigateUp();
        assertTrue(web.isFinishing());

        WebView page = main.WebView;
        // Links followed in the main page are always taken over. By default they open
        // WebViewActivity; after WebViewLinksDefault true they leave as an ACTION_VIEW intent for
        // the same address.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://site.example/b"));
        assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());
        bridge("WebViewLinksDefault", "true");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://site.example/b"));
        Intent outside = started();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://site.example/b", outside.getDataString());
    }

    @Test
    public void otherApps() throws Exception {
        launch();
        // Each key names a package, and the answer holds key_ex as true or false. The app's own
        // package is found; an unknown name is not.
        JSONObject apps = new JSONObject(bridge("GetAppExist", "{\"self\":\"ru.torvalix.torvalix\",\"none\":\"no.such.app\"}"));
        assertEquals("true", apps.getString("self_ex"));
        assertEquals("false", apps.getString("none_ex"));
    }

    @Test
    public void adsBannerAndFullScreen() {
        launch();
        // A bottom banner is added as the second child of bottomNavLin, and the page is told
        // ADV.show('bottom'). HideBanner hides that view and tells ADV.destroy('bottom').
        bridge("ShowBanner", "{\"b\":\"bottom\",\"id\":\"unit\"}");
        View banner = main.bottomNavLin.getChildAt(1);
        assertTrue(banner instanceof BannerAdView);
        assertTrue(told("ADV.show('bottom')"));
        bridge("HideBanner", "bottom");
        assertFalse(shown(banner));
        assertTrue(told("ADV.destroy('bottom')"));

        // The full kind answers false but still reports initOk('main') and show('full') to the
        // page.
        assertEquals("false", bridge("ShowBanner", "{\"b\":\"full\",\"id\":\"unit\"}"));
        assertTrue(told("ADV.initOk('main')"));
        assertTrue(told("ADV.show('full')"));
    }

    // the drawer slides as it is drawn
    private void settleDrawer() {
        // 40 steps of 25 ms give the slide one second of looper time, with computeScroll after
        // each step so the drawer's scroller moves on.
        for (int i = 0; i < 40; i++) {
            idleFor(25);
            main.drawer.computeScroll();
        }
    }

    @Test
    public void backClosesDrawerLetsPageHandleThenExitsOnSecondPress() {
        launch();
        main.drawer.openDrawer(GravityCompat.START);
        settleDrawer();
        assertTrue(main.drawer.isDrawerOpen(GravityCompat.START));
        main.getOnBackPressedDispatcher().onBackPressed();
        settleDrawer();
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));

        // With b true a back press goes to the page as MAIN.backPressed(), and the activity stays.
        bridge("AppBar", "{\"h\":true,\"f\":false,\"s\":false,\"b\":true}");
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(told("MAIN.backPressed()"));
        assertFalse(main.isFinishing());

        // After setShowPanel the first press only shows the exit toast. Once 2500 ms have passed,
        // a press counts as a first press again and only warns. A second press right after it
        // finishes the activity.
        main.setShowPanel();
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(main.getString(R.string.mainBackpressed), toast());
        assertFalse(main.isFinishing());
        idleFor(2500);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }
}
