/*
 * Drives the soundboard screen Audio35048 through Robolectric and checks what each user action
 * leads to: playback in the bound SoundboardService, the repeat setting, the options menu, setting
 * a track as a device sound, and saved state across recreation. setUp registers media info for
 * every bundled sound and hands the screen a service built by the test. start opens the screen,
 * and afterwards deliver or ringtoneIntent read off the services the screen started, so a test
 * must call one of them after an action before it can see that action's effect in the service.
 * Some tests first store a playlist file with saveAPlaylist so the screen starts with one on file.
 */
package com.mivorio.dev230101.app311123;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio35048Test {
    /**
     * Action prefixes; a test appends the name, e.g. SOUNDBOARD + "PLAY". RINGTONE plus an extra
     * or action name gives SetRingtoneService's own constants.
     */
    private static final String SOUNDBOARD = "com.mivorio.dev230101.app311123.soundboard.action.";
    private static final String RINGTONE = "com.mivorio.dev230101.app311123.SetRingtoneService.";

    private Application app;
    private SoundboardService service;
    private ActivityController<Audio35048> controller;
    private Audio35048 activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The media player shadow plays what is registered for each bundled sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        for (String file : app.getResources().getStringArray(R.array.Audio35048_track_files)) {
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(file)) {
                // The transform turns an asset's descriptor into the key "apk@" plus its start
                // offset, so bundled sounds are told apart by offset alone. Each sound gets a
                // duration of 5000 ms and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        // The host's part: the screen's bind reaches this service.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Registered before any screen starts, so the screen's bind gets this instance, which the
        // tests then inspect directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(null));
        // Storage starts out mounted; one test sets it to removed before starting the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void start() {
        // setup runs create, start, post-create, resume and visible; idling the main looper
        // afterwards runs what those steps posted.
        controller = Robolectric.buildActivity(Audio35048.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the player and playlist-manager intents the screen started; returns all their actions. */
    private List<String> deliver() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Only SoundboardService and the playlist manager are run; other started intents are
        // recorded and dropped. Each delivery is followed by an idle so the broadcasts it posts
        // reach the screen before the next one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(SoundboardService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(Audio35048_PlaylistManager.class.getName())) {
                // Each intent gets a fresh playlist manager, and its handler runs synchronously on
                // the test thread.
                Robolectric.buildService(Audio35048_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
        return actions;
    }

    /** The SetRingtoneService intent the screen started, or null. */
    private Intent ringtoneIntent() {
        Intent intent;
        // Reads off and discards every started intent up to the first one for SetRingtoneService,
        // so the earlier ones are gone from the queue afterwards.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // The row must be laid out; an off-screen position has no view holder.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Long-presses the row and returns the context menu's list. */
    private ListView longPress(int position) {
        // The long press must be consumed, and the context menu it opens is a framework
        // AlertDialog, unlike the support-library confirmation dialog used further on.
        assertTrue(row(position).performLongClick());
        shadowOf(getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(ListView menu, String title) {
        for (int i = 0; i < menu.getCount(); ++i) {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                // Items are matched by their string form; performItemClick with a null view fires
                // the list's item listener for that position.
                menu.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); ++i) {
            titles.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        return titles;
    }

    private void saveAPlaylist() throws IOException {
        // Builds a playlist of all bundled tracks, with an array of nulls as descriptions, and
        // saves it as Audio35048_playlist.json under the key of a first playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio35048/playlist_0";
        String[] files = app.getResources().getStringArray(R.array.Audio35048_track_files);
        builder.setTracks(files, app.getResources().getStringArray(R.array.Audio35048_track_titles),
                new String[files.length], app.getResources().getStringArray(R.array.Audio35048_track_types));
        new Playlist.PlaylistFile(builder.build()).save(app, "Audio35048_playlist.json");
    }

    @Test
    public void startShowsTheTitleAndOneRowATrackAboveThePlayerButtons() {
        start();

        assertEquals(app.getString(R.string.Audio35048_activity_title), activity.getSupportActionBar().getTitle());
        String[] titles = app.getResources().getStringArray(R.array.Audio35048_track_titles);
        // The list must be the custom DetachingRecyclerView with one row per bundled title, in
        // order.
        assertTrue(list() instanceof DetachingRecyclerView);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) row(i)).getText().toString());
        }
        View panel = (View) activity.findViewById(R.id.play).getParent().getParent();
        assertTrue(panel instanceof SlidingPanel);
        // The fade duration is a private field of SlidingPanel, so it is read through reflection.
        assertEquals(250, (int) ReflectionHelpers.getField(panel, "fadeDuration"));
    }

    @Test
    public void tappingARowPlaysThatTrackInTheBoundService() {
        start();
        // By the end of start the bind has connected and the service already holds the screen's
        // playlist.
        assertNotNull(service.getPlaylist());

        row(2).performClick();
        // Row 2 is the third track, Buzz; the tap reaches the service as a PLAY intent, and the
        // row is then marked activated.
        assertTrue(deliver().contains(SOUNDBOARD + "PLAY"));

        assertTrue(service.isPlaying());
        assertEquals("Buzz", service.getCurrentTitle());
        assertTrue(row(2).isActivated());

        // Tapped again, the track starts over and the screen shows where it stands.
        row(2).performClick();
        deliver();
        // After the restart the position is back at zero, shown as "0:00".
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void playerButtonsReachTheServiceOrMoveTheListsOwnCursor() {
        start();
        // Play with nothing chosen starts the first track, Bell; next and prev then step through
        // the list in order.
        click(R.id.play);
        deliver();
        assertEquals("Bell", service.getCurrentTitle());
        click(R.id.next);
        deliver();
        assertEquals("Chime", service.getCurrentTitle());
        click(R.id.prev);
        deliver();
        assertEquals("Bell", service.getCurrentTitle());
        click(R.id.pause);
        deliver();
        assertTrue(service.isPaused());
        click(R.id.stop);
        deliver();
        // Stop leaves the service's state at Stopped rather than merely paused.
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        // The service plays another playlist: next moves only the screen's list.
        Playlist screenList = service.getPlaylist();
        // Once the service holds a different playlist, the buttons no longer drive it.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").setTracks(new String[]{"bell.wav"},
                new String[]{"Other bell"}, new String[]{""}, new String[]{"asset"}).build());
        click(R.id.next);
        // No intent is started at all; the screen's own list moves from index 0 to 1 and marks row
        // 1.
        assertEquals(new ArrayList<String>(), deliver());
        assertEquals(1, screenList.getCurrentIndex());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void withNoPlaylistYetPrevAndNextSayThereIsNone() throws IOException {
        // With a playlist file saved, next and prev are each expected to show the no-playlist
        // toast; the reset clears the first toast so the second check sees a new one.
        saveAPlaylist();
        start();

        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesItsModesAndTheMenuSetsAndShowsTheStoredOne() {
        start();
        String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Three presses are expected to show the three toasts in order and to store ONE_TRACK,
        // ALL_TRACKS and OFF under REPEAT_MODE.
        for (int i = 0; i < 3; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], app.getSharedPreferences("com.mivorio.dev230101.app311123.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        // After the third press the service's playlist agrees with the stored mode.
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        // The menu choice sets the mode on the service's playlist directly.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // Rebuilding the menu checks that its check marks follow the stored mode.
        activity.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuStopsGoesToTheTrackAndRefreshesASavedPlaylist() throws IOException {
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Share is absent in both runs of this test; refresh appears only once a playlist file has
        // been saved.
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before anything has played there is no current track to go to, so the toast says so.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.stop);
        // Stop from the menu must be the first intent the screen starts.
        assertEquals(SOUNDBOARD + "STOP", deliver().get(0));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // The screen is torn down before the file is saved, so the next start finds the file from
        // the outset.
        controller.pause().stop().destroy();

        saveAPlaylist();
        start();
        menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.share));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh is running, the item shows a ProgressBar as its action view;
        // delivering the EXPAND intent finishes it and clears the view.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertTrue(deliver().contains("com.mivorio.dev230101.app311123.Audio35048.PlaylistManager.action.EXPAND"));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The expanded playlist has four tracks, the fourth titled Whistle.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Whistle", ((TextView) row(3)).getText().toString());
    }

    @Test
    public void longPressWithoutTheWriteSettingsGrantAsksForItFirst() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings grant count as missing; storage permission is
        // granted, so this grant is the only one asked for.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        ListView menu = longPress(0);
        // All three sound types are offered, in this order.
        assertEquals(List.of(app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound)), titles(menu));
        choose(menu, app.getString(R.string.audio_context_menu_notification_sound));
        // A support-library confirmation dialog comes before the settings screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The settings screen is started for a result, with the app's package as its data.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user grants it and comes back: the sound is set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK with the grant now allowed makes the screen carry on with the choice
        // made before leaving, the notification sound.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent set = ringtoneIntent();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        // The AudioItem carries the first row's asset path.
        assertEquals("bell.wav", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
    }

    @Test
    public void withTheGrantsTheTrackBecomesTheDefaultSound() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Collects the action of every answer SetRingtoneService broadcasts.
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // The category is required because sendAnswer adds CATEGORY_DEFAULT to every answer.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        start();

        // The second row, chime.wav, is chosen as the alarm sound.
        choose(longPress(1), app.getString(R.string.audio_context_menu_alarm_sound));
        Intent set = ringtoneIntent();
        SetRingtoneService ringtoneService = Robolectric.buildService(SetRingtoneService.class, set).create().get();
        // The handler is called directly on the test thread, so the answer and the stored entry
        // exist once it returns. The RELATIVE_PATH check below fits the storeInMediaStore path,
        // the one taken on Android 10 and later.
        ringtoneService.onHandleIntent(set);
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of(RINGTONE + "RINGTONE_SET"), answers);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // Only the alarm default is set; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor cursor = app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
             InputStream copy = app.getContentResolver().openInputStream(alarm);
             InputStream track = app.getAssets().open("chime.wav")) {
            assertTrue(cursor.moveToFirst());
            assertEquals(Environment.DIRECTORY_ALARMS + "/", cursor.getString(0));
            assertEquals(1, cursor.getInt(1));
            // The stored copy matches the asset byte for byte.
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void withoutExternalStorageNoSoundIsSet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is removed before the screen starts, so choosing a sound must be refused with a
        // toast naming the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();

        choose(longPress(0), app.getString(R.string.audio_context_menu_alarm_sound));

        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // ringtoneIntent reads the whole queue and finds no SetRingtoneService intent, so the
        // request never reached the service.
        assertNull(ringtoneIntent());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        ((PlaylistAdapter) list().getAdapter()).getItem(0).sourceType = AudioItem.SourceType.LIVE;

        // The first row's source type is switched to LIVE only after start, so the refusal must
        // come when the choice is made, not when the list is built.
        choose(longPress(0), app.getString(R.string.audio_context_menu_notification_sound));

        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneIntent());
    }

    @Test
    public void withoutTelephonyNoRingtoneIsOfferedOrSet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        ListView menu = longPress(0);
        // The phone goes away while the menu is open.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The check is made again on choosing, so the ringtone item left in the open menu is
        // refused with the Wi-Fi toast.
        choose(menu, app.getString(R.string.audio_context_menu_ringtone));

        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneIntent());
        // A newly opened menu no longer offers the ringtone item.
        assertFalse(titles(longPress(0)).contains(app.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void recreatingTheScreenBringsBackItsSavedState() throws IOException {
        saveAPlaylist();
        start();
        deliver();
        // These fields are reached directly from the test; recreation must bring back all three
        // values.
        activity.trackInfoTitle = "Bell";
        activity.trackInfoDescription = "A short low tone";
        activity.trackInfoShoutcast = "Online";
        // The service, which plays the loaded playlist, reports an error: the screen shows it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev230101.app311123.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev230101.app311123.extra.ERROR_MESSAGE", "No sound"));
        shadowOf(getMainLooper()).idle();
        // The error text replaces the track title on screen.
        assertEquals("No sound", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // recreate saves the instance state and builds a new activity, so the title text and the
        // fields must come back from that saved state.
        controller.recreate();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();

        assertEquals("No sound", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Bell", activity.trackInfoTitle);
        assertEquals("A short low tone", activity.trackInfoDescription);
        assertEquals("Online", activity.trackInfoShoutcast);
        // Refresh is still offered, since the saved playlist file remains.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void leavingStopsPlaybackButAConfigurationChangeDoesNot() {
        start();
        row(0).performClick();
        deliver();

        // Rotation followed by recreate is a configuration change, which must neither start a STOP
        // intent nor end playback.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        assertFalse(deliver().contains(SOUNDBOARD + "STOP"));
        assertTrue(service.isPlaying());

        controller.userLeaving();
        // Leaving the screen starts exactly one intent, STOP, which leaves the service Stopped.
        assertEquals(List.of(SOUNDBOARD + "STOP"), deliver());
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        // After playing again, finishing the screen through pause, stop and destroy must also stop
        // playback.
        row(1).performClick();
        deliver();
        controller.pause().stop().destroy();
        assertTrue(deliver().contains(SOUNDBOARD + "STOP"));
        assertFalse(service.isPlaying());
    }
}
