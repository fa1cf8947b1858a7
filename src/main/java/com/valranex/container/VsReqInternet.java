/*
 * Runs one HTTP request on a new thread and reports the outcome through InternetCallback with a
 * status flag. loaded is called on that worker thread, and the connection is disconnected as soon
 * as it returns, so the callback must read the stream before returning.
 */
package com.valranex.container;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.valranex.tools.VsOption;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VsReqInternet
{
	/**
	 * Status flags passed to loaded; getInputStream sends only REQ_STATE_ERROR, REQ_EXP and
	 * REQ_OK.
	 */
	public static final int REQ_FAILD = 1;
	public static final int REQ_EXP = 2;
	public static final int REQ_STATE_ERROR = 3;
	public static final int REQ_STRING_ERROR = 4;
	public static final int REQ_RES1 = 5;
	public static final int REQ_OK = 6;
	/**
	 * 请求超时时间
	 */
	public static int timeoutConnection = 20000;
	/** 本次会话生成的sessionId */
	public static String sessionId = "";
	public static LruCache<String, Bitmap> imageCache;

	public static void getInputStream( final VsOption.VersionUpdateListener listener, final String httpUrl,
			final InternetCallback callback )
	{
		new Thread() {
			@Override
			public void run()
			{
				HttpURLConnection httpURLConnection = null;
				try
				{
					URL url = new URL( httpUrl );
					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setConnectTimeout( timeoutConnection );
					httpURLConnection.setReadTimeout( timeoutConnection );
					httpURLConnection.connect();
					// Any status of 400 or above is reported as REQ_STATE_ERROR with a null
					// object, after the listener gets its error.
					if ( httpURLConnection.getResponseCode() >= 400 )
					{
						if ( listener != null )
						{
							listener.onError( new Exception( "连接超时" ) );
						}
						callback.loaded( REQ_STATE_ERROR, httpUrl, null );
						return;
					}
					InputStream in = httpURLConnection.getInputStream();
					callback.loaded( REQ_OK, httpUrl, in );
				}
				catch ( Exception exception )
				{
					exception.printStackTrace();
					if ( listener != null )
					{
						listener.onError( exception );
					}
					// On any exception both the listener and the callback are told, the callback
					// with the exception itself as returnObj.
					callback.loaded( REQ_EXP, httpUrl, exception );
				}
				finally
				{
					if ( httpURLConnection != null )
						httpURLConnection.disconnect();
				}
			}
		}.start();
	}

	/**
	 * 网络请求完成执行回调
	 */
	public interface InternetCallback
	{
		/**
		 * 请求完成后执行，注意returnObj的强转
		 */
		void loaded( int flag, String url, Object returnObj );
	}
}
