/*
 * Adds a URL fetch that runs on a new thread and hands every outcome, failures included, to the
 * callback. The callback must finish with the stream before it returns, because the connection is
 * disconnected right after.
 */
package com.quatenex.container;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The com.valranex request class (same flags and InternetCallback) with a call that reports failures.
 */
public class VsReqInternet extends com.valranex.container.VsReqInternet
{
	/**
	 * 子线程请求url，回调在连接关闭前执行：REQ_OK和输入流，REQ_STATE_ERROR和状态码，REQ_EXP和异常
	 */
	public static void getInputStream( final String httpUrl, final InternetCallback callback, final String param )
	{
		new Thread() {
			@Override
			public void run()
			{
				HttpURLConnection conn = null;
				int flag;
				Object obj;
				try
				{
					conn = (HttpURLConnection) new URL( httpUrl ).openConnection();
					conn.setConnectTimeout( timeoutConnection );
					int code = conn.getResponseCode();
					// Statuses of 400 and above count as errors, so a 404 passes the number 404
					// instead of a stream.
					flag = code >= 400 ? REQ_STATE_ERROR : REQ_OK;
					obj = code >= 400 ? code : conn.getInputStream();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					flag = REQ_EXP;
					obj = e;
				}
				try
				{
					callback.loaded( flag, httpUrl, obj );
				}
				finally
				{
					if ( conn != null )
						conn.disconnect();
				}
			}
		}.start();
	}
}
