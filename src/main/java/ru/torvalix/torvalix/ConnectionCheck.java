/*
 * Watches whether the device can reach the internet and whether the app's server is up, and
 * reports changes to MainActivity through setStatusConn. check, resume and checkHost start a TCP
 * connect to port 80 of the "checkHost" preference on a background thread. The outcome is handed
 * back on the UI thread to resultConnection, which updates the flags and counts repeated failures.
 * While failing and the activity is active, it schedules another probe every 3 seconds.
 * checkInternetIsStart marks a probe loop in progress so that new requests don't start a second
 * one, and server status is set from outside through setStatusServer.
 */
package ru.torvalix.torvalix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class ConnectionCheck {
    final MainActivity activity;
    final ConnectivityManager connectivityManager;
    final Context context;
    
    public ConnectionCheck(MainActivity mainActivity, Context AppContext) {
        activity = mainActivity;
        context = AppContext;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A probe thread sets this before connecting, and it is cleared on success or when the retry
     * loop stops; check and checkHost start no probe while it is true.
     */
    private boolean checkInternetIsStart = false;

    private boolean IsConnect = true;
    public boolean isConnect() {
        return IsConnect;
    }

    private boolean IsServer = true;
    public boolean isServer() {
        return IsServer;
    }

    private int IsConnectErrorCount = 0;
    /**
     * Counting starts only from the second failure in a row, so this stays true through four
     * consecutive failures. It turns false on the fifth, the same failure on which
     * resultConnection first shows the connection error.
     */
    public boolean isConnectCheck() {
        return IsConnect || IsConnectErrorCount <= 3;
    }

    public void resume() {
        // Resetting the count restores the full failure tolerance before the resume check runs.
        IsConnectErrorCount = 0;
        check("resume");
    }

    public void check(String from) {
        // Off by default: without the "checkInternet" preference no probe runs and the flags keep
        // their last values.
        if (activity.PREF.getBoolean("checkInternet", false) && !checkInternetIsStart) {
            checkPort(from);
        }
    }

    // Ping servers
    final String servers[] = new String[]{"1.1.1.1", "8.8.8.8"};
    private int serverCheck = 0;

    private void resultConnection(String from, boolean result) {
        if (result) {
            // Ok
            checkInternetIsStart = false;
            // Only a recovery from a failed state is reported, not every success.
            if (!IsConnect) {
                activity.setStatusConn(false, true, activity.getString(R.string.connectionOk));
            }
            IsConnectErrorCount = 0;
        } else {
            // Connection error
            if (IsConnectErrorCount > 2) {
                activity.setStatusConn(false, false, activity.getString(R.string.connectionError));
            }

            // The retry loop continues only while a probe is marked as running and the activity is
            // active; otherwise the flag is cleared and probing stops until the next check.
            if (checkInternetIsStart && activity.IsActive) {
                new Handler().postDelayed(() -> {
                    checkPort(from);
                }, 3000);
            } else {
                checkInternetIsStart = false;
            }

            if (!IsConnect) {
                IsConnectErrorCount++;
            }
        }

        if (from.equals("resume")) {
            // After a resume, a successful check made more than 1800000 ms (30 minutes) after
            // activity.TIME triggers getWebView. TIME is then cleared whatever the outcome, so
            // this fires at most once per recorded time.
            if (result && activity.TIME != 0 && (new Date()).getTime() - activity.TIME > 1800000) {
                activity.getWebView("", false, true);
            }
            activity.TIME = 0;
        }

        // Updated last, so the branches above compare against the previous state.
        IsConnect = result;
    }

    private void checkPing(String from) {
        checkInternetIsStart = true;

        new Thread(() -> {
            // The index advances and wraps, so successive pings alternate between the two servers.
            String server = servers[serverCheck];
            serverCheck += 1;
            if (serverCheck >= servers.length) {
                serverCheck = 0;
            }

            boolean result = hasActiveInternetConnection(server);
            activity.runOnUiThread(() -> {
                resultConnection(from, result);
            });
        }).start();
    }

    private void checkPort(String from) {
        new Thread(() -> {
            String checkHost = activity.PREF.getString("checkHost", "google.com");
            // An empty host makes the thread end without any result, leaving every flag unchanged.
            if (!checkHost.isEmpty()) {
                checkInternetIsStart = true;

                try (Socket s = new Socket()) {
                    // The connect timeout is 3000 ms; an unresolved host or a refused connection
                    // also lands in the IOException branch and counts as offline.
                    s.connect(new InetSocketAddress(checkHost, 80), 3000);
                    activity.runOnUiThread(() -> resultConnection(from, true));
                } catch (IOException e) {
                    activity.runOnUiThread(() -> resultConnection(from, false));
                }
            }
        }).start();
    }

    private boolean hasActiveInternetConnection(String server) {
        try {
            // Sends one echo request with a 3-second wait; exit status 0 means a reply arrived,
            // and any other status or an exception counts as unreachable.
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -W 3 " + server);
            int status = process.waitFor();
            if (status == 0) {
                return true;
            }
        } catch (IOException | InterruptedException ignored) { }

        return false;
    }

    private boolean isInternetConnected() {
        if (connectivityManager == null) {
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Only Wi-Fi, cellular or Ethernet transports count; this checks the network type, not
            // actual reachability.
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }

        return false;
    }

    // Events
    public void checkHost(String host) {
        // Starts a probe tagged "javascript" unless one is already running; unlike check, it does
        // not require the checkInternet preference.
        if (!checkInternetIsStart) {
            checkPort("javascript");
        }
    }

    public void setStatusServer(boolean status, String text) {
        // Up is reported only on a transition from down, while down is reported on every call.
        if (status) {
            if (!IsServer) {
                activity.setStatusConn(true, true, text);
            }
            IsServer = true;
        } else {
            activity.setStatusConn(true, false, text);
            IsServer = false;
        }
    }

}
