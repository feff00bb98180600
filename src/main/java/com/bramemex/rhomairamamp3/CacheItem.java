package com.bramemex.rhomairamamp3;

/**
 * One entry of the audio cache: whether the track is downloaded, the name of its file in the cache
 * folder, its status and the playback position kept for it.
 */
public class CacheItem {
    public boolean downloaded;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }
}
