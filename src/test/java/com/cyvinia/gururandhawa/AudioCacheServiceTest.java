package com.cyvinia.gururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PREFIX = "com.example.musicapp.";

	private TestServer server;
	private AppHost host;
	private AudioCacheService cache;
	private String song;
	private final List<Intent> heard = new ArrayList<>();
	private Notification progress;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		host = new AppHost();
		cache = host.cache;
		song = server.url("/song.mp3");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "LOADED", "SAVED", "ERROR", "CANCELLED", "DOWNLOADING",
				"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE" }) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
				if (intent.getAction().endsWith("PROGRESS")) {
					progress = shadowOf((NotificationManager) context.getSystemService(
							Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Intent heard(String action) {
		for (Intent intent : heard) {
			if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
				return intent;
			}
		}
		return null;
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : heard) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
			}
		}
		return statuses;
	}

	private void send(String action, String... extras) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
		for (int n = 0; n < extras.length; n += 2) {
			intent.putExtra(PREFIX + "extra." + extras[n], extras[n + 1]);
		}
		cache.onStartCommand(intent, 0, 1);
	}

	private void saveCacheFile(String fileName, String key, boolean inCache) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setInCache(key, inCache);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		map.save(host.app, fileName);
	}

	private AudioCacheMap readBack(String fileName) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.load(host.app, fileName, new CancelToken());
		return map;
	}

	@Test
	public void selectingAndLoadingCacheFiles() throws Exception {
		saveCacheFile("c", "a", true);
		cache.selectCacheFile("c", false);
		host.settle();
		assertEquals("c", heard("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(cache.isInCache("a"));

		send("LOAD_CACHE");
		host.settle();
		assertTrue(cache.isInCache("a"));
		assertNull(heard("ERROR"));

		cache.selectCacheFile("missing", false);
		host.settle();
		assertNotNull(heard("ERROR"));
	}

	@Test
	public void aCancelledLoadRegistersNothing() throws Exception {
		File fifo = host.app.getFileStreamPath("slow");
		fifo.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		cache.selectCacheFile("slow", false);
		AudioCacheLoader loader = (AudioCacheLoader) host.deliver(
				shadowOf(host.app).getNextStartedService(), false);
		// The loader now waits for the file's first bytes; the cancel reaches the running load.
		host.runUntil(() -> org.robolectric.util.ReflectionHelpers.getField(loader, "cancelableTask") != null);
		loader.onStartCommand(new Intent("com.cyvinia.gururandhawa.AudioCacheLoader.action.CANCEL"), 0, 2);
		loader.onDestroy();
		AudioCacheMap map = new AudioCacheMap(null);
		map.setInCache("a", true);
		map.save(host.app, "full");
		try (FileOutputStream out = new FileOutputStream(fifo)) {
			out.write(Files.readAllBytes(host.app.getFileStreamPath("full").toPath()));
		}
		host.runUntil(() -> heard("CANCELLED") != null);
		assertFalse(cache.isInCache("a"));
		assertFalse(AudioCacheService.getCacheMap("slow").contains("a"));

		// A CANCEL to an idle loader ends quietly: the worker takes the queued CANCEL (deliver
		// throws if that kills it) before the loader, stopped by itself, is destroyed.
		host.services.remove(AudioCacheLoader.class.getName());
		host.deliver(new Intent("com.cyvinia.gururandhawa.AudioCacheLoader.action.CANCEL")
				.setClass(host.app, AudioCacheLoader.class));
		assertNull(host.service(AudioCacheLoader.class));
	}

	@Test
	public void savingOnlyWhenChanged() throws Exception {
		cache.selectCacheFile("c", false);
		host.settle();
		send("SAVE_CACHE");
		host.settle();
		assertNotNull(heard("SAVED"));
		heard.clear();

		cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
				.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(host.app).peekNextStartedService());

		Thread.sleep(5); // a change in the millisecond of the save counts as saved
		cache.setStatus("b", CacheItem.Status.ERROR);
		cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
				.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
		host.settle();
		assertNotNull(heard("SAVED"));
		assertEquals(CacheItem.Status.ERROR, readBack("c").getItem("b").status);
	}

	@Test
	public void aDownloadIsWrittenUnderTheRootDirMarkedInCacheAndSaved() throws Exception {
		cache.selectCacheFile("c", false);
		host.settle();
		PendingIntent play = PendingIntent.getService(host.app, 0,
				new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class),
				PendingIntent.FLAG_IMMUTABLE);
		cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
				.putExtra(PREFIX + "extra.FROM_URI", song)
				.putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play), 0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		host.settle();

		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
		File file = new File(heard("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(new AudioCacheMap(null).getRootDir(), file.getParent());
		assertEquals(TestServer.AUDIO.length, file.length());
		assertTrue(cache.isInCache(song));
		assertEquals(TestServer.AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNotNull(heard("SAVED"));
		assertTrue(readBack("c").isInCache(song));
		assertNotNull(host.service(AudioService.class));

		send("DOWNLOAD", "FROM_URI", song);
		host.settle();
		assertEquals(file.getPath(), heard("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// A forced download tells the downloader to overwrite, and its end drops the notification.
		assertTrue(cache.startDownload(song, true, false, null));
		assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra(PREFIX + "extra.OVERWRITE", false));
		host.settle();
		assertTrue(shadowOf(cache).isForegroundStopped());

		send("DELETE", "FROM_URI", song);
		host.runUntil(() -> heard("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isInCache(song));
	}

	@Test
	public void anHtmlPageOrAnHttpErrorEndsInError() {
		cache.selectCacheFile("c", false);
		host.settle();
		heard.clear();
		send("DOWNLOAD", "FROM_URI", server.url("/page.html"));
		host.settle();
		assertEquals("Unacceptable content type text/html",
				heard("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(server.url("/page.html"), heard("ERROR").getStringExtra(PREFIX + "extra.FILE"));
		heard.clear();
		send("DOWNLOAD", "FROM_URI", server.url("/gone"));
		host.settle();
		assertEquals("HTTP 404 Not Found", heard("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(server.url("/gone")).status);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aPendingDownloadIsStartedAndCountedOnce() {
		cache.selectCacheFile("c", false);
		host.settle();
		assertTrue(cache.download(song));
		assertTrue(cache.download(song));
		host.settle();
		assertEquals(1, statuses().stream().filter("DOWNLOADED"::equals).count());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void mergeKeepsTheItemInCacheAndDeletesTheDroppedFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		AudioCacheMap ours = new AudioCacheMap((key, path, success) -> deleted.add(key + success));
		AudioCacheMap theirs = new AudioCacheMap(null);
		for (String key : new String[] { "both", "ours", "neither" }) {
			ours.setLocalFileName(key, "ours-" + key);
			theirs.setLocalFileName(key, "theirs-" + key);
			new File(ours.getRootDir()).mkdirs();
			new FileOutputStream(ours.getFilePath(key)).close();
			new FileOutputStream(theirs.getFilePath(key)).close();
		}
		ours.setInCache("both", true);
		theirs.setInCache("both", true);
		ours.setInCache("ours", true);
		theirs.setStatus("theirs only", CacheItem.Status.QUEUED);

		ours.merge(theirs);
		assertTrue(ours.getFilePath("both").endsWith("theirs-both"));
		assertTrue(ours.getFilePath("ours").endsWith("ours-ours"));
		assertTrue(ours.getFilePath("neither").endsWith("theirs-neither"));
		assertEquals(CacheItem.Status.QUEUED, ours.getItem("theirs only").status);
		assertFalse(new File(ours.getRootDir(), "ours-both").exists());
		assertFalse(new File(ours.getRootDir(), "theirs-ours").exists());
		assertEquals(3, deleted.size());
		assertTrue(deleted.contains("bothtrue"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsSavedThereByTheUpdater() throws Exception {
		cache.selectCacheFile("c", false);
		host.settle();
		assertTrue(cache.download(song));
		cache.selectCacheFile("d", false);
		host.settle();

		Intent downloaded = heard("DOWNLOADED");
		assertEquals(song, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertTrue(readBack("c").isInCache(song));
		assertEquals(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"), readBack("c").getFilePath(song));
		assertFalse(cache.isInCache(song));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aMergeAndDeleteLoadFoldsAnOlderFileIntoTheCurrentCache() throws Exception {
		saveCacheFile("old", "a", true);
		cache.selectCacheFile("c", false);
		host.settle();
		cache.setStatus("b", CacheItem.Status.READY);
		host.deliver(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(PREFIX + "extra.FILENAME", "old")
				.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
		host.runUntil(() -> !host.app.getFileStreamPath("old").exists());
		assertEquals("old", heard("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(cache.isInCache("a"));
		assertTrue(cache.hasFile("b"));
		assertTrue(AudioCacheService.isNotFound(host.app, "old"));
		assertNull(AudioCacheService.getCacheMap("old"));
	}
}
