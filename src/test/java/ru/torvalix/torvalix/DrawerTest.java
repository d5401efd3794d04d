/*
 * Checks the drawer's settings through the steps a user takes: spinner picks for theme, language
 * and download method, the switches, cache size and clearing, and the share, rating, about and
 * feedback items. Each check looks at the stored preference, its visible effect on the activity,
 * and the ChangePrefs script sent to the page. Some tests launch a second activity to see that
 * stored values are taken at start.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class DrawerTest extends AppTest {
    @Test
    public void themeIsKeptAndTold() {
        launch();
        // Entry 2 of the theme spinner is stored as theme 2 and turns the night theme on.
        pick(R.id.nav_theme, 2);
        assertEquals(2, prefs().getInt("theme", 0));
        assertTrue(main.isNightTheme);
        assertTrue(told("AND.ChangePrefs('SwitchNight',true)"));
        // the drawer button stays light on the dark bar
        int button = ((DrawerArrowDrawable) ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getColor();
        // Red and alpha both above 200 out of 255 mean a light, opaque color.
        assertTrue(Color.red(button) > 200 && Color.alpha(button) > 200);
        pick(R.id.nav_theme, 1);
        assertFalse(main.isNightTheme);
        assertTrue(told("AND.ChangePrefs('SwitchNight',false)"));
        // a new start takes the kept theme
        prefs().edit().putInt("theme", 2).commit();
        // launch builds a new activity, which reads the stored theme as it is created.
        assertTrue(launch().isNightTheme);
    }

    @Test
    public void languageReachesTheScreens() {
        // German stored before launch is in force when the screens are built, so string resources
        // and GetPrefs both follow it.
        prefs().edit().putString("language", "de").commit();
        launch();
        assertEquals("Karten", main.getString(R.string.tab1));
        assertTrue(bridge("GetPrefs", "").contains("\"Language\":\"de\""));

        // Entry 1 stores ru and relabels the existing tabs at once, without a new launch.
        pick(R.id.nav_language, 1);
        assertEquals("ru", prefs().getString("language", null));
        assertEquals("Открытки", main.tabLayout.getTabAt(0).getText().toString());
        assertTrue(told("AND.ChangePrefs('Language','ru')"));

        // Entry 0 stores an empty language, which means the system's; the tab shows English and
        // LANG equals the system language.
        pick(R.id.nav_language, 0);
        assertEquals("", prefs().getString("language", null));
        assertEquals("Cards", main.tabLayout.getTabAt(0).getText().toString());
        assertEquals(main.systemLang, main.LANG);
    }

    @Test
    public void downloadMethodIsKept() {
        launch();
        pick(R.id.nav_download, 3);
        assertEquals(3, prefs().getInt("downloadMethod", 0));
    }

    @Test
    public void switchesKeepTheirPrefs() {
        launch();
        // The size check is on when unset; turning it off stores false and shows the off toast.
        SwitchCompat size = drawerSwitch(R.id.nav_checkFilesize);
        assertTrue(size.isChecked());
        size.performClick();
        assertFalse(prefs().getBoolean("checkFilesize", true));
        assertEquals(main.getString(R.string.mainMenuCheckFilesizeOff), toast());

        drawerSwitch(R.id.nav_splashScreen).performClick();
        assertFalse(prefs().getBoolean("splashScreen", true));

        // The auto-clear switch shows the notification on and off toast texts.
        SwitchCompat cache = drawerSwitch(R.id.nav_ClearAuto);
        cache.performClick();
        assertFalse(prefs().getBoolean("CacheAuto", true));
        assertEquals(main.getString(R.string.mainMenuNotifOff), toast());
        cache.performClick();
        assertEquals(main.getString(R.string.mainMenuNotifOn), toast());
    }

    @Test
    public void cacheIsClearedOnExitOnlyWhenSwitchedOn() throws Exception {
        File kept = new File(app.getCacheDir(), "kept.png");
        prefs().edit().putBoolean("CacheAuto", false).commit();
        // With auto clearing off, an activity is created and destroyed; the file is made after
        // destroy and must still be there 300 ms later.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        new FileOutputStream(kept).close();
        Thread.sleep(300);
        assertTrue(kept.exists());

        prefs().edit().putBoolean("CacheAuto", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Clearing runs in the background, so the test polls up to 50 times 20 ms for the file to
        // go.
        for (int i = 0; i < 50 && kept.exists(); i++) Thread.sleep(20);
        assertFalse(kept.exists());
    }

    @Test
    public void cacheSizeShownAndCleared() throws Exception {
        File picture = new File(app.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[2048]);
        }
        launch();
        TextView size = (TextView) drawerItem(R.id.CacheSize).getActionView();
        // 2048 bytes show as 2 kB; after clearing, the empty cache shows as 0 MB.
        assertEquals("2 kB", size.getText().toString());
        tap(R.id.CacheSize);
        assertFalse(picture.exists());
        // The toast starts with the clear-ok text and a space, followed by more text.
        assertTrue(toast().startsWith(main.getString(R.string.CacheClearOk) + " "));
        assertEquals("0 MB", size.getText().toString());
    }

    @Test
    public void shareAndRate() {
        launch();
        tap(R.id.nav_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.shareText) + " " + main.getString(R.string.appUrl), share.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.nav_rating);
        Intent store = started();
        // Rating opens the app's details through the market scheme, aimed at the store package.
        assertEquals(Uri.parse("market://details?id=ru.torvalix.torvalix"), store.getData());
        assertEquals("com.android.vending", store.getPackage());

        // SendText with only a title answers false.
        assertEquals("false", bridge("SendText", "{\"title\":\"t\"}"));
    }

    @Test
    public void aboutShowsVersionAndOpensPolicy() {
        launch();
        tap(R.id.nav_about);
        Intent intent = started();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The package's version name goes into the about text.
        assertEquals("TorvaLix, version 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
        assertNotNull(((android.widget.ImageView) about.findViewById(R.id.about_launcher)).getDrawable());
        about.findViewById(R.id.about_privacy_policy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Uri.parse(about.getString(R.string.privacyPolicyLink)), policy.getData());
    }

    @Test
    public void feedbackOpensInAppBrowser() {
        launch();
        tap(R.id.nav_feedback);
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(main.getString(R.string.mainMenuFeedback), intent.getStringExtra("title"));
        // The feedback URL carries uid=0 and an aid parameter after the base address.
        assertTrue(intent.getStringExtra("url").startsWith(main.getString(R.string.FeedbackUrl) + "?uid=0&aid="));
    }
}
