package cn.talvador.playercommunity.lib.cache.bitmap;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SizeUtils {

    /**
     * The view's laid-out size, else its fixed layout size; null while either is unknown.
     */
    public static Size getOptimizedSizeLite(ImageView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int width = view.getWidth() > 0 ? view.getWidth() : (lp == null ? 0 : lp.width);
        int height = view.getHeight() > 0 ? view.getHeight() : (lp == null ? 0 : lp.height);
        return (width > 0 && height > 0) ? new Size(width, height) : null;
    }

    /**
     * Never null: falls back to the screen size.
     */
    public static Size getOptimizedSize(ImageView view) {
        Size size = getOptimizedSizeLite(view);
        if (size == null) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            size = new Size(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    /**
     * Largest power of two that keeps both sides at least the requested size, e.g. 4000x3000 for
     * 1000x700 gives 4.
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (srcWidth / (inSampleSize * 2) >= reqWidth && srcHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

}
