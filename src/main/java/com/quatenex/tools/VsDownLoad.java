/*
 * Keeps the constructor's context so the short startDown form can pass it to the parent's download
 * as an Activity. It also tells whether the system downloads provider can be used at all.
 */
package com.quatenex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The com.valranex DownloadManager download (same "update" key, receiver and install) in the forms
 * this library calls.
 */
public class VsDownLoad extends com.valranex.container.VsDownLoad
{
	private Context mCon;

	public VsDownLoad( Context context )
	{
		super( context );
		mCon = context;
	}

	/** 系统下载管理器是否可用 */
	public static boolean isOk( Context context )
	{
		try
		{
			// A package the manager cannot find throws and counts as unavailable; only the default
			// and enabled states count as usable.
			int state = context.getPackageManager().getApplicationEnabledSetting( "com.android.providers.downloads" );
			return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
					|| state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/** context须为Activity，否则抛出异常（调用方改用旧版下载） */
	public long startDown( String downKey, String title, String apkName, String url, boolean isShowNtf )
	{
		return startDown( (Activity) mCon, null, downKey, title, apkName, url, isShowNtf );
	}
}
