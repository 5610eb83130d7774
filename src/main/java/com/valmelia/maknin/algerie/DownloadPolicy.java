package com.valmelia.maknin.algerie;

/**
 * Queued downloads run only on a connected network that is not metered.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {}

    public static boolean isAllowed() {
        // Metering is asked only once a connection is known to exist.
        return NetworkChecker.isConnected() && !NetworkChecker.connectivity().isActiveNetworkMetered();
    }
}
