/*
 * Turns incoming push broadcasts into alerts the user sees. A broadcast carrying registration_id
 * only stores the token in the static field read by getPushToken and calls Pati's addPushToken.
 * Any other broadcast has its string extras copied into a JSON object, which gains a random id and
 * the icon resource id. That JSON rides on an auto-cancelling notification whose tap relaunches
 * the app. The CPU is then kept awake for ten seconds, and a locked screen gets
 * NotificationActivity with the same JSON while an unlocked one gets a toast of msg.
 */
package com.ixberel.api;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
	public static final String kBroadCastMessage  = "com.ixberel.api.BroadCastMessage";
	/**
	 * Static, so the token outlives this receiver instance; it stays null until a registration
	 * broadcast arrives.
	 */
	private static String _pushToken = null ; 
	
	public static String getPushToken(){
		return _pushToken;
	}
	
	public void onReceive(Context context, Intent intent)
	{
		
		Bundle ext = intent.getExtras();
		if( ext != null )
		{
			
			Set<String> keys = ext.keySet();
			
			if( keys.contains( "registration_id") ){
				// The token is set before addPushToken runs, so anything reading getPushToken from
				// there already sees the new value.
				_pushToken = ext.getString("registration_id");
				Pati.getInstance().addPushToken();
			}else{
			// 받은 메시지를 JSON으로 만든다.
				JSONObject jObj = new JSONObject();
			
				for( String key : ext.keySet() )
				{
					// getString yields null for extras that are not strings, so only string extras
					// reach the JSON, and a failed put is silently dropped.
					String val = ext.getString(key);
					if( val != null )
					{
						try
						{
							jObj.put( key, val );
						}
						catch(JSONException e)
						{
						}
					}
				}			
				
				String title = null;
				String msg = null;
				// Used as both the notification id and the PendingIntent request code, so each
				// alert gets its own intent; for example, a random value of 0.5 gives 1073741823.
				int id = (int) (Math.random() * Integer.MAX_VALUE );


				// Looks up a drawable named icon in the app's package and gives zero if there is
				// none.
				int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
				
				try
				{
					title = jObj.optString("title", "Test" );
					msg = jObj.optString("msg", null);
					jObj.put("id", id);
					jObj.put("icon", icon);
					
				}
				catch(Exception e)
				{
					// skip.
				}
				
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
				String packageName = context.getApplicationContext().getPackageName();
				Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startIntent.putExtra("notificationContent", jObj.toString());
				
				PendingIntent pin = PendingIntent.getActivity(context, id, startIntent, PendingIntent.FLAG_CANCEL_CURRENT );

				Notification noti = new Notification();			
				noti.icon = icon;
				noti.flags = Notification.FLAG_AUTO_CANCEL;
				noti.when = System.currentTimeMillis();
				noti.tickerText = msg;
				noti.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// Alternating wait and vibrate times: vibrate 150 ms, pause 150, vibrate 150,
				// pause 150, then vibrate 400.
				noti.vibrate = new long[]{ 0L, 150L, 150L, 150L, 150L, 400L};
				
	
				noti.setLatestEventInfo(context, title, msg, pin );
	
				nm.notify( id, noti );
	
				// 알림이 표시되면 잠시 CPU를 깨워 둔다.
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock screenOn = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName() );				
				
				// With a timeout, the wake lock releases itself after ten seconds.
				screenOn.acquire(10000L);	
				
				KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE );
				
				if( km.inKeyguardRestrictedInputMode() )
				{
					// keyguard가 활성화 되어 있는 상태이므로 별도의 activity를 활용하여 
					// 이를 보여준다.
					Intent notiIntent = new Intent( context, NotificationActivity.class );
					notiIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					
					notiIntent.putExtra(kBroadCastMessage, jObj.toString() );
					
					context.startActivity(notiIntent );
				}
				else
				{
					if( msg != null )
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					
				}
		
				Log.i(Constants.kTAG, "received" );
			}
		}
	}
}
