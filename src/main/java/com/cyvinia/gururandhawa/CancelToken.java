package com.cyvinia.gururandhawa;

/**
 * A CacheTask that only records the cancel, for the worker to check.
 */
public class CancelToken implements CacheTask {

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
