package ru.torvalix.torvalix;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Puts the language chosen in the app (pref "language", "" for the system's) on a context's
 * resources.
 */
public class LocaleUtils {
    public String systemLang;
    public String LANG;
    private final Context context;

    public LocaleUtils(Context context, String lang) {
        this.context = context;
        this.LANG = lang;
        systemLang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    // the locale of the language, an empty one follows the system
    private Locale getLocale(String language) {
        LANG = language == null || language.isEmpty() ? systemLang : language;
        return new Locale(LANG);
    }

    private Configuration withLocale(Configuration configuration, String language) {
        Configuration config = new Configuration(configuration);
        config.setLocales(new LocaleList(getLocale(language)));
        return config;
    }

    // context for attachBaseContext
    public Context updateBaseContextLocale(String language) {
        return context.createConfigurationContext(withLocale(context.getResources().getConfiguration(), language));
    }

    // language of an existing context, at once
    @SuppressWarnings("deprecation")
    public void updateLanguage(Context context, String language) {
        Resources resources = context.getResources();
        resources.updateConfiguration(withLocale(resources.getConfiguration(), language), resources.getDisplayMetrics());
    }
}
