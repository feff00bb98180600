/*
 * onHandleIntent reads the track, its asset folder and the sound type from extras, runs setSound
 * and broadcasts the outcome. setSound picks the folder for the type and fills the media store
 * columns. It then either has the media store create the file and streams the track into it, or
 * writes the file itself and adds a row for its path. Either way it ends by making that row's uri
 * the default for the type. open and copy serve both branches, and copy closes both streams.
 */
package com.bramemex.rhomairamamp3;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder of that kind (Ringtones, Notifications or Alarms) through the media store and sets it,
 * then broadcasts RINGTONE_SET, or ERROR when that fails. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Every extra and every result action is this prefix plus a name.
   */
  private static final String PREFIX = "com.bramemex.rhomairamamp3.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Starts as ERROR, so a missing item, a live stream or any thrown failure all end in the ERROR
    // broadcast.
    String result = "ERROR";
    if (item != null && !item.type.isLiveStream()) {
      try {
        setSound(item, folder, type);
        result = "RINGTONE_SET";
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException {
    // Notification and alarm types map to their own folders; any other value, ringtone included,
    // goes to Ringtones.
    String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : Environment.DIRECTORY_RINGTONES;
    // The file name is the uri's last path segment, e.g. 02.mp3 for an asset uri of 02.mp3.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    ContentResolver resolver = getContentResolver();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri uri;
    if (Build.VERSION.SDK_INT >= 29) {
      // The media store makes the file in the shared folder, and the track is written into it.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
      uri = resolver.insert(table, values);
      if (uri == null) {
        throw new IOException("Not added to the media store: " + name);
      }
      // in stays null if open throws; otherwise it is closed here, since openOutputStream can fail
      // before copy takes the stream.
      InputStream in = null;
      try {
        in = open(item, folder);
        copy(in, resolver.openOutputStream(uri));
      } catch (IOException | RuntimeException e) {
        if (in != null) {
          in.close();
        }
        // The row is removed so that no empty or partly written entry stays in the media store.
        resolver.delete(uri, null, null);
        throw e;
      }
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(kind);
      dir.mkdirs();
      String path = new File(dir, name).getAbsolutePath();
      InputStream in = open(item, folder);
      OutputStream out;
      // The input is already open, so it is closed before rethrowing when the output file cannot
      // be created.
      try {
        out = new FileOutputStream(path);
      } catch (IOException | RuntimeException e) {
        in.close();
        throw e;
      }
      copy(in, out);
      // DATA holds the absolute path, which ties the new row to the file just written.
      values.put(MediaStore.MediaColumns.DATA, path);
      // A file set before keeps one row in the media store.
      resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
      uri = resolver.insert(table, values);
      if (uri == null) {
        throw new IOException("Not added to the media store: " + name);
      }
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }

  /** The track: an asset of the playlist's folder, or a remote file. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    // An asset is read at folder/uri, e.g. folder Audio470733 and uri 02.mp3 give
    // Audio470733/02.mp3; anything else is opened as a URL.
    return item.isAsset() ? getAssets().open(folder + "/" + item.uri)
        : new URL(item.uri).openStream();
  }

  /**
   * Copies in 8 KB chunks until read returns -1; the finally closes both streams even when a read
   * or write throws.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
      out.close();
    }
  }
}
