/*
 * Turns a received broadcast into a status-bar notification unless the app is flagged as in the
 * foreground. The title and message come from intent extras named by GCMIntentService's keys, and
 * tapping the notification opens DeviceInfoActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.welvolio.sdgundam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Static, so every receiver instance in the process shares one value; while it is true,
	 * onReceive only logs and posts nothing.
	 */
	public static boolean m_IsForeground	= false;
	
	public static String m_strPackageName	= "com.welvolio.sdgundam"; 
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("ProjectG_GCM", "onReceive");
		
		String strTitle		= intent.getStringExtra(GCMIntentService.TITLE_KEY);
		String strMessage	= intent.getStringExtra(GCMIntentService.MESSAGE_KEY);

		Log.d("ProjectG_GCM", String.format("onReceive %s, %s", strTitle, strMessage));
		
		if(m_IsForeground == true)
		{
			Log.d("ProjectG_GCM", "m_IsForeground is true");
		}
		else
		{
			
			Intent notificationIntent = new Intent(context, DeviceInfoActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The low 32 bits of the millisecond clock serve as both the PendingIntent request
			// code and the notification ID, so notifications posted in different milliseconds do
			// not replace each other; low bits reading -7 become 7.
			int requestCode = (int)System.currentTimeMillis();
			if(requestCode < 0)
			{
				requestCode *= -1;
			}
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,  0);
	
			Resources res = context.getResources();
			
			Notification notification = new NotificationCompat.Builder(context)
										.setContentTitle(strTitle) 
	  	        						.setContentText(strMessage) 
	  	        						.setSmallIcon(res.getIdentifier(m_strPackageName + ":drawable/app_icon", null, null))
	  	        						.setDefaults(Notification.DEFAULT_ALL)
	  	        						.setAutoCancel(true)
	  	        						.setContentIntent(contentIntent)
	  	        						.build();
			
			// 노티케이션 메니져 얻기 
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// notify 메소드에 Notification 객체 넘기기  
			manager.notify(requestCode, notification);
		}
	}
}
