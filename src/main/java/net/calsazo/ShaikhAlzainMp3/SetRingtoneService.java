/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the extras, calls
 * setSound and always sends exactly one broadcast, RINGTONE_SET or ERROR. setSound first inserts a
 * media store entry, then streams the audio into it, and only after a complete copy makes that
 * entry the default. A failed copy deletes the entry so no empty sound is left behind.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (AUDIO_ITEM, with
 * AUDIO_FOLDER the asset folder of its playlist and RINGTONE_TYPE a RingtoneManager type): its
 * audio, whether an asset, a remote file or a local file, is registered with the media store,
 * copied through it into the public folder of that kind of sound and set as the default. A local
 * RINGTONE_SET broadcast tells of success, ERROR of a live stream or any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extras' keys and of the result broadcasts' actions.
     */
    private static final String PREFIX = "net.calsazo.ShaikhAlzainMp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item, a live stream or any exception all end in the ERROR
        // broadcast.
        String result = "ERROR";
        if (item != null && !item.source.isLive()) {
            try {
                setSound(item, folder, type);
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Every category an intent carries must be listed in a receiver's filter, so only filters
        // that include CATEGORY_DEFAULT match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        ContentValues values = new ContentValues();
        // The display name is the address's last segment, e.g. "1.mp3" for ".../episodes/1.mp3".
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The app's audio is MP3.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // The media store keeps the copy in this public folder of the external storage.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, (type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES) + "/");
        // At most one of the three flags is true. For a type other than the three named, all three
        // are false and RELATIVE_PATH falls back to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Creates an empty entry, which the copy below fills.
        Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
            throw new IOException("The media store took no " + item.uri);
        }
        // An asset is opened under the playlist's folder unless that folder is null or empty, e.g.
        // folder "audio" with uri "x.mp3" gives "audio/x.mp3". A remote item is read over the
        // network, and any other item as a file at the uri's path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : item.isRemote() ? new URL(item.uri).openStream()
                : new FileInputStream(Uri.parse(item.uri).getPath());
             OutputStream out = resolver.openOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            resolver.delete(sound, null, null);
            throw e;
        }
        // Reached only after a complete copy, so the default never points at a partly written
        // sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }
}
