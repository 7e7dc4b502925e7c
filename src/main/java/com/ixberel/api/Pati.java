/*
 * Client-side account layer for a game service: one shared instance, set up with initSDK, handles
 * login, sign-up, linking a second login method, logout, unregistering, password requests,
 * push-token registration and a support web page. Every server call is built as a JSON body,
 * wrapped in an anonymous HttpRequest whose onSuccess/onFailure overrides report to a
 * caller-supplied callback, and queued on ThreadPool, so results arrive asynchronously. Login
 * state lives in _auth and _loggedin and is set by postLoginProcess. Persistent data (last auth
 * type, session cookie, guest credentials, last push token) sits in SharedPreferences under keys
 * hashed with the request base URL. initSDK must succeed before most other calls, because it sets
 * _gameId, _deviceId and _pref.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public final class Pati {
	/**
	 * Auth types are saved to preferences by ordinal and read back with values()[ordinal], so
	 * reordering these constants would change how stored values are read.
	 */
	public enum AUTHTYPE { GUEST, PATIFRIENDS, KAKAO };
	public enum GENDER { Unknown, MALE, FEMALE };
		
	/**
	 * Each store constant carries the short string sent as the market parameter of the support
	 * page URL.
	 */
	public enum MARKET {
		GOOGLE("GOOG"), NAVERSTORE("NStore"),
		TSTORE("SK"), OLLEHMARKET("KT"), UPLUSSTORE("LG"),
		OTHER("");
		
		private String _marketStr;
		private MARKET(String marketStr) {
			_marketStr = marketStr;
		}
		
		public String getMarketString() { return _marketStr;}
		/**
		 * Only OTHER accepts a new name, and null is ignored. Enum constants are shared, so the
		 * name stays set for every later use of OTHER in the process.
		 */
		public MARKET setOtherMarketName(String marketName) {
			if(this.equals(OTHER) && marketName != null) {
				_marketStr = marketName;
			}
			return this;
		}
	}
	
	///////////////////////////////////////////////////////////
	//
	//	Singleton Pattern
	//
	///////////////////////////////////////////////////////////
	private static Pati _sharedInstance;
	/**
	 * Replaces any earlier instance. getInstance returns null until this has been called.
	 */
	public static void createInstance(Context context) { _sharedInstance = new Pati(context);}
	public static Pati getInstance() { return _sharedInstance; }
	
	///////////////////////////////////////////////////////////
	//
	//	Members
	//
	///////////////////////////////////////////////////////////
	private Context _context;
	private int _gameId;
	private String _deviceId;
	private SharedPreferences _pref;

	/**
	 * Set by postLoginProcess and addAuth, and cleared by logout. isGuest and openCSWebPage read
	 * it.
	 */
	private AuthInfo _auth;
	private boolean _loggedin;
	private boolean _testMode;

	/**
	 * These are raw key names. They are always passed through getSharedPreferenceKey before
	 * reaching preferences, so the stored keys are hashes.
	 */
	private static String kLastTokenKey = "PushToken";
	private static String kLastAuthType = "PatiLastAuthType";
	private static String kLastSessionStr = "PatiSessionString";
	private static String kGuestID = "PatiGuestID";
	private static String kGuestToken = "PatiGuestToken";
	
	///////////////////////////////////////////////////////////
	//
	//	Constructor
	//
	///////////////////////////////////////////////////////////
	public Pati(Context context) {
		_context = context;
	}

	/**
	 * Uses the built-in GCM sender number from Constants.
	 */
	public boolean initSDK() {
		// fixed value. DO NOT MODIFY.
		return initSDK(Constants.kDefaultGCMProjectNumber);
	}
	
	/**
	 * Steps run in order and any failure returns false: context check, permission check, game id
	 * and client key from encrypted manifest metadata, GCM registration, device id, then
	 * preferences and the saved session cookie. _pref is assigned only near the end, so methods
	 * that touch preferences need this to have returned true.
	 */
	public boolean initSDK(String gcmProjectNumber) {
		// check meta data info
		if(_context == null) {
			Log.e(Constants.kTAG, "instance created with null context");
			return false;
		}
		
		if(!Utility.checkPermissions(_context)) {
			return false;
		}
		
		try{
			// A missing metadata entry or a missing key throws here. The catch turns that into a
			// logged false return.
			JSONObject jObj = Utility.decryptManifestMetaData(_context);
			_gameId = jObj.getInt(Constants.kManifestKeyGameid);
			HttpRequest.setClientKey(jObj.getString(Constants.kManifestKeyClientKey));
		}
		catch (Exception e) {
			Log.e(Constants.kTAG, "game data not found errorMsg: " + e.getMessage());
			return false;
		}
		
		// check args
		if(gcmProjectNumber == null) {
			Log.e(Constants.kTAG, "init value can not be null");
			return false;
		}

		// GCM service
		GCMRegistrar.register(_context, gcmProjectNumber);
		
		// store device id and information from props
		_deviceId = Utility.getDeviceId(_context);
		// Falls back to the Wi-Fi MAC address when no device id is available. Without either,
		// setup fails, because the device id is sent in every login request body.
		if (_deviceId==null) {
			_deviceId = Utility.getWiFiMAC(_context);
			if (_deviceId==null) {
				Log.e(Constants.kTAG, "internet unavailable");
				return false;
			}
		}
		
		// Preferences are opened before the cookie is read, because getSharedPreferenceKey output
		// is needed to find the saved session.
		_pref = _context.getSharedPreferences(Constants.kPrefFileName, Activity.MODE_PRIVATE);
		// retrieve last session cookie
		HttpRequest.setSessionCookie(_pref.getString(getSharedPreferenceKey(kLastSessionStr), null));
		return true;
	}
	
	/**
	 * Must follow a successful initSDK, because it reads _pref. A manifest dev-URL entry, when
	 * present, overrides the built-in test base URL.
	 */
	public void setTestMode() {
	    String baseUrl = "http://apitest.gamepublisher.example:8080";
	    
	    // check manifest metadata for dev server url
	    JSONObject jObj = Utility.decryptManifestMetaData(_context);    
	    // optString returns the built-in URL when the metadata has no dev-URL entry.
	    if (jObj!=null)
	        baseUrl = jObj.optString(Constants.kManifestKeyDevUrl, baseUrl);
	    
		// The session cookie is read again after the switch, so the preference key is computed
		// from the base URL in effect after HttpRequest.setTestMode.
		HttpRequest.setTestMode(baseUrl);
		// retrieve last session cookie for test mode
		HttpRequest.setSessionCookie(_pref.getString(getSharedPreferenceKey(kLastSessionStr), null));
		_testMode = true;
	}
	
	public void gameLaunched() {
		// Reports a "launched" referrer event tagged with this game's id.
		Utility.sendReferrer(_context, "launched", _gameId);
	}
	
	// kakao
	public boolean loggedInKakaoUid(final long uid, final String accessToken, final String refreshToken,
								 final Callback.Login callback) {
		// validate
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		// Empty strings are rejected as well as nulls. Both tokens are sent to the server and kept
		// in the AuthInfo built on success.
		if(accessToken == null || accessToken.length() == 0 || refreshToken == null || refreshToken.length() == 0) {
			Log.e(Constants.kTAG, "invalid token parameter for loggedInKakaoUid().");
			return false;
		}
		
		// preparing data for post processing.
		final String referrer = _context.getSharedPreferences(Constants.kPrefFileName, Activity.MODE_PRIVATE).getString(Constants.kReferrer, null);
		
		// Unlike login, this posts to a fixed path without the game id in it and sends the game id
		// in the body. It builds the body and AuthInfo only from the KAKAO uid and its tokens.
		JSONObject jsonObj = new JSONObject();
		String reqUrl = "/login";
		
		try {
			// set basic login information : devid, os, ver, model
			jsonObj.put("gameId", _gameId);
			jsonObj.put("uid", uid);
			jsonObj.put("os", Utility.getOSName());
			jsonObj.put("ver", Utility.getOSVersion());
			jsonObj.put("model", Utility.getDeviceModel());
			jsonObj.put("deviceId", _deviceId);
			jsonObj.put("kakaoaccess", accessToken);
			jsonObj.put("kakaorefresh", refreshToken);
			
			if(referrer != null) {
				jsonObj.put("referrer", referrer);
				jsonObj.put("packagename", _context.getPackageName());
			}
		} catch (JSONException e) {
			callback.onLoginFailure(-800, e.getMessage());
			return true;
		}
		
		// The AuthInfo is built only after the server accepts the tokens, and then goes through
		// the same postLoginProcess as the other login paths.
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
			@Override
			public void onSuccess(Object res) {
				Log.i(Constants.kTAG, "login succeeded.");
				AuthInfo authInfo = new AuthInfo();
				authInfo.setKakao(uid, accessToken, refreshToken);
				postLoginProcess(authInfo, referrer, (JSONObject)res, callback);
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "login failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				if(callback != null)
					callback.onLoginFailure(errorCode, errorMsg);
			}
		};
		
		ThreadPool.execute(req);			
		
		return true;
	}
	
	/**
	 * Returns false only when callback is null, or when already logged in without autoLogin (after
	 * reporting -704). Any other early failure is reported through the callback and still returns
	 * true.
	 */
	public boolean login(boolean autoLogin, AuthInfo authInfo, final Callback.Login callback) {
		// validate
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		// With autoLogin a second login is allowed, so an existing session can be refreshed.
		if(_loggedin && !autoLogin) {
			callback.onLoginFailure(-704, "already loggedin");
			return false;
		}
				
		// preparing data for post processing.
		final String referrer = _pref.getString(Constants.kReferrer, null);
		
		// Only the /refreshauth auto-login keeps the session cookie. Guest and new logins send
		// their credentials in the body instead.
		boolean useCookie = true;
		
		JSONObject jsonObj = new JSONObject();
		String reqUrl = "/c/" + _gameId;
		
		try {
			// set basic login information : devid, os, ver, model
			jsonObj.put("deviceid", _deviceId);
			jsonObj.put("os", Utility.getOSName());
			jsonObj.put("ver", Utility.getOSVersion());
			jsonObj.put("devmodel", Utility.getDeviceModel());
			jsonObj.put("devemail", Utility.getMarketAccount(_context));
			jsonObj.put("phone", Utility.getPhoneNumber(_context));
			jsonObj.put("country", Utility.getCountryCode(_context));
			
			if(referrer != null) {
				jsonObj.put("referrer", referrer);
				jsonObj.put("packagename", _context.getPackageName());
			}
			
			// Checked once and used by both branches. Guest info counts as present only when both
			// the stored id and the stored token exist.
			final boolean isGuestAccountExists =  existsGuestInfoFromPref();
			if(autoLogin) {
				// don't need to add auth info.
				// login with auth type
				authInfo = new AuthInfo(AUTHTYPE.values()[_pref.getInt(getSharedPreferenceKey(kLastAuthType), 0)]);
				// An auto-login ignores the authInfo argument. The type is rebuilt from the saved
				// ordinal, which defaults to 0 (GUEST), and saved guest credentials choose
				// /guestlogin over /refreshauth.
				if(!isGuestAccountExists) {
					reqUrl += "/refreshauth";
				} else {
					reqUrl += "/guestlogin";
					useCookie = false;
					jsonObj.put("uid", _pref.getString(getSharedPreferenceKey(kGuestID), null));
					jsonObj.put("guesttoken", _pref.getString(getSharedPreferenceKey(kGuestToken), null));
				}
			}
			else {
				// if new login
				// 1. valid authinfo check
				// 2. already guest account exists?
				if(authInfo == null) {
					// Errors found after the callback check go to the callback and return true, so
					// the return value says only whether the call was accepted.
					callback.onLoginFailure(-706, "authinfo cannot be null");
					return true;
				}
				
				// can't guest login with exists guest id and token in local storage.
				if(isGuestAccountExists) {
					// A second guest or Pati login is refused while guest credentials are stored,
					// so stored guest data is not replaced by a new account.
					callback.onLoginFailure(-702, "guest account exists");
					return true;
				}
				
				// Only GUEST and PATIFRIENDS may start a fresh login here. KAKAO and any other
				// type get -703.
				useCookie = false;
				switch(authInfo.getAuthType()) {
					case GUEST:{
						reqUrl += "/guestlogin";
						break;
					}
					case PATIFRIENDS: {
						reqUrl += "/login";							
						jsonObj.put("authtype", "pati");
						jsonObj.put("email", authInfo.getPatiEmail()).put("passwd", authInfo.getPatiPassword());
						break;
					}
					default:{
						callback.onLoginFailure(-703, "not allowed authType for method");
						return true;
					}
				}
			}
		} catch (JSONException e) {
			callback.onLoginFailure(-800, e.getMessage());
			return true;
		}
		
		// Copied into a final local because authInfo is reassigned above and the anonymous request
		// class can only capture effectively final values.
		final AuthInfo fAuth = authInfo;
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj, useCookie) {
			@Override
			public void onSuccess(Object res) {
				Log.i(Constants.kTAG, "login succeeded.");
				postLoginProcess(fAuth, referrer, (JSONObject)res, callback);
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "login failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				if(callback != null)
					callback.onLoginFailure(errorCode, errorMsg);
			}
		};
		
		ThreadPool.execute(req);			
		
		return true;
	}
	
	/**
	 * Links a Pati account to the logged-in user. Any auth type other than PATIFRIENDS is refused
	 * with -703.
	 */
	public boolean addAuth(final AuthInfo auth, final Callback.AddAuth callback) {
		// validate
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		if(!_loggedin) {
			callback.onAddAuthFailure(-705, "login required");
			return true;
		}
		
		JSONObject jsonObj = new JSONObject();
		String reqUrl = "/c/" + _gameId + "/addauth";
		
		try {
			switch(auth.getAuthType()) {
				case PATIFRIENDS:{
					jsonObj.put("authtype", "pati");
					jsonObj.put("email", auth.getPatiEmail());
					jsonObj.put("passwd", auth.getPatiPassword());
					break;
				}				
				default:{
					callback.onAddAuthFailure(-703, "not allowed authType for method");
					return true;
				}
			}
		} catch (JSONException e) {
			callback.onAddAuthFailure(-800, e.getMessage());
			return true;
		}
		
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
			@Override
			public void onSuccess(Object result) {
				// The new AuthInfo takes the uid of the current session before it replaces _auth,
				// so the user keeps the same id after linking.
				auth.setUid((int)_auth.getUid());
				_auth = auth;
				// update auth info to local storage 
				SharedPreferences.Editor editor = _pref.edit();
				editor.putInt(getSharedPreferenceKey(kLastAuthType), auth.getAuthType().ordinal());
				editor.commit();
				
				// Once another login method is linked, the guest credentials are dropped, so later
				// auto-logins use /refreshauth instead of /guestlogin.
				removeGuestInfoFromPref();
				callback.onAddAuthSuccess();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "addAuth failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				if(callback != null)
					callback.onAddAuthFailure(errorCode, errorMsg);
			} 
		};
		ThreadPool.execute(req);
		return true;
	}
	
	/**
	 * Creates a Pati account. It is refused only when a guest account is stored and no one is
	 * logged in. A logged-in guest may sign up, and the guest data is removed on success.
	 */
	public boolean signupPati(final AuthInfo auth, final Callback.SignupPati callback) {
		// validate
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		if(!_loggedin && existsGuestInfoFromPref()) {
			callback.onSignupFailure(-702, "guest account exists");
			return true;
		}
		
		JSONObject jsonObj = new JSONObject();
		String reqUrl = "/c/" + _gameId + "/signup2";
		final String referrer = _pref.getString(Constants.kReferrer, null);
		
		try {
			jsonObj.put("email", auth.getPatiEmail());
			jsonObj.put("passwd", auth.getPatiPassword());
			String nick = auth.getPatiNick();
			// A null nickname is sent as an empty string so the "nick" field is always present.
			if(nick==null) nick = "";
			jsonObj.put("nick", nick);
			jsonObj.put("deviceid", _deviceId);
			jsonObj.put("os", Utility.getOSName());
			jsonObj.put("ver", Utility.getOSVersion());
			jsonObj.put("devmodel", Utility.getDeviceModel());
			jsonObj.put("devemail", Utility.getMarketAccount(_context));
			jsonObj.put("phone", Utility.getPhoneNumber(_context));
			jsonObj.put("country", Utility.getCountryCode(_context));
			
			if(referrer != null) {
				jsonObj.put("referrer", referrer);
				jsonObj.put("packagename", _context.getPackageName());
			}
		}		
		catch(JSONException e) {
			Log.e(Constants.kTAG, e.getMessage());
			return false;
		}
		
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
			@Override
			public void onSuccess(Object res) {
				Log.i(Constants.kTAG, "signup succeeded.");
				removeGuestInfoFromPref();
				postLoginProcess(auth, referrer, (JSONObject)res, callback);
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "signup failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				if(callback != null)
					callback.onSignupFailure(errorCode, errorMsg);				
			}
		};
		ThreadPool.execute(req);
		return true;
	}
	
	/**
	 * Needs a logged-in, non-guest user. State is cleared only after the server confirms the
	 * logout.
	 */
	public boolean logout(final Callback.Logout callback) {
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		if(!_loggedin) {
			callback.onLogoutFailure(-705, "login required");
			return true;			
		}
		
		// Guests cannot log out, since their identity exists only as the stored guest credentials.
		if(isGuest()) {
			callback.onLogoutFailure(-701, "guest unavailable");
			return true;
		}
		
		String reqUrl = "/logout";
		HttpRequest req = new HttpRequest(reqUrl, true, null) {
			@Override
			public void onSuccess(Object result) {
				Log.i(Constants.kTAG, "logout succeeded.");
				// logout auth
				_auth = null;
				_loggedin = false;
				
				// remove push registered token
				removePushTokenDataFromPref();
				
				// clear cookie
				if(isEnableAutoLogin()) {
					// Saved auth type and session are wiped only when isEnableAutoLogin found them
					// usable. Otherwise they stay in preferences.
					removeLastAuthDataFromPref();
					HttpRequest.clearCookie();
				}				
				
				if(callback != null)
					callback.onLogoutSuccess();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "logout failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				if(callback != null)
					callback.onLogoutFailure(errorCode, errorMsg);
			}
		};
		ThreadPool.execute(req);

		return true;
	}
	
	/**
	 * Needs an existing _auth. Only KAKAO sessions reach the server request. GUEST gets -701,
	 * PATIFRIENDS gets -700, and the default branch returns false.
	 */
	public boolean unregister(final Callback.Unregister callback) {
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		if(_auth == null) {
			// login required
			Log.e(Constants.kTAG, "login first");
			return false;
		}
		
		// The default label comes before the KAKAO case, but Java picks a case by value, not by
		// order, so KAKAO still reaches its own break.
		switch(_auth.getAuthType()) {
			case GUEST:{
				callback.onUnregisterFailure(-701, "guest unavailable");
				return true;
			}
			case PATIFRIENDS:{
				callback.onUnregisterFailure(-700, "not supported yet");
				return true;
			}
			default:{
				// login required
				Log.e(Constants.kTAG, "login first");
				return false;
			}
			case KAKAO:{
				break;
			}
		}
		
		// The request body is null, so only the session identifies the user.
		String reqUrl = "/unregister";
		HttpRequest req = new HttpRequest(reqUrl, true, null) {
			@Override
			public void onSuccess(Object result) {
				Log.i(Constants.kTAG, "unregister succeeded.");
				removePushTokenDataFromPref();
				if(isGuest()) {
					removeGuestInfoFromPref();
				}

				if(callback != null)
					callback.onUnregisterSuccess();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "unregister failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				if(callback != null)
					callback.onUnregisterFailure(errorCode, errorMsg);
			}
		};
		ThreadPool.execute(req);
		
		return true;
	}

	/**
	 * Needs no login. A null email is passed to JSONObject.put, which removes the key instead of
	 * failing, so the body may go out empty.
	 */
	public boolean forgotPassword(String email, final Callback.ForgotPassword callback) {
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}
		
		String reqUrl = "/c/" + _gameId + "/forgotpw/request";
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("email", email);
		}
		catch(Exception e) {
			Log.e(Constants.kTAG, "");
		}
		
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
			@Override
			public void onSuccess(Object result) {
				callback.onForgotPasswordSuccess();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				callback.onForgotPasswordFailure(errorCode, errorMsg);
			}
		};
		ThreadPool.execute(req);
		
		return true;
	}
	
	/**
	 * The current and new passwords go in one request. The call returns true once it is queued,
	 * and the result comes only through the callback.
	 */
	public boolean changePassword(String curPassword, String newPassword, final Callback.ChangePassword callback) {
		if(callback == null) {
			Log.e(Constants.kTAG, "callback cannot be null");
			return false;
		}

		String reqUrl = "/c/" + _gameId + "/info/edit/password";
		JSONObject jsonObj = new JSONObject();
		
		try{
			jsonObj.put("passwd", curPassword);
			jsonObj.put("newpasswd", newPassword);
		}
		catch(Exception e) {
			callback.onChangePasswordFailure(-800, e.getMessage());
		}
		
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
			@Override
			public void onSuccess(Object result) {
				callback.onChangePasswordSuccess();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				callback.onChangePasswordFailure(errorCode, errorMsg);
			}
		};
		ThreadPool.execute(req);
		
		return true;	
	}
	
	/**
	 * Sends the cached push token only when logged in, a token exists and it differs from the last
	 * one the server accepted. postLoginProcess calls this after every successful login.
	 */
	public void addPushToken() {
		// register push token directly
		final String pushToken = NotificationReceiver.getPushToken();
		if(!_loggedin || pushToken == null)
			return;
		
		// The stored token is removed on logout and unregister, so the next login sends the token
		// again even if it has not changed.
		String lastToken = _pref.getString(getSharedPreferenceKey(kLastTokenKey), null);
		if(lastToken != null && lastToken.equals(pushToken)) {
			Log.i(Constants.kTAG, "push token is not changed.");
			return;			
		}

		String reqUrl = "/c/" + _gameId + "/addtoken";
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("gcm", pushToken);
		}
		catch(JSONException e) {
			Log.e(Constants.kTAG, "invalid parameter for registerPushToken()");
		}
		
		HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
			@Override
			public void onSuccess(Object result) {
				Log.i(Constants.kTAG, "register push token succeeded.");
				SharedPreferences.Editor editor = _pref.edit();
				// The token is recorded only after the server accepts it, so a failed registration
				// is retried on the next call.
				editor.putString(getSharedPreferenceKey(kLastTokenKey), pushToken);
				editor.commit();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "register push token failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
			}
		};
		ThreadPool.execute(req);
	}
	
	/**
	 * Returns the receiver's cached token even when it has never been registered with the server.
	 */
	public String getPushToken() {
		// this method return cached push token in NotificationReceiver
		return NotificationReceiver.getPushToken();
	}
	
	// private methods
	private boolean updateProfile(String email, String phoneNo) {
		// Called from postLoginProcess after _loggedin is set, so this check passes on the KAKAO
		// login path.
		if(!_loggedin) {
			Log.e(Constants.kTAG, "trying to update profile before login.");
			return false;
		}		
		
		// Compares what the server holds with the phone number and market account read from the
		// device.
		String newPhoneNo = Utility.getPhoneNumber(_context);
		String newEmail = Utility.getMarketAccount(_context);
		
		// Sends an update when either value differs, unless the device has neither value. Empty
		// device values fall back to the server's. Example: server "010…"/"a@x", device ""/"b@x" →
		// sends phone "010…", email "b@x".
		if( !(phoneNo.equals(newPhoneNo) && email.equals(newEmail)) &&
			!(newPhoneNo.equals("") && newEmail.equals("")) ) {
			
			if(newPhoneNo.equals("")) {
				newPhoneNo = phoneNo;
			} 
			if(newEmail.equals("")) {
				newEmail = email;
			}
		
			// phone number or email address is changed.
			// update profile on server
			String reqUrl = "/profile/update";
			JSONObject jsonObj = new JSONObject();
	
			try{
				jsonObj.put("phone", newPhoneNo);
				jsonObj.put("email", newEmail);
			}
			catch(JSONException e) {
				Log.e(Constants.kTAG, "failed to parse profile information.");
				return false;
			}
			
			HttpRequest req = new HttpRequest(reqUrl, true, jsonObj) {
				@Override
				public void onSuccess(Object result) {
					Log.i(Constants.kTAG, "update profile succeeded.");
				}
				
				@Override
				public void onFailure(int errorCode, String errorMsg) {
					Log.i(Constants.kTAG, "update profile failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
				}
			};
			ThreadPool.execute(req);
			
			return true;
		} else {
			Log.i(Constants.kTAG, "no profile information to update.");
			return false;
		}
	}
	
	private void removePushTokenDataFromPref() {
		SharedPreferences.Editor editor = _pref.edit();
		editor.remove(getSharedPreferenceKey(kLastTokenKey));
		editor.commit();
	}
	
	/**
	 * Both the id and the token must be stored. Either one alone counts as no guest account.
	 */
	private boolean existsGuestInfoFromPref() {
		if(_pref.contains(getSharedPreferenceKey(kGuestID)) &&
		   _pref.contains(getSharedPreferenceKey(kGuestToken)) )
			return true;
		else
			return false;
	}
	
	/**
	 * Public entry point for clearing stored guest credentials. After this, login can no longer
	 * resume that guest account.
	 */
	public void removeGuestInfoPermanently() {
		removeGuestInfoFromPref();
	}
	
	private void removeGuestInfoFromPref() {
		SharedPreferences.Editor editor = _pref.edit();
		editor.remove(getSharedPreferenceKey(kGuestID));
		editor.remove(getSharedPreferenceKey(kGuestToken));
		editor.commit();
	}	
	
	/**
	 * Common success path for every login and sign-up. It sets the session, clears the used
	 * referrer, saves the auth type for auto-login, stores guest credentials, picks the token and
	 * uid to report, then registers the push token.
	 */
	private void postLoginProcess(AuthInfo auth, String referrer, JSONObject loginResult, Callback.Login callback) {
		try {
			// Set before the result is parsed, so the updateProfile and addPushToken calls below
			// see a logged-in session.
			_auth = auth;
			_loggedin = true;
			
			if(referrer != null) {
				// remove referrer data from local
				removeReferrerFromPref();
			}
			
			// Stays at this value when the result has no uid. Only the KAKAO branch can leave it
			// there, because optInt falls back to it.
			int uid = Integer.MIN_VALUE;
			// org.json's optInt returns 0 when "time" is missing or not a number.
			int timestamp = loginResult.optInt("time");
			
			SharedPreferences.Editor editor = _pref.edit();
			// store last authtype
			editor.putInt(getSharedPreferenceKey(kLastAuthType), auth.getAuthType().ordinal());
			editor.commit();

			// Takes "servertoken" when present, otherwise "token", and an empty string when
			// neither exists.
			String authToken = "";

			if(loginResult.has("servertoken"))
				authToken = loginResult.getString("servertoken");
			else
				authToken = loginResult.optString("token");

			// GUEST and PATIFRIENDS need a uid in the result and throw otherwise. KAKAO reads it
			// optionally and reports the KAKAO uid from AuthInfo to the callback instead.
			switch (auth.getAuthType()) {
				case GUEST: {
						// Saving the returned id and guest token lets a later auto-login call
						// /guestlogin with them.
						uid = loginResult.getInt("uid");
						String guesttoken = loginResult.getString("guesttoken");
						// save guest information to local
						editor.putString(getSharedPreferenceKey(kGuestID), String.valueOf(uid));
						editor.putString(getSharedPreferenceKey(kGuestToken), guesttoken);
						editor.commit();
						callback.onLoginSuccess(uid, timestamp, authToken, loginResult);
					}
					break;

				case PATIFRIENDS:
					uid = loginResult.getInt("uid");
					callback.onLoginSuccess(uid, timestamp, authToken, loginResult);
					break;

				case KAKAO:{
						// KAKAO results may carry email and phone. updateProfile sends them to the
						// server only when they differ from the device's values.
						uid = loginResult.optInt("uid", Integer.MIN_VALUE);
						// KAKAO authtype has email, phone info. Try to update.
						updateProfile(loginResult.optString("email"),
								loginResult.optString("phone"));
						callback.onLoginSuccess((int)_auth.getKakaoUid(), timestamp, authToken, loginResult);
					}
					break;
			}
			
			// The server uid is stored even for KAKAO, so openCSWebPage and addAuth use the server
			// id rather than the KAKAO uid.
			_auth.setUid(uid);
			
			// add token
			addPushToken();
		}
		catch(JSONException e) {
			if(callback != null)
				callback.onLoginFailure(-800, e.getMessage());
		}
	}
	
	// getter
	public boolean isGuest() {
		// False before any login and after logout.
		if(_auth == null) return false;
		return AUTHTYPE.GUEST.equals(_auth.getAuthType())? true: false;
	}
	
	/**
	 * Reports whether stored data can resume the last session: GUEST needs both guest entries,
	 * PATIFRIENDS needs a saved session cookie, and KAKAO is never auto-login capable.
	 */
	public boolean isEnableAutoLogin() {
		boolean enableAutoLogin = false;
		
		String authKeyMD5 = getSharedPreferenceKey(kLastAuthType);
		if(_pref.contains(authKeyMD5)) {
			// The stored value is the ordinal written by postLoginProcess or addAuth.
			switch(AUTHTYPE.values()[_pref.getInt(authKeyMD5, 0)]) {
				case GUEST:{
					if(_pref.contains(getSharedPreferenceKey(kGuestID)) && 
					   _pref.contains(getSharedPreferenceKey(kGuestToken))) {
						enableAutoLogin = true;
					}
					break;
				}
				case PATIFRIENDS: {
					if(_pref.contains(getSharedPreferenceKey(kLastSessionStr))) {
						enableAutoLogin = true;
					}
					break;
				}
				case KAKAO:{					
					break;
				}
			}
		}
		
		return enableAutoLogin;
	}
	
	public String getDeviceIdInMd5() {
		return Utility.getDeviceIdInMD5(_context);
	}
	
	public String getDeviceIdInSha1() {
		return Utility.getDeviceIdInSHA1(_context);
	}

	/**
	 * The context passed to createInstance must be an Activity, or the cast before startActivity
	 * throws ClassCastException.
	 */
	public boolean openCSWebPage(MARKET market) {
		if(market == null) {
			Log.e(Constants.kTAG, "market can not be null");
			return false;
		}
		
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		// The URL always carries the game id, the market string and the package version, and the
		// uid is added only while logged in.
		String url = "http://ask.gamepublisher.example/cs_page/?gameid=" + _gameId + "&market=" + market.getMarketString() + "&ver=" + Utility.getPackageVersion(_context);
		if(_loggedin)
			url += "&uid=" + _auth.getUid();
		i.setData(Uri.parse(url));
		((Activity)_context).startActivity(i);
		
		return true;
	}
	
	/**
	 * Prefixing the key with the request base URL keeps test-server and live-server data under
	 * separate entries. MD5 hashing makes the stored key names opaque.
	 */
	private String getSharedPreferenceKey(String prefKey){
	    return Utility.hashDataWithAlgorithm(HttpRequest.getRequestBaseUrl()+prefKey, "MD5");
	}
	
	/**
	 * Writes under the same hashed key that initSDK and setTestMode read on startup.
	 */
	public void saveSessionCookie(String sessionString){
        SharedPreferences.Editor editor = _pref.edit();
        editor.putString(getSharedPreferenceKey(kLastSessionStr), sessionString);
        editor.commit();
	}
	
	/**
	 * Removes both items auto-login relies on, so isEnableAutoLogin returns false afterwards.
	 */
	private void removeLastAuthDataFromPref() {
		SharedPreferences.Editor editor = _pref.edit();
		editor.remove(getSharedPreferenceKey(kLastAuthType));
		editor.remove(getSharedPreferenceKey(kLastSessionStr));
		editor.commit();
	}

	/**
	 * The referrer is stored under its raw constant, not a hashed key, so it is shared across base
	 * URLs and is removed after the first login that sends it.
	 */
	private void removeReferrerFromPref(){
		SharedPreferences.Editor editor = _pref.edit();
		editor.remove(Constants.kReferrer);
		editor.commit();
	}
}
