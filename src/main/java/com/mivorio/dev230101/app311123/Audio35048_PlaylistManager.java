/*
 * Loads a saved playlist file, expands the current playlist from string-array resources, and saves
 * a playlist to a file. Each request intent is handled in turn on the IntentService worker thread.
 * Every step records an ExpandStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static readStatus helpers, and results go out as local
 * broadcasts. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out. A CANCEL intent is seen in onStartCommand on the main
 * thread, which sets the volatile flags and states that the worker checks between steps.
 */
package com.mivorio.dev230101.app311123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio35048_PlaylistManager extends IntentService {
	static final String	RES_ACTION_PREFIX					= "com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.action.";
	static final String	RES_BROADCAST_PREFIX				= "com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.";

	static final String	ACTION_LOAD							= RES_ACTION_PREFIX + "LOAD";
	static final String	ACTION_EXPAND						= RES_ACTION_PREFIX + "EXPAND";
	static final String	ACTION_SAVE							= RES_ACTION_PREFIX + "SAVE";
	static final String	ACTION_CANCEL						= RES_ACTION_PREFIX + "CANCEL";

	static final String	EXTRA_FILENAME						= "com.mivorio.dev230101.app311123.PlaylistManager.extra.FILENAME";
	static final String	EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev230101.app311123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String	EXTRA_PLAYLIST_ID					= "com.mivorio.dev230101.app311123.PlaylistManager.extra.PLAYLIST_ID";
	static final String	EXTRA_FILES_RES_ID					= "com.mivorio.dev230101.app311123.PlaylistManager.extra.FILES_RES_ID";
	static final String	EXTRA_TITLES_RES_ID					= "com.mivorio.dev230101.app311123.PlaylistManager.extra.TITLES_RES_ID";
	static final String	EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev230101.app311123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String	EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev230101.app311123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev230101.app311123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String	EXTRA_STATUS						= "com.mivorio.dev230101.app311123.PlaylistManager.extra.STATUS";

	/**
	 * Also the base of getPrefix, so keys built from that prefix sit alongside this service's
	 * preferences file name.
	 */
	private static final String	PREFERENCES_NAME			= "com.mivorio.dev230101.app311123.Audio35048.PlaylistManager";

	private static final String	BROADCAST_PLAYLIST_LOADED	= RES_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = RES_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED = RES_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED	= RES_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR				= RES_BROADCAST_PREFIX + "ERROR";


	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the worker thread replaces it only after a
	 * successful load or expand.
	 */
	private static Playlist							currentPlaylist;

	/**
	 * Held in fields and volatile because onStartCommand and onDestroy run on the main thread and
	 * must reach the store or builder the worker is using.
	 */
	private volatile Playlist.PlaylistFile			fileStore;
	private volatile Playlist.PlaylistBuilder		expander;

	
	/**
	 * Set only in onStartCommand, and checked by the worker before building and when deciding
	 * which result to report.
	 */
	private volatile boolean						cancelled;

	private LocalBroadcastManager					broadcastManager;

	/**
	 * Mirrors the last value written to preferences; the broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile ExpandStatus					status = ExpandStatus.UNKNOWN;


	// Load file

	static Intent	createLoadIntent(final Context context, final String filename) {
		// Builds a LOAD request for this service with a max age of 0, which loadPlaylist treats as
		// no age limit.
		Intent	intent = new Intent(ACTION_LOAD,
									null, context, Audio35048_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillis) {
		Playlist				playlist = null;

		this.fileStore = new Playlist.PlaylistFile();
		if (this.fileStore != null) {
			try {
				// Taken before load runs, so the time spent reading the file is not counted in the
				// file's age.
				final long	now = System.currentTimeMillis();

				this.fileStore.load(this, filename);

				// Check if the file loaded properly
				if (!this.fileStore.isCancelled() &&
					(this.fileStore.state != Playlist.PlaylistFile.LoadState.FAILED)) {
					// Check if the file is recent enough
					final long	age = now - this.fileStore.savedTimeMillis;

					// A max age of 0 or less accepts any age. With a one-day limit of 86,400,000
					// ms, a file saved two hours ago has an age of 7,200,000 and is fresh. A
					// negative age, meaning a saved time later than now, counts as stale.
					if ((maxAgeMillis <= 0L) ||
						((age >= 0) && (age <= maxAgeMillis))) {
						// If file loaded OK create a playlist and hand it to the audio service
						playlist = new Playlist(this.fileStore, this, (byte) 0);
						setStatus(ExpandStatus.FRESH);

						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}

					// Else the copy of the file is out of date
					else
						setStatus(ExpandStatus.STALE);
				}

				// Else a store that failed without throwing could not be read either
				else if (!this.fileStore.isCancelled())
					setStatus(ExpandStatus.ERROR_LOADING);
			}

			// The file could not be found or read
			catch (FileNotFoundException e) {
				// The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with this
				// status.
				setStatus(ExpandStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}

		// Otherwise return null
		return playlist;
	}


	// Check status

	static ExpandStatus readStatus(final ContextWrapper contextWrapper) {
		// Reads the status stored by saveStatus, so a component outside the service can check
		// progress; a missing key gives UNKNOWN.
		ExpandStatus	status = ExpandStatus.UNKNOWN;

		SharedPreferences
						settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
																	   Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS"))
				status = ExpandStatus.valueOf(settings.getString("STATUS", ExpandStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == ExpandStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final ExpandStatus
				status = readStatus(contextWrapper);
		return ((status == ExpandStatus.LOADING) ||
				(status == ExpandStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final ExpandStatus
				status = readStatus(contextWrapper);
		return ((status == ExpandStatus.SAVING) ||
				(status == ExpandStatus.EXPANDING));
	}


	// Playlist

	public static String	getPrefix() {
		// Preferences file name plus a trailing dot.
		return PREFERENCES_NAME + ".";
	}

	static Playlist		getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void			setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	// Save

	private void	savePlaylist(final Playlist playlist,
								 final String filenameToSave) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) &&
			(filenameToSave != null) && !"".equals(filenameToSave)) {
			// Set before the file store is replaced, so onDestroy sees SAVING and leaves this
			// store's state alone.
			setStatus(ExpandStatus.SAVING);

			this.fileStore = new Playlist.PlaylistFile(playlist);
			if (this.fileStore != null) {
				try {
					this.fileStore.save(this, filenameToSave);

					setStatus(ExpandStatus.SAVED);
					
					broadcastPlaylistSaved(filenameToSave);

					// Returns early so the error status and broadcast below run only on rejected
					// input or an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				return;
		}

		setStatus(ExpandStatus.ERROR_SAVING);

		broadcastError(filenameToSave, null);
	}


	// Status

	private void	setStatus(final ExpandStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void
					saveStatus(final String key, final ExpandStatus expandStatus) {
		final SharedPreferences	preferences = this.getSharedPreferences(PREFERENCES_NAME,
																		Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor
					prefsEditor = preferences.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, expandStatus.name());
				// commit writes synchronously, so a receiver that calls readStatus on a broadcast
				// sent afterwards sees this value.
				prefsEditor.commit();
			}
		}
	}


	// Broadcast

	private void	broadcastError(final String filename,
								   final String playlistId) {
		// Carries the current status, so callers set the failure status before calling; filename
		// and playlist id are added only when not null.
		Intent	intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			intent.putExtra(Audio35048_PlaylistManager.EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(Audio35048_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(intent);
	}

	private void	broadcastPlaylistSaved(final String filename) {
		Intent	intent = new Intent();

		intent.setAction(Audio35048_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio35048_PlaylistManager.EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}


	// Service

	public					Audio35048_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio35048_PlaylistManager");
	}

	@Override
	public void				onCreate() {
		super.onCreate();

		// Local broadcasts reach only receivers in this app's process; every broadcast helper
		// depends on this being set here.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the queue drains or after stopSelf from a CANCEL. A save in progress is excluded,
	 * so a store that is being written is never marked cancelled.
	 */
	@Override
	public void				onDestroy() {
		// Abort loading the file if the manager is destroyed while loading
		if ((this.status != ExpandStatus.SAVING) &&
			(this.fileStore != null) &&
			((this.fileStore.state == Playlist.PlaylistFile.LoadState.PENDING) ||
			 (this.fileStore.state == Playlist.PlaylistFile.LoadState.RUNNING)))
			this.fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;

		// Abort creating the playlist if the manager is destroyed while expanding
		if (this.expander != null &&
			(this.expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING ||
			 this.expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void			onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String
					action = intent.getAction();

			// Load
			if (ACTION_LOAD.equals(action)) {
				// Written before the extras are read, so isLoadingOrExpanding turns true as soon
				// as the request starts.
				setStatus(ExpandStatus.LOADING);

				final String
					filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the sending intent has no max-age extra.
				final long	maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
															   DateUtils.DAY_IN_MILLIS);

				// Load data from the playlist file.
				if ((filenameToLoad != null) && !"".equals(filenameToLoad)) {
					final Playlist
							playlist = loadPlaylist(filenameToLoad,
													maxAgeMillis);

					// If the task has been cancelled
					if (isLoadingInterrupted()) {
						setStatus(ExpandStatus.CANCELLED_LOADING);

						broadcastError(filenameToLoad, null);
					}

					// Else if loading stopped because of a problem finding or reading the file..
					else if (playlist == null) {
						// Broadcast "PLAYLIST_NOT_LOADED"
						Intent			intentToTransmit = new Intent();

						intentToTransmit.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);

						intentToTransmit.putExtra(EXTRA_STATUS, this.status.name());
						intentToTransmit.putExtra(EXTRA_FILENAME, filenameToLoad);

						this.broadcastManager.sendBroadcast(intentToTransmit);
					}

					// Else broadcast playlist ready
					else {
						if (playlist != null) {
							Intent			intentToTransmit = new Intent();

							intentToTransmit.setAction(BROADCAST_PLAYLIST_LOADED);
							intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a load that succeeds and is not cancelled replaces the shared
							// playlist that EXPAND and SAVE use.
							currentPlaylist = playlist;

							intentToTransmit.putExtra(EXTRA_FILENAME, filenameToLoad);
							intentToTransmit.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							this.broadcastManager.sendBroadcast(intentToTransmit);
						}
					}
				}

				// Else broadcast error
				else {
					// A null or empty filename is rejected before any file is touched.
					setStatus(ExpandStatus.ERROR_LOADING);

					broadcastError(filenameToLoad, null);
				}
			}

			// Expand
			else if (ACTION_EXPAND.equals(action)) {
				// Written before the shared playlist is checked, so isExpanding and
				// isSavingOrExpanding report true for the whole expansion.
				setStatus(ExpandStatus.EXPANDING);

				final Playlist
						playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String
							playlistId = playlistToExpand.id;
					final int
							filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String
							filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					final boolean
							saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist		expandedPlaylist = null;

					// If the task has been cancelled
					if (this.cancelled) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}

					// Else build the expanded playlist
					else if ((playlistToExpand != null) &&
							 (getResources() != null)) {
						final Resources
								resources = getResources();
						// Kept in the field so a CANCEL or onDestroy can call cancel on it while
						// build runs. The new builder takes the old playlist's id and title, and
						// the lines below copy description, image URL, author and link.
						this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (this.expander != null) {
						//- Get the strings from the resources
							final String[]
									files = resources.getStringArray(filesResId),
									titles =  resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
						//- Set the tracks and properties in the builder
							this.expander.description = playlistToExpand.description;
							this.expander.imageUrl = playlistToExpand.imageUrl;
							this.expander.author = playlistToExpand.author;
							this.expander.link = playlistToExpand.link;
						//- Generate the list of tracks
							expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// If the task has been cancelled
					//- Broadcast an error
					if ((this.expander != null) &&
						this.expander.isCancelled()) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}

					//- Else broadcast the new playlist
					else if (expandedPlaylist != null) {
						setStatus(ExpandStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before it replaces
						// currentPlaylist and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent			intentToTransmit = new Intent();

							intentToTransmit.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							intentToTransmit.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(intentToTransmit);
						}

						// Save the playlist if required
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filenameToSave);
					}

					// Else if something went wrong (a cancel before building has already been reported)
					else if (!this.cancelled) {
						setStatus(ExpandStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}

				// No playlist to expand
				else {
					// EXPAND before any successful LOAD ends here, with neither a filename nor a
					// playlist id in the error broadcast.
					setStatus(ExpandStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}

			// Save
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here makes it visible even
				// when the arguments are rejected at once.
				setStatus(ExpandStatus.SAVING);

				final String
					filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds at this moment, which may be the loaded
				// or the expanded version.
				savePlaylist(currentPlaylist,
							 filenameToSave);
			}

			// Cancel is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}


	// Interrupted
	private boolean
					isLoadingInterrupted() {
		// Returns true if the service flag, the file store or the builder reports cancellation.
		if (this.cancelled)
			return true;

		if ((this.fileStore != null) &&
			this.fileStore.isCancelled())
			return true;

		if ((this.expander != null) &&
			this.expander.isCancelled())
			return true;

		return false;
	}


	// Cancel

	@Override
	public int				onStartCommand(final Intent intent,
										   final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// while the worker is still busy with an earlier request.
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (this.fileStore != null)
				this.fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			
			// The request that is running completes its onHandleIntent call but sees the flags;
			// intents queued behind it are not handled once the service is destroyed.
			stopSelf();
		}

		// The superclass also queues the CANCEL intent, which reaches onHandleIntent and does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
