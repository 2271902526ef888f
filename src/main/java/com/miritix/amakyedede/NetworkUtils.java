/*
 * Answers connectivity questions from the ConnectivityManager of a Context held in a static
 * volatile field. Each check asks for the active network again, so its answer follows network
 * changes without any listener.
 */
package com.miritix.amakyedede;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no Context at hand. The first component to start hands over
 * the application's Context with setContext; until then every check answers false.
 */
public class NetworkUtils {
    private static volatile Context context;

    /**
     * Keeps the application's Context of the given one
     */
    public static void setContext(Context context) {
        // Only the application Context is kept, so the static field holds no Activity; a null
        // argument throws here.
        NetworkUtils.context = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        Context appContext = context;
        return appContext != null ?
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) :
                null;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return Returns true when any network is connected
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return Returns true when the connected network is Wi-Fi
     */
    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // TYPE_WIFI matches Wi-Fi only; Ethernet and other networks answer false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return Returns true when downloads may run now: a network is connected and it is not
     * metered (Wi-Fi or the like, not mobile data)
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        // isConnected is checked first, so the metered test is made only on a connected network;
        // an unmetered mobile network also counts as allowed.
        return isConnected() && manager != null && !manager.isActiveNetworkMetered();
    }
}
