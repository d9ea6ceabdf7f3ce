/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a PlaylistStore from a private file and
 * installs it as the static currentPlaylist; expand builds a larger playlist from that one plus
 * string-array resources, and save writes a playlist back to a file. Every status change goes
 * through setStatus, which also persists it, so other components can query progress with
 * readStatus and the is* helpers. Cancel intents are handled on the main thread in onStartCommand,
 * which sets flags the worker checks around its long steps.
 */
package com.cyvinia.gururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvinia.gururandhawa.Playlist.PlaylistExpander;
import com.cyvinia.gururandhawa.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270281_PlaylistManager extends IntentService {

	/**
	 * Each ACTION_ and BROADCAST_ name begins with this prefix, which getActionPrefix exposes; the
	 * EXTRA_ keys use a different one.
	 */
	private static final String ACTION_PREFIX = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.";
	/**
	 * Preferences file in which setStatus stores the status name under KEY_STATUS and readStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cyvinia.gururandhawa.Audio270281.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cyvinia.gururandhawa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinia.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyvinia.gururandhawa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyvinia.gururandhawa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyvinia.gururandhawa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyvinia.gururandhawa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinia.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinia.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinia.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance; expand and save act on whatever the last
	 * successful load or expand left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by onDestroy and by broadcastError for its
	 * EXTRA_STATUS value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;

	public Audio270281_PlaylistManager() {
		super("Audio270281_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness test in loadPlaylist, which only applies a positive limit;
	 * without the extra, onHandleIntent would use 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio270281_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist and sets FRESH only when the store loaded, was not cancelled and is
	 * recent enough; every other path returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist newplaylist = null;
		playlistStore = new PlaylistStore();
		try {
			// Taken before the load, so time spent reading the file does not count toward the
			// playlist's age.
			long currenttime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// On cancellation this returns null and leaves the status as the caller set it; a
			// FAILED store without an exception returns null with ERROR_LOADING.
			if (!playlistStore.isCancelled() 
					&& (playlistStore.state != PlaylistStore.StoreState.FAILED)) {
				/** We loaded the playlist. Now check age */
				long playlistage = currenttime - playlistStore.timestamp;
				/** If the file is too old, then return */
				if (maxage > 0 && (playlistage < 0 || playlistage > maxage)) {
					// For example, with maxage 3600000 and a timestamp 4000000 ms before the start
					// time the load is STALE; a timestamp after the start time gives a negative
					// age and is STALE too.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				newplaylist = new Playlist(playlistStore, this, (byte) 0);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newplaylist);
			} else if (playlistStore.state == PlaylistStore.StoreState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newplaylist;
	}
	
	/**
	 * Retrieves the status of this manager from the SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
		// stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS)) {
			String s = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
	 * without opening any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	    	playlistStore = new PlaylistStore(playlist);
			try {
				// The store moves to RUNNING, then FINISHED on success or FAILED on an
				// IOException, which is rethrown to the outer catch.
				playlistStore.state = PlaylistStore.StoreState.RUNNING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(
							new BufferedOutputStream(
									openFileOutput(filename, 
											Context.MODE_PRIVATE)));
					playlistStore.write(dos);
					playlistStore.state = PlaylistStore.StoreState.FINISHED;
				} catch (IOException e) {
					playlistStore.state = PlaylistStore.StoreState.FAILED;
					throw e;
				} finally {
					// The nested finally closes the stream even when flush throws; an IOException
					// from flush or close also reaches the outer catch and gives ERROR_SAVING.
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				// SAVED is set only after the stream was written, flushed and closed without
				// error.
				setStatus(PlaylistStatus.SAVED);
				/** Broadcast result */
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the field and then persists the name with commit, which writes synchronously on the
	 * calling thread.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		
		SharedPreferences pref = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(
						KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so each caller sets the status first; filename and playlist id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		/** Leave the store alone while saving */
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// A pending or running store is marked CANCELLED; finished or failed stores are left
			// as they are.
			if (playlistStore.state == PlaylistStore.StoreState.PENDING || 
				playlistStore.state == PlaylistStore.StoreState.RUNNING) {
				playlistStore.state = PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
			(playlistExpander.state == PlaylistExpander.ExpanderState.PENDING ||
			 playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** 
	 * {@inheritDoc}
	 * This method executes on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, 24 hours, only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked before success, so a playlist that finished loading
					// as a cancel arrived is discarded with CANCELLED_LOADING and currentPlaylist
					// is left unchanged.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						/** Broadcast result */
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					} else {
						/** Broadcast error */
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				String filename = null;
				Playlist newplaylist = null;
				// Expansion needs a playlist left by an earlier load or expand; with none, it ends
				// with ERROR_EXPANDING and an error broadcast carrying no ids.
				Playlist baseplaylist = getCurrentPlaylist();
				if (baseplaylist != null) {
					String playlistId = baseplaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, so save can be true; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseplaylist.id);
						return;
					} else {
						final Resources r = getResources();
						if (r != null) {
							// The expander is seeded with the base playlist's id, name, info,
							// options, settings and extras, then given the tracks from the four
							// string-array resources.
							playlistExpander = new PlaylistExpander(baseplaylist.id, baseplaylist.name);
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(typesResId);
							playlistExpander.info = baseplaylist.info;
							playlistExpander.options = baseplaylist.options;
							playlistExpander.settings = baseplaylist.settings;
							playlistExpander.extras = baseplaylist.extras;
							newplaylist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					// Second check, catching a cancel that arrived while resources were read or
					// tracks were built.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newplaylist != null) {
							// The status becomes EXPANDED before AudioService, currentPlaylist and
							// the broadcast are updated; the optional save comes last and moves
							// the status on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
	                        AudioService.onPlaylistExpanded(newplaylist);
							/** Broadcast result */
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newplaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
							broadcastManager.sendBroadcast(i);
							/** Optionally save the expanded playlist */
							if (save) {
								savePlaylist(newplaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * This is called when the service receives an intent on the main thread.
	 * This method executes on the main thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker
		// already busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent,flags,startId);
	}
	
}
