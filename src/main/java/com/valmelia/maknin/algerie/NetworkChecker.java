package com.valmelia.maknin.algerie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, for callers that hold no Context.
 */
public final class NetworkChecker {

    private NetworkChecker() {}

    /** The running application, for the callers here and in AudioCacheMap that hold no Context. */
    static Context application() {
        try {
            // Reads the hidden ActivityThread.currentApplication by reflection; a failed lookup
            // becomes an IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return (info != null) && info.isConnected();
    }
}
