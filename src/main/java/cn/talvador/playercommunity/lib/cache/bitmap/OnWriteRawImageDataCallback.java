/*
 * Single-method callback that is handed an OutputStream and returns a boolean.
 */
package cn.talvador.playercommunity.lib.cache.bitmap;

import java.io.OutputStream;

public interface OnWriteRawImageDataCallback {
     boolean onWriteRawImageData(OutputStream out);
}
