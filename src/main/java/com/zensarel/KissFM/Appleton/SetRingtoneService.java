/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, its asset
 * folder and the sound type from prefixed extras, copies the audio into a public sound folder and
 * records the copy in the media store. It then makes that entry the system default for the type.
 * Any exception along the way leaves the result at ERROR, and a broadcast is sent in every case.
 */
package com.zensarel.KissFM.Appleton;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (an asset or a file) as the phone's ringtone, notification or alarm sound: copies it
 * into the matching public folder, adds it to the media store and makes it the default, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extras and the broadcast actions are named with this prefix, e.g. PREFIX +
     * "AUDIO_ITEM" for the item and PREFIX + "RINGTONE_SET" for the answer.
     */
    private static final String PREFIX = "com.zensarel.KissFM.Appleton.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless the media store insert returns a uri, so a null item, a failed copy
        // or a refused insert all end in the ERROR broadcast.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // An intent without a type is handled as a ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other value,
            // TYPE_RINGTONE included, goes to Ringtones.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The result is not checked: if the folder cannot be made, opening the output stream
            // throws and ERROR is sent.
            directory.mkdirs();
            // Only the last path segment is kept, so two items with the same file name write to
            // the same copy.
            File file = new File(directory, new File(item.path).getName());
            // Asset paths are relative to the playlist folder, as in the screen
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path)
                    : new FileInputStream(item.path); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; both streams are closed by the try
                // before the media store is touched.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // A copy set before is replaced, not listed twice
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the insert failed; no default is changed and ERROR is still
            // broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
