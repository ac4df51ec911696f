/*
 * Tests AudioCacheService by sending it command intents and checking its local broadcasts, its
 * cache map state and the files on disk. Downloads come from a local HTTP server on a free
 * loopback port. setUp starts that server and registers a receiver that collects every cache
 * broadcast into got. It then creates the service and runs its first load. Worker intents the
 * service starts are only recorded by Robolectric's shadow application, so drain runs each one by
 * hand. await then idles the main looper until the expected broadcasts are in got. tearDown
 * destroys the service before unregistering the receiver. It also clears the static map registry
 * for both file names used, so no test sees another's maps.
 */
package com.mivorio.dev230101.app311123;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for every extra key. command and the assertions append names such as FROM_URI,
	 * FILENAME or TO_PATH to it.
	 */
	static final String E = "com.mivorio.dev230101.app311123.extra.";
	static final String FILE = "audio_cache.dat";
	static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();
	/**
	 * Both latches are static with a count of one, and they are shared with FileDownloaderTest.
	 * The /slow.mp3 handler counts down requested after its first half, then waits up to 10 s on
	 * gate. Once either latch is open it stays open for the rest of the JVM run, so only the first
	 * /slow.mp3 request pauses.
	 */
	static final CountDownLatch requested = new CountDownLatch(1), gate = new CountDownLatch(1);

	Application app;
	HttpServer server;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	BroadcastReceiver receiver;
	/**
	 * A copy-on-write list, so the loops in await never throw ConcurrentModificationException,
	 * even when a broadcast is added while they read it.
	 */
	final List<Intent> got = new CopyOnWriteArrayList<>();

	/** /big*.mp3: 600 KB of audio; /slow.mp3: half, then waits for gate; /page.html: html; else 404. */
	static HttpServer serve() throws Exception {
		// Port 0 lets the OS choose a free port. url reads the real port back from getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// The body is picked by path. /big1.mp3 gets 600 * 1024 = 614400 zero bytes, /slow.mp3
			// gets 8192 bytes, and every other path gets AUDIO.
			byte[] body = p.startsWith("/big") ? new byte[600 * 1024] : p.equals("/slow.mp3") ? new byte[8192] : AUDIO;
			ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Any path that ends in neither .mp3 nor .html, such as /missing.mp4, gets a 404. The
			// length -1 means the response has no body.
			if (!p.endsWith(".mp3") && !p.endsWith(".html")) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// The declared length is the full body, even for /slow.mp3. A client can therefore
				// read the total size before all the bytes arrive.
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					if (p.equals("/slow.mp3")) {
						out.write(body, 0, 4096);
						// The flush makes sure the first 4096 bytes reach the client before
						// requested opens, so a test that waits on requested knows the download is
						// under way.
						out.flush();
						requested.countDown();
						// An interrupt is ignored. Without gate, the wait ends after 10 s and the
						// second half is still written.
						try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
						out.write(body, 4096, 4096);
					} else {
						out.write(body);
					}
				}
			}
			ex.close();
		});
		// A cached pool gives each exchange its own thread, so a /slow.mp3 request blocked on gate
		// does not hold up other requests.
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	static String url(HttpServer s, String path) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	/** LocalBroadcastManager outlives a test: unregister the returned receiver afterwards. */
	static BroadcastReceiver capture(List<Intent> got, String... actions) {
		IntentFilter f = new IntentFilter();
		for (String a : actions) f.addAction(a);
		// Without a category, an IntentFilter only matches intents that carry no categories.
		// Adding CATEGORY_DEFAULT lets this receiver also take broadcasts sent with that category.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) { got.add(i); }
		};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(r, f);
		return r;
	}

	/** Idles the main looper until count broadcasts of that action have arrived; returns them. */
	static List<Intent> await(List<Intent> got, String action, int count) throws InterruptedException {
		List<Intent> r = new ArrayList<>();
		// The loop polls for at most 1000 rounds with a 10 ms sleep, about 10 s in all. Each round
		// rebuilds the matches from all of got, so broadcasts that arrived earlier also count.
		// More than count matches may be returned.
		for (int n = 0; n < 1000 && r.size() < count; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			r.clear();
			for (Intent i : got) if (action.equals(i.getAction())) r.add(i);
			if (r.size() < count) Thread.sleep(10);
		}
		// The failure message lists everything received, which shows what arrived instead.
		assertTrue(count + " x " + action + " in " + got, r.size() >= count);
		return r;
	}

	static Intent await(List<Intent> got, String action) throws InterruptedException {
		// This returns the earliest matching broadcast, not the latest.
		return await(got, action, 1).get(0);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = serve();
		receiver = capture(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADED, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_SAVED,
				AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_LOADED, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_ERROR,
				AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_DELETED, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_ALREADY_IN_CACHE);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// What the screen's cache connection does on bind: the first load finds no file yet.
		service.switchCurrentFile(FILE, true);
		// This runs the load worker started by switchCurrentFile. got is then cleared, so each
		// test starts with no broadcasts.
		drain();
		got.clear();
	}

	@After
	public void tearDown() {
		// The receivers of a service left running would still take this test's broadcasts.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
		// Passing null drops the static map registered for each file name. Without this, the next
		// test's service would find the map left by this one.
		AudioCacheService.registerCacheMap(FILE, null);
		AudioCacheService.registerCacheMap("other.dat", null);
	}

	/** The host's part: runs each started worker service's intent the way the system would. */
	void drain() throws Exception {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// The worker class named in the intent is loaded, and it is assumed to be an
			// IntentService.
			Class<IntentService> c = (Class<IntentService>) Class.forName(i.getComponent().getClassName());
			ServiceController<IntentService> sc = Robolectric.buildService(c, i).create();
			// onHandleIntent is protected, so it is called by reflection. It runs synchronously on
			// the test thread, so each download or save finishes before the loop goes on. Idling
			// after each intent delivers what the worker posted. The while loop also picks up any
			// intent that worker started in turn.
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(sc.get(), i);
			sc.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	Intent command(String action, String extra, Object value) {
		// The action gets the service's action prefix, and the data URI is null.
		Intent i = new Intent("com.mivorio.dev230101.app311123.AudioCache.action." + action, null, app, AudioCacheService.class);
		// Only String and Boolean values become extras. Any other type leaves the intent without
		// the extra.
		if (value instanceof String) i.putExtra(E + extra, (String) value);
		if (value instanceof Boolean) i.putExtra(E + extra, (Boolean) value);
		return i;
	}

	/**
	 * Fakes a finished download without the network. It writes bytes at the path the map would
	 * generate, then records that path, the downloaded flag and the DOWNLOADED state.
	 */
	void markCached(AudioCacheMap map, String key, byte[] bytes) throws Exception {
		String path = map.generateFilePath(key);
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), bytes);
		map.setPath(key, path);
		map.setDownloaded(key, true);
		map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
	}

	@Test
	public void downloadCachesFileThenSavesMapThenReportsAlreadyInCache() throws Exception {
		String key = url(server, "/a.mp3");
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", key), 0, 1);
		// Right after onStartCommand the item is only QUEUED. The file arrives once drain runs the
		// worker.
		assertEquals(CacheItem.CacheState.QUEUED, service.currentMap.getItemState(key));
		drain();
		assertEquals(key, await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADED).getStringExtra(E + "FROM_URI"));
		assertEquals(FILE, await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_SAVED).getStringExtra(E + "FILENAME"));
		assertTrue(service.isCached(key));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.currentMap.getItemState(key));
		File f = new File(service.getFilePath(key));
		assertEquals(new File(service.getCacheDirectory()), f.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(f.toPath()));
		// Reading FILE back from storage shows that the saved map, not just the in-memory one,
		// holds the entry.
		assertTrue(AudioCacheLoader.readMap(app, FILE).isCached(key));

		// A repeat download of a cached key is answered at once with ALREADY_IN_CACHE, and no
		// worker is started.
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", key), 0, 2);
		assertEquals(f.getPath(), await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_ALREADY_IN_CACHE).getStringExtra(E + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void offlineDownloadStartsNothing() {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(url(server, "/a.mp3"), false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void loadCacheReadsSavedFileAndMissingFileGivesError() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		markCached(saved, url(server, "/a.mp3"), AUDIO);
		// This key is queued but has no file, so the test checks that a non-downloaded state
		// survives the save and load.
		saved.setStatus(url(server, "/b.mp3"), CacheItem.CacheState.QUEUED);
		AudioCacheSaver.writeMap(app, FILE, saved);
		service.onStartCommand(command("LOAD_CACHE", "FILENAME", FILE), 0, 1);
		drain();
		assertEquals(FILE, await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_LOADED).getStringExtra(E + "FILENAME"));
		assertTrue(service.isCached(url(server, "/a.mp3")));
		assertEquals(saved.getFilePath(url(server, "/a.mp3")), service.getFilePath(url(server, "/a.mp3")));
		assertEquals(CacheItem.CacheState.QUEUED, service.currentMap.getItemState(url(server, "/b.mp3")));

		// Loading a file that does not exist ends in an ERROR broadcast.
		service.onStartCommand(command("LOAD_CACHE", "FILENAME", "missing.dat"), 0, 2);
		drain();
		await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_ERROR);
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String key = url(server, "/a.mp3");
		markCached(service.currentMap, key, AUDIO);
		File f = new File(service.getFilePath(key));
		// No drain follows, so the delete completes without a worker service.
		service.onStartCommand(command("DELETE", "FROM_URI", key), 0, 1);
		assertEquals(f.getPath(), await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_DELETED).getStringExtra(E + "TO_PATH"));
		assertFalse(f.exists());
		assertFalse(service.isCached(key));
		// The entry stays in the map but goes back to READY.
		assertEquals(CacheItem.CacheState.READY, service.currentMap.getItemState(key));
	}

	@Test
	public void saveCacheOnlyIfChangedSkipsUnchangedMap() throws Exception {
		// The map has not changed since the first load, so an only-if-changed save starts no
		// worker.
		service.onStartCommand(command("SAVE_CACHE", "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(app).getNextStartedService());
		service.onStartCommand(command("SAVE_CACHE", "ONLY_IF_CHANGED", false), 0, 2);
		drain();
		assertEquals(FILE, await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_SAVED).getStringExtra(E + "FILENAME"));
		// The forced save wrote a map that still has no items.
		assertFalse(AudioCacheLoader.readMap(app, FILE).hasItem("k"));

		got.clear();
		// Lets the clock move past the save just made before the map is changed.
		Thread.sleep(5);
		service.setItemStatus("k", CacheItem.CacheState.QUEUED);
		service.onStartCommand(command("SAVE_CACHE", "ONLY_IF_CHANGED", true), 0, 3);
		drain();
		await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_SAVED);
		assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.readMap(app, FILE).getItemState("k"));
	}

	@Test
	public void downloadFinishingAfterFileChangeIsRecordedInItsOwnFile() throws Exception {
		String key = url(server, "/a.mp3");
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", key), 0, 1);
		// The download intent is taken out here, so it can be started again after the load that
		// the switch starts.
		Intent download = shadowOf(app).getNextStartedService();
		service.switchCurrentFile("other.dat", false);
		app.startService(download); // runs after the load of other.dat
		drain();
		assertEquals(key, await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_DOWNLOADED).getStringExtra(E + "FROM_URI"));
		// The download finished while other.dat was current, but it is not added to other.dat's
		// map.
		assertFalse(service.currentMap.hasItem(key));
		AudioCacheMap own = AudioCacheLoader.readMap(app, FILE);
		assertTrue(own.isCached(key));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(own.getFilePath(key)).toPath()));
	}

	@Test
	public void loadWithMergeAndDeleteMergesOwnFileOnce() throws Exception {
		// This file name is merged into the current map and then deleted, as MERGE_AND_DELETE
		// asks.
		String own = "Audio35048_cache.dat";
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		markCached(map, url(server, "/a.mp3"), AUDIO);
		AudioCacheSaver.writeMap(app, own, map);
		service.setItemStatus(url(server, "/b.mp3"), CacheItem.CacheState.QUEUED);
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", own).putExtra(E + "MERGE_AND_DELETE", true));
		drain();
		await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_LOADED);
		assertTrue(service.isCached(url(server, "/a.mp3")));
		assertTrue(service.hasItem(url(server, "/b.mp3")));
		// After the merge the current map is still the one registered for FILE. No map is
		// registered for the merged file, and it counts as not found.
		assertSame(service.currentMap, AudioCacheService.getCacheMap(FILE));
		assertNull(AudioCacheService.getCacheMap(own));
		assertTrue(AudioCacheService.isNotFound(service, own));
		// The file is deleted asynchronously and may still exist when LOADED arrives. The loop
		// polls for up to 500 rounds of 10 ms.
		for (int n = 0; n < 500 && app.getFileStreamPath(own).exists(); n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(app.getFileStreamPath(own).exists());
	}

	@Test
	public void cacheOverItsSizeDeletesOldestFile() throws Exception {
		// The map is registered before the switch, so the switch uses this map with a size of 1.
		// With that limit, a second 614400-byte file is enough to go over it.
		AudioCacheService.registerCacheMap("other.dat", new AudioCacheMap(1, null));
		service.switchCurrentFile("other.dat", false);
		String first = url(server, "/big1.mp3"), second = url(server, "/big2.mp3");
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", first), 0, 1);
		drain();
		String firstPath = service.getFilePath(first);
		assertTrue(new File(firstPath).exists());
		service.onStartCommand(command("DOWNLOAD", "FROM_URI", second), 0, 2);
		drain();
		// The second download pushes the cache over its size, which deletes the first, older file
		// and broadcasts its address and path.
		Intent deleted = await(got, AudioCacheService.AUDIO_CACHE_BROADCAST_ACTION_DELETED);
		assertEquals(first, deleted.getStringExtra(E + "FROM_URI"));
		assertEquals(firstPath, deleted.getStringExtra(E + "TO_PATH"));
		assertFalse(new File(firstPath).exists());
		assertFalse(service.isCached(first));
		assertTrue(service.isCached(second));
	}
}
