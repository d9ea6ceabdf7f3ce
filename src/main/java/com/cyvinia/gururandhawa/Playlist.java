package com.cyvinia.gururandhawa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, free-form info, options, settings and extras, and its tracks.
 */
public class Playlist {

	final String id;
	final String name;
	final String info;
	final String options;
	final String settings;
	final String extras;
	final List<AudioItem> tracks;

	private Playlist(String id, String name, String info, String options, String settings,
			String extras, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.info = info;
		this.options = options;
		this.settings = settings;
		this.extras = extras;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/** Makes the playlist that the store has loaded. */
	Playlist(PlaylistStore store, Context context, byte flags) {
		this(store.id, store.name, store.info, store.options, store.settings, store.extras,
				store.tracks);
	}

	/**
	 * Reads and writes a playlist in an app-private file, with the time it was written.
	 */
	static class PlaylistStore {

		enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final int FILE_VERSION = 1;

		volatile StoreState state = StoreState.PENDING;
		/** When the playlist was written, in milliseconds since the epoch. */
		long timestamp;
		private String id;
		private String name;
		private String info;
		private String options;
		private String settings;
		private String extras;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			info = playlist.info;
			options = playlist.options;
			settings = playlist.settings;
			extras = playlist.extras;
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Reads the file. A cancel stops the read and leaves the state CANCELLED; a file that
		 * can't be read leaves it FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			state = StoreState.RUNNING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				if (in.readInt() != FILE_VERSION) {
					throw new IOException("Unknown playlist file version in " + filename);
				}
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				info = in.readUTF();
				options = in.readUTF();
				settings = in.readUTF();
				extras = in.readUTF();
				int count = in.readInt();
				tracks.clear();
				for (int n = 0; n < count && !isCancelled(); n++) {
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = StoreState.FINISHED;
				}
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/** Writes the playlist, stamped with the current time. */
		void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeInt(FILE_VERSION);
			out.writeLong(timestamp);
			for (String s : new String[] { id, name, info, options, settings, extras }) {
				out.writeUTF(s != null ? s : "");
			}
			out.writeInt(tracks.size());
			for (AudioItem track : tracks) {
				for (String s : new String[] { track.title, track.description, track.url, track.type }) {
					out.writeUTF(s != null ? s : "");
				}
			}
		}
	}

	/**
	 * Builds a playlist from a base playlist's id, name and settings and the tracks added to it.
	 */
	static class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		String info;
		String options;
		String settings;
		String extras;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds a track for each file, with the title, description and type at its index. */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			state = ExpanderState.RUNNING;
			for (int n = 0; n < files.length && !isCancelled(); n++) {
				tracks.add(new AudioItem(titles[n], descriptions[n], files[n], types[n]));
			}
			return this;
		}

		Playlist build() {
			if (!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return new Playlist(id, name, info, options, settings, extras, tracks);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
