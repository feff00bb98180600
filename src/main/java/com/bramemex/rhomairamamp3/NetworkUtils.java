package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state, as the cache service and the screens' cache sync ask it.
 */
public class NetworkUtils {
  /** The application context, handed on by AudioCacheService.onCreate. */
  static Context context;

  public static boolean isAvailable() {
    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** Cached files can be trusted while the external storage that holds them is readable. */
  public static boolean isCacheEnabled() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /** Queued tracks may be downloaded while the network is up and the storage writable. */
  public static boolean isDownloadAllowed() {
    return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
