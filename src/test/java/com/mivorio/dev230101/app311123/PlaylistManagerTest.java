/*
 * Tests Audio35048_PlaylistManager, the Playlist model and the Audio35048 screen. The manager's
 * onHandleIntent is called directly, so each action completes on the test thread before the
 * assertions run. Results are read from three places: the local broadcasts in got, which
 * broadcasts() sums up; the status the manager writes to its SharedPreferences, which recorder
 * snapshots on every write; and the static current playlist. player() binds a SoundboardService,
 * so tests can check which playlist was handed to the player. tearDown takes down any screen and
 * player a test created.
 */
package com.mivorio.dev230101.app311123;

import static com.mivorio.dev230101.app311123.Audio35048_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The playlist file name that the screen and the manager both use.
	 */
	static final String FILE = "Audio35048_playlist.json";

	Application app;
	Audio35048_PlaylistManager manager;
	SharedPreferences prefs;
	ServiceController<SoundboardService> player;
	ActivityController<Audio35048> screen;
	/**
	 * A plain list is enough here, because broadcasts are delivered when the test thread idles the
	 * main looper.
	 */
	final List<Intent> got = new ArrayList<>();
	/** Each status the manager stores, as readStatus and the two is...Expanding checks see it. */
	final List<String> stored = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) { got.add(intent); }
	};
	/**
	 * Each preference write adds a string such as "SAVING saving": the current status, plus
	 * "loading" or "saving" when the matching check is true.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener recorder = (p, key) -> stored.add(
			readStatus(manager) + (isLoadingOrExpanding(manager) ? " loading" : "") + (isSavingOrExpanding(manager) ? " saving" : ""));

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is reset before the manager is created to keep a
		// playlist from an earlier test from leaking in.
		setCurrentPlaylist(null);
		manager = Robolectric.buildService(Audio35048_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(RES_BROADCAST_PREFIX + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// This is the preferences file the manager writes its status to, so recorder sees every
		// status change.
		prefs = app.getSharedPreferences("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(recorder);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (screen != null)
			screen.pause().stop().destroy();
		if (player != null)
			player.destroy();
	}

	/** A running player that a screen's bind reaches. */
	SoundboardService player() {
		if (player == null) {
			Intent bind = new Intent(app, SoundboardService.class);
			player = Robolectric.buildService(SoundboardService.class, bind).create();
			// Makes bindService for this component return this player's binder, so the screen and
			// manager reach this same instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.get().onBind(bind));
		}
		return player.get();
	}

	/** The broadcasts sent so far, as "NAME" or "NAME STATUS", then forgets them. */
	List<String> broadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : got) {
			String status = intent.getStringExtra(EXTRA_STATUS);
			// For example, an ERROR broadcast with status ERROR_SAVING becomes "ERROR
			// ERROR_SAVING".
			names.add(intent.getAction().substring(RES_BROADCAST_PREFIX.length()) + (status != null ? " " + status : ""));
		}
		got.clear();
		return names;
	}

	/** The next load the screen has asked the manager for, or null. */
	Intent nextLoad() {
		// Started intents that are not loads are discarded while searching.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (ACTION_LOAD.equals(started.getAction()))
				return started;
		return null;
	}

	Intent intent(String action, String filename) {
		Intent intent = new Intent(action, null, app, Audio35048_PlaylistManager.class);
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	Intent expandIntent() {
		Intent intent = intent(ACTION_EXPAND, FILE);
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio35048_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio35048_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio35048_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio35048_track_types);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	/** Two tracks of two kinds; the second has no description. */
	static Playlist saved() {
		// Only one description is given for two tracks, and the second track reads back with an
		// empty one. The two types differ in case.
		return new Playlist.PlaylistBuilder("saved", "Saved sounds")
				.setTracks(new String[] {"bell.wav", "https://example.com/b.mp3"}, new String[] {"Bell", "Remote"},
						new String[] {"low tone"}, new String[] {"asset", "REMOTE"}).build();
	}

	@Test
	public void savedPlaylistLoadsBackEqualWhileFresh() {
		Playlist playlist = saved();
		setCurrentPlaylist(playlist);
		manager.onHandleIntent(intent(ACTION_SAVE, FILE));
		// A save stores SAVING, with the saving check true, and then SAVED.
		assertEquals(asList("SAVING saving", "SAVED"), stored);
		assertEquals(asList("PLAYLIST_SAVED"), broadcasts());

		setCurrentPlaylist(null);
		player();
		Intent load = intent(ACTION_LOAD, FILE);
		// The maximum age is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ExpandStatus.FRESH, readStatus(manager));
		assertEquals(FILE, got.get(0).getStringExtra(EXTRA_FILENAME));
		assertEquals("saved", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
		Playlist loaded = getCurrentPlaylist();
		// The loaded playlist is a new object, and the same instance is handed to the bound
		// player.
		assertSame(loaded, player().getPlaylist());
		assertNotSame(playlist, loaded);
		assertEquals("Saved sounds", loaded.title);
		assertEquals(playlist.items, loaded.items);
		assertEquals("", loaded.getItem(1).description);
		assertEquals(AudioItem.SourceType.REMOTE, loaded.getItem(1).sourceType);
	}

	@Test
	public void saveWithoutFileNameIsAnError() {
		setCurrentPlaylist(saved());
		manager.onHandleIntent(intent(ACTION_SAVE, null));
		assertEquals(ExpandStatus.ERROR_SAVING, readStatus(manager));
		assertEquals(asList("ERROR ERROR_SAVING"), broadcasts());
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void loadWithoutUsableFileSaysWhy() throws Exception {
		manager.onHandleIntent(intent(ACTION_LOAD, FILE));
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// Truncated JSON cannot be parsed, so this load reports ERROR_LOADING.
			out.write("{\"savedTimeMillis\": 1, \"playl".getBytes());
		}
		manager.onHandleIntent(intent(ACTION_LOAD, FILE));
		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());

		new Playlist.PlaylistFile(saved()).save(app, FILE);
		// A file saved at least 5 ms earlier is older than the 1 ms maximum age, so the load
		// reports STALE.
		Thread.sleep(5);
		Intent load = intent(ACTION_LOAD, FILE);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
		manager.onHandleIntent(load);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

		// An empty file name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED, and no
		// playlist is set.
		manager.onHandleIntent(intent(ACTION_LOAD, ""));
		assertEquals(asList("ERROR ERROR_LOADING"), broadcasts());
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandFillsTheTemplateFromTheArraysAndSavesIt() throws Exception {
		assertEquals(ExpandStatus.UNKNOWN, readStatus(manager));
		// There is no current playlist yet, so expanding fails.
		manager.onHandleIntent(expandIntent());
		assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());

		stored.clear();
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		// The template keeps this key, which becomes the expanded playlist's id.
		template.key = "Audio35048/playlist_0";
		setCurrentPlaylist(template.build());
		player();
		manager.onHandleIntent(expandIntent());
		// EXPANDING sets both the loading and saving checks. The save after expanding then adds
		// SAVING and SAVED.
		assertEquals(asList("EXPANDING loading saving", "EXPANDED", "SAVING saving", "SAVED"), stored);
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());

		Playlist expanded = getCurrentPlaylist();
		assertSame(expanded, player().getPlaylist());
		assertEquals("Audio35048/playlist_0", expanded.id);
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Audio35048_track_files);
		String[] titles = res.getStringArray(R.array.Audio35048_track_titles);
		String[] descriptions = res.getStringArray(R.array.Audio35048_track_descriptions);
		String[] types = res.getStringArray(R.array.Audio35048_track_types);
		assertEquals(files.length, expanded.size());
		for (int i = 0; i < files.length; ++i) {
			AudioItem item = expanded.getItem(i);
			assertEquals(files[i], item.uri);
			assertEquals(titles[i], item.title);
			assertEquals(descriptions[i], item.description);
			assertTrue(types[i].equalsIgnoreCase(item.sourceType.name()));
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		// The file written after expanding rebuilds into the same items.
		assertEquals(expanded.items, new Playlist(file, app, (byte) 0).items);
	}

	@Test
	public void cancelEndsRunningLoadAndExpand() throws Exception {
		new Playlist.PlaylistFile(saved()).save(app, FILE);
		Playlist template = new Playlist.PlaylistBuilder("template", null).build();
		setCurrentPlaylist(template);
		// The cancel arrives as soon as a load or an expand has started.
		SharedPreferences.OnSharedPreferenceChangeListener canceller = (p, key) -> {
			if (isLoadingOrExpanding(manager))
				manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
		};
		prefs.registerOnSharedPreferenceChangeListener(canceller);

		manager.onHandleIntent(intent(ACTION_LOAD, FILE));
		assertEquals(ExpandStatus.CANCELLED_LOADING, readStatus(manager));
		assertEquals(asList("ERROR CANCELLED_LOADING"), broadcasts());
		// A cancelled action leaves the template as the current playlist.
		assertSame(template, getCurrentPlaylist());

		manager.onHandleIntent(expandIntent());
		assertEquals(ExpandStatus.CANCELLED_EXPANDING, readStatus(manager));
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertSame(template, getCurrentPlaylist());
		prefs.unregisterOnSharedPreferenceChangeListener(canceller);
	}

	@Test
	public void currentTrackMovesAsTheRepeatModeSays() {
		// The third track has an empty file, which isPlayableAt treats as unplayable.
		Playlist playlist = new Playlist.PlaylistBuilder("p", "P")
				.setTracks(new String[] {"a.wav", "b.wav", ""}, new String[] {"A", "B", "C"}, null, null).build();
		assertTrue(playlist.matches(new Playlist.PlaylistBuilder("p", "other").build()));
		assertFalse(playlist.matches(saved()));
		assertTrue(playlist.isPlayableAt(1));
		assertFalse(playlist.isPlayableAt(2));
		assertFalse(playlist.isValidIndex(3));
		assertNull(playlist.getCurrentItem());
		// An index out of range leaves no current item, which is -1.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());

		// With no current item, advance moves to index 0.
		assertTrue(playlist.advance(Playlist.ExpandTrigger.MANUAL));
		assertEquals("A", playlist.getCurrentItem().title);
		// Without a repeat mode, previous at index 0 and advance at the last index both fail, and
		// the index does not move.
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.ExpandTrigger.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, advance and previous both succeed but stay on index 2.
		assertTrue(playlist.advance(Playlist.ExpandTrigger.MANUAL));
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the index wraps: advance goes from 2 to 0, and previous goes from 0 back
		// to 2, track C.
		assertTrue(playlist.advance(Playlist.ExpandTrigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals("C", playlist.getCurrentItem().title);
	}

	@Test
	public void screenLoadsItsSavedPlaylistInsteadOfBuildingOne() throws Exception {
		player();
		screen = Robolectric.buildActivity(Audio35048.class).setup();
		// With no saved playlist the screen shows the tracks from the resource arrays and asks for
		// no load.
		assertFalse(Playlist.hasSavedPlaylist(screen.get()));
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		assertEquals(app.getResources().getStringArray(R.array.Audio35048_track_files).length, list.getAdapter().getItemCount());
		assertNull(nextLoad());
		screen.pause().stop().destroy();

		new Playlist.PlaylistFile(saved()).save(app, FILE);
		screen = Robolectric.buildActivity(Audio35048.class).setup();
		assertTrue(Playlist.hasSavedPlaylist(screen.get()));
		// Now that a saved file exists, the new screen asks for a load, and the test runs it
		// through the manager.
		manager.onHandleIntent(nextLoad());
		shadowOf(Looper.getMainLooper()).idle();
		list = screen.get().findViewById(R.id.recycler);
		// The list now shows the two tracks of saved().
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Remote", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).title);
	}
}
