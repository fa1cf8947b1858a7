/*
 * Reacts to system download broadcasts and an app-quit broadcast for the update download stored
 * under the key "update"; other actions are ignored.
 */
package com.valranex.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatenex.container.VsNotificationUtil;
import com.valranex.tools.VsOption;

public class VsBroadReceiver extends BroadcastReceiver
{
	public static String ACTION_APP_QUIT = "com.exampleapp.ACTION_APP_QUIT";
	public String ACTION_PUSH_RECEIVED_MSG = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public String ACTION_DOWN_CHECKVIEW = "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
	public String ACTION_DOWN_COMPLETED = "android.intent.action.DOWNLOAD_COMPLETE";
	// Apk替换完成
	public String APP_REPLACED = "android.intent.action.PACKAGE_REPLACED";
	// Apk移除成功
	public String APP_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	// 网络状态变化
	public String ACTION_NET_CONNECTION = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Intents without an action, or with an empty one, are dropped before any comparison.
		if ( intent == null || intent.getAction() == null || intent.getAction().equals( "" ) )
			return;
		String action = intent.getAction();
		if ( action.equals( ACTION_DOWN_CHECKVIEW ) )
		{
			// A tap on the system download notification opens the download list.
			new VsDownLoad( context ).downloadCheck( "update" );
		}
		else if ( action.equals( ACTION_DOWN_COMPLETED ) )
		{
			// Both VsNotificationClick flags are set, so a later notification tap in either
			// package takes the install branch. downloadOk checks the stored "update" id, not the
			// id in the broadcast.
			VsNotificationClick.isDownOk = true;
			com.quatenex.container.VsNotificationClick.isDownOk = true;
			new VsDownLoad( context ).downloadOk( VsOption.NOTIFICATION_ID, "update", true );
		}
		else if ( action.equals( ACTION_APP_QUIT ) )
		{
			VsNotificationUtil.getInstance( context ).cancelNotifaction( VsOption.NOTIFICATION_ID );
		}
	}
}
