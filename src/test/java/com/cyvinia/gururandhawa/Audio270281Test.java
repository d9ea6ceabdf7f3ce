package com.cyvinia.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyvinia.gururandhawa.Playlist.PlaylistExpander;
import com.cyvinia.gururandhawa.Playlist.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio270281Test {

	private TestServer server;
	private AppHost host;
	private String song;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		host = new AppHost();
		song = server.url("/song.mp3");
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Saves a playlist of the song and the HTML page, as an earlier run would have. */
	private Audio270281 launchWithServerTracks() throws Exception {
		Playlist playlist = new PlaylistExpander("test", "Test")
				.addTracks(new String[] { song, server.url("/page.html") },
						new String[] { "Song", "Page" }, new String[] { "A song", "A page" },
						new String[] { "audio/mpeg", "text/html" })
				.build();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(
				Audio270281.PLAYLIST_FILE, Context.MODE_PRIVATE))) {
			new PlaylistStore(playlist).write(out);
		}
		Audio270281 activity = host.launch();
		host.runUntil(() -> activity.audioCache != null && activity.getListAdapter() != null);
		return activity;
	}

	private static void select(Audio270281 activity, int menuId, int position) {
		activity.onContextItemSelected(new RoboMenuItem(menuId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	private static String text(ListAdapter adapter, int position, int viewId) {
		return ((TextView) adapter.getView(position, null, null).findViewById(viewId)).getText()
				.toString();
	}

	@Test
	public void firstLaunchExpandsAndSavesThePlaylistAndALaterLaunchLoadsIt() {
		Audio270281 first = host.launch();
		ListAdapter adapter = first.getListAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals("Lahore", text(adapter, 0, android.R.id.text1));
		assertEquals("Single, 2017", text(adapter, 0, android.R.id.text2));
		assertEquals(PlaylistStatus.SAVED, Audio270281_PlaylistManager.readStatus(first));
		assertTrue(host.app.getFileStreamPath(Audio270281.PLAYLIST_FILE).exists());

		Audio270281_PlaylistManager.setCurrentPlaylist(null);
		Audio270281 later = host.launch();
		assertEquals(PlaylistStatus.FRESH, Audio270281_PlaylistManager.readStatus(later));
		assertEquals("Ishare Tere", text(later.getListAdapter(), 2, android.R.id.text1));
	}

	@Test
	public void aTapPlaysTheTrackAndAnHtmlPagePlaysNothing() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		Audio270281 activity = launchWithServerTracks();

		shadowOf(activity.getListView()).performItemClick(0);
		host.runUntil(() -> host.service(AudioService.class) != null);
		AudioService player = host.service(AudioService.class);
		assertTrue(player.player.isPlaying());
		assertEquals(DataSource.toDataSource(song), shadowOf(player.player).getDataSource());

		shadowOf(activity.getListView()).performItemClick(1);
		host.runUntil(() -> activity.lastBadHtml != null);
		assertEquals("<html>not audio</html>", activity.lastBadHtml);
		assertEquals(DataSource.toDataSource(song), shadowOf(player.player).getDataSource());
	}

	@Test
	public void trackInfoShowsTheTagsFoundInTheFile() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, null),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Guru Randhawa");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, null),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		Audio270281 activity = launchWithServerTracks();

		select(activity, 1, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.runUntil(() -> activity.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog);
		assertEquals("Song\nGuru Randhawa\n2017\nA song", shadowOf((AlertDialog) dialog).getMessage());

		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void trackInfoFallsBackWhenTheLookupFailsAndReportsATimeout() throws Exception {
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song, null),
				new IllegalArgumentException("unreadable"));
		Audio270281 activity = launchWithServerTracks();
		select(activity, 1, 0);
		host.runUntil(() -> activity.showingTrackInfo);
		assertEquals("Song\nA song", activity.trackInfoText);

		// A lookup that never ends: the timeout closes the progress dialog with a toast.
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		select(activity, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFileUntilTheDownloadIsDeleted() throws Exception {
		Audio270281 activity = launchWithServerTracks();
		select(activity, 2, 0);
		host.runUntil(() -> activity.audioCache.isInCache(song));
		File file = new File(activity.audioCache.getFilePath(song));
		assertEquals(TestServer.AUDIO.length, file.length());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(activity.getListView()).performItemClick(0);
		host.runUntil(() -> host.service(AudioService.class) != null);
		assertTrue(host.service(AudioService.class).player.isPlaying());

		select(activity, 3, 0);
		host.runUntil(() -> !file.exists());
		assertFalse(activity.audioCache.isInCache(song));
		assertNull(activity.lastBadHtml);
	}
}
