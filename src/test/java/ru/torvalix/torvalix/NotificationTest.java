/*
 * Checks notifications. The daily alarm posts today's stored holidays in the chosen language with
 * a group summary, records the date, and sets the next alarm and a one-time work. Nothing is
 * posted without the permission or with the switch off. The drawer switch and time picker store
 * their values. A page notification shows a downloaded image and opens the app on the tab and page
 * its data names. The page can also ask for the permission.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NotificationTest extends AppTest {
    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String holiday(int id, String day) {
        // One holiday as JSON, dated day.month; its title and text are built from the id.
        return "{\"d\":\"" + day + "\",\"id\":" + id + ",\"c\":1,\"s\":0,\"p\":2,\"t\":\"Holiday " + id + "\",\"de\":\"About " + id + "\"}";
    }

    @Test
    public void alarmPostsTodaysHolidaysAndSetsTheNext() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Calendar now = Calendar.getInstance();
        // Today as day.month without leading zeros, for example 5.3 for March 5.
        String today = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1);
        // Never today: the month is the 0-based month plus 2, one more than today's; in March
        // (month 2) that gives month 4.
        String otherDay = (now.get(Calendar.DAY_OF_MONTH) % 28 + 1) + "." + (now.get(Calendar.MONTH) % 12 + 2);
        app.getSharedPreferences("JSON", 0).edit()
                .putString("prazdnik", holiday(11, today) + "," + holiday(12, today) + "," + holiday(13, otherDay)).commit();
        // Alarm at 07:30 and Russian chosen; strings are checked against a context set to Russian.
        prefs().edit().putInt("notificHour", 7).putInt("notificMinute", 30).putString("language", "ru").commit();
        Configuration russian = new Configuration(app.getResources().getConfiguration());
        russian.setLocale(new Locale("ru"));
        Context ru = app.createConfigurationContext(russian);

        new TorvalixReceiver().onReceive(app, new Intent("ALARM_SET"));

        List<Notification> posted = shadowOf(manager()).getAllNotifications();
        // Three notifications: holidays 11 and 12, which fall today, and one group summary; 13 is
        // not posted.
        assertEquals(3, posted.size());
        assertEquals("TorvaLixPrazdnik", posted.get(0).getChannelId());
        assertEquals(ru.getString(R.string.notifTitle), manager().getNotificationChannel("TorvaLixPrazdnik").getName());
        Notification summary = posted.stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).findFirst().get();
        // The summary title is the count, 2, then the plural text and the word for today.
        assertEquals("2 " + ru.getString(R.string.notifP1) + " " + ru.getString(R.string.notifToday),
                summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(shadowOf(manager()).getNotification(11));
        assertNotNull(shadowOf(manager()).getNotification(12));
        assertNull(shadowOf(manager()).getNotification(13));
        // Each holiday notification has two actions.
        assertEquals(2, shadowOf(manager()).getNotification(11).actions.length);
        assertEquals(today, prefs().getString("notificDate", ""));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        // The next alarm falls at the stored hour and minute.
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // One unique work named holiday_once is enqueued.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("holiday_once").get().size());
    }

    @Test
    public void nothingPostedWithoutPermissionOrSwitch() {
        Calendar now = Calendar.getInstance();
        String today = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1);
        app.getSharedPreferences("JSON", 0).edit().putString("prazdnik", holiday(11, today)).commit();
        new TorvalixReceiver().onReceive(app, new Intent("ALARM_SET"));
        // Without the notification permission, nothing is posted.
        assertEquals(0, shadowOf(manager()).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs().edit().putBoolean("SwitchNotif", false).commit();
        // With the permission but the switch off, nothing is posted either.
        new TorvalixReceiver().onReceive(app, new Intent("ALARM_SET"));
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void drawerSwitchAndTimePicker() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        drawerSwitch(R.id.nav_notif).performClick();
        assertFalse(prefs().getBoolean("SwitchNotif", true));
        // Switch off reaches the page as the string false in GetPrefs and disables the time item.
        assertTrue(bridge("GetPrefs", "").contains("\"SwitchNotification\":\"false\""));
        assertFalse(drawerItem(R.id.nav_notif_time).isEnabled());
        drawerSwitch(R.id.nav_notif).performClick();
        assertTrue(prefs().getBoolean("SwitchNotif", false));

        tap(R.id.nav_notif_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming 18:05 stores hour 18 and minute 5; the toast shows the time as 18:05.
        picker.updateTime(18, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(18, prefs().getInt("notificHour", 0));
        assertEquals(5, prefs().getInt("notificMinute", -1));
        assertTrue(toast().endsWith(" 18:05"));
    }

    @Test
    public void pageNotificationWithImageOpensTheApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG served locally; a large icon 8 pixels wide shows it was downloaded and
        // decoded.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            launch();
            assertEquals("true", bridge("GetPermissionNotif", ""));
            // The data field is JSON held inside a JSON string, hence the escaped quotes.
            bridge("SendNotification", "{\"id\":5,\"title\":\"Title\",\"text\":\"Text\",\"bigText\":\"Big text\",\"img\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/img.png\",\"url\":\"\",\"data\":\"{\\\"tab\\\":1,\\\"page\\\":2}\"}");
            // The image is fetched in the background, so the test polls for up to 2 s.
            for (int i = 0; i < 100 && shadowOf(manager()).getNotification(5) == null; i++) Thread.sleep(20);
        } finally {
            server.stop(0);
        }
        Notification n = shadowOf(manager()).getNotification(5);
        assertEquals("TorvaLixInfo", n.getChannelId());
        assertEquals(app.getString(R.string.notifChannelDesc), manager().getNotificationChannel("TorvaLixInfo").getDescription());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Big text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(8, n.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("{\"tab\":1,\"page\":2}", tap.getStringExtra("DATA"));
        // Posted ids are kept as a JSON array in the preferences.
        assertEquals("[5]", prefs().getString("notification", ""));
        // a second notification leaves the first one's tap working
        bridge("SendNotification", "{\"id\":6,\"title\":\"Next\",\"text\":\"\",\"bigText\":\"\",\"img\":\"\",\"url\":\"\",\"data\":\"\"}");
        for (int i = 0; i < 100 && shadowOf(manager()).getNotification(6) == null; i++) Thread.sleep(20);
        // Sent after a second notification is posted, the first tap intent still carries its own
        // data, so the two pending intents are kept apart.
        n.contentIntent.send();
        assertEquals("{\"tab\":1,\"page\":2}", started().getStringExtra("DATA"));

        // MainActivity opened with the tap intent goes to tab 1 and page 2 of that tab.
        MainActivity opened = org.robolectric.Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();
        assertEquals(1, opened.TAB);
        assertEquals(2, opened.Tabs[1]);
    }

    @Test
    public void permissionAskedFromThePage() {
        launch();
        // Without the permission the page gets false, and its request starts the system permission
        // request for POST_NOTIFICATIONS.
        assertEquals("false", bridge("GetPermissionNotif", ""));
        bridge("SetPermissionNotif", "");
        Intent ask = started();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }
}
