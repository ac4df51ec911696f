/*
 * Drives SoundboardService under Robolectric by handing intents straight to onStartCommand and
 * then running the main looper, and checks its playback state, foreground notification, local
 * broadcasts and the shadowed media players. setUp registers a one-second media entry with the
 * shadow player for each bundled asset, keyed by where the asset sits in the apk. It also records
 * every MediaPlayer created and every state, error and position broadcast, then builds the service
 * and gives it the playlist built from the resource arrays. Each test goes through send, and reads
 * results back with last.
 */
package com.mivorio.dev230101.app311123;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefixes that the helpers join with a bare action name such as "PLAY" or "STATE_CHANGED".
     */
    private static final String ACTION = "com.mivorio.dev230101.app311123.soundboard.action.";
    private static final String BROADCAST = "com.mivorio.dev230101.app311123.broadcast.";
    private static final String EXTRA = "com.mivorio.dev230101.app311123.extra.";

    private Context context;
    private SoundboardService service;
    private Playlist playlist;
    /**
     * Filled in creation order by the shadow's create listener, so a size of 1 proves that later
     * plays reused the first player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Every matching local broadcast, in arrival order; last searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        // The file list is in the same order as the title, description and type arrays, and that
        // order gives the track indexes the tests assert on.
        String[] files = resources.getStringArray(R.array.Audio35048_track_files);

        // The host's part: the media player shadow plays what is registered for each bundled
        // sound, known by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Each asset gets a MediaInfo with a 1000 ms duration and no preparation delay, so
        // preparing completes as soon as the looper runs.
        for (String file : files) {
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength()), new MediaInfo(1000, 0));
            }
        }
        // Runs for each MediaPlayer the shadow builds, including ones the service creates later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The tests rely on this order: index 0 is "Bell", 1 is "Chime" and 3 is "Whistle", so
        // rewinding from 0 with repeat on lands on 3.
        playlist = new Playlist.PlaylistBuilder("Audio35048", "Sounds").setTracks(files,
                resources.getStringArray(R.array.Audio35048_track_titles),
                resources.getStringArray(R.array.Audio35048_track_descriptions),
                resources.getStringArray(R.array.Audio35048_track_types)).build();

        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts that carry the default category still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The service is created but never started through the lifecycle; each test starts it by
        // calling onStartCommand through send.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index sends the bare action with no extras; otherwise the index and player type 1
     * go along, and the PLAY test reads the type back from the broadcast.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, context, SoundboardService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 1);
        }
        service.onStartCommand(intent, 0, 1);
        // Playback is prepared and broadcasts are delivered through main-looper work, so without
        // idling here the asserts would run before any of it.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the newest broadcast with that action, or null when none arrived; the error test
     * relies on that null.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; --i) {
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Reads EXTRA_TEXT from the most recent startForeground notification, which the tests expect
     * to read as "<title> (Playing)".
     */
    private String notificationText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPlaysTheTrackAtTheIndexAndRestartsItWhenPlayingAgain() {
        send("PLAY", 1);

        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentTitle());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Chime (Playing)", notificationText());
        Intent stateChanged = last("STATE_CHANGED");
        assertEquals("Playing", stateChanged.getStringExtra(EXTRA + "STATE"));
        assertEquals(1, stateChanged.getIntExtra(EXTRA + "PLAYER_TYPE", 0));

        // Moving the looper clock 400 ms also moves the shadow player, so the position reaches at
        // least 400 before the replay resets it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(service.getPosition() >= 400);
        send("PLAY", 1);

        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        // Replaying seeks the existing player back to 0 and sends a POSITION_CHANGED broadcast, so
        // no second player is made.
        assertEquals(1, players.size());
    }

    @Test
    public void pauseAndTheConditionalActionsActOnlyInTheirState() {
        send("PLAY", 0);
        // PLAY_IF_PAUSED while playing leaves playback as it is, and PAUSE_IF_PLAYING while paused
        // does nothing either.
        send("PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertFalse(players.get(0).isPlaying());
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        send("PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        assertTrue(players.get(0).isPlaying());
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        send("STOP", -1);
        send("PLAY_IF_PAUSED", -1);
        // After STOP there is no paused track, so PLAY_IF_PAUSED does not restart anything.
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void skipAndRewindFollowTheRepeatModeAndStopReleasesEverything() {
        // With ALL_TRACKS both ends wrap: rewinding from 0 goes to 3, and skipping from 3 goes
        // back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 0);
        send("REWIND", -1);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("Whistle", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        send("SKIP", -1);
        assertEquals("Bell", service.getCurrentTitle());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, rewinding at index 0 stays on index 0 and keeps playing.
        send("REWIND", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Bell", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        // STOP releases the last player, moving its shadow to END, and drops the current track, so
        // the position reads -1.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Focus is abandoned with the very request the service keeps, and that request asked for
        // full AUDIOFOCUS_GAIN.
        assertSame(service.focusRequest, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, service.focusRequest.getFocusGain());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void urlPlaysTheAddressTheIntentCarries() {
        String url = "https://sounds.example.com/horn.mp3";
        // The shadow plays a URL only if media info was registered for that exact string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(2000, 0));

        // The address travels as the intent's data URI, and it becomes both the current item's uri
        // and the notification text.
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse(url), context, SoundboardService.class), 0, 1);
        shadowOf(getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(url, service.getCurrentItem().uri);
        assertEquals(url + " (Playing)", notificationText());
    }

    @Test
    public void unpluggedHeadphonesPauseThePlayingTrack() {
        send("PLAY", 2);

        // A system broadcast, not a local one, so the service's receiver is reached through the
        // context and the looper.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();

        assertTrue(service.isPaused());
        assertFalse(players.get(0).isPlaying());

        // A passing loss of focus resumes on gain, unless the user paused (or unplugged) meanwhile.
        send("PLAY_IF_PAUSED", -1);
        // A transient loss followed by a gain resumes playback that the loss had paused.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A pause from the user between loss and gain keeps the track paused when focus comes
        // back.
        send("PAUSE", -1);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", -1);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Unplugging between loss and gain also keeps it paused.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void theScreenBindsAndReadsThePlayerBack() {
        Intent bindIntent = new Intent(ACTION + "START", null, context, SoundboardService.class);
        // The binder holds the service through serviceRef, and the screen talks to it as an
        // AudioService.
        AudioService audioService = (AudioService) ((ServiceBinder) service.onBind(bindIntent)).serviceRef.get();
        assertSame(service, audioService);

        Playlist screenPlaylist = new Playlist.PlaylistBuilder("Audio35048", "Sounds")
                .setTracks(new String[] { "bell.wav", "buzz.wav" }, new String[] { "Bell", "Buzz" }, null, null).build();
        audioService.setPlaylist(screenPlaylist);
        assertSame(screenPlaylist, audioService.getPlaylist());
        assertFalse(audioService.hasCurrentTrack());
        // With no current track, the title falls back to the no_track string and the position
        // reads -1.
        assertEquals(context.getString(R.string.no_track), audioService.getCurrentTitle());
        assertEquals(-1, audioService.getPosition());
        assertTrue(audioService.isActive());

        send("PLAY", 1);
        assertTrue(audioService.hasCurrentTrack());
        assertEquals("buzz.wav", audioService.getCurrentItem().uri);
        assertEquals("Buzz", audioService.getCurrentTitle());
        assertEquals(0, audioService.getPosition());
        send("PAUSE", -1);
        // isActive was true before anything played and turns false after a pause.
        assertFalse(audioService.isActive());

        // The repeat mode goes to the playlist and is saved; a newly created service reads it
        // back, while shuffle stays SEQUENTIAL.
        audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screenPlaylist.repeatMode);
        AudioService later = Robolectric.buildService(SoundboardService.class).create().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, later.getSavedRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, later.getSavedShuffleMode());
    }

    @Test
    public void theManagersPlaylistsReachTheRunningService() throws InterruptedException {
        send("PLAY", 1);
        Resources resources = context.getResources();
        final Playlist loaded = new Playlist.PlaylistBuilder("Audio35048", "Sounds").setTracks(
                resources.getStringArray(R.array.Audio35048_track_files),
                resources.getStringArray(R.array.Audio35048_track_titles), null, null).build();

        // The playlist is handed over from another thread, and the service takes it only after the
        // main looper runs, hence join and then idle.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        // The new playlist takes over the current index 1 and the Playing state from the one it
        // replaces.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.state);

        Playlist other = new Playlist.PlaylistBuilder("another", "Other")
                .setTracks(new String[] { "bell.wav" }, null, null, null).build();
        // A playlist with a different id is ignored, so the loaded one stays in place.
        AudioService.onPlaylistExpanded(other);
        shadowOf(getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());

        Playlist expanded = new Playlist.PlaylistBuilder("Audio35048", "Sounds")
                .setTracks(new String[] { "whistle.wav", "chime.wav" }, null, null, null).build();
        // A playlist with the same id replaces the current one and keeps index 1.
        AudioService.onPlaylistExpanded(expanded);
        shadowOf(getMainLooper()).idle();
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsAnError() {
        service.setPlaylist(new Playlist.PlaylistBuilder("broken", "Broken")
                .setTracks(new String[] { "missing.wav" }, new String[] { "Missing" }, null, null).build());

        // "missing.wav" has no asset and no registered media info, so opening it fails.
        send("PLAY", 0);

        Intent error = last("ERROR");
        assertNotNull(error);
        String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The error message names the track by its title, and the service ends up stopped with no
        // current track.
        assertTrue(message, message.contains("Missing"));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertFalse(service.hasCurrentTrack());
    }
}
