/*
 * Drives picture sharing through the bridge's SendImg call against a local HTTP server. A picture
 * fetched by URL, or decoded from base64, is saved under files/pictures and shared through a
 * chooser with a content URI. Each outcome goes back to the page as a MAIN.FileDownload script.
 * The cases cover a retry after a server error, a missing file, reuse of a saved file without a
 * size check, a slow download that must not time out, and a malformed request. Downloads run off
 * the main thread, so the helpers poll with real sleeps and looper idles.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest extends AppTest {
    private HttpServer server;
    /**
     * Counts every request the server gets, across its threads, so tests can check retries and
     * restarts.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves 4 kB at /card.png, after answering the first `failures` requests with 503, and 404 elsewhere. */
    private String serve(int failures) throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            int n = requests.incrementAndGet();
            byte[] body = new byte[4096];
            // Any path but /card.png gets 404; on that path, requests 1 to failures get 503. For
            // failures = 1, request 1 gets 503 and request 2 gets 200.
            int code = !ex.getRequestURI().getPath().equals("/card.png") ? 404 : n <= failures ? 503 : 200;
            // A length of -1 means the error answers carry no body.
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private static String request(String id, String src, String name) {
        // The size field matches the 4096 bytes that are served.
        return "{\"mod\":\"card\",\"id\":\"" + id + "\",\"src\":\"" + src + "\",\"size\":4096,\"type\":\"image/png\",\"name\":\"" + name
                + "\",\"title\":\"Card\",\"pack\":\"\"}";
    }

    private Intent waitForShare() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, for the first started activity; null if none
        // starts.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
            Intent next = started();
            if (next != null) return next;
        }
        return null;
    }

    private boolean waitForPage(String script) throws InterruptedException {
        for (int i = 0; i < 100 && !told(script); i++) {
            Thread.sleep(50);
            idle();
        }
        return told(script);
    }

    @Test
    public void pictureFromUrlSavedAndShared() throws Exception {
        prefs().edit().putInt("downloadMethod", 2).commit();
        String host = serve(0);
        launch();
        bridge("SendImg", request("7", host + "/card.png", "card.png"));
        Intent chooser = waitForShare();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file provider maps files/pictures to this content URI, with the name taken from the
        // request.
        assertEquals("content://ru.torvalix.torvalix/pictures/card.png", stream.toString());
        File saved = new File(app.getFilesDir(), "pictures/card.png");
        assertEquals(4096, saved.length());
        // Id 7 finished at 100 percent with success and empty error fields.
        assertTrue(waitForPage("MAIN.FileDownload('card', 7, 100, true, '', '')"));
    }

    @Test
    public void retriedWithTheNextMethodAfterAServerError() throws Exception {
        prefs().edit().putInt("downloadMethod", 3).commit();
        // One 503 first; the share still comes after exactly two requests, so the second attempt
        // succeeded and its data was saved.
        String host = serve(1);
        launch();
        bridge("SendImg", request("8", host + "/card.png", "retry.png"));
        assertNotNull(waitForShare());
        assertEquals(2, requests.get());
        assertEquals(4096, new File(app.getFilesDir(), "pictures/retry.png").length());
    }

    @Test
    public void missingFileReportedToThePage() throws Exception {
        String host = serve(0);
        launch();
        bridge("SendImg", request("9", host + "/none.png", "none.png"));
        // A 404 is reported with 0 percent, failure and HTTP_ERROR after a single request, and
        // nothing is shared.
        assertTrue(waitForPage("MAIN.FileDownload('card', 9, 0, false, 'HTTP_ERROR'"));
        assertEquals(1, requests.get());
        assertNull(started());
    }

    @Test
    public void savedFileSharedWithoutDownloadWhenSizeIsNotChecked() throws Exception {
        File saved = new File(app.getFilesDir(), "pictures/old.png");
        saved.getParentFile().mkdirs();
        java.nio.file.Files.write(saved.toPath(), new byte[2000]);
        prefs().edit().putBoolean("checkFilesize", false).commit();
        launch();
        // With the size check off, the 2000-byte file already saved under this name is shared as
        // it is: the URL is never served here and the file keeps its 2000 bytes.
        bridge("SendImg", request("10", "http://127.0.0.1:9/old.png", "old.png"));
        assertNotNull(waitForShare());
        assertEquals(2000, saved.length());
    }

    private static String base64Request(String id, String base64, String name) {
        return "{\"mod\":\"st\",\"id\":\"" + id + "\",\"base64\":\"" + base64 + "\",\"type\":\"image/png\",\"name\":\"" + name
                + "\",\"title\":\"S\",\"pack\":\"\"}";
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as a device does
    public void base64PictureSavedAsPngAndShared() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 blank PNG, encoded with NO_WRAP so the base64 has no line breaks inside the JSON
        // string.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        launch();
        bridge("SendImg", base64Request("3", base64, "b.png"));
        assertNotNull(waitForShare());
        assertTrue(new File(app.getFilesDir(), "pictures/b.png").length() > 0);
        assertTrue(waitForPage("MAIN.FileDownload('st', 3, 100, true, '', '')"));

        // the same name again is written anew and shared
        bridge("SendImg", base64Request("4", base64, "b.png"));
        assertNotNull(waitForShare());
        assertTrue(waitForPage("MAIN.FileDownload('st', 4, 100, true, '', '')"));

        // data that is no picture is reported to the page and leaves no file
        bridge("SendImg", base64Request("5", "bm90IGFuIGltYWdl", "c.png"));
        // The failure carries the BASE64_ERROR code and 0 percent.
        assertTrue(waitForPage("MAIN.FileDownload('st', 5, 0, false, 'BASE64_ERROR'"));
        assertFalse(new File(app.getFilesDir(), "pictures/c.png").exists());
    }

    @Test
    public void slowCopyGoesOnWhileDataKeepsComing() throws Exception {
        prefs().edit().putInt("downloadMethod", 3).commit();
        // Each latch holds the server after a 1 kB part until the test releases it; the last 2 kB
        // follow, 4096 bytes in all.
        CountDownLatch[] parts = {new CountDownLatch(1), new CountDownLatch(1)};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/card.png", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(200, 4096);
            try {
                for (CountDownLatch part : parts) {
                    ex.getResponseBody().write(new byte[1024]);
                    ex.getResponseBody().flush();
                    // Waits at most 10 s per part, so a failed test cannot leave the server thread
                    // waiting for good.
                    part.await(10, TimeUnit.SECONDS);
                }
                ex.getResponseBody().write(new byte[2048]);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        server.start();
        launch();
        bridge("SendImg", request("11", "http://127.0.0.1:" + server.getAddress().getPort() + "/card.png", "slow.png"));
        // 40 s in all, never 25 s without data; the watchdog looks once a second
        for (CountDownLatch part : parts) {
            Thread.sleep(700);
            // The clock moves 20 s while the download waits for data; two steps make 40 s, with no
            // gap over 25 s.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
            // Real time for the once-a-second watchdog to see the moved clock.
            Thread.sleep(1300);
            idleFor(20);
            TextView snack = main.findViewById(com.google.android.material.R.id.snackbar_text);
            // No connection-error snackbar yet, so the pause was not taken as a stalled download.
            assertNotEquals(app.getString(R.string.downloadErrorConnection), snack.getText().toString());
            part.countDown();
        }
        assertNotNull(waitForShare());
        // A single request: the download was never restarted.
        assertEquals(1, requests.get());
        assertEquals(4096, new File(app.getFilesDir(), "pictures/slow.png").length());
    }

    @Test
    public void malformedRequestReported() throws Exception {
        launch();
        // A request without its other fields is reported to the page with a 'JSON Parse' error.
        bridge("SendImg", "{\"mod\":\"card\"}");
        assertTrue(waitForPage("'JSON Parse'"));
    }
}
