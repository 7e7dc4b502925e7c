/*
 * Handles GCM callbacks for the sender id defined in DeviceInfoActivity. A new registration id is
 * cached in GCMID and sent to DeviceManager as its token, and unregistering sends an empty token.
 * Each incoming message becomes a system notification that opens DeviceInfoActivity. The title and
 * text are read from the same extra keys that DeviceInfoActivity puts on local alarm intents.
 */
package com.welvolio.sdgundam.t;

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

public class GCMIntentService extends GCMBaseIntentService {
    
	public static final String LOG_TAG = "ProjectG_GCM";

    public GCMIntentService() {
        super(DeviceInfoActivity.SENDER_ID);
    }
    
    
    //Local GCM Key
	public static final String TITLE_KEY = "GCMTitle";
	public static final String MESSAGE_KEY = "GCMMessage";
	public static final String TICKER = "Notice";
	public static final String ALARM_KEY = "GCMAlarm"; 
	
	 /**
	  * Shared with DeviceInfoActivity.CallRegisterGCM, which also sets it from the stored id. It
	  * stays null until one of the two runs.
	  */
	 public static String GCMID = null;

    @Override
    protected void onError(Context context, String errorId)
    {
        Log.d(LOG_TAG,"onError : " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent data)
    {
    	String strGCMTitle = data.getStringExtra(TITLE_KEY);
    	String strGCMMessage = data.getStringExtra(MESSAGE_KEY);
    	
    	Log.d(LOG_TAG, String.format("onMessage %s, %s", strGCMTitle, strGCMMessage));    	
    	
    	Intent notificationIntent = new Intent(context, DeviceInfoActivity.class);  
		// Tapping the notification opens DeviceInfoActivity; CLEAR_TOP removes any activities
		// above it in the task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The current time in milliseconds, cut to an int and made non-negative, serves as both
		// the request code and the notification id. Messages arriving at different milliseconds
		// therefore get separate notifications rather than replacing each other.
		int iRand = (int)System.currentTimeMillis();
		if( iRand < 0)iRand *= -1;
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, iRand, notificationIntent, 0);
		

		Resources res = getResources();
	    String IconName = context.getPackageName() + ":drawable/app_icon";
	    // Finds the app_icon drawable by name at run time. getIdentifier returns 0 if no such
	    // resource exists.
	    int id = res.getIdentifier(IconName, null, null);
		Notification notification = new NotificationCompat.Builder(context)
			.setContentTitle(strGCMTitle)
			.setContentText(strGCMMessage)
			.setSmallIcon(id)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.build(); 
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(iRand, notification);
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Log.d(LOG_TAG,"onRegistered : " + registrationId);
        GCMID = registrationId;
        
        UnityPlayer.UnitySendMessage("DeviceManager", "SetToken", GCMID);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
    	Log.d(LOG_TAG,"onUnregistered : " + registrationId);
    	// Unity receives an empty token. GCMID keeps its old value.
    	UnityPlayer.UnitySendMessage("DeviceManager", "SetToken", "");
    }

}
