/*
 * Shows a list of bundled audio tracks and drives playback through a bound playback service, using
 * local broadcasts to hear back from the services it starts. onCreate either builds the playlist
 * from four parallel resource arrays or asks the playlist manager service to load a saved JSON
 * copy. PlaylistManagerReceiver swaps in whatever the manager loads or expands and hands it to the
 * playback service. onStart binds the playback service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them. List taps and context-menu picks become
 * intents to the playback, cache or ringtone services. Setting a sound first passes write-settings
 * and storage permission steps, with the pending request held in fields between callbacks.
 */
package com.mivorio.dev230101.app311123;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own item and context-menu listener;
 * refreshPlaylistView passes it three times to PlaylistAdapter, so row taps end in onItemClick and
 * long presses end in onCreateItemContextMenu.
 */
public class Audio35048 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Helper shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last text put in the track title view; onSaveInstanceState saves it under "StatusText" and
     * onCreate shows it again, so an error message from the playback service survives recreation.
     */
    private String statusText;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate searches the same array to find this activity's own position, activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Lower-casing the literal gives "soundboard", so the result is "soundboard_event".
        return ("Soundboard".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio35048_activity_title);
    }

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; most handlers check it
     * for null because no service is available until the bind completes.
     */
    private AudioService audioService;
    /**
     * onStart registers the three receivers with broadcastManager and onStop unregisters and nulls
     * them, so a null field means "register again on the next start".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when a saved playlist file exists; it decides whether onRestart reloads or expands and
     * whether onStop saves, and it is kept in instance state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; refreshPlaylistView
     * and onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while set,
     * onUserLeaveHint and onDestroy leave playback running because the activity is only being
     * recreated.
     */
    private boolean configChanging;

    private View trackInfoView;
    /**
     * The trackInfo fields hold what DIALOG_TRACK_INFO shows; onSaveInstanceState writes them and
     * onCreate reads them back, so onPrepareDialog can fill the dialog again after recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewBadUri to decide whether a live stream's metadata is worth querying; it is
     * volatile because it can be read from outside the main thread, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * Item whose info lookup is pending or in progress; a non-null value restored in onCreate
     * means the info dialog was in play, which forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup started in onPrepareDialog; kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * progressPending records a spinner that was requested before that item existed.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate finds this class in the activity class array; it selects the title used in
     * share text.
     */
    int activityIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so each new repeat-mode message replaces the one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Only a swatch colour other than -1 overwrites this.
     */
    private int toolbarColor;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A saved playlist is refreshed from the manager's last recorded status: EXPANDED rebuilds
        // it from resources, and SAVED reloads the file if it is at most one day old
        // (DAY_IN_MILLIS, 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            ExpandStatus status = Audio35048_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == ExpandStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager is fetched here because onStart and onStop register and
        // unregister every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(Audio35048.this);
        setToolbarTitle(R.string.Audio35048_activity_title);

        playlistView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change,
        // which happens on every notifyDataSetChanged below.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this activity's index by building "<package>.<entry>" for each array entry and
        // comparing it with the full class name; for example, if entry 2 plus the package prefix
        // equals the class name, activityIndex becomes 2, and with no match it stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packagePrefix = (getPackageName() + ".");
            for (int index = 0, count = classNames.length; index < count; ++index) {
                String prefixed = (packagePrefix + classNames[index]);
                if (className.equals(prefixed)) {
                    activityIndex = index;
                    break;
                }
            }
        }

        // Local flag that also turns true when a track-info lookup was pending, even if the info
        // dialog itself was not yet showing.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            // Keys read here must stay identical to the ones written in onSaveInstanceState.
            showingTrackInfo = this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup dialog was up, so it counts as showing track
            // info for the maxAge choice below.
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Re-applies the saved status text to the title view, and stores it again as
                // statusText.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // A launch intent can ask for one track to start playing; -1 means none, and
            // refreshPlaylistView or onServiceConnected consumes it.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, a saved playlist is loaded from file; otherwise a fresh one is
        // built from resources and shown at once.
        if (!Audio35048_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge 0 is passed when the info dialog is involved, and one day otherwise, so a
                // saved file older than the chosen age is not accepted as loaded.
                long maxAge = ((showingTrackInfo || trackInfoShowing) ? 0 : DateUtils.DAY_IN_MILLIS);
                startPlaylistLoad(maxAge);
            }
            else {
                // The key "Audio35048/playlist_0" is the same one expandPlaylist uses, so the
                // resource-built list and the expanded one carry the same key.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio35048/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources res = getResources();
                // The four arrays are parallel: entry i of files, titles, descriptions and types
                // together describe track i.
                builder.addTracks(res.getStringArray(R.array.Audio35048_track_files),
                        res.getStringArray(R.array.Audio35048_track_titles),
                        res.getStringArray(R.array.Audio35048_track_descriptions),
                        res.getStringArray(R.array.Audio35048_track_types));
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, only a fresh launch recomputes the flags; after
            // recreation the restored values from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner; it is deferred through
            // progressPending if the menu does not exist yet.
            if (Audio35048_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity has focus, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept so onPause can tell a rotation (playback continues)
            // from leaving the screen (playback stops).
            initialRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // shareMenuEnabled starts false and is not changed in this class, so the share item is
        // normally removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and remembered in refreshMenuItem, only for saved playlists; a
        // spinner requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the handled flag as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, findViewById(R.id.contentAdLayout));
    }

    private int unsetSeekPosition = -536870913;
    private int unsetPosition = -536870913;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private Playlist playlist;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;

    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;                 // only relevant if pendingRingtoneType != -1

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheManager cacheManager;
    private boolean timeVisible = false;

    private final Handler handler = new Handler();
    /**
     * Polls the service for the playback position and shows it on the seek bar and time label; a
     * position of -1 means none, shown as "0:00". It re-posts itself every 1000 ms only while
     * playing, and the early return ends the loop once onStop clears progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || progressBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                progressBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormat.format(position));
                }
            }
            else {
                progressBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each run flips the time label: with timeVisible false it makes the label INVISIBLE and then
     * sets the flag true, so the next run makes it VISIBLE again.
     */
    private BlinkToggler blinkHelper = new BlinkToggler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Applies the mode to the service and the local playlist, then persists its enum name under
     * "REPEAT_MODE" in the shared preferences file that readStoredRepeatMode reads; commit writes
     * synchronously. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev230101.app311123.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused by setText, so quick
                // successive calls replace the message shown.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and, for ringtones only, the device has telephony; the first failing
     * check shows a toast and returns. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // describeSoundType throws for any value other than the three RingtoneManager types,
            // so callers must pass only those.
            String message = getString(R.string.unable_to_set_no_external_storage, describeSoundType(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.sourceType.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, describeSoundType(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds pass this
        // check on Wi-Fi-only devices.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        if (intent != null) {
            intent.putExtra("com.mivorio.dev230101.app311123.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev230101.app311123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev230101.app311123.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge; the manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.action.LOAD",
                null, this, Audio35048_PlaylistManager.class);
        if (intent != null) {
            intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.FILENAME", "Audio35048_playlist.json");
            intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(intent);
        }
    }

    /**
     * Rebuilds the playlist from resources in the manager service: a template with key, modes and
     * class name is handed over through the static setCurrentPlaylist before the service starts,
     * and the intent carries resource ids rather than the arrays. The spinner stays until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio35048_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio35048/playlist_0";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio35048_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.FILES_RES_ID", R.array.Audio35048_track_files);
        intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio35048_track_titles);
        intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio35048_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio35048_track_types);
        intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.FILENAME", "Audio35048_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist back to the same
        // file.
        intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshAction();
    }

    private boolean isServicePlayingPlaylist() {
        // True only when the service is bound and its playlist matches this one; it gates
        // prev/next delegation and AudioServiceReceiver updates.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll. An explicit track from the launch intent takes precedence over pendingAutoPlay,
     * and it plays only if the service is active or is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            PlaylistAdapter adapter;
            if (playlistView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist);
                playlistView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matching = playlist.matches(audioService.getPlaylist());
                    // For example, a service paused on this same playlist fails both tests, so the
                    // paused track is not replaced; autoPlayTrack is still reset to -1 below.
                    if (audioService.isActive() || (audioService.isPaused() && !matching)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay) {
                    boolean matching = playlist.matches(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !matching)) {
                        playTrack(0);
                    }
                }
                // Only cleared when both playlist and service exist; otherwise the request waits
                // for onServiceConnected.
                pendingAutoPlay = false;
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The field-by-field comparison below decides whether the service still holds this
        // activity's previous playlist; if not, the new one is adopted only when it matches the
        // service's, and its current index is moved to the item the service is actually playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkState is run before comparing.
                Playlist.checkState();
                boolean same;
                if (playlist == servicePlaylist) {
                    same = true;
                }
                else if (playlist instanceof Playlist) {
                    // Identity is tested first; otherwise every listed field must be equal for the
                    // two playlists to count as the same.
                    same = Equality.equal(servicePlaylist.key, playlist.key)
                            && Equality.equal(servicePlaylist.id, playlist.id)
                            && Equality.equal(servicePlaylist.playlistType, playlist.playlistType)
                            && Equality.equal(servicePlaylist.folder, playlist.folder)
                            && Equality.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && Equality.equal(servicePlaylist.title, playlist.title)
                            && Equality.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && Equality.equal(servicePlaylist.attributes, playlist.attributes)
                            && Equality.equal(servicePlaylist.items, playlist.items)
                            && Equality.equal(servicePlaylist.className, playlist.className);
                }
                else {
                    same = false;
                }
                if (!same) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // without handing newPlaylist over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the
                    // current item; otherwise the new list is searched, first with equals and then
                    // with a case-insensitive URI match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // For example, if the service plays an item whose URI is "Rain.MP3",
                            // and the new list holds "rain.mp3" at position 5 but no equal item,
                            // index becomes 5.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's play state onto the playlist it is about to receive, so
                // the handover keeps that state.
                newPlaylist.state = audioService.getPlaylistState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 1;
        }
    }

    /**
     * A missing key falls back to OFF; valueOf throws IllegalArgumentException if the stored
     * string is not a constant name. The result is null only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev230101.app311123.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stored preference first; only when that yields null does it fall back to the local playlist,
     * then the service's saved mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getSavedRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getSavedShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences (default 0) and scrolls there, so the
     * list reopens where saveScrollPosition left it.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which is -1, comes back when no row is fully visible, for instance an
            // empty list; it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // An unavailable TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, returns false.
        TelephonyManager telephonyManager =
                ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as not mounted here, because setting a sound needs write access.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String describeSoundType(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from showWriteSettingsDialog; the result code is ignored and the
        // permission is checked again, and only when it was granted does the saved pending request
        // continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                        && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                // write-settings permission was not granted
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped on pause unless the display rotation changed since onCreate, so
        // rotating the device keeps the track playing across the activity's recreation.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        // The scroll position is saved here so restoreScrollPosition can bring it back after
        // recreation or a return.
        saveScrollPosition();
        // configChanging is reset here; for a configuration change
        // onRetainCustomNonConfigurationInstance sets it again before onDestroy reads it.
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding, since either of
        // those ends with its own write.
        if (playlistExpandable) {
            if (!Audio35048_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            // unbindService does not call onServiceDisconnected, so both bind flags are cleared
            // here for onStart to bind again.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Receivers are nulled after unregistering so onStart's null checks register fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped; setTrackTitle and the receivers look them up again, and
        // progressUpdater stops once progressBar is null.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first connection is still pending.
        if (serviceBound == false && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev230101.app311123.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app311123.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, pairing with the nulling in
        // onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app311123.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app311123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app311123.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app311123.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app311123.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app311123.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app311123.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, and onCreate reads its absence as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored trackInfoScrollY is not written.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, so the flag set here is still set when onDestroy
        // runs.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef, which only works for a
            // binder of type ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no playlist, or an empty one, is handed this activity's
                // playlist without auto-start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // playlist is not being used by service
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // playlist is being shared with service
                    playlist = servicePlaylist;
                    audioService.playerMode = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-requested track wins over pendingAutoPlay, and both requests are
                // cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is moved onto the shared cache file, and this
            // activity's own cache file is handed to AudioCacheLoader to be merged in and deleted.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0) {
                // With a map already loaded under a different non-empty file, that file is saved
                // and unregistered before switching; with an empty current file it switches
                // directly. The boolean argument differs between these calls.
                if (cacheService.currentMap != null) {
                    if (!sharedCacheFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCurrentFile(sharedCacheFile, true);
                        }
                        else {
                            cacheService.saveCache(cacheService.currentFile);
                            AudioCacheService.registerCacheMap(cacheService.currentFile, null);
                            cacheService.switchCurrentFile(sharedCacheFile, false);
                        }
                    }
                }
                else {
                    cacheService.switchCurrentFile(sharedCacheFile, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String ownCacheFile = "Audio35048_cache.dat";
            // Merging is skipped when the own file is known to be absent or already current.
            if (ownCacheFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, ownCacheFile)
                    && !ownCacheFile.equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app311123.extra.FILENAME", ownCacheFile);
                intent.putExtra("com.mivorio.dev230101.app311123.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheManager is part of dropping the connection state.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Selects the track on the local playlist, then, if the adapter has an item at that position
     * and the service exists, gives the service this playlist and starts a play intent carrying
     * TRACK_INDEX. With no service the selection changes but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 1;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app311123.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // titleView is dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the service is not bound yet, the same play intent is used to bind it.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from the static setCurrentPlaylist, so that call has to
        // come before startService; the reply PLAYLIST_SAVED is not acted on.
        Intent intent = new Intent("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.action.SAVE",
                null, this, Audio35048_PlaylistManager.class);
        if (intent != null) {
            intent.putExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.FILENAME", "Audio35048_playlist.json");
            Audio35048_PlaylistManager.setCurrentPlaylist(playlist);
            this.startService(intent);
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;
    /**
     * Track requested by the launch intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry encodes the action as its group id (1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track position as its item id; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone radio, matching the check in
        // setItemAsSound.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the track position put there by onCreateItemContextMenu; -1 is not
        // handled here and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent = null;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1-3 set a sound directly when write-settings permission is held, and
                // otherwise ask for it first through showWriteSettingsDialog, which keeps the
                // request pending.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        }
                        else {
                            showWriteSettingsDialog(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        }
                        else {
                            showWriteSettingsDialog(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        }
                        else {
                            showWriteSettingsDialog(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        int resId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The label is wrapped in the listening_to format; the empty check
                                // falls back to the activity title.
                                String text = getTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info: storing the item and showing the pending dialog is enough, because
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                    break;
                // Download-then-play: a PendingIntent that will start playback of this track,
                // carrying another PendingIntent that reloads the playlist file, is given to the
                // cache service, or to a DOWNLOAD intent if it is not bound, so playback can start
                // once the file is cached.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLive()) {
                            // Separate request codes from RequestCodes.next() keep the two
                            // PendingIntents distinct, since PendingIntent matching ignores
                            // extras.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev230101.app311123.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev230101.app311123.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev230101.app311123.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev230101.app311123.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev230101.app311123.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio35048_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev230101.app311123.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio35048_PlaylistManager.createLoadIntent(
                                    this, "Audio35048_playlist.json");
                            playIntent.putExtra("com.mivorio.dev230101.app311123.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev230101.app311123.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, for cacheable tracks that are not live streams; through the bound
                // cache service when available, else by a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev230101.app311123.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev230101.app311123.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancels a transfer only while the cache map shows it QUEUED or DOWNLOADING; the
                // cancel intent names the current cache file and the current time.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.currentMap.getItemState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev230101.app311123.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app311123.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev230101.app311123.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop are sent only when the service is playing this playlist and
                    // the track is playable.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isPlayableAt(itemId)) {
                            audioService.playerMode = 1;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isPlayableAt(itemId)) {
                            audioService.playerMode = 1;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Restart: when the service plays this playlist the track restarts and its saved
                // progress is reset to 0; otherwise only the cached progress is reset. The list is
                // redrawn in either case.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                            audioService.playerMode = 1;
                            audioService.setAutoStart(false);
                            audioService.restart();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            playing = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            playing = true;
                        }
                        if (playing) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound cache service or by a DELETE intent
                // to it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev230101.app311123.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app311123.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly, skipping handled.
                    return super.onContextItemSelected(item);
            }

            // Known groups count as handled even when their guard failed and nothing happened.
            handled = true;
        }

        return (handled || super.onContextItemSelected(item));
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M the write-settings permission is granted at install time, so only M and
        // later need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private void setTrackTitle(String text) {
        // statusText is set even when the view is missing, so the text is still saved in instance
        // state.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, then a space and the URI
     * when there is one; without a title the URI alone is used. For example, title "Rain", album
     * "Calm", URI "rain.mp3" gives "Rain (Calm) rain.mp3", which is then put into the listening_to
     * string.
     */
    private String getTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() >0);
                text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += (", " + album);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The request is stored first because each permission path finishes in a later callback.
     * Without storage permission it requests it, after a rationale dialog when the system asks for
     * one; with it, codes 1, 2 and 3 map to ringtone, notification and alarm, and the pending
     * fields are cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio35048.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positiveListener, cancelListener);
            }
            else {
                // No rationale needed: ask at once, again using the sound type as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            switch (soundType) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A code of 1 to 3 whose first result is granted sets the stored track; denial or an empty
        // result array, which happens when the request is interrupted, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then explains the need; OK opens the system write-settings screen for
     * this package with request code 50, and Cancel, back or outside-tap clears the request.
     * onActivityResult continues from there.
     */
    private void showWriteSettingsDialog(int soundType, int trackIndex) {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev230101.app311123"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    private boolean isNewBadUri(String uri) {
        // With lastBadUri null, any non-null URI counts as new; a null URI never does.
        return (uri != null && !uri.equals(lastBadUri));
    }

    /**
     * Receives a lookup result, clears the pending state right away, and posts the dialog work to
     * the handler so the dialogs are changed from the thread the handler belongs to.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Audio35048.this.removeDialog(DIALOG_TRACK_INFO_PENDING);
                String trackInfoText;
                // Only real metadata builds the stream section; the empty marker leaves it blank,
                // so onPrepareDialog hides that row.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    String description = metadata.getDescription();
                    // A non-empty description is put under the title after a blank line, for
                    // example "Title", newline, newline, "Description".
                    trackInfoTitle = (description.length() > 0 ? item.title + newline + newline + metadata.getDescription() :
                            item.title);
                    // online counts as true when non-zero; the listener counts, peak, maximum and
                    // bitrate each fill their own formatted line.
                    trackInfoText = (
                            getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    newline +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) +
                                    newline +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    newline +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                    newline +
                                    getString(R.string.metadata_bitrate, metadata.bitrate)
                    );
                }
                else {
                    trackInfoText = "";
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = trackInfoText;
                // Artist, album and year are cleared so their rows are hidden, and the scroll
                // starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadUri(item.uri);
            }
        });
    }

    /**
     * The same click listener is put on both buttons and tells them apart by the button constant;
     * back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Replaces the refresh item's action view with an indeterminate ProgressBar; before the menu
     * exists, the request is kept in progressPending and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing progressPending also stops a deferred spinner from appearing later.
        progressPending = false;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play gives the service this playlist and starts its current track, or track 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerMode = 1;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                if (intent != null) {
                    intent.putExtra("com.mivorio.dev230101.app311123.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev230101.app311123.extra.PLAYER_TYPE", 1);
                    this.startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                if (intent != null) {
                    this.startService(intent);
                }
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                if (intent != null) {
                    this.startService(intent);
                }
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to it as rewind and skip;
            // otherwise only the local selection moves and the list is redrawn.
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                if (intent != null) {
                    this.startService(intent);
                }
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                if (intent != null) {
                    this.startService(intent);
                }
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.ExpandTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                String text = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                String text = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; for example a stored
            // ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
            Playlist.RepeatMode mode = getRepeatMode();
            String text;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    text = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, text);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // stop audio when leaving by 'home' button or when another app takes focus
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            this.startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // stop audio unless the activity is being recreated for a configuration change
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            this.startService(intent);
        }
        // The pending lookup is cancelled so its listener does not try to show a dialog on a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        // This entry only shows the "no current track" toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        else if (id == R.id.repeat_mode_off) {
            // The repeat-mode entries count as consumed only when a playlist exists; otherwise the
            // superclass sees them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                if (intent != null) {
                    this.startService(intent);
                }
            }
            consumed = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist is shown.
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        }
        else if (id == R.id.share) {
            String text = "";

            // Share text comes from the service's current title, skipping the placeholder no_track
            // string, plus its URI; otherwise from the playlist's current item; otherwise from the
            // activity title.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            this.startActivity(intent);
            consumed = true;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update checked repeat mode
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode the switch does not list check the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PENDING = 3;

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or cancelling clears trackInfoShowing, so the
                                // dialog is not treated as showing at the next save.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PENDING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels and drops the running lookup; with no task running
                        // the dialog is not removed here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        final ScrollView scrollView;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each section of the info dialog has a heading, a divider and a text, shown only
                // when its field is non-empty and otherwise set to GONE; the title falls back to
                // track_has_no_title.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrollTo on the unmeasured view would not reach the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PENDING:
                // The pending dialog starts the lookup itself when prepared. For live streams, a
                // URI equal to lastBadUri skips the network query and shows empty metadata
                // instead.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.sourceType.isLive()) {
                        // pendingTrackItem is set again here because a restored dialog gets here
                        // with it from the bundle.
                        if (isNewBadUri(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // Every task's result is cast to StreamMetadata before
                                    // reaching showTrackInfo.
                                    showTrackInfo(item, ((StreamMetadata) trackInfo));
                                }
                            };
                            TrackInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, ((StreamMetadata) trackInfo));
                            }
                        };
                        // Assets are opened as file descriptors under the playlist folder, for
                        // example folder "sounds" and URI "a.mp3" become "sounds/a.mp3"; a failed
                        // open shows the info dialog with an error title instead.
                        if (item.isAsset()) {
                            TrackInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            String uri;
                            try {
                                uri = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                                            trackInfoTitle = getString(R.string.unable_to_get_this_file_info, item.uri);
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither live nor assets are looked up by URI.
                            TrackInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    });
                }
                break;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither broadcast triggers any action here
            if ("com.mivorio.dev230101.app311123.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app311123.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this one are ignored, so another screen's
            // playback does not update this list.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev230101.app311123.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev230101.app311123.extra.PLAYER_TYPE", 0);
                // A state change redraws the whole list so the rows show the new play state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev230101.app311123.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar == null) {
                    // The bar and time label are looked up again after onStop cleared them; the
                    // position extra defaults to 0.
                    progressBar = findViewById(R.id.progress_bar);
                }
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev230101.app311123.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(position));
                    }
                }
            }
            else if ("com.mivorio.dev230101.app311123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app311123.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app311123.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors replace the track title text, which also stores them in
                    // statusText.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matchingService is evaluated before playlist is replaced, so it says whether the
                // service was on the old playlist.
                boolean matchingService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The stored modes are re-applied because the loaded file may hold different ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio35048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is written back after it has been shown and
                    // synced.
                    savePlaylist();
                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
            }
            else if ("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means rebuilding from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio35048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev230101.app311123.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not an ExpandStatus name; only
                    // ERROR_EXPANDING ends the spinner.
                    ExpandStatus expandStatus = ExpandStatus.valueOf(status);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with files on storage and with the service's play state,
     * returning Boolean changed; onPostExecute redraws the list only when something changed and
     * the task was not cancelled. activity must be assigned before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio35048 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media also counts as mounted here, since only file existence is
                // checked.
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean connected = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean matchingService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With a different playlist in the service, the empty item stands for the
                    // current one, so no row matches it.
                    AudioItem currentItem = (matchingService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // isCancelled is tested on every pass so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Rows are matched to the current item by normalised, case-insensitive
                        // URI.
                        boolean currentItemIsThis = (currentItem != null && item.uri != null && currentItem.uri != null ?
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) : false);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone is unpinned; a DOWNLOADED entry is
                            // pinned if its file exists and reset to NONE if not, which counts as
                            // a change either way.
                            if (cacheItem.pinned) {
                                boolean fileFound = (mounted && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileFound) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = (mounted && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileFound) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only with a connection and only for
                            // cacheable tracks that are not live.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.sourceType.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!matchingService || !currentItemIsThis) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's status is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (matchingService && currentItemIsThis) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; a pinned entry whose file exists
                    // is skipped at once.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileFound = (mounted && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileFound) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = (mounted && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileFound) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Unboxing the result assumes doInBackground always returned a Boolean, which it does
            // on every path.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
