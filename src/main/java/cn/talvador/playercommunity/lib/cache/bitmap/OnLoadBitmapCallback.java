package cn.talvador.playercommunity.lib.cache.bitmap;

import android.graphics.Bitmap;

/**
 * Single-method callback that receives a Bitmap, passed as oldBitmap.
 */
public interface OnLoadBitmapCallback {
     void onLoadBitmap(Bitmap oldBitmap);
}
