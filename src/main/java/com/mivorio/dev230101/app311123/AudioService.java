package com.mivorio.dev230101.app311123;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player. One MediaPlayer plays the current track of the service's playlist: an asset
 * item is opened from the app's assets under the playlist's folder, any other item is played from
 * its uri as a URL. The service holds audio focus while it plays, shows a foreground notification
 * while a track plays (a plain one while it is paused), and reports what it does through local
 * broadcasts (category DEFAULT) that the screens listen for.
 *
 * Subclasses give the action names of their start intents, the notification ids, the audio focus
 * request, and hooks for the player's events; they dispatch their intents to play, pause, skip,
 * stop, rewind, playUrl, pauseIfPlaying and playIfPaused.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app311123.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app311123.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app311123.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app311123.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app311123.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.mivorio.dev230101.app311123.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app311123.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app311123.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app311123.extra.TRACK_INDEX";
    private static final String EXTRA_TITLE = "com.mivorio.dev230101.app311123.extra.TITLE";

    private static final String PREFERENCES_NAME = "com.mivorio.dev230101.app311123.AudioService";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_SHUFFLE_MODE = "SHUFFLE_MODE";

    private static final String NOTIFICATION_CHANNEL_ID = "playback";

    /**
     * The service that is running, set in onCreate and cleared in onDestroy, so the playlist
     * manager can hand it a new playlist. Written on the main thread, read from worker threads.
     */
    private static volatile AudioService runningService;

    /** The kind of player the screen asked for; sent back with every state broadcast. */
    public int playerMode;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState focusState = FocusState.NO_FOCUS;
    protected FocusListener focusListener;
    /** Commands of the loaded track's player; null while no track is loaded. */
    protected PlayerControl playerControl;

    private Playlist playlist;
    private boolean autoStart;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private AudioItem currentItem;
    /** Index of the loaded item in the playlist, -1 for an address played through playUrl. */
    private int loadedIndex = -1;
    private boolean resumeOnFocusGain;
    private boolean foreground;

    private AudioAttributes audioAttributes;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    // Hooks and names the subclass gives.

    protected abstract void onDataSourceError(String errorMessage);

    protected abstract void onTrackPosition(String source, long millisecondPosition);

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onPlayStarted();

    protected abstract void onPlayPaused();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    abstract int getPlayingNotificationId();

    abstract int getPausedNotificationId();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void abandonAudioFocus();

    abstract void requestAudioFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        boolean wasStopped = (playbackState == PlaybackState.Stopped);
        releasePlayer();
        currentItem = null;
        loadedIndex = -1;
        abandonAudioFocus();
        removeNotifications();
        if (!wasStopped) {
            setPlaybackState(PlaybackState.Stopped);
            notifyPlaybackChanged();
        }
        super.onDestroy();
    }

    // What the screens read and set.

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist whose current track PLAY plays. A loaded track keeps playing; the
     * playlist takes the service's playback state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = playbackState;
        }
    }

    /** Whether a playlist handed over by the playlist manager starts playing an idle service. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The item loaded in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return hasCurrentTrack() ? getTrackTitle() : getString(R.string.no_track);
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The play position of the loaded track in milliseconds, -1 while there is none. */
    public int getPosition() {
        return (mediaPlayer != null && prepared) ? mediaPlayer.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True unless a track is paused: the service is idle or busy with a track, so a new play
     * request does not override a pause the user made.
     */
    public boolean isActive() {
        return playbackState != PlaybackState.Paused;
    }

    /** Whether the loaded track comes from an address rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Plays the loaded track again from its start, or loads the playlist's current track. */
    public void restart() {
        if (playerControl != null && playerControl.supportsCommand(PlayerCommand.Type.SEEK_TO)) {
            playerControl.seekTo(0);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (playlist != null && playlist.getCurrentItem() != null) {
            startTrack(playlist.getCurrentItem(), playlist.getCurrentIndex());
        }
    }

    /** Sets the playlist's repeat mode and saves it, with the playlist's shuffle mode. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (repeatMode == null) {
            return;
        }
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
            if (playlist.shuffleMode != null) {
                shuffleMode = playlist.shuffleMode;
            }
        }
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCE_REPEAT_MODE, repeatMode.name())
                .putString(PREFERENCE_SHUFFLE_MODE, shuffleMode.name())
                .apply();
    }

    public Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREFERENCE_REPEAT_MODE, null);
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // A name this version does not know: fall back to the default.
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getSavedShuffleMode() {
        String name = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREFERENCE_SHUFFLE_MODE, null);
        if (name != null) {
            try {
                return Playlist.ShuffleMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // A name this version does not know: fall back to the default.
            }
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The playback state of the service's playlist (the service's own state when it has none). */
    public PlaybackState getPlaylistState() {
        return (playlist != null && playlist.state != null) ? playlist.state : playbackState;
    }

    // Hand-over from the playlist manager, which calls these on its worker thread.

    /** A playlist was loaded: the running service takes it if it plays that playlist or none. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist was expanded: the running service takes it if it plays that playlist or none. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.adoptPlaylist(playlist);
                }
            }
        });
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && !playlist.matches(newPlaylist)) {
            // The service plays another playlist: leave it alone.
            return;
        }
        // Keep the loaded track current in the new copy of the playlist.
        if (currentItem != null && loadedIndex != -1) {
            for (int i = 0, count = newPlaylist.size(); i < count; ++i) {
                if (AudioItem.isSameItem(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    loadedIndex = i;
                    break;
                }
            }
        }
        setPlaylist(newPlaylist);
        if (autoStart && playbackState == PlaybackState.Stopped && newPlaylist.getCurrentItem() != null) {
            startTrack(newPlaylist.getCurrentItem(), newPlaylist.getCurrentIndex());
        }
    }

    // The commands the subclass dispatches its intents to.

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX (the current track when there is
     * none, the first when no track is current). The track that is already loaded resumes when
     * paused and goes on when playing.
     */
    void play(Intent intent) {
        if (intent != null) {
            playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = playlist.getCurrentIndex();
        if (intent != null) {
            index = intent.getIntExtra(EXTRA_TRACK_INDEX, index);
        }
        if (index == -1) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (mediaPlayer != null && index == loadedIndex && AudioItem.isSameItem(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        startTrack(item, index);
    }

    /**
     * Pauses a playing (or preparing) track. A pause the user asked for stays until a play
     * request; one caused by a passing loss of audio focus ends when focus comes back.
     */
    void pause(boolean userRequested) {
        if (playbackState == PlaybackState.Playing) {
            if (mediaPlayer != null && prepared) {
                mediaPlayer.pause();
            }
        } else if (playbackState != PlaybackState.Preparing) {
            // Already paused: a pause the user asks for now keeps it paused when focus comes back.
            resumeOnFocusGain &= !userRequested;
            return;
        }
        resumeOnFocusGain = !userRequested;
        setPlaybackState(PlaybackState.Paused);
        int position = getPosition();
        if (position >= 0) {
            onTrackPosition(currentItem.uri, position);
        }
        updateNotification(getTrackTitle());
        onPlayPaused();
        notifyPlaybackChanged();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState != PlaybackState.Paused) {
            return;
        }
        if (intent != null) {
            playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        }
        resume();
    }

    /** Moves to the next track as the playlist's repeat mode allows. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.ExpandTrigger.MANUAL)) {
            changeTrack();
        }
    }

    /** Moves to the previous track as the playlist's repeat mode allows. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    /** Stops and releases the player, gives up audio focus and takes the notification away. */
    void stop() {
        int position = getPosition();
        if (position >= 0) {
            onTrackPosition(currentItem.uri, position);
        }
        releasePlayer();
        currentItem = null;
        loadedIndex = -1;
        resumeOnFocusGain = false;
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        removeNotifications();
        onPlayStopped();
        notifyPlaybackChanged();
        stopSelf();
    }

    /** Plays the address in the intent's data, titled by its TITLE extra when it has one. */
    void playUrl(Intent intent) {
        String url = (intent != null ? intent.getDataString() : null);
        if (url == null || url.isEmpty()) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        startTrack(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.SourceType.REMOTE), -1);
    }

    // State, notification and broadcasts.

    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /** The loaded track's title, its address when it has no title, "" when no track is loaded. */
    protected String getTrackTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title != null && !item.title.isEmpty()) {
            return item.title;
        }
        return (item.uri != null ? item.uri : "");
    }

    /**
     * Shows text in the service's notification: the foreground one (the playing id) while a
     * track plays, a plain one (the paused id) otherwise.
     */
    protected void updateNotification(String text) {
        boolean playing = (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing);
        Notification notification = buildNotification(text, playing);
        if (playing) {
            if (notificationManager != null) {
                notificationManager.cancel(getPausedNotificationId());
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(getPlayingNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(getPlayingNotificationId(), notification);
                }
                foreground = true;
            } catch (RuntimeException e) {
                // The system may refuse a foreground start (app in the background): show it plainly.
                if (notificationManager != null) {
                    notificationManager.notify(getPlayingNotificationId(), notification);
                }
            }
        } else {
            leaveForeground();
            if (notificationManager != null) {
                notificationManager.cancel(getPlayingNotificationId());
                notificationManager.notify(getPausedNotificationId(), notification);
            }
        }
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_TITLE, text);
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts STATE_CHANGED with the state's name and the player mode. */
    protected void notifyPlaybackChanged() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerMode);
        broadcastManager.sendBroadcast(intent);
    }

    protected AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    // The player.

    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        AudioItem item = playlist.getCurrentItem();
        if (mediaPlayer != null && item != null) {
            // A loaded track (playing or paused) is replaced by the new one, which plays.
            startTrack(item, index);
        } else {
            // Nothing is loaded: only the cursor moves.
            broadcastTrackChanged(index);
        }
    }

    private void startTrack(AudioItem item, int index) {
        releasePlayer();
        currentItem = item;
        loadedIndex = index;
        resumeOnFocusGain = false;

        MediaPlayer player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(getAssetPath(item.uri));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            player.release();
            String detail = e.getMessage();
            failTrack(getString(R.string.unable_to_open_track, getTrackTitle()) + (detail != null ? ": " + detail : ""), true);
            return;
        }

        mediaPlayer = player;
        prepared = false;
        playerControl = new PlayerControl(player);
        requestAudioFocus();
        setPlaybackState(PlaybackState.Preparing);
        broadcastTrackChanged(index);
        notifyPlaybackChanged();
        player.prepareAsync();
    }

    private String getAssetPath(String uri) {
        String folder = (playlist != null ? playlist.folder : null);
        return (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    /** Starts the prepared player once audio focus is held, then lets the subclass show it. */
    private void startPlayer() {
        requestAudioFocus();
        if (focusState != FocusState.FOCUSED) {
            // Focus refused or delayed: hold the track paused until focus is gained.
            resumeOnFocusGain = true;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            notifyPlaybackChanged();
            return;
        }
        resumeOnFocusGain = false;
        mediaPlayer.start();
        // The subclass's onPrepared marks the player Playing, shows it and broadcasts the change.
        onPrepared(mediaPlayer);
        onPlayStarted();
    }

    private void resume() {
        if (mediaPlayer == null) {
            return;
        }
        if (!prepared) {
            // Still preparing: the prepared listener starts it.
            setPlaybackState(PlaybackState.Preparing);
            notifyPlaybackChanged();
            return;
        }
        startPlayer();
    }

    private void failTrack(String message, boolean opening) {
        releasePlayer();
        currentItem = null;
        loadedIndex = -1;
        resumeOnFocusGain = false;
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        removeNotifications();
        notifyPlaybackChanged();
        if (opening) {
            onDataSourceError(message);
        }
        broadcastError(message);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playerControl = null;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            if (player != mediaPlayer) {
                return;
            }
            prepared = true;
            // A pause or stop while preparing leaves the track unstarted.
            if (playbackState == PlaybackState.Preparing) {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (player != mediaPlayer) {
                return;
            }
            onPlayCompleted();
            if (loadedIndex != -1 && playlist != null && playlist.advance(Playlist.ExpandTrigger.MANUAL)) {
                startTrack(playlist.getCurrentItem(), playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            if (player == mediaPlayer) {
                failTrack(getString(R.string.unable_to_play_track, getTrackTitle(), what, extra), !prepared);
            }
            return true;
        }
    };

    private void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.FOCUSED;
                if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Another app took focus for good: give it up and pause until asked to play.
                abandonAudioFocus();
                focusState = FocusState.NO_FOCUS;
                if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                    pause(true);
                }
                resumeOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                    pause(false);
                }
                break;
            default:
                break;
        }
    }

    private Notification buildNotification(String text, boolean playing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, flags));
        }
        return builder.build();
    }

    private void leaveForeground() {
        if (foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            foreground = false;
        }
    }

    private void removeNotifications() {
        leaveForeground();
        if (notificationManager != null) {
            notificationManager.cancel(getPlayingNotificationId());
            notificationManager.cancel(getPausedNotificationId());
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The commands the loaded track's player accepts; SoundboardService seeks through it to play
     * a track again from its start.
     */
    final class PlayerControl {
        private final MediaPlayer player;

        PlayerControl(MediaPlayer player) {
            this.player = player;
        }

        /** SEEK_TO: the player is prepared and its track has a length (a live stream has none). */
        boolean supportsCommand(PlayerCommand.Type type) {
            if (player != mediaPlayer || !prepared) {
                return false;
            }
            if (type == PlayerCommand.Type.SEEK_TO) {
                boolean live = (currentItem != null && currentItem.sourceType != null && currentItem.sourceType.isLive());
                return !live && player.getDuration() > 0;
            }
            return false;
        }

        void seekTo(int millis) {
            if (!supportsCommand(PlayerCommand.Type.SEEK_TO)) {
                return;
            }
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    /**
     * Audio focus requests go through this listener, which also hears when focus changes: a loss
     * pauses the track, a passing loss resumes it when focus comes back.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocusRequest(AudioFocusRequest request) {
            return audioManager != null && request != null
                    && audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager != null && request != null
                    && audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocusLegacy(int streamType) {
            return audioManager != null
                    && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocusLegacy() {
            return audioManager != null
                    && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChange(focusChange);
        }
    }
}
