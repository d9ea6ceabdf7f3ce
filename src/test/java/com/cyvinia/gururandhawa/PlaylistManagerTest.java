/*
 * Drives the playlist manager service under Robolectric with intents and checks each outcome two
 * ways. The first is the local broadcasts it sends, caught by the receiver registered in setUp.
 * The second is the status it stores, read back with readStatus. The run helper joins the last
 * broadcast's name and that status into one string such as "PLAYLIST_SAVED SAVED", so each step
 * needs one assertion. The static current playlist carries over from one step to the next within a
 * test.
 */
package com.cyvinia.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvinia.gururandhawa.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = Audio270281_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.cyvinia.gururandhawa.PlaylistManager.extra.";

	private AppHost host;
	/**
	 * Every broadcast the manager sends, in arrival order; run clears it first, so index 0 is the
	 * first broadcast of the latest step.
	 */
	private final List<Intent> heard = new ArrayList<>();

	@Before
	public void setUp() {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			// Broadcast actions are the shared prefix, then "broadcast.", then the name; the
			// receiver hears only these five.
			filter.addAction(PREFIX + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audio270281_PlaylistManager.class);
	}

	/**
	 * Expand request naming the four string-array resources that hold the track data;
	 * expandSaveAndLoadAgain shows that the filename "list" also saves, while "" only expands.
	 */
	private Intent expandIntent(String filename) {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs the intent through the manager, and tells the last broadcast and the stored status. */
	private String run(Intent intent) {
		heard.clear();
		host.deliver(intent);
		host.settle();
		// Throws if the step sent no broadcast, so every action under test must broadcast at least
		// once.
		Intent last = heard.get(heard.size() - 1);
		// Drops the prefix and "broadcast.", so an action ending in broadcast.ERROR yields
		// "ERROR".
		return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
				+ Audio270281_PlaylistManager.readStatus(host.app);
	}

	private void setBasePlaylist() {
		Audio270281_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "name").build());
	}

	@Test
	public void expandSaveAndLoadAgain() {
		setBasePlaylist();
		assertEquals("PLAYLIST_SAVED SAVED", run(expandIntent("list")));
		// The ten characters skipped after the prefix are "broadcast.", leaving the name of the
		// save step's first broadcast.
		assertEquals("PLAYLIST_EXPANDED", heard.get(0).getAction().substring(PREFIX.length() + 10));
		assertEquals(3, Audio270281_PlaylistManager.getCurrentPlaylist().tracks.size());
		// The expanded playlist must also equal the one held in AudioService's static playlist
		// field.
		assertEquals(Audio270281_PlaylistManager.getCurrentPlaylist(),
				ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

		setBasePlaylist();
		assertEquals("PLAYLIST_EXPANDED EXPANDED", run(expandIntent("")));
		Audio270281_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED FRESH",
				run(Audio270281_PlaylistManager.createLoadIntent(host.app, "list")));
		// The first broadcast of the load carries the loaded playlist's id, the "id" given to the
		// base playlist.
		assertEquals("id", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio270281_PlaylistManager.getCurrentPlaylist();
		assertEquals("High Rated Gabru", loaded.tracks.get(1).title);
		assertEquals("https://example.com/gururandhawa/ishare-tere.mp3", loaded.tracks.get(2).url);
		assertEquals("audio/mpeg", loaded.tracks.get(2).type);

		// SAVE writes the current playlist under a second name, and loading that name brings the
		// same tracks back.
		assertEquals("PLAYLIST_SAVED SAVED", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy")));
		Audio270281_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED FRESH",
				run(Audio270281_PlaylistManager.createLoadIntent(host.app, "copy")));
		assertEquals("Lahore", Audio270281_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
	}

	@Test
	public void loadsThatFindNoPlaylist() throws Exception {
		// A filename with no file behind it gives NOT_FOUND, while a LOAD with no filename at all
		// is an error.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND",
				run(Audio270281_PlaylistManager.createLoadIntent(host.app, "none")));
		assertEquals("ERROR ERROR_LOADING", run(intent("LOAD")));

		setBasePlaylist();
		run(expandIntent("list"));
		// Sleeping 5 ms makes the saved file older than the 1 ms limit, so that load is STALE;
		// without a limit the same file loads as FRESH.
		Thread.sleep(5);
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD")
				.putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
		assertEquals("PLAYLIST_LOADED FRESH", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list")));
	}

	@Test
	public void expandOrSaveWithoutAPlaylistFails() {
		assertEquals("ERROR ERROR_EXPANDING", run(expandIntent("list")));
		assertEquals("ERROR ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list")));
		// A failed save leaves no file behind.
		assertFalse(host.app.getFileStreamPath("list").exists());
	}

	@Test
	public void cancelDuringALoadOrAnExpand() throws Exception {
		// A named pipe blocks any reader until a writer opens it, which holds the load at a known
		// point; the host needs the mkfifo command.
		File fifo = host.app.getFileStreamPath("slow");
		fifo.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		setBasePlaylist();
		run(expandIntent("list"));
		Audio270281_PlaylistManager manager = (Audio270281_PlaylistManager) host.deliver(
				Audio270281_PlaylistManager.createLoadIntent(host.app, "slow"), false);
		// The load waits for the file's first bytes.
		host.runUntil(() -> ReflectionHelpers.getField(manager, "playlistStore") != null);
		// While the load is blocked, only the loading flag is set.
		assertTrue(Audio270281_PlaylistManager.isLoading(host.app));
		assertFalse(Audio270281_PlaylistManager.isSaving(host.app));
		assertFalse(Audio270281_PlaylistManager.isExpanding(host.app));
		heard.clear();
		// CANCEL goes straight to the blocked service instance with a new start id, before any
		// bytes reach the pipe.
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		// Feeding the pipe a valid saved playlist lets the blocked load resume; the status must
		// still come out as cancelled.
		try (FileOutputStream out = new FileOutputStream(fifo)) {
			out.write(Files.readAllBytes(host.app.getFileStreamPath("list").toPath()));
		}
		host.runUntil(() -> !heard.isEmpty());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio270281_PlaylistManager.readStatus(host.app));

		Audio270281_PlaylistManager expander = Robolectric.buildService(
				Audio270281_PlaylistManager.class).create().get();
		Looper worker = ReflectionHelpers.getField(expander, "mServiceLooper");
		// Pausing the worker looper keeps the EXPAND queued until the CANCEL has arrived;
		// unpausing and idling then runs the queue.
		shadowOf(worker).pause();
		expander.onStartCommand(expandIntent("list"), 0, 1);
		expander.onStartCommand(intent("CANCEL"), 0, 2);
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio270281_PlaylistManager.readStatus(host.app));
	}
}
