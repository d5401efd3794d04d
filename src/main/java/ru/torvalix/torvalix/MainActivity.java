/*
 * Runs the app's main screen: a WebView shows the local main.html page, and native top tabs,
 * bottom navigation, a drawer of settings and pull-to-refresh sit around it. onCreate picks the
 * splash or plain layout and builds Main, then activityInit wires the views, reads the version and
 * the launch intent, and loads the page with a query string from GetPrefsUrl. Native code calls
 * page JavaScript through getWebView or webviewRunJavascript. The page calls back through
 * JavascriptBridge, registered as "Android", which dispatches on a function name. WebView
 * scrolling moves the app bar and bottom panel, and their heights go to the page in dp. Ad
 * loading, notifications and preference access are also driven from the page through the bridge.
 */
package ru.torvalix.torvalix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * PREF, LANG, isNightTheme, timeStart, appStartTime, systemLang, systemBarTop, systemBarBottom,
 * screenNoBorder, getActiveMode, changeTheme and applyInsets are not declared here, so they come
 * from BaseActivity; most methods below read them.
 */
public class MainActivity extends BaseActivity {

    // запущенная главная активити, для окон страниц
    static MainActivity running = null;

    // переменные
    public int TAB = 0;
    /**
     * Remembers, for each of the three top tabs, which bottom-navigation page (0 to 3) was last
     * shown; TAB is the index into it, so Tabs[TAB] is the page for the current tab.
     */
    public int[] Tabs = {0, 0, 0};
    /**
     * When true, the system back button is handed to the page's MAIN.backPressed(); setHidePanel
     * sets it from the page and setShowPanel clears it.
     */
    public boolean BACK = false;
    /**
     * Tracks whether the activity is in the foreground: set true in onResume and false in onPause,
     * onStop and onDestroy.
     */
    public boolean IsActive = true;
    /**
     * Written by the bridge from a "true"/"false" string through checkBoolean; any other text
     * gives false.
     */
    public boolean SwipeSendWebview = true;
    /**
     * Chooses how http(s) links clicked in the main WebView open: true sends them to an external
     * ACTION_VIEW handler, false opens them in WebViewActivity.
     */
    public boolean WebViewLinksDefault = false;

    // панели
    public ConnectionCheck CONNECTION;
    /**
     * Guards ensureDrawerInitialized so the drawer header and menu are inflated only on the first
     * drag or settle of the drawer.
     */
    private boolean NavigationDrawerIsLoad = false;
    public AppBarLayout appBar;
    /**
     * Current app bar translation in pixels, kept between -appBarHeight (fully hidden) and 0
     * (fully shown) by handleScroll.
     */
    private int appBarOffset = 0;
    /**
     * Current bottom panel translation in pixels, kept between 0 (shown) and bottomNavHeight
     * (pushed down out of view).
     */
    private int bottomOffset = 0;
    /**
     * App bar height in pixels; it stays 0 until a layout pass or getHeightBarAndBottom measures
     * it, and several callers treat 0 as "not measured yet".
     */
    public int appBarHeight = 0;
    /**
     * Bottom navigation height in pixels, with the bottom system bar inset taken off unless
     * screenNoBorder is set; it is the furthest handleScroll moves the bottom panel.
     */
    public int bottomNavHeight = 0;
    public LinearLayout bottomNavLin; // макет нижних панелей
    public TabLayout tabLayout; // верхняя навигация
    public BottomNavigationView bottomNavigation; // нижняя навигация
    public DrawerLayout drawer; // навигация боковое меню
    public NavigationView navigationView;
    public SwipeRefreshLayout swipe;
    /**
     * Created on first use by setStatusConn and then kept and reused; its height counts toward the
     * bottom advertising offset only while it is VISIBLE.
     */
    public TextView statusConnection = null;

    // обновления
    public ObservableWebView WebView;
    /**
     * The application context, set in activityInit; getRequestString and PushNotification use it,
     * so both need activityInit to have run first.
     */
    public Context context;

    // старт/стоп
    public String appInstall = "";
    /**
     * Filled from package info in activityInit; it stays "0" and 0 if the package lookup throws
     * NameNotFoundException.
     */
    public String AppVersion = "0";
    public int AppVersionCode = 0;
    /**
     * Wall-clock milliseconds recorded in onPause.
     */
    public long TIME = 0;
    /**
     * When true, WebView scrolling no longer moves the panels; the bridge "AppBar" call sets it
     * from its "f" key.
     */
    private boolean appBarFixed = false;

    // объявление
    public boolean webViewFirstLoad = true;
    /**
     * Created in activityInit and, if still null, again by the notification switch and permission
     * handlers, so those paths work even before activityInit has set it.
     */
    TorvalixNotif torvalixNotif = null;

    // основная логика
    public Main MAIN;

    //счетчик сообщений на вкладке заголовка
    public String profileBadgeCount = "0";
    /**
     * Set in onCreateOptionsMenu; setProfileBadge does nothing to the view while this is null.
     */
    public TextView profileBadge;


    // идентификаторы рекламы
    public String idBannerFull = "YOUR_AD_UNIT_ID";


    // блок рекламы
    private BannerAdView mBannerAdBottom = null;
    /**
     * Holds a loaded interstitial; showFullBanner needs it non-null, and it is cleared when the ad
     * is dismissed or destroyInterstitialAd runs.
     */
    private InterstitialAd mInterstitialAd = null;
    /**
     * Non-null means the ads SDK has finished initialising; ShowBanner and the "ShowBanner" bridge
     * result both use that as their state flag.
     */
    private InterstitialAdLoader mInterstitialAdLoader = null;


    //throttle for animations
    private ValueAnimator appBarAnimator, bottomNavAnimator;
    /**
     * animatePanels returns without starting anything while this is true; the app bar animator's
     * end and cancel callbacks, and cancelAnimators, reset it to false.
     */
    private boolean isAnimating = false;


    //переменные для обмена
    public String DATA = "";
    /**
     * Last JSON text built by GetPrefs; if building a new one throws JSONException, the previous
     * value is returned instead.
     */
    public String getPrefsData = "";

    //переменные для контроля нажатия
    public boolean backFirstClick = false;

    //ssl
    public boolean SSL = true;

    //statusloader
    private boolean isWebViewLoaded = false;


    // загрузочная заставка
    public int appStart = 0;
    /**
     * The system splash stays up while this is true; onCreate sets it false at its end on the same
     * thread, so the condition holds only until onCreate has finished.
     */
    public boolean keepSplash = true;


    // отметка действий пользователя для спинеров
    final Map<Spinner, Boolean> spinnerIsUserAction = new HashMap<>();


    //mainprefs
    public boolean launchScreen = true;

    // обработчик системной кнопки назад
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        // Back is handled in a fixed order: an open drawer closes first, then a hidden-panel state
        // passes back to the page, and only otherwise does the double-press exit apply.
        @Override
        public void handleOnBackPressed() {
            // закрываем боковое меню
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return;
            }
            // панели скрыты - назад обрабатывает js
            if (BACK) {
                // The script is wrapped in try/catch so a page without MAIN.backPressed fails
                // silently inside JavaScript.
                getWebView("try{MAIN.backPressed();}catch(e){}", false, false);
                return;
            }
            // повторное нажатие - выход
            if (backFirstClick) {
                finish();
                return;
            }
            // The first press only arms the exit and shows a toast; a second press within 2000 ms
            // reaches finish(), and after that the handler disarms the flag again.
            backFirstClick = true;
            ShowToast(getString(R.string.mainBackpressed));
            new Handler(Looper.getMainLooper()).postDelayed(() -> backFirstClick = false, 2000);
        }
    };

    // загрузка главной страницы с параметрами
    public void webViewLoadUrl() {
        // The local page is reloaded with a fresh query string each time, so swipe refresh, a
        // restored connection and the page's own "webViewReload" all pick up current settings and
        // heights.
        String params = GetPrefsUrl();
        WebView.loadUrl("file:///android_asset/main.html?" + params);
    }

    // старт
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // загрузочное меню, экран
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // installSplashScreen has to run before super.onCreate for the splash library to take over
        // the starting window.
        super.onCreate(savedInstanceState);
        // Kept as a static so other screens can reach the live main activity; onDestroy clears it
        // only if it still points at this instance.
        running = this;

        // проверка заставки и первый экран
        launchScreen = PREF.getBoolean("splashScreen", true);

        // условие если включена заставка
        if (launchScreen) {
            // запуск главной страницы
            setContentView(R.layout.splash_activity);
            // With the splash enabled, the splash layout's root is what Main receives; the real
            // main layout sits in a ViewStub inside it and is inflated in activityInit.
            View rootSplash = findViewById(R.id.root_container);

            // инициализация текста
            TextView splashHello = findViewById(R.id.splashTitle);
            if (splashHello != null) {

                // рандомный текст заставки
                String splashHelloText = getStringRandom();
                // Shows one entry picked at random from the splashHello string array.
                splashHello.setText(splashHelloText);


                int fadeDuration = 400; // длительность анимации


                // Cancels any running animation on the title before fading it in from its layout
                // alpha to 1 over fadeDuration.
                splashHello.animate().cancel();
                splashHello.animate()
                        .alpha(1f)
                        .setDuration(fadeDuration)
                        .setStartDelay(0)
                        .start();


            }

            // подключение логики
            MAIN = new Main(this, this, rootSplash, PREF, timeStart);
        } else {

            // системная заставка до окончания загрузки
            splashScreen.setKeepOnScreenCondition(() -> keepSplash);
            // запуск главной страницы
            setContentView(R.layout.activity_main);
            // Without the splash overlay, the drawer layout is both the Main root and, in
            // activityInit, the view that receives insets.
            View rootMain = findViewById(R.id.drawer_layout);

            // подключение логики
            MAIN = new Main(this, this, rootMain, PREF, timeStart);
        }

        // расчет времени загрузки
        appStart = (int) (SystemClock.uptimeMillis() - timeStart);
        // Milliseconds from the inherited timeStart to the end of setContentView; it is sent to
        // the page as appStart in both GetPrefsUrl and GetPrefs.
        activityInit(launchScreen);
        // Lets the system splash go once activityInit has inflated the views and started the page
        // load.
        keepSplash = false;
    }

    // рандомный текст для заставки
    private String getStringRandom() {
        // getStringRandom picks an index uniformly with nextInt(length); an empty splashHello
        // array would make nextInt(0) throw IllegalArgumentException.
        String[] texts = getResources().getStringArray(R.array.splashHello);
        Random random = new Random();
        return texts[random.nextInt(texts.length)];
    }

    // инициализация
    private void activityInit(boolean launchScreen) {

        // переменная лейаута
        View layoutForInsets;
        View mainContainer;

        // подключение элементов зависимости от заставки
        if (launchScreen) {
            // In splash mode the main UI exists only after inflating this ViewStub, so every view
            // lookup below goes through the returned container, not the activity.
            ViewStub mainContainerStub = findViewById(R.id.activity_main);
            mainContainer = mainContainerStub.inflate();
            // Insets in splash mode go to rootLayout inside the inflated stub, not to the splash
            // root.
            layoutForInsets = mainContainer.findViewById(R.id.rootLayout);
        } else {
            mainContainer = findViewById(R.id.drawer_layout);
            layoutForInsets = mainContainer;
        }

        // если пустое
        if (mainContainer == null || layoutForInsets == null) {
            // If either container is missing, initialisation stops here and every view field stays
            // null, so later calls that assume appBar or bottomNavigation exist would fail.
            return;
        }

        // переменные для элементов
        appBar = mainContainer.findViewById(R.id.app_bar);
        bottomNavigation = mainContainer.findViewById(R.id.bottom_navigation);
        swipe = mainContainer.findViewById(R.id.swipe);

        // применение отступов
        applyInsets(layoutForInsets, R.id.status_bar_bg, appBar,
                R.id.navigation_bar_bg, bottomNavigation, swipe, PREF);


        // фикс appbar
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        // Casting needs app_bar to sit directly in a CoordinatorLayout whose behavior is an
        // AppBarLayout.Behavior; any other behavior type throws ClassCastException.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();



        // запрет перетаскивания appbar
        if (behavior != null) {
            // Returning false from canDrag stops the user from dragging the app bar itself; it
            // moves only through the translation code in handleScroll and animatePanels.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
        }


        // коннект инет статус
        context = getApplicationContext();
        // Starts connectivity tracking; GetPrefsUrl, GetPrefs and several bridge calls treat a
        // null CONNECTION as connected.
        CONNECTION = new ConnectionCheck(this, this);

        // подключение навигации
        navigationView = mainContainer.findViewById(R.id.nav_view); // не удалять
        // Drawer item text colours follow the current night-mode flag; updateTheme repeats this
        // after a theme change.
        if (isNightTheme) {
            navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.drawer_menu_item_dark));
        } else {
            navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.drawer_menu_item));
        }
        // Raises the navigation view above its siblings so it draws and receives touches over the
        // main content.
        navigationView.bringToFront();

        // обработчик системной кнопки назад - теперь через OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // меню
        drawer = mainContainer.findViewById(R.id.drawer_layout);
        Toolbar toolbar = mainContainer.findViewById(R.id.toolbar);
        // Makes the toolbar the action bar, which onCreateOptionsMenu and updateLocale's
        // getSupportActionBar depend on.
        setSupportActionBar(toolbar); // не удалять

        // подключения панелей
        tabLayout = mainContainer.findViewById(R.id.tabs);
        bottomNavLin = mainContainer.findViewById(R.id.bottom_navigationLin); // макет с навигацией

        // нижняя навигация
        bottomNavigation.setOnItemSelectedListener(item -> {
            // Each bottom item sends its page name to the page and stores its index under the
            // current tab; for example, with TAB = 1 picking menu_search calls
            // MAIN.setPage('search') and sets Tabs[1] = 2.
            int id = item.getItemId();
            if (id == R.id.menu_top) {
                setUrlWebView("top");
                Tabs[TAB] = 0;
            } else if (id == R.id.menu_izb) {
                setUrlWebView("izbr");
                Tabs[TAB] = 1;
            } else if (id == R.id.menu_search) {
                setUrlWebView("search");
                Tabs[TAB] = 2;
            } else if (id == R.id.menu_cat) {
                setUrlWebView("cat");
                Tabs[TAB] = 3;
            }
            // Any bottom navigation change brings both panels back into view and clears BACK.
            setShowPanel();
            return true;
        });

        // боковая навигация
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        // навигация бургер
        toggle.syncState();
        // The toolbar button opens the drawer directly, since the drawer stays locked closed while
        // it is shut and cannot be swiped open.
        toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        drawer.addDrawerListener(toggle);
        // LOCK_MODE_LOCKED_CLOSED blocks the edge swipe that would open the drawer; the listener
        // below unlocks it only while it is open so it can be swiped shut.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Unlocked while open so a swipe can close the drawer.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Locked again once closed, restoring the button-only way to open it.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            }


            @Override
            public void onDrawerStateChanged(int newState) {
                // The first drag or settle, which happens for button opens too, inflates the
                // drawer header and menu before the drawer content appears.
                if (newState == DrawerLayout.STATE_DRAGGING
                        || newState == DrawerLayout.STATE_SETTLING) {
                    ensureDrawerInitialized();
                }
            }
        });

        // добавляем слушатель verhnie вкладки
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A newly selected tab sends its index and remembered page to the page, then
                // SetBottomPage(10) re-selects that page's bottom item; for example tab 2 with
                // Tabs[2] = 3 sends changeRazdel('2','3') and selects menu_cat.
                TAB = tab.getPosition();
                getWebView("try{MAIN.changeRazdel('" + TAB + "','" + Tabs[TAB] + "');}catch(e){}", false, false);
                SetBottomPage(10);
                setShowPanel();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A reselected tab sends the same changeRazdel call but leaves the bottom
                // selection alone.
                TAB = tab.getPosition();
                getWebView("try{MAIN.changeRazdel('" + TAB + "','" + Tabs[TAB] + "');}catch(e){}", false, false);
                setShowPanel();
            }
        });

        // обновление
        swipe.setProgressViewOffset(false, 200, 450);
        // A refresh reloads the local page after 200 ms; the spinner is turned off later by
        // WebViewInitMain, when the page reports "initMain".
        swipe.setOnRefreshListener(() -> {
            // небольшая задержка
            swipe.postDelayed(() -> {
                if (WebView != null) {
                    webViewLoadUrl();
                }
            }, 200);
        });
        // Pull-to-refresh starts only when the WebView is scrolled to its top; any positive
        // scrollY counts as "can scroll up" and blocks the gesture.
        swipe.setOnChildScrollUpCallback((parent, child) -> {
            if (WebView == null) return false;
            // Проверка свайпа вверх
            return WebView.getScrollY() > 0;
        });


        // получение версии приложения
        try {
            // отличия в странице требуют разные варианты для версии API
            PackageManager packageManager = getPackageManager();
            // версия выше
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and up the flags-object overload is used and the long version code is
                // cast to int, so values above Integer.MAX_VALUE would wrap.
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
                AppVersion = packageInfo.versionName;
                AppVersionCode = (int) PackageInfoCompat.getLongVersionCode(packageInfo);
            }
            // версия ниже
            else {
                // Below API 33 the int overload and the int versionCode field are used.
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                AppVersion = packageInfo.versionName;
                AppVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }


        // отслеживание изменений высоты
        appBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only positive heights that differ from the stored one are reported, so repeated
            // layouts of the same size do not resend PREFS.top to the page.
            int height = v.getHeight();
            if (height > 0 && height != appBarHeight) {
                appBarHeight = height;
                resultHeightBar();
            }
        });
        bottomNavigation.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = v.getHeight();
            if (height > 0) {
                // The measured bottom bar includes the system navigation inset unless
                // screenNoBorder is set; for example a 200 px bar with systemBarBottom = 48 stores
                // 152.
                int realHeight = screenNoBorder ? height : height - systemBarBottom;
                if (realHeight > 0 && realHeight != bottomNavHeight) {
                    bottomNavHeight = realHeight;
                }
            }
        });
        // Each layout of the whole bottom container, which holds navigation, an optional banner
        // and an optional status line, resends the bottom sizes to the page.
        bottomNavLin.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = v.getHeight();
            if (height > 0) {
                resultHeightBottom(height);
            }
        });

        // получение информации о нажатии
        Intent intent = getIntent();
        // A launch intent can carry a "DATA" extra, for example from a notification built in
        // PushNotification, which can preselect navigation and is passed on to the page.
        if (intent != null) {

            // получение данных нажатия
            String action = intent.getAction(); // Действие, с которым вызвали приложение
            Uri data = intent.getData(); // Данные, с которыми вызвали приложение.
            Bundle datExtr = intent.getExtras();
            // getExtras returns null when the intent has no extras, so the DATA branch is skipped
            // entirely.
            if (datExtr != null) {

                // получаем данные
                String DatExtr = datExtr.getString("DATA", "");
                if (DatExtr != null) {
                    try {
                        // DATA must be a JSON object with int "tab" and "page" to change
                        // navigation, for example {"tab":1,"page":2}; any other text, or missing
                        // keys, throw JSONException and are ignored.
                        JSONObject jsonObjectExtr = new JSONObject(DatExtr);
                        int Tab = jsonObjectExtr.getInt("tab");
                        int Page = jsonObjectExtr.getInt("page");
                        setTabBottomNavigation(Tab, Page, true);
                    } catch (JSONException e) {
                    }
                    // Non-empty DATA is wrapped with the intent action and data URI as
                    // {"act","dat","datExtr"}; a null action or URI becomes the string "null"
                    // through String.valueOf, and text that cannot be parsed leaves DATA
                    // unchanged.
                    if (!DatExtr.isEmpty()) {
                        // если пришли данные JSON
                        try {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("act", String.valueOf(action));
                            dataObject.put("dat", String.valueOf(data));
                            dataObject.put("datExtr", new JSONTokener(DatExtr).nextValue());
                            DATA = dataObject.toString();
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }

        // настойка веб-вью
        WebView = mainContainer.findViewById(R.id.WebView);
        // The WebView is configured before its first load so the client, scroll callback and
        // "Android" bridge are in place when main.html starts running.
        webViewInit();
        webViewLoadUrl();

        // обработка загрузки после 5 секунд
        if (launchScreen) {
            // Hides the splash overlay after 5000 ms even if the page never reports pageIsLoad;
            // hideOverlay returns at once if the overlay is already gone.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                hideOverlay();
            }, 5000);

        }

        // всплывающие уведомления
        torvalixNotif = new TorvalixNotif(this, PREF);
        // Scheduling of notification alarms waits 10 s after start and passes false; time_picker
        // and switchNotifAction pass other values.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            torvalixNotif.startAlarmManager(false);
        }, 10000);
    }

    /**
     * Fills both panel heights only when appBarHeight is still 0 and both views exist;
     * handleScroll calls it so scrolling before any layout callback still has limits to clamp
     * against.
     */
    public void getHeightBarAndBottom() {
        // оба нулевые - заполнить
        if (appBarHeight == 0 && appBar != null && bottomNavigation != null) {
            // просто для информации что height есть не всегда
            // размеры включены отступы экрана, поэтому вычитаем
            if (screenNoBorder) {
                appBarHeight = appBar.getHeight();
                bottomNavHeight = bottomNavigation.getHeight();
            } else {
                // Without screenNoBorder the bottom system bar inset is taken off the raw bottom
                // navigation height, as in the layout listener.
                appBarHeight = appBar.getHeight();
                bottomNavHeight = (bottomNavigation.getHeight() - systemBarBottom);
            }
        }
    }

    // отдаем размер на js
    public void resultHeightBar() {
        // Heights are not sent until the page has loaded (onPageFinished or "initMain"), because
        // the script targets PREFS and MAIN inside it.
        if (!isWebViewLoaded) return;
        // The app bar height goes to the page in dp; an unmeasured height of 0 is sent as 0.
        getWebView("try{PREFS.top = " + (appBarHeight != 0 ? MAIN.pxToDp(appBarHeight) : 0) + ";MAIN.setPagePadding();}catch(e){}", false, false);
    }


    // отдаем размер на js
    public void resultHeightBottom(int height) {
        if (!isWebViewLoaded) return;
        // The height argument is not read; the banner height and a visible status line are added
        // together as bottomAdv, and the whole bottom container height is nav, all in dp.
        int bannerHeight = (mBannerAdBottom != null) ? MAIN.pxToDp(mBannerAdBottom.getHeight()) : 0;

        // высота блока статуса - если находится внизу
        if (statusConnection != null && statusConnection.getVisibility() == View.VISIBLE) {
            // The status line counts only while VISIBLE; a GONE one adds nothing.
            bannerHeight += MAIN.pxToDp(statusConnection.getHeight());
        }

        // размер типо кнопок навигации
        int nav = MAIN.pxToDp(bottomNavLin.getHeight());
        // The page receives both values in PREFS and through MAIN.setBottomHeight in one script.
        getWebView("try{PREFS.bottom = " + nav + ";PREFS.bottomAdv = " + bannerHeight + ";MAIN.setBottomHeight(" + nav + ", " + bannerHeight + ");}catch(e){}", false, false);
    }






    // заставка
    private void hideOverlay() {
        // Does nothing unless the splash layout is in use and the overlay is still present and not
        // GONE, so the 5 s timer and pageIsLoad can both call it safely.
        if (!launchScreen) return;
        FrameLayout overlay = findViewById(R.id.splash_overlay);
        if (overlay == null || overlay.getVisibility() == View.GONE) return;
        ImageView splashLogo = findViewById(R.id.splashLogo);
        TextView splashHello = findViewById(R.id.splashTitle);
        if (splashLogo != null) {
            splashLogo.clearAnimation();
            // Logo grows to 1.2 scale while fading out over 400 ms; the title does the same in 200
            // ms.
            splashLogo.animate()
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .alpha(0f)
                    .setStartDelay(0)
                    .setDuration(400)
                    .start();
        }



        if (splashHello != null) {
            splashHello.clearAnimation();
            splashHello.animate()
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .alpha(0f)
                    .setStartDelay(0)
                    .setDuration(200)
                    .start();


        }
        overlay.clearAnimation();
        // The overlay starts fading after 200 ms and is set GONE when the fade ends, which makes
        // later hideOverlay calls return early.
        overlay.animate()
                .alpha(0f)
                .setDuration(400)
                .setStartDelay(200)
                .withEndAction(() -> overlay.setVisibility(View.GONE))
                .start();
    }


    // инициализация вебвью

    public void webViewInit() {
        // Nothing is configured when the WebView was not found in the layout.
        if (WebView == null) return;
        // улучшение скрола
        WebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        // фокус на элемент
        WebView.setFocusable(true);
        WebView.setFocusableInTouchMode(true);
        // включаем аппаратное ускорение
        WebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // подготовка
        WebSettings webs = WebView.getSettings();
        // отключение понятных элементов
        webs.setSupportZoom(false);
        // Zoom is switched off along with both on-screen and built-in zoom controls.
        webs.setBuiltInZoomControls(false);
        webs.setDisplayZoomControls(false);
        // активация js
        webs.setJavaScriptEnabled(true);
        // активация dom storage
        webs.setDomStorageEnabled(true);
        // кеширование настройка
        webs.setCacheMode(WebSettings.LOAD_DEFAULT);
        // активация подключения локальных файлов
        webs.setAllowFileAccess(true);
        // частные настройки для файлов
        webs.setAllowFileAccessFromFileURLs(true);
        webs.setAllowUniversalAccessFromFileURLs(true);
        // активация автоматического воспроизведения медиа
        webs.setMediaPlaybackRequiresUserGesture(false);
        // веб-вью события обработчика
        WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page as loaded so resultHeightBar and resultHeightBottom start sending
                // sizes.
                isWebViewLoaded = true;
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overrides send the URL to handleUrl: this one for newer APIs, the String
                // one below for older ones.
                return handleUrl(view, request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, Uri.parse(url));
            }

            private boolean handleUrl(@NonNull WebView view, @NonNull Uri uri) {
                // Only http and https are intercepted; any other scheme, including file: and a
                // null scheme, returns false and the WebView loads it itself.
                String scheme = uri.getScheme();

                // внешние схемы
                if (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme)) {
                    return false;
                }

                String urlStr = uri.toString();

                // With WebViewLinksDefault set, links go to an external ACTION_VIEW handler; if
                // none exists, false lets the main WebView load the link.
                if (WebViewLinksDefault) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // fallback
                        return false;
                    }
                } else {
                    // Otherwise the link opens in WebViewActivity with links allowed and
                    // close-on-leave set, and the page is told about it through appOpenWebview.
                    openWebViewUrl(
                            getString(R.string.openBrowser),
                            urlStr,
                            true,
                            true
                    );
                }

                // Returning true keeps the main WebView on main.html.
                return true;
            }


            @Override
            public void onPageCommitVisible(@NonNull WebView view, @Nullable String url) {
            }

        });

        // скроллинг через вебвью (высота/скрытие appbar)
        WebView.setOnScrollChangedCallback((scrollX, scrollY, oldX, oldY) -> {
            // While appBarFixed is set, scrolling leaves the panels where they are.
            if (!appBarFixed) {
                int deltaY = scrollY - oldY;
                if (deltaY != 0) {
                    // Only real vertical movement is passed on; horizontal scrolls give deltaY 0
                    // and are skipped.
                    handleScroll(deltaY);
                }
            }
        });
        // подключение интерфейса
        WebView.addJavascriptInterface(new JavascriptBridge(WebView), "Android");

    }

    /**
     * Moves the panels in step with scrolling: scrolling down slides the app bar up and the bottom
     * panel down, and scrolling up reverses both, each stopping at its limit.
     */
    private void handleScroll(int deltaY) {
        // Вычисляем новые смещения с ограничениями
        if(appBarHeight == 0) {
            getHeightBarAndBottom();
        }
        // For example with appBarHeight 168 and offset 0, a 50 px scroll down gives clamp(-50,
        // -168, 0) = -50; a further 200 px gives -168 and stops.
        int newAppBarOffset = clamp(appBarOffset - deltaY, -appBarHeight, 0);
        // The page gets a MAIN.showPanel call only when the app bar really moved, with the hidden
        // amount and full height both in dp.
        if (newAppBarOffset != appBarOffset) {
            appBarOffset = newAppBarOffset;
            appBar.setTranslationY(appBarOffset);

            // обновляем js
            int appBarHeightTemp = MAIN.pxToDp(appBarHeight);
            webviewRunJavascript("try{MAIN.showPanel(false, " + MAIN.pxToDp(Math.abs(appBarOffset)) + ", false, "+ appBarHeightTemp + ");}catch(e){}");
        }

        // The bottom panel moves the other way; with bottomNavHeight 152, a 50 px scroll down
        // takes it from 0 to 50, and it never goes past 152.
        int newBottomOffset = clamp(bottomOffset + deltaY, 0, bottomNavHeight);
        if (newBottomOffset != bottomOffset) {
            bottomOffset = newBottomOffset;
            bottomNavLin.setTranslationY(bottomOffset);
        }
    }

    /**
     * Limits value to the range min to max; min must not be greater than max, or the result is
     * always min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Общий метод для анимации панелей
    private void animatePanels(float appBarStart, float appBarEnd, float bottomStart, float bottomEnd) {
        // Animates the app bar over 200 ms and the bottom container over 100 ms from their current
        // translations to the given targets; nothing starts while isAnimating is true.
        if (isAnimating) return;


        // анимация appbar
        appBarAnimator = ValueAnimator.ofFloat(appBarStart, appBarEnd);
        appBarAnimator.setDuration(200);
        appBarAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            appBar.setTranslationY(value);
        });
        // isAnimating is reset only by the app bar animator; the bottom animator has no end
        // listener.
        appBarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }
        });
        if (appBarAnimator != null) appBarAnimator.start();




        // анимация bottom


        bottomNavAnimator = ValueAnimator.ofFloat(bottomStart, bottomEnd);
        bottomNavAnimator.setDuration(100);
        bottomNavAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            bottomNavLin.setTranslationY(value);
        });

        if (bottomNavAnimator != null) bottomNavAnimator.start();
    }


    // принудительно прекращать анимацию
    private void cancelAnimators() {
        // Stopping both running animators first keeps an old animation from overwriting the
        // translation of the new one.
        if (appBarAnimator != null) {
            appBarAnimator.cancel();
            appBarAnimator = null;
        }
        if (bottomNavAnimator != null) {
            bottomNavAnimator.cancel();
            bottomNavAnimator = null;
        }
        isAnimating = false;
    }


    // скрытие верхней и нижней панелей js
    public void setHidePanel(boolean b) {
        cancelAnimators();
        if (appBar != null && bottomNavLin != null) {
            // Records the app bar as fully hidden so later scrolls clamp from there; bottomOffset
            // keeps its old value here.
            appBarOffset = -appBarHeight;
            animatePanels(
                    appBar.getTranslationY(), -appBarHeight,
                    bottomNavLin.getTranslationY(), bottomNavHeight
            );
        }
        // The BACK value from the page takes effect after the hide animation starts; setShowPanel
        // clears it.
        BACK = b;
    }

    // открытие верхней и нижней панелей js
    public void setShowPanel() {
        cancelAnimators();
        // BACK is cleared even when the panels are missing, before the null check returns.
        BACK = false;
        if (appBar == null || bottomNavLin == null) {
            return;
        }
        // Both offsets go back to 0 so the next scroll starts from fully shown; appBarOffsetTemp
        // is therefore always 0 in the script below.
        appBarOffset = 0;
        bottomOffset = 0;
        int appBarHeightTemp = MAIN.pxToDp(appBarHeight);
        int appBarOffsetTemp = MAIN.pxToDp(appBarOffset);
        animatePanels(
                appBar.getTranslationY(), 0,
                bottomNavLin.getTranslationY(), 0
        );
        // Tells the page the panels are shown, with offset 0 and the app bar height in dp.
        webviewRunJavascript("try{MAIN.showPanel(false, " + appBarOffsetTemp + ", true, "+ appBarHeightTemp + ");}catch(e){}");
    }


    // отправка на js через проверку
    private void webviewRunJavascript(String javascript) {
        // Runs a script with no result callback, and nothing happens while the WebView is null;
        // getWebView is the variant that also switches to the UI thread.
        if (WebView == null) return;
        WebView.evaluateJavascript(javascript, null);
    }

    // выбор спинера
    private Spinner getSpinner(@NonNull Menu menu, int idItem) {
        // A drawer item's spinner lives in its action view under R.id.Spinner; a missing item or
        // action view gives null.
        MenuItem item = menu.findItem(idItem);
        if (item == null)
            return null;

        View actionView = item.getActionView();
        if (actionView == null)
            return null;

        return actionView.findViewById(R.id.Spinner);
    }

    // добавление спинеров
    public Spinner addSpinner(Menu menu, int idSpinner, int Default, int arrayId) {
        Spinner spinner = getSpinner(menu, idSpinner);
        // Each spinner starts as "not touched", so the setSelection below and any other selection
        // set in code are ignored by the listeners that check this map.
        spinnerIsUserAction.put(spinner, false);

        if (spinner == null)
            return null;

        // чем заполнить

        String[] langArray = getResources().getStringArray(arrayId);

        // тема оформления
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_main, langArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Items come from the string array arrayId, laid out with spinner_main and
        // spinner_dropdown_item.
        spinner.setAdapter(adapter);

        // обработка тач
        spinner.setOnTouchListener((view, event) -> {
            // On finger-up the touch also counts as a click; every touch event marks the spinner
            // as user-driven, and returning false lets the spinner handle the touch normally.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }

            spinnerIsUserAction.put(spinner, true);
            return false;
        });


        if (langArray.length > 0) {
            // The stored default is applied only when it is a valid index; otherwise the adapter's
            // first item stays selected.
            if (Default > -1 && Default < langArray.length) {
                spinner.setSelection(Default);
            }
        }

        return spinner;
    }



    // изменение темы
    private void setupThemeSpinner(Menu menu) {
        // Theme values are 0 system, 1 light and 2 dark; anything else read from PREF is treated
        // as 0.
        int theme = PREF.getInt("theme", 0);

        // ограничение темы
        if (theme != 0 && theme != 1 && theme != 2) {
            theme = 0;
        }


        // подключение спинера
        Spinner spinner = addSpinner(menu, R.id.nav_theme, theme, R.array.spinnerTheme);
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Проверка: если вызвано программно — выходим
                    if (!Boolean.TRUE.equals(spinnerIsUserAction.get(spinner)))
                        return;


                    // Choosing the theme already stored does nothing.
                    int currentTheme = PREF.getInt("theme", 0);

                    if (currentTheme == position)
                        return;

                    // лимит темы
                    if (position == 0 || position == 1 || position == 2) {
                        // Only 0, 1 and 2 are saved; the adapter array decides which positions can
                        // reach this point.
                        PREF.edit().putInt("theme", position).apply();
                    }

                    // авто темная тема
                    // системная тема
                    if (position == 0) {
                        // Position 0 follows getActiveMode(): true switches to dark and tells the
                        // page SwitchNight true, false switches to light.
                        if (getActiveMode()) {
                            changeTheme(true);
                            getWebView("try{AND.ChangePrefs('SwitchNight',true);}catch(e){}", false, false);
                        } else {
                            changeTheme(false);
                            getWebView("try{AND.ChangePrefs('SwitchNight',false);}catch(e){}", false, false);
                        }
                    }

                    // светлая тема
                    if (position == 1) {
                        changeTheme(false);
                        getWebView("try{AND.ChangePrefs('SwitchNight',false);}catch(e){}", false, false);
                    }

                    // темная тема
                    if (position == 2) {
                        changeTheme(true);
                        getWebView("try{AND.ChangePrefs('SwitchNight',true);}catch(e){}", false, false);
                    }

                    // After the theme flag changes, updateTheme recolours the native panels and
                    // rebuilds the drawer.
                    updateTheme();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }


    // спинер языков
    private void setupLanguageSpinner(Menu menu) {

        // Stored language codes map to spinner positions 1 to 4; an empty or unknown code selects
        // position 0.
        String lang = PREF.getString("language", "");

        // язык по умолчанию + не удалять
        int Default = 0;

        // расчитываем лист
        if (lang.equals("ru")) Default = 1;
        // This mapping must stay the inverse of getLang, or the spinner would show a different
        // language from the one saved.
        if (lang.equals("kk")) Default = 2;
        if (lang.equals("be")) Default = 3;
        if (lang.equals("de")) Default = 4;

        // подключаем спиннер
        Spinner spinner = addSpinner(menu, R.id.nav_language, Default, R.array.spinnerLanguage);
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Selections made in code, before any touch, are ignored.
                    if (!Boolean.TRUE.equals(spinnerIsUserAction.get(spinner)))
                        return;

                    String currentLang = PREF.getString("language", "");
                    String selectedLang = getLang(position);

                    // Choosing the language already stored does nothing.
                    if (currentLang.equals(selectedLang))
                        return;


                    PREF.edit().putString("language", selectedLang).apply();



                    // обновление
                    LocaleUtils localeUtils = new LocaleUtils(context, LANG);
                    // LocaleUtils applies the new language to this activity; LANG is then read
                    // back from it, so the page receives the value LocaleUtils settled on.
                    localeUtils.updateLanguage(MainActivity.this, selectedLang);

                    LANG = localeUtils.LANG;

                    // обновление навигации
                    updateLocale();

                    // передача языка в js
                    getWebView("try{AND.ChangePrefs('Language','" + LANG + "');}catch(e){}", false, false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }





    // загрузка файлов
    private void setupDownloadMethodSpinner(Menu menu) {
        // The stored method index is passed as the default selection; out-of-range values are
        // ignored by addSpinner.
        int method = PREF.getInt("downloadMethod", 0);

        Spinner spinner = addSpinner(menu, R.id.nav_download, method, R.array.spinnerDownloadMeth);
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (!Boolean.TRUE.equals(spinnerIsUserAction.get(spinner)))
                        return;
                    // Any position the user picks is stored as is.
                    PREF.edit().putInt("downloadMethod", position).apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    // смена темы
    private void updateTheme() {


        // верхняя панель
        TypedValue typedValueBar = new TypedValue();
        // Colours come from theme attributes resolved at call time, so changeTheme must already
        // have switched the theme for the new colours to apply.
        getTheme().resolveAttribute(R.attr.appBgColor, typedValueBar, true);
        int barColor = typedValueBar.data;
        // The status bar and app bar share the appBgColor attribute.
        getWindow().setStatusBarColor(barColor);
        getTheme().resolveAttribute(R.attr.appBgColor, typedValueBar, true);
        appBar.setBackgroundColor(typedValueBar.data);


        //доп верхний
        View statusBarBg = findViewById(R.id.status_bar_bg);
        // The optional view behind the status bar gets the same colour when the layout has one.
        if (statusBarBg != null) {
            statusBarBg.setBackgroundColor(typedValueBar.data);
        }

        // нижняя
        TypedValue typedValueBottomBg = new TypedValue();
        // The bottom bar and the optional view behind the navigation bar share the bottomBg
        // attribute.
        getTheme().resolveAttribute(R.attr.bottomBg, typedValueBottomBg, true);
        bottomNavigation.setBackgroundColor(typedValueBottomBg.data);

        // доп бар к нижней панели, проверка
        View notificationContainer = findViewById(R.id.navigation_bar_bg);
        if (notificationContainer != null) {
            notificationContainer.setBackgroundColor(typedValueBottomBg.data);
        }

        // текст нижней трубы
        TypedValue typedValueBottomText = new TypedValue();
        getTheme().resolveAttribute(R.attr.bottomText, typedValueBottomText, true);
        // Text and icon tints become single-colour lists, so selected and unselected items look
        // the same.
        bottomNavigation.setItemTextColor(ColorStateList.valueOf(typedValueBottomText.data));

        // иконка нижней трубы
        TypedValue typedValueBottomIcon = new TypedValue();
        getTheme().resolveAttribute(R.attr.bottomIcon, typedValueBottomIcon, true);
        bottomNavigation.setItemIconTintList(ColorStateList.valueOf(typedValueBottomIcon.data));


        // навигация
        TypedValue typedValueBg = new TypedValue();
        getTheme().resolveAttribute(R.attr.drawerBg, typedValueBg, true);
        navigationView.setBackgroundColor(typedValueBg.data);

        // обновление навигации
        if (isNightTheme) {
            navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.drawer_menu_item_dark));
        } else {
            navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.drawer_menu_item));
        }

        // The drawer is rebuilt so its header, switches and spinners pick up the new theme.
        navigationMenuRecreate();


    }


    // смена темы
    private void navigationMenuRecreate() {
        // Если уже инициализировали — пересобираем
        if (navigationView != null) {

            // Removes the first header and clears the menu before inflating again; without this,
            // the header and items would be added twice.
            if (navigationView.getHeaderCount() > 0) {
                navigationView.removeHeaderView(navigationView.getHeaderView(0));
            }

            navigationView.getMenu().clear();

            // заголовок
            navigationView.inflateHeaderView(R.layout.activity_main_head);

            // меню
            navigationView.inflateMenu(R.menu.activity_main_drawer);

            // перенастря слушатели и спины
            initNavigationMenu();
        }
    }


    // обновление языка
    private void updateLocale() {
        // верхнюю тобу
        if (getSupportActionBar() != null) {
            // Only labels are re-set here; the views are kept and not re-created.
            getSupportActionBar().setTitle(R.string.app_name);
        }
        // Only the first three tabs are re-labelled; missing tabs are skipped.
        TabLayout.Tab tab1 = tabLayout.getTabAt(0);
        if (tab1 != null) tab1.setText(R.string.tab1);
        TabLayout.Tab tab2 = tabLayout.getTabAt(1);
        if (tab2 != null) tab2.setText(R.string.tab2);
        TabLayout.Tab tab3 = tabLayout.getTabAt(2);
        if (tab3 != null) tab3.setText(R.string.tab3);

        //навигацию

        navigationMenuRecreate();


        // нижнюю тубу
        Menu menuBB = bottomNavigation.getMenu();
        // findItem results are used without null checks, so all four bottom items have to exist in
        // the menu.
        MenuItem item1 = menuBB.findItem(R.id.menu_top);
        item1.setTitle(R.string.nav1);
        MenuItem item2 = menuBB.findItem(R.id.menu_izb);
        item2.setTitle(R.string.nav2);
        MenuItem item3 = menuBB.findItem(R.id.menu_search);
        item3.setTitle(R.string.nav3);
        MenuItem item4 = menuBB.findItem(R.id.menu_cat);
        item4.setTitle(R.string.nav4);
    }


    // режим проверки перед загрузкой
    private void setupCheckFileSwitch(Menu menu) {
        // Each drawer switch is found the same way: the menu item, its action view, then
        // R.id.Switch inside it; any missing piece leaves the switch untouched.
        MenuItem item = menu.findItem(R.id.nav_checkFilesize);
        if (item == null) return;
        View actionView = item.getActionView();
        if (actionView == null) return;
        SwitchCompat switchBtn = actionView.findViewById(R.id.Switch);
        if (switchBtn == null) return;
        if (PREF.getBoolean("checkFilesize", true)) {
            switchBtn.setChecked(true);
            // The default of true is written back to PREF when the key was never set.
            setPref("checkFilesize", true); // по умолчанию
        } else {
            switchBtn.setChecked(false);
        }


        // A click listener rather than a checked-change listener means only user taps save, not
        // setChecked calls in code.
        switchBtn.setOnClickListener(v -> {

            if (switchBtn.isChecked()) {
                setPref("checkFilesize", true);
                ShowToast(getString(R.string.mainMenuCheckFilesizeOn));
            } else {
                setPref("checkFilesize", false);
                ShowToast(getString(R.string.mainMenuCheckFilesizeOff));
            }
        });
    }


    // переключатель заставки
    private void setupSplashScreenSwitch(Menu menu) {
        MenuItem item = menu.findItem(R.id.nav_splashScreen);
        if (item == null) return;
        View actionView = item.getActionView();
        if (actionView == null) return;
        SwitchCompat switchBtn = actionView.findViewById(R.id.Switch);
        if (switchBtn == null) return;
        switchBtn.setChecked(PREF.getBoolean("splashScreen", true));
        // Saves the splash choice without a toast; onCreate reads it at the next start.
        switchBtn.setOnClickListener(v -> setPref("splashScreen", switchBtn.isChecked()));
    }


    // уведомления
    private void setupNotification(Menu menu) {
        MenuItem item = menu.findItem(R.id.nav_notif);
        if (item == null) return;
        View actionView = item.getActionView();
        if (actionView == null) return;
        SwitchCompat switchBtn = actionView.findViewById(R.id.Switch);
        if (switchBtn == null) return;
        MenuItem notifTime = menu.findItem(R.id.nav_notif_time);
        if (notifTime == null) return;
        // With 0, 0 the displayed time comes from the stored hour and minute, or the defaults 9
        // and 0.
        String time = setNotifTime(false, 0, 0);
        TextView myText = (TextView) notifTime.getActionView();
        if (myText != null) {
            myText.setText(time);
            myText.setTypeface(null, Typeface.BOLD);
            myText.setTextSize(14);
            myText.setGravity(Gravity.CENTER_VERTICAL);
            if (isNightTheme) {
                myText.setTextColor(ContextCompat.getColorStateList(this, R.color.drawer_menu_item_dark));
            } else {
                myText.setTextColor(ContextCompat.getColorStateList(this, R.color.drawer_menu_item));
            }
        }
        // When notification permission is missing, the switch shows off and the time item is
        // disabled, whatever SwitchNotif holds.
        if (torvalixNotif != null && !torvalixNotif.checkNotificationPerm(true)) {
            switchBtn.setChecked(false);
            notifTime.setEnabled(false);
            if (myText != null) myText.setEnabled(false);
        } else {
            if (PREF.getBoolean("SwitchNotif", true)) {
                switchBtn.setChecked(true);
                notifTime.setEnabled(true);
                if (myText != null) myText.setEnabled(true);
            } else {
                switchBtn.setChecked(false);
                notifTime.setEnabled(false);
                if (myText != null) myText.setEnabled(false);
            }
        }

        // With permission, the tap is saved and applied; without it, switching on starts the
        // permission request and the switch is forced back off until the result arrives.
        switchBtn.setOnClickListener(v -> {
            if (torvalixNotif == null) torvalixNotif = new TorvalixNotif(this, PREF);
            if (torvalixNotif.checkNotificationPerm(false)) {
                switchNotifAction(switchBtn.isChecked(), true, true);
            } else {
                if (switchBtn.isChecked()) {
                    showRequestNotification();
                }
                switchNotifAction(false, false, false);
            }
        });
    }


    // кеш
    private void setupCacheAuto(Menu menu) {
        MenuItem item = menu.findItem(R.id.nav_ClearAuto);
        if (item == null) return;

        View actionView = item.getActionView();
        if (actionView == null) return;

        SwitchCompat switchBtn = actionView.findViewById(R.id.Switch);
        if (switchBtn == null) return;

        // Defaults to true when unset; onDestroy reads the same key before clearing the cache.
        switchBtn.setChecked(PREF.getBoolean("CacheAuto", true));

        switchBtn.setOnClickListener(v -> {
            if (switchBtn.isChecked()) {
                setPref("CacheAuto", true);
                ShowToast(getString(R.string.mainMenuNotifOn));
            } else {
                setPref("CacheAuto", false);
                ShowToast(getString(R.string.mainMenuNotifOff));
            }
        });
    }



    // размер кеша
    private void setupCacheSize(Menu menu) {
        MenuItem item = menu.findItem(R.id.CacheSize);
        if (item == null) return;
        TextView myTextSize = (TextView) item.getActionView();
        if (myTextSize == null) return;
        // Shows Main's cache size formatted by readableFileSize, in the drawer text colour.
        long filesize = MAIN.getCacheSize();
        myTextSize.setText(MAIN.readableFileSize(filesize));
        myTextSize.setTypeface(null, Typeface.BOLD);
        myTextSize.setTextSize(14);
        myTextSize.setGravity(Gravity.CENTER_VERTICAL);
        TypedValue typedValueText = new TypedValue();
        getTheme().resolveAttribute(R.attr.drawerText, typedValueText, true);
        myTextSize.setTextColor(typedValueText.data);
    }


    // обработчик кликов по меню
    private boolean onNavItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Tapping the time item opens the time picker.
        if (id == R.id.nav_notif_time) {
            time_picker();
            return true;
        }

        if (id == R.id.CacheSize) {
            // кеш и уведомления
            int count = MAIN.clearCacheDevice();
            getWebView("try{clearCache();}catch(e){}", true, true);
            long filesize = MAIN.getCacheSize();
            String clearText = getString(R.string.CacheClearOk) + " " + count;
            ShowToast(clearText);
            TextView myTextSize = (TextView) item.getActionView();
            if (myTextSize != null) myTextSize.setText(MAIN.readableFileSize(filesize));
            // Clearing notificDate resets the stored notification date along with the cache.
            PREF.edit().putString("notificDate", "").apply();
            return true;
        }

        if (id == R.id.nav_share) {
            AppShare();
            return true;
        }

        if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        if (id == R.id.nav_rating) {
            AppRating();
            return true;
        }

        if (id == R.id.nav_feedback) {
            String obj = "0", sdk = "0";
            // Device id and SDK level come from the JSON form of getRequestString; if parsing
            // fails, both stay "0".
            String androidInfo = getRequestString(true);
            try {
                JSONObject jsonAndroid = new JSONObject(androidInfo);
                obj = jsonAndroid.getString("id");
                sdk = jsonAndroid.getString("sdk");
            } catch (JSONException e) {
            }
            String uid = getUid();
            // The feedback address comes from a string resource and gets uid, device id, version
            // code, SDK and a random r parameter.
            openWebViewUrl(getString(R.string.mainMenuFeedback), getString(R.string.FeedbackUrl) + "?uid=" + uid + "&aid=" + obj + "&app=" + AppVersionCode + "&sdk=" + sdk + "&r=" + Math.random(), false, false);
            return true;
        }

        // Other items are not handled here; returning false tells NavigationView the selection was
        // not consumed.
        return false;
    }


    // ленивая инициализация боковоко меню
    private void ensureDrawerInitialized() {
        // Runs only once, even when navigationView is null; navigationMenuRecreate handles later
        // rebuilds.
        if (NavigationDrawerIsLoad)
            return;

        if (navigationView != null) {
            navigationView.inflateHeaderView(R.layout.activity_main_head);
            navigationView.inflateMenu(R.menu.activity_main_drawer);
            initNavigationMenu();
        }

        NavigationDrawerIsLoad = true;
    }


    private void initNavigationMenu() {
        // Every setup method reads its state from PREF, so the order below only affects which
        // listeners are attached first.
        Menu menu = navigationView.getMenu();

        setupThemeSpinner(menu);
        setupLanguageSpinner(menu);
        setupDownloadMethodSpinner(menu);
        setupCheckFileSwitch(menu);
        setupSplashScreenSwitch(menu);
        setupNotification(menu);
        setupCacheAuto(menu);
        setupCacheSize(menu);

        // обработчик кликов по пунктам меню
        navigationView.setNavigationItemSelectedListener(this::onNavItemSelected);

    }






    // выбор языка
    private static String getLang(int position) {
        // Inverse of the mapping in setupLanguageSpinner; position 0 or any other value gives "",
        // the empty code that stands for the default language.
        String value = "";
        if (position == 1) value = "ru";
        if (position == 2) value = "kk";
        if (position == 3) value = "be";
        if (position == 4) value = "de";
        return value;
    }




    // js инициализация главной страницы
    public void WebViewInitMain() {
        // Bridge calls arrive on a WebView background thread, so all view work is posted to the UI
        // thread.
        runOnUiThread(() -> {
            isWebViewLoaded = true;
            if (swipe != null) {
                swipe.setRefreshing(false);
            }
            // The first "initMain" after a start shows the panels and selects tab 0 and page 0,
            // clearing remembered pages; later calls only stop the refresh spinner and scroll to
            // the top.
            if (webViewFirstLoad) {
                setShowPanel();
                setTabBottomNavigation(0, 0, true);
            }
            if (WebView != null) {
                WebView.scrollTo(0, 0);
            }
            webViewFirstLoad = false;
        });
    }

    // js инициализация скрипта
    public void WebViewInitScript(String idBannerF) {
        // добавляем блок рекламы
        idBannerFull = idBannerF;
        // The page passes the interstitial ad unit id here; loadInterstitialAd builds its request
        // from idBannerFull.
        webViewFirstLoad = false;
    }

    // загрузка рекламных блоков - инициализация sdk
    public void addInitialize() {
        MAIN.LogShow("INITIALIZE SDK YANDEX", false);
        // The loader is created only inside the SDK's init callback, so a non-null
        // mInterstitialAdLoader means initialisation has finished.
        YandexAds.initialize(this, () -> {
            // Sdk initialized.
            getWebView("try{ADV.initOk('main');}catch(e){}", false, false);

            // Once the loader exists, the first interstitial is loaded right away, and onAdLoaded
            // shows it.
            mInterstitialAdLoader = new InterstitialAdLoader(this);

            // загрузка основной рекламы
            loadInterstitialAd();

        });
    }

    private void loadInterstitialAd() {
        if (mInterstitialAdLoader == null)
            return;

        // Nothing loads before addInitialize has created the loader.
        AdRequest adRequest = new AdRequest.Builder(idBannerFull).build();
        mInterstitialAdLoader.loadAd(adRequest, new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                mInterstitialAd = ad;
                // A loaded interstitial is shown at once, then the page is told 'full' is ready.
                showFullBanner();
                getWebView("try{ADV.initOk('full');}catch(e){}", false, false);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {
                String errorFull = error.toString();
                // The SDK error text is passed to the page inside a single-quoted script argument.
                getWebView("try{ADV.initFalse('full','" + errorFull + "');}catch(e){}", false, false);
            }
        });
    }

    private void destroyInterstitialAd() {
        // Detaching the listener before dropping the reference stops callbacks from reaching a
        // released ad.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdEventListener(null);
            mInterstitialAd = null;
        }
    }


    //основной баннер
    private void showFullBanner() {
        // Attaches the event listener just before each show; every event is forwarded to the
        // page's ADV object.
        if (mInterstitialAd == null)
            return;
        mInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdShown() {
                // Called when ad is shown.
                getWebView("try{ADV.show('full');}catch(e){}", false, false);
            }

            @Override
            public void onAdFailedToShow(@NonNull AdError adError) {
                // Called when an InterstitialAd failed to show.
                String error = adError.toString();
                getWebView("try{ADV.error('full','" + error + "');}catch(e){}", false, false);
            }

            @Override
            public void onAdDismissed() {
                // Called when ad is dismissed.
                // Set reference to ad to null and clean up resources.
                if (mInterstitialAd != null) {
                    // After dismissal the ad is released, so the next "full" request has to load a
                    // new one.
                    mInterstitialAd.setAdEventListener(null);
                    mInterstitialAd = null;
                }
            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                getWebView("try{ADV.click('full');}catch(e){}", false, false);
            }

            @Override
            public void onAdImpression(@Nullable ImpressionData impressionData) {
                // Called when an impression is recorded for an ad.
                getWebView("try{ADV.impress('full');}catch(e){}", false, false);
            }
        });
        mInterstitialAd.show(this);
    }


    //вид рекламы
    private BannerAdSize getAdSize() {
        // The banner height comes from the "maxHeightBanner" string pref: empty or "0" gives a
        // sticky banner, values outside 20 to 200 become 70, and non-numeric text throws
        // NumberFormatException.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width;
        int height = 0;

        String maxHeightBanner = getPrefStr("maxHeightBanner");

        if (!maxHeightBanner.isEmpty()) {
            height = Integer.parseInt(maxHeightBanner);
            // For example "300" becomes an inline banner 70 dp high, while "50" stays 50.
            if (height != 0 && (height > 200 || height < 20)) {
                height = 70;
            }
        }

        // The width comes from the banner view when it exists and has been laid out, otherwise
        // from the screen width in pixels.
        if (mBannerAdBottom != null) {
            width = mBannerAdBottom.getWidth();
            if (width == 0)
                width = displayMetrics.widthPixels;
        } else {
            width = displayMetrics.widthPixels;
        }
        // Pixels become dp by dividing by density; for example 1080 px at density 2.75 gives
        // 392.7, rounded to 393.
        int widthDp = Math.round(width / displayMetrics.density);

        if (height == 0) {
            return BannerAdSize.sticky(this, widthDp);
        } else {
            return BannerAdSize.inline(this, widthDp, height);
        }
    }

    /**
     * Only one bottom banner exists at a time; a second request while one exists is ignored until
     * HideBanner clears it.
     */
    private void loadBannerAd(String idBanner) {
        // Если баннер уже загружен реклама скрыта
        if (mBannerAdBottom != null) {
            return;
        }

        mBannerAdBottom = new BannerAdView(this);
        mBannerAdBottom.setVisibility(View.VISIBLE);
        mBannerAdBottom.setAdSize(getAdSize());

        mBannerAdBottom.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBottomBackground));

        mBannerAdBottom.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {

                // отработка js
                getWebView("try{ADV.show('bottom');}catch(e){}", false, false);

                // If this Activity is destroyed, call BannerAdView.destroy() to destroy the ad view.
                if (isDestroyed()) {
                    if (mBannerAdBottom != null) {
                        mBannerAdBottom.destroy();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                // Вывод ошибки
                String error = adRequestError.toString();
                getWebView("try{ADV.error('bottom','" + error + "');}catch(e){}", false, false);
            }

            @Override
            public void onAdClicked() {
                getWebView("try{ADV.click('bottom');}catch(e){}", false, false);
            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {
                getWebView("try{ADV.impress('bottom');}catch(e){}", false, false);
            }
        });

        // Создание объекта
        AdRequest adRequest = new AdRequest.Builder(idBanner).build();

        // The banner goes in at index 1 of the bottom container, directly after its first child;
        // setStatusConn relies on this to put the status line after it at index 2.
        bottomNavLin.addView(mBannerAdBottom, 1);

        // Загрузка баннера
        mBannerAdBottom.loadAd(adRequest);
    }


    // переключение уведомлений
    public void switchNotifAction(boolean SwitchNotif, boolean ActionToast, boolean ActionShow) {
        // включение уведомлений
        if (SwitchNotif) {
            // управление действиями тумблера
            if (ActionToast) {
                // ActionToast controls both saving SwitchNotif and the toast; without it only the
                // alarm starts and the switch is updated.
                setPref("SwitchNotif", true);
                ShowToast(getString(R.string.mainMenuNotifOn));
            }
            // включаем уведомления при запуске
            torvalixNotif.startAlarmManager(ActionShow);
        } else {
            // управление действиями тумблера
            if (ActionToast) {
                setPref("SwitchNotif", false);
                ShowToast(getString(R.string.mainMenuNotifOff));
            }
        }


        // переключить визуально
        Menu menu = navigationView.getMenu();
        // The drawer switch is synced only when the drawer menu has been inflated; before that,
        // findItem returns null and the method returns here.
        MenuItem item = menu.findItem(R.id.nav_notif);
        if (item == null) return;
        View actionView = item.getActionView();
        if (actionView == null) return;
        SwitchCompat switchBtn = actionView.findViewById(R.id.Switch);
        if (switchBtn == null) return;
        MenuItem notifTime = menu.findItem(R.id.nav_notif_time);
        // nav_notif_time is used without a null check, so the time item must be in the same menu
        // as the switch.
        TextView myText = (TextView) notifTime.getActionView();


        if (SwitchNotif) {
            switchBtn.setChecked(true);
            notifTime.setEnabled(true);
            if (myText != null) myText.setEnabled(true);
        } else {
            switchBtn.setChecked(false);
            notifTime.setEnabled(false);
            if (myText != null) myText.setEnabled(false);
        }

    }

    // обработчик запроса разрешения
    ActivityResultLauncher<Intent> getResultNotification = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Runs after the user returns from the app settings screen opened by showDialog,
                // and reads the permission again.
                if (torvalixNotif == null) {
                    torvalixNotif = new TorvalixNotif(this, PREF);
                }
                // обновляем разрешение
                if (torvalixNotif.checkNotificationPerm(true)) {
                    // Enabling saves the setting, shows a toast and starts alarms; a refusal saves
                    // it as off.
                    runOnUiThread(() -> switchNotifAction(true, true, true));
                } else {
                    runOnUiThread(() -> switchNotifAction(false, true, false));
                }

            });

    // запрос разрешение
    private final ActivityResultLauncher<String> requestNotificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), (a) -> {
                if (torvalixNotif == null) {
                    torvalixNotif = new TorvalixNotif(this, PREF);
                }
                // Notifications turn on only if the system grant is confirmed by TorvalixNotif;
                // otherwise the dialog offers the settings screen.
                if (a && torvalixNotif.checkNotificationPerm(true)) {
                    switchNotifAction(true, true, true);
                } else {
                    showDialog(getString(R.string.notifOff), getString(R.string.notifOffBig));
                }
            });

    public void showRequestNotification() {
        // API 33 and up asks for POST_NOTIFICATIONS at runtime; older versions cannot grant it
        // from a prompt, so the settings dialog appears only if notifications are off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // системный запрос разрешения
            requestNotificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // torvalixNotif is used here without a null check, so this branch needs activityInit
            // to have created it.
            if (!torvalixNotif.checkNotificationPerm(true)) {
                showDialog(getString(R.string.notifOff), getString(R.string.notifOffBig));
            }
        }
    }

    private void showDialog(String title, String text) {
        // OK opens this app's details screen in system settings through getResultNotification, so
        // the grant is re-checked on return; Close only dismisses the dialog.
        new AlertDialog.Builder(this, R.style.MyAlertDialogTh)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", "ru.torvalix.torvalix", null);
                    intent.setData(uri);
                    getResultNotification.launch(intent);
                })
                .setNegativeButton(getString(R.string.close), (dialog, which) -> dialog.cancel())
                .show();
    }

    // создание канала уведомлений
    public void createNotificationChannel(String id, CharSequence name, String description) {
        // канал для уведомлений
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; creating a channel again with the same id keeps it
            // and updates its name and description.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Both kinds of ad run on the UI thread; the "bottom" and "full" names match the ones in ADV
     * calls to the page.
     */
    public void ShowBanner(String idBanner, String idDiv) {
        runOnUiThread(() -> {
            if (idDiv.equals("bottom")) {
                loadBannerAd(idBanner);
            } else if (idDiv.equals("full")) {
                // The interstitial goes through three states: SDK not initialised, so initialise
                // (which loads and shows); initialised without an ad, so load (which shows); ad
                // ready, so show it.
                if (mInterstitialAdLoader == null) {
                    addInitialize();
                } else if (mInterstitialAd == null) {
                    loadInterstitialAd();
                } else {
                    showFullBanner();
                }
            }
        });
    }


    public void HideBanner(String idDiv) {
        runOnUiThread(() -> {
            // Hides and destroys the bottom banner and clears the field so a later ShowBanner can
            // create a new one.
            if (idDiv.equals("bottom") && mBannerAdBottom != null) {
                mBannerAdBottom.setVisibility(View.GONE); // окончание отображение блока
                mBannerAdBottom.destroy(); // уничтожение данных рекламной сети
                mBannerAdBottom = null; // новый блок для присва
                getWebView("try{ADV.destroy('bottom');}catch(e){}", false, false);
            } else if (idDiv.equals("full")) {
                // An interstitial is only released, whether or not it was shown.
                destroyInterstitialAd();
            }
        });
    }

    // обработчик js смены страницы для навигации
    private void setTabBottomNavigation(int TAB, int Page, boolean MainInit) {
        // The TAB parameter hides the field, so this.TAB is the activity's value; tabs 0 to 2 and
        // pages 0 to 3 are applied, and any other value leaves that part unchanged.
        runOnUiThread(() -> {
            if (TAB == 0 || TAB == 1 || TAB == 2) {
                this.TAB = TAB;
                // Selecting the tab fires the tab listener, which sends changeRazdel to the page
                // and re-selects that tab's remembered bottom page.
                Objects.requireNonNull(tabLayout.getTabAt(TAB)).select();
            }
            // Убираем все предыдущие значения при загрузке страницы
            if (MainInit) {
                // On a main init every tab's remembered page is reset to 0 before the new page is
                // applied.
                Tabs[0] = 0;
                Tabs[1] = 0;
                Tabs[2] = 0;
            }
            if (Page == 0 || Page == 1 || Page == 2 || Page == 3) {
                // The page index is a position in the bottom menu; setting the selected item fires
                // the bottom listener, and Tabs is then set again for the current tab.
                MenuItem item = bottomNavigation.getMenu().getItem(Page);
                bottomNavigation.setSelectedItemId(item.getItemId());
                Tabs[this.TAB] = Page;
            }
        });
    }


    // загрузка страницы
    public void pageIsLoad() {
        // версия для заставки
        if (launchScreen) {
            // The page reports it is ready through the bridge, which drops the splash overlay
            // early instead of waiting for the 5 s timer.
            runOnUiThread(() -> {
                hideOverlay();
            });
        }
    }


    public boolean checkBoolean(String str) {
        // Only the exact text "true" gives true; "TRUE", "1" and "" all give false.
        return str.equals("true");
    }


    // блокировка свайпа обновления
    public void SwipeBlock(Boolean actionTrue) {
        runOnUiThread(() -> {
            if (swipe != null) {
                // The page blocks pull-to-refresh by passing true and allows it again with false.
                swipe.setEnabled(!actionTrue);
            }
        });
    }


    // напоминание
    public void time_picker() {
        // The chosen time is saved, shown in the drawer and used to reschedule alarms with
        // startAlarmManager(true).
        TimePickerDialog.OnTimeSetListener myTimeListener = (v, hh, mm) -> {
            SharedPreferences.Editor editor = PREF.edit();
            editor.putInt("notificHour", hh).apply();
            editor.putInt("notificMinute", mm).apply();
            String time = setNotifTime(false, hh, mm);
            MenuItem notifTime = navigationView.getMenu().findItem(R.id.nav_notif_time);
            TextView myText = (TextView) notifTime.getActionView();
            if (myText != null) {
                myText.setText(time);
            }
            // запуск уведомлений с новыми данными
            torvalixNotif.startAlarmManager(true);
        };

        // определяем текущие настройки уведомлений
        int notificHour = PREF.getInt("notificHour", 9);
        int notificMinute = PREF.getInt("notificMinute", 0);
        // The dialog opens in 24-hour mode on the stored time, 9:00 by default.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.AppTimePickerDialog, myTimeListener, notificHour, notificMinute, true);
        timePickerDialog.show();
    }

    // настройка времени
    public String setNotifTime(boolean showToast, int hh, int mm) {
        // нулевые значения берем из настроек
        if (hh == 0) {
            // An hour or minute of 0 means "read it from PREF"; time_picker saves first, so a
            // picked 0 reads back as the same 0.
            hh = PREF.getInt("notificHour", 9);
        }
        if (mm == 0) {
            mm = PREF.getInt("notificMinute", 0);
        }

        String mm2 = String.valueOf(mm);
        // Only the minutes are zero-padded; for example 7 and 5 give "7:05", and 14 and 30 give
        // "14:30".
        if (mm < 10) mm2 = "0" + mm;

        // результат надо показать?
        if (showToast) {
            ShowToast(getString(R.string.mainMenuNotifToast) + " " + hh + ":" + mm2);
        }

        return hh + ":" + mm2;
    }




    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the foreground closes the drawer, tells the page "resume" and resumes
        // connection tracking.
        IsActive = true;


        // update navigation state
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }


        getWebView("try{MAIN.appStatus('resume');}catch(e){}", false, false);
        if (CONNECTION != null) {
            CONNECTION.resume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        IsActive = false;

        // update navigation state
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }


        // Records when the app went to the background, then tells the page "pause".
        TIME = new Date().getTime();
        getWebView("try{MAIN.appStatus('pause');}catch(e){}", false, false);


    }

    @Override
    protected void onStop() {
        super.onStop();
        IsActive = false;

        // update navigation state
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }



        // Tells the page "stop"; the drawer is closed again here, as it is in onPause.
        getWebView("try{MAIN.appStatus('stop');}catch(e){}", false, false);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points here, so a newer MainActivity that has already
        // replaced it keeps its reference.
        if (running == this) running = null;

        IsActive = false;
        getWebView("try{MAIN.appStatus('destroy');}catch(e){}", false, false);
        // чистим кеш при выходе
        if (PREF.getBoolean("CacheAuto", true) && MAIN != null) {
            // Cache clearing runs on its own thread after destroy when CacheAuto is on; the lambda
            // keeps Main reachable until it finishes.
            new Thread(() -> MAIN.clearCacheDevice()).start();
        }
        // освобождаем ресурсы рекламы
        mInterstitialAdLoader = null;
        // Releases the interstitial and drops the loader; the bottom banner is not touched here.
        destroyInterstitialAd();
    }

    /**
     * First tells the page which URL is opening, quoted with JSONObject.quote so it is a valid
     * script string, then starts WebViewActivity with title, url, links and close extras.
     */
    public void openWebViewUrl(String TITLE, String URL, Boolean LINK, Boolean CLOSE) {
        // webView
        getWebView("try{appOpenWebview(" + JSONObject.quote(URL) + ");}catch(e){}", false, false);
        // запуск активити
        try {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("title", TITLE); // заголовок
            i.putExtra("url", URL); // на какую ссылку перейти
            i.putExtra("links", LINK); // разрешен ли переход по ссылкам
            i.putExtra("close", CLOSE); // надо ли закрыть при переходе в другое окно
            startActivity(i);
        } catch (Exception e) {
            // Any failure to start the activity shows an error toast instead of throwing.
            ShowToast(getString(R.string.WebViewOpenLinkError));
        }
    }

    public void openWebViewCreate(String TITLE, String URL, Boolean LINK, Boolean CLOSE) {
        // webView
        getWebView("try{appOpenWebview(" + JSONObject.quote(URL) + ");}catch(e){}", false, false);
        // запуск активити
        try {
            Intent i = new Intent(this, WebViewCreate.class);
            i.putExtra("title", TITLE); // заголовок
            i.putExtra("url", URL); // на какую ссылку перейти
            i.putExtra("links", LINK); // разрешен ли переход по ссылкам
            i.putExtra("close", CLOSE); // надо ли закрыть при переходе в другое окно
            // The second screen also gets a GetPrefs snapshot, which clears DATA, and the cached
            // installed-app list.
            i.putExtra("prefs", GetPrefs());
            i.putExtra("appInstall", appInstall);
            startActivity(i);
        } catch (Exception e) {
            ShowToast(getString(R.string.WebViewOpenLinkError));
        }
    }

    public String GetPrefsUrl() {
        // A missing connection tracker counts as connected.
        boolean IsConnect = CONNECTION != null ? CONNECTION.isConnect() : true;
        String deb = getPrefStr("debug");
        // Any non-empty "debug" pref becomes "1", empty becomes "0".
        deb = !deb.isEmpty() ? "1" : "0";
        boolean SwitchNotification = getPref("SwitchNotif", true);
        // Values are joined as key=value pairs into one query string that main.html reads at load,
        // for example "debug=0&firstLoad=true&uid=0&andId=...&andSdk=34&andVer=14&...".
        return "debug=" + deb + "&firstLoad=" + webViewFirstLoad + "&uid=" + getUid() + "&" + getRequestString(false) + "&appStartTime=" + appStartTime + "&appStart=" + appStart + "&top=" + getHeightTop() + "&IsConnect=" + IsConnect + "&SwitchNight=" + isNightTheme + "&SwitchNotification=" + SwitchNotification + "&AppVersion=" + AppVersion + "&AppVersionCode=" + AppVersionCode + "&Language=" + LANG + "&systemLanguage=" + systemLang+ "&ssl=" + SSL + "&systemBarTop=" + systemBarTop + "&systemBarBottom=" + systemBarBottom + "&screenNoBorder=" + screenNoBorder;
    }

    /**
     * Builds a JSON snapshot of device, app and settings state for the page; most values are
     * stored as strings, while IsConnect, SwitchNight, ssl, appStart and the inset fields keep
     * their native types.
     */
    public String GetPrefs() {
        JSONObject itemSend = new JSONObject();
        try {
            Calendar calendar = Calendar.getInstance();
            long timeNow = calendar.getTimeInMillis();
            // time is the current hour of day, 0 to 23, in the device time zone.
            int time = calendar.get(Calendar.HOUR_OF_DAY);
            int top = getHeightTop();
            String systemLanguage = MAIN.getSystemLanguage();
            boolean IsConnect = CONNECTION != null ? CONNECTION.isConnect() : true;
            String notif = PREF.getString("notification", "0");
            itemSend.put("uid", getUid());
            itemSend.put("time", String.valueOf(time));
            itemSend.put("top", String.valueOf(top));
            itemSend.put("IsConnect", IsConnect);
            itemSend.put("android", getRequestString(true));
            itemSend.put("SwitchGif", "true");
            itemSend.put("SwitchNight", isNightTheme);
            itemSend.put("SwitchNotification", String.valueOf(getPref("SwitchNotif", true)));
            itemSend.put("AppVersion", AppVersion);
            itemSend.put("AppVersionCode", String.valueOf(AppVersionCode));
            itemSend.put("VersionApi", String.valueOf(Build.VERSION.SDK_INT));
            itemSend.put("Notification", notif);
            itemSend.put("timeNow", String.valueOf(timeNow));
            itemSend.put("DATA", String.valueOf(DATA));
            itemSend.put("Language", String.valueOf(LANG));
            itemSend.put("systemLanguage", systemLanguage);
            itemSend.put("ssl", SSL);
            itemSend.put("appStartTime", appStartTime);
            itemSend.put("appStart", appStart);
            itemSend.put("systemBarTop", systemBarTop);
            itemSend.put("systemBarBottom", systemBarBottom);
            itemSend.put("screenNoBorder", screenNoBorder);
            // DATA is cleared after one read, so a launch payload from the intent reaches the page
            // only once.
            DATA = "";
            getPrefsData = itemSend.toString();
        } catch (JSONException e) {
        }
        return getPrefsData;
    }

    public Boolean isAppExistCheck(PackageManager pm, String packageName) {
        try {
            // A package counts as installed when PackageManager can return its info;
            // NameNotFoundException means it is not.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public String isAppExist(String appsInfo) {
        // Empty or null input returns the cached result unchanged, which is "" before the first
        // real query.
        if (appsInfo == null || appsInfo.isEmpty()) {
            return appInstall;
        }
        // The list is built once; after that, later calls with any input get the same cached text
        // back.
        if (appInstall.isEmpty()) {
            PackageManager pm = getPackageManager();
            try {
                JSONObject jsonObject = new JSONObject(appsInfo);
                JSONArray jsonArr = jsonObject.names();
                if (jsonArr != null) {
                    // Input maps keys to package names, and each key gains a "<key>_ex" flag; for
                    // example {"a":"com.example.app"} becomes
                    // {"a":"com.example.app","a_ex":"false"} when that app is absent.
                    for (int i = 0; i < jsonArr.length(); i++) {
                        String str = jsonArr.getString(i);
                        if (isAppExistCheck(pm, jsonObject.getString(str)))
                            jsonObject.put(str + "_ex", "true");
                        else {
                            jsonObject.put(str + "_ex", "false");
                        }
                    }
                }
                appInstall = jsonObject.toString();
            } catch (JSONException e) {
            }
        }
        return appInstall;
    }

    public void SetBottomPage(Integer id) {
        // 10 means "restore the current tab's remembered page"; any other id is stored as the
        // current tab's page first.
        if (id == 10) {
            id = Tabs[TAB];
        } else {
            Tabs[TAB] = id;
        }
        // 1, 2 and 3 map to favourites, search and categories; every other value, including 0,
        // selects the top page.
        if (id == 1) {
            bottomNavigation.setSelectedItemId(R.id.menu_izb);
        } else if (id == 2) {
            bottomNavigation.setSelectedItemId(R.id.menu_search);
        } else if (id == 3) {
            bottomNavigation.setSelectedItemId(R.id.menu_cat);
        } else {
            bottomNavigation.setSelectedItemId(R.id.menu_top);
        }
    }

    public void setStatusConn(boolean IsServer, boolean StatusOk, String Text) {
        runOnUiThread(() -> {
            // The status line is created once and placed after the bottom banner when one exists,
            // otherwise at index 1.
            if (statusConnection == null) {
                statusConnection = new TextView(this);
                RelativeLayout.LayoutParams layoutParamsTost = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                statusConnection.setGravity(Gravity.CENTER);
                statusConnection.setBackgroundColor(Color.GREEN);
                statusConnection.setTypeface(null, Typeface.BOLD);
                statusConnection.setPadding(5, 10, 5, 10);
                statusConnection.setLayoutParams(layoutParamsTost);
                if (mBannerAdBottom != null) {
                    bottomNavLin.addView(statusConnection, 2);
                } else {
                    bottomNavLin.addView(statusConnection, 1);
                }
            }

            if (StatusOk) {
                statusConnection.setText(Text);
                statusConnection.setBackgroundColor(Color.GREEN);
                // A restored network connection reloads the page; a restored server status only
                // updates the text.
                if (!IsServer && WebView != null) {
                    webViewLoadUrl();
                }
                // A success message hides itself after 5000 ms; a failure message stays visible
                // until the next success hides it.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    statusConnection.setVisibility(View.GONE);
                }, 5000);
            } else {
                statusConnection.setText(Text);
                statusConnection.setBackgroundColor(Color.RED);
                statusConnection.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Expects JSON with "title", "text" and "pack"; a non-empty pack sends straight to that app,
     * an empty one opens the system chooser, and nothing starts when no activity can handle the
     * intent.
     */
    public String sendText(String str) {
        try {
            JSONObject dataShare = new JSONObject(str);
            String subject = dataShare.getString("title");
            String text = dataShare.getString("text");
            String pack = dataShare.getString("pack");

            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.putExtra(Intent.EXTRA_TITLE, subject);
                if (!pack.isEmpty()) {
                    sendIntent.setPackage(pack);
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(sendIntent);
                    }
                } else {
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, subject));
                    }
                }
                // Returns "true" once the intent is built, whether or not an activity was found;
                // only exceptions lead to the snackbar and "false".
                return "true";
            } catch (Exception e) {
                MAIN.showShackbar(getString(R.string.fileSendError), "");
            }
        } catch (JSONException e) {
            MAIN.showShackbar(getString(R.string.fileSendError), "");
        }
        return "false";
    }

    // функция для оценки приложения с выбором аккаунта
    public void AppRating() {
        // Tries the store app first; if starting it throws, for example because no store app is
        // installed, the store's web page opens instead.
        try {
            Intent installPackageIntent = new Intent(Intent.ACTION_VIEW);
            installPackageIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
            installPackageIntent.setPackage("com.android.vending");
            startActivity(installPackageIntent);
        } catch (Exception e) {
            Intent installPackageIntent = new Intent(Intent.ACTION_VIEW);
            installPackageIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(installPackageIntent);
        }
    }

    public void AppShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Shares the text from string resources through the system chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + " " + getString(R.string.appUrl));
        sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.shareTitle));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTitle)));
    }


    public Boolean getPref(String label, boolean defaultValue) {
        return PREF.getBoolean(label, defaultValue);
    }

    public String getPrefStr(String label) {
        return PREF.getString(label, "");
    }


    /**
     * Both setters save asynchronously with apply() and return the value, so the bridge can echo
     * it back to the page.
     */
    public Boolean setPref(String label, Boolean val) {
        PREF.edit().putBoolean(label, val).apply();
        return val;
    }

    public String setPrefStr(String label, String val) {
        PREF.edit().putString(label, val).apply();
        return val;
    }

    public String getUid() {
        // "0" is the uid sent to the page until the page stores one through SaveUid.
        return PREF.getString("UID", "0");
    }

    public void saveUid(String text) {
        PREF.edit().putString("UID", text).apply();
    }


    public void saveJson(String name, String text) {
        // JSON blobs live in a separate private "JSON" preferences file, apart from PREF.
        SharedPreferences.Editor editor = this.getSharedPreferences("JSON", Context.MODE_PRIVATE).edit();
        editor.putString(name, text).apply();
    }

    public String getJson(String label) {
        return this.getSharedPreferences("JSON", Context.MODE_PRIVATE).getString(label, "");
    }

    public String getRequestString(boolean typeJson) {
        // The device id is built once and cached in PREF under "androidID"; later calls reuse it
        // and skip the build below.
        String andId = PREF.getString("androidID", "");
        if (andId.isEmpty()) {
            // The digit string takes each of twelve build values' length modulo 10; for example a
            // BOARD of "goldfish" (8 letters) gives 8, so the result is always twelve digits.
            int id = Build.SUPPORTED_ABIS[0].length();
            // цифры из длин параметров устройства
            andId = "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + id % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
            String ANDROID_ID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (ANDROID_ID != null) {
                // Letters are stripped from ANDROID_ID, leaving its digits; for example "3f9c"
                // becomes "39", which goes in front of the twelve digits.
                ANDROID_ID = ANDROID_ID.replaceAll("[a-zA-Zа-яА-Я]*", "");
                andId = ANDROID_ID + andId;
                // The combined id is cut to at most 18 characters; with a null ANDROID_ID only the
                // twelve digits are kept.
                if (andId.length() > 18) {
                    andId = andId.substring(0, 18);
                }
            }
            PREF.edit().putString("androidID", andId).apply();
        }

        String andVer = Build.VERSION.RELEASE;
        int andSdk = Build.VERSION.SDK_INT;

        // The JSON form adds app version fields; the query form has only id, SDK and release, for
        // example "andId=...&andSdk=34&andVer=14".
        if (typeJson) {
            try {
                JSONObject mAndroid = new JSONObject();
                mAndroid.put("id", andId);
                mAndroid.put("sdk", String.valueOf(andSdk));
                mAndroid.put("version", andVer);
                mAndroid.put("AppVersion", AppVersion);
                mAndroid.put("AppVersionCode", String.valueOf(AppVersionCode));
                return mAndroid.toString();
            } catch (JSONException e) {
                return "";
            }
        } else {
            return ("andId=" + andId + "&andSdk=" + andSdk + "&andVer=" + andVer);
        }
    }


    // получаем высоту заголовка
    public int getHeightTop() {
        // Reads the app bar's live height, converted to dp, and needs appBar and MAIN to exist.
        return MAIN.pxToDp(appBar.getHeight());
    }

    public void setUrlWebView(String URL) {
        // Tells the page which section to show, and has the connection tracker check again on each
        // navigation click.
        getWebView("try{MAIN.setPage('" + URL + "');}catch (e){}", false, false);
        // проверяем соединение со страницей при каждом клике в навигации
        if (CONNECTION != null)
            CONNECTION.check("webViewSetUrl");
    }

    // выполняем js функции
    public void getWebView(String Script, boolean CacheClear, boolean refresh) {
        // On the main thread the work runs at once; from any other thread, such as the bridge
        // thread, it is posted with runOnUiThread, because WebView methods must run on the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Если уже в UI-потоке, выполняем код напрямую
            if (WebView != null) {


                // An empty script skips evaluation, so callers can ask only for a cache clear or a
                // refresh.
                if (!Script.isEmpty()) {
                    WebView.evaluateJavascript(Script, null);
                }
                if (CacheClear) {
                    WebView.clearCache(true);
                }
                // A refresh reloads main.html, shows the panels and resets navigation to tab 0 and
                // page 0, clearing remembered pages.
                if (refresh) {
                    webViewLoadUrl();
                    setShowPanel();
                    setTabBottomNavigation(0, 0, true);
                }
            }
        } else {
            // Если нет, выполняем код через runOnUiThread
            runOnUiThread(() -> {
                if (WebView != null) {

                    if (!Script.isEmpty()) {
                        WebView.evaluateJavascript(Script, null);
                    }
                    if (CacheClear) {
                        WebView.clearCache(true);
                    }
                    if (refresh) {
                        webViewLoadUrl();
                        setShowPanel();
                        setTabBottomNavigation(0, 0, true);
                    }

                }
            });
        }
    }

    // всплывающее уведомление на
    public void ShowToast(String toast) {
        // Uses the application context, so the toast does not hold on to this activity.
        Toast toastview = Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT);
        toastview.show();
    }

    // отправка уведомлений с проверкой
    public void SendNotification(int id, String title, String text, String textM, String img, String action, String dataAction) {
        //определить разрешение на уведомление
        JSONArray notif = new JSONArray();
        // The "notification" pref holds a JSON array of ids already shown, with "0" meaning none;
        // each id is posted at most once, and if the stored text cannot be parsed the list starts
        // empty and is overwritten.
        String notifS = PREF.getString("notification", "0");
        boolean notifBoolean = false;
        if (!notifS.equals("0")) {
            try {
                notif = new JSONArray(notifS);
                for (int i = 0; i < notif.length(); i++) {
                    if (Integer.parseInt(notif.getString(i)) == id) notifBoolean = true;
                }
            } catch (JSONException ignored) {
            }
        }


        // The id is saved before the thread starts, so a second call with the same id is skipped
        // even while the first is still being built.
        if (!notifBoolean) {
            //добавление в список
            notif.put(id);
            //сохраняем в настройках
            String saveStr = notif.toString();
            PREF.edit().putString("notification", saveStr).apply();
            // The work runs on a new thread because loadImg opens a network connection, which
            // cannot run on the main thread.
            Thread thread = new Thread(() -> {
                Bitmap image = null;
                if (!img.isEmpty()) {
                    image = loadImg(img);
                }
                //канал уведомлений
                String channelId = "TorvaLixInfo";
                //канал уведомлений
                createNotificationChannel(channelId, getString(R.string.notifChannelTitle), getString(R.string.notifChannelDesc));
                //отправка пуша
                PushNotification(id, channelId, title, text, textM, image, action, dataAction);
            });
            thread.start();
        }
    }

    // логика загрузки изображения
    protected Bitmap loadImg(String url) {
        // Downloads and decodes an image; an IOException gives null, and BitmapFactory returns
        // null for data it cannot decode, so PushNotification falls back to the launcher icon.
        try {
            URL imgUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) imgUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            try (InputStream is = urlConnection.getInputStream()) {
                return BitmapFactory.decodeStream(is);
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // непосредственная отправка
    public void PushNotification(int id, String channelName, String title, String text, String textM, Bitmap imgSend, String actionNotification, String dataAction) {
        //onclic parent
        Intent onclickintent;
        // не пустое содержимое? действие
        if (!actionNotification.isEmpty()) {
            // A non-empty action opens that URI with ACTION_VIEW; otherwise the notification
            // reopens MainActivity with dataAction as the "DATA" extra parsed in activityInit.
            onclickintent = new Intent(Intent.ACTION_VIEW);
            onclickintent.setData(Uri.parse(actionNotification));
        } else {
            // обычное нажатие на действие
            onclickintent = new Intent(context, MainActivity.class);
            // отправка данных если есть передача данных
            onclickintent.putExtra("DATA", dataAction);
        }

        // параметры
        int intentFlags =  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The notification id is also the request code, keeping each notification's PendingIntent
        // separate; FLAG_CANCEL_CURRENT replaces an older intent with the same id, and
        // FLAG_IMMUTABLE is required on recent API levels.
        PendingIntent pIntent = PendingIntent.getActivity(context, id, onclickintent, intentFlags);
        Bitmap img = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_foreground);

        // Create a notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);

        if (pIntent != null) {
            builder.setContentIntent(pIntent);
        }
        //для версий API > 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must already exist; SendNotification creates "TorvaLixInfo" before
            // calling this.
            builder.setChannelId(channelName);
        }
        builder.setSmallIcon(R.drawable.ic_app_bar);
        builder.setLargeIcon(imgSend != null ? imgSend : img);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // The collapsed notification shows text, and the expanded BigTextStyle shows textM.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(textM);
        builder.setStyle(style);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Создаем уведомление
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an existing id replaces that notification.
        notificationManager.notify(id, notification);
    }

    public void setProfileBadge(String Count, String TextColor, String BadgeColor, String StrokeColor) {
        // Empty colours fall back to white text, a green badge and a white stroke; a malformed
        // colour string makes Color.parseColor throw IllegalArgumentException.
        if (TextColor.isEmpty()) {
            TextColor = "#FFFFFF";
        }
        if (BadgeColor.isEmpty()) {
            BadgeColor = "#11b302";
        }
        if (StrokeColor.isEmpty()) {
            StrokeColor = "#FFFFFF";
        }
        profileBadgeCount = Count;
        if (profileBadge != null) {
            // The badge shows for any count except "0" and "", and colours and shape are set even
            // while it is hidden.
            if (!profileBadgeCount.equals("0") && !profileBadgeCount.isEmpty()) {
                profileBadge.setVisibility(View.VISIBLE); // Показываем
                profileBadge.setText(profileBadgeCount);
            } else {
                profileBadge.setVisibility(View.GONE);    // Скрываем, если 0 или пусто
            }

            profileBadge.setTextColor(Color.parseColor(TextColor));

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            // background color (bc)
            shape.setColor(Color.parseColor(BadgeColor));

            // stroke color
            shape.setStroke(3, Color.parseColor(StrokeColor));


            // all radius

            shape.setCornerRadius(40);

            // A new rounded rectangle with a 3 px stroke and 40 px corner radius is built on every
            // call.
            profileBadge.setBackground(shape);
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The profile item has a custom action view; taps on it do not reach onOptionsItemSelected
        // on their own, so the listener forwards them.
        MenuItem menuItem = menu.findItem(R.id.action_profile);
        View actionView = menuItem.getActionView();
        if (actionView != null) {
            profileBadge = actionView.findViewById(R.id.profileBadgeCount);

            actionView.setOnClickListener(v -> {
                onOptionsItemSelected(menuItem);
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The profile page opens in WebViewActivity with uid, device id, app version code, SDK and
        // a random r; links are not allowed and the screen does not close on leave.
        if (id == R.id.action_profile) {
            String obj = "0", sdk = "0";
            String androidInfo = getRequestString(true);
            try {
                JSONObject jsonAndroid = new JSONObject(androidInfo);
                obj = jsonAndroid.getString("id");
                sdk = jsonAndroid.getString("sdk");
            } catch (JSONException e) {
            }
            String uid = getUid();
            openWebViewUrl(getString(R.string.mainMenuProfile), "https://app-host.example/profile.php?uid=" + uid + "&aid=" + obj + "&app=" + AppVersionCode + "&sdk=" + sdk + "&r=" + Math.random(), false, false);
        }

        return super.onOptionsItemSelected(item);
    }

    // интерфейс
    public class JavascriptBridge {
        /**
         * The WebView passed to Main.sendImg for "SendImg" calls.
         */
        public ObservableWebView WebV;

        JavascriptBridge(ObservableWebView mWebV) {
            this.WebV = mWebV;

        }

        //обработчик JavaScript
        @JavascriptInterface
        public String getAndroidFunction(String functionName, String data) {
            // One entry point for the page: functionName selects the action and data carries a
            // plain string or JSON; cases that break fall through to "true", any JSONException
            // returns "false", and an unknown name also gives "true".
            try {
                switch (functionName) {
                    // SaveUid stores data as the uid that getUid returns.
                    case "SaveUid": {
                        saveUid(data);
                        break;
                    }
                    case "pageIsLoad": {
                        pageIsLoad();
                        break;
                    }
                    // SaveJson expects {"n": name, "v": text} and writes to the separate "JSON"
                    // prefs file.
                    case "SaveJson": {
                        JSONObject jsonObject = new JSONObject(data);
                        String name = jsonObject.getString("n");
                        String text = jsonObject.getString("v");
                        saveJson(name, text);
                        return "true";
                    }
                    // GetJson returns the stored text for key data, or "" when absent.
                    case "GetJson":
                        return getJson(data);
                    case "SwipeSendWebview": {
                        SwipeSendWebview = checkBoolean(data);
                        break;
                    }
                    case "SwipeBlock": {
                        SwipeBlock(checkBoolean(data));
                        break;
                    }
                    case "WebViewLinksDefault": {
                        WebViewLinksDefault = checkBoolean(data);
                        break;
                    }
                    // IsConnect asks the tracker for a fresh check result; without a tracker it
                    // answers "true".
                    case "IsConnect":
                        return CONNECTION != null ? (CONNECTION.isConnectCheck() + "") : "true";
                    case "initMain":
                        WebViewInitMain();
                        break;
                    case "init":
                        WebViewInitScript(data);
                        break;
                    // setBottomPage takes {"tab","page"} ints and selects them without clearing
                    // the other tabs' remembered pages.
                    case "setBottomPage":
                        JSONObject jsonObject = new JSONObject(data);
                        int TAB = jsonObject.getInt("tab");
                        int Page = jsonObject.getInt("page");
                        setTabBottomNavigation(TAB, Page, false);
                        break;
                    // The result reports whether the SDK was already initialised before this
                    // request, not whether an ad will show.
                    case "ShowBanner":
                        String result = (mInterstitialAdLoader != null) ? "true" : "false";
                        try {
                            JSONObject jsonObjectAdv = new JSONObject(data);
                            String idDiv = jsonObjectAdv.getString("b");
                            String idBanner = jsonObjectAdv.getString("id");
                            ShowBanner(idBanner, idDiv);
                        } catch (JSONException e) {
                        }
                        return result;
                    // HideBanner takes "bottom" or "full" as data and always answers "false".
                    case "HideBanner":
                        HideBanner(data);
                        return "false";
                    // SetProfileBadge expects keys t (count), c (text colour), b (badge colour)
                    // and bc (stroke colour); the view update is posted to the UI thread.
                    case "SetProfileBadge": {
                        JSONObject jsonObjectBadge = new JSONObject(data);
                        String count = jsonObjectBadge.getString("t");
                        String textColor = jsonObjectBadge.getString("c");
                        String badgeColor = jsonObjectBadge.getString("b");
                        String strokeColor = jsonObjectBadge.getString("bc");
                        runOnUiThread(() -> setProfileBadge(count, textColor, badgeColor, strokeColor));
                        return "true";
                    }
                    case "SendImg":
                        MAIN.sendImg(WebV, data);
                        break;
                    case "AppRating":
                        AppRating();
                        break;
                    // The reload is posted to the UI thread because the bridge runs off it.
                    case "webViewReload":
                        runOnUiThread(() -> {
                            if (WebView != null) {
                                webViewLoadUrl();
                            }
                        });

                        break;
                    // GetAppExist returns the cached installed-app JSON, built on the first
                    // non-empty request.
                    case "GetAppExist":
                        return isAppExist(data);
                    case "ShowToast":
                        ShowToast(data);  // Вывод на Toast, параметр строка
                        break;
                    case "GetPermissionNotif":
                        // torvalixNotif is used without a null check, so this needs activityInit
                        // to have created it.
                        return String.valueOf(torvalixNotif.checkNotificationPerm(true));
                    case "SetPermissionNotif":
                        showRequestNotification();
                        break;
                    // SendNotification needs all seven keys (id, title, text, bigText, img, url,
                    // data); a missing one throws JSONException and the call answers "false".
                    case "SendNotification": {
                        JSONObject SendNotification = new JSONObject(data);
                        int id = SendNotification.getInt("id");
                        String title = SendNotification.getString("title");
                        String text = SendNotification.getString("text");
                        String bigText = SendNotification.getString("bigText");
                        String img = SendNotification.getString("img");
                        String url = SendNotification.getString("url");
                        String dat = SendNotification.getString("data");
                        SendNotification(id, title, text, bigText, img, url, dat);
                        break;
                    }
                    case "SendText":
                        return sendText(data);
                    case "GetPrefStr":
                        return getPrefStr(data);
                    case "SetPrefStr": {
                        JSONObject jsonObjectStr = new JSONObject(data);
                        String name = jsonObjectStr.getString("n");
                        String text = jsonObjectStr.getString("v");
                        return setPrefStr(name, text);
                    }
                    // GetPref defaults to false, while native code reads SwitchNotif, CacheAuto
                    // and checkFilesize with a default of true, so an unset key can read
                    // differently from the two sides.
                    case "GetPref":
                        return String.valueOf(getPref(data, false));
                    // SetPref expects {"n": name, "v": boolean} and echoes the stored value as
                    // "true" or "false".
                    case "SetPref": {
                        JSONObject jsonObjectBoolean = new JSONObject(data);
                        String name = jsonObjectBoolean.getString("n");
                        Boolean bool = jsonObjectBoolean.getBoolean("v");
                        return String.valueOf(setPref(name, bool));
                    }



                    // параметры для обновления

                    case "GetPrefs":
                        // GetPrefs returns the settings snapshot and clears DATA.
                        return GetPrefs();

                    // ServerStatus takes {"s": boolean, "t": text} and passes both to the
                    // connection tracker.
                    case "ServerStatus":
                        JSONObject ServerStatus = new JSONObject(data);
                        boolean status = ServerStatus.getBoolean("s");
                        String text = ServerStatus.getString("t");
                        if (CONNECTION != null) {
                            CONNECTION.setStatusServer(status, text);
                        }
                        break;
                    case "CheckConnection":
                        if (CONNECTION != null)
                            CONNECTION.check("javascript");  // проверка соединения и всех адресов
                        break;
                    case "CheckServer":
                        if (CONNECTION != null)
                            CONNECTION.checkHost(data);
                        break;
                    // IsServer answers "true" when no tracker exists.
                    case "IsServer":
                        return CONNECTION != null ? CONNECTION.isServer() + "" : "true";
                    // OpenWeb needs title, url, link and close; link and close must be JSON
                    // booleans or getBoolean throws.
                    case "OpenWeb":
                        JSONObject OpenWeb = new JSONObject(data);
                        String TITLE = OpenWeb.getString("title");
                        String URL = OpenWeb.getString("url");
                        Boolean LINK = OpenWeb.getBoolean("link");
                        Boolean CLOSE = OpenWeb.getBoolean("close");
                        openWebViewUrl(TITLE, URL, LINK, CLOSE);
                        return "true";
                    case "OpenCreate":
                        JSONObject OpenCreate = new JSONObject(data);
                        String TITLE_C = OpenCreate.getString("title");
                        String URL_C = OpenCreate.getString("url");
                        Boolean LINK_C = OpenCreate.getBoolean("link");
                        Boolean CLOSE_C = OpenCreate.getBoolean("close");
                        openWebViewCreate(TITLE_C, URL_C, LINK_C, CLOSE_C);
                        return "true";
                    // AppBar takes h (hide), f (fixed), s (lock scroll and swipe) and b (back to
                    // page); show is applied only once the app bar height is known, and a missing
                    // key returns "true" through the break in the catch.
                    case "AppBar":
                        try {
                            JSONObject AppBarOption = new JSONObject(data);
                            boolean hide = AppBarOption.getBoolean("h");
                            boolean fixed = AppBarOption.getBoolean("f");
                            boolean swipeLock = AppBarOption.getBoolean("s");
                            boolean BACK = AppBarOption.getBoolean("b");
                            // скрыть бары
                            if (hide) {
                                runOnUiThread(() -> {
                                    setHidePanel(BACK);
                                });
                            } else if (appBarHeight != 0) {
                                runOnUiThread(() -> {
                                    setShowPanel();
                                });
                            }
                            // перемещение бара
                            runOnUiThread(() -> {
                                // A scroll lock disables both WebView scrolling and
                                // pull-to-refresh; unlocking re-enables both.
                                boolean swipeN = !swipeLock;
                                if (WebView != null) {
                                    WebView.setScrollEnabled(swipeN);
                                }
                                if (swipe != null) {
                                    swipe.setEnabled(swipeN);
                                }
                            });
                            // appBarFixed is set at once on the bridge thread, while the panel
                            // changes above run later on the UI thread.
                            appBarFixed = fixed;
                        } catch (JSONException e) {
                            break;
                        }
                        break;
                    case "GetHeightBottom":

                        // Returns the current sizes as JSON in dp, for example
                        // {"bar":56,"h":80,"b":50}, with "b" being the banner height plus a
                        // visible status line.
                        int top = appBarHeight != 0 ? MAIN.pxToDp(appBarHeight) : 0;

                        // высота рекламного блока
                        int adv = 0;
                        if (mBannerAdBottom != null) {
                            adv = MAIN.pxToDp(mBannerAdBottom.getHeight());
                        }

                        // высота блока статуса
                        if (statusConnection != null && statusConnection.getVisibility() == View.VISIBLE) {
                            adv += MAIN.pxToDp(statusConnection.getHeight());
                        }

                        // размер типо кнопок навигации
                        int nav = MAIN.pxToDp(bottomNavLin.getHeight());

                        return "{\"bar\":" + top + ",\"h\":" + nav + ",\"b\":" + adv + "}";


                }
            } catch (JSONException e) {
                // Any malformed JSON in a case that parses data makes the whole call answer
                // "false".
                return "false";
            }
            // всё прошло успешно!
            return "true";
        }

    }


}
