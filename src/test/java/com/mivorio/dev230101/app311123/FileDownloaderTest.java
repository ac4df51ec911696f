/*
 * Tests FileDownloader by calling onStartCommand directly. It reuses AudioCacheServiceTest's
 * static server, capture and await helpers, its E prefix, its AUDIO bytes and its latches. Each
 * download is handed to a worker thread, so results are observed by polling for the broadcasts
 * under prefix B. start asks for the served address to be written to target, and text/html is
 * always in the refused MIME types.
 */
package com.mivorio.dev230101.app311123;

import static com.mivorio.dev230101.app311123.AudioCacheServiceTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** FileDownloader runs each request on its own worker thread, as started by onStartCommand. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Prefix of FileDownloader's broadcast actions. capture listens for five of them.
	 */
	static final String B = "com.mivorio.dev230101.app311123.FileDownloader.broadcast.";

	Application app;
	HttpServer server;
	ServiceController<FileDownloader> controller;
	File target;
	BroadcastReceiver receiver;
	final List<Intent> got = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = serve();
		receiver = capture(got, B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
		controller = Robolectric.buildService(FileDownloader.class).create();
		target = new File(app.getCacheDir(), "track.mp3");
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	void start(String path, int startId) {
		Intent i = new Intent(app, FileDownloader.class);
		// A null path leaves out both FROM_URI and TO_PATH, which is the case
		// missingExtrasGiveInvalidParameters relies on. The refused MIME list is still added.
		if (path != null) i.putExtra(E + "FROM_URI", url(server, path)).putExtra(E + "TO_PATH", target.getPath());
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		i.putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", refused);
		controller.get().onStartCommand(i, 0, startId);
	}

	@Test
	public void downloadBroadcastsProgressAndWritesServedBytes() throws Exception {
		start("/a.mp3", 1);
		Intent done = await(got, B + "DOWNLOADED");
		assertEquals(target.getPath(), done.getStringExtra(E + "TO_PATH"));
		await(got, B + "DOWNLOADING");
		List<Intent> progress = await(got, B + "PROGRESS", 1);
		// The last PROGRESS broadcast reports the whole body, AUDIO.length bytes.
		assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(E + "PROGRESS_BYTES", 0));
		assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void missingExtrasGiveInvalidParameters() throws Exception {
		start(null, 1);
		assertEquals(app.getString(R.string.error_invalid_parameters), await(got, B + "ERROR").getStringExtra(E + "ERROR_MESSAGE"));
	}

	@Test
	public void failingAddressAndHtmlResponseGiveErrorAndNoFile() throws Exception {
		// Two failing downloads: a 404, and an html page that the refused MIME list rejects. Each
		// sends DOWNLOADING before its ERROR, and neither leaves a target file or a .part file.
		start("/missing.mp4", 1);
		start("/page.html", 2);
		await(got, B + "ERROR", 2);
		await(got, B + "DOWNLOADING", 2);
		assertFalse(target.exists() || new File(target.getPath() + ".part").exists());
		assertFalse(got.toString().contains(B + "DOWNLOADED"));
	}

	@Test
	public void cancelOfRunningAddressGivesCancelled() throws Exception {
		Intent cancel = new Intent("com.mivorio.dev230101.app311123.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		// A cancel of another address is no download of its own.
		controller.get().onStartCommand(new Intent(cancel).putExtra(E + "FROM_URI", url(server, "/other.mp3")), 0, 0);
		start("/slow.mp3", 1);
		// requested opens only after the server has flushed the first half of /slow.mp3, so the
		// download is running when the cancel arrives.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// The cancel intent is reused, this time with the running address added.
		controller.get().onStartCommand(cancel.putExtra(E + "FROM_URI", url(server, "/slow.mp3")), 0, 2);
		// Opening gate lets the server thread finish its response.
		gate.countDown();
		// Two CANCELLED broadcasts are expected, and each names /slow.mp3. The earlier cancel of
		// /other.mp3 produced none.
		for (Intent i : await(got, B + "CANCELLED", 2)) assertEquals(url(server, "/slow.mp3"), i.getStringExtra(E + "FROM_URI"));
		assertFalse(got.toString().contains(B + "DOWNLOADED") || got.toString().contains(B + "ERROR"));
		assertFalse(target.exists());
	}
}
