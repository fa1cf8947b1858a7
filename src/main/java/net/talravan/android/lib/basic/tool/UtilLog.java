/*
 * Logs a message and its exception at error level under the tag UtilLog.
 */
package net.talravan.android.lib.basic.tool;

import android.util.Log;

public class UtilLog {

	public static void reportError(String msg, Exception e) {
		Log.e("UtilLog", msg, e);
	}
}
