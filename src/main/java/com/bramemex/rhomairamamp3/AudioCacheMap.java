package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by track URL. An item keeps the name of its file; the file
 * itself lies in the cache folder. The file is JSON in the app's private storage.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheListener.ItemStatusListener statusListener;
    public DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = new CacheItem();
        CacheItem old = items.putIfAbsent(key, item);
        return old != null ? old : item;
    }

    /**
     * Takes the other map's entries, except where one would replace an entry holding a downloaded
     * file with one that holds none.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || entry.getValue().downloaded || !item.downloaded)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public boolean hasFile(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.fileName.length() > 0;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of a key's file, or of a file name that an item holds; "" when there is none.
     */
    public String getFilePath(String key) {
        String name = contains(key) ? items.get(key).fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getCacheDir(), name).getPath();
    }

    /**
     * A path for a new download of the URL, named after its last segment.
     */
    public String getNewFilePath(String key) {
        String name = String.valueOf(Uri.parse(key).getLastPathSegment()).replaceAll("[^\\w.-]", "_");
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + "_" + name).getPath();
    }

    /**
     * Gives the key a new file; the file it had before is deleted and the result reported.
     */
    public void setPath(String key, String path) {
        final File old = new File(getFilePath(key));
        item(key).fileName = new File(path).getName();
        if (!old.getPath().equals(path) && old.exists()) {
            boolean deleted = old.delete();
            if (deleteListener != null)
                deleteListener.onFileDeleted(key, old.getPath(), deleted);
        }
    }

    /**
     * The external cache folder, or the internal one while external storage is missing.
     */
    public String getCacheDir() {
        File dir = NetworkUtils.context.getExternalCacheDir();
        return (dir != null ? dir : NetworkUtils.context.getCacheDir()).getPath();
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("fileName", item.fileName)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
