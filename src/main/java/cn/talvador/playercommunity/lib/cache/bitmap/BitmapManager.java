/*
 * Caches bitmaps under MD5 keys built from their URI, or from the URI plus a target size, in two
 * tiers: a memory LRU cache sized in bitmap bytes, and a disk cache that is created on the thread
 * pool. A load checks memory first. On a miss it reads the disk cache or a local file path;
 * failing that, it downloads an http(s) URI or copies an assets/ URI into the disk cache, then
 * decodes it from there. Results reach callers and ImageViews on the main thread, and concurrent
 * requests for the same key share one background task. Every disk access first waits on LOCK until
 * the disk wrapper exists. Each entry carries an expiry in epoch seconds; an expired entry found
 * on read is still returned once, and its removal is scheduled.
 */
package cn.talvador.playercommunity.lib.cache.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.ImageView;

import cn.talvador.playercommunity.legacy.lib.async.Async;
import cn.talvador.playercommunity.legacy.lib.log.L;
import cn.talvador.playercommunity.legacy.lib.util.DownloadHelper;
import cn.talvador.playercommunity.legacy.lib.util.IOUtils;
import cn.talvador.playercommunity.legacy.lib.util.MD5Helper;
import cn.talvador.playercommunity.lib.cache.DiskCacheWrapper;
import android.util.LruCache;
import cn.talvador.playercommunity.lib.thread.TalvadorThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.talravan.android.lib.basic.BasicConf;

public class BitmapManager {

    private Context mContext;
    /**
     * Keys are MD5 strings; each value holds a bitmap plus its expiry time. The capacity is
     * counted in the units returned by sizeOf, which are bytes of pixel data.
     */
    private LruCache<String, BitmapCacheObject> mMemoryCache;
    /**
     * Stays null until the pool task started in initMemoryAndDiskCache assigns it under LOCK.
     * Readers either go through diskCache() or wait on LOCK themselves.
     */
    private DiskCacheWrapper mDiskCacheWrapper;

    /**
     * Runs disk reads and writes, downloads, decodes and the creation of the disk cache, so none
     * of this work happens on the caller's thread.
     */
    private ExecutorService mExecutorService;

    private int mBitmapCompressQuality;
    private int mCacheTimeInSeconds;
    private int mDownloadRetries;
    /**
     * Bound to the main looper, so that callbacks and ImageView updates posted from pool threads
     * run on the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor for the creation of mDiskCacheWrapper. Threads that need the disk cache wait on it,
     * and the creating task wakes them with notifyAll.
     */
    private final Object LOCK = new Object();

    private static final int DEFAULT_BITMAP_COMPRESS_QUALITY = BasicConf.DEFAULT_BITMAP_COMPRESS_QUALITY;
    private static final int DEFAULT_CACHE_TIME_IN_SECONDS = BasicConf.DEFAULT_CACHE_TIME_IN_SECONDS;
    private static final int DEFAULT_ACTIVE_THREAD_COUNT = BasicConf.DEFAULT_ACTIVE_THREAD_COUNT;
    private static final int DEFAULT_MAX_THREAD_COUNT = BasicConf.DEFAULT_MAX_THREAD_COUNT;
    private static final int DEFAULT_DOWNLOAD_RETRIES = BasicConf.DEFAULT_DOWNLOAD_RETRIES;
    private static final int MIN_MEMORY_CACHE_SIZE = BasicConf.MIN_MEMORY_CACHE_SIZE;
    private static final int MIN_DISK_CACHE_SIZE = BasicConf.MIN_DISK_CACHE_SIZE;

    /**
     * Maps an ImageView's hashCode to the key it was last bound to. A finished load is applied to
     * a view only while this entry still equals the key the view was queued with.
     */
    private final Map<Integer, String> mImageViewKeyMap = new HashMap<>(256);
    /**
     * Lists the views waiting for an in-flight load of each key. A list longer than one means a
     * task for that key is already running, so no second task is started.
     */
    private final Map<String, List<ImageViewWrapper>> mKeyImageViewMap = new HashMap<>();

    public BitmapManager(final Context context, final File diskCacheDir, final int memoryCacheSize, final int diskCacheSize) {
        this(context, diskCacheDir, memoryCacheSize, diskCacheSize,
                DEFAULT_BITMAP_COMPRESS_QUALITY, DEFAULT_CACHE_TIME_IN_SECONDS,
                DEFAULT_ACTIVE_THREAD_COUNT, DEFAULT_MAX_THREAD_COUNT, DEFAULT_DOWNLOAD_RETRIES);
    }

    /**
     * Clamps the compression quality to 1..100, with any non-positive value replaced by 30. For
     * example, 0 becomes 30, 150 becomes 100 and 80 is kept.
     */
    public BitmapManager(final Context context, final File diskCacheDir, final int memoryCacheSize,
                         final int diskCacheSize, final int bitmapCompressQuality, final int cacheTimeInSeconds,
                         final int activeThreadCount, final int maxThreadCount, final int downloadRetries) {
        mContext = context;
        if (bitmapCompressQuality <= 0) {
            mBitmapCompressQuality = 30;
        } else if (bitmapCompressQuality > 100) {
            mBitmapCompressQuality = 100;
        } else {
            mBitmapCompressQuality = bitmapCompressQuality;
        }
        mCacheTimeInSeconds = cacheTimeInSeconds;
        mDownloadRetries = downloadRetries;

        // A short cache time only triggers a warning; the value is still used as given.
        if (mCacheTimeInSeconds < 60) {
            L.w("Default cache time less than 60 seconds: " + mCacheTimeInSeconds + "s");
        }

        // With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor queues extra tasks instead
        // of starting threads beyond activeThreadCount. Pool threads are created at minimum
        // priority.
        mExecutorService = new ThreadPoolExecutor(activeThreadCount, maxThreadCount,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                new TalvadorThreadFactory(Thread.MIN_PRIORITY));

        // Both cache sizes are raised to the configured minimums when they are too small; larger
        // values are kept.
        int memCacheSz = (memoryCacheSize < MIN_MEMORY_CACHE_SIZE) ? MIN_MEMORY_CACHE_SIZE : memoryCacheSize;
        int diskCacheSz = (diskCacheSize < MIN_DISK_CACHE_SIZE) ? MIN_DISK_CACHE_SIZE : diskCacheSize;
        initMemoryAndDiskCache(diskCacheDir, memCacheSz, diskCacheSz);
    }

    private void initMemoryAndDiskCache(final File diskCacheDir, final int memoryCacheSize, final int diskCacheSize) {
        mMemoryCache = new LruCache<String, BitmapCacheObject>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapCacheObject cacheObject) {
                // The entry weight is rowBytes times height. For example, a 100x100 RGB_565 bitmap
                // has 200 row bytes, so it weighs 20000.
                return cacheObject.size();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapCacheObject oldValue, BitmapCacheObject newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                L.d(">>>>> memory entry removed: %s, %b, %d", key, evicted, size());
            }
        };

        // The disk cache is built on a pool thread so the constructor does not block on disk I/O.
        // notifyAll releases every thread waiting in diskCache, getFromDiskCache or clearCache.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    mDiskCacheWrapper = new DiskCacheWrapper(diskCacheDir, diskCacheSize);
                    LOCK.notifyAll();
                }
                L.d(">>>>> DiskCacheWrapper created!");
            }
        });
    }

    public void put(final String uri, final Bitmap bitmap) {
        put(uri, bitmap, mCacheTimeInSeconds);
    }

    /**
     * Stores the bitmap in memory at once and writes it to disk later on the pool, both under
     * MD5(uri). The memory expiry is now plus cacheTimeInSeconds; for example, now = 1000 and 3600
     * give 4600.
     */
    public void put(final String uri, final Bitmap bitmap, final int cacheTimeInSeconds) {
        if ((uri == null) || (uri.length() == 0)) {
            return;
        }
        final String key = MD5Helper.getMD5String(uri);
        mMemoryCache.put(key, new BitmapCacheObject(bitmap, (int) (System.currentTimeMillis() / 1000) + cacheTimeInSeconds));
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // diskCache() blocks this pool thread until the disk cache exists. Because of
                // that, this task has to run on the pool rather than on the caller's thread.
                diskCache().put(key, cacheTimeInSeconds, new DiskCacheWrapper.WriteCacheDataCallback() {
                    @Override
                    public boolean onWriteCacheData(OutputStream os) {
                        boolean result = false;
                        if (os == null) {
                            L.w(">>>> failed to put bitmap in disk cache: %s" + uri);
                        } else {
                            // The image is written as JPEG at mBitmapCompressQuality. JPEG has no
                            // alpha channel, so any transparency is lost on disk. The return value
                            // of compress tells the disk cache whether the write succeeded.
                            result = bitmap.compress(Bitmap.CompressFormat.JPEG, mBitmapCompressQuality, os);
                        }
                        return result;
                    }
                });
            }
        });

    }

    /**
     * Both the memory removal and the disk removal run on the pool, so the memory entry can still
     * be read until that task runs. Only the plain MD5(uri) key is removed; entries keyed by URI
     * plus size are left in place.
     */
    public void remove(final String uri) {
        if ((uri == null) || (uri.length() == 0)) {
            return;
        }
        final String key = MD5Helper.getMD5String(uri);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mMemoryCache.remove(key);
                diskCache().remove(key);
            }
        });
    }

    public Bitmap getFromMemoryCache(final String uri) {
        return getFromMemoryCache(uri, null);
    }

    /**
     * Only looks in memory and never starts a load. The method returns null for an empty URI or on
     * a miss.
     */
    public Bitmap getFromMemoryCache(final String uri, final Size maxSize) {
        if ((uri == null) || (uri.length() == 0)) {
            return null;
        }

        String key = MD5Helper.getMD5String(uri);
        return getFromMemoryCache(key, uri, maxSize);
    }

    public void get(final String uri, final OnLoadBitmapCallback callback) {
        get(uri, null, mCacheTimeInSeconds, callback);
    }

    public void get(final String uri, final Size maxSize, final OnLoadBitmapCallback callback) {
        get(uri, maxSize, mCacheTimeInSeconds, callback);
    }

    /**
     * Holds the callbacks of later callers while a load for a key is running. A key that is
     * present, even with an empty list, means a task is in flight.
     */
    private final Map<String, List<OnLoadBitmapCallback>> mCallbackListMap = new HashMap<>();

    /**
     * On a memory miss, the first caller for a key starts one pool task. Later callers are
     * appended to mCallbackListMap and served when that task finishes. Every callback receives
     * null if the load fails.
     */
    public void get(final String uri, final Size maxSize, final int cacheTimeInSeconds, final OnLoadBitmapCallback callback) {
        if ((uri == null) || (uri.length() == 0)) {
            doCallback(callback, null);
            return;
        }

        final String key = MD5Helper.getMD5String(uri);
        Bitmap bitmap = getFromMemoryCache(key, uri, maxSize);
        if (bitmap != null) {
            doCallback(callback, bitmap);
        } else {
            List<OnLoadBitmapCallback> callbackList;
            // The lock is needed because get can run on any thread while the pool task removes the
            // list.
            synchronized (mCallbackListMap) {
                callbackList = mCallbackListMap.get(key);
                if (callbackList != null) {
                    callbackList.add(callback);
                    L.d(">>>> [bitmap] there is already a task running for key: " + key + ", " + uri);
                    return;
                } else {
                    callbackList = new ArrayList<>();
                    mCallbackListMap.put(key, callbackList);
                }
            }

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = getBitmapFromDiskCacheOrLoadFromUri(uri, key, cacheTimeInSeconds, maxSize);
                    // The caller that started the task is answered first; the callers that joined
                    // later follow in arrival order.
                    doCallback(callback, bitmap);

                    List<OnLoadBitmapCallback> callbackList;
                    synchronized (mCallbackListMap) {
                        // The list is removed under the lock before dispatching. A get that
                        // arrives after this point therefore starts a fresh task instead of
                        // joining a list that has already been served.
                        callbackList = mCallbackListMap.remove(key);
                    }

                    if ((callbackList == null) || (callbackList.size() <= 0)) {
                        return;
                    }
                    L.d(">>>> [bitmap] doCallback, %s, %s, %d", key, uri, callbackList.size());
                    for (int i = 0; i < callbackList.size(); i ++) {
                        doCallback(callbackList.get(i), bitmap);
                    }
                }
            });
        }
    }

    /**
     * Calls back directly when already on the main thread, and otherwise posts the call to
     * mMainHandler. The callback therefore always runs on the main thread.
     */
    private void doCallback(final OnLoadBitmapCallback callback, final Bitmap bitmap) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onLoadBitmap(bitmap);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoadBitmap(bitmap);
                }
            });
        }
    }

    /**
     * A defaultResId of -1 means that no placeholder image is set.
     */
    public void display(final ImageView imageView, final String uri, boolean decodeOrig) {
        display(imageView, uri, -1, mCacheTimeInSeconds, false, null, decodeOrig);
    }

    public void display(final ImageView imageView, final String uri, final int defaultResId, boolean decodeOrig) {
        display(imageView, uri, defaultResId, mCacheTimeInSeconds, false, null, decodeOrig);
    }

    public void display(final ImageView imageView, final String uri, final int defaultResId,
                        final boolean onlyUseMemCacheOrDefault, final Size maxSize, boolean decodeOrig) {
        display(imageView, uri, defaultResId, mCacheTimeInSeconds, onlyUseMemCacheOrDefault, maxSize, decodeOrig);
    }

    /**
     * The key includes the target size, so the same URI can be cached once per display size. The
     * view's hashCode serves as its identity in mImageViewKeyMap.
     */
    public void display(final ImageView imageView, final String uri, final int defaultResId, final int cacheTimeInSeconds,
                        final boolean onlyUseMemCacheOrDefault, Size maxSize, boolean decodeOrig) {
        final int imageViewHash = imageView.hashCode();
        String key;
        if ((uri == null) || (uri.length() == 0)) {
            // With no URI, the view is unbound, so any pending load for it will skip it. The
            // placeholder is set only when one was given.
            mImageViewKeyMap.remove(imageViewHash);
            if (defaultResId != -1) imageView.setImageResource(defaultResId);
            return;
        }

        // Unless the original image is requested, a quick size estimate from the view becomes the
        // target size. A lite estimate may be null; in that case doDisplay computes the full
        // estimate later.
        if (!decodeOrig && (maxSize == null)) {
            maxSize = SizeUtils.getOptimizedSizeLite(imageView);
        }
        if (maxSize != null) {
            key = MD5Helper.getMD5String(uri + maxSize);
        } else {
            key = MD5Helper.getMD5String(uri);
        }

        Bitmap bitmap = getFromMemoryCacheInternal(uri, key);
        if (bitmap != null) {
            // On a memory hit the bitmap is shown at once, and the key is recorded so that older
            // pending loads do not overwrite it.
            imageView.setImageBitmap(bitmap);
            mImageViewKeyMap.put(imageViewHash, key);
        } else {
            if (defaultResId != -1) imageView.setImageResource(defaultResId);
            final String finalKey = key;
            final Size finalMaxSize = maxSize;
            // The placeholder is shown first. doDisplay must run on the UI thread because it reads
            // the view and changes the unsynchronized view maps, so it is handed to
            // Async.runOnUiThread.
            Async.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doDisplay(imageView, uri, finalKey, defaultResId, cacheTimeInSeconds, onlyUseMemCacheOrDefault,
                            finalMaxSize, decodeOrig);
                }
            });
        }
    }

    // MUST run on UI thread
    private void doDisplay(final ImageView imageView, final String uri, String key, final int defaultResId, final int cacheTimeInSeconds,
                        final boolean onlyUseMemCacheOrDefault, Size maxSize, boolean decodeOrig) {
        Bitmap bitmap;

        // This branch runs only if display could not get a size from the lite estimate. It then
        // uses the full estimate and recomputes the key to match.
        if (!decodeOrig && (maxSize == null)) {
            maxSize = SizeUtils.getOptimizedSize(imageView);
            key = MD5Helper.getMD5String(uri + maxSize.toString());
        }
        bitmap = getFromMemoryCacheInternal(uri, key);
        final int imageViewHash = imageView.hashCode();

        L.d(">>>>> request image: %s", uri);

        // A miss in memory-only mode falls through to the branch below, which shows nothing new.
        if (!onlyUseMemCacheOrDefault && (bitmap == null)) {
            ImageViewWrapper imageViewWrapper = new ImageViewWrapper(imageView, key);
            // The view is bound to the new key before the task starts. A later display call on the
            // same view rebinds it, and that makes this load skip the view.
            mImageViewKeyMap.put(imageViewHash, key);

            List<ImageViewWrapper> list = mKeyImageViewMap.get(key);
            if (list == null) {
                list = new ArrayList<>(3);
                mKeyImageViewMap.put(key, list);
            }
            list.add(imageViewWrapper);
            // Only the first view queued for a key starts a pool task; the others wait in the same
            // list.
            if (list.size() > 1) {
                L.d(">>>>> There's already a task running: %d, %s", list.size(), uri);
            } else {
                L.d(">>>>> try loading from disk cache: %s", uri);
                final String finalKey = key;
                final Size finalMaxSize = maxSize;
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Size maxSize = finalMaxSize;
                        // The size is checked again on the pool thread. finalMaxSize can still be
                        // null here only when decodeOrig is false and no estimate was available
                        // earlier.
                        if (!decodeOrig && (maxSize == null)) {
                            maxSize = SizeUtils.getOptimizedSize(imageView);
                        }
                        Bitmap finalBitmap = getBitmapFromDiskCacheOrLoadFromUri(uri, finalKey, cacheTimeInSeconds, maxSize);

                        setBitmapOnUiThread(finalBitmap);
                    }

                    private void setBitmapOnUiThread(final Bitmap bitmap) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The whole waiting list is taken off the map, so the next request
                                // for this key starts a new task. Each view is updated only if its
                                // current binding still equals the key it was queued with.
                                List<ImageViewWrapper> list = mKeyImageViewMap.remove(finalKey);
                                for (int i = list.size() - 1; i >= 0; i --) {
                                    ImageViewWrapper imageViewWrapper = list.get(i);
                                    String originalKey = mImageViewKeyMap.get(imageViewWrapper.imageView.hashCode());

                                    if (!imageViewWrapper.associatedKey.equals(originalKey)) {
                                        continue;
                                    }

                                    if (bitmap != null) {
                                        imageViewWrapper.imageView.setImageBitmap(bitmap);
                                    } else {
                                        // On failure the placeholder replaces the view's image and
                                        // the binding is dropped. When there is no placeholder,
                                        // the view and its binding are left unchanged.
                                        if (defaultResId != -1) {
                                            imageViewWrapper.imageView.setImageResource(defaultResId);
                                            mImageViewKeyMap.remove(imageViewWrapper.imageView.hashCode());
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            if (bitmap != null) {
                L.d(">>>>> hit memory cache: %dx%d, %s", bitmap.getWidth(), bitmap.getHeight(), uri);
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                mImageViewKeyMap.put(imageViewHash, key);
            } else {
                // Unbinding the view makes any earlier pending load skip it, so a memory-only miss
                // does not later get an old image.
                mImageViewKeyMap.remove(imageViewHash);
            }
        }
    }

    /**
     * The disk cache stores the raw source bytes under MD5(uri), while key names the memory entry,
     * which may be size-specific. On a disk miss the source is fetched into the disk cache and
     * then decoded from there.
     */
    private Bitmap getBitmapFromDiskCacheOrLoadFromUri(final String uri, final String key, final int cacheTimeInSeconds, Size maxSize) {
        // try loading from disk cache first
        Bitmap bitmap = getFromDiskCache(uri, key, cacheTimeInSeconds, maxSize);
        if (bitmap == null) {
            // if not exist, try downloading from uri to disk first
            final String diskCacheKey = MD5Helper.getMD5String(uri);
            boolean bitmapLoaded = diskCache().put(diskCacheKey, cacheTimeInSeconds, new DiskCacheWrapper.WriteCacheDataCallback() {
                @Override
                public boolean onWriteCacheData(OutputStream os) {
                    boolean result = false;
                    if (os != null) {
                        // http and https URIs are downloaded with mDownloadRetries retries. An
                        // "assets/" URI is copied from the app assets with the prefix removed; for
                        // example, "assets/img/a.png" opens "img/a.png". For any other scheme
                        // nothing is written and false is returned.
                        if (uri.startsWith("http://") || uri.startsWith("https://")) {
                            result = DownloadHelper.downloadFile(uri, os, mDownloadRetries);
                        } else if (uri.startsWith("assets/")) {
                            InputStream inputStream = null;
                            try {
                                inputStream = mContext.getAssets().open(uri.substring("assets/".length()));
                                result = IOUtils.copyStream(inputStream, os);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                IOUtils.safeClose(inputStream);
                            }
                        }
                    }
                    return result;
                }
            });

            // true means the write callback reported success, so the bytes are now on disk and can
            // be decoded through the normal read path.
            if (bitmapLoaded) {
                bitmap = getFromDiskCache(uri, key, cacheTimeInSeconds, maxSize);
            }
        }
        return bitmap;
    }

    /**
     * Looks up the plain key first and then the key for URI plus size. decodeBitmap stores an
     * entry under the plain key whenever it did not downsample, so either key may hold the image.
     */
    private Bitmap getFromMemoryCache(String key, String uri, Size maxSize) {
        Bitmap bitmap = getFromMemoryCacheInternal(uri, key);
        if ((bitmap == null) && (maxSize != null)) {
            key = MD5Helper.getMD5String(uri + maxSize.toString());
            bitmap = getFromMemoryCacheInternal(uri, key);
        }
        return bitmap;
    }

    private Bitmap getFromMemoryCacheInternal(final String uri, final String key) {
        BitmapCacheObject object = mMemoryCache.get(key);
        Bitmap result = null;
        if (object != null) {
            // An expired entry is still returned for this call. Its memory entry and its disk
            // entry under MD5(uri) are removed later on the pool.
            if (object.mExpiryTimestampInSeconds < (System.currentTimeMillis() / 1000L)) {
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        mMemoryCache.remove(key);
                        final String diskCacheKey = MD5Helper.getMD5String(uri);
                        diskCache().remove(diskCacheKey);
                    }
                });
            }
            result = object.mBitmap;
        }
        return result;
    }

    public Bitmap getFromDiskCache(final String uri, final int cacheTimeInSeconds) {
        String key = MD5Helper.getMD5String(uri);
        return getFromDiskCache(uri, key, cacheTimeInSeconds, null);
    }

    public Bitmap getFromDiskCache(final String uri, final int cacheTimeInSeconds, Size maxSize) {
        String key = MD5Helper.getMD5String(uri);
        return getFromDiskCache(uri, key, cacheTimeInSeconds, maxSize);
    }

    /**
     * A URI that starts with "/" is decoded straight from that file, which is closed afterwards,
     * and the result is put in memory. Any other URI is read from the disk cache under MD5(uri),
     * whatever key was passed in.
     */
    private Bitmap getFromDiskCache(final String uri, final String key, final int cacheTimeInSeconds, final Size maxSize) {
        Bitmap result;
        if (uri.startsWith("/")) {
            try {
                Pair<String, Bitmap> pr = decodeBitmap(uri, key, new FileInputStream(uri), maxSize, true);
                if (pr != null) {
                    BitmapCacheObject bitmapCacheObject = new BitmapCacheObject(pr.second,
                            (int) (System.currentTimeMillis() / 1000) + cacheTimeInSeconds);
                    mMemoryCache.put(pr.first, bitmapCacheObject);
                    return pr.second;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = null;
        } else {
            // Waits on LOCK until the disk cache exists. An interrupt is swallowed and the wait
            // continues.
            if (mDiskCacheWrapper == null) {
                synchronized(LOCK) {
                    while (mDiskCacheWrapper == null) {
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            final String diskCacheKey = MD5Helper.getMD5String(uri);
            // This object is the read callback and also becomes the memory cache value. The decode
            // sets its bitmap and puts it in memory, and the read expiry is stored in it through
            // the super call.
            BitmapCacheObject bitmapCacheObject = new BitmapCacheObject() {
                @Override
                public boolean onReadCacheData(FileInputStream fis) {
                    boolean result = false;
                    if (fis != null) {
                        Pair<String, Bitmap> pr = decodeBitmap(uri, key, fis, maxSize, false);
                        if (pr != null) {
                            mBitmap = pr.second;
                            mMemoryCache.put(pr.first, this);
                            result = true;
                        }
                    }
                    return result;
                }

                @Override
                public void onReadExpiryTimestampInSeconds(int expiryTimestampInSeconds) {
                    super.onReadExpiryTimestampInSeconds(expiryTimestampInSeconds);
                    // An entry that has expired on disk is still decoded and returned. Its removal
                    // from both caches is scheduled on the pool.
                    if (expiryTimestampInSeconds < (System.currentTimeMillis() / 1000L)) {
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                mMemoryCache.remove(key);
                                mDiskCacheWrapper.remove(diskCacheKey);
                            }
                        });
                    }
                }
            };
            result = mDiskCacheWrapper.get(diskCacheKey, bitmapCacheObject) ? bitmapCacheObject.mBitmap : null;
        }
        return result;
    }

    /**
     * Decodes in RGB_565, which uses 2 bytes per pixel and no alpha. It returns the memory key to
     * store under together with the bitmap, or null on failure. closeFis is false when the disk
     * cache owns the stream.
     */
    private Pair<String, Bitmap> decodeBitmap(String uri, String key, FileInputStream fis, Size maxSize, boolean closeFis) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                options.inInputShareable = false;
            } else {
                options.inInputShareable = true;
            }

            boolean useOriginalKey = true;
            if (maxSize != null) {
                bitmap = decodeBitmap(fis, maxSize, options);
                // The result is cached under a size-specific key only when the image was actually
                // downsampled. For example, if calculateInSampleSize returns 4, the bitmap goes
                // under MD5(uri + maxSize); if it returns 1, it goes under the plain key.
                useOriginalKey = options.inSampleSize <= 1;
                L.d(">>>>>>> decodeBitmap, inSampleSize: %d", options.inSampleSize);
            } else {
                bitmap = BitmapFactory.decodeStream(fis, null, options);
            }

            if (bitmap == null) {
                return null;
            }
            String tmpKey = useOriginalKey ? key : MD5Helper.getMD5String(uri + maxSize.toString());
            return new Pair<>(tmpKey, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (closeFis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Two passes: the first only reads the image bounds. Restoring the channel position lets the
     * second pass decode from the same starting byte. This is why a FileInputStream is required
     * instead of any InputStream.
     */
    private Bitmap decodeBitmap(FileInputStream fis, Size size, BitmapFactory.Options options) throws IOException {
        options.inJustDecodeBounds = true;
        long oldPosition = fis.getChannel().position();
        BitmapFactory.decodeStream(fis, null, options);
        fis.getChannel().position(oldPosition);
        options.inSampleSize = SizeUtils.calculateInSampleSize(options.outWidth, options.outHeight, size.width, size.height);
        options.inJustDecodeBounds = false;
        L.d(">>>>> decodeBitmap inSampleSize: %d, %s", options.inSampleSize, size.toString());
        return BitmapFactory.decodeStream(fis, null, options);
    }

    /**
     * Gives the caller the raw cached bytes for MD5(uri), ignoring expiry. It runs on the calling
     * thread and blocks until the disk cache exists.
     */
    public void readRawImageDataFromDiskCache(String uri, final OnReadRawImageDataCallback callback) {
        String key = MD5Helper.getMD5String(uri);
        diskCache().get(key, new DiskCacheWrapper.ReadCacheDataCallback() {
            @Override
            public boolean onReadCacheData(FileInputStream fis) {
                return callback.onReadRawImageData(fis);
            }

            @Override
            public void onReadExpiryTimestampInSeconds(int expiryTimestampInSeconds) {

            }
        });
    }

    public void writeRawImageDataToDiskCache(String uri, final OnWriteRawImageDataCallback callback) {
        writeRawImageDataToDiskCache(uri, DEFAULT_CACHE_TIME_IN_SECONDS, callback);
    }

    /**
     * Lets the caller write raw bytes into the disk cache under MD5(uri), bypassing the memory
     * cache. The one-argument overload uses the class default cache time rather than
     * mCacheTimeInSeconds.
     */
    public void writeRawImageDataToDiskCache(String uri, final int cacheTimeInSeconds, final OnWriteRawImageDataCallback callback) {
        String key = MD5Helper.getMD5String(uri);
        diskCache().put(key, cacheTimeInSeconds, new DiskCacheWrapper.WriteCacheDataCallback() {
            @Override
            public boolean onWriteCacheData(OutputStream os) {
                return callback.onWriteRawImageData(os);
            }
        });
    }

    /**
     * The disk cache, once the task started in initMemoryAndDiskCache has created it; the calling
     * thread waits until then.
     */
    private DiskCacheWrapper diskCache() {
        synchronized (LOCK) {
            // An interrupt is swallowed and the wait continues, so this returns only once the
            // wrapper has been created.
            while (mDiskCacheWrapper == null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return mDiskCacheWrapper;
    }

    public void clearMemoryCache() {
        if (mMemoryCache != null) {
            // evictAll calls entryRemoved for each entry. Bitmaps already handed out are not
            // affected.
            mMemoryCache.evictAll();
        }
    }

    /**
     * Blocks the caller until the disk cache exists. It then destroys the disk contents before
     * emptying memory.
     */
    public void clearCache() {
        if (mDiskCacheWrapper == null) {
            synchronized(LOCK) {
                while (mDiskCacheWrapper == null) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        mDiskCacheWrapper.destroyCache();
        mMemoryCache.evictAll();
    }

    /**
     * Serves both as the memory cache value and as a disk read callback. The base version reads no
     * data, so only subclasses that override onReadCacheData fill in the bitmap.
     */
    class BitmapCacheObject implements DiskCacheWrapper.ReadCacheDataCallback {

        protected Bitmap mBitmap;
        protected int mExpiryTimestampInSeconds;

        public BitmapCacheObject() {
        }

        public BitmapCacheObject(Bitmap bitmap, int expiry) {
            mBitmap = bitmap;
            mExpiryTimestampInSeconds = expiry;
        }

        /**
         * Returns 0 when there is no bitmap, so such entries do not count toward the memory limit.
         */
        public int size() {
            return mBitmap == null ? 0 : mBitmap.getRowBytes() * mBitmap.getHeight();
        }

        @Override
        public boolean onReadCacheData(FileInputStream fis) {
            return false;
        }

        @Override
        public void onReadExpiryTimestampInSeconds(int expiryTimestampInSeconds) {
            mExpiryTimestampInSeconds = expiryTimestampInSeconds;
        }
    }

    /**
     * Pairs a waiting view with the key it was queued for. The result is applied only if the view
     * is still bound to that key.
     */
    class ImageViewWrapper {
        ImageView imageView;
        String associatedKey;

        public ImageViewWrapper(ImageView imageView, String associatedKey) {
            this.imageView = imageView;
            this.associatedKey = associatedKey;
        }
    }
}
