package com.valmelia.maknin.algerie;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by the track's uri, oldest first. Every method locks the map,
 * so the service (main thread) and the loader, saver, updater and sync threads may share one.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String file, String path, boolean deleted);
    }

    /** Stand-in for no map; nobody adds to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxItems;
    /**
     * Insertion order is the age order. Re-inserting a key (remove, then put) makes it the newest,
     * and trim drops from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The item itself, or a new empty one when the map lacks the key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not added to the map, so writes to it never reach the map; change
        // items through the setters.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getState(String key) {
        return getItem(key).state;
    }

    /** Cached: the item is kept, so its downloaded file was neither removed nor found gone since. */
    public synchronized boolean isItemCached(String key) {
        return isCached(items.get(key));
    }

    private static boolean isCached(CacheItem item) {
        // Needs both keep and a non-empty path.
        return (item != null) && item.keep && (item.path.length() > 0);
    }

    /**
     * The item's file path for a uri in the map; for a bare file name not in the map, that name
     * in getDirectory(); otherwise "".
     */
    public synchronized String getItemFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        if ((key != null) && (key.length() > 0) && (key.indexOf('/') < 0) && (key.indexOf(':') < 0)) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    public synchronized String getItemFileName(String key) {
        return getItem(key).filename;
    }

    public void setItemState(String key, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Worked out under the lock so that setting the same state again notifies nobody.
            changed = (item.state != state);
            item.state = state;
        }
        notifyState(key, state, changed);
        // Each setter may have added an item through obtain, which can push the map past maxItems.
        trim();
    }

    public void setItemProgressState(String key, int progress, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.state != state);
            item.progress = progress;
            item.state = state;
        }
        notifyState(key, state, changed);
        trim();
    }

    public void setItemKeep(String key, boolean keep) {
        synchronized (this) {
            obtain(key).keep = keep;
        }
        trim();
    }

    public void setItemPath(String key, String path) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // A null path is stored as "", so path is never null and such an item is never cached.
            item.path = (path != null) ? path : "";
            item.filename = new File(item.path).getName();
        }
        trim();
    }

    public void setItemProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    /** Sets the position only on an item the map has; true when it changed. */
    public synchronized boolean setItemResumePosition(String key, int ms) {
        CacheItem item = items.get(key);
        // Never creates an item. False both when the key is absent and when the position is
        // unchanged.
        if ((item == null) || (item.resumePosition == ms)) {
            return false;
        }
        item.resumePosition = ms;
        return true;
    }

    /** The "audio_cache" folder under the app's external files dir, or under its files dir. */
    public String getDirectory() {
        Context app = NetworkChecker.application();
        File base = app.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable, and then internal
        // storage is used.
        if (base == null) {
            base = app.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named after the uri's last segment, made unique with a "-N"
     * before the extension. The key's own current file name may be reused.
     */
    public synchronized String createItemFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Anything other than letters, digits, '.', '_' and '-' becomes '_'. Example: "my
        // song.mp3" becomes "my_song.mp3".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name, or one of dots only, is no usable file name.
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // With dot > 0, a leading dot is not taken as an extension: ".mp3" stays the stem with no
        // extension.
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";

        String dir = getDirectory();
        CacheItem own = items.get(key);
        String candidate = name;
        // Example: "a.mp3" taken on disk or by another item, then "a-1.mp3", "a-2.mp3" and so on.
        // Names other items hold count as taken even before their files exist.
        for (int n = 1; ; n++) {
            if ((own != null) && candidate.equals(own.filename)) {
                break;
            }
            if (!new File(dir, candidate).exists() && !isFileNameUsed(candidate)) {
                break;
            }
            candidate = stem + "-" + n + ext;
        }
        return new File(dir, candidate).getPath();
    }

    /** Folds other's items in. For a key in both, ours stays only if it is cached and theirs is not. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> theirs;
        synchronized (other) {
            // Other's entries are copied under its lock, and this map's lock is taken only
            // afterwards. Two maps merging into each other therefore never hold both locks at
            // once.
            theirs = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs) {
                String key = entry.getKey();
                // Theirs wins unless ours is cached and theirs is not. Example: both cached keeps
                // theirs.
                if (!(isCached(items.get(key)) && !isCached(entry.getValue()))) {
                    // Removing before the put makes the key the newest. The CacheItem objects are
                    // then shared with other, not copied.
                    items.remove(key);
                    items.put(key, entry.getValue());
                }
            }
        }
        trim();
    }

    /**
     * Reads the map from the app's private file; FileNotFoundException when there is none. Stops
     * between items once the task is cancelled.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Layout: version, count, then per item key, path, state name, keep, progress and
            // resume position. It must match the write order in save.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown audio cache file version: " + filename);
            }
            int count = in.readInt();
            // A cancelled load keeps the items read so far.
            for (int i = 0; (i < count) && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.filename = new File(item.path).getName();
                // valueOf throws IllegalArgumentException on an unknown state name, which is
                // reported as an IOException below.
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress = in.readInt();
                item.resumePosition = in.readInt();
                synchronized (this) {
                    // A key that repeats in the file keeps its last record, as the newest.
                    items.remove(key);
                    items.put(key, item);
                }
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Bad item state in " + filename, e);
        }
        finally {
            in.close();
        }
        // The file may hold more items than this map's maxItems.
        trim();
    }

    /**
     * Writes the map to the app's private file, through a temporary file so a failed or
     * cancelled save leaves the old file whole.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // Entries are taken under the lock so iterating cannot clash with changes. Each item's
            // fields are read later, under the lock, so they may be newer than this snapshot.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        }
        String tmpName = filename + ".tmp";
        boolean done = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tmpName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    // Returns with done false, so the finally block deletes the temp file and the
                    // old file stays. The caller learns of the cancel only from
                    // task.isCancelled().
                    return;
                }
                CacheItem item = entry.getValue();
                synchronized (this) {
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.keep);
                    out.writeInt(item.progress);
                    out.writeInt(item.resumePosition);
                }
            }
            out.close();
            // The old file is replaced only after a complete write and close. A failed rename is
            // an error.
            done = context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(filename));
            if (!done) {
                throw new IOException("Cannot replace " + filename);
            }
        }
        finally {
            if (!done) {
                // On a failure or a cancel, the temp file is closed and deleted.
                out.close();
                context.getFileStreamPath(tmpName).delete();
            }
        }
    }

    //--------------------------------------------------------------------------------------------

    /** The item for key, added as the newest when absent. Call with the lock held. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A new item is put at the end, so it is the newest.
            items.put(key, item);
        }
        return item;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    private void notifyState(String key, CacheItem.ItemState state, boolean changed) {
        // The volatile field is read once, so a listener cleared by another thread meanwhile is
        // not called on null.
        AudioCacheControl.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Past maxItems, drops the oldest items that are not kept, never the newest, deletes their
     * files and reports each through deleteListener.
     */
    private void trim() {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            int excess = items.size() - maxItems;
            // left > 1 stops before the last entry, so the newest is never dropped, even when it
            // is not kept. Example: maxItems 2 with 4 unkept items drops the first 2. When every
            // item but the newest is kept, the map stays above maxItems.
            for (int left = items.size(); (excess > 0) && (left > 1); left--) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().keep) {
                    it.remove();
                    excess--;
                    // Paths are gathered under the lock, and the files are deleted after the lock
                    // is released so disk work blocks no other thread.
                    dropped.add(new String[]{entry.getKey(), entry.getValue().path});
                }
            }
        }
        for (String[] drop : dropped) {
            File file = new File(drop[1]);
            // A dropped item with no path, or whose file is already gone, is removed without a
            // listener call.
            if ((drop[1].length() > 0) && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(drop[0], drop[1], deleted);
                }
            }
        }
    }
}
