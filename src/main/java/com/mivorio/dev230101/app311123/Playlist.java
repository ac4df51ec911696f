package com.mivorio.dev230101.app311123;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current track, the way the screen shows it and the player
 * plays it.
 */
public class Playlist {
	public enum PlaylistType {
		MANUAL
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * What asks for the next track: MANUAL is the user's next button.
	 */
	public enum ExpandTrigger {
		MANUAL
	}

	/**
	 * A screen's saved playlist is the private file named after the screen's class.
	 */
	private static final String	SAVED_PLAYLIST_SUFFIX = "_playlist.json";

	public String					id;
	public String					key;
	public String					title;
	public String					folder;
	public String					description;
	public String					imageUrl;
	public String					author;
	public String					link;
	public String					className;
	public PlaylistType				playlistType;
	public ShuffleMode				shuffleMode;
	public RepeatMode				repeatMode;
	public Map<String, String>		attributes;
	public List<AudioItem>			items;
	public AudioService.PlaybackState
									state = AudioService.PlaybackState.Stopped;

	private int						currentIndex = -1;


	private	Playlist() {
		this.items = new ArrayList<>();
	}

	/**
	 * A playlist holding what the file store has loaded. The context and flags add nothing to
	 * it: no flags are defined, and callers pass 0.
	 */
	Playlist(final PlaylistFile file, final Context context, final byte flags) {
		this();

		final Playlist	source = file.playlist;
		if (source == null)
			throw new IllegalStateException("The playlist file has not been loaded");

		this.id = source.id;
		this.key = source.key;
		this.title = source.title;
		this.folder = source.folder;
		this.description = source.description;
		this.imageUrl = source.imageUrl;
		this.author = source.author;
		this.link = source.link;
		this.className = source.className;
		this.playlistType = source.playlistType;
		this.shuffleMode = source.shuffleMode;
		this.repeatMode = source.repeatMode;
		this.attributes = ((source.attributes != null) ? new LinkedHashMap<>(source.attributes) : null);
		this.items = new ArrayList<>(source.items);
	}


	// Saved playlist

	/**
	 * Whether the screen given as context has saved its playlist: the screen names the file
	 * after its class, e.g. "Audio35048_playlist.json".
	 */
	public static boolean	hasSavedPlaylist(final Context context) {
		final String	filename = context.getClass().getSimpleName() + SAVED_PLAYLIST_SUFFIX;

		return context.getFileStreamPath(filename).isFile();
	}

	/**
	 * Playlists are compared and handed to the player on the main thread only; the playlist
	 * manager swaps its playlist on a worker thread, so a comparison anywhere else could see a
	 * half-changed playlist.
	 */
	public static void		checkState() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists must be compared on the main thread");
	}


	// Items

	public int			size() {
		return ((this.items != null) ? this.items.size() : 0);
	}

	public boolean		isValidIndex(final int index) {
		return ((index >= 0) && (index < size()));
	}

	public AudioItem	getItem(final int index) {
		return (isValidIndex(index) ? this.items.get(index) : null);
	}

	public String		getItemUri(final int index) {
		final AudioItem	item = getItem(index);

		return ((item != null) ? item.uri : null);
	}

	/**
	 * A track can be played when there is one at the index and it has a uri.
	 */
	public boolean		isPlayableAt(final int index) {
		final AudioItem	item = getItem(index);

		return ((item != null) && item.hasUri());
	}

	/**
	 * Two playlists are the same playlist when they have the same id, whatever their tracks.
	 */
	public boolean		matches(final Playlist other) {
		return ((other != null) &&
				(this.id != null) && this.id.equals(other.id));
	}


	// Current track

	public int			getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * An index that is not a track's clears the current track (-1).
	 */
	public void			setCurrentIndex(final int index) {
		this.currentIndex = (isValidIndex(index) ? index : -1);
	}

	public AudioItem	getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/**
	 * Moves to the next track as the repeat mode says: OFF stops at the last track, ONE_TRACK
	 * stays on the current one and ALL_TRACKS goes from the last track to the first. With no
	 * current track it starts at the first one. Returns whether there is a track to play after
	 * the move (false on an empty playlist or at the end with OFF).
	 */
	public boolean		advance(final ExpandTrigger trigger) {
		return move(+1);
	}

	/**
	 * Moves to the previous track, the mirror of advance: OFF stops at the first track and
	 * ALL_TRACKS goes from the first track to the last.
	 */
	public boolean		previous() {
		return move(-1);
	}

	private boolean		move(final int step) {
		final int	count = size();
		if (count == 0)
			return false;

		if (!isValidIndex(this.currentIndex)) {
			this.currentIndex = 0;
			return true;
		}

		final RepeatMode	mode = ((this.repeatMode != null) ? this.repeatMode : RepeatMode.OFF);
		switch (mode) {
			case ONE_TRACK:
				return true;

			case ALL_TRACKS:
				this.currentIndex = (this.currentIndex + step + count) % count;
				return true;

			default:
				if (!isValidIndex(this.currentIndex + step))
					return false;

				this.currentIndex += step;
				return true;
		}
	}


	/**
	 * A playlist in the app's private storage, as a JSON object: {"savedTimeMillis": ...,
	 * "playlist": {"id": ..., "items": [{"uri": ..., "sourceType": ...}, ...], ...}}.
	 * Absent keys are null values.
	 */
	public static class PlaylistFile {
		public enum LoadState {
			PENDING,
			RUNNING,
			LOADED,
			FAILED,
			CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load that has not finished.
		 */
		public volatile LoadState	state = LoadState.PENDING;

		/**
		 * When the file was written, read from it by load and set by save.
		 */
		public long					savedTimeMillis;

		private Playlist			playlist;


		public	PlaylistFile() {
		}

		public	PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean	isCancelled() {
			return (this.state == LoadState.CANCELLED);
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a file that is not a
		 * saved playlist IOException; a cancelled store stops without reading on.
		 */
		public void		load(final Context context, final String filename) throws IOException {
			if (isCancelled())
				return;

			this.state = LoadState.RUNNING;
			try {
				final String	text = readText(context.openFileInput(filename));
				if (isCancelled())
					return;

				final JSONObject
								json = new JSONObject(text);
				final long		savedTime = json.getLong("savedTimeMillis");
				final Playlist	loaded = fromJson(json.getJSONObject("playlist"));
				if (isCancelled())
					return;

				this.savedTimeMillis = savedTime;
				this.playlist = loaded;
				this.state = LoadState.LOADED;
			}
			catch (IOException e) {
				// FileNotFoundException included: the caller tells a missing file from others
				fail();
				throw e;
			}
			catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException("Not a saved playlist: " + filename, e);
			}
		}

		/**
		 * Writes the playlist to the file, with the time of writing.
		 */
		public void		save(final Context context, final String filename) throws IOException {
			this.state = LoadState.RUNNING;
			try {
				final long			now = System.currentTimeMillis();
				final JSONObject	json = new JSONObject();

				json.put("savedTimeMillis", now);
				json.put("playlist", toJson(this.playlist));

				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}

				this.savedTimeMillis = now;
				this.state = LoadState.LOADED;
			}
			catch (IOException e) {
				fail();
				throw e;
			}
			catch (JSONException e) {
				fail();
				throw new IOException("Could not write the playlist to " + filename, e);
			}
		}

		private void	fail() {
			if (!isCancelled())
				this.state = LoadState.FAILED;
		}

		private static String	readText(final InputStream stream) throws IOException {
			try (InputStream in = stream) {
				final ByteArrayOutputStream
								bytes = new ByteArrayOutputStream();
				final byte[]	buffer = new byte[8192];
				int				count;

				while ((count = in.read(buffer)) != -1)
					bytes.write(buffer, 0, count);

				return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
		}

		private static JSONObject	toJson(final Playlist playlist) throws JSONException {
			final JSONObject	json = new JSONObject();

			json.put("id", playlist.id);
			json.put("key", playlist.key);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("description", playlist.description);
			json.put("imageUrl", playlist.imageUrl);
			json.put("author", playlist.author);
			json.put("link", playlist.link);
			json.put("className", playlist.className);
			json.put("playlistType", nameOf(playlist.playlistType));
			json.put("shuffleMode", nameOf(playlist.shuffleMode));
			json.put("repeatMode", nameOf(playlist.repeatMode));
			if (playlist.attributes != null)
				json.put("attributes", new JSONObject(playlist.attributes));

			final JSONArray	items = new JSONArray();
			for (int i = 0, count = playlist.size(); i < count; ++i) {
				final AudioItem		item = playlist.items.get(i);
				final JSONObject	itemJson = new JSONObject();

				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("description", item.description);
				itemJson.put("sourceType", nameOf(item.sourceType));
				items.put(itemJson);
			}
			json.put("items", items);

			return json;
		}

		private static Playlist	fromJson(final JSONObject json) throws JSONException {
			final Playlist	playlist = new Playlist();

			playlist.id = string(json, "id");
			playlist.key = string(json, "key");
			playlist.title = string(json, "title");
			playlist.folder = string(json, "folder");
			playlist.description = string(json, "description");
			playlist.imageUrl = string(json, "imageUrl");
			playlist.author = string(json, "author");
			playlist.link = string(json, "link");
			playlist.className = string(json, "className");
			playlist.playlistType = enumValue(json, "playlistType", PlaylistType.class);
			playlist.shuffleMode = enumValue(json, "shuffleMode", ShuffleMode.class);
			playlist.repeatMode = enumValue(json, "repeatMode", RepeatMode.class);

			if (!json.isNull("attributes")) {
				final JSONObject	attributes = json.getJSONObject("attributes");

				playlist.attributes = new LinkedHashMap<>();
				for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
					final String	name = names.next();
					playlist.attributes.put(name, attributes.getString(name));
				}
			}

			final JSONArray	items = json.getJSONArray("items");
			for (int i = 0, count = items.length(); i < count; ++i) {
				final JSONObject	itemJson = items.getJSONObject(i);
				final String		uri = string(itemJson, "uri");
				final AudioItem		item = new AudioItem(uri,
														 string(itemJson, "title"),
														 string(itemJson, "description"),
														 AudioItem.SourceType.fromName(string(itemJson, "sourceType"), uri));

				item.artist = string(itemJson, "artist");
				item.album = string(itemJson, "album");
				item.year = string(itemJson, "year");
				playlist.items.add(item);
			}

			return playlist;
		}

		private static String	nameOf(final Enum<?> value) {
			return ((value != null) ? value.name() : null);
		}

		private static String	string(final JSONObject json, final String name) throws JSONException {
			return (json.isNull(name) ? null : json.getString(name));
		}

		private static <E extends Enum<E>> E
								enumValue(final JSONObject json, final String name,
										  final Class<E> type) throws JSONException {
			return (json.isNull(name) ? null : Enum.valueOf(type, json.getString(name)));
		}
	}


	/**
	 * Makes a playlist from track arrays (the screen's resource arrays). A builder made from a
	 * context records that context's class as the playlist's class, and without an id the
	 * playlist takes its key as id.
	 */
	public static class PlaylistBuilder {
		/**
		 * Where the tracks come from (RESOURCES) and how far the build has got.
		 */
		public enum BuilderSource {
			RESOURCES,
			PENDING,
			RUNNING,
			BUILT,
			CANCELLED
		}

		public String			key;
		public BuilderSource	source;

		/**
		 * Set to CANCELLED from another thread by cancel().
		 */
		public volatile BuilderSource
								state = BuilderSource.PENDING;

		public PlaylistType		playlistType = PlaylistType.MANUAL;
		public ShuffleMode		shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode		repeatMode = RepeatMode.OFF;
		public String			className;
		public String			description;
		public String			imageUrl;
		public String			author;
		public String			link;

		private final String	id;
		private final String	title;
		private final List<AudioItem>
								tracks = new ArrayList<>();


		public	PlaylistBuilder(final Context context) {
			this.id = null;
			this.title = null;
			this.className = context.getClass().getName();
		}

		public	PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per file name, with the title, description and type at the same index
		 * (a shorter array gives empty strings for its missing entries).
		 */
		public PlaylistBuilder	addTracks(final String[] files, final String[] titles,
										  final String[] descriptions, final String[] types) {
			if (files != null) {
				for (int i = 0; (i < files.length) && !isCancelled(); ++i) {
					final String	uri = files[i];

					this.tracks.add(new AudioItem(uri, entry(titles, i), entry(descriptions, i),
												  AudioItem.SourceType.fromName(entry(types, i), uri)));
				}
			}

			return this;
		}

		/**
		 * Replaces the tracks added so far.
		 */
		public PlaylistBuilder	setTracks(final String[] files, final String[] titles,
										  final String[] descriptions, final String[] types) {
			this.tracks.clear();

			return addTracks(files, titles, descriptions, types);
		}

		private static String	entry(final String[] values, final int index) {
			return (((values != null) && (index < values.length) && (values[index] != null)) ?
					values[index] : "");
		}

		/**
		 * The playlist, or null when the build has been cancelled.
		 */
		public Playlist		build() {
			if (isCancelled())
				return null;

			this.state = BuilderSource.RUNNING;

			final Playlist	playlist = new Playlist();

			playlist.id = ((this.id != null) ? this.id : this.key);
			playlist.key = this.key;
			playlist.title = this.title;
			playlist.description = this.description;
			playlist.imageUrl = this.imageUrl;
			playlist.author = this.author;
			playlist.link = this.link;
			playlist.className = this.className;
			playlist.playlistType = this.playlistType;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.attributes = new LinkedHashMap<>();
			playlist.items.addAll(this.tracks);

			if (isCancelled())
				return null;

			this.state = BuilderSource.BUILT;
			return playlist;
		}

		public void			cancel() {
			this.state = BuilderSource.CANCELLED;
		}

		public boolean		isCancelled() {
			return (this.state == BuilderSource.CANCELLED);
		}
	}
}
