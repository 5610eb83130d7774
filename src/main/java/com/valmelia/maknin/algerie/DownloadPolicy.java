package com.valmelia.maknin.algerie;

import android.net.ConnectivityManager;

/**
 * Queued downloads run only on a connected network that is not metered.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {}

    public static boolean isAllowed() {
        ConnectivityManager cm = NetworkChecker.connectivity();
        return (cm != null) && NetworkChecker.isConnected() && !cm.isActiveNetworkMetered();
    }
}
