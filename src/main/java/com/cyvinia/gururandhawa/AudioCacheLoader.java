/*
 * Loads an audio cache map from a named file on an IntentService worker thread, hands it to
 * AudioCacheService and reports the outcome as a local broadcast that copies the request's extras.
 * A cancel intent is handled on the main thread in onStartCommand, which cancels the current
 * CacheTask token and stops the service; the worker checks that token once the load returns.
 */
package com.cyvinia.gururandhawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	/**
	 * Receivers must match these exact strings; the extra key and broadcast names use a different
	 * prefix from ACTION_CANCEL.
	 */
	private static final String EXTRA_FILENAME = "com.example.musicapp.extra.FILENAME";
	private static final String ACTION_CANCEL = "com.cyvinia.gururandhawa.AudioCacheLoader.action.CANCEL";
	private static final String BROADCAST_CANCELLED = "com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_CACHE_LOADED = "com.example.musicapp.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.example.musicapp.AudioCacheLoader.broadcast.ERROR";
	
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the current load's token, so onStartCommand and onDestroy can cancel the load in
     * progress. Volatile, because the worker thread sets it and the main thread reads it.
     */
    private volatile CacheTask cancelableTask;
    
    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
    protected void onHandleIntent(Intent intent) {
    	// onStartCommand has handled a cancel already; its queued intent has nothing left to do.
    	if (ACTION_CANCEL.equals(intent.getAction())) {
    		return;
    	}
    	Intent i;
    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	// A missing or empty filename ends with BROADCAST_ERROR without loading.
    	if (filename == null || filename.length() <= 0) {
    		i = new Intent();
    		i.setAction(BROADCAST_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);
    		i.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(i);
			return;
    	}
    	
    	// A fresh token per request, so a cancel only affects the load now running.
    	cancelableTask = new CancelToken();
    	
    	try {
    		final AudioCacheMap cachemap = new AudioCacheMap(null);
    		cachemap.load(this, filename, cancelableTask);
    		
    		// A cancelled load is reported as BROADCAST_CANCELLED and its map is discarded rather
    		// than stored.
    		if (cancelableTask.isCancelled()) {
                i = new Intent();
                i.setAction(BROADCAST_CANCELLED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtras(intent.getExtras());
        		i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
    		} else {
    			// The map is stored before the LOADED broadcast, so it is in place when receivers
    			// get the broadcast.
    			AudioCacheService.putCacheMap(filename, cachemap);
            
	            i = new Intent();
	            i.setAction(BROADCAST_CACHE_LOADED);
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            i.putExtras(intent.getExtras());
	            broadcastManager.sendBroadcast(i);
    		}
            return;
    	} catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, so a missing file gets its own
            // broadcast.
            i = new Intent();
            i.setAction(BROADCAST_FILE_NOT_FOUND);
			i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(i);
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after another IOException; the exception is printed and a generic error is
		// sent.
		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(i);
	}
    
    /**
     * This is called when the service receives an intent on the main thread.
     * This method executes on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be inside load, which is how a cancel
        // reaches a load in progress.
        if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelableTask != null) {
					cancelableTask.cancel();
				}
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
