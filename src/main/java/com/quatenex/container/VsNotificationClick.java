package com.quatenex.container;

import android.app.Activity;
import android.os.Bundle;

import com.quatenex.tools.VsDownLoad;
import com.quatenex.tools.VsOption;

/**
 * Opened from the notification of this library's update: installs once downloaded, otherwise shows
 * the downloads.
 */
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
				VsOption.install();
			else
				new VsDownLoad( this ).downloadOk( VsOption.NOTIFICATION_ID, "update", false );
		}
		else
		{
			new VsDownLoad( this ).downloadCheck( "update" );
		}
		finish();
	}
}
