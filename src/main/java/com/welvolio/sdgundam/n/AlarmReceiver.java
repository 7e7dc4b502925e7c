/*
 * Shows a notification for a broadcast carrying a title and a message, keyed by the constants in
 * this package's GCMIntentService, unless the static foreground flag is set. The notification
 * plays the default sound, vibration and lights, clears itself when tapped, and opens
 * DeviceInfoActivity.
 */
package com.welvolio.sdgundam.n;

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
	 * Shared across the process; when it is true, a broadcast is only logged and no notification
	 * is shown.
	 */
	public static boolean m_IsForeground	= false;
	
	/**
	 * The drawable app_icon is looked up by name under this package.
	 */
	public static String m_strPackageName	= "com.welvolio.sdgundam"; 
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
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
			
			// Casting the millisecond clock to int keeps its low 32 bits, which may be negative;
			// flipping the sign keeps the code non-negative, except for Integer.MIN_VALUE, which
			// negation leaves unchanged.
			int requestCode = (int)System.currentTimeMillis();
			if(requestCode < 0)
			{
				requestCode *= -1;
			}
			
			// Flags of 0 with a fresh request code give each notification its own PendingIntent.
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
