package cn.talvador.playercommunity.legacy.lib.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread; it always runs later, even when called from the main thread.
 */
public class Async {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

}
