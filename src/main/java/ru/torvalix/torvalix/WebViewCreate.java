/*
 * Hosts a web page that can talk to the app. onCreate reads a title, an address, a link mode, a
 * prefs string and an install-state string from the intent, decorates the address with language
 * and theme parameters, and loads it. Page scripts call a JavaScript object named "Android", which
 * answers only while the current page has the start address's scheme and host. Once a page has
 * asked for prefs, back and up call the page's backPressed() script instead of closing. File
 * inputs open a gallery, PDF or general picker, and the result goes back to the page through the
 * stored upload callback.
 */
package ru.torvalix.torvalix;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCreate extends BaseActivity {
    /**
     * Set only by the bridge's GetPrefs call and never cleared here; once true, back and up go to
     * the page instead of closing.
     */
    public boolean WebViewLoad = false;
    public String PREFS = "";
    public String appInstall = "";
    /**
     * Read from the "links" extra, false when absent; when true, every link loads inside the view.
     */
    public boolean WebViewLinksDefault = false;
    /**
     * Created in onCreate; supplies the language code and the calls that run script in the view
     * and send images.
     */
    public Main MAIN;
    Uri currentPhotoPath;
    private String url;
    // The page now in the view; the bridge answers only a page with the start address's scheme and host
    private volatile String pageUrl;
    private ObservableWebView WebView;
    /**
     * Pending file chooser callback, held from onShowFileChooser until the picker result arrives,
     * then cleared after one delivery.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private static final int STORAGE_PERMISSION_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        View root = findViewById(R.id.rootLayout);
        applyInsetsChild(root, R.id.app_bar, R.id.content);

        MAIN = new Main(this, this, root, PREF, 0L);

        Bundle bundle = getIntent().getExtras();
        
        String title = null;
        if (bundle != null) {
            title = bundle.getString("title");
            url = bundle.getString("url");
            WebViewLinksDefault = bundle.getBoolean("links");
            // Bundle.getString returns null for a missing key, so PREFS and appInstall can end up
            // null despite their empty defaults.
            PREFS = bundle.getString("prefs");
            appInstall = bundle.getString("appInstall");
        }

        if (url != null && !url.isEmpty()) {
            String nightMode = isNightTheme ? "1" : "0";
            String lang = MAIN.getSystemLanguage();
            if (url.contains("?")) url += "&oktoolslang=" + lang + "&oktoolsdark=" + nightMode;
            else url += "?oktoolslang=" + lang + "&oktoolsdark=" + nightMode;
            if (!PREF.getBoolean("ssl", true)) url = url.replace("https:","http:");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(title);
        }
        
        WebView = findViewById(R.id.WebView);
        WebView.setVerticalScrollBarEnabled(true);
        WebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        WebView.setFocusable(true);
        WebView.setFocusableInTouchMode(true);
        WebView.getSettings().setJavaScriptEnabled(true);
        WebView.getSettings().setDomStorageEnabled(true);
        WebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        WebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebView.getSettings().setAllowFileAccessFromFileURLs(true);
        WebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        WebView.getSettings().setAllowFileAccess(true);
        WebView.getSettings().setAllowContentAccess(true);
        WebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Exposes JavascriptBridge to page scripts as window.Android. Its methods run on a WebView
        // background thread, not the UI thread, which is why pageUrl is volatile.
        WebView.addJavascriptInterface(new JavascriptBridge(WebView), "Android");
        WebView.setWebChromeClient(new MyWebChromeClient(this));
        WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at the start of each navigation, so the bridge's origin check follows
                // link clicks and redirects.
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) { 
                // Each finished page is shown from the top.
                WebView.scrollTo(0,0);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // External http(s) links open in another app unless links are kept in the view
                if (!WebViewLinksDefault && url != null) {
                // This is a substring match, so an address containing either string anywhere
                // (host, path or query) stays in the view.
                if (!url.contains("oktoolsapp.ru") && !url.contains("torvalix.ru")) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        try {
                            // Returning true cancels the load here; if no app can handle the
                            // address, false lets the view load it itself.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            webView.getContext().startActivity(i);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            return false;
                        }
                    } else return false; 
                } else return false;
                } return false;
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page whose certificate is rejected does not load
                handler.cancel(); 
            }              
        });
        
        // Seeded before loadUrl, so a bridge call that arrives before onPageStarted is compared
        // with the start address.
        pageUrl = url;
        WebView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (WebViewLoad) {
            // The try/catch in the script keeps a page without backPressed() from raising an
            // error. Returning false reports that navigation was not done here.
            MAIN.WebResult(WebView, "javascript:try{backPressed();}catch(e){}");
            return false;
        }
        
        finish();
        return true;
    }
    
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The same hand-off as the up arrow. A page can close the activity by calling the
            // bridge with the name "backPressed".
            if (WebViewLoad) MAIN.WebResult(WebView, "javascript:try{backPressed();}catch(e){}");
            else finish();
        }
    };

    public class JavascriptBridge {
        /**
         * The view this bridge serves; SendImg passes it back so the image call targets the right
         * page.
         */
        private final ObservableWebView WebV;

        JavascriptBridge(ObservableWebView value) { 
            WebV = value; 
        }

        @JavascriptInterface
        public String getAndroidFunction(String name, String args) {
            // String.valueOf turns a null address into the text "null", which parses with no host,
            // so the check below refuses every call.
            Uri start = Uri.parse(String.valueOf(url)), page = Uri.parse(String.valueOf(pageUrl));
            if (start.getHost() == null || !(start.getScheme() + "://" + start.getHost()).equals(page.getScheme() + "://" + page.getHost())) return "false";
            switch (name) {
                case "GetPrefs": {
                    // Marks the page as ready for the hand-off, which switches back and up to
                    // calling its script.
                    WebViewLoad = true;
                    // Returns the "prefs" extra as given, which may be null.
                    return PREFS;
                }
                case "GetAppExist": {
                    return appInstall;
                }
                case "SendImg": {
                    // Reports "true" whatever the image call does with the arguments.
                    MAIN.sendImg(WebV, args);
                    return "true";
                }
                case "backPressed": {
                    finish();
                    return "true";
                }
                case "ShowBanner": {
                    try {
                        // args must be a JSON object with string values under "id" and "b", passed
                        // to ShowBanner as its first and second arguments. Bad JSON or a missing
                        // key gives "false". With no running MainActivity the call still reports
                        // "true".
                        JSONObject jsonSendInfo = new JSONObject(args);
                        String idDiv = jsonSendInfo.getString("b");
                        String idBanner = jsonSendInfo.getString("id");
                        if (MainActivity.running != null) MainActivity.running.ShowBanner(idBanner, idDiv);
                        return "true";
                    } catch (JSONException e) {
                        return "false";
                    }
                }
            } 
            // Unknown names give the same "false" as a refused origin, so the page cannot tell the
            // two cases apart.
            return "false"; 
        }
    }
    
    /**
     * Registered as a field initializer, before the activity starts, which the activity result API
     * requires.
     */
    ActivityResultLauncher<Intent> getResult = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // An OK result with no data URI delivers an empty array, so the page sees no
                    // file chosen. A chosen file gives a one-element array.
                    String dataString = data != null ? data.getDataString() : null;
                    Uri[] results = new Uri[]{};
                    if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
                    mUploadMessage.onReceiveValue(results);
                    mUploadMessage = null;
                    currentPhotoPath = null;
                } else {
                    // Any code other than OK delivers null. The callback is cleared in both
                    // branches, so one picker result answers only one chooser request.
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
        }
    );
        
    private class MyWebChromeClient extends WebChromeClient {
        Context context;

        public MyWebChromeClient(Context value) {
        
            context = value;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Replaces any earlier callback. Returning true below commits to answering through
            // mUploadMessage when the result arrives.
            currentPhotoPath = null;
            mUploadMessage = filePathCallback;

            boolean isTakeImg = false;
            boolean isTakeVideo = false;
            boolean isTakeFile = false;
            boolean isPdf = false;
        
            // A flag is set only by an exact match, so an entry such as "image/png" sets none and
            // falls through to the general picker.
            for (String accept : fileChooserParams.getAcceptTypes()) {
                if (accept.equals("image/*")) isTakeImg = true;
                if (accept.equals("video/*")) isTakeVideo = true;
                if (accept.equals("application/pdf")) isPdf = true;
                if (accept.equals(".fileman")) isTakeFile = true;
            }

            // The request is made without waiting for the user's answer; the picker launches right
            // away.
            requestStoragePermission();

            // When several types are accepted, image wins over video and video over PDF. With
            // ".fileman" the typed file explorer opens; without it, the gallery or PDF picker
            // opens. If no type is recognised, both branches open the untyped chooser.
            if (isTakeFile) {
                if (isTakeImg) openFileExplorer("image/*");
                else if (isTakeVideo) openFileExplorer("video/*");
                else if (isPdf) openFileExplorer("application/pdf");
                else openFileExplorer("");
            } else {
                if (isTakeImg) takePhoto();
                else if (isTakeVideo) takeVideo();
                else if (isPdf) takePdf();
                else openFileExplorer("");
            }
            
            return true;
        }
    }
    
    private void openFileExplorer(String accept) {
        // A plain filesystem path to the Documents folder, set as the intent's data only when a
        // type is given.
        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOCUMENTS + File.separator;
        File directory = new File(path);
        Uri selectedUri = Uri.parse(directory.toString());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // A non-empty type launches the intent directly; an empty type opens a titled chooser over
        // all types.
        if (!accept.isEmpty()) {
            intent.setDataAndType(selectedUri, accept);
            getResult.launch(intent);
        } else {
            intent.setType("*/*");
            Intent destIntent = Intent.createChooser(intent, getString(R.string.chooserFile));
            getResult.launch(destIntent);
        }
    }

    private void takePhoto() {
        // Picks from the shared image collection through a titled chooser.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent destIntent = Intent.createChooser(galleryIntent, getString(R.string.chooserFileImg));
        getResult.launch(destIntent);
    }
    
    private void takePdf() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        getResult.launch(intent);
    }

    private void takeVideo() {
        // Picks from the shared video collection through a titled chooser.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        Intent destIntent = Intent.createChooser(galleryIntent, getString(R.string.chooserFileVideo));
        getResult.launch(destIntent);
    }

    /**
     * Requests read access to external storage only when it is not already granted.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
