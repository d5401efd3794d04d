package ru.torvalix.torvalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that TorvalixNotif.startAlarmManager sets: posts today's holidays and sets
 * the next alarm.
 */
public class TorvalixReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ALARM_SET".equals(intent.getAction())) {
            new TorvalixNotif(context, null).init();
        }
    }
}
