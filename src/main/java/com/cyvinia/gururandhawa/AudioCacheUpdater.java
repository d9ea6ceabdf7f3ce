/*
 * Records on disk that a download finished, for a cache file given by name. If AudioCacheService
 * has a map registered under that name, it is changed in place. Otherwise the file is loaded into
 * a fresh map, and a missing file counts as empty. The key then gets the downloaded file's name,
 * the in-cache flag and DOWNLOADED status, and the map is saved. The outcome goes out as a local
 * broadcast carrying the key, and a SAVED broadcast also copies every extra of the request.
 */
package com.cyvinia.gururandhawa;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one and saves that file.
 * Broadcasts SAVED (with the incoming extras), ERROR or CANCELLED with KEY. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends CancelableIntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "com.example.musicapp.AudioCacheUpdater.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.musicapp.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.musicapp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.musicapp.extra.KEY";
    private static final String EXTRA_PATH = "com.example.musicapp.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", ACTION_CANCEL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents, cancel intents and any other action end here without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        CacheTask task = new CancelToken();
        cancelableTask = task;
        String result = "ERROR";
        // A missing file name, key or path leads straight to an ERROR broadcast without reading or
        // writing any file.
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // A cancel during loading leaves a partial map; the check below then skips
                        // the save, so the partial map is never written.
                        map.load(this, fileName, task);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts empty.
                    }
                }
                if (!task.isCancelled()) {
                    // Only the last path element is kept and later resolved against
                    // AudioCacheMap.getRootDir, so "/x/audio/abc.mp3" is stored as "abc.mp3".
                    map.setLocalFileName(key, new File(path).getName());
                    map.setInCache(key, true);
                    // A freshly made map has no statusListener, so the status change is announced
                    // only when the registered map is updated.
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.save(this, fileName);
                }
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cancelableTask = null;
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the key put below is the value that the
        // broadcast carries.
        if ("SAVED".equals(result) && intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_KEY, key);
        broadcastManager.sendBroadcast(i);
    }
}
