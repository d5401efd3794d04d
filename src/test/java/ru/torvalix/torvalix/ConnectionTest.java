/*
 * Checks the connection status bar. With internet checks aimed at a local host, a closed port 80
 * gives the error status and the bridge answers no connection. Once the port is open, the bar
 * shows the ok status, the main page is loaded again and the bar hides. Server status sent by the
 * page is shown and answered back.
 */
package ru.torvalix.torvalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

public class ConnectionTest extends AppTest {
    private boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 40 rounds, each a 100 ms real wait for background threads and one simulated
        // second on the main looper, so about 40 simulated seconds in all.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idleFor(1000);
        }
        return done.getAsBoolean();
    }

    private String status() {
        // Empty when the bar is missing or hidden, so a hidden bar never matches a status text.
        return main.statusConnection != null && shown(main.statusConnection) ? main.statusConnection.getText().toString() : "";
    }

    @Test
    public void lossShownAfterRepeatedFailuresThenRecovery() throws Exception {
        prefs().edit().putBoolean("checkInternet", true).putString("checkHost", "127.0.0.1").commit();
        launch();
        assertTrue(waitFor(() -> status().equals(main.getString(R.string.connectionError))));
        assertEquals("false", bridge("IsConnect", ""));

        // Listening on port 80 of the checked address makes the host reachable; the socket closes
        // at the end of the block.
        try (ServerSocket host = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            main.WebView.loadUrl("about:blank");
            assertTrue(waitFor(() -> main.statusConnection.getText().toString().equals(main.getString(R.string.connectionOk))));
            assertEquals("true", bridge("IsConnect", ""));
            assertTrue(shadowOf(main.WebView).getLastLoadedUrl().startsWith("file:///android_asset/main.html?"));
            idleFor(5000);
            assertFalse(shown(main.statusConnection));

            // back after more than 30 minutes away: the page is loaded anew
            main.WebView.loadUrl("about:blank");
            main.CONNECTION.resume();
            // Puts the last-time mark 31 minutes back, past the 30-minute limit; the test then
            // waits for the app to reset it to 0.
            main.TIME = new Date().getTime() - 31 * 60 * 1000;
            assertTrue(waitFor(() -> main.TIME == 0));
            assertTrue(shadowOf(main.WebView).getLastLoadedUrl().startsWith("file:///android_asset/main.html?"));
        }
    }

    @Test
    public void serverStatusFromThePage() {
        launch();
        assertEquals("true", bridge("IsServer", ""));
        bridge("ServerStatus", "{\"s\":false,\"t\":\"Server down\"}");
        assertEquals("Server down", status());
        assertEquals("false", bridge("IsServer", ""));
        bridge("ServerStatus", "{\"s\":true,\"t\":\"Server back\"}");
        assertEquals("Server back", status());
        assertEquals("true", bridge("IsServer", ""));
    }
}
