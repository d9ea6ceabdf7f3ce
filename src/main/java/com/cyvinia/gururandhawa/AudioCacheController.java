package com.cyvinia.gururandhawa;

/**
 * What clients bound to AudioCacheService call to read and change the audio cache.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    void setStatus(String fromUri, CacheItem.Status status);

    void setProgress(String fromUri, int progress);

    void setCacheFlag(String fromUri, boolean inCache);

    boolean download(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasFile(String fromUri);

    boolean isInCache(String fromUri);

    String getFilePath(String fromUri);
}
