/*
 * Base activity that, before the activity receives its context, loads the "label" preferences and
 * swaps in a locale-adjusted context from LocaleUtils. In onCreate it turns on edge-to-edge
 * drawing and picks the light or dark theme from the stored "theme" choice and the system night
 * mode. Subclasses call applyInsets or applyInsetsChild once their views exist. Both install a
 * window-insets listener that records the status and navigation bar sizes in systemBarTop and
 * systemBarBottom, then moves or pads the given views so content clears the bars. PREF is set in
 * attachBaseContext, so it is ready before onCreate and every later method that reads it.
 */
package ru.torvalix.torvalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Date;

public abstract class BaseActivity extends AppCompatActivity {
    public SharedPreferences PREF;
    public String systemLang;

    /**
     * Bar sizes in pixels, rewritten by whichever insets listener ran last; they stay 0 until the
     * first insets dispatch.
     */
    public Integer systemBarTop = 0;
    public Integer systemBarBottom = 0;
    /**
     * Selects the borderless inset layout; stays false unless applyInsets finds the
     * "screenNoBorder" key in the preferences it is given.
     */
    public boolean screenNoBorder = false;
    /**
     * Records which theme changeTheme last applied, so repeated calls skip setTheme; starts false,
     * meaning the light AppTheme.
     */
    public boolean isNightTheme = false;
    public String LANG = "";
    /**
     * Both timestamps are taken when the instance is constructed, one from the uptime clock and
     * one from wall-clock time.
     */
    public long timeStart = SystemClock.uptimeMillis();
    public long appStartTime = (new Date()).getTime();


    @Override
    protected void attachBaseContext(Context context) {
        PREF = context.getSharedPreferences("label", Context.MODE_PRIVATE);
        String language = PREF.getString("language", "");

        // LANG still holds its initial empty value here, because field initializers run before the
        // framework attaches the context; the context LocaleUtils returns replaces the original
        // for all of this activity's resources.
        LocaleUtils utils = new LocaleUtils(context, LANG);
        Context newContext = utils.updateBaseContextLocale(language);
        systemLang = utils.systemLang;
        LANG = utils.LANG;

        super.attachBaseContext(newContext);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // With light status bar appearance turned off, the status bar icons are drawn in a light
        // color.
        windowInsetsController.setAppearanceLightStatusBars(false);

        applyTheme();
    }

    public String getSystemLanguage() {
        // Reads the device-wide configuration through Resources.getSystem, so the result is the
        // system language, not the locale applied to this activity in attachBaseContext; from
        // Android N onward the first entry of the locale list is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage()
                : Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public boolean getActiveMode() {
        // Masks uiMode down to its night bits, so both the undefined and the "no" values give
        // false.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public void changeTheme(boolean dark) {
        if (!dark) {
            if (isNightTheme) {
                setTheme(R.style.AppTheme);
                isNightTheme = false;
            }
        } else {
            if (!isNightTheme) {
                setTheme(R.style.AppThemeDark);
                isNightTheme = true;
            }
        }
    }

    protected void applyTheme() {
        boolean isDark = getActiveMode();
        // Stored theme 1 means light, 2 means dark, and anything else (default 0) follows the
        // system night mode. For example, theme 0 with the system in night mode calls
        // changeTheme(true) and sets AppThemeDark, while theme 0 in day mode changes nothing.
        int theme = PREF.getInt("theme", 0);

        switch (theme) {
            case 1:
                if (isDark) {
                    changeTheme(false);
                }
                break;
            case 2:
                changeTheme(true);
                break;
            default:
                if (isDark) {
                    changeTheme(true);
                }
                break;
        }
    }

    protected void applyInsets(View view, int indexTop, AppBarLayout appBarLayout, int indexBottom, BottomNavigationView bottomNav, View container, SharedPreferences pref) {
        // A missing key keeps the current screenNoBorder value instead of forcing the default.
        if (pref != null && pref.contains("screenNoBorder")) {
            screenNoBorder = pref.getBoolean("screenNoBorder", true);
        }

        View v;
        View v2 = null;
        // A resource id of 0 means there is no spacer view; the listener skips null views.
        if (indexTop != 0) {
            v = findViewById(indexTop);
        } else {
            v = null;
        }
        if (indexBottom != 0) {
            v2 = findViewById(indexBottom);
        }

        final View topStatusBar = v;
        final View bottomNavBar = v2;

        ViewCompat.setOnApplyWindowInsetsListener(view, (v3, insets) -> {
            // Ignoring visibility keeps the sizes non-zero even while the bars are hidden, and
            // adding displayCutout makes the top value cover a notch taller than the status bar.
            Insets statusBarInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            Insets navigationBarInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());

            systemBarTop = statusBarInsets.top;
            systemBarBottom = navigationBarInsets.bottom;

            // In the bordered layout, spacer views are resized to the bar heights and the app bar
            // is pushed down by a top margin. For example, top 72 and bottom 48 give a 72-pixel
            // top spacer, a 72-pixel app bar margin and a 48-pixel bottom spacer.
            if (!screenNoBorder) {
                if (topStatusBar != null) {
                    ViewGroup.LayoutParams params = topStatusBar.getLayoutParams();
                    params.height = systemBarTop;
                    topStatusBar.setLayoutParams(params);
                }
                if (appBarLayout != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) appBarLayout.getLayoutParams();
                    params.topMargin = systemBarTop;
                    appBarLayout.setLayoutParams(params);
                }
                if (bottomNavBar != null) {
                    ViewGroup.LayoutParams params = bottomNavBar.getLayoutParams();
                    params.height = systemBarBottom;
                    bottomNavBar.setLayoutParams(params);
                }

                // The container is padded only when an app bar was also given.
                if (container != null && appBarLayout != null) {
                    container.setPadding(0, systemBarTop, 0, systemBarBottom);
                }
            } else {
                // In the borderless layout, the app bar and bottom navigation stay under the bars
                // and grow their own top or bottom padding, keeping their other padding sides.
                if (appBarLayout != null) {
                    appBarLayout.setPadding(appBarLayout.getPaddingLeft(), systemBarTop, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
                }
                if (bottomNav != null) {
                    bottomNav.setPadding(bottomNav.getPaddingLeft(), bottomNav.getPaddingTop(), bottomNav.getPaddingRight(), systemBarBottom);
                }
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    protected void applyInsetsChild(View view, int indexTop, int indexBottom) {
        AppBarLayout appBarLayout;
        View container;

        if (indexTop != 0) {
            appBarLayout = findViewById(indexTop);
        } else {
            appBarLayout = null;
        }

        if (indexBottom != 0) {
            container = findViewById(indexBottom);
        } else {
            container = null;
        }

        AppBarLayout appBarLayoutFinal = appBarLayout;
        View containerFinal = container;

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets statusBarInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            Insets navigationBarInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());

            systemBarTop = statusBarInsets.top;
            systemBarBottom = navigationBarInsets.bottom;

            if (appBarLayoutFinal != null) {
                appBarLayoutFinal.setPadding(appBarLayoutFinal.getPaddingLeft(), systemBarTop, appBarLayoutFinal.getPaddingRight(), appBarLayoutFinal.getPaddingBottom());
            }

            if (containerFinal != null && appBarLayoutFinal != null) {
                // The container's top padding comes from the app bar's measured height rather than
                // from systemBarTop, so content starts below the whole app bar.
                int height = appBarLayoutFinal.getMeasuredHeight();
                if (height == 0) {
                    // Not measured yet: wait for layout before padding the container
                    appBarLayoutFinal.post(() -> {
                        int delayedHeight = appBarLayoutFinal.getMeasuredHeight();
                        // systemBarBottom is read when the posted task runs, so it reflects the
                        // latest insets at that moment.
                        containerFinal.setPadding(0, delayedHeight, 0, systemBarBottom);
                    });
                } else {
                    containerFinal.setPadding(0, height, 0, systemBarBottom);
                }
            }

            return insets;
        });
    }
}
