package com.bramemex.rhomairamamp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under a cache file's name (extra FILENAME) to
 * that file, then broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a started foreground service in the foreground, in the cache service's channel.
     */
    static void startForeground(Service service) {
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheService.getCacheMap(fileName).write(this, fileName);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
