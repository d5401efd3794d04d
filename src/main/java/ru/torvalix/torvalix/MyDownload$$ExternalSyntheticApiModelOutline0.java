package ru.torvalix.torvalix;

import android.app.NotificationChannel;
import android.os.LocaleList;

import java.util.Locale;

public final class MyDownload$$ExternalSyntheticApiModelOutline0 {
    /**
     * Wraps the NotificationChannel constructor, passing id, name and importance through
     * unchanged.
     */
    public static NotificationChannel m(String s, CharSequence sequence, int i) {
        return new NotificationChannel(s, sequence, i);
    }

    /**
     * Wraps the LocaleList constructor with the given locales.
     */
    public static LocaleList m(Locale[] locales) {
        return new LocaleList(locales);
    }

    /**
     * Does nothing.
     */
    public static void m() {}
}
