/*
 * Builds one shared BitmapManager whose image cache sits under external storage when it is
 * mounted, or under the app's private files directory otherwise, and forwards ImageView loads to
 * it. init must run before the other methods, because they read the static field that init sets.
 */
package cn.talvador.playercommunity.common.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import cn.talvador.playercommunity.lib.cache.bitmap.BitmapManager;

import java.io.File;

import net.talravan.android.lib.basic.tool.UtilFile;

public class BitmapHelper {

    private static BitmapManager sBitmapManager;

    public static void init(Context context) {
        String cacheDirStr;
        // If either check fails, the cache falls back to internal storage.
        if (context.getExternalFilesDir(null) == null
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDirStr = context.getFilesDir().getAbsolutePath() + "/cache/image";
        } else {
            cacheDirStr = UtilFile.getSDDir() + "/cache/image";
        }
        // Takes thirty percent of the per-app heap class, converting megabytes to bytes; a memory
        // class of 64 gives about 20 MB.
        int memoryCacheSize = (int) (1024 * 1024 * ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 0.3f);
        // 300 MiB, that is 314572800 bytes.
        int diskCacheSize = 1024 * 1024 * 300;
        File cacheDir = new File(cacheDirStr);
        cacheDir.mkdirs();
        sBitmapManager = new BitmapManager(context, cacheDir, memoryCacheSize, diskCacheSize);
    }

    public static BitmapManager getBitmapManager() {
        return sBitmapManager;
    }

    public static void display(ImageView view, String url) {
        sBitmapManager.display(view, url, false);
    }

    public static void display(ImageView view, String url, int defaultDrawableResId) {
        sBitmapManager.display(view, url, defaultDrawableResId, false);
    }

}
