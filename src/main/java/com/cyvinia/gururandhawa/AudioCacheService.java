/*
 * Runs an Android service that keeps a map from remote audio URIs to locally cached files, and
 * works on that map by starting other services to download, delete, load and save. Commands come
 * in through onStartCommand or through the AudioCacheController methods on a bound instance.
 * Results come back as local broadcasts to four receivers that onCreate registers and onDestroy
 * removes; the service re-sends them as its own AudioCache broadcasts. The active map is cacheMap,
 * named by currentFileName, and the static cacheMaps table lets the saver and loader reach maps by
 * name. activeDownloads and pendingDownloads decide when to save and leave the foreground, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.cyvinia.gururandhawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the active cache map and the bookkeeping for loads, saves and downloads. The receivers are
 * registered with LocalBroadcastManager, which delivers on the main thread, so their handlers run
 * one after another with the lifecycle callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // Cache maps by file name, so a cache loaded earlier can be switched back
    // to without loading it again.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to. It stays empty until selectCacheFile sets
     * it. SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and startDownload tags
     * each download with it so replies can be matched back.
     */
    String currentFileName = "";

    /**
     * Name given to the last startLoader call that has not been answered yet. startLoader refuses
     * a second request for the same name. The loader receiver clears it on LOADED for the current
     * file, on CANCELLED, and on a plain FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or empty when none is running. startSaver skips a name that
     * equals it, and the saver receiver accepts a reply only when the reply's FILENAME matches it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Wall-clock milliseconds of the last confirmed save. Only a SAVED reply for savingFileName
     * moves it.
     */
    private long lastSaveTime;
    /**
     * Moved by every status change, every load and every merge. isChanged compares the two times:
     * a change at 5000 after a save at 4000 means the map needs saving.
     */
    private long lastChangeTime;

    /**
     * URIs whose download this service started or saw begin. The set is created on first add and
     * set back to null when it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload that have not finished. Each finish, cancel or
     * error for the current file or a pending URI lowers it. When it reaches zero, the receivers
     * save if changed and call stopForeground; it is clamped so it never goes below zero.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;

    /**
     * A load to start once the running save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR. startLoader clears it when it loads that same name, so the load never runs twice.
     */
    private String queuedFileName = "";

    /**
     * Turns a map's delete results into a DELETED broadcast or an error broadcast with a localized
     * message. It is attached to every map the service makes active.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. It starts with deleteCallback but no status listener; onCreate attaches
     * statusCallback. onDestroy detaches both and sets the field to null, and after that the
     * controller methods fall back to their null results.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each status change first moves lastChangeTime, so the next saveIfChanged writes the map. It
     * then broadcasts STATUS_CHANGE with the enum name and the URI, and finally forwards the
     * change to statusListener when that listener is set.
     */
    private AudioCacheController.StatusListener statusCallback =
            new StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status newStatus) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.example.musicapp.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.musicapp.extra.STATUS", newStatus.name());
                    intent.putExtra("com.example.musicapp.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, newStatus);
                    }
                }
            };
    /**
     * Optional second listener; statusCallback calls it only when it is non-null.
     */
    private StatusListener statusListener;


    /**
     * Stores map under fileKey, or removes that entry when map is null. A null or empty key is
     * ignored. The table is created on first use, so getCacheMap returns null for every name until
     * a map has been put.
     */
    public static void putCacheMap(String fileKey, AudioCacheMap map) {
        if (fileKey == null || fileKey.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(fileKey, map);
        } else {
            cacheMaps.remove(fileKey);
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been stored, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String fileKey) {
        if (fileKey == null || fileKey.length() == 0) return null;
        return (cacheMaps != null ? cacheMaps.get(fileKey) : null);
    }

    /**
     * Reads the notfound_ flag that markNotFound writes in this service's private preferences. An
     * empty key gives false. fileKey must be non-null, because its length is read before any other
     * check.
     */
    static boolean isNotFound(Context context, String fileKey) {
        if (fileKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileKey, false);
            }
        }
        return false;
    }

    /**
     * Records in private preferences that a merge load found no file, or has already merged and
     * deleted it, so isNotFound reports true for that name from then on. apply writes to disk in
     * the background.
     */
    private static void markNotFound(Context context, String fileKey) {
        if (fileKey == null || fileKey.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileKey, true);
                editor.apply();
            }
        }
    }


    /**
     * Wraps this service in a LocalBinder, so clients in the same process can call the
     * AudioCacheController methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager first, because statusCallback and every receiver send through
     * it. Then it creates the notification channel, ensures there is an active map, and registers
     * each of the four receivers only if it is not already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. The builder posts to the same "audio_cache"
        // id, so the channel must exist before startDownload calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // If the map was cleared or replaced by AudioCacheMap.NULL, a fresh one with
        // deleteCallback is built before statusCallback is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.NULL) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.musicapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                    downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.musicapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(
                    saverReceiver, filter);
            // Clears any old save name when the receiver is set up, so a reply to an earlier
            // request cannot match.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.musicapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                    loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(
                    updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first, so no reply can arrive while teardown is under way. Then it
     * starts a save if the map changed. startSaver stores the map in cacheMaps under
     * currentFileName, so the map can still be found by name after cacheMap is set to null here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // Detaches both listeners, because the map may live on in cacheMaps and must not call
            // back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Chooses a branch by the intent action and returns START_NOT_STICKY on every path, so the
     * system does not restart the service after killing it. START only brings the service up;
     * SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.example.musicapp.AudioCache.action.START")) {
            return START_NOT_STICKY;

        } else if (action.equals("com.example.musicapp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.example.musicapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED absent or false, the save always starts. With it true, the save
            // starts only when lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra(
                    "com.example.musicapp.extra.ONLY_IF_CHANGED", false) ||
                    isChanged()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.example.musicapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.example.musicapp.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores an empty name and a repeat of the load already running.
            startLoader(fileName);

        } else if (action.equals("com.example.musicapp.AudioCache.action.SET_ITEM")) {
            // Nothing to do.

        } else if (action.equals("com.example.musicapp.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                    intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.example.musicapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.example.musicapp.extra.AUTOPLAY", false);
            // The autoplay intent is optional; startDownload adds it to the downloader request
            // only when it is present.
            PendingIntent playIntent = intent.getParcelableExtra(
                    "com.example.musicapp.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, playIntent);

        } else if (action.equals("com.example.musicapp.AudioCache.action.DELETE")) {
            String fromUri =
                    intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
            // The result is discarded here; the outcome is reported only by the DELETED or error
            // broadcasts.
            deleteCachedFile(fromUri);

        }
        return START_NOT_STICKY;
    }


    /**
     * Generic error with an empty FILE extra and no message. It is used when no message is
     * available, and for loader and saver failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra, not FILE, because the name here is a cache file name and not a URI.
     */
    final void broadcastCancelled(String fileKey) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", fileKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message together with the URI or file name it concerns.
     */
    final void broadcastErrorMessage(String fileKey,
                                           String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.musicapp.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file or after a merge load.
     */
    final void broadcastLoaded(String fileKey) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", fileKey);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri,
                                   String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The deleted file's path goes under TO_PATH, the same extra DOWNLOADED uses, so receivers
     * read both with one key.
     */
    final void broadcastDeleted(String fromUri,
                                       String fromPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", fromPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares times, not a dirty flag. It stays true after a failed or cancelled save, because
     * only SAVED moves lastSaveTime.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName. startSaver skips the call when that name is empty or is already
     * being saved.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Builds the notification once and reuses it, so each PROGRESS update only changes the text
     * and the progress bar. setOnlyAlertOnce keeps the repeated notify calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each URI, so the DOWNLOADING reply adding a URI that
     * startDownload already added changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when the set is null, which is how an empty set is stored, and false for a null URI.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri));

    }

    /**
     * Handles FileDownloader replies. A reply concerns the active map when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the map already holds the URI. Replies that
     * match neither test are ignored, except DOWNLOADED, which for another cache file hands the
     * result to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName =
                    intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file the download was started for with the one active now. After
            // a switch of files, replies for the old file's downloads are no longer current.
            boolean isCurrent = (fileName != null &&
                    fileName.equals(currentFileName));
            if ("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.example.musicapp.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Also records downloads that this instance did not start itself, so that a
                    // later cancel or error is counted against them.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.musicapp.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.musicapp.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }

            }

            if ("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.example.musicapp.extra.TO_PATH");
                        // The URI is marked as in the cache before its status becomes DOWNLOADED.
                        cacheMap.setInCache(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.example.musicapp.extra.AUTOPLAY", false);
                        // The play request is sent only when AUTOPLAY is set. A PendingIntent that
                        // was already cancelled is ignored, so the download still counts as done.
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra(
                                    "com.example.musicapp.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI is removed from the set, because after removal
                        // isPending would always return false.
                        boolean wasPending = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // With two downloads running, the first finish lowers the count from 2 to
                        // 1 and nothing else happens. The second lowers it to 0, which saves the
                        // changed map and removes the foreground notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file, which gets updated in the background.
                        String toPath = intent.getStringExtra(
                                "com.example.musicapp.extra.TO_PATH");
                        // The updater needs both the cache file name and the local path. It
                        // receives every original extra plus the file name, KEY and PATH, and its
                        // SAVED reply comes back to AudioCacheUpdaterReceiver.
                        if (fileName != null && fileName.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all the extras carries AUTOPLAY and AUTOPLAY_INTENT to the
                            // updater, so playback can start when its reply comes back.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            updaterIntent.putExtra("com.example.musicapp.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.musicapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }

                    }
                }

                return;
            }

            // Updates only the progress notification; the map and the counters stay as they are.
            if ("com.example.musicapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    long currentBytes = intent.getLongExtra(
                            "com.example.musicapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.example.musicapp.extra.TOTAL_BYTES", 0);


                    String toPath = intent.getStringExtra(
                            "com.example.musicapp.extra.TO_PATH");
                    // The notification text is the last path segment: "/files/audio/track.mp3"
                    // becomes "track.mp3". Backslashes are looked for only when the path has no
                    // forward slash, and a path without separators is shown whole.
                    String fileNamePart = "";
                    if (toPath != null) {
                        fileNamePart = toPath;
                        int lastSlash = fileNamePart.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = fileNamePart.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fileNamePart = fileNamePart.substring(lastSlash + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileNamePart)
                            .setProgress((int) totalBytes, (int) currentBytes, false)
                            .build();
                    // Posts under the same id that startForeground used, so the foreground
                    // notification is updated in place.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }

                return;
            }

            // Marks the URI CANCELLED and releases its count the same way a finished download
            // does, but sends no broadcast of its own.
            if ("com.example.musicapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Marks the URI ERROR. The downloader's message is passed on when it has one;
            // otherwise the generic error is sent. The count is then released as for a cancel.
            if ("com.example.musicapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage =
                            intent.getStringExtra(
                                    "com.example.musicapp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.musicapp.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Only replies whose FILENAME equals savingFileName count. Each accepted reply ends the save,
     * clears savingFileName so another save can start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.musicapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime; after a cancel or an error,
                    // isChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.musicapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.musicapp.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The queued load starts only after savingFileName is cleared, so the load
                    // never overlaps the save it was waiting for.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            if ("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.example.musicapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load makes a freshly loaded file the active map. A
     * MERGE_AND_DELETE load folds another stored map into the active one, deletes that file, and
     * marks it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.musicapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and merged stays false.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                // The loaded map takes over both listeners, because it is about to
                                // become the active map.
                                map.deleteListener = deleteCallback;
                                map.statusListener = statusCallback;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                // Only a map already stored under fileName is merged. If none is
                                // stored, nothing changes and no LOADED broadcast is sent, because
                                // merged stays false.
                                cacheMap = map;
                                // The merged map is stored under the current name, so later saves
                                // write it to currentFileName and not to the file it came from.
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // result is not checked. The name is then marked as not found and
                                // dropped from cacheMaps.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                merged = true;
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is not used.
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (merged) {
                            // Moving lastChangeTime makes the next saveIfChanged write the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {

                        // A plain load counts only for the current file. Replies for a file that
                        // is no longer current are dropped, and loadingFileName is left as it was.
                        if (fileName.equals(currentFileName)) {
                            // With reload true, selectCacheFile takes the map stored under
                            // fileName and, if it is not the active one, merges the active map
                            // into it before making it active. If nothing is stored under the
                            // name, it starts an empty map and another load.
                            selectCacheFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }

                return;
            }

            if ("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            // For a merge load, a missing file is only recorded through markNotFound, with no
            // broadcast. For a plain load that is still waiting, it is reported as an error and
            // the wait ends.
            if ("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

                return;
            }

            // Errors from merge loads are dropped silently. Only a plain load that is still
            // waiting is reported.
            if ("com.example.musicapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.example.musicapp.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to a cache file other than the
     * active one. SAVED starts any autoplay and broadcasts DOWNLOADED whether the URI was pending
     * or not, but only a pending URI lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(
                            "com.example.musicapp.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.example.musicapp.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra(
                                "com.example.musicapp.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

                return;
            }

            // Only a URI still pending matters here: its count is released, and no broadcast is
            // sent.
            if ("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.musicapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    final void saveCache(String fileName) {

        startSaver(fileName, cacheMap);
    }

    /**
     * Ignores an empty name, a null map, and a name that is already being saved. The map is put in
     * cacheMaps before the saver starts, because the intent carries only the file name.
     * ContextCompat starts the saver as a foreground service on Android O and later.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMap == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(fileName, cacheMap);
        intent.putExtra("com.example.musicapp.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Has no effect once onDestroy has set cacheMap to null; the same holds for setProgress and
     * setCacheFlag.
     */
    @Override
    public final void setStatus(String fromUri,
                                       CacheItem.Status status) {


        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {

        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setCacheFlag(String fromUri, boolean inCache) {

        if (cacheMap != null) {
            cacheMap.setInCache(fromUri, inCache);
        }
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * new download starts. Returns false for a missing map, an empty URI, or when NetworkChecker
     * reports no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                       boolean autoPlay,
                                       PendingIntent playIntent) {
        // The pending check comes first, so asking twice for the same URI does not start a second
        // download or count it twice.
        if (isPending(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        // The in-cache flag alone is not enough; the file must still exist. If the file is gone,
        // the URI is downloaded again.
        if (!overwrite && cacheMap.isInCache(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(
                        "com.example.musicapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.musicapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.musicapp.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            // Only a download that is started is counted and holds the notification.
            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            // Each increment here is matched by exactly one decrement, in the receiver that
            // handles this URI's finish, cancel or error.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            // Creates the root directory if needed before its path is handed to the downloader.
            File rootDir = new File(cacheMap.getRootDir());
            rootDir.mkdirs();
            // The local file name is stored before getFilePath is read for TO_PATH, so the path
            // passed on already uses the new name.
            String localFileName = cacheMap.makeLocalFileName(fromUri);
            cacheMap.setLocalFileName(fromUri, localFileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(
                    "com.example.musicapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.musicapp.extra.TO_PATH",
                    cacheMap.getFilePath(fromUri));
            intent.putExtra("com.example.musicapp.extra.ACCEPT_HEADER",
                    "audio/*");
            intent.putExtra("com.example.musicapp.extra.AUTOPLAY",
                    autoPlay);
            // Tags the request with the file that is current now. If the file is switched before
            // the download ends, the DOWNLOADED reply goes to AudioCacheUpdater instead of this
            // map.
            intent.putExtra(
                    "com.example.musicapp.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            intent.putExtra("com.example.musicapp.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra(
                        "com.example.musicapp.extra.AUTOPLAY_INTENT", playIntent);
            }
            intent.putExtra("com.example.musicapp.extra.OVERWRITE", overwrite);
            // The downloader is told to reject text/html responses for this file.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                    "com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // The URI is added to the pending set after the downloader service has been started.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns false for a missing map, an empty URI, no network, or a URI not marked as in the
     * cache. Otherwise it returns true: it deletes an existing file in the background, resets the
     * flags when the file is already gone, and does nothing when the stored path is empty.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (NetworkChecker.isAvailable()) {
            if (cacheMap.isInCache(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        new FileDeleter(new FileDeleter
                                .DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // On success the URI is cleared from the cache and set back to
                                // READY before DELETED is broadcast. On failure the flags stay as
                                // they are and an error names the path.
                                if (success) {
                                    cacheMap.setInCache(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(toPath);
                        return true;
                    } else {
                        cacheMap.setInCache(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the map stored under fileName the active one. If none is stored, it starts an empty
     * map, stores it under fileName, and asks the loader to fill it. currentFileName is set last,
     * and the LOADED reply is matched against it.
     */
    final void selectCacheFile(String fileName, boolean reload) {
        AudioCacheMap m = getCacheMap(fileName);
        if (m == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            m.deleteListener = deleteCallback;
            m.statusListener = statusCallback;
            // Without reload, the active map is simply swapped out. With reload, its entries are
            // merged into the stored map first.
            if (reload && cacheMap != null && m != cacheMap) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        currentFileName = fileName;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no active map.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasFile(String fromUri) {
        return (cacheMap != null && cacheMap.contains(fromUri));
    }

    @Override
    public final boolean isInCache(String fromUri) {
        return (cacheMap != null && cacheMap.isInCache(fromUri));
    }

    /**
     * Returns an empty string when there is no active map.
     */
    @Override
    public final String getFilePath(String fromUri) {
        return (cacheMap != null ? cacheMap.getFilePath(fromUri) : "");
    }

    /**
     * Ignores an empty name and the load already running. loadingFileName is set before the loader
     * starts, so replies can be matched. A queued request for the same name is cleared, so the
     * saver receiver will not start the load a second time.
     */
    final void startLoader(String fileName) {

        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(
                AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.musicapp.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }
}
