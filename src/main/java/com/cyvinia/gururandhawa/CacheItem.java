package com.cyvinia.gururandhawa;

/**
 * One entry of an AudioCacheMap: the state of one remote audio file and its local copy.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    volatile Status status = Status.READY;
    volatile int progress;
    volatile boolean inCache;
    /** The name of the local file under AudioCacheMap.getRootDir(), "" when there is none. */
    volatile String localFileName = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
