/*
 * Base for the app's Robolectric tests. Before each test it empties the file provider's path cache
 * and the shadow's recorded scripts and page loads, then runs the start-up provider and gives the
 * app's folders real free space. Subclasses launch MainActivity, call the page bridge and check
 * the results through helpers. Most helpers drain the main looper after acting, because work
 * posted to the UI thread runs only when the looper idles. The recorded scripts show what the app
 * told the page.
 */
package ru.torvalix.torvalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.startup.InitializationProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.time.Duration;

/** Starts MainActivity as the launcher does and works it as a user or the page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class AppTest {
    Application app;
    MainActivity main;

    @Before
    public void clearScripts() throws Exception {
        // FileProvider keeps the first test's folders for good; each test has folders of its own
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // The shadow's lists are static and outlive a test, so they are cleared before a new
        // activity can add to them.
        PageShadow.SCRIPTS.clear();
        PageShadow.PAGES.clear();
        deviceStarts(app);
    }

    /**
     * What the device does for the app as it starts: runs the manifest's start-up provider
     * (WorkManager) and reports the machine's free space for the app's folders (Robolectric's StatFs says 0).
     */
    static void deviceStarts(Context app) {
        // Runs the androidx start-up provider under the app's authority, so WorkManager is ready
        // before a test schedules work.
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.torvalix.torvalix.androidx-startup");
        // The host disk's free space in StatFs blocks, capped at Integer.MAX_VALUE because
        // registerStats takes int counts; for example 100 GiB at 4096-byte blocks gives 26,214,400
        // blocks, well within range.
        int blocks = (int) Math.min(Integer.MAX_VALUE, app.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        // The internal pictures folder, both cache folders and the external pictures folder all
        // report the same figure.
        for (File dir : new File[]{new File(app.getFilesDir(), "pictures"), app.getCacheDir(),
                app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), app.getExternalCacheDir()}) {
            ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("label", 0);
    }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle then runs what those steps posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    String bridge(String name, String data) {
        // Builds a bridge on the activity's web view and calls the named function directly, as the
        // page's script would, then returns its string answer.
        String answer = main.new JavascriptBridge(main.WebView).getAndroidFunction(name, data);
        idle();
        return answer;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page's certificate is rejected: true when the app cancels the load and loads nothing else instead. */
    boolean certificateRejected(WebView page) {
        // A one-element array, so the anonymous handler can set the flag.
        boolean[] canceled = {false};
        // The number of loads before the error; if it is the same afterwards, nothing else was
        // loaded.
        int loads = PageShadow.PAGES.size();
        // Calls the client's SSL error callback with an untrusted-certificate error for the last
        // loaded URL, as the engine would.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void cancel() {
                canceled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, shadowOf(page).getLastLoadedUrl()));
        idle();
        return canceled[0] && PageShadow.PAGES.size() == loads;
    }

    boolean told(String script) {
        return PageShadow.SCRIPTS.stream().anyMatch(s -> s.contains(script));
    }

    Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the drawer, as a swipe does, and returns one of its items. */
    MenuItem drawerItem(int id) {
        // Item action views are read only after the drawer is open and the looper drained, as a
        // user would see them.
        main.drawer.openDrawer(GravityCompat.START);
        idle();
        return main.navigationView.getMenu().findItem(id);
    }

    void tap(int id) {
        drawerItem(id);
        // Runs the item's action as a tap would; drawerItem has already opened the drawer.
        main.navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    SwitchCompat drawerSwitch(int id) {
        return drawerItem(id).getActionView().findViewById(R.id.Switch);
    }

    void pick(int id, int entry) {
        Spinner spinner = drawerItem(id).getActionView().findViewById(R.id.Spinner);
        // A touch down comes before the selection, so the spinner has had user input, as with a
        // real pick.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(entry);
        idle();
    }

    static boolean shown(View view) {
        // Null counts as not shown, so callers can pass views that may be missing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
