/*
 * Stores and reads single-value DiskLruCache entries whose data begins with a four-byte big-endian
 * expiry time in epoch seconds. Payload bytes and the expiry decision are left to caller
 * callbacks. put writes the header, lets the callback stream the data, then commits or aborts
 * according to its answer. get decodes the header, reports it, then hands over the stream
 * positioned at the payload. Every method does nothing or returns false when opening failed or
 * after destroyCache.
 */
package cn.talvador.playercommunity.lib.cache;

import cn.talvador.playercommunity.legacy.lib.log.L;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DiskCacheWrapper {

    private static final int DISK_CACHE_DATA_INDEX = 0;

    public interface WriteCacheDataCallback {
        boolean onWriteCacheData(OutputStream os);
    }

    public interface ReadCacheDataCallback {
        boolean onReadCacheData(FileInputStream fileInputStream);

        void onReadExpiryTimestampInSeconds(int timestamp);
    }

    private DiskLruCache mDiskCache;

    public DiskCacheWrapper(File cacheDir, int diskCacheSize) {
        try {
            // Uses app version 1000 and one value per entry; DiskLruCache discards stored entries
            // whose recorded app version differs, so changing this number clears the cache.
            mDiskCache = DiskLruCache.open(cacheDir, 1000, 1, diskCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean put(String key, int cacheDurationInSecond, WriteCacheDataCallback callback) {
        if (mDiskCache == null) {
            L.w("Disk cache is not initialized.");
            return false;
        }
        OutputStream outputStream = null;
        try {
            DiskLruCache.Editor editor = mDiskCache.edit(key);
            if (editor != null) {
                outputStream = editor.newOutputStream(DISK_CACHE_DATA_INDEX);
                // Computes an absolute expiry: a duration of 60 at a clock reading of 1000 seconds
                // stores 1060.
                int time = cacheDurationInSecond + (int) (System.currentTimeMillis() / 1000L);
                // Writes the most significant byte first; 1060 (0x00000424) goes out as 0x00,
                // 0x00, 0x04, 0x24.
                outputStream.write((byte) (time >>> 24));
                outputStream.write((byte) (time >>> 16));
                outputStream.write((byte) (time >>> 8));
                outputStream.write((byte) time);
                // Only a true answer commits; a false one aborts, so a partial entry never
                // replaces the old one.
                if (callback.onWriteCacheData(outputStream)) {
                    editor.commit();
                    return true;
                } else {
                    editor.abort();
                }
            } else {
                // DiskLruCache returns a null editor while the key is already being edited; the
                // callback then receives a null stream and put returns false.
                callback.onWriteCacheData(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            L.w("Writing to disk cache failed.");
        } finally {
            safeClose(outputStream);
            safeClose(outputStream);
        }
        return false;
    }

    public boolean get(String key, ReadCacheDataCallback callback) {
        if (mDiskCache == null) {
            L.w("Disk cache is not initialized.");
            return false;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                callback.onReadCacheData(null);
            } else {
                FileInputStream fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_DATA_INDEX);
                int b1 = fileInputStream.read();
                int b2 = fileInputStream.read();
                int b3 = fileInputStream.read();
                int b4 = fileInputStream.read();
                int time = ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
                // Reports the expiry before the data, so the callback can reject a stale entry by
                // returning false from onReadCacheData.
                callback.onReadExpiryTimestampInSeconds(time);
                if (callback.onReadCacheData(fileInputStream)) {
                    return true;
                }
            }
        } catch (Exception e) {
            L.w("Reading from disk cache failed.");
        } finally {
            // Closing the snapshot also closes its stream, so callbacks must finish reading inside
            // onReadCacheData.
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return false;
    }

    public void remove(String key) {
        if (mDiskCache != null) {
            try {
                mDiskCache.remove(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void destroyCache() {
        if (mDiskCache != null) {
            try {
                DiskLruCache d = mDiskCache;
                // Clears the field before deleting, so later calls see an uninitialized cache even
                // if delete throws.
                mDiskCache = null;
                d.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void safeClose(Closeable os) {
        if (os != null) {
            try {
                os.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

}
