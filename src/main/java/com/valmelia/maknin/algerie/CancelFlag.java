package com.valmelia.maknin.algerie;

/**
 * Plain Cancellable: a flag that any thread may set and read.
 */
public class CancelFlag implements Cancellable {
    /**
     * Volatile, so the worker's next check sees a cancel from another thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
