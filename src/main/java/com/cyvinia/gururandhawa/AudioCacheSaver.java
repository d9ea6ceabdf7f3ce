/*
 * Saves an in-memory AudioCacheMap to its file from a service that stays in the foreground while
 * alive, then tells local listeners how it went. The map is looked up by file name through
 * AudioCacheService.getCacheMap. An unknown name or an IOException yields ERROR. A cancel intent,
 * handled in the base class, sets the CancelToken, which is checked before and after the single
 * save call. A save already under way therefore finishes but is reported as CANCELLED.
 */
package com.cyvinia.gururandhawa;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file, on the worker thread, and
 * broadcasts SAVED, ERROR or CANCELLED with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends CancelableIntentService {

    private static final String ACTION_CANCEL = "com.example.musicapp.AudioCacheSaver.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.musicapp.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.musicapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver", ACTION_CANCEL);
    }

    /** The notification that keeps a saver started with startForegroundService in the foreground. */
    static void startForeground(Service service) {
        // Also used by AudioCacheUpdater. The notification is ongoing, so the user cannot swipe it
        // away while the service runs.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate meets the requirement that a service started with
        // startForegroundService calls startForeground soon after.
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        // true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isCancel(intent)) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        CacheTask task = new CancelToken();
        // Published so that a cancel intent arriving in onStartCommand can reach this token.
        cancelableTask = task;
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                if (!task.isCancelled()) {
                    map.save(this, fileName);
                }
                // The result reflects a cancel up to the end, even if the save itself completed.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared before broadcasting, so a later cancel intent does not touch a finished task.
        cancelableTask = null;
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }
}
