package com.cyvinia.gururandhawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache whose work in progress a cancel intent stops, as
 * AudioCacheLoader's does: the cancel is handled in onStartCommand on the main thread and reaches
 * the worker through a CancelToken.
 */
abstract class CancelableIntentService extends IntentService {

    private final String cancelAction;
    LocalBroadcastManager broadcastManager;
    volatile CacheTask cancelableTask;

    CancelableIntentService(String name, String cancelAction) {
        super(name);
        this.cancelAction = cancelAction;
    }

    final boolean isCancel(Intent intent) {
        return intent == null || cancelAction.equals(intent.getAction());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelableTask != null) {
            cancelableTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && isCancel(intent)) {
            if (cancelableTask != null) {
                cancelableTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
