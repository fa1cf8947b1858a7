package net.talravan.android.lib.basic;

/**
 * Library-wide defaults.
 */
public class BasicConf {
	// image cache (BitmapManager); one pool thread, so the disk cache is built before any task uses it
	public static int DEFAULT_BITMAP_COMPRESS_QUALITY = 80;
	public static int DEFAULT_CACHE_TIME_IN_SECONDS = 7 * 24 * 3600;
	public static int DEFAULT_ACTIVE_THREAD_COUNT = 1;
	public static int DEFAULT_MAX_THREAD_COUNT = 1;
	public static int DEFAULT_DOWNLOAD_RETRIES = 3;
	public static int MIN_MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
	public static int MIN_DISK_CACHE_SIZE = 20 * 1024 * 1024;
	// network timeout in seconds
	public static int net_timeout = 30;
	// largest size of an image decoded for upload
	public static int net_imgUploadWidth = 800;
	public static int net_imgUploadHeight = 800;
}
