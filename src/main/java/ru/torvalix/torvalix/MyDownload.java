/*
 * Downloads one file from an HTTP(S) URL into a target file on a background thread, and shows
 * progress and the outcome in an indefinite Snackbar. The constructor checks its inputs and starts
 * the first attempt. Each attempt uses one of four transfer methods, and a watchdog that runs
 * every second cancels an attempt that has reported no progress for 25 seconds. Every failure goes
 * through fail, which sorts it into a category and then either flags a retry or sends one combined
 * error report through sendFile.downloadERROR. A flagged retry runs after cleanup with the next
 * method, and sometimes with another target file. The connection, streams and timer are held in
 * volatile fields so that cancel can close them from the worker thread, the watchdog thread or the
 * snackbar action.
 */
package ru.torvalix.torvalix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * Each instance drives a single download, started from its constructor. The watchdog scheduler is
 * shut down when the worker ends without a retry, so startDownload cannot arm the watchdog again
 * after that.
 */
public class MyDownload {
    /**
     * fail and checkFileSave retry only while downloadTry < 3. Attempts 1 and 2 can retry; a
     * failure on attempt 3 is reported.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 3;
    private final Main.SendFile sendFile;
    private final Activity activity;
    private final Context context;
    /**
     * Copy of sendFile.dirUse used in error records; setTargetFile refreshes it whenever the
     * target changes.
     */
    private int dirUse = 1;
    private URL fileUrl = null;
    /**
     * Expected byte count, first taken from the constructor. openDownloadConnection replaces it
     * only with a positive Content-Length, while download0 always overwrites it and can set it to
     * -1. A value of 0 or less disables the percentage display and the exact size check.
     */
    private int fileSize = 0;
    private final boolean prefCheckFilesize;
    /**
     * Highest percent shown so far in this attempt; it is reset per attempt, so within one attempt
     * the display only moves up.
     */
    private int progressLast = 0;
    /**
     * Transfer method index in 0..3; each retry advances it by one, and 3 wraps to 0.
     */
    private int downloadMethod = 0;
    private static final int DOWNLOAD_METHOD_COUNT = 4;
    private File file = null;
    /**
     * Counts attempts since construction; selectDownload increments it, and retries never reset
     * it.
     */
    private int downloadTry = 0;
    /**
     * Guarded by downloadErrorLock; it limits the error report to one send until
     * resetRememberedDownloadErrors runs.
     */
    private boolean downloadErrorSent = false;
    /**
     * Set by fail or checkFileSave during an attempt. The worker thread reads it only after cancel
     * has cleaned up.
     */
    private boolean retryAfterCleanup = false;
    private final Object downloadErrorLock = new Object();
    /**
     * Holds one record per failed attempt, joined with " || "; it is emptied when sent or reset.
     */
    private final StringBuilder downloadErrorMemory = new StringBuilder();

    /**
     * Time of the last snackbar progress refresh, used to limit refreshes to one per 200 ms.
     */
    private long snackUpdateTime = 0;
    private String snackbarText = "";
    private int snackbarAction = 1;
    private boolean snackbarAutoClose = false;
    /**
     * Written by the transfer thread on every chunk and read by the watchdog thread, hence
     * volatile.
     */
    private volatile long lastProgressAtMs = SystemClock.elapsedRealtime();
    /**
     * Set only by the snackbar action. It makes the transfer loops return, turns fail into a
     * cancel message and blocks further retries.
     */
    private volatile boolean downloadCancel = false;
    /**
     * Volatile so that cancel, running on another thread, sees and closes the connection and
     * streams the worker opened.
     */
    private volatile HttpURLConnection CONN = null;
    private volatile InputStream FIS = null;
    private volatile FileOutputStream FOS = null;
    private volatile ReadableByteChannel RC = null;
    private volatile FileChannel FC = null;
    private volatile ScheduledFuture<?> TIMER = null;
    /**
     * Runs only the stall watchdog; it is shut down when a worker ends without flagging a retry.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private Snackbar snackbar = null;
    private final View RootLayout;

    // Принудительное обновление snackbar
    private final Handler snackbarHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so that removeCallbacks matches the same instances that were posted.
     */
    private final Runnable dismissRunnable = this::snackbarDismiss;
    private final Runnable updateRunnable = this::snackbarUpdate;


    // Конструктор MyDownload
    public MyDownload(Activity activity, Context context, Main.SendFile sendFile, View RootLayout,
                      File file, String url, int size, int dirUse) {
        // Shows the progress snackbar first, then checks url and file. A blank URL or a null file
        // only shows an error and starts nothing. A malformed URL is reported straight to sendFile
        // without going through fail.
        this.activity = activity;
        this.context = context;
        this.sendFile = sendFile;
        this.file = file;
        this.fileSize = size;
        this.dirUse = dirUse;
        SharedPreferences settings = activity.getSharedPreferences("label", Context.MODE_PRIVATE);
        // floorMod keeps any stored value in 0..3; for example, -1 becomes 3 and 5 becomes 1.
        downloadMethod = Math.floorMod(settings.getInt("downloadMethod", 0), DOWNLOAD_METHOD_COUNT);
        prefCheckFilesize = settings.getBoolean("checkFilesize", true);
        this.RootLayout = RootLayout;

        // создаем snackbar
        snackCreate(0, context.getString(R.string.downloadProgress));

        // Проверяем URL
        if (url == null || url.trim().isEmpty()) {
            // Ошибка LINK
            SnackText(1, context.getString(R.string.downloadErrorLink), false);
            return;
        }
        if (file == null) {
            // Ошибка PATH
            SnackText(1, context.getString(R.string.downloadErrorNotLoad), false);
            return;
        }

        if (!url.isEmpty()) {
            try {
                fileUrl = new URL(url);
                downloadTry = 0;
                // Passing false keeps the stored method and clears any remembered errors.
                startDownload(false);
            } catch (MalformedURLException e) {
                SnackText(1, context.getString(R.string.downloadErrorLink), false);
                sendFile.downloadERROR("URL FORMAT", "SIZE:" + fileSize + " | PATH:" + file.getAbsolutePath() + " | URL:" + fileUrl + " | ERROR: " + e.getMessage());
            }
        }
    }

    /**
     * Arms the watchdog and starts a worker thread for one attempt. If a retry was flagged, that
     * worker calls startDownload(true) after cleanup, so retries chain one thread after another.
     */
    private void startDownload(boolean nextMethod) {
        if (!nextMethod) {
            // Only a fresh start clears the error log; retries keep appending, so the final report
            // lists every attempt.
            resetRememberedDownloadErrors();
        }
        // Reset before the timer is armed, so a stale stamp from the previous attempt cannot trip
        // it at once.
        lastProgressAtMs = SystemClock.elapsedRealtime();
        // Keeps at most one watchdog task scheduled.
        if (TIMER != null) TIMER.cancel(true);
        TIMER = scheduler.scheduleWithFixedDelay(
                () -> {
                    long silenceMs = SystemClock.elapsedRealtime() - lastProgressAtMs;
                    // After more than 25 s with no chunk, it closes everything through cancel so
                    // the blocked transfer can end. It does not set downloadCancel, so the outcome
                    // is handled as an ordinary failure, not as a user cancel.
                    if (!downloadCancel && silenceMs > 25000) {
                        SnackText(1, context.getString(R.string.downloadErrorConnection), false);
                        cancel();
                    }
                }, 1, 1, TimeUnit.SECONDS);

        new Thread(() -> {
            // Reset inside the new thread before the attempt, so state from the previous attempt
            // does not carry over.
            retryAfterCleanup = false;
            progressLast = 0;
            snackUpdateTime = 0;
            try {
                selectDownload(nextMethod);
            } finally {
                // Runs even after an early return or an exception, closing streams, the connection
                // and the watchdog before the retry decision.
                cancel();
            }
            // A user cancel overrides a pending retry.
            if (retryAfterCleanup && !downloadCancel) {
                retryAfterCleanup = false;
                startDownload(true);
            } else scheduler.shutdown();
        }).start();
    }

    private void selectDownload(boolean nextMethod) {
        // Rotation happens here; for example, if method 3 failed, the next attempt uses method 0.
        if (nextMethod) downloadMethod = (downloadMethod + 1) % DOWNLOAD_METHOD_COUNT;
        downloadTry++;
        progressLast = 0;
        snackUpdateTime = 0;
        // Passing autoClose false also cancels any pending auto-dismiss left from the previous
        // attempt.
        SnackText(0, context.getString(R.string.downloadProgress) + " 0%", false);
        // Стартуем с текущим методом загрузки!
        if (downloadMethod == 0) download0();
        else if (downloadMethod == 1) download1();
        else if (downloadMethod == 2) download2();
        else if (downloadMethod == 3) download3();
        else download0();
    }

    /**
     * Method 0 is a plain stream copy with its own connection setup. It calls fail directly for a
     * non-2xx code and does not check for ENOSPC. fail still matches ENOSPC in the message, so a
     * full disk reaches the no-space branch.
     */
    public void download0() {
        int responseCode;
        try {
            // Подключение и получение кода ответа с сервера
            CONN = (HttpURLConnection) fileUrl.openConnection();
            CONN.setInstanceFollowRedirects(true);
            CONN.setConnectTimeout(10000);
            CONN.setReadTimeout(20000);
            responseCode = CONN.getResponseCode();
            // Проверка кода ответа 2xx
            if (responseCode >= 200 && responseCode < 300) {
                // A missing length gives -1, which disables percentages and makes checkFileSave
                // fall back to the 1000-byte minimum.
                fileSize = CONN.getContentLength();
                FIS = CONN.getInputStream();
                // Создаем файл
                FOS = new FileOutputStream(file.getAbsolutePath());
                byte[] buffer = new byte[8192];
                long total = 0;
                int bytesRead;
                while ((bytesRead = FIS.read(buffer)) != -1) {
                    // Если загрузку прервали выходим
                    if (downloadCancel) return;
                    // Пишем в файл
                    FOS.write(buffer, 0, bytesRead);
                    total = total + bytesRead;
                    setProgress(total);
                }
                // Runs inside this try, so any exception it raises, including one from
                // sendFile.downloadOK, is sorted by the catches below.
                checkFileSave();
            } else {
                // Сервер вернул код ошибки
                fail(0,DownloadError.HTTP_ERROR, responseCode, new IOException("HTTP code:"+responseCode+" HTTP_ERROR"));
            }
        } catch (SSLException e) { fail(0,DownloadError.SSL, -1, e);
        } catch (UnknownHostException | SocketException e) { fail(0, DownloadError.NETWORK, -1, e);
        } catch (SocketTimeoutException e) { fail(0, DownloadError.TIMEOUT, -1, e);
        } catch (IOException e) { fail(0, DownloadError.IO, -1, e);
        } catch (IllegalArgumentException e) {
            if (isFileProviderRootError(e)) { fail(0, DownloadError.FILE_PROVIDER, -1, e); }
            else { fail(0, DownloadError.UNKNOWN,-1, e); }
        } catch (Exception e) { fail(0, DownloadError.UNKNOWN, -1, e); }
    }

    /**
     * Shared setup for methods 1 to 3. It throws HttpStatusException for any non-2xx code, keeping
     * the status, and leaves the response body in FIS for the caller.
     */
    private void openDownloadConnection() throws IOException {
        CONN = (HttpURLConnection) fileUrl.openConnection();
        CONN.setInstanceFollowRedirects(true);
        CONN.setConnectTimeout(10000);
        CONN.setReadTimeout(20000);
        CONN.setUseCaches(false);
        int responseCode = CONN.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            throw new HttpStatusException(responseCode);
        }
        int contentLength = CONN.getContentLength();
        // Only a positive length replaces the size passed in; a length of -1 keeps the
        // constructor's value.
        if (contentLength > 0) fileSize = contentLength;
        FIS = CONN.getInputStream();
    }

    /**
     * Method 1 copies through NIO channels in steps of up to 8192 bytes, writing each step at an
     * explicit file position.
     */
    private void download1() {
        try {
            openDownloadConnection();
            RC = Channels.newChannel(FIS);
            FOS = new FileOutputStream(file);
            FC = FOS.getChannel();

            long position = 0;
            long transferred;
            // transferFrom returns 0 once the source has no more bytes, which ends the loop.
            // position is the file offset for the next step.
            while ((transferred = FC.transferFrom(RC, position, 8192)) > 0) {
                if (downloadCancel) return;
                position += transferred;
                setProgress(position);
            }
            checkFileSave();
        } catch (HttpStatusException e) {
            fail(1, DownloadError.HTTP_ERROR, e.getStatusCode(), e);
        } catch (UnknownHostException | SocketException e) {
            fail(1, DownloadError.NETWORK, -1, e);
        } catch (SocketTimeoutException e) {
            fail(1, DownloadError.TIMEOUT, -1, e);
        } catch (SSLException e) {
            fail(1, DownloadError.SSL, -1, e);
        } catch (FileNotFoundException e) {
            fail(1, DownloadError.IO, -1, e);
        } catch (IOException e) {
            // ENOSPC in the message marks a full disk. Other I/O errors stay IO, so fail can still
            // look for EACCES, EPERM or EROFS.
            fail(1, containsError(e.getMessage(), "ENOSPC") ? DownloadError.NO_SPACE : DownloadError.IO, -1, e);
        } catch (IllegalArgumentException e) {
            fail(1, isFileProviderRootError(e) ? DownloadError.FILE_PROVIDER : DownloadError.UNKNOWN, -1, e);
        } catch (Exception e) {
            fail(1, DownloadError.UNKNOWN, -1, e);
        }
    }

    /**
     * Method 2 uses the same read/write loop as method 0, but with openDownloadConnection's HTTP
     * handling, cache setting and size rule.
     */
    public void download2() {
        try {
            openDownloadConnection();
            FOS = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int bytesRead;
            while ((bytesRead = FIS.read(buffer)) != -1) {
                if (downloadCancel) return;
                FOS.write(buffer, 0, bytesRead);
                total = total + bytesRead;
                setProgress(total);
            }
            checkFileSave();
        } catch (HttpStatusException e) {
            fail(2, DownloadError.HTTP_ERROR, e.getStatusCode(), e);
        } catch (UnknownHostException | SocketException e) {
            fail(2, DownloadError.NETWORK, -1, e);
        } catch (SocketTimeoutException e) {
            fail(2, DownloadError.TIMEOUT, -1, e);
        } catch (SSLException e) {
            fail(2, DownloadError.SSL, -1, e);
        } catch (FileNotFoundException e) {
            fail(2, DownloadError.IO, -1, e);
        } catch (IOException e) {
            fail(2, containsError(e.getMessage(), "ENOSPC") ? DownloadError.NO_SPACE : DownloadError.IO, -1, e);
        } catch (IllegalArgumentException e) {
            fail(2, isFileProviderRootError(e) ? DownloadError.FILE_PROVIDER : DownloadError.UNKNOWN, -1, e);
        } catch (Exception e) {
            fail(2, DownloadError.UNKNOWN, -1, e);
        }
    }

    /**
     * Method 3 copies with Files.copy and REPLACE_EXISTING, which needs Android 8 or newer.
     */
    public void download3() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // fail has a branch for exactly this case that flags a retry, and that retry
                // rotates to method 0; it still uses up one attempt.
                fail(3, DownloadError.UNKNOWN, -1, new IOException("Files.copy requires Android 8 or newer"));
                return;
            }
            openDownloadConnection();
            // Files.copy never checks downloadCancel; only closing FIS from cancel() stops it. It
            // reads through a stream that reports progress, so a long copy keeps the watchdog away.
            long[] total = {0};
            Files.copy(new FilterInputStream(FIS) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int bytesRead = super.read(b, off, len);
                    // The byte count lives in a one-element array because the anonymous class
                    // cannot assign to a local variable.
                    if (bytesRead > 0) setProgress(total[0] += bytesRead);
                    return bytesRead;
                }
            }, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            checkFileSave();
        } catch (HttpStatusException e) {
            fail(3, DownloadError.HTTP_ERROR, e.getStatusCode(), e);
        } catch (UnknownHostException | SocketException e) {
            fail(3, DownloadError.NETWORK, -1, e);
        } catch (SocketTimeoutException e) {
            fail(3, DownloadError.TIMEOUT, -1, e);
        } catch (SSLException e) {
            fail(3, DownloadError.SSL, -1, e);
        } catch (FileNotFoundException e) {
            fail(3, DownloadError.IO, -1, e);
        } catch (IOException e) {
            fail(3, containsError(e.getMessage(), "ENOSPC") ? DownloadError.NO_SPACE : DownloadError.IO, -1, e);
        } catch (IllegalArgumentException e) {
            fail(3, isFileProviderRootError(e) ? DownloadError.FILE_PROVIDER : DownloadError.UNKNOWN, -1, e);
        } catch (Exception e) {
            fail(3, DownloadError.UNKNOWN, -1, e);
        }
    }

    /**
     * Walks the whole cause chain, so a wrapped FileProvider root error is still found; a null
     * message at any level is skipped.
     */
    private boolean isFileProviderRootError(Throwable error) {
        Throwable current = error;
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
     * Used only in log text, so a null file prints as "null" instead of throwing.
     */
    private String getFilePathSafe(File targetFile) {
        return targetFile != null ? targetFile.getAbsolutePath() : "null";
    }

    /**
     * Substring test that accepts null, used to find errno names such as ENOSPC in exception
     * messages.
     */
    private boolean containsError(String message, String errorCode) {
        return message != null && message.contains(errorCode);
    }

    /**
     * Tries choice 1, then choice 2, skipping whichever one sendFile.dirUse already holds. It
     * returns false if neither builds a file.
     */
    private boolean selectInternalDirectory() {
        File nextFile = null;
        if (sendFile.dirUse != 1) nextFile = sendFile.buildTargetFileNext(1);
        if (nextFile == null && sendFile.dirUse != 2) nextFile = sendFile.buildTargetFileNext(2);
        return setTargetFile(nextFile);
    }

    /**
     * Tries the other three choices of 1..4 in cyclic order after the current one; for example,
     * current 3 tries 4, then 1, then 2. The first non-null file becomes the target.
     */
    private boolean selectNextDirectory() {
        int currentDirUse = sendFile.dirUse;
        for (int offset = 1; offset < 4; offset++) {
            // Shifts the 1-based choice to 0-based, adds the offset, wraps with % 4 and adds 1
            // back; for example, current 4 with offset 1 gives 1.
            int nextDirUse = ((currentDirUse - 1 + offset) % 4) + 1;
            File nextFile = sendFile.buildTargetFileNext(nextDirUse);
            if (nextFile != null) return setTargetFile(nextFile);
        }
        return false;
    }

    /**
     * Points both this download and sendFile at the new file, then copies sendFile.dirUse, which
     * the build call may have changed.
     */
    private boolean setTargetFile(File newFile) {
        if (newFile == null) return false;
        file = newFile;
        sendFile.file = newFile;
        dirUse = sendFile.dirUse;
        return true;
    }

    /**
     * Central failure handler for all methods. It records the error, then either sets
     * retryAfterCleanup for the worker to act on after cleanup, or shows a message and sends the
     * combined report. It never restarts the download itself. After a user cancel it only shows
     * the cancel text and records nothing.
     */
    public void fail(int method, DownloadError errorType, int httpCode, Exception exception) {
        String errorMessage = exception != null ? exception.getMessage() : null;
        if (downloadCancel) {
            SnackText(1, context.getString(R.string.downloadCancel), true);
        } else {
            // Recorded before the decision, so both a retry and a final report include this
            // attempt.
            rememberDownloadError(method, errorType, httpCode, exception);
            // downloadTry already counts this attempt, so a value of 3 means no attempts remain.
            if (downloadTry < MAX_DOWNLOAD_ATTEMPTS) {
                if (errorType == DownloadError.HTTP_ERROR) {
                    // Listed temporary codes retry with the next method; any other code, for
                    // example 404, ends the download at once.
                    if (isRetryableHttpCode(httpCode)) {
                        retryAfterCleanup = true;
                    } else {
                        SnackText(1, "Ошибка HTTP " + httpCode, true);
                        sendRememberedDownloadErrors("HTTP_ERROR",
                                "CODE: [" + httpCode + "] ERROR: [" + errorMessage + "] URL: [" + fileUrl
                                        + "] METHOD: [" + method + "]");
                    }
                } else if (errorType == DownloadError.NETWORK || errorType == DownloadError.TIMEOUT) {
                    // This message stays until the retry's 0% text replaces it.
                    SnackText(1, context.getString(R.string.downloadErrorConnection), false);
                    retryAfterCleanup = true;
                } else if (errorType == DownloadError.NO_SPACE || containsError(errorMessage, "ENOSPC")) {
                    // Cache cleanup runs before the switch to another target choice, whether or
                    // not one is found.
                    sendFile.clearCacheDev();
                    if (selectNextDirectory()) retryAfterCleanup = true;
                    else {
                        SnackText(1, context.getString(R.string.downloadErrorNoSpace), false);
                        sendRememberedDownloadErrors("NO_SPACE", "NO_SPACE");
                    }
                } else if (errorType == DownloadError.IO && exception instanceof FileNotFoundException) {
                    // A missing path moves to the next target choice; it is reported only when no
                    // other choice builds a file.
                    if (selectNextDirectory()) retryAfterCleanup = true;
                    else {
                        SnackText(1, context.getString(R.string.downloadErrorNotPath1), false);
                        sendRememberedDownloadErrors("PATH_NOT_FOUND", "FILE_NOT_FOUND");
                    }
                } else if (errorType == DownloadError.IO && (containsError(errorMessage, "EACCES")
                        || containsError(errorMessage, "EPERM") || containsError(errorMessage, "EROFS"))) {
                    // Permission and read-only file system errors also move to another target
                    // choice before being reported.
                    if (selectNextDirectory()) retryAfterCleanup = true;
                    else {
                        SnackText(1, context.getString(R.string.downloadErrorNotPath1), false);
                        sendRememberedDownloadErrors("PATH_NOT_FOUND", "NO_WRITABLE_DIRECTORY");
                    }
                } else if (errorType == DownloadError.FILE_PROVIDER) {
                    // Root errors try only choices 1 and 2.
                    if (selectInternalDirectory()) retryAfterCleanup = true;
                    else {
                        SnackText(1, context.getString(R.string.downloadErrorNotPath), false);
                        sendRememberedDownloadErrors("FILE_PROVIDER_ROOT", "NO_CONFIGURED_ROOT");
                    }
                } else if (errorType == DownloadError.UNKNOWN && method == 3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Files.copy is missing here, so the next attempt rotates to another method
                    retryAfterCleanup = true;
                } else if (errorType == DownloadError.SSL) {
                    // SSL failures are reported at once, even when attempts remain.
                    SnackText(1, context.getString(R.string.downloadErrorConnection), false);
                    sendRememberedDownloadErrors("SSL_ERROR", "SSL_CONNECTION_FAILED");
                } else {
                    // The suffix "1" sets this message apart from the "2" shown when attempts run
                    // out.
                    SnackText(1, context.getString(R.string.downloadErrorConnection) + "1", false);
                    sendRememberedDownloadErrors("DOWNLOAD_UNKNOWN", "UNKNOWN_ERROR");
                }
            } else {
                // Once attempts are used up, getFinalErrorCode picks the report code, whatever the
                // last type was.
                SnackText(1, context.getString(R.string.downloadErrorConnection) + "2", false);
                sendRememberedDownloadErrors(getFinalErrorCode(errorType, errorMessage), "MAX_ATTEMPTS_REACHED");
            }
        }
    }

    /**
     * Closes and clears the file side and the response stream. The connection and timer are left
     * for cancel in the worker's finally.
     */
    private void closeFileStreams() {
        try { if (FC != null) FC.close(); } catch (Exception ignored) {}
        try { if (FOS != null) { FOS.flush(); FOS.close(); } } catch (Exception ignored) {}
        try { if (RC != null) RC.close(); } catch (Exception ignored) {}
        try { if (FIS != null) FIS.close(); } catch (Exception ignored) {}
        FC = null;
        FOS = null;
        RC = null;
        FIS = null;
    }

    /**
     * Checks the result after the transfer loop ends normally, and either finishes, flags a retry
     * or reports the failure.
     */
    private void checkFileSave() {
        closeFileStreams();
        // Если файл не существует или размер неверный, пробуем повторно
        if (file != null && file.exists() && ((prefCheckFilesize && fileSize > 0) ? file.length() == fileSize : file.length() > 1000) && sendFile.downloadOK()) {
            // Success clears the log, so earlier failed attempts are never reported.
            resetRememberedDownloadErrors();
            SnackText(0, context.getString(R.string.downloadOk), true);
        } else {
            // Recorded under the current method index, since this check has no method argument.
            rememberDownloadError(downloadMethod, DownloadError.INVALID_FILE, -1, "Downloaded file is missing or has invalid size");
            if (downloadTry < MAX_DOWNLOAD_ATTEMPTS) {
                retryAfterCleanup = true;
            } else {
                SnackText(1, context.getString(R.string.downloadErrorNotLoad), false);
                sendRememberedDownloadErrors("DOWNLOAD FNE", "INVALID_DOWNLOADED_FILE");
                // The bad file is deleted only after the last attempt; earlier retries write to
                // the same file again.
                if (file != null && file.exists() && !file.delete()) Log.w("DOWNLOAD", "Failed to delete file: " + file.getAbsolutePath());
            }
        }
    }


    /**
     * Called for each chunk. It always refreshes the watchdog stamp, but updates the snackbar at
     * most every 200 ms and only when the rounded percent rises.
     */
    private void setProgress(long load) {
        lastProgressAtMs = SystemClock.elapsedRealtime();
        if (lastProgressAtMs - snackUpdateTime > 200) {
            // For example, 254,000 of 1,000,000 bytes gives 25.4, shown as 25%. An unknown size
            // gives -1, and no text is set.
            double progress = fileSize > 0 ? ((double) load / fileSize) * 100 : -1;
            if (progress > 0) {
                int progressNow = (int) Math.round(progress);
                if (progressNow > progressLast) {
                    // Passing downloadCancel as autoClose makes text set after a cancel close
                    // itself.
                    SnackText(0, context.getString(R.string.downloadProgress) + " " + progressNow + "%", downloadCancel);
                    progressLast = progressNow;
                }
            }
            snackUpdateTime = lastProgressAtMs;
        }
    }


    // Обновление snackbar
    private void SnackText(int action, String text, boolean autoClose) {
        // Called from worker and watchdog threads. It stores the text and posts one update to the
        // main thread 10 ms later, dropping any pending update, so rapid calls show only the last
        // text. It does nothing once the action has cleared the snackbar.
        if (snackbar != null) {
            snackbarAutoClose = autoClose;
            snackbarText = text;
            snackbarAction = action;
            snackbarHandler.removeCallbacks(updateRunnable);
            snackbarHandler.postDelayed(updateRunnable, 10);
        }
    }

    private void snackbarDismiss() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Runs on the main thread and applies the state last stored by SnackText.
     */
    private void snackbarUpdate() {
        if (snackbar != null) {
            snackbar.setText(snackbarText);
            // Action 1 marks an error or final state, so the spinner added by snackCreate is
            // removed.
            if (snackbarAction == 1) {

                View snackView = snackbar.getView();
                ViewGroup contentLayout = (ViewGroup) snackView;
                View wrapper = contentLayout.getChildAt(0);

                if (wrapper instanceof ViewGroup) {
                    ViewGroup contentView = (ViewGroup) wrapper;

                    // Уменьшаем вероятность удалить действие для CloseButton

                    if (contentView.getChildCount() > 2) {
                        //  Удаление ProgressBar[0]
                        if (contentView.getChildAt(0) instanceof ProgressBar) {
                            // Removing index 0 only when there are more than two children and it
                            // is a ProgressBar keeps the text and action views in place.
                            contentView.removeViewAt(0);
                        }
                    }
                }
            }
            // Every update cancels a pending auto-dismiss; only autoClose text arms it again, for
            // 3 s.
            snackbarHandler.removeCallbacks(dismissRunnable);
            if (snackbarAutoClose)
                snackbarHandler.postDelayed(dismissRunnable, 3000);
        }
    }

    /**
     * Builds an indefinite snackbar anchored above the bottom navigation when that view exists.
     * Action 0 inserts a spinner as the first child of the content layout.
     */
    public void snackCreate(int action, String text) {
        snackbar = Snackbar.make(RootLayout, text, Snackbar.LENGTH_INDEFINITE);
        View bottomNavigation = activity.findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null)
            snackbar.setAnchorView(bottomNavigation);
        if (action == 0) {
            View snackView = snackbar.getView();
            ViewGroup contentLayout = (ViewGroup) snackView;
            View wrapper = contentLayout.getChildAt(0);
            if (wrapper instanceof ViewGroup) {
                ViewGroup contentView = (ViewGroup) wrapper;
                ProgressBar progressBar = new ProgressBar(context);
                contentView.addView(progressBar, 0);
            }
        }
        String btnText;
        if (action == 0) {
            btnText = context.getString(R.string.cancel);
        } else {
            btnText = context.getString(R.string.close);
        }
        // Both labels run the same handler, which stops the download and drops the snackbar so
        // later SnackText calls do nothing.
        snackbar.setAction(btnText, v -> {
            // Set before cancel runs, so the loops and fail see a user cancel rather than an
            // error.
            downloadCancel = true;
            // Старт в отдельном потоке
            new Thread(this::cancel).start();
            snackbar.dismiss(); // Отключаем snackbar
            snackbar = null;    // Удаляем из памяти
        });
        snackbar.show();
    }

    // Это действие для прерывания загрузки
    public void cancel() {

        // Cleanup called from the worker's finally, the watchdog and the snackbar action; it may
        // run more than once or at the same time from different threads. Each close is tried on
        // its own and its errors are ignored. Closing FIS is what interrupts a read or Files.copy
        // in progress. It does not shut down the scheduler.
        try {
            if (FIS != null) FIS.close();
        } catch (Exception ignored) {
        }
        try {
            if (FOS != null) {
                FOS.flush();
                FOS.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (FC != null) FC.close();
        } catch (Exception ignored) {
        }
        try {
            if (RC != null) RC.close();
        } catch (Exception ignored) {
        }
        try {
            if (CONN != null) CONN.disconnect();
        } catch (Exception ignored) {
        }
        try {
            if (TIMER != null) TIMER.cancel(true);
        } catch (Exception ignored) {
        }

        FIS = null;
        FOS = null;
        FC = null;
        RC = null;
        CONN = null;
        TIMER = null;
    }

    /**
     * Reads file.length() when called, so each record shows how many bytes were actually written
     * by then.
     */
    private void rememberDownloadError(int method, DownloadError errorType, int httpCode, String errorMessage) {
        String errorText = "ATTEMPT: [" + downloadTry + "] METHOD: [" + method + "] "
                + "ERROR TYPE: [" + errorType + "] "
                + "HTTP CODE: [" + httpCode + "] "
                + "ERROR: [" + errorMessage + "] "
                + "DIR USE: [" + dirUse + "] "
                + "SIZE: [" + fileSize + "] "
                + "SIZE FILE: [" + (file != null ? file.length() : 0) + "] "
                + "PATH: [" + getFilePathSafe(file) + "] "
                + "URL: [" + fileUrl + "]";
        synchronized (downloadErrorLock) {
            if (downloadErrorMemory.length() > 0) downloadErrorMemory.append(" || ");
            downloadErrorMemory.append(errorText);
        }
    }

    /**
     * Overload taking an exception; a null exception is recorded with a null message.
     */
    private void rememberDownloadError(int method, DownloadError errorType, int httpCode, Exception exception) {
        rememberDownloadError(method, errorType, httpCode, exception != null ? exception.getMessage() : null);
    }

    /**
     * Maps the type to the code sent after the last attempt. NETWORK, TIMEOUT, UNKNOWN and IO
     * without a permission errno all fall through to "DOWNLOAD CONN 1".
     */
    private String getFinalErrorCode(DownloadError errorType, String errorMessage) {
        if (errorType == DownloadError.HTTP_ERROR) return "HTTP_ERROR";
        if (errorType == DownloadError.FILE_PROVIDER) return "FILE_PROVIDER_ROOT";
        if (errorType == DownloadError.SSL) return "SSL_ERROR";
        if (errorType == DownloadError.NO_SPACE || containsError(errorMessage, "ENOSPC")) return "NO_SPACE";
        if (errorType == DownloadError.INVALID_FILE) return "DOWNLOAD FNE";
        if (errorType == DownloadError.IO && (containsError(errorMessage, "EACCES") || containsError(errorMessage, "EPERM")
                || containsError(errorMessage, "EROFS"))) return "PATH_NOT_FOUND";
        return "DOWNLOAD CONN 1";
    }

    /**
     * Sends at most once per download: the flag is set and the log taken and cleared under the
     * lock, and sendFile is called outside it.
     */
    private void sendRememberedDownloadErrors(String errorCode, String finalReason) {
        String errorsForSend;
        synchronized (downloadErrorLock) {
            if (downloadErrorSent) return;
            downloadErrorSent = true;
            errorsForSend = downloadErrorMemory.toString();
            downloadErrorMemory.setLength(0);
        }
        String combinedError = "FINAL REASON: [" + finalReason + "] "
                + "TOTAL ATTEMPTS: [" + downloadTry + "] "
                + "ERRORS: [" + errorsForSend + "]";
        sendFile.downloadERROR(errorCode, combinedError);
    }

    /**
     * Called on a fresh start and on success, which allows a new report to be sent.
     */
    private void resetRememberedDownloadErrors() {
        synchronized (downloadErrorLock) {
            downloadErrorMemory.setLength(0);
            downloadErrorSent = false;
        }
    }

    /**
     * Request timeout, too early, too many requests, and internal, bad gateway, unavailable and
     * gateway timeout server errors are retried; all other codes are reported at once.
     */
    private boolean isRetryableHttpCode(int httpCode) {
        return httpCode == 408 || httpCode == 425 || httpCode == 429 || httpCode == 500 || httpCode == 502
                || httpCode == 503 || httpCode == 504;
    }

    /**
     * Carries the status code from openDownloadConnection to the catch clauses. Since it is an
     * IOException, each method catches it before the generic IOException clause.
     */
    private static class HttpStatusException extends IOException {
        private final int statusCode;

        HttpStatusException(int statusCode) {
            super("HTTP code: " + statusCode);
            this.statusCode = statusCode;
        }

        int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Failure categories that fail and getFinalErrorCode branch on; INVALID_FILE is recorded only
     * by checkFileSave.
     */
    public enum DownloadError {
        NO_SPACE,
        NETWORK,
        TIMEOUT,
        SSL,
        HTTP_ERROR,
        IO,
        FILE_PROVIDER,
        INVALID_FILE,
        UNKNOWN
    }


}
