/*
 * A playback service built on AudioService that turns intent action strings into playback calls in
 * onStartCommand. While the service exists it listens for ACTION_AUDIO_BECOMING_NOISY and sends a
 * pause back through onStartCommand. It tracks audio focus in focusState, using one cached
 * AudioFocusRequest on API 26 and later and a stream-based request before that. onPrepared moves
 * the state to Playing, refreshes the notification and tells observers, and most other hooks are
 * left empty.
 */
package com.mivorio.dev230101.app311123;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If registration throws, the exception is swallowed and the service still starts, just
        // without the noisy-output receiver.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example when registration in onCreate failed; that exception is
        // swallowed here.
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set before the notification update and the change notification, so
        // observers see Playing; a title "Rain" becomes "Rain (" + the playing label + ")".
        setPlaybackState(PlaybackState.Playing);

        String status = getTrackTitle();
        status += " (" + getString(R.string.audio_notification_playing) + ")";

        updateNotification(status);

        notifyPlaybackChanged();
    }

    @Override
    protected final void onDataSourceError(String errorMessage)
    {
    }

    @Override
    protected final void onTrackPosition(String source, long millisecondPosition) {
    }

    /**
     * These strings are matched in onStartCommand and are also used to build intents, as
     * noisyReceiver does for pause.
     */
    @Override
    public final String getPlayAction() { return "com.mivorio.dev230101.app311123.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev230101.app311123.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() {

        return "com.mivorio.dev230101.app311123.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev230101.app311123.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev230101.app311123.soundboard.action.REWIND";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, and START_NOT_STICKY tells the system not to recreate the
        // service with a null intent after it is killed.
        if (intent == null)
            return Service.START_NOT_STICKY;

        String action = intent.getAction();
        // Each comparison calls equals on the constant, so a null action gives false instead of
        // throwing, and an unknown action falls through every branch without doing anything.
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getSkipAction().equals(action))
            skip();
        else if (getStopAction().equals(action))
            stop();
        else if (getRewindAction().equals(action))
            rewind();
        else if ("com.mivorio.dev230101.app311123.soundboard.action.URL".equals(action))
            playUrl(intent);
        else if ("com.mivorio.dev230101.app311123.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("com.mivorio.dev230101.app311123.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);

        return Service.START_NOT_STICKY;
    }

    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlayPaused() {

    }

    @Override
    protected final void onPlayStopped() {

    }

    @Override
    protected final void onPlayCompleted() {

    }

    /**
     * Different ids let the playing and paused notifications be told apart.
     */
    @Override
    final int getPlayingNotificationId() {
        return 1;
    }

    @Override
    final int getPausedNotificationId() {
        return 2;
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request is built once and cached, so requesting and abandoning focus pass the same
        // object; it accepts delayed gain and pauses instead of being ducked.
        if (this.focusRequest == null) {
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener).build();
        }
        return this.focusRequest;
    }

    @Override
    final void abandonAudioFocus() {

        // Focus is released only while FOCUSED, and the state changes to NO_FOCUS only when the
        // listener reports success; otherwise it stays FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocusRequest(buildFocusRequest()))
                this.focusState = FocusState.NO_FOCUS;
        } else {
            if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocusLegacy())
                this.focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    final void requestAudioFocus() {

        // If the request fails, the state stays unfocused and a later call tries again; the API 26
        // request class is only touched in the O branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocusRequest(buildFocusRequest()))
                this.focusState = FocusState.FOCUSED;
        } else {
            if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocusLegacy(AudioManager.STREAM_MUSIC))
                this.focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void play(Intent intent) {
        // Replaying while already playing restarts from position 0, but only when the player control
        // supports seeking.
        if (this.playbackState == PlaybackState.Playing && this.playerControl != null && this.playerControl.supportsCommand(PlayerCommand.Type.SEEK_TO)) {
            this.playerControl.seekTo(0);
        }
        // Playback for the intent is handled by the superclass after any seek.
        super.play(intent);
    }

    /**
     * This is null until the first buildFocusRequest call.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only lets in the noisy action, and this check also guards against any
            // other intent.
            if (!intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                return;

            // Pause playback when the audio output is about to become noisy (e.g. headphones unplugged)
            Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
            pauseIntent.putExtra("com.mivorio.dev230101.app311123.extra.IGNORE_PAUSE_IF_STOPPED", true);
            // onStartCommand is called directly on the receiver's thread with flags and startId
            // set to 0, its return value is ignored, and only the action is used, so this leads to
            // pause(true).
            onStartCommand(pauseIntent, 0, 0);
        }
    };
}
