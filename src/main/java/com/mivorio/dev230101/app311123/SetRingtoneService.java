/*
 * Handles one request at a time on the IntentService's worker thread. It reads the track, its
 * asset folder and the sound type from the intent, copies the asset into shared storage, records
 * it in the MediaStore and makes the resulting content Uri the default for that type. Android 10
 * and later go through storeInMediaStore, earlier releases through storeAsFile; both build their
 * columns with describeSound and look for an earlier entry with updateExisting, so repeating a
 * request does not add a second entry. The outcome goes back as a local broadcast from sendAnswer,
 * which adds the DEFAULT category that receivers must filter on.
 */
package com.mivorio.dev230101.app311123;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an asset track the device's default sound of one type (ringtone, notification sound or
 * alarm): copies it to the shared storage's folder for that type, registered in the MediaStore,
 * and sets it as the default. Answers RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys of a request: an AudioItem whose uri is a path inside the assets, an optional
     * asset folder that path lies under, and a RingtoneManager TYPE_ constant.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev230101.app311123.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev230101.app311123.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev230101.app311123.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Answer actions; ERROR carries a readable text under ERROR_MESSAGE.
     */
    static final String RINGTONE_SET = "com.mivorio.dev230101.app311123.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev230101.app311123.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.mivorio.dev230101.app311123.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name is given to the IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves the item and folder null and the type -1, so it ends in the
        // invalid-parameters answer.
        AudioItem item = (intent != null ? intent.getParcelableExtra(AUDIO_ITEM) : null);
        String folder = (intent != null ? intent.getStringExtra(AUDIO_FOLDER) : null);
        int type = (intent != null ? intent.getIntExtra(RINGTONE_TYPE, -1) : -1);
        String directoryName = directoryFor(type);
        // Only asset tracks can be copied, and a type without a folder cannot be stored; either
        // case answers ERROR before storage is touched.
        if (item == null || !item.hasUri() || !item.isAsset() || directoryName == null) {
            sendAnswer(new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.error_invalid_parameters)));
            return;
        }
        String assetPath = (folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        // With folder "sounds" and uri "a/bell.wav", the asset path is "sounds/a/bell.wav" while
        // the stored file is named just "bell.wav".
        String fileName = new File(item.uri).getName();
        String title = (item.title != null && item.title.length() > 0 ? item.title : fileName);
        // Any IOException or RuntimeException from storing or from setting the default becomes an
        // ERROR answer carrying the exception's message, or the text "null" when there is none.
        try {
            // RELATIVE_PATH and IS_PENDING, which the MediaStore path relies on, exist only from
            // Android 10; earlier releases write the file directly.
            Uri soundUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeInMediaStore(assetPath, fileName, title, directoryName, type)
                    : storeAsFile(assetPath, fileName, title, directoryName, type));
            // Runs only after the sound has been stored, so a failure while storing leaves the
            // previous default untouched.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            sendAnswer(new Intent(RINGTONE_SET));
        }
        catch (IOException | RuntimeException e) {
            // A RuntimeException is most often a SecurityException: a grant taken back meanwhile.
            sendAnswer(new Intent(ERROR).putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Maps a RingtoneManager type to its standard shared-storage folder. Any other value, such as
     * the -1 used for a missing extra, gives null and so the invalid-parameters answer.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * What the MediaStore records about the sound: its title, type and the kind of sound it is.
     */
    private static ContentValues describeSound(String fileName, String title, int type) {
        // All four flags are written explicitly as true or false, so an updated entry ends up with
        // exactly the flag of the requested type.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file name's extension alone; when it is unknown, the
        // column is left out of the values.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * The entry matching the selection, updated with the values; null when there is none.
     */
    private Uri updateExisting(Uri collection, String selection, String[] selectionArgs, ContentValues values) {
        ContentResolver resolver = getContentResolver();
        // Only the _ID column is read. The first match is updated in place and any further matches
        // are left as they are; a null or empty cursor counts as no match, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri existing = ContentUris.withAppendedId(collection, cursor.getLong(0));
                resolver.update(existing, values, null, null);
                return existing;
            }
        }
        // null tells the caller to insert a new entry.
        return null;
    }

    /**
     * Android 10 and later: the MediaStore makes the file in the type's folder of the shared
     * storage, and the track is written through it. A sound stored before is reused.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri storeInMediaStore(String assetPath, String fileName, String title, String directoryName, int type)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        // The selection below matches on the same name and folder that the insert writes, so a
        // second request for the same track and type finds the earlier entry.
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Relative paths end with a slash, e.g. "Alarms/", and the lookup must use that same form
        // to match.
        String relativePath = directoryName + "/";
        ContentValues values = describeSound(fileName, title, type);
        Uri existing = updateExisting(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{fileName, relativePath}, values);
        // A reused entry only gets its columns updated; its file contents are not written again.
        if (existing != null) {
            return existing;
        }
        // Name and folder are added only for a new entry, after the update above has already used
        // the values without them.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are being
        // written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        // The insert can return null, and in that case there is nothing to write into.
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + fileName);
        }
        // Both streams are closed before the catch below runs; when out is null,
        // try-with-resources skips closing it.
        try (InputStream in = getAssets().open(assetPath); OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("Unable to write " + fileName);
            }
            copy(in, out);
        }
        catch (IOException | RuntimeException e) {
            // A failed copy deletes the half-written entry, so no pending or truncated file is
            // left behind; the original exception is then rethrown.
            resolver.delete(uri, null, null);
            throw e;
        }
        // Clearing IS_PENDING publishes the finished file to other apps.
        ContentValues written = new ContentValues();
        written.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, written, null, null);
        return uri;
    }

    /**
     * Before Android 10: the track is copied into the type's public folder and the file is
     * registered in the MediaStore (once).
     */
    @SuppressWarnings("deprecation")
    private Uri storeAsFile(String assetPath, String fileName, String title, String directoryName, int type)
            throws IOException {
        // The deprecated public-folder call is reached only below Android 10. mkdirs creates a
        // missing folder, and a folder that neither exists nor can be made is reported as an
        // IOException.
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            throw new IOException("No folder for " + directoryName);
        }
        // FileOutputStream truncates an existing file of the same name, so storing a track again
        // overwrites its earlier copy.
        File file = new File(directory, fileName);
        try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        String path = file.getAbsolutePath();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = describeSound(fileName, title, type);
        // Before Android 10, entries are found by their absolute path in DATA; putting the path
        // into values also sets it when a new entry is inserted.
        values.put(MediaStore.MediaColumns.DATA, path);
        // An entry with the same path is updated and returned, so repeating a request keeps a
        // single entry.
        Uri existing = updateExisting(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, values);
        if (existing != null) {
            return existing;
        }
        // A null insert result is turned into an IOException and so becomes an ERROR answer.
        Uri inserted = getContentResolver().insert(collection, values);
        if (inserted == null) {
            throw new IOException("The MediaStore did not take " + path);
        }
        return inserted;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of 8192 bytes until read returns -1. Neither stream is closed here; the
        // callers' try-with-resources blocks do that.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void sendAnswer(Intent intent) {
        // Because of this category, a receiver's IntentFilter must list CATEGORY_DEFAULT to match
        // the answer.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
