package net.talravan.android.lib.basic.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UtilImage {

	/**
	 * Decodes path subsampled to about maxW x maxH; fit also scales the result down to fit inside
	 * it. config null keeps the default. null for a null or unreadable path.
	 */
	public static Bitmap imgPathToBitmap(String path, int maxW, int maxH, boolean fit, Bitmap.Config config) {
		if (path == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		while (maxW > 0 && maxH > 0 && opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		if (config != null)
			opts.inPreferredConfig = config;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		float scale = bmp == null ? 1 : Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
		if (fit && scale < 1)
			bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale), true);
		return bmp;
	}
}
