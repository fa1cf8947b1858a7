package net.talravan.android.lib.basic.tool;

import android.os.Environment;

public class UtilFile {

	/** External storage root, without a trailing "/". */
	public static String getSDDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
