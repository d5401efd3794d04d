/*
 * Checks the start. With the splash on, one of the splashHello greetings and the splash overlay
 * show over the tabs and bottom bar, which are already built, and main.html loads with its
 * settings query. The page's pageIsLoad call then hides the overlay within a second. With the
 * splash off, the main layout comes at once.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class LaunchTest extends AppTest {
    @Test
    public void splashGreetsThenPageLoadHidesIt() {
        launch();
        TextView hello = main.findViewById(R.id.splashTitle);
        assertTrue(Arrays.asList(main.getResources().getStringArray(R.array.splashHello)).contains(hello.getText().toString()));
        assertTrue(shown(main.findViewById(R.id.splash_overlay)));
        assertNotNull(main.findViewById(R.id.tabs));
        assertNotNull(main.findViewById(R.id.bottom_navigation));
        String url = shadowOf(main.WebView).getLastLoadedUrl();
        // The query starts with debug, first-load and user-id values, and notifications are on by
        // default.
        assertTrue(url, url.startsWith("file:///android_asset/main.html?debug=0&firstLoad=true&uid=0&"));
        assertTrue(url, url.contains("&SwitchNotification=true&"));

        bridge("pageIsLoad", "");
        idleFor(1000);
        assertFalse(shown(main.findViewById(R.id.splash_overlay)));
    }

    @Test
    public void withoutSplashTheMainScreenComesAtOnce() {
        prefs().edit().putBoolean("splashScreen", false).commit();
        launch();
        assertNull(main.findViewById(R.id.root_container));
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(shadowOf(main.WebView).getLastLoadedUrl().startsWith("file:///android_asset/main.html?"));
    }
}
