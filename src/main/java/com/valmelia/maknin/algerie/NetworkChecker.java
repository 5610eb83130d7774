package com.valmelia.maknin.algerie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, for callers that hold no Context.
 */
public final class NetworkChecker {

    private NetworkChecker() {}

    /** The running application, or null outside an app process. */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        catch (Exception e) {
            return null;
        }
    }

    static ConnectivityManager connectivity() {
        Context app = application();
        return (app == null) ? null : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
