/*
 * Lets Unity game scripts call into Android. Each public Call method either reads a device value,
 * schedules or cancels a local alarm notification, shows or hides a progress dialog, or passes an
 * account operation to the Pati SDK. Results go back through UnityPlayer.UnitySendMessage to the
 * DeviceManager object, often under a separate success or error method name. Device values are
 * kept in static fields, so most of them are looked up once per process. onCreate sets up the Pati
 * SDK before any account call runs, and turns on XignCode only when this activity's meta-data says
 * so. The lifecycle callbacks keep AlarmReceiver.m_IsForeground and XignCode in step with the
 * activity.
 */
package com.welvolio.sdgundam.t;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.ixberel.api.AuthInfo;
import com.ixberel.api.Callback;
import com.ixberel.api.Pati;
import com.security.xigncode.XignCode;
import com.skplanet.iap.unity.TStoreIAB;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.obtaRel.IUnitySender;

import java.util.Locale;

import org.json.JSONObject;

public class DeviceInfoActivity extends UnityPlayerNativeActivity implements IUnitySender{
	
	//GCM Sender Key
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Cached device values shared across the process. Null means not yet looked up; most getters
	 * fill their field on first call and reuse it after.
	 */
	public static String PHONENUMBER = null;
	public static String OSVER = null;
	public static String DEVICEMODEL = null;
	public static String DEVICEID = null;
	public static String COUNTRY = null;
	public static String NETWORKOPERATOR = null;
	
	/**
	 * Empty until onCreate sets it from the application context. GetStore sends it along with the
	 * store name.
	 */
	public static String PackegeName = ""; 
	
	/**
	 * GetStore overwrites this from the activity's "store" meta-data. CallCSWebOpen only logs it.
	 */
	private static String m_StoreName = "google";
	
	private Handler mHandler = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Stays null unless SetSecurity ran. Every lifecycle forward and CallCookie checks for null,
	 * so the activity also works without XignCode.
	 */
	private XignCode m_xigncode = null;
	private static int iCSFlag = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d("ProjectG_GCM","DeviceInfoActivity onCreate");
		
		if(mHandler!=null)
		{
			mHandler = new Handler();
		}
		// Marks the app as in the foreground. onPause and onDestroy clear the flag, and onResume
		// sets it again.
		AlarmReceiver.m_IsForeground = true;
		// Creates the Pati instance, so it must run before any account method calls
		// Pati.getInstance().
		PatiSDKInit();
		PackegeName = getApplicationContext().getPackageName();
		
		try 
		{
            // Reads this activity's own manifest entry. GET_META_DATA is needed for metaData to be
            // filled in.
            ComponentName  myService = new ComponentName(this, getClass() );
            ActivityInfo activity = getPackageManager().getActivityInfo(myService, PackageManager.GET_META_DATA);
            if(activity != null)
            {
            	// The value is compared as text, so only the exact string "true" turns XignCode
            	// on.
            	if("true".equals(activity.metaData.get("xigncode").toString()))
            		this.SetSecurity();
            }
        } 
		catch (PackageManager.NameNotFoundException e1) 
        {
            e1.printStackTrace();
        }
	}
	
	public void TStoreInit(String appCode, String ipaKey)
	{
		// Only appCode is passed to TStoreIAB.
		TStoreIAB.instance().Init(appCode);
	}
	
	public String GetStore(Activity activity)
	{
		String strReturn = "";
  	    // Builds a JSON string such as {"store":"google","packegeName":"com.welvolio.sdgundam.t"}.
  	    // It returns "error" instead if the lookup or JSON step throws.
  	    JSONObject result = new JSONObject();
  	    
  	    try
		{
  	    	ComponentName  myService = new ComponentName(this, getClass());
			ActivityInfo activityinfo = getPackageManager().getActivityInfo(myService, PackageManager.GET_META_DATA);
			
			if(activityinfo != null)
			{
				// Also updates the static m_StoreName, which later calls read.
				m_StoreName = activityinfo.metaData.get("store").toString();
				
				result.put("store", m_StoreName);
				result.put("packegeName", PackegeName);
				
				// Encoding to UTF-8 bytes and decoding them again yields the same text. An
				// encoding exception falls to the catch and gives "error".
				byte[] b = result.toString().getBytes("UTF-8");
				strReturn = new String(b,"UTF-8");
			}
			else
			{
				strReturn = "error";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			strReturn = "error";
		}
  	    
  	    return strReturn;
	}
	
	public void SetSecurity()
	{
		// XignCode is optional: on a null instance only a log line is written, and m_xigncode
		// stays null.
		m_xigncode = XignCode.instance();
		if(m_xigncode == null)
		{
			Log.d("ProjectG_GCM", "xigncode set error");
		}
		else
		{
			// Passes this activity as the IUnitySender, so XignCode reaches Unity scripts through
			// CallUnity.
			m_xigncode.Init(this, (IUnitySender)this);
		}
	}
	
	public void CallUnity(String strClassName, String strFuncName, String strParam)
	{
		// Relays a message to a method on a named Unity GameObject; this is the IUnitySender hook.
		UnityPlayer.UnitySendMessage(strClassName, strFuncName, strParam);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("ProjectG_GCM","DeviceInfoActivity onDestroy");
		
		AlarmReceiver.m_IsForeground = false;
		
		if(m_xigncode != null)
		{
			m_xigncode.onDestroy();
		}
	}
	
	public void onPause()
	{
		super.onPause();
		Log.d("ProjectG_GCM","DeviceInfoActivity onPause");
		// Cleared on pause as well as on destroy, so the flag reads false whenever the activity is
		// not in the foreground.
		AlarmReceiver.m_IsForeground = false;
		
		if(m_xigncode != null)
		{
			m_xigncode.onPause();
		}
	}
	
	public void onResume()
	{
		super.onResume();
		Log.d("ProjectG_GCM","DeviceInfoActivity onResume");
		AlarmReceiver.m_IsForeground = true;
		
		if(m_xigncode != null)
		{
			m_xigncode.onResume();
		}		
	}
	
	public void CallRegisterGCM(Activity activity)
	{
        // The device and the manifest are checked before any registration is attempted.
        GCMRegistrar.checkDevice(activity);
        GCMRegistrar.checkManifest(activity);

        Log.d("ProjectG_GCM","CallRegisterGCM");
        
        String strGCMID = GCMRegistrar.getRegistrationId(activity);
        
        // An empty stored id means the app is not registered, so registration starts and the token
        // arrives later through GCMIntentService.onRegistered. Otherwise the stored id is cached
        // and sent to Unity at once.
        if (strGCMID.equals("")) {
             Log.d("ProjectG_GCM","CallRegisterGCM register1");
             GCMRegistrar.register(activity, SENDER_ID);
        } else {
            Log.d("ProjectG_GCM","CallRegisterGCM register2 " + strGCMID);
            
            GCMIntentService.GCMID = strGCMID;
            UnityPlayer.UnitySendMessage("DeviceManager", "SetToken", GCMIntentService.GCMID);
        }
	}
	
	public void CallUnRegisterGCM(Activity activity)
	{
		Log.d("ProjectG_GCM","CallUnRegisterGCM");
        GCMRegistrar.unregister(activity);
	}
	
	public void CallRemoveLocalGCM(Activity activity, int iUID)
	{
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		// The intent and request code must match the ones CallAddLocalGCM used for the same iUID.
		// Extras take no part in the match, so the alarm is found without its title or text.
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, iUID, alarmIntent, 0);
		alarm.cancel(sender); // 알람 취소		
	}
	
	public void CallAddLocalGCM(Activity activity, String strTitle, String strMessage, long lPushMSecond, int iUID)
	{
		Log.d("ProjectG_GCM", String.format("CallAddLocalGCM UID:%d, Later:%d",iUID, lPushMSecond));
	
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		alarmIntent.putExtra(GCMIntentService.TITLE_KEY, strTitle);
		alarmIntent.putExtra(GCMIntentService.MESSAGE_KEY, strMessage);
		
		// iUID is the request code, so each UID has its own alarm. Calling again with the same UID
		// updates the extras through FLAG_UPDATE_CURRENT and reschedules that single alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, iUID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// lPushMSecond is a delay from now in milliseconds. For example, 60000 fires about one
		// minute later and wakes the device if needed.
		alarm.set(AlarmManager.RTC_WAKEUP,(System.currentTimeMillis() + lPushMSecond), sender); // 알람 설정
	}
	
	public void CallPhoneNumber(Activity activity)
	{
		if(PHONENUMBER == null)
		{
			TelephonyManager tpManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number can return null; that case is replaced by eleven zeros below.
			PHONENUMBER = tpManager.getLine1Number(); //전화번호
		}
		
		Log.d("ProjectG_GCM","CallPhoneNumber : " + PHONENUMBER);
		
		if(PHONENUMBER == null)
		{
			// The fallback is cached too, so later calls send it without querying again.
			PHONENUMBER = "00000000000";
		}
		
		UnityPlayer.UnitySendMessage("DeviceManager", "SetPhoneNumber", PHONENUMBER);
	}
	
	public void CallNetworkOperator(Activity activity)
	{
		if(NETWORKOPERATOR == null)
		{
			TelephonyManager tpManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			if(tpManager == null)
			{
				// With no telephony service, "None" is cached and sent, and the method returns
				// early.
				NETWORKOPERATOR = "None";
				
				Log.d("ProjectG_GCM","CallNetworkOperator : " + NETWORKOPERATOR);
				UnityPlayer.UnitySendMessage("DeviceManager", "SetNetworkOperator", NETWORKOPERATOR);
				return;
			}				
			
			// A null operator name is turned into "None" below and cached that way.
			NETWORKOPERATOR = tpManager.getNetworkOperatorName(); // kt, skt...
		}
		
		Log.d("ProjectG_GCM","CallNetworkOperator : " + NETWORKOPERATOR);
		
		if(NETWORKOPERATOR == null)
		{
			NETWORKOPERATOR = "None";
		}
		
		UnityPlayer.UnitySendMessage("DeviceManager", "SetNetworkOperator", NETWORKOPERATOR);
	}	
	
	public void CallOSVer(Activity activity)
	{
		if(OSVER == null)
		{
			OSVER = android.os.Build.VERSION.RELEASE;
		}
		
		Log.d("ProjectG_GCM","CallOSVer : " + OSVER);
		UnityPlayer.UnitySendMessage("DeviceManager", "SetOSVer", OSVER);		
	}
	
	public void CallDeviceModel(Activity activity)
	{
		if(DEVICEMODEL == null)
		{
			// For example, manufacturer "X" and model "Y" give "X/Y".
			DEVICEMODEL = Build.MANUFACTURER + "/"+android.os.Build.MODEL ;
		}		
		
		Log.d("ProjectG_GCM","CallDeviceModel : " + DEVICEMODEL);
		UnityPlayer.UnitySendMessage("DeviceManager", "SetDeviceModel", DEVICEMODEL);
	}
	
	public void CallDeviceID(Activity activity)
	{
		// Always sends "None", on every call, and reads no hardware id.
		DEVICEID = "None";

		UnityPlayer.UnitySendMessage("DeviceManager", "SetDeviceID", DEVICEID);
	}
	
	public void CallCountry(Activity activity)
	{
		if(COUNTRY == null)
		{
			TelephonyManager tpManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			if(tpManager == null)
			{
				// Without telephony, the country comes from the configured locale, an uppercase
				// code.
				Locale systemLocale = getResources().getConfiguration().locale;
				COUNTRY = systemLocale.getCountry();
				
				UnityPlayer.UnitySendMessage("DeviceManager", "SetCountry", COUNTRY);
			}	
			else
			{
				// getSimCountryIso gives a lowercase two-letter ISO code, so the case of COUNTRY
				// depends on which branch filled it.
				COUNTRY = tpManager.getSimCountryIso();
			}
		}
		
		Log.d("ProjectG_GCM","CallCountry : " + COUNTRY);
		
		UnityPlayer.UnitySendMessage("DeviceManager", "SetCountry", COUNTRY);
	}
	
	public void CallShowProgressBar(Activity activity, String strMessage)
	{
		Log.d("ProjectG_GCM", "CallShowProgressBar");
		final String _strMessage = strMessage;
		
		// The dialog must be created on the UI thread. Each call dismisses and replaces
		// mProgressDialog, so one CallHideProgressBar leaves no dialog showing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				mProgressDialog = ProgressDialog.show(DeviceInfoActivity.this, "", _strMessage, true);  
			}
		});
	}
	
	public void CallHideProgressBar(Activity activity)
	{
		Log.d("ProjectG_GCM", "CallHideProgressBar");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// Dismissal is guarded and any exception is only logged, so a dialog that is
					// already gone does not crash the UI thread.
					if (mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
		            }         
				}catch(Exception ex){
					ex.printStackTrace();
					Log.d("ProjectG_GCM", "CallShowProgressBar Exception : " + ex.getMessage());
				}
			}
		});
	}
	
	public int CallGetSystemSecond( Activity activity )
	{
		Time currentSystemTime = new Time(Time.getCurrentTimezone());
		currentSystemTime.setToNow();
	      
		Log.d("ProjectG_GCM","CallGetSystemSecond : " + currentSystemTime.toString());

		// Returns seconds since local midnight. For example, 13:05:30 gives (13*60+5)*60+30 =
		// 47130.
		return ((currentSystemTime.hour * 60 + currentSystemTime.minute) * 60 + currentSystemTime.second);
	}
	
	void PatiSDKInit()
	{
		Pati.createInstance(this);
		// gameLaunched is reported only when initSDK succeeds. On failure only a log line is
		// written, and the created instance is still what later calls use.
		if(Pati.getInstance().initSDK())
		{
			Pati.getInstance().gameLaunched();
			
			Log.d("ProjectG_GCM", "Pati SDK init success");
		}
		else
		{
			Log.d("ProjectG_GCM", "Pati SDK init fail");
		}
	}
	
	public void CallMigration(Activity activity, String json)
	{
		String email = "";
		String password = "";
		// Final so that the callback can send the caller's original JSON back unchanged on
		// success.
		final String returnJson = json;
		
		try 
		{
			// Bad JSON or a missing "email" or "password" sends -999 and returns before any SDK
			// call.
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
		} 
		catch (Exception e) 
		{
			Log.d("ProjectG_GCM", "CallMigration" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", "-999");
			return;
		}
		
		AuthInfo auth = new AuthInfo();
		auth.setPati(email, password);
		// Signs up a new Pati account with these credentials. CallMigrationAlreadyMember uses
		// addAuth instead but replies with the same message names.
		Pati.getInstance().signupPati(auth, new Callback.SignupPati()
		{
			public void onSignupSuccess(int uid, int timestamp, String token, JSONObject result) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_MIGRATION", returnJson);
			}
			
			public void onSignupFailure(int errorCode, String errorMessage) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", String.valueOf(errorCode));
			}
		});
	}
	
	public void CallMigrationAlreadyMember(Activity activity, String json)
	{
		String email = "";
		String password = "";
		final String returnJson = json;
		
		try 
		{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
		} 
		catch (Exception e) 
		{
			Log.d("ProjectG_GCM", "CallMigration" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", "-999");
			return;
		}
		
		AuthInfo auth = new AuthInfo();
		auth.setPati(email, password);
		// Attaches the credentials through addAuth rather than creating an account.
		Pati.getInstance().addAuth(auth, new Callback.AddAuth()
		{
			public void onAddAuthSuccess() 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_MIGRATION", returnJson);
			}
			
			public void onAddAuthFailure(int errorCode, String errorMessage) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", String.valueOf(errorCode));
			}
		});
	}
	
	public void CallCheckAccount(Activity activity)
	{
		// Sends "1" when the SDK reports that auto login is possible, and "0" otherwise.
		boolean bExistAccount = Pati.getInstance().isEnableAutoLogin();
		UnityPlayer.UnitySendMessage("DeviceManager", "REP_CHECK_ACCOUNT", bExistAccount ? "1" : "0");
	}
	
	public void CallGuestRegist(final Activity activity, final String json)
	{
		Log.d("ProjectG_GCM", "CallGuestRegist" + json);
		
		// Auto login is off here, unlike in CallGuestLogin.
		boolean bAutoLogin = false;
		final Activity tempActivity = activity;
		final String tempJson = json;
		
		AuthInfo auth = new AuthInfo();
		auth.setGuest();
		Pati.getInstance().login(bAutoLogin, auth, new Callback.Login()
		{
			public void onLoginSuccess(int uid, int timestamp, String token, JSONObject result) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_REGIST", result.toString());
			}
			
			public void onLoginFailure(int errorCode, String errorMessage) 
			{
				// On error -702 the stored guest data is removed and the whole request is sent
				// again. Each further -702 repeats this; any other code goes to Unity as
				// REGIST_ERROR.
				if(errorCode == -702)
				{
					Pati.getInstance().removeGuestInfoPermanently();
					
					CallGuestRegist(tempActivity, tempJson);
				}
				else
				{
					UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", String.valueOf(errorCode));
				}
			}
		});
	}
	
	public void CallRegist(final Activity activity, final String json)
	{
		Log.d("ProjectG_GCM","CallRegist");

		AuthInfo auth = new AuthInfo();
		String email = "";
		String password = "";
		
		final Activity tempActivity = activity;
		final String tempJson = json;
		
		try 
		{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
		} 
		catch (Exception e) 
		{
			Log.d("ProjectG_GCM", "CallLogin" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", "-999");
			return;
		}
		
		auth.setPati(email, password);
		Pati.getInstance().signupPati(auth, new Callback.SignupPati()
		{
			public void onSignupSuccess(int uid, int timestamp, String token, JSONObject result) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_REGIST_ACC_SUCCESS", result.toString());
			}
			
			public void onSignupFailure(int errorCode, String errorMessage) 
			{
				// Same -702 handling as in CallGuestRegist: guest data is removed and the signup
				// is retried with the same JSON.
				if(errorCode == -702)
				{
					Pati.getInstance().removeGuestInfoPermanently();
					
					CallRegist(tempActivity, tempJson);
				}
				else
				{
					UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", String.valueOf(errorCode));
				}
			}
		});
	}
	
	public void CallGuestLogin(final Activity activity)
	{
		Log.d("ProjectG_GCM", "CallGuestLogin");
		
		// Auto login is on here; on success the result JSON is forwarded as text.
		boolean bAutoLogin = true;
		
		AuthInfo auth = new AuthInfo();
		auth.setGuest();
		Pati.getInstance().login(bAutoLogin, auth, new Callback.Login()
		{
			public void onLoginSuccess(int uid, int timestamp, String token, JSONObject result) 
			{
				Log.d("ProjectG_GCM", "CallGuestLogin " + result);
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_LOGIN", result.toString());
			}
			
			public void onLoginFailure(int errorCode, String errorMessage) 
			{				
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGIN_ERROR", String.valueOf(errorCode));
			}
		});
	}
	
	public void CallLogin(final Activity activity, String json)
	{
		Log.d("ProjectG_GCM","CallLogin");

		String email = "";
		String password = "";
		
		boolean bAutoLogin = true;
		
		try 
		{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
			// "AutoLogin" is an int; any nonzero value means true.
			bAutoLogin = data.getInt("AutoLogin") != 0 ? true : false;
		} 
		catch (Exception e) 
		{
			Log.d("ProjectG_GCM", "CallLogin" + e.getMessage());
			// Parse errors here report under REGIST_ERROR, while SDK failures below use
			// LOGIN_ERROR.
			UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", "-999");
			return;
		}
		
		AuthInfo auth = new AuthInfo();
		auth.setPati(email, password);
		Pati.getInstance().login(bAutoLogin, auth, new Callback.Login()
		{
			public void onLoginSuccess(int uid, int timestamp, String token, JSONObject result) 
			{
				Log.d("ProjectG_GCM", "CallLogin" + result);
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_LOGIN", result.toString());
			}
			
			public void onLoginFailure(int errorCode, String errorMessage) 
			{				
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGIN_ERROR", String.valueOf(errorCode));
			}
		});
	}
	
	public void CallChangePassword(Activity activity, String json)
	{
		Log.d("ProjectG_GCM", "CallChangePassword");
	
		String curPassword = "";
		String newPassword = "";
		
		try 
		{
			JSONObject data = new JSONObject(json);
			
			// Both keys are required; a missing one sends -999 with no SDK call.
			curPassword = data.getString("curPassword");
			newPassword = data.getString("newPassword");
		} 
		catch (Exception e) 
		{
			Log.d("ProjectG_GCM", "CallChangePassword" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "CHANGE_PASS_ERROR", "-999");
			return;
		}
		
		Pati.getInstance().changePassword(curPassword, newPassword, new Callback.ChangePassword()
		{
			public void onChangePasswordSuccess() 
			{
				// Success carries an empty payload.
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_CHANGE_PASS", "");
			}
			
			public void onChangePasswordFailure(int errorCode, String errorMessage) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "CHANGE_PASS_ERROR", String.valueOf(errorCode));
			}
		});
	}
	
	public void CallForgotPassword(Activity activity, String json)
	{
		Log.d("ProjectG_GCM", "CallForgotPassword" + json);
	
		String email = "";
		
		try 
		{
			JSONObject data = new JSONObject(json);
			
			// Only "email" is read; any other keys are ignored.
			email = data.getString("email");
		} 
		catch (Exception e) 
		{
			Log.d("ProjectG_GCM", "CallForgotPassword" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "FORGOT_PASS_ERROR", "-999");
			return;
		}
		
		Pati.getInstance().forgotPassword(email, new Callback.ForgotPassword()
		{
			public void onForgotPasswordSuccess() 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_FORGOT_PASS", "");
			}
			
			public void onForgotPasswordFailure(int errorCode, String errorMessage) 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "FORGOT_PASS_ERROR", String.valueOf(errorCode));
			}
		});
	}
	
	public void CallLogoutGuest(Activity activity)
	{
		// Removes the guest data locally with no callback, then reports success at once.
		Pati.getInstance().removeGuestInfoPermanently();
		UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_SUCCESS", "Logout");
	}
	
	public void CallLogout(Activity activity)
	{
		Pati.getInstance().logout(new Callback.Logout()
		{
			public void onLogoutSuccess() 
			{
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_SUCCESS", "Logout");
			}
			
			public void onLogoutFailure(int errorCode, String errorMessage) 
			{
				// Unlike the other error messages, this one sends errorMessage, not errorCode.
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_ERROR", errorMessage);
			}
		});
	}
	
	public void CallCSWebOpen(Activity activity)
	{	
		Log.d("ProjectG_GCM", "STORE NAME cs open" + m_StoreName);
		
		// Always opens the TSTORE page, whatever m_StoreName holds.
		Pati.getInstance().openCSWebPage(Pati.MARKET.TSTORE);
	}
	
	public void CallWebOpen(Activity activity, String url)
	{
		// Hands the URL to whatever app handles ACTION_VIEW for it. startActivity throws
		// ActivityNotFoundException if no app does.
		Intent i = new Intent(Intent.ACTION_VIEW);  
        i.setData(Uri.parse(url));  
        startActivity(i);
	}
	
	public void CallCookie(Activity activity)
	{
		// Does nothing when XignCode was not turned on in onCreate.
		if(m_xigncode != null)
		{
			m_xigncode.CallCookie(activity);
		}
	}

}
