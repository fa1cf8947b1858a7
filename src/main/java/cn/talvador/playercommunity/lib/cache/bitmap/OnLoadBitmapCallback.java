package cn.talvador.playercommunity.lib.cache.bitmap;

import android.graphics.Bitmap;

/**
 * Single-method callback that receives the loaded Bitmap, or null.
 */
public interface OnLoadBitmapCallback {
     void onLoadBitmap(Bitmap bitmap);
}
