package ru.torvalix.torvalix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorvalixNotif {
    public SharedPreferences PREF;
    NotificationManager notificationManager;
    public Context context;

    TorvalixNotif(Context context, SharedPreferences PREF) {
        this.context = context;
        // A null PREF falls back to the "label" preferences file.
        if (PREF == null) this.PREF = context.getSharedPreferences("label", Context.MODE_PRIVATE);
        else this.PREF = PREF;
    }

    public void init() {
        //Проверка включены ли уведомления на устройстве
        if (areNotificationsAllowed(context)) {
            //Проверка включены ли уведомления у приложения в оболочке приложения
            if (PREF != null && PREF.getBoolean("SwitchNotif", true)) {
                //Получение выбранного языка
                String lg = PREF.getString("language", "");
                // Apply the chosen language before the channel strings are read, so they appear in
                // that language.
                LocaleUtils localeUtils = new LocaleUtils(context, "");
                localeUtils.updateLanguage(context, lg);
                //Установка NotificationManager для работы с уведомлениями
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                //Создание канала для уведомлений
                createNotificationChannel("TorvaLixPrazdnik", context.getString(R.string.notifTitle), context.getString(R.string.notifDesc));
                //Получение текущей даты и времени
                Calendar cal = Calendar.getInstance();
                //Текущий день
                int day = cal.get(Calendar.DAY_OF_MONTH);
                //Текущий месяц
                int month = cal.get(Calendar.MONTH) + 1;
                //Текущий год
                int year = cal.get(Calendar.YEAR);
                //Текущая дата день.месяц
                String calInt = day + "." + month;
                //Текущая дата день+месяц+год (16022021)
                int calInt1 = Integer.parseInt(day + String.valueOf(month) + year);
                //Проверка в настройках приложения последнего показа уведомления
                String prev = PREF.getString("notificDate", "");
                // The alarm below is scheduled even when this check fails.
                if (notificationManager != null) {
                    //Проверка если не показано уведомление за сегодняшнее число проверяем на сегодняшний праздник
                    if (!prev.equals(calInt)) {
                        // Holidays are checked only once per day and month. "notificDate" holds
                        // the last day whose notification was seen on screen.
                        checkPrazdnik(calInt1, calInt);
                    }
                }
                //Запуск AlarmManager который будет запускать уведомление через определенное время
                startAlarmManager(false);
            }
        }
    }

    public boolean areNotificationsAllowed(Context context) {
        // Для Android 13+ проверка разрешения
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, the runtime permission must be granted in addition to the
            // system switch.
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        //Быстрая проверка разрешены ли уведомления в настройках телефона
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean checkNotificationPerm(boolean pref) {
        // Быстрая проверка через Compat API
        if (!areNotificationsAllowed(this.context)) return false;
        // When pref is true, the in-app switch is also required. It defaults to on.
        if (pref) return PREF.getBoolean("SwitchNotif", true);
        return true;
    }

    //Запуск AlarmManager для запуска уведомлений
    public void startAlarmManager(boolean toast) {
        //Установка интента который будет вызывать ресивер
        Intent intent = new Intent(context, TorvalixReceiver.class);
        intent.setAction("ALARM_SET");
        // The request code is 0 and the action is fixed, so every call yields the same
        // PendingIntent. set() then replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE );
        //Запуск AlarmManager для запуска сервиса
        AlarmManager sheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null && sheduler != null) {
            //Текущее время
            long curTime = System.currentTimeMillis();
            //Получение времени из настроек приложения
            int notificHour = PREF.getInt("notificHour", 9);
            int notificMinute = PREF.getInt("notificMinute", 0);
            //Установка времени AlarmManager(часы:минуты)
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, notificHour);
            calendar.set(Calendar.MINUTE, notificMinute);
            calendar.set(Calendar.SECOND, 0);
            // If the chosen time has already passed today, or equals now, move it to the same time
            // tomorrow.
            if(calendar.getTimeInMillis() <= curTime) calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Время следующего запуска
            long triggerAt = calendar.getTimeInMillis();
            // The worker is delayed one minute past the alarm. Example: now 10:15 with 9:00 set
            // gives tomorrow 9:00, and the worker runs at 9:01.
            long delayMs = triggerAt - curTime + 60_000L; // +1 мин
            //Запуск AlarmManager
            sheduler.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            if (toast) {
                String minute = String.valueOf(notificMinute);
                // Pad the minute to two digits, so 9 and 5 show as 9:05.
                if (notificMinute < 10) minute = "0" + minute;
                Toast.makeText(context, context.getString(R.string.mainMenuNotifToast) + " " + notificHour + ":" + minute, Toast.LENGTH_SHORT).show();
            }
            //Включение ресивера TorvalixReceiver
            ComponentName receiver = new ComponentName(context, TorvalixReceiver.class);
            PackageManager pm = context.getPackageManager();
            // Re-enable the receiver, otherwise the alarm broadcast is not delivered while the
            // component is disabled.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // one-shot воркер с задержкой до времени уведомления
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(DayWorker.class)
                    .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager wm = WorkManager.getInstance(context);
            // REPLACE keeps only one pending "holiday_once" request.
            wm.enqueueUniqueWork("holiday_once", ExistingWorkPolicy.REPLACE, once);
        }
    }

    //Создание канала для уведомлений
    public void createNotificationChannel(String CHANNEL_ID, CharSequence name, String description) {
        //Если версия Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Регистрация канала в системе
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Registering an existing channel ID does not create a duplicate.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    //Проверка наборов данных Праздник
    public void checkPrazdnik(int calInt, String strCal) {
        //Удаляем все уведомления
        notificationManager.cancelAll();
        // All notifications were cleared just before this, so only today's holidays are left in
        // the shade. A missing "prazdnik" key reads as "0" and means there is no data.
        SharedPreferences jsonPrefs = context.getSharedPreferences("JSON", Context.MODE_PRIVATE);
        //Получаем данные JSON из SharedPreferences
        String prazdnik = jsonPrefs.getString("prazdnik", "0");
        //Если данные не пустые делаем проверки на сегодняшний день праздника
        if (!prazdnik.equals("0")) {
            try {
                int oneP = 0;
                Map<Integer, Integer> activeId = new HashMap<>();
                // The stored value is a comma-separated list of objects without brackets, so it is
                // wrapped into an array before parsing. Malformed text, or an entry missing a key,
                // throws JSONException and abandons the rest of the check. Notifications already
                // posted stay, and "notificDate" is not written.
                JSONArray ja = new JSONArray("[" + prazdnik + "]");
                //Цикл проверки (проверяется все наборы данных в JSONArray)
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject n = ja.getJSONObject(i);
                    //Дата праздника
                    String d = n.getString("d");
                    //Сравниваем дату праздника с сегодняшней датой
                    if (strCal.equals(d)) {
                        //ID праздника
                        int p = n.getInt("id");
                        //Открытка
                        int c = n.getInt("c");
                        //Стикер
                        int s = n.getInt("s");
                        //Поздравление
                        int p1 = n.getInt("p");
                        //Название праздника
                        String t = n.getString("t");
                        //Описание праздника
                        String de = n.getString("de");
                        //Вызов метода pushNotification который вызывает уведомление на устройстве
                        pushNotification(p, t, de, c, s, p1);
                        // Every posted ID is recorded so the check below can confirm that
                        // something actually appeared on screen.
                        activeId.put(p, 0);
                        oneP++;
                    }
                }
                //Если больше 1 праздника уведомление со всеми сегодняшними праздниками(GroupNotification)
                if (oneP > 1) {
                    // Choose the plural form: notifP1 for 2 to 4 holidays, notifP2 for 5 or more.
                    String notifikP = context.getString(R.string.notifP);
                    if (oneP < 5) notifikP = context.getString(R.string.notifP1);
                    if (oneP > 4) notifikP = context.getString(R.string.notifP2);
                    // The summary is posted under the numeric date, so it is kept apart from the
                    // holiday IDs recorded above.
                    GroupNotification(calInt,"TorvaLixPrazdnik", oneP + " " + notifikP + " " + context.getString(R.string.notifToday));
                    activeId.put(calInt, 0);
                }
                // The day is marked done only if one of today's IDs is active. If nothing shows,
                // for example because the channel is blocked, "notificDate" stays old and init()
                // tries again next time.
                boolean active = false;
                // Any failure while reading active notifications is swallowed and leaves active
                // false.
                try {
                    for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                        if (activeId.containsKey(sbn.getId())) active = true;
                    }
                } catch (Throwable ignored) {}
                //Если уведомления отображаются на телефоне то пишем в настройках сегодняшнюю дату
                if (active) PREF.edit().putString("notificDate", strCal).apply();
            } catch (JSONException ignored) {}
        }
    }

    //Создание кнопки для уведомлений
    public PendingIntent addBtn(int cat, String type) {
        //Интент при нажатии на кнопку уведомления
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The action varies by type and id because extras are ignored when PendingIntents are
        // matched. With request code 0, buttons would otherwise collapse into one.
        contentIntent.setAction(type + "_cat_" + cat);
        //data для открытия открытки
        String json = "{\"type\":\"" + type + "\",\"id\":\"" + cat + "\"}";
        //Добавляем данные json в интент
        contentIntent.putExtra("DATA", json);
        // Создание PendingIntent для кнопки
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(contentIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with this JSON.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    //PushNotification
    public void pushNotification(int p, String title, String text, int c, int s, int p1) {
        String channelId = "TorvaLixPrazdnik";
        // Настройка уведомления
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_app_bar);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // On Android 8 and later, the importance of the channel is used instead of this priority.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // Holiday notifications share the "chat" group with the summary, so they are bundled under
        // it.
        builder.setGroup("chat");
        builder.setAutoCancel(true); // Уведомление исчезнет после нажатия
        builder.setSmallIcon(R.drawable.ic_app_bar);

        // добавляем кнопки
        //Открытки
        if (c != 0) builder.addAction(R.drawable.ic_app_bar, context.getString(R.string.tab1), addBtn(c,"card"));
        //Стикеры
        if (s != 0) builder.addAction(R.drawable.ic_app_bar, context.getString(R.string.tab2), addBtn(s,"sticker"));
        //Поздравления
        if (p1 != 0) builder.addAction(R.drawable.ic_app_bar, context.getString(R.string.tab3), addBtn(p1,"pozd"));
        Notification notification = builder.build();
        // Отправка уведомления
        notificationManager.notify(p, notification);
    }

    //Группировка уведовлений если более 1 праздника
    public void GroupNotification(int id, String channelId, String text) {

        // Создание Builder для уведомления
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Заголовок уведомления
        builder.setContentTitle(text);
        // Иконка уведомления
        builder.setSmallIcon(R.drawable.ic_app_bar);
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
        builder.setLargeIcon(largeIconBitmap);

        builder.setStyle(new NotificationCompat.InboxStyle()
                .setSummaryText(text));
        // Уведомление исчезнет после нажатия на него
        builder.setAutoCancel(true);
        // Определение приоритета уведомления
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setGroup("chat");
        // Marks this notification as the summary that bundles the "chat" group.
        builder.setGroupSummary(true);

        // Создание уведомления на основе Builder
        Notification notification = builder.build();
        // Sound and vibration defaults only take effect where channels are not used.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        // Получение NotificationManager для отправки уведомления
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Отправка уведомления
        // Posting again under the same ID replaces the earlier summary.
        notificationManager.notify(id, notification);
    }
}
