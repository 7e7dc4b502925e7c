/*
 * Acts as the Unity host activity and the Java end of a bridge: Unity calls the public Call*
 * methods, and most answers go back asynchronously through UnityPlayer.UnitySendMessage to a named
 * Unity object, usually DeviceManager, or NIAPUnityPlugin for store results. onCreate starts the
 * Pati SDK first, because every account method later relies on Pati.getInstance(). It also starts
 * XignCode only when the manifest asks for it. The lifecycle callbacks keep the shared static
 * AlarmReceiver.m_IsForeground flag in step with visibility and pass pause, resume and destroy on
 * to XignCode. Device facts are cached in static fields, and local notifications are scheduled
 * through AlarmManager, keyed by a caller-chosen id.
 */
package com.welvolio.sdgundam;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.ixberel.api.AuthInfo;
import com.ixberel.api.Callback;
import com.ixberel.api.Pati;
import com.security.xigncode.XignCode;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.obtaRel.IUnitySender;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceInfoActivity extends UnityPlayerNativeActivity implements IUnitySender{
	
	private UnityPlayer    m_unity;
    private Handler mHandler = null;
    
    /**
     * Sender id passed to GCMRegistrar.register when the device has no stored registration id yet.
     */
    public static final String SENDER_ID = "992308543586";
    /**
     * The device-fact caches are static, so they are filled by the first Call* query and then
     * reused by every later call and activity instance in the same process.
     */
    public static String     PHONENUMBER             = null;
    public static String     OSVER                   = null;
    public static String     DEVICEMODEL             = null;
    public static String     DEVICEID                = null;
    public static String 	 COUNTRY				 = null;
    public static String 	 NETWORKOPERATOR 		 = null;
    public static String 	 PackegeName			 = "";

    /**
     * The single progress dialog in use; it is only created and dismissed on the UI thread.
     */
    private ProgressDialog   mProgressDialog         = null;
    /**
     * Stays null unless the manifest meta-data turned security on, so every XignCode forwarding
     * call below checks it first.
     */
    private XignCode		 m_xigncode				 = null;
	
    /**
     * Defaults to "google" and is overwritten only when GetStore reads the "store" meta-data.
     */
    private String m_StoreName = "google";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            Log.d("ProjectG_GCM", "DeviceInfoActivity onCreate");
            
            // Created only if missing, so a second onCreate on the same instance keeps the
            // existing handler.
            if(mHandler == null){
            	mHandler = new Handler();
            }
            
            // Foreground 상태에 대하여
            AlarmReceiver.m_IsForeground = true;
            
            // Must run before any account call, since those all go through Pati.getInstance(),
            // which this creates.
            PatiSDKInit();
            
            // Stored before GetStore can run, because GetStore puts this value into its JSON
            // reply.
            PackegeName = getApplicationContext().getPackageName();
            
            try {
    			ComponentName myService = new ComponentName(this, getClass());
    			ActivityInfo info = getPackageManager().getActivityInfo(
    					myService, PackageManager.GET_META_DATA);
                            if(info != null)
                            {
                            	// Meta-data value is compared as text, so only the exact string
                            	// "true" enables XignCode; anything else leaves m_xigncode null.
                            	String szTemp = info.metaData.get("xigncode").toString();
                            	if ("true".equals(szTemp))
                            		SetSecurity();
                            }
            			
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            } 
    }
	
    /**
     * Echoes the two arguments back to NIAPUnityPlugin.CallBackInit as a JSON object. For example,
     * ("A1","K9") is sent as {"appCode":"A1","ipaKey":"K9"}, key order aside.
     */
    public void NStoreInit(String appCode, String ipaKey) {
    	JSONObject result = new JSONObject();
		try {
			result.put("appCode", appCode);
			result.put("ipaKey", ipaKey);
			
		} catch (Exception e) {
		  e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "CallBackInit", result.toString());
      	
    }
    /**
     * Unlike most bridge methods, this answers synchronously with a JSON string such as
     * {"store":"google","packegeName":"..."}. If any step throws, it returns the literal "error".
     */
    public String GetStore(Activity activity) {
    	JSONObject result = new JSONObject();
    	String strResult = "error";
		try {
			ComponentName myService = new ComponentName(this, getClass());
			ActivityInfo info = getPackageManager().getActivityInfo(
					myService, PackageManager.GET_META_DATA);
            if(info != null)
            {
            	// Side effect: the store name read here replaces the "google" default for the rest
            	// of the activity's life.
            	m_StoreName = info.metaData.get("store").toString();
            	result.put("store", m_StoreName);
            	result.put("packegeName", PackegeName);
            	
            	// Encoding to UTF-8 and decoding back with the same charset yields the same text
            	// as result.toString().
            	byte[] data = result.toString().getBytes("UTF-8"); 
            	strResult = new String(data, "UTF-8");
            }
		} catch (Exception e) {
		  e.printStackTrace();
		}
		return strResult;
    }
    /**
     * Called from onCreate only when meta-data enables it. A null instance is just logged, and the
     * lifecycle forwarding then stays off.
     */
    public void SetSecurity() {
		m_xigncode = XignCode.instance();
		if (m_xigncode == null) {
			Log.d("ProjectG_GCM", "xigncode set error");
		} else {
			// This activity is passed both as the context and as the IUnitySender, so XignCode can
			// reach Unity through CallUnity. A true return from Init triggers the warning toast.
			if (m_xigncode.Init(this, this))
				ShowXigncodeErrorMessage();
		}
    }
    
    /**
     * IUnitySender hook: forwards any class, method and argument straight to UnitySendMessage.
     */
    @Override
    public void CallUnity(String strClassName, String strFuncName, String arg)
    {
    	UnityPlayer.UnitySendMessage(strClassName, strFuncName, arg);
    }
    

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("ProjectG_GCM", "DeviceInfoActivity onDestroy");
    	// Cleared after super.onDestroy so the shared flag reads false once the activity is gone,
    	// matching onPause.
    	AlarmReceiver.m_IsForeground = false;
    	if( m_xigncode != null ) {
    		m_xigncode.onDestroy();
    	}
    }
    
    @Override 
    public void onPause() {
        super.onPause(); 
        Log.d("ProjectG_GCM", "DeviceInfoActivity onPause");
        // AlarmReceiver reads this static flag; it is true between onResume/onCreate and
        // onPause/onDestroy.
        AlarmReceiver.m_IsForeground = false;
	    if( m_xigncode != null ) {
	        m_xigncode.onPause();
	    }
    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d("ProjectG_GCM", "DeviceInfoActivity onResume");
        AlarmReceiver.m_IsForeground = true;
	    if( m_xigncode != null ) {
	        m_xigncode.onResume();
	    }
    }
    
	/**
	 * GCM registration runs in two paths. If no id is stored, register is started and no token is
	 * sent from here. If an id exists, it is cached and sent to DeviceManager.SetToken at once.
	 */
	public void CallRegisterGCM(android.app.Activity activity) {
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
		 
		Log.d("ProjectG_GCM", "CallRegisterGCM");
		
		// An empty string, not null, marks an unregistered device, hence the equals("") test.
		final String regId = GCMRegistrar.getRegistrationId(activity);
		 if (regId.equals("")) {
		  Log.d("ProjectG_GCM", "CallRegisterGCM register1");
		  GCMRegistrar.register(activity, SENDER_ID);
		 }
		 else {
		  Log.d("ProjectG_GCM", "CallRegisterGCM register2 " + regId);
		  // Shared with GCMIntentService through its static field, so both classes see the same
		  // current token.
		  GCMIntentService.GCMID = regId;
		  UnityPlayer.UnitySendMessage("DeviceManager", 
			 		    					 "SetToken", 
			 		    					 GCMIntentService.GCMID);
		 }
	}
	
	public void CallUnRegisterGCM(Activity activity) {
		Log.d("ProjectG_GCM", "CallUnRegisterGCM");
		GCMRegistrar.unregister(activity);
	}
	
	/**
	 * Cancels the alarm scheduled by CallAddLocalGCM with the same iUID. PendingIntent matching
	 * ignores extras, so an intent without title and message still finds it.
	 */
	public void CallRemoveLocalGCM(Activity activity, int iUID) {
	    AlarmManager alarmmanager 		= (AlarmManager)getSystemService(ALARM_SERVICE);
	    Intent       intent 			= new Intent(DeviceInfoActivity.this, AlarmReceiver.class);
	    // Request code iUID is what tells one pending notification from another; the target class
	    // must also match the one used when scheduling.
	    PendingIntent sender 			= PendingIntent.getBroadcast(DeviceInfoActivity.this, iUID, intent, 0);
	    alarmmanager.cancel(sender);
	}
	
	/**
	 * Schedules a one-shot local notification lPushMSecond milliseconds from now. For example,
	 * 60000 fires about one minute later and wakes the device if it is asleep.
	 */
	public void CallAddLocalGCM(Activity activity, String strTitle, String strMessage, long lPushMSecond, int iUID) {
		Log.d("ProjectG_GCM",
				String.format("CallAddLocalGCM UID:%d, Later:%d", iUID, lPushMSecond));
	    AlarmManager alarmmanager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(DeviceInfoActivity.this, AlarmReceiver.class);
		intent.putExtra(GCMIntentService.TITLE_KEY, strTitle);
		intent.putExtra(GCMIntentService.MESSAGE_KEY, strMessage);
		// FLAG_UPDATE_CURRENT means reusing an iUID replaces the earlier title and message instead
		// of keeping the old extras.
		PendingIntent sender = PendingIntent.getBroadcast(DeviceInfoActivity.this, iUID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Setting an alarm for an existing matching PendingIntent replaces its trigger time, so
		// one iUID holds at most one pending alarm.
		alarmmanager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + lPushMSecond, sender);
	}
	
	/**
	 * Looks up the line number once. A null from the telephony service is replaced with a fixed
	 * string of zeros, and that string is cached and sent to DeviceManager.SetPhoneNumber.
	 */
	public void CallPhoneNumber(Activity activity) {
		if(PHONENUMBER == null){
			TelephonyManager tpManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			PHONENUMBER = tpManager.getLine1Number();

		}
		
		Log.d("ProjectG_GCM", "CallPhoneNumber : " + PHONENUMBER);
		
		// The fallback is assigned to the static cache, so later calls send the same zeros without
		// querying again.
		if (PHONENUMBER == null) {
			PHONENUMBER = "00000000000";
		}
		
		UnityPlayer.UnitySendMessage("DeviceManager", 
					 		    		 "SetPhoneNumber", 
					 		    		 PHONENUMBER);
		
	}
	
	/**
	 * Same cache-then-send pattern as the phone number, with "None" as the fallback. A missing
	 * TelephonyManager sends "None" and returns early.
	 */
	public void CallNetworkOperator(Activity activity) {
		if(NETWORKOPERATOR == null){
			TelephonyManager tpManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			if (tpManager == null) {
				NETWORKOPERATOR = "None";
				Log.d("ProjectG_GCM", "CallNetworkOperator : " + NETWORKOPERATOR);
				UnityPlayer.UnitySendMessage("DeviceManager", "SetNetworkOperator", NETWORKOPERATOR);
				
				return;
			}
			NETWORKOPERATOR = tpManager.getNetworkOperatorName();
		}
		
		Log.d("ProjectG_GCM", "CallNetworkOperator : " + NETWORKOPERATOR);
		
		// A null operator name is turned into "None" before sending, so Unity never receives null.
		if (NETWORKOPERATOR == null) {
			NETWORKOPERATOR = "None";
		}
				
		UnityPlayer.UnitySendMessage("DeviceManager", 
				"SetNetworkOperator", 
				NETWORKOPERATOR);
		
	}
	
	/**
	 * Release string of the running Android version, read once and cached.
	 */
	public void CallOSVer(Activity activity) {
		if(OSVER == null)
			OSVER = android.os.Build.VERSION.RELEASE;
		
		Log.d("ProjectG_GCM", "CallOSVer : " + OSVER);
		
		UnityPlayer.UnitySendMessage("DeviceManager", 
								 		    "SetOSVer", 
								 		    OSVER);
		
	}
	
	/**
	 * Builds "manufacturer/model", for example a maker "Acme" and model "X1" give "Acme/X1".
	 */
	public void CallDeviceModel(Activity activity) {
		if(DEVICEMODEL == null)
			DEVICEMODEL = android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL;
		
		Log.d("ProjectG_GCM", "CallDeviceModel : " + DEVICEMODEL);
		
		UnityPlayer.UnitySendMessage("DeviceManager", 
				    				 "SetDeviceModel", 
				    				 DEVICEMODEL);
	}
	
	/**
	 * Always sends "None"; no hardware identifier is read.
	 */
	public void CallDeviceID(Activity activity) {
		DEVICEID = "None";
		UnityPlayer.UnitySendMessage("DeviceManager", 
									 "SetDeviceID", 
									 DEVICEID);
	}
	
	/**
	 * Prefers the SIM country ISO. Without a TelephonyManager it falls back to the configured
	 * locale's country.
	 */
	public void CallCountry(Activity activity) {
		if(COUNTRY == null) {
			TelephonyManager tpManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// In this branch SetCountry is sent here and again at the end of the method.
			if (tpManager == null) {
				Locale locale = getResources().getConfiguration().locale;
				COUNTRY = locale.getCountry();
				UnityPlayer.UnitySendMessage("DeviceManager", 
			    				 "SetCountry", 
			    				 COUNTRY);
			}
			else
				COUNTRY = tpManager.getSimCountryIso();
		}
		Log.d("ProjectG_GCM", "CallCountry : " + COUNTRY);
		UnityPlayer.UnitySendMessage("DeviceManager", 
	    						 "SetCountry", 
	    						 COUNTRY);
	}
	
	/**
	 * Runs on the UI thread because dialogs cannot be shown from the Unity thread that calls in.
	 * Any dialog already showing is dismissed first, so only one stays on screen.
	 */
	public void CallShowProgressBar(Activity activity, String strMessage){
		Log.d("ProjectG_GCM", "CallShowProgressBar");
		final String _strMessage = strMessage;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
					// Dismissing before replacing avoids losing the reference to a visible dialog,
					// which CallHideProgressBar could then never close.
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					mProgressDialog = ProgressDialog.show(DeviceInfoActivity.this, 
							"", 
							_strMessage, 
							true);
			}
		});
	}
	
	public void CallHideProgressBar(Activity activity) {
		Log.d("ProjectG_GCM", "CallHideProgressBar");
		
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					// The isShowing guard and catch let a hide call with no dialog, or one whose
					// window is gone, pass quietly.
					if(mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
				}
				catch(Exception e){
					e.printStackTrace();
					Log.d("ProjectG_GCM", "CallShowProgressBar Exception : " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Returns seconds since local midnight. For example, 13:05:09 gives (13*60+5)*60+9 = 47109,
	 * within 0..86399 (or one more on a leap second).
	 */
	public int CallGetSystemSecond(Activity activity) {
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		Log.d("ProjectG_GCM", "CallGetSystemSecond : " + now.toString());
		return (now.hour * 60 + now.minute) * 60 + now.second;
	}
	
	/**
	 * Creates the Pati singleton for this activity and reports launch only when initSDK succeeds.
	 * On failure it logs, and later Pati calls still use the created instance.
	 */
	void PatiSDKInit()
	{
		Pati.createInstance(DeviceInfoActivity.this);
		if (Pati.getInstance().initSDK()) {
			Pati.getInstance().gameLaunched();
			Log.d("ProjectG_GCM", "Pati SDK init success");
		}
		else {
			Log.d("ProjectG_GCM", "Pati SDK init fail");
		}
	}
	
	/**
	 * Upgrades a guest by signing up email and password with Pati. Success echoes the original
	 * request JSON to REP_GUEST_MIGRATION, and a missing field sends GUEST_MIGRATION_ERROR "-999"
	 * without calling the SDK.
	 */
	public void CallMigration(Activity activity, String json) {
		
		String email = "";
		String password = "";
		
		final String returnJson = json;
		try{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
			
		}catch (Exception e) {
			Log.d("ProjectG_GCM", "CallMigration" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", "-999");
			return;
		}
		
		AuthInfo auth = new AuthInfo();
		auth.setPati(email, password);

	    Pati.getInstance().signupPati(auth, new Callback.SignupPati() {
	        @Override
	        public void onSignupSuccess(int uid, int timestamp, String token, JSONObject result) {
	        	// returnJson is a final copy of the argument because the anonymous callback can
	        	// only capture final locals.
	        	UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_MIGRATION", returnJson);
	        }
	        @Override
	        public void onSignupFailure(int errorCode, String errorMessage) {
	        	UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", ""+errorCode);
	        }
	    });
		
	}
	
	/**
	 * Same request format and replies as CallMigration, but it attaches the credentials to the
	 * current account with addAuth instead of creating a new signup.
	 */
	public void CallMigrationAlreadyMember(Activity activity, String json) {
		String email = "";
		String password = "";
		
		final String returnJson = json;
		try{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
			
		}catch (Exception e) {
			Log.d("ProjectG_GCM", "CallMigration" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", "-999");
			return;
		}
		AuthInfo auth = new AuthInfo();
		auth.setPati(email, password);
		Pati.getInstance().addAuth(auth, new Callback.AddAuth() {
		    @Override
		    public void onAddAuthSuccess() {
		    	UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_MIGRATION", returnJson);
		    }
		    @Override
		    public void onAddAuthFailure(int errorCode, String errorMessage) {
		    	UnityPlayer.UnitySendMessage("DeviceManager", "GUEST_MIGRATION_ERROR", ""+errorCode);
		    }
		});
	}
	
	/**
	 * Reports "1" when the SDK can auto-login and "0" otherwise, to
	 * DeviceManager.REP_CHECK_ACCOUNT.
	 */
	public void CallCheckAccount(Activity activity) {
		
		boolean bExistAccount = Pati.getInstance().isEnableAutoLogin();
		
		Log.d("ProjectG_GCM", "CallCheckAccount" + bExistAccount);
		
		UnityPlayer.UnitySendMessage("DeviceManager", "REP_CHECK_ACCOUNT", bExistAccount ? "1" : "0");
	}
	
	/**
	 * Logs in as guest without auto-login and sends the SDK's result JSON to REP_GUEST_REGIST. The
	 * json argument is only logged and kept for the retry.
	 */
	public void CallGuestRegist(Activity activity, String json) {
		
		Log.d("ProjectG_GCM", "CallGuestRegist" + json);
		
		final Activity tempActivity = activity;
		final String tempJson = json;
		
		AuthInfo auth = new AuthInfo();
		auth.setGuest();
		
		
	    Pati.getInstance().login(false, auth, new Callback.Login() {
	        @Override
	        public void onLoginSuccess(int uid, int timestamp, String token, JSONObject result) {
	        	Log.d("ProjectG_GCM", "CallGuestRegist" + result.toString());
	        	UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_REGIST", result.toString());
	        }
	        @Override
	        public void onLoginFailure(int errorCode, String errorMessage) {
	        	
	        	// Error -702 is handled by wiping the stored guest data and calling this method
	        	// again with the same arguments. Any other code goes to REGIST_ERROR.
	        	if( errorCode == -702 ) {
	        		Pati.getInstance().removeGuestInfoPermanently();
	        		CallGuestRegist(tempActivity, tempJson);
	        	}
	        	else {
	        		UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", ""+errorCode);
	        	}
	        }
	    });
	    
	    
	}
	
	/**
	 * Signs up with email and password from the JSON. It has the same -702 wipe-and-retry rule as
	 * CallGuestRegist and reports success to REP_REGIST_ACC_SUCCESS.
	 */
	public void CallRegist(Activity activity, String json) {
		
		Log.d("ProjectG_GCM", "CallRegist");

		AuthInfo auth = new AuthInfo();
		String email = "";
		String password = "";
		
		final Activity tempActivity = activity;
		final String tempJson = json;
		try{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
			
		}catch (Exception e) {
			Log.d("ProjectG_GCM", "CallLogin" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", "-999");
			return;
		}
		
		
		auth.setPati(email, password);
		
	    Pati.getInstance().signupPati(auth, new Callback.SignupPati() {
	        @Override
	        public void onSignupSuccess(int uid, int timestamp, String token, JSONObject result) {
	        	UnityPlayer.UnitySendMessage("DeviceManager", "REP_REGIST_ACC_SUCCESS", result.toString());
	        }
	        @Override
	        public void onSignupFailure(int errorCode, String errorMessage) {
	        	if( errorCode == -702 ) {
	        		Pati.getInstance().removeGuestInfoPermanently();
	        		CallRegist(tempActivity, tempJson);
	        	}else {
	        		UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", ""+errorCode);
	        	}
	        }
	    });
	    
	    
	}
	
	/**
	 * Guest login with auto-login on; success sends the SDK result JSON to REP_GUEST_LOGIN, and
	 * failure sends the numeric code to LOGIN_ERROR.
	 */
	public void CallGuestLogin(Activity activity) {
		
		Log.d("ProjectG_GCM", "CallGuestLogin");
		
		boolean bAutoLogin = true;
		
		AuthInfo auth = new AuthInfo();
		auth.setGuest();
		

	    Pati.getInstance().login(bAutoLogin, auth, new Callback.Login() {
	        @Override
	        public void onLoginSuccess(int uid, int timestamp, String token, JSONObject result) {
	        	Log.d("ProjectG_GCM", "CallGuestLogin " + result);
	        	UnityPlayer.UnitySendMessage("DeviceManager", "REP_GUEST_LOGIN", result.toString());
	        	
	        }
	        @Override
	        public void onLoginFailure(int errorCode, String errorMessage) {
	        	UnityPlayer.UnitySendMessage("DeviceManager", "LOGIN_ERROR", ""+errorCode);
	        }
	    });
	    
	}
	
	/**
	 * Needs email, password and AutoLogin in the JSON. Any missing or mistyped field stops before
	 * the SDK call.
	 */
	public void CallLogin(Activity activity, String json) {
		Log.d("ProjectG_GCM", "CallLogin");
		
		String email = "";
		String password = "";
		boolean bAutoLogin = true;
		
		try{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			password = data.getString("password");
			// Any nonzero AutoLogin turns auto-login on, e.g. 0 gives false and 2 gives true.
			bAutoLogin = data.getInt("AutoLogin") != 0;
			
		}catch (Exception e) {
			Log.d("ProjectG_GCM", "CallLogin" + e.getMessage());
			// A malformed request reports REGIST_ERROR "-999" here, while SDK failures below
			// report LOGIN_ERROR.
			UnityPlayer.UnitySendMessage("DeviceManager", "REGIST_ERROR", "-999");
			return;
		}
		
		AuthInfo auth = new AuthInfo();
		
		auth.setPati(email, password);
		
		Pati.getInstance().login(bAutoLogin, auth, new Callback.Login() {
	        @Override
	        public void onLoginSuccess(int uid, int timestamp, String token, JSONObject result) {
	        	Log.d("ProjectG_GCM", "CallLogin" + result);
	        	
	        	UnityPlayer.UnitySendMessage("DeviceManager", "REP_LOGIN", result.toString());
	        }
	        @Override
	        public void onLoginFailure(int errorCode, String errorMessage) {
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGIN_ERROR", ""+errorCode);
	        }
	    });
		
	}
	
	/**
	 * Reads curPassword and newPassword. Success sends an empty string to REP_CHANGE_PASS, and
	 * failure sends the code, or -999 when the JSON is malformed.
	 */
	public void CallChangePassword(Activity activity, String json) {
		Log.d("ProjectG_GCM", "CallChangePassword");
		
		String curPassword = "";
		String newPassword = "";
		
		try{
			JSONObject data = new JSONObject(json);
			
			curPassword = data.getString("curPassword");
			newPassword = data.getString("newPassword");
			
		}catch (Exception e) {
			Log.d("ProjectG_GCM", "CallChangePassword" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "CHANGE_PASS_ERROR", "-999");
			return;
		}
		
		
		Pati.getInstance().changePassword(curPassword, newPassword, new Callback.ChangePassword() {
		    @Override
		    public void onChangePasswordSuccess() {
		        UnityPlayer.UnitySendMessage("DeviceManager", "REP_CHANGE_PASS", "");
		    }
		    @Override
		    public void onChangePasswordFailure(int errorCode, String errorMessage) {
		        UnityPlayer.UnitySendMessage("DeviceManager", "CHANGE_PASS_ERROR", "" + errorCode);
		    }
		});
	}
	
	/**
	 * Asks the SDK to start password recovery for the email field. Replies go to REP_FORGOT_PASS
	 * or FORGOT_PASS_ERROR with the code.
	 */
	public void CallForgotPassword(Activity activity, String json) {
		
		Log.d("ProjectG_GCM", "CallForgotPassword" + json);
		
		String email = "";
		
		try{
			JSONObject data = new JSONObject(json);
			
			email = data.getString("email");
			
		}catch (Exception e) {
			Log.d("ProjectG_GCM", "CallForgotPassword" + e.getMessage());
			UnityPlayer.UnitySendMessage("DeviceManager", "FORGOT_PASS_ERROR", "-999");
			return;
		}
		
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
	
    /**
     * Wipes guest data locally and reports LOGOUT_SUCCESS at once, with no SDK callback involved.
     */
    public void CallLogoutGuest(Activity activity) {
    	Pati.getInstance().removeGuestInfoPermanently();
		UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_SUCCESS", "Logout");
	}
    
	public void CallLogout(Activity activity) {
		Pati.getInstance().logout(new Callback.Logout()
		{
			@Override
		    public void onLogoutSuccess() {
				UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_SUCCESS", "Logout");
		    }
			
		    @Override
		    public void onLogoutFailure(int errorCode, String errorMessage) {
		    	// Unlike the other error replies, this sends the SDK's message text rather than
		    	// its numeric code.
		    	UnityPlayer.UnitySendMessage("DeviceManager", "LOGOUT_ERROR", errorMessage);
		    }
		});
	}
	
	public void CallCSWebOpen(Activity activity) {
		
		// Always opens the support page for the GOOGLE market value, whatever GetStore read into
		// m_StoreName.
		Pati.getInstance().openCSWebPage(Pati.MARKET.GOOGLE);
		
	}
	/**
	 * Hands the URL to whichever installed app handles ACTION_VIEW for it.
	 */
	public void CallWebOpen(Activity activity, String url) {
		
	    Intent i = new Intent(Intent.ACTION_VIEW);

	    i.setData(Uri.parse(url));

	    startActivity(i);
		
	}
	/**
	 * Forwarded only when XignCode was enabled in onCreate; otherwise it does nothing.
	 */
	public void CallCookie(Activity activity) {
	    if( m_xigncode != null ) {
	    	m_xigncode.CallCookie(activity);
	    }
	}
	
	
	
	/**
	 * Flattens a store result into one string of four fields joined by the "(*^o^*)" separator:
	 * request code, result code, result and extra. A null extra becomes empty, so a result "x"
	 * ends in "x(*^o^*)".
	 */
	private String convertToString(NIAPResult result) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(result.getRequestType().getCode());
	    sb.append("(*^o^*)");
	    sb.append(result.getResultType().getCode());
	    sb.append("(*^o^*)");
	    sb.append(result.getResult());
	    sb.append("(*^o^*)");
	    sb.append(result.getExtraValue() == null ? "" : result.getExtraValue());
	    return sb.toString();
	}
	
	/**
	 * Copies the array into a new list in the same order, keeping duplicates.
	 */
	private ArrayList<String> getCodeListFromArray(final String[] productCodes) {
	    ArrayList<String> codes = new ArrayList<String>();
	    for (final String productCode : productCodes) {
	        codes.add(productCode);
	    }
	    return codes;
	}
	
	/**
	 * Each store callback below forwards the flattened result to the NIAPUnityPlugin method of the
	 * same name; a few also log it.
	 */
	public void onPaymentCompleted(NIAPResult result) {
		Log.d("NIAP_UNITY", "onPaymentCompleted  : "  + convertToString(result));
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onPaymentCompleted", convertToString(result));
	}

	public void onReceivedProductInfos(NIAPResult result) {
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedProductInfos", convertToString(result));
	}
	
	public void onReceivedPaymentSeq(NIAPResult result) {
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedPaymentSeq", convertToString(result));
	}
	
	public void onReceivedReceipt(NIAPResult result) {
		Log.d("NIAP_UNITY", "onReceivedReceipt  : "  + convertToString(result));
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedReceipt", convertToString(result));
	}
	
	
	public void onPaymentCanceled(NIAPResult result) {
		Log.d("NIAP_UNITY", "onPaymentCanceled  : "  + convertToString(result));
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onPaymentCanceled", convertToString(result));
	}

	public void onReceivedLicenses(NIAPResult result) {
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onReceivedLicenses", convertToString(result));
	}
	
	public void onError(NIAPResult result) {
		UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onError", convertToString(result));
	}

	/**
	 * Shows the "message" field of a JSON error as a short toast. A null result shows nothing, and
	 * unparsable JSON shows the fixed fallback text.
	 */
	public void showErrorMessage(final String requestType, final String result) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        if(result != null) {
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

	/**
	 * Builds a multi-line toast from the descriptions of the result and request codes. Any
	 * exception while building, such as an unknown code, shows the fallback text instead.
	 */
	public void showResultMessage(final String requestType, final String resultType, final String result, final String extra) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        String resultMessage;
		        try {
		            StringBuilder sb = new StringBuilder();
		            sb.append("[ "+ NIAPResultType.getObjFromCode(resultType).getDesc() + " ]");
		            sb.append("\n요청타입 : "+ NIAPRequestType.getObjFromCode(requestType).getDesc());
		            sb.append("\n결과 : "+ result);
		            if(!TextUtils.isEmpty(extra)) {
		                sb.append("\nextra : "+ extra);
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

	/**
	 * Shows the boolean as a short toast, for example true gives "결과 : true".
	 */
	public void showResultMessage(final boolean result) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        String resultMessage = "결과 : "+ result;
		        Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();
		    }
		});
	}

	/**
	 * Shown from SetSecurity when XignCode's Init returns true; it is posted to the UI thread
	 * because Toast needs it.
	 */
	public void ShowXigncodeErrorMessage() {
		runOnUiThread(new Runnable() {
			@SuppressLint("ShowToast")
			@Override
			public void run() {
				Toast toast = Toast.makeText(DeviceInfoActivity.this, "Illegal program has been detected by XIGNCODE3.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		});
	}

}
