/*
 * Posts and updates the update-download notification through one shared instance. notifaction
 * builds the notification and keeps its builder by id. changeProgress reposts that builder with
 * new text, and cancelNotifaction drops it and removes the notification. Progress for an id never
 * posted or already cancelled is ignored. Every method is synchronized on the instance that owns
 * the builder map.
 */
package com.quatenex.container;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

/**
 * The update download notification of both update libraries; a tap opens the VsNotificationClick of
 * the one (com.quatenex or com.valranex) that posted it.
 */
public class VsNotificationUtil
{
	private static final String CHANNEL_ID = "update";
	private static VsNotificationUtil instance;
	private Context mContext;
	private SparseArray<Notification.Builder> builders = new SparseArray<Notification.Builder>();

	public static synchronized VsNotificationUtil getInstance( Context context )
	{
		if ( instance == null )
			instance = new VsNotificationUtil();
		// The context is replaced on every call with the application context, so the shared
		// instance never holds an activity.
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	private NotificationManager manager()
	{
		return (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
	}

	public synchronized void notifaction( int id, String ticker, String title, String text, int icon )
	{
		Class<?> click = VsNotificationClick.class;
		// Any com.valranex frame on the current call stack means that library posted, so the tap
		// opens its click activity instead.
		for ( StackTraceElement e : new Throwable().getStackTrace() )
			if ( e.getClassName().startsWith( "com.valranex." ) )
				click = com.valranex.container.VsNotificationClick.class;
		Notification.Builder builder;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// From API 26 a notification needs its channel to exist; creating the same id again
			// keeps the existing channel.
			manager().createNotificationChannel( new NotificationChannel( CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW ) );
			builder = new Notification.Builder( mContext, CHANNEL_ID );
		}
		else
			builder = new Notification.Builder( mContext );
		Intent intent = new Intent( mContext, click ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		builder.setSmallIcon( icon ).setTicker( ticker ).setContentTitle( title ).setContentText( text )
				.setContentIntent( PendingIntent.getActivity( mContext, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE ) );
		builders.put( id, builder );
		manager().notify( id, builder.build() );
	}

	public synchronized void changeProgress( int id, String text )
	{
		Notification.Builder builder = builders.get( id );
		if ( builder != null )
			manager().notify( id, builder.setContentText( text ).build() );
	}

	public synchronized void cancelNotifaction( int id )
	{
		builders.remove( id );
		manager().cancel( id );
	}
}
