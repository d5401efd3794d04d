package ru.torvalix.torvalix;

public final class R {

    public static final class array {
        public static int spinnerDownloadMeth = 2130903040;
        public static int spinnerLanguage = 2130903041;
        public static int spinnerTheme = 2130903042;
        public static int splashHello = 2130903043;

        private array() {
        }
    }

    public static final class attr {
        public static int appBgColor = 2130968632;
        public static int appSecondaryTextColor = 2130968633;
        public static int appTextColor = 2130968634;
        public static int bottomBg = 2130968705;
        public static int bottomIcon = 2130968706;
        public static int bottomIconSelect = 2130968707;
        public static int bottomText = 2130968713;
        public static int drawerBg = 2130969034;
        public static int drawerHeadBg = 2130969035;
        public static int drawerIcon = 2130969036;
        public static int drawerItem = 2130969037;
        public static int drawerItemDisable = 2130969038;
        public static int drawerText = 2130969041;
        public static int mainTheme = 2130969430;
        public static int spinnerBg = 2130969802;
        public static int spinnerPressedBg = 2130969804;
        public static int spinnerSelectedBg = 2130969805;
        public static int spinnerSelectedText = 2130969806;
        public static int spinnerText = 2130969808;
        public static int splashBg = 2130969809;

        private attr() {
        }
    }

    public static final class color {
        public static int backgroundDark = 2131099677;
        public static int bottomGradient = 2131099682;
        public static int colorAccent = 2131099697;
        public static int colorBottomBackground = 2131099698;
        public static int colorBottomNotSelect = 2131099699;
        public static int colorBottomSelect = 2131099700;
        public static int colorMainHead = 2131099701;
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int drawer_menu_item = 2131099765;
        public static int drawer_menu_item_dark = 2131099766;
        public static int ic_launcher_background = 2131099773;
        public static int iconColor = 2131099774;
        public static int iconStroke = 2131099775;
        public static int spinnerBg = 2131100677;
        public static int spinnerColorT = 2131100678;
        public static int spinnerItemSelected = 2131100679;
        public static int spinner_dropdown_background = 2131100680;
        public static int text_primary_color = 2131100687;

        private color() {
        }
    }

    public static final class dimen {
        public static int app_bar_height = 2131165265;
        public static int fab_margin = 2131165349;
        public static int text_margin = 2131166526;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int about_bg = 2131230839;
        public static int adaptive_icon = 2131230840;
        public static int app_icon = 2131230841;
        public static int app_icon_padding_night = 2131230842;
        public static int app_icon_splash_adaptive = 2131230843;
        public static int app_icon_splash_overlay = 2131230844;
        public static int bottom_navigation = 2131230847;
        public static int drop_arrow = 2131230893;
        public static int gradient = 2131230896;
        public static int ic_action_cat = 2131230897;
        public static int ic_action_izbr = 2131230898;
        public static int ic_action_search = 2131230899;
        public static int ic_action_top = 2131230900;
        public static int ic_app_bar = 2131230901;
        public static int menu_profile = 2131231004;
        public static int spinner_bg = 2131231149;
        public static int spinner_item_bg = 2131231150;

        private drawable() {
        }
    }

    public static final class id {
        public static int CacheSize = 2131361796;
        public static int Spinner = 2131361805;
        public static int Switch = 2131361806;
        public static int WebView = 2131361809;
        public static int about_for_copyright = 2131361810;
        public static int about_launcher = 2131361811;
        public static int about_privacy_policy = 2131361812;
        public static int about_text = 2131361813;
        public static int about_text1 = 2131361814;
        public static int about_text2 = 2131361815;
        public static int action_profile = 2131361870;
        public static int activity_main = 2131361874;
        public static int app_bar = 2131361892;
        public static int bottom_navigation = 2131361912;
        public static int bottom_navigationLin = 2131361913;
        public static int bottom_shadow = 2131361914;
        public static int content = 2131361946;
        public static int drawerHeadLin = 2131361990;
        public static int drawer_layout = 2131361991;
        public static int menu_cat = 2131362121;
        public static int menu_izb = 2131362122;
        public static int menu_search = 2131362123;
        public static int menu_top = 2131362124;
        public static int nav_ClearAuto = 2131362225;
        public static int nav_about = 2131362226;
        public static int nav_checkFilesize = 2131362227;
        public static int nav_download = 2131362228;
        public static int nav_feedback = 2131362229;
        public static int nav_language = 2131362230;
        public static int nav_notif = 2131362231;
        public static int nav_notif_time = 2131362232;
        public static int nav_rating = 2131362233;
        public static int nav_share = 2131362234;
        public static int nav_splashScreen = 2131362235;
        public static int nav_theme = 2131362236;
        public static int nav_view = 2131362237;
        public static int navigation_bar_bg = 2131362238;
        public static int profileBadgeCount = 2131362302;
        public static int rootLayout = 2131362318;
        public static int root_container = 2131362319;
        public static int splashLogo = 2131362363;
        public static int splashTitle = 2131362364;
        public static int splash_overlay = 2131362365;
        public static int status_bar_bg = 2131362384;
        public static int swipe = 2131362390;
        public static int tabItem = 2131362391;
        public static int tabItem2 = 2131362392;
        public static int tabItem3 = 2131362393;
        public static int tabs = 2131362395;
        public static int textView = 2131362418;
        public static int toolbar = 2131362434;

        private id() {
        }
    }

    public static final class layout {
        public static int about_activity = 2131558428;
        public static int activity_main = 2131558430;
        public static int activity_main_backup = 2131558431;
        public static int activity_main_head = 2131558432;
        public static int btn_badge = 2131558433;
        public static int spinner_dropdown_item = 2131558546;
        public static int spinner_main = 2131558547;
        public static int spinner_menu = 2131558548;
        public static int splash_activity = 2131558549;
        public static int switch_menu = 2131558552;
        public static int webview_activity = 2131558553;
        public static int webview_create = 2131558554;

        private layout() {
        }
    }

    public static final class menu {
        public static int activity_main_drawer = 2131689472;
        public static int bottom_navigation = 2131689473;
        public static int menu_main = 2131689474;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    private R() {
    }

    public static final class string {
        public static int CacheClearOk = 2131951616;
        public static int FeedbackUrl = 2131951617;
        public static int ProfileUrl = 2131951618;
        public static int WebViewOpenLinkError = 2131951619;
        public static int aboutText = 2131951647;
        public static int aboutText1 = 2131951648;
        public static int aboutText2 = 2131951649;
        public static int appUrl = 2131951651;
        public static int app_name = 2131951652;
        public static int cancel = 2131951672;
        public static int chooserFile = 2131951676;
        public static int chooserFileImg = 2131951677;
        public static int chooserFileVideo = 2131951678;
        public static int close = 2131951680;
        public static int connectionError = 2131951699;
        public static int connectionOk = 2131951700;
        public static int downloadCancel = 2131951738;
        public static int downloadErrorConnection = 2131951739;
        public static int downloadErrorLink = 2131951740;
        public static int downloadErrorNoSpace = 2131951741;
        public static int downloadErrorNotLoad = 2131951742;
        public static int downloadErrorNotPath = 2131951743;
        public static int downloadErrorNotPath1 = 2131951744;
        public static int downloadOk = 2131951745;
        public static int downloadProgress = 2131951746;
        public static int fileDownloadMethod = 2131951752;
        public static int fileSendError = 2131951753;
        public static int fileSendOk = 2131951754;
        public static int forCopyright = 2131951755;
        public static int forCopyrightLink = 2131951756;
        public static int language = 2131951760;
        public static int mainBackpressed = 2131951780;
        public static int mainMenuAbout = 2131951781;
        public static int mainMenuCache = 2131951782;
        public static int mainMenuCacheClear = 2131951783;
        public static int mainMenuCacheSize = 2131951784;
        public static int mainMenuCacheSize0 = 2131951785;
        public static int mainMenuCacheSizeMb = 2131951786;
        public static int mainMenuCheckFilesize = 2131951787;
        public static int mainMenuCheckFilesizeOff = 2131951788;
        public static int mainMenuCheckFilesizeOn = 2131951789;
        public static int mainMenuClearAuto = 2131951790;
        public static int mainMenuComm = 2131951791;
        public static int mainMenuDesc = 2131951792;
        public static int mainMenuDownloadMethod = 2131951793;
        public static int mainMenuExit = 2131951794;
        public static int mainMenuFeedback = 2131951795;
        public static int mainMenuGif = 2131951796;
        public static int mainMenuGifOff = 2131951797;
        public static int mainMenuGifOn = 2131951798;
        public static int mainMenuNight = 2131951799;
        public static int mainMenuNightOff = 2131951800;
        public static int mainMenuNightOn = 2131951801;
        public static int mainMenuNotif = 2131951802;
        public static int mainMenuNotifOff = 2131951803;
        public static int mainMenuNotifOn = 2131951804;
        public static int mainMenuNotifTime = 2131951805;
        public static int mainMenuNotifTimeT = 2131951806;
        public static int mainMenuNotifToast = 2131951807;
        public static int mainMenuNotific = 2131951808;
        public static int mainMenuProfile = 2131951809;
        public static int mainMenuRating = 2131951810;
        public static int mainMenuShare = 2131951811;
        public static int mainMenuSplashScreen = 2131951812;
        public static int mainMenuTitle = 2131951813;
        public static int mainMenuTools = 2131951814;
        public static int nav1 = 2131951950;
        public static int nav2 = 2131951951;
        public static int nav3 = 2131951952;
        public static int nav4 = 2131951953;
        public static int navigation_drawer_close = 2131951956;
        public static int navigation_drawer_open = 2131951957;
        public static int notifChannelDesc = 2131951958;
        public static int notifChannelTitle = 2131951959;
        public static int notifDesc = 2131951960;
        public static int notifOff = 2131951961;
        public static int notifOffBig = 2131951962;
        public static int notifOffMin = 2131951963;
        public static int notifP = 2131951964;
        public static int notifP1 = 2131951965;
        public static int notifP2 = 2131951966;
        public static int notifTitle = 2131951967;
        public static int notifToday = 2131951968;
        public static int openActivityError = 2131951969;
        public static int openBrowser = 2131951970;
        public static int privacyPolicy = 2131951976;
        public static int privacyPolicyLink = 2131951977;
        public static int shareText = 2131951982;
        public static int shareTitle = 2131951983;
        public static int shareUrl = 2131951984;
        public static int sslError1 = 2131951987;
        public static int sslError2 = 2131951988;
        public static int sslError3 = 2131951989;
        public static int sslError4 = 2131951990;
        public static int sslError5 = 2131951991;
        public static int sslErrorMess = 2131951992;
        public static int sslErrorNot = 2131951993;
        public static int sslErrorOk = 2131951994;
        public static int sslErrorTitle = 2131951995;
        public static int tab1 = 2131951997;
        public static int tab2 = 2131951998;
        public static int tab3 = 2131951999;
        public static int toastInternetOff = 2131952000;
        public static int toastInternetOn = 2131952001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017163;
        public static int AppThemeDark = 2132017166;
        public static int AppTheme_AppBar = 2132017164;
        public static int AppTheme_Spinner = 2132017165;
        public static int AppTimePickerDialog = 2132017167;
        public static int DrawerSubheaderText = 2132017474;
        public static int MyAlertDialogTh = 2132017530;
        public static int MySwitch = 2132017531;
        public static int Theme_App_Splash = 2132017850;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132148225;
        public static int locales_config = 2132148226;
        public static int network_security_config = 2132148232;

        private xml() {
        }
    }
}
