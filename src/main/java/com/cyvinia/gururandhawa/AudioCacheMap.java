/*
 * Keeps, per remote URI, the download status, progress, in-cache flag and local file name of its
 * audio. It stores them in a versioned binary app-private file and turns a key into the local
 * copy's path under a fixed external-storage directory. Items live in a ConcurrentHashMap and
 * their fields are volatile, so workers and the main thread can update them while save writes a
 * snapshot. Setters create a missing item on first use, and getItem returns a fresh empty item for
 * an unknown or null key. merge combines two maps and deletes the losing local copies. Status
 * changes go to statusListener and deletions go to deleteListener.
 */
package com.cyvinia.gururandhawa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per remote URI, kept in an app-private file. The local copies
 * live under getRootDir().
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Shared placeholder for "no map". */
    public static final AudioCacheMap NULL = new AudioCacheMap(null);

    /**
     * The first int of the file; load rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile so a listener set on one thread is seen by a worker that calls it.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why the public methods check the key before
     * touching it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the file written by save. Stops early, leaving a partial map, when the task is
     * cancelled.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        // openFileInput fails with FileNotFoundException when the file was never written; callers
        // that treat that as empty must catch it.
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Layout: int version, int count, then for each item its key, status name, in-cache
            // flag and local file name. Progress is not stored, so loaded items start at 0.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + fileName);
            }
            int count = in.readInt();
            for (int n = 0; n < count; n++) {
                // The check comes before each item, so the items read up to a cancel stay in the
                // map.
                if (task != null && task.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // rethrown below as an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.inCache = in.readBoolean();
                item.localFileName = in.readUTF();
                // put replaces an existing item with the same key, so loading into a non-empty map
                // overwrites those entries.
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        } finally {
            in.close();
        }
    }

    public void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // The copy makes the written count match the entries written, even while other threads
            // change items.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(FILE_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.inCache);
                // writeUTF cannot write null; localFileName defaults to "" and setLocalFileName
                // turns null into "".
                out.writeUTF(item.localFileName);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Folds other's items into this map. For a key in both, the item in cache wins, other's
     * first. A dropped item's file that is not the kept item's file is deleted, and the result is
     * reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        // Merging with null or with itself changes nothing.
        if (other == null || other == this) return;
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            String key = e.getKey();
            CacheItem theirs = e.getValue();
            CacheItem ours = items.get(key);
            if (ours == null) {
                // A key found only in other takes other's item object itself, which both maps then
                // share.
                items.put(key, theirs);
                continue;
            }
            // Ours is kept only when it is in cache and theirs is not; in every other case theirs
            // wins. For example, when both are in cache, theirs is kept and ours' file is deleted
            // if its path differs.
            boolean keepOurs = !theirs.inCache && ours.inCache;
            CacheItem kept = keepOurs ? ours : theirs;
            CacheItem dropped = keepOurs ? theirs : ours;
            items.put(key, kept);
            String droppedPath = pathOf(dropped);
            // An empty path has no file to remove. An equal path means both items name one file,
            // which must survive.
            if (droppedPath.length() > 0 && !droppedPath.equals(pathOf(kept))) {
                File file = new File(droppedPath);
                // The listener hears only about files that existed, with the success of the
                // delete.
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, droppedPath, success);
                    }
                }
            }
        }
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        // The empty item is not stored, so changes made to it are lost.
        return (item != null ? item : CacheItem.empty());
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Adds the item when absent, and tells statusListener when the status changes. */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) return;
        CacheItem item = itemFor(key);
        // The listener fires only on a real change; setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            // The volatile field is read once, so the null check and the call use the same
            // listener.
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        if (key == null) return;
        // Kept only in memory; save does not write progress.
        itemFor(key).progress = progress;
    }

    public void setInCache(String key, boolean inCache) {
        if (key == null) return;
        itemFor(key).inCache = inCache;
    }

    public boolean isInCache(String key) {
        return getItem(key).inCache;
    }

    public void setLocalFileName(String key, String localFileName) {
        if (key == null) return;
        // Stored as "" for null so that pathOf and save need no null case.
        itemFor(key).localFileName = (localFileName != null ? localFileName : "");
    }

    /** One name per URI: a digest of the URI, with the extension of its last path segment. */
    public String makeLocalFileName(String uri) {
        // The name depends only on the URI, so a URI always maps to the same file. For example,
        // ".../song.mp3" gives 40 hex digits from the 20-byte SHA-1, followed by ".mp3".
        String name;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            name = sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback covers a missing digest algorithm or UTF-8 encoding and uses the hex of
            // the string's hash.
            name = Integer.toHexString(uri.hashCode());
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null ? segment.lastIndexOf('.') : -1);
        // A dot that is the last character adds nothing, so "song." and "song" get no extension. A
        // null segment, from a URI with no path, gets none either.
        if (dot >= 0 && dot < segment.length() - 1) {
            name += segment.substring(dot);
        }
        return name;
    }

    /** The local file's path, or "" when the item has no local file. */
    public String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    private String pathOf(CacheItem item) {
        String localFileName = item.localFileName;
        if (localFileName == null || localFileName.length() == 0) return "";
        // Resolved against getRootDir on each call, so only the file name is stored.
        return new File(getRootDir(), localFileName).getAbsolutePath();
    }

    public String getRootDir() {
        // A fixed directory on shared external storage rather than in the app's private files.
        return new File(Environment.getExternalStorageDirectory(),
                "com.cyvinia.gururandhawa/audio").getAbsolutePath();
    }
}
