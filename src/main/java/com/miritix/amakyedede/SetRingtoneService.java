/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent checks the extras.
 * storeCopy builds the media store values and picks a storage route by SDK level, openAudio picks
 * the source stream, and copy moves the bytes into the destination. No state is kept between
 * intents, and the outcome reaches callers only as the broadcast action. Any IOException or
 * runtime exception from any step becomes ERROR, so a receiver cannot tell which step failed.
 */
package com.miritix.amakyedede;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. It copies the track's
 * audio (an asset under AUDIO_FOLDER, the file of the offline cache, or else the file at its uri)
 * into the public Ringtones, Notifications or Alarms directory as a media store entry, and sets
 * that entry with RingtoneManager. It broadcasts RINGTONE_SET, or ERROR when it cannot,
 * through the LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.miritix.amakyedede.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.miritix.amakyedede.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    public static final String RINGTONE_TYPE = "com.miritix.amakyedede.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.miritix.amakyedede.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.miritix.amakyedede.SetRingtoneService.ERROR";

    /**
     * Used as both the connect and the read timeout for a track read from its uri, 15 seconds
     * each; a stall longer than that throws and ends in ERROR.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so every path that does not reach the assignment below, a null intent
        // included, broadcasts ERROR.
        String result = ERROR;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type reads as 0, which getDirectory maps to null, so nothing is copied.
            int type = intent.getIntExtra(RINGTONE_TYPE, 0);
            // Rejects items with no uri, live streams and any type other than 1, 2 or 4 before any
            // I/O, so storeCopy can assume a known directory.
            if (item != null && item.uri != null && !item.trackType.isLiveStream()
                    && getDirectory(type) != null) {
                try {
                    Uri uri = storeCopy(item, folder, type);
                    // Throws SecurityException without the write-settings grant
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = RINGTONE_SET;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent broadcast = new Intent(result);
        // IntentFilter matching needs every category of the intent in the filter, so a receiver's
        // filter must list CATEGORY_DEFAULT to get either action.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The public directory for a sound type, or null for a type that is not one of the three.
     */
    private static String getDirectory(int type) {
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
     * Stores a copy of the track in the type's public directory (Ringtones, Notifications or
     * Alarms), under the last segment of its uri, as a media store row flagged for that type. An
     * earlier copy of the same name there is replaced.
     *
     * @return the row of the copy
     */
    private Uri storeCopy(AudioItem item, String folder, int type) throws IOException {
        // Query and fragment are not part of the path, so a uri ending in /clips/bell.mp3?x=1
        // gives bell.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        // Never null here, because onHandleIntent checked the type first.
        String directory = getDirectory(type);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true, matching the requested type; IS_MUSIC is set
        // false so the copy is flagged only as that sound type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Opened before either route, so a source that cannot be opened fails before any row or
        // file exists; the finally below closes it on every path.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the file: the row comes first, and the audio is written
                // through it.
                String path = directory + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                // Matches rows with the same relative path and name, for example Ringtones/ and
                // bell.mp3, so an earlier copy is removed before the new row is inserted.
                deleteEarlierCopies(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{path, name});
                Uri uri = insert(resolver, table, values);
                try {
                    // If openOutputStream gives null or the copy fails, the row just inserted is
                    // deleted so no empty entry is left, and the failure is rethrown.
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs is tried only when the directory is missing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            try {
                // FileOutputStream overwrites an earlier file of the same name; on failure the
                // partial file is deleted.
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // Read after copy has closed the output, so the size covers the whole file.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // The new row carries the same DATA path as any earlier copy, so earlier rows are
            // deleted just before the insert.
            deleteEarlierCopies(resolver, table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{path});
            return insert(resolver, table, values);
        } finally {
            // copy closes the output stream but never the input, so the input is closed here.
            in.close();
        }
    }

    /**
     * Removes the rows of earlier copies. A media store may refuse with a SecurityException when
     * a row is not the app's, or when there is none; the copy is then stored beside it.
     */
    private static void deleteEarlierCopies(ContentResolver resolver, Uri table, String selection,
                                            String[] selectionArgs) {
        // Only SecurityException is swallowed; any other runtime exception reaches the catch in
        // onHandleIntent and ends in ERROR.
        try {
            resolver.delete(table, selection, selectionArgs);
        } catch (SecurityException e) {
            // Left as it is
        }
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values)
            throws IOException {
        // A null row becomes an IOException, so callers handle one kind of failure.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take the copy");
        }
        return uri;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Covers openOutputStream returning null on the Q route.
        if (out == null) {
            throw new IOException("Nowhere to write the copy");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end and may fill less than the 8192-byte buffer, so only
            // count bytes are written each pass.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * An asset is opened as folder/uri (uri alone when the folder is empty); a track with a file
     * in the offline cache is read from it; any other track is read from its uri.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // AssetManager.open throws IOException when no asset exists at that path.
            return getAssets().open(item.assetPath(folder));
        }

        // A cached copy is preferred over the network; null means there is none.
        String cached = AudioService.getCachedPath(item);
        if (cached != null) {
            return new FileInputStream(cached);
        }

        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getInputStream makes the connection, so both timeouts set above apply to it.
        return connection.getInputStream();
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase());
        }
        return type != null ? type : "audio/*";
    }
}
