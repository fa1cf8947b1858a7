/*
 * Wraps the system DownloadManager for keyed downloads. Each key maps to one download id kept in
 * the default SharedPreferences, so separate instances and later broadcasts find the same
 * download. startDown replaces any earlier download under the key, downloadOk opens the finished
 * file, downloadStop removes it, and downloadCheck shows the system download list.
 */
package com.valranex.container;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.quatenex.container.VsNotificationUtil;
import com.quatenex.tools.VsTools;
import com.valranex.tools.VsOption;

import java.io.File;

public class VsDownLoad
{
	private Context mContext;
	private DownloadManager downloadManager;
	private SharedPreferences sharePrefs;

	public VsDownLoad( Context context )
	{
		// Holding the application context keeps this object from holding an Activity, since
		// activities and receivers create it.
		mContext = context.getApplicationContext();
		downloadManager = (DownloadManager) mContext.getSystemService( Context.DOWNLOAD_SERVICE );
		sharePrefs = PreferenceManager.getDefaultSharedPreferences( mContext );
	}

	/**
	 * 保存下载的ID
	 * 
	 * @param downKey
	 * @param id
	 */
	private void setDownID( String downKey, long id )
	{
		// commit writes synchronously, so the id is stored before startDown returns it.
		sharePrefs.edit().putLong( downKey, id ).commit();
	}

	/** 获取下载的ID */
	private long getDownID( String downKey )
	{
		// -1 means no download is recorded for the key; callers test for it.
		if ( sharePrefs.contains( downKey ) )
			return sharePrefs.getLong( downKey, -1 );
		return -1;
	}

	/**
	 * 开始下载文件
	 * 
	 * @param act
	 * @param listener
	 * @param downKey
	 *            下载KEY，不同类型的下载设置不同key，保证下载不会错乱；
	 * @param title
	 *            显示的标题，下载类型
	 * @param apkName
	 *            要下载文件的名称
	 * @param url
	 *            下载地址
	 * @param isShowNtf
	 *            是否提示下载中的条
	 */
	@SuppressLint( "NewApi" )
	public long startDown( Activity act, VsOption.VersionUpdateListener listener, String downKey, String title,
			String apkName, String url, boolean isShowNtf )
	{
		// Removes the previous download under the same key and its cached file first, so a key
		// keeps at most one recorded download.
		downloadStop( downKey );
		VsFileManager.delSDFile( act, listener, "cache/" + apkName, 0 );
		// 启动下载
		DownloadManager.Request dwldReqs = new DownloadManager.Request( Uri.parse( url ) );
		// 禁止在手机漫游的情况下下载文件
		dwldReqs.setAllowedOverRoaming( false );

		//设置下载类型
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// Example: a URL ending in ".apk" gives the extension "apk", whose MIME type comes from
		// MimeTypeMap.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl( url ) );
		dwldReqs.setMimeType( mimeString );

		// 提示条
		if ( isShowNtf )
		{
			dwldReqs.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE );
		}
		else
		{
			dwldReqs.setNotificationVisibility( DownloadManager.Request.VISIBILITY_HIDDEN );
		}
		// 设定下载后的存放地方
		String path = VsFileManager.getSdCardDir( act ) + "cache" + "/";
		File f = Environment.getExternalStoragePublicDirectory( path );
		if ( !f.exists() )
		{
			f.mkdirs();
		}
		dwldReqs.setDestinationInExternalPublicDir( path, apkName );
		// 启动下载
		long downId = downloadManager.enqueue( dwldReqs );
		// 保存ID
		setDownID( downKey, downId );
		return downId;
	}

	/**
	 * 打开系统下载列表，无法打开时提示正在下载
	 * 
	 * @param downKey
	 */
	public void downloadCheck( String downKey )
	{
		Intent intent = new Intent( DownloadManager.ACTION_VIEW_DOWNLOADS );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		if ( intent.resolveActivity( mContext.getPackageManager() ) != null )
		{
			mContext.startActivity( intent );
		}
		else
		{
			VsTools.showToast( mContext, "正在下载..." );
		}
	}

	public void downloadCheck( long id )
	{
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById( id );
		Cursor myDownload = downloadManager.query( query );
		myDownload.moveToFirst();
		myDownload.close();
	}

	@SuppressLint( "NewApi" )
	public void downloadOk( int notifId, String downKey, boolean isShowToast )
	{
		// Only a finished download of ours has a file: a failed one, or one whose id was
		// replaced by a restart, reports nothing.
		long id = getDownID( downKey );
		Uri uri = id == -1 ? null : downloadManager.getUriForDownloadedFile( id );
		if ( uri == null )
			return;
		if ( isShowToast )
			VsTools.showToast( mContext, "下载完成" );
		// Closes the progress dialog of both VsOption classes, since either may have started the
		// download.
		VsOption.dimiseDialog();
		com.quatenex.tools.VsOption.dimiseDialog();
		VsNotificationUtil.getInstance( mContext ).changeProgress( notifId, "下载完成" );
		if ( id != -1 )
		{
			// The installer is opened with the MIME type DownloadManager recorded, not a fixed APK
			// type.
			String type = downloadManager.getMimeTypeForDownloadedFile( id );
			Intent install = new Intent( Intent.ACTION_VIEW );
			install.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			install.setDataAndType( uri, type );
			mContext.startActivity( install );
		}
	}

	/**
	 * 去除正在执行的下载
	 * 
	 * @param downKey
	 */
	public void downloadStop( String downKey )
	{
		long downLoadId = getDownID( downKey );

		if ( downLoadId != -1 )
		{
			// remove cancels the download if it is still running and deletes its file. Dropping
			// the saved id afterwards makes getDownID return -1 for the key.
			downloadManager.remove( downLoadId );
			// 删除ID保存
			sharePrefs.edit().remove( downKey ).commit();
		}
	}
}
