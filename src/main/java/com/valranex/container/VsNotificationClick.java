/*
 * Handles a tap on the update notification without showing any screen. Once the download is
 * finished, it opens the install through the path VsOption.isOldDownLoad names; otherwise it shows
 * the download list, then finishes.
 */
package com.valranex.container;

import android.app.Activity;
import android.os.Bundle;

import com.valranex.tools.VsOption;

public class VsNotificationClick extends Activity
{
	public static boolean isDownOk = false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if ( isDownOk )
		{
			if ( VsOption.isOldDownLoad )
			{
				VsOption.downLoadOk();
			}
			else
			{
				new VsDownLoad( VsNotificationClick.this ).downloadOk( VsOption.NOTIFICATION_ID, "update", false );
			}
		}
		else
		{
			new VsDownLoad( VsNotificationClick.this ).downloadCheck( "update" );
		}
		finish();
	}
}
