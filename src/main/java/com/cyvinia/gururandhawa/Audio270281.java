/*
 * Shows the tracks of a playlist in a list, sends taps to playback, and sends long presses to
 * track info or to the audio cache. On creation it registers a local receiver for the playlist
 * manager's broadcasts, asks Audio270281_PlaylistManager to load PLAYLIST_FILE, and starts and
 * binds AudioCacheService. A "not loaded" broadcast triggers expandPlaylist. Any other registered
 * broadcast redraws the list from the manager's current playlist. tracks is rebuilt in the same
 * order as the adapter rows, so click and context-menu positions index straight into it.
 * audioCache stays null until the binding connects, so every cache call checks it first.
 */
package com.cyvinia.gururandhawa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyvinia.gururandhawa.Playlist.PlaylistExpander;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: lists the playlist's tracks. A tap plays a track; a long press offers its info,
 * and downloading it for offline use or deleting the download.
 */
public class Audio270281 extends ListActivity {

	/**
	 * The same playlist file name is loaded at start and passed as FILENAME when expanding, so an
	 * expanded playlist is asked to be saved where the next start looks for it.
	 */
	static final String PLAYLIST_ID = "gururandhawa";
	static final String PLAYLIST_FILE = "playlist";
	static final String CACHE_FILE = "audio_cache";
	/**
	 * These suffixes are appended to the manager's action prefix in onCreate and expandPlaylist;
	 * the receiver tells NOT_LOADED apart from the others only by suffix.
	 */
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Each extra key of the expand intent is this prefix followed by a field name.
	 */
	private static final String EXTRA_PREFIX = "com.cyvinia.gururandhawa.PlaylistManager.extra.";
	/**
	 * 15000 ms, or 15 s, after showTrackInfo posts the timeout runnable, it runs unless
	 * cancelTrackInfoTimeout removes it first.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000L;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the MENU_ ids below are the
	 * context-menu item ids that onContextItemSelected switches on.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE_DOWNLOAD = 3;

	/** The page that the last track's URL answered with instead of audio. */
	String lastBadHtml;
	/**
	 * onCreateDialog builds the track info dialog only while this is true, and the dialog's
	 * dismiss listener sets it back to false.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Starts empty and is replaced as a whole by buildTrackInfoText; the track info dialog shows
	 * it as its message.
	 */
	String trackInfoText = "";

	/**
	 * Same order as the list rows, so a row position is also the index of its track here.
	 */
	final List<AudioItem> tracks = new ArrayList<>();
	AudioCacheService audioCache;
	/**
	 * Runs the track info timeout; onDestroy drops every callback it still holds, so none runs
	 * after the activity is gone.
	 */
	private final Handler handler = new Handler();
	private Runnable trackInfoTimeout;

	/**
	 * LOADED and EXPANDED both redraw the list; showPlaylist ignores a null current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.endsWith(BROADCAST_PLAYLIST_NOT_LOADED)) {
				expandPlaylist();
			} else {
				showPlaylist(Audio270281_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	/**
	 * The binder is cast to LocalBinder to reach the service object directly, and CACHE_FILE is
	 * selected on it as soon as it connects.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
			audioCache.selectCacheFile(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// While this is null, playableUrl falls back to each item's own URL, and download and
			// delete return false.
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this registration a long press on a row would not open onCreateContextMenu.
		registerForContextMenu(getListView());
		String prefix = Audio270281_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + BROADCAST_PLAYLIST_LOADED);
		filter.addAction(prefix + BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(prefix + BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load service is started, so the service's answer
		// has a listener.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio270281_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		// The cache service is both started and bound, so it keeps running after onDestroy unbinds
		// it.
		Intent cacheIntent = new Intent("com.example.musicapp.AudioCache.action.START", null,
				this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending track info timeout so it cannot touch dialogs of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** Sets a base playlist and has the manager expand it from the track arrays and save it. */
	private void expandPlaylist() {
		Audio270281_PlaylistManager.setCurrentPlaylist(
				new PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
		Intent intent = new Intent(Audio270281_PlaylistManager.getActionPrefix() + ACTION_EXPAND,
				null, this, Audio270281_PlaylistManager.class);
		// The track arrays are sent as resource ids, not contents; the manager reads the four
		// arrays itself.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		// With nothing loaded the list keeps whatever rows it already shows.
		if (playlist == null) return;
		// The track list is replaced as a whole rather than merged, so row i and tracks.get(i)
		// stay the same track.
		tracks.clear();
		tracks.addAll(playlist.tracks);
		List<Map<String, String>> rows = new ArrayList<>();
		for (AudioItem item : tracks) {
			Map<String, String> row = new HashMap<>();
			row.put("title", item.title);
			row.put("description", item.description);
			rows.add(row);
		}
		// Two-line rows: the title goes to text1 and the description to text2.
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "description" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem item = tracks.get(position);
		// The loader gets the cached file's path when one exists, so a downloaded track is read
		// locally instead of fetched again.
		new TrackDataLoader(new Audio270281$16(this, item)).execute(playableUrl(item));
	}

	/** The cached file's path when AudioCacheService has the track in cache, else its URL. */
	private String playableUrl(AudioItem item) {
		// Cache entries are keyed by the track's remote URL, so the same item.url is both the
		// lookup key and the fallback.
		if (audioCache != null && audioCache.isInCache(item.url)) {
			return audioCache.getFilePath(item.url);
		}
		return item.url;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each item's id is one of the MENU_ constants that onContextItemSelected switches on.
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
		menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu was registered on the ListView, so its info is an AdapterContextMenuInfo whose
		// position indexes tracks.
		AudioItem item = tracks.get(
				((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
		case MENU_TRACK_INFO:
			showTrackInfo(item);
			return true;
		case MENU_DOWNLOAD:
			// Returns false when the service is not bound or refuses the download, so the menu
			// event counts as unhandled.
			return audioCache != null && audioCache.download(item.url);
		case MENU_DELETE_DOWNLOAD:
			return audioCache != null && audioCache.deleteCachedFile(item.url);
		}
		return super.onContextItemSelected(menuItem);
	}

	private void showTrackInfo(AudioItem item) {
		// The progress dialog opens at once. The timeout runnable is kept in trackInfoTimeout so
		// that cancelTrackInfoTimeout removes exactly this runnable.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		trackInfoTimeout = new Audio270281$19(this);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
		new TrackInfoLoader(new Audio270281$17(this, item), new Audio270281$18(this, item))
				.execute(playableUrl(item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog reuses a dialog it made before; forgetTrackInfoDialog removes it so the next
		// showDialog comes back here and picks up the new trackInfoText.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			// Clearing the flag on dismiss keeps a later showDialog for this id from building the
			// dialog again until the flag is set anew.
			dialog.setOnDismissListener(d -> showingTrackInfo = false);
			return dialog;
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			// Indeterminate, because the info load reports no progress.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		// Ids not handled above, including DIALOG_TRACK_INFO while showingTrackInfo is false, go
		// to the default.
		return super.onCreateDialog(id);
	}

	/**
	 * Playback uses trackData.url, the address the loader produced, carried to AudioService as the
	 * intent's data.
	 */
	private void playTrack(AudioItem item, TrackData trackData) {
		startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(trackData.url), this,
				AudioService.class));
	}

	/**
	 * Joins the non-empty fields with newlines. For example, title "A", artist null, album "",
	 * year "1999" and the rest null give "A\n1999".
	 */
	private void buildTrackInfoText() {
		StringBuilder sb = new StringBuilder();
		for (String field : new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription }) {
			if (field != null && field.length() > 0) {
				// A newline goes before every kept field except the first, so there is no leading
				// or trailing separator.
				sb.append(sb.length() > 0 ? "\n" : "").append(field);
			}
		}
		trackInfoText = sb.toString();
	}

	private void cancelTrackInfoTimeout() {
		handler.removeCallbacks(trackInfoTimeout);
	}

	private void forgetTrackInfoDialog() {
		// Drops the dialog that showDialog keeps, so the next request rebuilds it.
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Static bridges that forward to the private methods of the given activity, for callers
	 * outside the class body.
	 */
	static void access$3300(Audio270281 activity, AudioItem item, TrackData trackData) {
		activity.playTrack(item, trackData);
	}

	static void access$5100(Audio270281 activity) {
		activity.buildTrackInfoText();
	}

	static void access$5300(Audio270281 activity) {
		activity.cancelTrackInfoTimeout();
	}

	static void access$5500(Audio270281 activity) {
		activity.forgetTrackInfoDialog();
	}
}
