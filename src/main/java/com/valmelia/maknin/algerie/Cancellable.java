package com.valmelia.maknin.algerie;

/**
 * Work that another thread can ask to stop. The worker checks isCancelled() between steps.
 */
public interface Cancellable {
    /**
     * Only asks; the worker stops at its next isCancelled() check, not at once.
     */
    void cancel();
    boolean isCancelled();
}
