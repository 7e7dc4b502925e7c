/*
 * A GCM service that posts a notification for each incoming message and reports registration
 * changes to Unity. Title and message arrive as extras under TITLE_KEY and MESSAGE_KEY.
 * onRegistered stores the registration ID in GCMID and sends it to the DeviceManager object's
 * SetToken method, and onUnregistered sends an empty token there instead.
 */
package com.welvolio.sdgundam.n;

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
	 * Public and static, so other classes in the process can read the last registration ID without
	 * a service instance.
	 */
	public static String GCMID		= null;
	
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		// Errors are only logged; nothing is retried or reported to Unity here.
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
				
		// The clock-derived value doubles as request code and notification ID; two messages in the
		// same millisecond would share the ID, and the second would replace the first.
		int requestCode = (int)System.currentTimeMillis();
		if(requestCode < 0)
		{
			requestCode *= -1;
		}
				
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode
				, notificationIntent,  0);
		
		Resources res = getResources();
					
		// DEFAULT_ALL gives the default sound, vibration and lights. With
		// setAutoCancel the notification is removed once tapped.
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
		// Unity receives an empty token here; GCMID is not cleared.
		UnityPlayer.UnitySendMessage("DeviceManager","SetToken", "");
	}
}
