/*
 * Hosts the Unity player as the app's only screen and bridges it to native services. Unity scripts
 * call the public Call* methods, and each result returns through UnityPlayer.UnitySendMessage,
 * mostly to the "DeviceManager" object and, for store billing, to "NIAPUnityPlugin". Lifecycle
 * callbacks are forwarded to the player and to the optional XignCode instance. They also keep
 * AlarmReceiver.m_IsForeground in step with whether the activity is visible. Account calls go
 * through the Pati singleton, which is created in onCreate, so those methods depend on onCreate
 * having run first. Device facts are cached in static fields, so the first lookup in a process is
 * reused by later calls.
 */
package com.welvolio.sdgundam.n;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.payment.listener.AppstoreLoginListener;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.ixberel.api.AuthInfo;
import com.ixberel.api.Callback;
import com.ixberel.api.Pati;
import com.security.xigncode.XignCode;
import com.unity3d.player.UnityPlayer;
import com.obtaRel.IUnitySender;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Extends NIAPActivity so that billing results arrive here as overridden callbacks. Implements
 * IUnitySender so that other code can push messages to Unity through CallUnity.
 */
public class DeviceInfoActivity extends NIAPActivity implements IUnitySender{
	/**
	 * Project number passed to GCMRegistrar.register when the device has no registration id yet.
	 */
	public static final String	SENDER_ID = "992308543586";
	/**
	 * These static caches are filled lazily by the matching Call* methods. Because they are
	 * static, a value read once survives activity recreation for the rest of the process.
	 */
	public static String PHONENUMBER = null;
	public static String OSVER = null;
	public static String DEVICEMODEL = null;
	public static String DEVICEID = null;
	public static String COUNTRY = null;
	public static String NETWORKOPERATOR = null;
	/**
	 * Set from the application context in onCreate and copied into GetStore's JSON. It stays empty
	 * until onCreate has run.
	 */
	public static String PackegeName = "";
	
	private UnityPlayer		m_unity;
	private Handler			mHandler = null;
	private ProgressDialog	mProgressDialog = null;
	/**
	 * Stays null unless the activity's "xigncode" meta-data is "true". Every method that forwards
	 * to it checks for null first.
	 */
	private XignCode		m_xigncode = null; 
	/**
	 * Overwritten from the "store" meta-data entry by GetStore. The default is kept only while
	 * GetStore has not yet reached that assignment.
	 */
	private String			m_StoreName = "google";
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("ProjectG_GCM", "DeviceInfoActivity onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_unity = new UnityPlayer(this);
		// Fullscreen is the default when the player settings have no "hide_status_bar" entry.
		if (m_unity.getSettings ().getBoolean ("hide_status_bar", true))
		    getWindow ().setFlags (
		        WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// gles_mode falls back to 1 when absent, and the 8888 true-colour surface is always turned
		// off.
		int glesMode = m_unity.getSettings().getInt("gles_mode", 1);
		final boolean trueColor8888 = false;
		m_unity.init(glesMode, trueColor8888);
		View playerView = m_unity.getView();
		setContentView(playerView);
		// Focus goes to the player view so that key events reach the Unity player.
		playerView.requestFocus();

		if( mHandler != null )
			mHandler = new Handler();
		
		// Marks the app as in the foreground for AlarmReceiver. onPause and onDestroy clear the
		// flag, and onResume sets it again.
		AlarmReceiver.m_IsForeground = true;
		
		// Must run before any account method, since each of them calls Pati.getInstance().
		PatiSDKInit();
		
		PackegeName = getApplicationContext().getPackageName();
		
		try {
			// Reads this activity's own manifest meta-data. The same lookup is repeated in
			// GetStore.
			ComponentName myService = new ComponentName(this, this.getClass());
		    ActivityInfo info = this.getPackageManager().getActivityInfo(myService, PackageManager.GET_META_DATA);
		    if( info != null )
		    {
		    	// Only the exact string "true" turns on XignCode. The "xigncode" key must be
		    	// present in the activity's meta-data.
		    	if( "true".equals(info.metaData.get("xigncode").toString()) )
		    	{
		    		SetSecurity();
		    	}
		    }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	// Native -> Unity
	public void NStoreInit(String _appCode, String  _ipaKey) {
		// Sends {"appCode":…, "ipaKey":…} to NIAPUnityPlugin.CallBackInit. If a put throws,
		// whatever was already added is still sent.
		JSONObject  jsonResult = new JSONObject();
		try {
			jsonResult.put("appCode", _appCode);
			jsonResult.put("ipaKey", _ipaKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "CallBackInit", jsonResult.toString());
	}
	
	/**
	 * Returns JSON text such as {"store":"google","packegeName":"<package>"}. It returns "error"
	 * when the meta-data lookup or the JSON building throws. As a side effect it updates
	 * m_StoreName.
	 */
	public String GetStore(Activity activity)
	{
		JSONObject  jsonResult = new JSONObject();
		String store = "error";
		try {
			ComponentName myService = new ComponentName(this, this.getClass());
			
		    ActivityInfo info = this.getPackageManager().getActivityInfo(myService, PackageManager.GET_META_DATA);
		    if( info != null )
		    {
		    	m_StoreName = info.metaData.get("store").toString();
		    	jsonResult.put("store", m_StoreName);				// 설치지역이름
				jsonResult.put("packegeName", PackegeName);			// 패키지이름
				
				// Encoding to UTF-8 bytes and decoding them again gives back the same text, so
				// store ends up as the JSON string itself.
				byte[] tempstore = jsonResult.toString().getBytes("UTF-8");
				store = new String(tempstore, "UTF-8");
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return store;
	}
	
	/**
	 * Takes the XignCode singleton and passes this activity to Init in both argument positions. If
	 * the singleton is null, the method only logs, m_xigncode stays null, and all later forwards
	 * are skipped.
	 */
	public void SetSecurity()
	{
		m_xigncode = XignCode.instance();
		if( m_xigncode == null )
		{
			Log.d("ProjectG_GCM", "xigncode set error");
		}
		else
			m_xigncode.Init(this, this);
	}
	
	@Override public void CallUnity(String strClassName, String strFuncName, String strValue)
	{
		// IUnitySender hook. It passes the three strings to Unity unchanged.
		UnityPlayer.UnitySendMessage(strClassName, strFuncName, strValue);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // Passes the new configuration on so the player can adjust its view.
	    m_unity.configurationChanged(newConfig);
	}
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    m_unity.windowFocusChanged(hasFocus);
	}
	@Override public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
	{
	    // Key and touch events go straight to the player. Its return value decides whether Android
	    // treats the event as consumed.
	    return m_unity.onKeyMultiple(keyCode, count, event);
	}
	 @Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d("ProjectG_GCM", "keydown");
	    return m_unity.onKeyDown(keyCode, event);
	}
	 @Override public boolean onKeyUp(int keyCode, KeyEvent event)
	 {
		 return m_unity.onKeyUp(keyCode, event);
	 }
	 @Override public boolean onTouchEvent(MotionEvent e)
	 {
		    Log.d("ProjectG_GCM", "onTouchEvent");
	        return m_unity.onTouchEvent(e);
	 }
	 @Override public void onDestroy()
	 {
		 super.onDestroy();
		 
		 Log.d("ProjectG_GCM", "DeviceInfoActivity onDestroy");
		 
		 // Clears the foreground flag before the player is shut down.
		 AlarmReceiver.m_IsForeground = false;
		 m_unity.quit();
		
		 if( m_xigncode != null )
			m_xigncode.onDestroy();
	 	
	 }
	 @Override public void onPause()
	 {
		 super.onPause();
		 
		 Log.d("ProjectG_GCM", "DeviceInfoActivity onPause");
		 
		 // The app counts as backgrounded as soon as it pauses, not only when it is destroyed.
		 AlarmReceiver.m_IsForeground = false;
		 m_unity.pause();
		 // When the activity is finishing, the player is shut down here already, without waiting
		 // for onDestroy.
		 if(isFinishing())
			m_unity.quit();
		 if( m_xigncode != null )
			m_xigncode.onPause();
	 }
	 @Override public void onResume()
	 {
		 super.onResume();

		 Log.d("ProjectG_GCM", "DeviceInfoActivity onResume");
		 
		 // Restores the foreground flag that onPause cleared.
		 AlarmReceiver.m_IsForeground = true;
		 m_unity.resume();
		 if( m_xigncode != null )
			m_xigncode.onResume();
	 }
	 
	 public void CallRegisterGCM(Activity activity)
	 {
		 // The device and the manifest are checked before any registration is attempted.
		 GCMRegistrar.checkDevice(activity);
		 GCMRegistrar.checkManifest(activity);
		 Log.d("ProjectG_GCM", "CallRegisterGCM");
		 final String regId = GCMRegistrar.getRegistrationId(activity);
		 // An empty id means the device is not registered yet. In that case registration starts
		 // and nothing is sent to Unity from this method; only an existing id is sent to SetToken.
		 if ( regId.equals("") )
		 {
			 Log.d("ProjectG_GCM", "CallRegisterGCM register1");
			 GCMRegistrar.register(activity, SENDER_ID);
		 }
		 else
		 {
			 Log.d("ProjectG_GCM", "CallRegisterGCM register2 " + regId);
			 // The id is stored in the static GCMIntentService.GCMID of the com.welvolio.sdgundam
			 // package before it is sent.
			 com.welvolio.sdgundam.GCMIntentService.GCMID = regId;
			 UnityPlayer.UnitySendMessage("DeviceManager", "SetToken", com.welvolio.sdgundam.GCMIntentService.GCMID);
		 }
	 }
	 
	 public void CallUnRegisterGCM(Activity activity)
	 {
		 Log.d("ProjectG_GCM", "CallUnRegisterGCM");
		 // Only unregisters. Unity receives no message from this call.
		 GCMRegistrar.unregister(activity);
	 }
	 
	 public void CallRemoveLocalGCM(Activity activity, int iUID)
	 {
		
		 AlarmManager alarmmanager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		 Intent intent = new Intent(this, AlarmReceiver.class);
		 // Rebuilds the same PendingIntent that CallAddLocalGCM made with this iUID. Android
		 // matches pending intents by request code and intent target while ignoring extras, so the
		 // title and message are not needed to cancel it.
		 PendingIntent pendingIntent = PendingIntent.getBroadcast( this, iUID, intent, 0);
		 alarmmanager.cancel(pendingIntent);
	 }
	 
	 public void CallAddLocalGCM(Activity activity, String strTitle, String strMessage, long lPushMSecond, int iUID)
	 {
		 // lPushMSecond is a delay from now in milliseconds. For example, 60000 makes the alarm
		 // fire about one minute later.
		 Log.d("ProjectG_GCM", String.format("CallAddLocalGCM UID:%d, Later:%d", iUID, lPushMSecond));
		 
		 AlarmManager alarmmanager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	     Intent intent = new Intent(this, AlarmReceiver.class);
	     intent.putExtra(GCMIntentService.TITLE_KEY, strTitle);
	     intent.putExtra(GCMIntentService.MESSAGE_KEY, strMessage);
	     // With FLAG_UPDATE_CURRENT, reusing an iUID replaces the stored title and message.
	     // AlarmManager.set with a matching PendingIntent replaces the earlier alarm, so there is
	     // at most one pending alarm per iUID.
	     PendingIntent pendingIntent = PendingIntent.getBroadcast(this, iUID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	     // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
	     alarmmanager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(lPushMSecond) , pendingIntent);
	 }
	 
	 public void CallPhoneNumber(Activity activity)
	 {
		 if( PHONENUMBER == null )
		 {
			TelephonyManager tpManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number may return null or an empty string. An empty string is cached and
			// sent as it is.
			PHONENUMBER = tpManager.getLine1Number();
		 }
		 Log.d("ProjectG_GCM", "CallPhoneNumber : " + PHONENUMBER);
		 // A null number is replaced by the fixed string "00000000000" and cached, so later calls
		 // skip the lookup.
		 if( PHONENUMBER == null )
			 PHONENUMBER = "00000000000";
		 UnityPlayer.UnitySendMessage("DeviceManager", "SetPhoneNumber", PHONENUMBER);
	 }
	 
	 public void CallNetworkOperator(Activity activity)
	 {
		 if( NETWORKOPERATOR == null )
		 {
			TelephonyManager tpManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a TelephonyManager, "None" is cached and sent, and the method returns early.
			// Either path sends exactly one SetNetworkOperator message.
			if( tpManager == null )
			{
				NETWORKOPERATOR = "None";
				Log.d("ProjectG_GCM", "CallNetworkOperator : " + NETWORKOPERATOR);
				UnityPlayer.UnitySendMessage("DeviceManager", "SetNetworkOperator", NETWORKOPERATOR);
				return;
			}
			else
			{
				NETWORKOPERATOR = tpManager.getNetworkOperatorName();
			}
		 }
		 
		 Log.d("ProjectG_GCM", "CallNetworkOperator : " + NETWORKOPERATOR);
		 // A null operator name becomes "None", which is also cached.
		 if( NETWORKOPERATOR == null )
			NETWORKOPERATOR = "None";
		 UnityPlayer.UnitySendMessage("DeviceManager", "SetNetworkOperator", NETWORKOPERATOR);
	 }
	 
	 public void CallOSVer(Activity activity)
	 {
		 if( OSVER == null )
		 {
			// Cached after the first call, so every later call reports the same release string.
			OSVER = Build.VERSION.RELEASE;
		 }
		 Log.d("ProjectG_GCM", "CallOSVer : " + OSVER);
		 UnityPlayer.UnitySendMessage("DeviceManager", "SetOSVer", OSVER);
	 }
	 
	 public void CallDeviceModel(Activity activity)
	 {
		 if( DEVICEMODEL == null )
		 {
			 // Formatted as manufacturer and model joined by "/", for example "Maker/Model1".
			 DEVICEMODEL = Build.MANUFACTURER + "/" + Build.MODEL;
		 }
		 Log.d("ProjectG_GCM", "CallDeviceModel : " + DEVICEMODEL);
		 UnityPlayer.UnitySendMessage("DeviceManager", "SetDeviceModel", DEVICEMODEL);
	 }
	 
	 public void CallDeviceID(Activity activity)
	 {
		 // Always reports "None". No device identifier is read.
		 DEVICEID = "None";
		 UnityPlayer.UnitySendMessage("DeviceManager", "SetDeviceID", DEVICEID);
	 }
	 
	 public void CallCountry(Activity activity)
	 {
		if( COUNTRY ==  null )
		{
			TelephonyManager tpManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			if( tpManager == null )
			{
				 // 전화 서비스가 없으면 시스템 로케일의 국가를 사용
				 Locale localedefault = this.getResources().getConfiguration().locale; 
				 COUNTRY = localedefault.getCountry();
				 UnityPlayer.UnitySendMessage("DeviceManager", "SetCountry", COUNTRY );
			}
			else
			{
				// getSimCountryIso gives a lowercase ISO code, and it can be empty when no SIM is
				// present. An empty value is cached and sent as it is.
				COUNTRY = tpManager.getSimCountryIso();
			}
		}
		
		Log.d("ProjectG_GCM", "CallCountry : " + COUNTRY);
		UnityPlayer.UnitySendMessage("DeviceManager", "SetCountry", COUNTRY);
	 }
	 
	 public void CallShowProgressBar(Activity activity, final String strMessage)
	 {
		 Log.d("ProjectG_GCM", "CallShowProgressBar");
		 final String _strMessage = strMessage;
		 // Dialog work has to run on the UI thread, so it is posted there.
		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any dialog already open is dismissed first, so only one dialog is tracked in
				// mProgressDialog at a time.
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				// Shows an indeterminate dialog with an empty title and the given text.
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
				try
				{
					// Dismisses only a dialog that is showing. A call with nothing shown does
					// nothing, and a call before any show is safe because of the null check.
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss(); 
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					Log.d("ProjectG_GCM", "CallShowProgressBar Exception : " + e.getMessage());
				}
			}
		 });
	 }
	 
	 public int CallGetSystemSecond(Activity activity)
	 {
		 // Uses the device's current timezone, so the value follows local wall-clock time,
		 // including daylight-saving shifts.
		 Time today = new Time(Time.getCurrentTimezone());
		 today.setToNow();
		 
		 Log.d("ProjectG_GCM", "CallGetSystemSecond : " + today.toString());
		 
		 // Seconds since local midnight. For example, 13:05:30 gives (13*60+5)*60+30 = 47130.
		 return (today.hour*60 + today.minute)*60 + today.second;
	 }
	 
	 void PatiSDKInit() {
		 // The instance must be created before getInstance is used.
		 Pati.createInstance(this);
		 boolean bInitPatiSDK = Pati.getInstance().initSDK();
		 // gameLaunched is reported only after initSDK succeeds. A failure is only logged, and
		 // Unity is not told.
		 if( bInitPatiSDK )
		 {
			 Pati.getInstance().gameLaunched();
			 Log.d("ProjectG_GCM", "Pati SDK init success");
		 }
		 else
		 {
			 Log.d("ProjectG_GCM", "Pati SDK init fail");
		 }
	 }
	
	 public void CallMigrationAlreadyMember(Activity activity, final String json)
		{
			String email = "";
			String password = "";
			
			final String returnJson = json;
			
			try {
				// A missing "email" or "password" key, or input that is not JSON, is reported to
				// Unity as "-999". This local code is separate from the SDK's own error codes.
				JSONObject data = new JSONObject(json);
				email = data.getString("email");
				password = data.getString("password");
				
			} catch (Exception e) {
				Log.d("ProjectG_GCM", "CallMigration" + e.getMessage());
				UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", "-999");
				return;
			}
			
			AuthInfo auth = new AuthInfo();
			auth.setPati(email, password);
			// Uses addAuth, while CallMigration uses signupPati. Both methods report to the same
			// Unity methods, so Unity cannot tell which path succeeded.
			Pati.getInstance().addAuth(auth, new Callback.AddAuth() {
				@Override
				public void onAddAuthSuccess() {
					//정회원 등록 성공.
					UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_MIGRATION", returnJson);
				}

				@Override
				public void onAddAuthFailure(int errorCode, String errorMessage) {
					UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", ""+errorCode);
				}
			});
		}
	 
	 	public void CallMigration(Activity activity, final String json)
		{
			String email = "";
			String password = "";
			
			final String returnJson = json;
			
			try {
				JSONObject data = new JSONObject(json);
				email = data.getString("email");
				password = data.getString("password");
				
			} catch (Exception e) {
				Log.d("ProjectG_GCM", "CallMigration" + e.getMessage());
				UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", "-999");
				return;
			}
			
			AuthInfo auth = new AuthInfo();
			auth.setPati(email, password);
			// Success echoes the input JSON to REP_GUEST_MIGRATION, just as
			// CallMigrationAlreadyMember does.
			Pati.getInstance().signupPati(auth, new Callback.SignupPati() {
				@Override
				public void onSignupSuccess(int uid, int timestamp, String token,
						JSONObject result) {
					UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_MIGRATION", returnJson);
					
				}

				@Override
				public void onSignupFailure(int errorCode, String errorMessage) {
					UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", ""+errorCode);
				}
			});
		}
	 	
	 public void CallCheckAccount(Activity activity)
	 {
		 	boolean bExistAccount = Pati.getInstance().isEnableAutoLogin();
		 	// Reports whether an auto-login account exists, as "1" or "0".
		 	UnityPlayer.UnitySendMessage("DeviceManager", "REP_CHECK_ACCOUNT", bExistAccount?"1":"0");
	 }
	 
	 
	 public void CallGuestRegist(Activity activity, final String json)
	 {
			Log.d("ProjectG_GCM","CallGuestRegist" + json );
			// A guest registration never turns on auto-login, unlike CallGuestLogin.
			final boolean bAutoLogin = false;
			final Activity tempActivity = activity;
			final String tempJson = json;
			
			AuthInfo auth = new AuthInfo();
			auth.setGuest();
			Pati.getInstance().login(bAutoLogin, auth, new Callback.Login() {
				@Override
				public void onLoginSuccess(int uid, int timestamp, String token,
						JSONObject result) {
					//guest 등록 성공.
					UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_REGIST", result.toString());
				}

				@Override
				public void onLoginFailure(int errorCode, String errorMessage) {
					//-702 : guest 정보를 지우고 다시 등록.
					if( errorCode == -702 )
					{
						Pati.getInstance().removeGuestInfoPermanently();
						CallGuestRegist(tempActivity, tempJson);
					}
					else
						UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", ""+errorCode);
				}
			});
	 }
	 
	 public void CallRegist(Activity activity, final String json)
	 {
			Log.d("ProjectG_GCM","CallRegist" );
			
			AuthInfo auth = new AuthInfo();
			
			String email = "";
			String password = "";
			
			final Activity tempActivity = activity;
			final String tempJson = json;
			
			try {
				JSONObject data = new JSONObject(json);
				email = data.getString("email");
				password = data.getString("password");
				
			} catch (Exception e) {
				Log.d("ProjectG_GCM", "CallLogin" + e.getMessage());
				// Parse failures go to REGIST_ERROR with the local code -999, the same channel
				// used for SDK errors below.
				UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", "-999");
				return;
			}
			
			auth.setPati(email, password);
			Pati.getInstance().signupPati(auth, new Callback.SignupPati() {
				
				@Override
				public void onSignupSuccess(int uid, int timestamp, String token,
						JSONObject result) {
					//회원 등록 성공.
					UnityPlayer.UnitySendMessage("DeviceManager", "REP_REGIST_ACC_SUCCESS", result.toString());
				}

				@Override
				public void onSignupFailure(int errorCode, String errorMessage) {
					//-702 : guest 정보를 지우고 다시 등록.
					if( errorCode == -702 )
					{
						Pati.getInstance().removeGuestInfoPermanently();
						CallRegist(tempActivity, tempJson);
					}
					else
						UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", ""+errorCode);
				}
			});
	 }
	 
	 public void CallGuestLogin(Activity activity)
	 {
		Log.d("ProjectG_GCM", "CallGuestLogin");
			// A guest login always asks for auto-login. Failures go to LOGIN_ERROR, not
			// REGIST_ERROR.
			final boolean bAutoLogin = true;
			
			AuthInfo auth = new AuthInfo();
			auth.setGuest();
			Pati.getInstance().login(bAutoLogin, auth, new Callback.Login() {
				@Override
				public void onLoginSuccess(int uid, int timestamp, String token,
						JSONObject result) {
					//guest 로그인 성공.
					Log.d("ProjectG_GCM", "CallGuestLogin " + result);
					UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_LOGIN", result.toString());
				}

				@Override
				public void onLoginFailure(int errorCode, String errorMessage) {
					UnityPlayer.UnitySendMessage("DeviceManager", "LOGIN_ERROR", ""+errorCode);
				}
			});
			
	 }
	 
	 public void CallLogin(Activity activity, final String json)
	 {
			Log.d("ProjectG_GCM","CallLogin" );
			
			String email = "";       
			String password = "";
			
			// This initial value is always overwritten when parsing succeeds, because "AutoLogin"
			// is required.
			boolean bAutoLogin = true;
			
			try {
				JSONObject data = new JSONObject(json);
				email = data.getString("email");
				password = data.getString("password");
				
				// Any nonzero AutoLogin turns auto-login on.
				int iAutoLogin = data.getInt("AutoLogin");
				if( iAutoLogin != 0 )
					bAutoLogin = true;
				else
					bAutoLogin = false;
				
			} catch (Exception e) {
				Log.d("ProjectG_GCM", "CallLogin" + e.getMessage());
				// A parse failure here goes to REGIST_ERROR. Login failures from the SDK go to
				// LOGIN_ERROR.
				UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", "-999");
				return;
			}
			
			AuthInfo auth = new AuthInfo();
			auth.setPati(email, password);
			Pati.getInstance().login(bAutoLogin, auth, new Callback.Login() {
				@Override
				public void onLoginSuccess(int uid, int timestamp, String token,
						JSONObject result) {
					//정회원 로그인 성공.
					Log.d("ProjectG_GCM", "CallLogin" + result);
					UnityPlayer.UnitySendMessage("DeviceManager", "REP_LOGIN", result.toString());
				}

				@Override
				public void onLoginFailure(int errorCode, String errorMessage) {
					UnityPlayer.UnitySendMessage("DeviceManager", "LOGIN_ERROR", ""+errorCode);
				}
			});
			
	 }

	 public void CallChangePassword(Activity activity, final String json)
	 {
		Log.d("ProjectG_GCM","CallChangePassword" );
			
		String curPassword = "";       
		String newPassword = "";
		
		try {
			JSONObject data = new JSONObject(json);
			curPassword = data.getString("curPassword");
			newPassword = data.getString("newPassword");
				
		} catch (Exception e) {
			Log.d("ProjectG_GCM", "CallChangePassword" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "CHANGE_PASS_ERROR", "-999");
			return;
		}
		
		// Both the current and the new password must be present in the JSON, or -999 is reported
		// before the SDK is called.
		Pati.getInstance().changePassword(curPassword, newPassword, new Callback.ChangePassword() {
			@Override
			public void onChangePasswordSuccess() {
				// Success sends an empty string, so Unity has only the method name to act on.
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_CHANGE_PASS", "");
			}
			
			@Override
			public void onChangePasswordFailure(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("DeviceManager", "CHANGE_PASS_ERROR", ""+errorCode);
			}
		});
	 }
	 
	 public void CallForgotPassword(Activity activity, final String json)
	 {
		Log.d("ProjectG_GCM","CallForgotPassword" + json );
			
		String email = "";       
		
		try {
			JSONObject data = new JSONObject(json);
			email = data.getString("email");
				
		} catch (Exception e) {
			Log.d("ProjectG_GCM", "CallForgotPassword" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "FORGOT_PASS_ERROR", "-999");
			return;
		}
		
		// Only "email" is read from the JSON. Success reports an empty string to REP_FORGOT_PASS.
		Pati.getInstance().forgotPassword(email, new Callback.ForgotPassword() {
			@Override
			public void onForgotPasswordSuccess() {
				UnityPlayer.UnitySendMessage("DeviceManager", "REP_FORGOT_PASS", "");
			}
			
			@Override
			public void onForgotPasswordFailure(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("DeviceManager", "FORGOT_PASS_ERROR", ""+errorCode);
			}
		});
	 }
	 
	  public void CallLogoutGuest(Activity activity)
	 {
		// Removes the guest data directly with no callback, and always reports LOGOUT_SUCCESS.
		Pati.getInstance().removeGuestInfoPermanently();
		UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_SUCCESS", "Logout");
	 } 
	 
	 public void CallLogout(Activity activity)
	 {
		 
		Pati.getInstance().logout(new Callback.Logout() {
			@Override
			public void onLogoutSuccess() {
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_SUCCESS", "Logout");
			}

			@Override
			public void onLogoutFailure(int errorCode, String errorMessage) {
				// On failure this sends the error message text, whereas the other error paths send
				// the numeric code.
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_ERROR", errorMessage);
			}
		});
	 }
	 
	 public void CallCSWebOpen(Activity activity)
	 {
		// Always opens the support page for the NAVERSTORE market, whatever GetStore has read into
		// m_StoreName.
		Pati.getInstance().openCSWebPage(Pati.MARKET.NAVERSTORE);
	 } 
	 
	 public void CallWebOpen(Activity activity, String url)
	 {
		Intent i = new Intent(Intent.ACTION_VIEW); 
		// The URL goes into an ACTION_VIEW intent. If no installed app can handle it,
		// startActivity throws ActivityNotFoundException.
		i.setData(Uri.parse(url)); 
		
		startActivity(i); 
	 }
	 
	 public void CallCookie(Activity activity)
	 {
		 // Does nothing when XignCode was not enabled in onCreate.
		 if( m_xigncode != null )
			m_xigncode.CallCookie(activity);
	 }
	 
		private String convertToString(NIAPResult result) {
			// Joins four fields with the "(*^o^*)" separator: request code, result code, raw
			// result JSON, then the extra value. For example "R(*^o^*)C(*^o^*){…}(*^o^*)" when
			// extra is null. Unity has to split on this same separator.
			StringBuilder sb = new StringBuilder();
			sb.append(result.getRequestType().getCode()); // 요청 타입
			sb.append("(*^o^*)");
			sb.append(result.getResultType().getCode()); // 결과코드
			sb.append("(*^o^*)");
			sb.append(result.getResult()); // 원본 json
			sb.append("(*^o^*)");
			sb.append(result.getExtraValue() == null ? "" : result.getExtraValue()); // 결제 코멘트( 기타설정 변수 )
			return sb.toString();
		}
		 
		
		/**
		 * Copies the array into the ArrayList that the NIAPActivity methods take. A null array
		 * throws NullPointerException in the for-each loop.
		 */
		private ArrayList<String> getCodeListFromArray(String[] productCodes) {
			ArrayList<String> codes = new ArrayList<String>();
			for (String productCode : productCodes) {
				codes.add(productCode);
			}
			return codes;
		}
		
		/**
		 * 앱스토어 로그인 여부 확인
		 */
		public void checkAppstoreLoggedIn() {
			// appstoreLoginHelper comes from NIAPActivity. The answer reaches Unity as "Y" or "N".
			appstoreLoginHelper.checkAppstoreLoggedIn(new AppstoreLoginListener() {

				@Override
				public void checkloggedIn(boolean isLoggedIn) {
					UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedAppstoreLoggedIn",
							isLoggedIn ? "Y" : "N");
				}
			});
		}
		
		/**
		 * 상품정보 요청
		 */
		public void requestProductInfos( String[] productCodes ) {
			// The results come back asynchronously through onReceivedProductInfos.
			super.requestProductInfos(getCodeListFromArray(productCodes));
		}
		
		/**
		 * 면허 요청 (productCodes에 지정된 상품들의 면허 요청. 결과는 onReceivedLicenses()로 전달받음)
		 */
		public void requestProductLicenses( String[] productCodes ) {
			Log.d("NIAP_UNITY", "requestProductLicenses");
			super.requestProductLicenses(getCodeListFromArray(productCodes));
		}
		
		@Override
		public void onPaymentCompleted(NIAPResult result) {
			// Each NIAP callback forwards the converted result to the NIAPUnityPlugin method of
			// the same name. Here it is converted twice, once for the log and once for the send.
			Log.d("NIAP_UNITY", "onPaymentCompleted  : " + convertToString(result));
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onPaymentCompleted",convertToString(result) ); 
		}

		@Override
		public void onReceivedProductInfos(NIAPResult result) {
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedProductInfos", convertToString(result));
		}

		@Override
		public void onReceivedPaymentSeq(NIAPResult result) {
			// The payment sequence result is passed on to Unity with no other handling.
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedPaymentSeq", convertToString(result));
			
		}

		@Override
		public void onReceivedReceipt(NIAPResult result) {
			Log.d("NIAP_UNITY", "onReceivedReceipt  : " + convertToString(result));
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedReceipt", convertToString(result));
			
		}
		
		@Override
		public void onPaymentCanceled(NIAPResult result) {
			Log.d("NIAP_UNITY", "onPaymentCanceled  : " + convertToString(result));
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onPaymentCanceled", convertToString(result));
			
		}

		@Override
		public void onReceivedLicenses(NIAPResult result) {
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedLicenses", convertToString(result));
			
		}

		@Override
		public void onError(NIAPResult result) {
			// Errors go only to Unity. None of these callbacks calls the toast helpers below.
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onError", convertToString(result));
		}
		
		public void showErrorMessage(final String requestType, final String result) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null result shows nothing. A result that is not JSON, or has no "message"
					// field, shows a fixed Korean text meaning "An unknown error occurred."
					if (result != null) {
						String errorMessage;
						try {
							errorMessage = new JSONObject(result).getString("message");
						} catch (Exception e) {
							errorMessage = "알 수 없는 오류가 발생하였습니다.";
							Log.e("NIAP_UNITY", errorMessage, e);
						}

						Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});

		}

		public void showResultMessage(final String requestType, final String resultType, final String result,
				final String extra) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String resultMessage;
					try {
						StringBuilder sb = new StringBuilder();
						// The result-type and request-type codes are turned into descriptions
						// through the NIAP enums. Any exception while the text is built falls back
						// to the same generic message.
						sb.append("[ " + NIAPResultType.getObjFromCode(resultType).getDesc() + " ]");
						sb.append("\n요청타입 : " + NIAPRequestType.getObjFromCode(requestType).getDesc());
						sb.append("\n결과 : " + result);
						// The extra line is added only when extra is neither null nor empty.
						if (!TextUtils.isEmpty(extra)) {
							sb.append("\nextra : " + extra);
						}
						resultMessage = sb.toString();
					} catch (Exception e) {
						resultMessage = "알 수 없는 오류가 발생하였습니다.";
						Log.e("NIAP_UNITY", resultMessage, e);
					}
					Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void showResultMessage(final boolean result) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Shows "결과 : true" or "결과 : false" ("결과" means "result") as a short toast on
					// the UI thread.
					String resultMessage = "결과 : " + result;
					Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
					
				}
			});
		}
}
