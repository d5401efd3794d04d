/*
 * Provides the helpers an activity hosting a WebView relies on: timed logging, the system
 * language, snackbars, cache size and cleanup, and sending files to other apps. The inner SendFile
 * class parses one JSON request. It either decodes a base64 image to PNG or hands a URL to
 * MyDownload, picking the first usable directory from a fixed list, and then shares the result
 * through FileProvider. Progress, success and errors go back to the page by evaluating JavaScript
 * that calls MAIN.FileDownload or MAIN.FileProgress. The DOWNLOAD field is shared by every
 * SendFile: load cancels any running download before starting a new one, and downloadERROR clears
 * it.
 */
package ru.torvalix.torvalix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SendFile is a non-static inner class, so every request reads this object's activity, root view,
 * preferences and DOWNLOAD field.
 */
public class Main {
    private static final String FILE_PROVIDER_AUTHORITY = "ru.torvalix.torvalix";

    private final long timeStart;
    /**
     * Starts at construction time and is moved forward only by timed log lines, so the second
     * number in LogShow measures the gap since the previous timed line.
     */
    private long timeLast = SystemClock.uptimeMillis();

    public Activity activity;
    public Context context;
    public View RootLayout;
    public SharedPreferences PREF;

    Main(Activity mActivity, Context mContext, View rootLayout, SharedPreferences pref, long timeStart) {
        activity = mActivity;
        context = mContext;
        RootLayout = rootLayout;
        // A null preferences object falls back to the app-private preferences file "label".
        if(pref == null)
            PREF = activity.getSharedPreferences("label", Context.MODE_PRIVATE);
        else
            PREF = pref;

        this.timeStart = timeStart;
    }

    /**
     * With show true the text gets a "[sinceStart|sinceLast]" prefix in milliseconds; for example,
     * timeStart 1000, timeLast 1500 and now 1800 give "[800|300] text". Untimed lines leave
     * timeLast unchanged.
     */
    public void LogShow(String text, Boolean show){
        if(show) {
            long ms = SystemClock.uptimeMillis();
            long diffLast = ms - timeLast;
            long diffStart = ms - timeStart;
            Log.i("CONSOLE_NEW", "[" + diffStart + "|" + diffLast + "] " + text);
            timeLast = ms;
        } else {
            Log.i("CONSOLE_NEW", text);
        }
    }

    /**
     * From Android N on, the first entry of the system locale list is used; getLanguage returns
     * only the language code, such as "ru", without the country.
     */
    public String getSystemLanguage() {
        final Locale language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            language = Resources.getSystem().getConfiguration().locale;
        }
        return language.getLanguage();
    }

    public void showShackbar(String text, String backgroundColor)  {
        final Snackbar snackbar = Snackbar.make(RootLayout, text, Snackbar.LENGTH_SHORT);
        // A null or empty colour keeps the default Snackbar background; any other value must be a
        // format Color.parseColor accepts, or it throws IllegalArgumentException.
        if(backgroundColor != null && !backgroundColor.isEmpty()) {
            snackbar.getView().setBackgroundColor(Color.parseColor(backgroundColor));
        }
        snackbar.show();
    }

    public void sendImg(ObservableWebView WebView, String json) {
        // The constructor does all the work at once, running load or loadBase64, so the new object
        // is not kept here.
        new SendFile(activity, context, WebView, json);
    }
    /**
     * The download currently running, if any; load replaces it and downloadERROR sets it to null.
     */
    public MyDownload DOWNLOAD;

    public void WebResult(ObservableWebView WebView, String result) {
        if (WebView != null) {
            // Posting queues the evaluation on the WebView's UI thread, so this can be called from
            // any thread; a null WebView silently drops the script.
            WebView.post(() -> WebView.evaluateJavascript(result, null));
        }
    }
    /**
     * When a target package is given, the intent is first launched directly; any failure, for
     * example the app not being installed, clears the package and falls back to the system
     * chooser.
     */
    public void share(Uri fileUri, SendFile SEND, String type, String title, String pack) {
        Intent intent = createShareIntent(fileUri, type, title);
        if (pack != null && !pack.trim().isEmpty()) {
            try {
                intent.setPackage(pack);
                activity.startActivity(intent);
                return;
            } catch (Exception ignored) {
                intent.setPackage(null);
            }
        }
        openShareChooser(intent, SEND, title);
    }

    private Intent createShareIntent(Uri fileUri, String type, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The URI is also put into ClipData so that the read-permission flag below applies to it
        // for the receiving app; a null title becomes an empty clip label.
        intent.setClipData(
                ClipData.newUri(
                        activity.getContentResolver(),
                        title == null ? "" : title,
                        fileUri
                )
        );
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Launch failures are not thrown to the caller but reported to the page with the code
     * SHARE_ERROR.
     */
    private void openShareChooser(Intent intent, SendFile SEND, String title) {
        try {
            Intent chooser = Intent.createChooser(intent, title);
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException | SecurityException e) {
            sendShareError(SEND, "No application can share this file: " + e.getMessage());
        } catch (Exception e) {
            sendShareError(SEND, "Share failed: " + e.getMessage());
        }
    }

    private void sendShareError(SendFile SEND, String message) {
        // mod and the message are escaped into quoted JS strings, while id is inserted unquoted,
        // so the page receives it as a number literal.
        WebResult(SEND.WebView,
                "javascript:try{MAIN.FileDownload('" + escapeJs(SEND.mod) + "', " + SEND.id
                        + ", 0, false, 'SHARE_ERROR', 'Create activity error " + escapeJs(message) + "');}catch (e){}");
    }

    /**
     * Backslashes are escaped first so that the backslashes added later are not doubled; for
     * example, a'b becomes a\'b and a line break becomes \n, which keeps the value inside a
     * single-quoted JS literal.
     */
    private String escapeJs(String value) {
        if (value == null)
            return "";
        return value
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }
    public String getString(int id) {return activity.getString(id);}
    public int pxToDp(int px) {
        if(px==0) return 0;
        // Divides by the density factor densityDpi/160; at 480 dpi the factor is 3, so 100 px
        // gives 33.3, which rounds to 33.
        return Math.round(px/(activity.getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Recursion gives the size of subdirectories, while plain files add their own length; calling
     * it on a file returns 0. A null listing (unreadable directory) throws inside the try and
     * returns the sum counted so far at that level.
     */
    public long getDirSize (File dir) {
        long res = 0;
        try {
            if (dir != null && dir.isDirectory())
                for (File file : Objects.requireNonNull(dir.listFiles())) {
                    res = res + getDirSize(file);
                    if (file != null && file.isFile())
                        res += file.length();
                }
        } catch (Exception e) {
        }
        return res;
    }

    public String readableFileSize(long size) {
        if(size <= 0) return "0 MB";
        final String[] units = new String[] { "Byte", "kB", "MB", "GB", "TB" };
        // digitGroups is the whole part of log base 1024; 1,572,864 bytes gives 2, so the value is
        // 1,572,864 / 1024² = 1.5 and the result is "1.5 MB". Sizes of zero or less return "0 MB"
        // early.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public long getCacheSize() {
        // External directories can be null when external storage is unavailable; getDirSize counts
        // those as 0.
        return getDirSize(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))+
                getDirSize(context.getExternalCacheDir())+
                getDirSize(context.getFilesDir())+
                getDirSize(context.getCacheDir());
    }

    public int clearCacheDevice() {
        return clearCache(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))+
                clearCache(context.getExternalCacheDir())+
                clearCache(context.getFilesDir())+
                clearCache(context.getCacheDir());
    }

    /**
     * Deletes the contents depth-first and counts both files and directories removed; the given
     * directory itself stays. If one entry throws, counting stops and the total so far is
     * returned.
     */
    static int clearCache(File dir) {
        int res = 0;
        try {
            if (dir==null || !dir.isDirectory())
                return res;

            for (File file : Objects.requireNonNull(dir.listFiles())) {
                try {
                    if (file.isDirectory())
                        res = res + clearCache(file);

                    // A directory is deleted only after its contents were cleared, because
                    // File.delete fails on a non-empty directory.
                    if(file.delete()) res++;

                } catch (Exception ignored) {
                    return res;
                }

            }

        } catch (Exception ignored) {}

        return res;
    }

    /**
     * Holds one share request; dirUse records which directory holds the file: 1 files/pictures, 2
     * internal cache, 3 external pictures, 4 external cache.
     */
    public class SendFile {
        final Activity activity;
        final Context context;
        final ObservableWebView WebView;
        private String mod = "", id = "", src = "", type = "", name = "", title = "", pack = "";
        private int size = 0;

        public File file;
        public int dirUse = 1;

        private long getFreeBytes(File dir) {
            try {
                return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
            } catch (Exception e) {
                // -1 means the free space is unknown, and getDirIsWritable then does not reject
                // the directory.
                return -1;
            }
        }

        private File getDirIsWritable(File dir) {
            if (dir == null || !dir.exists() || !dir.canWrite()) {
                return null;
            }
            // A size of 0 (unknown) skips the space check; a declared size of 5,000,000 bytes with
            // 3,000,000 free rejects the directory.
            if (size != 0) {
                long freeBytes = getFreeBytes(dir);
                if (freeBytes != -1 && freeBytes < size) {
                    return null;
                }
            }
            return dir;
        }

        /**
         * The canonical-path prefix check rejects names such as "../x" that would land outside
         * dir; the null it returns is passed up without trying another directory.
         */
        private File resolveInDir(File dir) {
            File target = new File(dir, name);
            try {
                String base = dir.getCanonicalPath() + File.separator;
                if (target.getCanonicalPath().startsWith(base)) {
                    return target;
                }
            } catch (IOException ignored) {}
            return null;
        }

        /**
         * The first directory that passes getDirIsWritable wins, and dirUse is set to match it
         * before the name is resolved.
         */
        private File buildTargetFile() {
            File pictures = new File(context.getFilesDir(), "pictures");
            if (!pictures.exists() && !pictures.mkdirs()) {
                // A failed mkdirs is only logged; getDirIsWritable then rejects the missing
                // directory and the cache is tried next.
                Log.e("POSTCARD", "Cannot create: " + pictures);
            }

            File picturesDir = getDirIsWritable(pictures);
            if (picturesDir != null) {
                dirUse = 1;
                return resolveInDir(picturesDir);
            }

            File cacheDir = getDirIsWritable(context.getCacheDir());
            if (cacheDir != null) {
                dirUse = 2;
                return resolveInDir(cacheDir);
            }

            File externalDir = getDirIsWritable(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            if (externalDir != null) {
                dirUse = 3;
                return resolveInDir(externalDir);
            }

            File externalCacheDir = getDirIsWritable(context.getExternalCacheDir());
            if (externalCacheDir != null) {
                dirUse = 4;
                return resolveInDir(externalCacheDir);
            }

            return null;
        }

        /**
         * Uses only the requested directory and updates dirUse only when it is usable; unknown
         * indexes, or a pictures folder that cannot be created, return null.
         */
        public File buildTargetFileNext(int dirUse) {
            File targetDir;

            switch (dirUse) {
                case 1: {
                    File pictures = new File(context.getFilesDir(), "pictures");
                    if (!pictures.exists() && !pictures.mkdirs()) {
                        return null;
                    }
                    targetDir = getDirIsWritable(pictures);
                    break;
                }

                case 2:
                    targetDir = getDirIsWritable(context.getCacheDir());
                    break;

                case 3:
                    targetDir = getDirIsWritable(
                            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    );
                    break;

                case 4:
                    targetDir = getDirIsWritable(context.getExternalCacheDir());
                    break;

                default:
                    return null;
            }

            if (targetDir == null)
                return null;

            this.dirUse = dirUse;
            return resolveInDir(targetDir);
        }

        public SendFile(Activity activity, Context context, ObservableWebView WebView, String respOBJ) {
            this.activity = activity;
            this.context = context;
            this.WebView = WebView;
            String base64 = "";
            // mod, id, type, name, title and pack are required and throw if absent, while src,
            // base64 and size are optional. On a parse error, fields read before the failure keep
            // their values and the code below still runs.
            try {
                JSONObject obj = new JSONObject(respOBJ);
                mod = obj.getString("mod");
                id = obj.getString("id");
                src = obj.optString("src", "");
                base64 = obj.optString("base64", "");
                size = obj.optInt("size", 0);
                type = obj.getString("type");
                name = obj.getString("name");
                title = obj.getString("title");
                pack = obj.getString("pack");
            } catch (JSONException e) {
                showShackbar( getString(R.string.fileSendError), "");
                WebResult(WebView, "javascript:try{MAIN.FileDownload('" + escapeJs(mod) + "', " + id + ", 0, false, 'JSON Parse', '" + escapeJs(e + " | " + respOBJ) + "');}catch (e){}");
            }

            // A URL with a name takes priority over base64; if neither is present, nothing further
            // happens.
            if(!src.isEmpty() && !name.isEmpty())
                load();
            else if (!base64.isEmpty())
                loadBase64(base64);
        }

        private void loadBase64(String base64) {
            file = buildTargetFile();
            if (file != null) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath())) {
                    // The image is re-encoded as PNG, where the quality argument has no effect.
                    // Undecodable data makes decodeByteArray return null, so compress throws; the
                    // partial file is then deleted and BASE64_ERROR is reported.
                    byte[] imageByteArray = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    downloadOK();
                } catch (Exception e) {
                    if (file.exists() && !file.delete()) Log.w("POSTCARD", "Cannot delete: " + file);
                    downloadERROR("BASE64_ERROR", "SEND BASE 64 ERROR: [" + e + "] NAME: [" + name + "]");
                }
            } else {
                downloadERROR("PATH_NOT_FOUND", "SEND BASE 64 ERROR: [Path not found or not write] URL: [" + src + "]");
            }
        }

        private void load() {
            // Only one download runs at a time; the previous one is cancelled before a new target
            // file is chosen.
            if(DOWNLOAD != null) {
                DOWNLOAD.cancel();
                DOWNLOAD = null;
            }

            file = buildTargetFile();

            if(file != null) {
                // An existing file over 1000 bytes is reused when size checking is off, the size
                // is unknown, or the lengths match, e.g. a declared 20000 and a file of 20000
                // bytes. It is shared with successful false, so the page gets no 100% message.
                if (file.exists() && file.length() > 1000) {
                    if(!PREF.getBoolean("checkFilesize", true)) {
                        shareCurrentFile(false);
                        return;
                    }

                    if (size <= 0 || size == file.length()) {
                        shareCurrentFile(false);
                        return;
                    }
                }
                // MyDownload receives this object and dirUse so it can report through setProgress,
                // downloadOK and downloadERROR.
                DOWNLOAD = new MyDownload(activity, context, this, RootLayout, file, src, size, dirUse);
            }
            else
                downloadERROR("PATH_NOT_FOUND", "SEND FILE ERROR: [Path not found or not write] URL: [" + src + "]");
        }

        public boolean downloadOK() {
            // Reports completion at 100 only if starting the share did not throw.
            return shareCurrentFile(true);
        }

        public void setProgress(int progress) {
            WebResult(WebView,"javascript:try{MAIN.FileProgress('" + mod + "', "+ id +", " + progress + ");}catch (e){}");
        }

        public void downloadERROR(String kod, String text) {
            WebResult(WebView,"javascript:try{MAIN.FileDownload('" + escapeJs(mod) + "', "+id+", 0, false, '" + escapeJs(kod) + "', '" + escapeJs(text) + "');}catch (e){}");
            // Clearing DOWNLOAD keeps the next load from cancelling a download that has already
            // finished.
            DOWNLOAD = null;
        }

        public void clearCacheDev() {clearCacheDevice();}

        private String getFilePathSafe(File targetFile) {
            return targetFile != null ? targetFile.getAbsolutePath() : "null";
        }

        /**
         * Follows the cause chain looking for FileProvider's message for a path outside its
         * configured roots, which is the only IllegalArgumentException createShareUri recovers
         * from.
         */
        private boolean isFileProviderRootError(Throwable throwable) {
            Throwable current = throwable;
            while (current != null) {
                String message = current.getMessage();
                if (message != null && message.contains("Failed to find configured root that contains")) {
                    return true;
                }
                current = current.getCause();
            }
            return false;
        }

        /**
         * FileNotFoundException is caught before IOException because it is a subclass; an
         * IllegalArgumentException that reaches here is a FileProvider error that the copy
         * fallback did not handle.
         */
        private boolean shareCurrentFile(boolean successful) {
            try {
                Uri fileUri = createShareUri(file);
                share(fileUri, this, type, title, pack);

                if (successful) {
                    WebResult(WebView,
                            "javascript:try{MAIN.FileDownload('" + mod + "', "+ id +", 100, true, '', '');}catch (e){}");
                }

                return true;
            } catch (FileNotFoundException e) {
                downloadERROR(
                        "DOWNLOAD FNE",
                        "SHARE FILE NOT FOUND: [" + getFilePathSafe(file) + "] ERROR: [" + e.getMessage() + "]"
                );
            } catch (IllegalArgumentException e) {
                downloadERROR(
                        "FILE_PROVIDER_ROOT",
                        "SHARE FILE ERROR: [" + getFilePathSafe(file) + "] ERROR: [" + e.getMessage() + "]"
                );
            } catch (IOException e) {
                downloadERROR(
                        "PATH_NOT_FOUND",
                        "SHARE COPY ERROR: [" + getFilePathSafe(file) + "] ERROR: [" + e.getMessage() + "]"
                );
            } catch (Exception e) {
                downloadERROR(
                        "DOWNLOAD_UNKNOWN",
                        "SHARE ERROR: [" + getFilePathSafe(file) + "] ERROR: [" + e.getMessage() + "]"
                );
            }

            return false;
        }

        private Uri createShareUri(File targetFile) throws IOException {
            if (targetFile == null || !targetFile.exists()) {
                throw new FileNotFoundException("File not found: " + getFilePathSafe(targetFile));
            }

            try {
                return FileProvider.getUriForFile(
                        context.getApplicationContext(),
                        FILE_PROVIDER_AUTHORITY,
                        targetFile
                );
            } catch (IllegalArgumentException e) {
                // Other argument errors are rethrown unchanged and end up as FILE_PROVIDER_ROOT in
                // shareCurrentFile.
                if (!isFileProviderRootError(e)) {
                    throw e;
                }

                Log.w("FILE_PROVIDER", "Unsupported storage path, creating internal copy: " + targetFile.getAbsolutePath());

                File internalFile = copyToInternalCache(targetFile);
                // file and dirUse are switched to the copy so that later error messages and
                // callers refer to the file actually shared; a second getUriForFile failure
                // propagates.
                file = internalFile;
                dirUse = 2;

                return FileProvider.getUriForFile(
                        context.getApplicationContext(),
                        FILE_PROVIDER_AUTHORITY,
                        internalFile
                );
            }
        }

        private File copyToInternalCache(File sourceFile) throws IOException {
            File targetDir = new File(context.getCacheDir(), "shared");
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw new IOException("Cannot create directory: " + targetDir);
            }

            // The millisecond timestamp prefix keeps repeated copies of the same name from
            // overwriting each other.
            File targetFile = new File(
                    targetDir,
                    System.currentTimeMillis() + "_" + sourceFile.getName()
            );

            try (
                    InputStream input = new FileInputStream(sourceFile);
                    FileOutputStream output = new FileOutputStream(targetFile)
            ) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
                output.flush();
            }

            // A copy whose length differs from the source is deleted and reported as an
            // IOException, which shareCurrentFile turns into PATH_NOT_FOUND.
            if (targetFile.length() != sourceFile.length()) {
                boolean deleted = targetFile.delete();
                throw new IOException(
                        "Copy size mismatch; source=" + sourceFile.length()
                                + ", target=" + targetFile.length()
                                + ", deleted=" + deleted
                );
            }

            return targetFile;
        }
    }

}
