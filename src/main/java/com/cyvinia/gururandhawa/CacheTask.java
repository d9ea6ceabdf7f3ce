package com.cyvinia.gururandhawa;

/**
 * A piece of work that can be asked to stop.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
