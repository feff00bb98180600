/*
 * Keeps an in-memory index of cached audio downloads (an AudioCacheMap keyed by source URI) for
 * one named cache file at a time, and drives separate loader, saver, downloader and updater
 * services with intents while hearing their replies over local broadcasts. Requests come in
 * through onStartCommand actions or from bound callers. startDownload records each queued download
 * in pendingDownloads and activeDownloads and keeps the service in the foreground; each finished,
 * cancelled or failed reply brings the count back down, and at zero the service saves if anything
 * changed and leaves the foreground. Every status change stamps lastChangeTime, while a SAVED
 * reply moves lastSaveTime to the save's start time; hasUnsavedChanges compares the two. A static
 * registry maps cache file names to maps: the service registers a map before starting the saver
 * and looks one up after the loader reports LOADED.
 */
package com.bramemex.rhomairamamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Number of downloads this service is waiting on. Receivers decrement it and clamp it at zero;
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Start time of the most recent save that the saver acknowledged with SAVED, in wall-clock
     * milliseconds.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change, on LOADED and after a merge, so a later save only
     * happens when something newer than the last acknowledged save exists.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file the map belongs to; empty until setCurrentFile picks one. Download
     * replies are matched against it.
     */
    private String currentFileName = "";
    /**
     * A file to load once the in-flight save replies; every saver reply starts it and then clears
     * it, and startLoading clears it when it loads that name directly.
     */
    private String nextFileName = "";
    /**
     * Name of the save in flight, or empty when none. A save for another name overwrites it, so
     * replies for the older save are then ignored by AudioCacheSaverReceiver.
     */
    private String savingFileName;
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight, or empty when none; startLoading skips a repeat request for the
     * same name until a reply resets it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Keys of downloads in flight. Created lazily and set back to null whenever it empties, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so every instance of the service sees the same registry; created lazily by
     * registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns each delete result reported by a map into either a DELETED broadcast or an ERROR
     * broadcast carrying the formatted failure message with the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else

                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));

        }
    };

    /**
     * The map for currentFileName. The initializer runs before onCreate, but the status listener
     * is only attached there; onDestroy sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Stores the map under the name, or removes the entry when the map is null; a null or empty
     * name is ignored. Example: registerCacheMap("a", null) drops whatever "a" held.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(fileName, cacheMap);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, before the registry exists, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Saves the current map under currentFileName only when a status change is newer than the last
     * acknowledged save; startSaving itself ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Records that a cache file is missing or has already been merged. requestMergeAndDelete reads
     * the same "notfound_" key and skips such names, so the loader is not asked again.
     */
    private static void markNotFound(final Context context_, final String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        final SharedPreferences sp = context_.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * A second request for the name already being saved is dropped until a saver reply clears
     * savingFileName.
     */
    private void startSaving(final String fileName, final AudioCacheMap cacheMap_) {
        if (fileName == null || fileName.length() <= 0 || cacheMap_ == null)
            return;
        if (!fileName.equals(savingFileName)) {
            final Intent saver = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so it can be looked up
            // by that name later.
            registerCacheMap(fileName, cacheMap_);
            saver.putExtra("com.bramemex.rhomairamamp3.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();

            // Started as a foreground service, unlike the loader, which uses startService.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Shared by every map this service adopts. It stamps the change time, broadcasts STATUS_CHANGE
     * with the status name and key, then forwards to externalListener. It relies on
     * broadcastManager, which onCreate sets.
     */
    private AudioCacheListener.ItemStatusListener mapStatusListener = new AudioCacheListener.ItemStatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.STATUS", status.name());
            intent.putExtra("com.bramemex.rhomairamamp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Optional second receiver of status changes; while it is null only the broadcast is sent.
     */
    private AudioCacheListener.ItemStatusListener externalListener;

    /**
     * With no registered map for the name, the current map (or an empty one when not merging) is
     * registered, and loading starts asynchronously. When LOADED arrives, this runs again with merge set. If the
     * registry then holds a different map under the name, the entries gathered meanwhile are
     * merged into it.
     */
    private void switchCurrentFile(final String fileName, final boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null) {
            // When merging, the existing map is kept so its entries survive until LOADED.
            // Otherwise a fresh map replaces it.
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            // Registered before loading, so that when LOADED arrives the lookup either finds this
            // same map (no merge needed) or a different one to merge into.
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            // An adopted map gets this service's listeners, so its status changes and deletes are
            // broadcast like those of a map created here.
            newCacheMap.deleteListener = mapDeleteListener;
            newCacheMap.statusListener = mapStatusListener;
            if (merge)
                if (cacheMap != null) {
                    if (newCacheMap != cacheMap)
                        newCacheMap.mergeFrom(cacheMap);
                }
            cacheMap = newCacheMap;
        }
        // Set in both branches, so download replies tagged with the new name count as current from
        // now on.
        currentFileName = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. Example: a change at 1000 and an acknowledged
        // save started at 1200 gives false until the next status change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder and the channel created in onCreate use this same id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Built once and reused, so progress updates replace the single download notification rather
     * than adding new ones; setOnlyAlertOnce keeps those updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context context_ = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context_, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);


        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name is passed; setCurrentFile relies on this to save
     * the outgoing file's entries before switching.
     */
    private void saveCache(final String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * A set, so adding a key that is already pending, as the DOWNLOADING reply does, changes
     * nothing.
     */
    private void addPendingDownload(final String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fileName);
    }

    /**
     * Generic error with an empty FILE extra and no message; used when no better detail is
     * available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain startService is used here. A repeat request for the name already loading is dropped
     * until a loader reply resets loadingFileName.
     */
    final void startLoading(final String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (!fileName.equals(loadingFileName)) {
            final Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.bramemex.rhomairamamp3.extra.FILENAME", fileName);
            loadingFileName = fileName;

            this.startService(loader);

            // Loading the queued next file now means it must not be started again after the next
            // save reply.
            if (fileName.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * Progress, status and the downloaded flag are forwarded to the current map and silently
     * dropped while there is no map.
     */
    public final void setProgress2(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemStatus(final String key, final CacheItem.CacheStatus qs) {
        if (cacheMap != null)
            cacheMap.setStatus(key, qs);
    }

    /**
     * Reports a finished download with its source URI and the local path it was written to.
     */
    final void broadcastDownloaded(final String url_, final String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", url_);
        broadcast.putExtra("com.bramemex.rhomairamamp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setDownloadedFlag(final String uri_, final boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri_, downloaded);
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or newly queued;
     * returns false with no map, an empty URL, or no network. Example: a first call for "u" queues
     * it and returns true, and a second call returns true at once without a second download.
     */
    public final boolean startDownload(final String url_, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url_))
            return true;
        if (cacheMap == null || url_ == null || url_.length() <= 0)
            return false;
        // Only skipped when not overwriting. If the map lists a file that is gone from disk, the
        // code falls through and downloads it again.
        if (!overwrite)
            if (cacheMap.hasFile(url_)) {
                String path = cacheMap.getFilePath(url_);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url_, CacheItem.CacheStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", url_);
                    intent.putExtra("com.bramemex.rhomairamamp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        // Nothing is queued and the counters stay untouched when the network check fails.
        if (NetworkUtils.isAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Counted before startForeground, so the counter matches the foreground state that the
            // reply handlers later undo.
            ++activeDownloads;

            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(url_, CacheItem.CacheStatus.QUEUED);
            // The cache directory is created if needed before a new path is assigned in it; the
            // path is stored on the item and then read back for the downloader.
            final File dir = new File(cacheMap.getCacheDir());
            dir.mkdirs();
            final String path = cacheMap.getNewFilePath(url_);
            cacheMap.setPath(url_, path);
            final Intent download = new Intent(this, FileDownloader.class);
            download.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", url_);
            download.putExtra("com.bramemex.rhomairamamp3.extra.TO_PATH", cacheMap.getFilePath(url_));
            download.putExtra("com.bramemex.rhomairamamp3.extra.ACCEPT_HEADER", "audio/*");
            download.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", autoplay);
            // Tags the request with the current cache file name so replies can be matched even if
            // the current file changes meanwhile.
            download.putExtra("com.bramemex.rhomairamamp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
            download.putExtra("com.bramemex.rhomairamamp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                download.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            download.putExtra("com.bramemex.rhomairamamp3.extra.OVERWRITE", overwrite);

            ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            // Tells the downloader to treat an HTML response as unacceptable, alongside the audio
            // Accept header.
            download.putStringArrayListExtra("com.bramemex.rhomairamamp3.extra.UNACCEPTABLE_MIME_TYPES", list);
            this.startService(download);
            // Recorded only after the start request goes out, so the early pending check above
            // catches any later duplicate request.
            addPendingDownload(url_);
            return true;
        }
        return false;
    }

    /**
     * Announces a removed cache file with its source URI and former local path.
     */
    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file so its entries can be merged into the current map
     * and its file deleted. It is skipped for the current file and for names already marked not
     * found. fileName must not be null.
     */
    public final void requestMergeAndDelete(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bramemex.rhomairamamp3.extra.FILENAME", fileName);
                intent.putExtra("com.bramemex.rhomairamamp3.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Error with a message and the key it concerns, in the same broadcast action that
     * broadcastError uses.
     */
    final void broadcastFileError(final String key, final String errMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE", errMessage);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching away from a named file registers and saves its map first, then starts the new file
     * with a fresh map. With no current name yet, entries gathered so far are carried into the new
     * file. Example: current "a", call with "b" saves "a" and loads "b" empty; current "", call
     * with "b" keeps the map. The same name does nothing, and fileName must not be null.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    switchCurrentFile(fileName, false);
                } else
                    switchCurrentFile(fileName, true);
            } else
                switchCurrentFile(fileName, false);
        }
    }

    /**
     * A null key or a null set counts as not pending.
     */
    final boolean isPendingDownload(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Plain download with no overwrite and no autoplay; returns what startDownload returns.
     */
    public final boolean downloadFile(String uri_) {
        return startDownload(uri_, false, false, null);
    }

    /**
     * A cancel is sent only for items still QUEUED or DOWNLOADING. The outcome comes back as a
     * downloader CANCELLED broadcast, which updates the status and counters.
     */
    public final void cancelDownload(final String uri_) {
        if (cacheMap == null || uri_ == null || uri_.length() <= 0)
            return;

        CacheItem.CacheStatus qs = cacheMap.getStatus(uri_);
        if (qs == CacheItem.CacheStatus.QUEUED || qs == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.bramemex.rhomairamamp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI",
                    uri_);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.TIMESTAMP",
                    System.currentTimeMillis());
            intent.putExtra(
                    "com.bramemex.rhomairamamp3.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            startService(intent);
        }

    }

    /**
     * Returns true when a deletion was started or nothing was left to delete. Returns false with
     * no map, an empty key or no cached file.
     */
    public final boolean deleteCached(final String uri_) {
        if (cacheMap != null && uri_ != null && uri_.length() > 0
                && cacheMap.hasFile(uri_)) {
            final String path = cacheMap.getFilePath(uri_);
            // An empty stored path counts as already deleted, and the map is left unchanged.
            if (path == null || path.length() <= 0
            ) {
                return true;
            }

            File file = new File(path);
            // The file is already gone, so the item is simply marked not downloaded and READY,
            // with no broadcast.
            if (!file.exists()) {
                cacheMap.setDownloaded(uri_, false);
                cacheMap.setStatus(uri_, CacheItem.CacheStatus.READY);
                return true;
            }

            // Deletion runs asynchronously. The map is updated only in the callback, after the
            // file is really gone, and a failure leaves the item untouched and reports an error.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean deleted) {
                    if (deleted) {
                        cacheMap.setDownloaded(uri_, false);
                        cacheMap.setStatus(uri_, CacheItem.CacheStatus.READY);
                        broadcastDeleted(uri_, path);
                    } else
                        broadcastFileError(uri_, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
            return true;
        } else
            return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * hasEntry asks whether the map knows the key at all, while isInCache asks whether it records
     * a file for it.
     */
    public final boolean hasEntry(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.hasFile(key);
        return false;
    }

    /**
     * Returns an empty string with no map.
     */
    public final String getCachePath(final String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Handles the loader's replies. Ordinary loads are acted on only for the current or in-flight
     * name, while merge-and-delete loads follow their own branch and never report errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge branch. The loaded map takes in the current map's entries and becomes
                    // current under currentFileName. The source file is deleted, marked not found
                    // and dropped from the registry. Example: current "main", merging "old" leaves
                    // "old"'s entries plus "main"'s under "main", and requestMergeAndDelete("old")
                    // is skipped from then on.
                    Boolean mergeAndDelete = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean del = false;
                        if (!fileName.equals(currentFileName)) {

                            // If the loader registered nothing under the name, nothing is merged
                            // and no LOADED is broadcast.
                            AudioCacheMap cacheMap1 = getCacheMap(fileName);
                            if (cacheMap1 != null) {
                                del = true;
                                cacheMap1.deleteListener = mapDeleteListener;
                                cacheMap1.statusListener = mapStatusListener;

                                if (cacheMap1 != cacheMap) {
                                    if (cacheMap != null)
                                        cacheMap1.mergeFrom(cacheMap);
                                }
                                cacheMap = cacheMap1;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                            // the merged cache file is no longer needed; nothing to report
                                        }
                                    }).execute(path);

                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                            }
                        }
                        // The change stamp makes the next saveIfChanged write the merged result
                        // under the current name.
                        if (del) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCurrentFile(fileName, true);

                        if (fileName.equals(nextFileName))
                            nextFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared so the same file can be requested again later.
                        loadingFileName = "";
                    }
                }
            } else if ("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                // Only the in-flight load is reported; stale cancellations are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.MERGE_AND_DELETE", false);
                // For a merge source a missing file is recorded so it is not requested again; for
                // an ordinary load it becomes a generic error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.MERGE_AND_DELETE", false);
                // Failed merges are dropped silently and may be requested again, since nothing is
                // marked.
                if (mergeAndDelete) return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Reports that the named cache file is now reflected in the current map.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; listeners tell them apart only by file name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.rhomairamamp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each of the three saver replies clears savingFileName for the matching name and then starts
     * any queued next file, so a failed or cancelled save does not block that load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Taken from when the save started; changes stamped earlier count as
                    // saved.
                    lastSaveTime = savingStartTime;
                    final Intent intent1 = new Intent();
                    intent1.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.SAVED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.bramemex.rhomairamamp3.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent1);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the same changes still
                    // count as unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new binder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the status listener and every broadcast helper use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkUtils the application context before any network check that startDownload
        // makes.
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration, to suit a silent progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(
                    R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel
                    .setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one, then attaches the
        // status listener, which the field initializer did not set.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);

        cacheMap.statusListener = mapStatusListener;
        // Each receiver is registered only once, guarded by its null field, and onDestroy
        // unregisters it and resets the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bramemex.rhomairamamp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bramemex.rhomairamamp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            final IntentFilter inf = new IntentFilter("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast.SAVED");
            inf.addAction("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast.CANCELLED");
            inf.addAction("com.bramemex.rhomairamamp3.AudioCacheSaver.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, inf);
                // Reset at registration so no stale name filters out the first saver reply.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter lf = new IntentFilter("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.LOADED");
            lf.addAction("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lf.addAction("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.CANCELLED");
            lf.addAction("com.bramemex.rhomairamamp3.AudioCacheLoader.broadcast.ERROR");
            lf.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, lf);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter uf = new IntentFilter("com.bramemex.rhomairamamp3.AudioCacheUpdater.broadcast.SAVED");
            uf.addAction("com.bramemex.rhomairamamp3.AudioCacheUpdater.broadcast.CANCELLED");
            uf.addAction("com.bramemex.rhomairamamp3.AudioCacheUpdater.broadcast.ERROR");
            uf.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, uf);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download is tagged with a cache file other than the current one. Replies carry KEY and PATH
     * instead of the downloader's extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.KEY");
                // Replies without a key are ignored before any autoplay or counting.
                if (key == null || key.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        // A cancelled PendingIntent only skips playback; the download is still
                        // reported.
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                // Only downloads this service counted are removed and decremented; any other key
                // is still announced as downloaded.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(key, path);

            } else if ("com.bramemex.rhomairamamp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.KEY");
                if (key != null && key.length() > 0) {


                    // Only the counters are updated for a cancelled update; no broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramemex.rhomairamamp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // An updater error only releases the pending slot, with no error broadcast.
                boolean ok = isPendingDownload(key);
                if (ok) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. A reply is taken as current when its cache name equals
     * currentFileName; otherwise it is handled only if the current map happens to contain the key.
     * Example: a download started under "a" finishes after a switch to "b"; it updates "b" only if
     * "b" lists the URI, and is forwarded to the updater for "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.AUDIO_CACHE_FILENAME");
            boolean ok = (cacheName != null && cacheName.equals(currentFileName));
            if ("com.bramemex.rhomairamamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
                // The && binds tighter than ||, so this returns for an empty key, or for a
                // foreign-file reply whose key the current map lacks.
                if (key == null || key.length() <= 0 || !ok && !cacheMap.contains(key))
                    return;
                String path = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.TO_PATH");
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                // The key is recorded as pending here too, so later DOWNLOADED, CANCELLED and
                // ERROR replies release it.
                addPendingDownload(key);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", key);
                broadcast.putExtra("com.bramemex.rhomairamamp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.bramemex.rhomairamamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                if (ok || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.TO_PATH");

                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                            "com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent
                                .getParcelableExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Decided before the key is removed below, because removal would make
                    // isPendingDownload false.
                    boolean decrement = (ok || isPendingDownload(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (decrement) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is handed to AudioCacheUpdater, which
                // reports back to AudioCacheUpdaterReceiver. The original extras are copied first
                // so autoplay data travels with it, then the cache name, KEY and PATH are set
                // explicitly.
                if (!ok) {
                    String path = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.TO_PATH");
                    if (cacheName != null && cacheName.length() > 0 &&
                            key != null && key.length() > 0 &&
                            path != null && path.length() > 0) {

                        Intent updaterIntent = new Intent("com.bramemex.rhomairamamp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(
                                "com.bramemex.rhomairamamp3.extra.AUDIO_CACHE_FILENAME", cacheName);
                        updaterIntent.putExtra("com.bramemex.rhomairamamp3.extra.KEY", key);
                        updaterIntent.putExtra("com.bramemex.rhomairamamp3.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.bramemex.rhomairamamp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;

                if (ok || cacheMap.contains(key)) {
                    long progressBytes = intent
                            .getLongExtra("com.bramemex.rhomairamamp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent
                            .getLongExtra("com.bramemex.rhomairamamp3.extra.TOTAL_BYTES", 0);


                    String path = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.TO_PATH");

                    // The display name is the part after the last '/', or after the last '\\' when
                    // there is no slash. Example: "/x/cache/song.mp3" gives "song.mp3", and a path
                    // with neither separator is shown whole.
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        int k = path.lastIndexOf('/');
                        if (k < 0)
                            k = path.lastIndexOf('\\');
                        if (k >= 0)
                            fileName = path.substring(k + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.bramemex.rhomairamamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ok || cacheMap.contains(key))) {
                    // The status is set for any relevant reply, but the counters change only for
                    // downloads that are current or pending.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (ok || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramemex.rhomairamamp3.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
                // Same relevance rule as for DOWNLOADING.
                if (key == null || key.length() <= 0 || !ok && !cacheMap.contains(key))
                    return;
                cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                String errMessage = intent
                        .getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                // The downloader's message is passed on when present; otherwise a generic error is
                // sent.
                if (errMessage != null && errMessage.length() > 0) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.bramemex.rhomairamamp3.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE", errMessage);
                    broadcast.putExtra("com.bramemex.rhomairamamp3.extra.FILE", key);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }
                // Releases the pending slot so a failed download does not keep the service in the
                // foreground.
                if (ok || isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an action does nothing.
        final String action = intent.getAction();
        if (action == null)
            return START_NOT_STICKY;
        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.bramemex.rhomairamamp3.AudioCache.action.START")) {
        } else if (action.equals("com.bramemex.rhomairamamp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
            // An empty name falls back to the current file. With ONLY_IF_CHANGED set, the save is
            // skipped unless there are unsaved changes.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean checkChanged = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.ONLY_IF_CHANGED", false);
            if (!checkChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.bramemex.rhomairamamp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // Falls back to the current file the same way; startLoading then drops an empty name
            // or a load already in flight.
            startLoading(fileName);
        } else if (action.equals("com.bramemex.rhomairamamp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT");
            // The return value is not used; the outcome reaches listeners through broadcasts.
            startDownload(key, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.bramemex.rhomairamamp3.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.FROM_URI");
            deleteCached(key);
        }
        // Every path returns START_NOT_STICKY, so Android does not recreate the service after
        // killing it unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late reply touches state that is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, since startSaving returns early without a map; the
        // save itself runs in the separate saver service.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached so a map still held in the registry no longer calls back into
            // this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * onTaskRemoved and onLowMemory only defer to the base class; swiping the task away or low
     * memory changes no cache state here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
