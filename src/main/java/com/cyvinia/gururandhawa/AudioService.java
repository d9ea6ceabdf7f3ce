/*
 * Plays audio from a URL or path. Each ACTION_PLAY start releases the current MediaPlayer and
 * begins asynchronous preparation of a new one, which starts itself once prepared. Other starts
 * are ignored, binding returns null, and START_NOT_STICKY keeps the system from recreating the
 * service after it is killed. The static playlist field is set only by onPlaylistLoaded and
 * onPlaylistExpanded.
 */
package com.cyvinia.gururandhawa;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer. ACTION_PLAY with the track's URL as data starts
 * it.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.cyvinia.gururandhawa.AudioService.action.PLAY";

	/** The playlist that the tracks are played from. */
	private static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
			play(intent.getDataString());
		}
		return START_NOT_STICKY;
	}

	private void play(String url) {
		// Releasing first stops the previous track, so only one player holds audio resources.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		// prepareAsync returns at once; playback starts from this callback when the source is
		// ready.
		player.setOnPreparedListener(MediaPlayer::start);
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
			// After a failed setup the player is released and nulled, so the next play and
			// onDestroy skip it.
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
