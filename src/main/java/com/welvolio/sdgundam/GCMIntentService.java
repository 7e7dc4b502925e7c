/*
 * Receives GCM callbacks. Each incoming message becomes a notification, and registration changes
 * are forwarded to the Unity game object DeviceManager through its SetToken method. Unlike
 * AlarmReceiver, message handling has no foreground check, so a notification is posted whenever a
 * message arrives. The latest registration ID is also kept in the static GCMID.
 */
package com.welvolio.sdgundam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService
{
	public static final String LOG_TAG		= "ProjectG_GCM";
	public static final String TITLE_KEY	= "GCMTitle";
	public static final String MESSAGE_KEY	= "GCMMessage";
	public static final String ALARM_KEY	= "GCMAlarm";
	public static final String TICKER		= "Notice";
	
	/**
	 * Written by onRegistered; onUnregistered sends an empty token to Unity but does not clear
	 * this field.
	 */
	public static String GCMID		= null;
	
	public GCMIntentService()
	{
		// Passes the sender ID to GCMBaseIntentService for registration.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.d(LOG_TAG, "onError : " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		String strGCMTitle		= intent.getStringExtra(TITLE_KEY);
		String strGCMMessage	= intent.getStringExtra(MESSAGE_KEY);
		
		Log.d(LOG_TAG, String.format("onMessage %s, %s", strGCMTitle, strGCMMessage));

		Intent notificationIntent = new Intent(context, DeviceInfoActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
		// The same time-derived value keys both the PendingIntent and the notification, so
		// separate messages get separate entries; negating Integer.MIN_VALUE leaves it negative.
		int requestCode = (int)System.currentTimeMillis();
		if(requestCode < 0)
		{
			requestCode *= -1;
		}
				
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode
				, notificationIntent,  0);
		
		Resources res = getResources();
					
		// The app_icon lookup uses the running package name rather than a fixed one, and
		// getIdentifier returns 0 if no such drawable exists.
		Notification notification = new NotificationCompat.Builder(context)
									.setContentTitle(strGCMTitle)
			  	        			.setContentText(strGCMMessage)
			  	        			.setSmallIcon(res.getIdentifier(context.getPackageName() + ":drawable/app_icon", null, null))
			  	        			.setDefaults(Notification.DEFAULT_ALL)
			  	        			.setAutoCancel(true)
			  	        			.setContentIntent(contentIntent)
			  	        			.build();
				
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(requestCode, notification);
		
	}

	@Override
	protected void onRegistered(Context context, String regId)
	{
		Log.d(LOG_TAG, "onRegistered : " + regId);
		
		GCMID = regId;
		
		UnityPlayer.UnitySendMessage("DeviceManager","SetToken", GCMID);
	}

	@Override
	protected void onUnregistered(Context context, String regId)
	{
		Log.d(LOG_TAG, "onUnregistered : " + regId);
		UnityPlayer.UnitySendMessage("DeviceManager","SetToken", "");
	}
}
