package cn.talvador.playercommunity.legacy.lib.log;

import android.util.Log;

/**
 * Logs under one tag. d formats only when arguments are given, so a lone message may hold '%'.
 */
public class L {

    private static final String TAG = "PlayerCommunity";

    public static void d(String format, Object... args) {
        Log.d(TAG, args.length > 0 ? String.format(format, args) : format);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

}
