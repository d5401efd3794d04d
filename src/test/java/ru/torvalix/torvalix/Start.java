/*
 * Plays a scripted session of the app under Robolectric rather than checking it. start() prepares
 * the device and builds the activity the launch intent names. For each step from the steps
 * property it then calls run, advances the looper with idle and prints the changes with report,
 * and finally draws the window to a PNG. screen holds the activity in front; idle swaps in any
 * activity of this package that was started, so later steps, reports and the picture act on the
 * newest screen.
 */
package ru.torvalix.torvalix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): runs the launcher activity in Robolectric, the app's host, plays
 * the steps given in -Dsteps (separated by ";;"), prints what the screen shows and saves it as
 * -Dpng (screen.png). Steps:
 * bridge:NAME:DATA, drawer:ITEM_ID[=ENTRY], toolbar:ITEM_ID, bottom:ITEM_ID, tab:N, back, wait:MS,
 * allow / deny (the system's permission dialog), alarm (the next alarm's time comes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageShadow.class)
public class Start {
    /**
     * The activity the steps act on. idle replaces it with each activity of this package it finds
     * started.
     */
    private Activity screen;
    /**
     * How many entries of the toast list and of PageShadow's lists have already been printed, so
     * report prints only what came after the last report.
     */
    private int toastsSeen = 0, scriptsSeen = 0, pagesSeen = 0;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppTest.deviceStarts(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launch intent rather than a fixed class,
        // and is built with that intent.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(launcher, launch).setup().get();
        idle(0);
        System.out.println("== started " + launcher.getSimpleName());
        report();
        // Without the property, the split gives one empty step, which is skipped, so the run only
        // reports the first screen and saves it. For example, tab:1;;back gives two steps.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";;")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("== step " + step.trim());
            run(step.trim());
            idle(500);
            report();
        }
        save(System.getProperty("png", "screen.png"));
    }

    /**
     * Depth-first search for the object a WebView registered under the name Android. A WebView
     * without one yields null, so the search goes on to later children. The first non-null object
     * is returned, or null if none is found.
     */
    private Object page(View view) {
        if (view instanceof WebView) return shadowOf((WebView) view).getJavascriptInterface("Android");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Object bridge = page(((ViewGroup) view).getChildAt(i));
                if (bridge != null) return bridge;
            }
        }
        return null;
    }

    private void run(String step) throws Exception {
        // The limit of three parts keeps any colons inside DATA. For example,
        // bridge:SaveJson:{"n":"a"} splits into bridge, SaveJson and the whole JSON text.
        String[] p = step.split(":", 3);
        switch (p[0]) {
            case "bridge": {
                // the "Android" interface that the screen in front registered on its WebView
                Object bridge = page(screen.getWindow().getDecorView());
                if (bridge == null) {
                    System.out.println("no page with a bridge on " + screen.getClass().getSimpleName());
                    break;
                }
                // The method is looked up by reflection because each screen registers its own
                // bridge class. A missing DATA is sent as an empty string.
                Method call = bridge.getClass().getMethod("getAndroidFunction", String.class, String.class);
                call.setAccessible(true);
                System.out.println("bridge answer: " + call.invoke(bridge, p[1], p.length > 2 ? p[2] : ""));
                break;
            }
            case "allow":
            case "deny": {
                // Only the last permission request is answered. The application's permission state
                // is set before the callback runs, so checks made inside it agree with the results
                // array.
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked == null) {
                    System.out.println("no permission asked");
                    break;
                }
                boolean allow = p[0].equals("allow");
                if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            }
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
                // Each alarm step fires only the earliest scheduled alarm, after printing its
                // trigger time as a date.
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next == null) {
                    System.out.println("no alarm set");
                    break;
                }
                System.out.println("alarm set for " + new java.util.Date(next.triggerAtTime) + " fires");
                alarms.fireAlarm(next);
                break;
            }
            case "drawer":
                drawer(p[1]);
                break;
            case "toolbar": {
                Toolbar toolbar = screen.findViewById(R.id.toolbar);
                MenuItem item = toolbar.getMenu().findItem(id(p[1]));
                // An item with an action view is clicked through that view, so the view's own
                // listener runs. Other items go through onOptionsItemSelected.
                if (item.getActionView() != null) item.getActionView().performClick();
                else screen.onOptionsItemSelected(item);
                break;
            }
            case "bottom":
                ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(id(p[1]));
                break;
            case "tab":
                ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(Integer.parseInt(p[1])).select();
                break;
            case "back":
                ((androidx.activity.ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
                break;
            case "wait":
                // work on other threads (downloads) takes real time
                for (long t = 0; t < Long.parseLong(p[1]); t += 50) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                break;
            default:
                System.out.println("unknown step: " + step);
        }
    }

    /**
     * drawer:ID clicks the item's switch, drawer:ID=N selects entry N of its spinner, and a plain
     * item runs its menu action. The drawer is opened and settled first.
     */
    private void drawer(String what) {
        MainActivity main = (MainActivity) screen;
        main.drawer.openDrawer(GravityCompat.START);
        idle(500);
        String[] p = what.split("=", 2);
        NavigationView nav = main.navigationView;
        MenuItem item = nav.getMenu().findItem(id(p[0]));
        View action = item.getActionView();
        SwitchCompat sw = action != null ? action.findViewById(R.id.Switch) : null;
        Spinner spinner = action != null ? action.findViewById(R.id.Spinner) : null;
        if (sw != null) {
            sw.performClick();
        } else if (spinner != null) {
            // A touch-down is sent to the spinner before the selection changes, as with a user's
            // tap.
            spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            spinner.setSelection(Integer.parseInt(p[1]));
        } else {
            nav.getMenu().performIdentifierAction(item.getItemId(), 0);
        }
    }

    /**
     * Turns an id name from a step into its resource id. An unknown name gives 0, which matches no
     * item.
     */
    private int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        // the drawer slides as it is drawn
        if (screen instanceof MainActivity && ((MainActivity) screen).drawer != null) {
            // 40 × 25 ms gives one second of looper time, with computeScroll between steps.
            for (int i = 0; i < 40; i++) {
                ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
                ((MainActivity) screen).drawer.computeScroll();
            }
        }
        // A short real sleep and a full run of the looper handle work posted from other threads
        // before started activities are collected.
        SystemClock.sleep(50);
        ShadowLooper.idleMainLooper();
        Intent started;
        // Every activity started since the last look is printed. For a chooser, the wrapped
        // intent's type, stream and text show what would be shared.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started);
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (shared != null) {
                System.out.println("share: " + shared.getType() + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM)
                        + " " + shared.getStringExtra(Intent.EXTRA_TEXT));
            }
            // Only activities of this package are built and become the screen; intents to other
            // apps are only printed.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(screen.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(cls, started).setup().get();
                    System.out.println("now on screen: " + cls.getSimpleName());
                } catch (ClassNotFoundException e) {
                    System.out.println("no such activity: " + e.getMessage());
                }
            }
        }
        if (screen.isFinishing()) System.out.println("activity finished: " + screen.getClass().getSimpleName());
    }

    /**
     * Prints the visible texts of the screen, and of the latest dialog if it is showing. It then
     * prints the page loads, scripts and toasts added since the previous report, and every posted
     * notification, old ones included.
     */
    private void report() {
        Set<String> texts = new LinkedHashSet<>();
        texts(screen.getWindow().getDecorView(), texts);
        System.out.println("screen " + screen.getClass().getSimpleName() + " shows: " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            Set<String> said = new LinkedHashSet<>();
            texts(dialog.getWindow().getDecorView(), said);
            System.out.println("dialog shows: " + said);
        }
        for (; pagesSeen < PageShadow.PAGES.size(); pagesSeen++) {
            System.out.println("page loads: " + PageShadow.PAGES.get(pagesSeen));
        }
        for (; scriptsSeen < PageShadow.SCRIPTS.size(); scriptsSeen++) {
            System.out.println("page told: " + PageShadow.SCRIPTS.get(scriptsSeen));
        }
        java.util.List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast's text is read from a field of its shadow by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Collects non-empty texts depth-first. A view that is not visible skips its whole subtree,
     * and the set drops repeats while keeping the order they were first seen.
     */
    private void texts(View view, Set<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void save(String file) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the view is drawn with native
        // graphics. PNG is lossless, so the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture saved: " + file);
    }
}
