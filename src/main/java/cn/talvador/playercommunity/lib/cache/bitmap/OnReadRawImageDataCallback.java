/*
 * Single-method callback that is handed an InputStream and returns a boolean.
 */
package cn.talvador.playercommunity.lib.cache.bitmap;

import java.io.InputStream;

public interface OnReadRawImageDataCallback {
     boolean onReadRawImageData(InputStream in);
}
