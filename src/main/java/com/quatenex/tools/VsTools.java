/*
 * Shows a toast from any thread and gives a coarse label for the active network.
 */
package com.quatenex.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class VsTools
{
	/** 可在任意线程调用，非主线程时转到主线程显示 */
	public static void showToast( final Context context, final String msg )
	{
		Runnable show = new Runnable() {
			@Override
			public void run()
			{
				Toast.makeText( context, msg, Toast.LENGTH_SHORT ).show();
			}
		};
		// Matching the main looper means the toast is shown directly; any other thread posts it to
		// the main thread instead.
		if ( Looper.myLooper() == Looper.getMainLooper() )
			show.run();
		else
			new Handler( Looper.getMainLooper() ).post( show );
	}

	/** "wifi"，无网络时"null"，其余为"mobile" */
	public static String getNetWorkType( Context context )
	{
		NetworkInfo info = ( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) )
				.getActiveNetworkInfo();
		// No active network, or one not yet connected, both give the string "null".
		if ( info == null || !info.isConnected() )
			return "null";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
