/*
 * Bridges in-app payments to Unity through a lazily created singleton. Init stores the app id, and
 * SetContext binds the activity, which also serves as the Unity sender, and fetches the payment
 * plugin in release mode. Both must run before PaymentRequest. PaymentRequest builds a parameter
 * string from the app and product ids, sends it, and reports results to the TStoreUnityPlugin
 * object as REP_PAYMENT or REP_PAYMENT_ERROR.
 */
package com.skplanet.iap.unity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.skplanet.dev.guide.helper.ParamsBuilder;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.obtaRel.IUnitySender;

import org.json.JSONObject;

public class TStoreIAB 
{
	 IUnitySender _unitySender;
	 private IapPlugin mPlugin = null;
	 private Activity mainActivity = null;
	 private String appId;
	 private static String UNITY_PLUGIN_NAME = "TStoreUnityPlugin";
	 /**
	  * Reset to 0 by each PaymentRequest and set to -1 when the request cannot be dispatched.
	  */
	 private int ret_code;
	 
	 static TStoreIAB _instance = null;
	 public static TStoreIAB instance()
	 {
		  if(_instance == null)
			  _instance = new TStoreIAB();
		 
		  return _instance;
	 }
	 
	 public void Init(String appid)
	 {
		 this.appId = appid;
		 Log.d("testLog", appid);
	 }
	 public void SetContext(Activity act)
	 {
		 Log.d("testLog", "setcontext");
		 
		// The activity must implement IUnitySender or this cast throws; the null check below only
		// catches a null activity.
		_unitySender = (IUnitySender)act;
		if(_unitySender == null)
			 Log.d("testLog", " _unitySender == null");
		else 
			 Log.d("testLog", " _unitySender");
		
		this.mainActivity = act;
		if(mainActivity == null)
			Log.d("testLog", " mainActivity == null");
		else
			Log.d("testLog", " mainActivity");
		
		mPlugin = IapPlugin.getPlugin(act, "release");
		if(mPlugin == null)
			Log.d("testLog", " mPlugin == null");
		else
			Log.d("testLog", " mPlugin");
	 }
	 
	 private String makeRequest(String pid)
	 {
		ParamsBuilder pb = new ParamsBuilder();
		// The app id is trimmed and upper-cased, while the product id is only trimmed: an appId of
		// " abc " and a pid of " p1 " give ABC and p1. The remaining three keys are sent empty.
		pb.put("appid", this.appId.trim().toUpperCase()).put("product_id", pid.trim());
		pb.put("product_name", "");
		pb.put("tid", "");
		pb.put("bpinfo", "");
		return pb.build();
	}
	
	public int  PaymentRequest(String pid)
	{
		Log.d("testLog", " PaymentRequest pid" + pid);
		this.ret_code = 0;
		String parameter = makeRequest(pid);
		Log.d("testLog", parameter);

		Bundle req = this.mPlugin.sendPaymentRequest(parameter, new IapPlugin.RequestCallback() 
		{
		   @Override
			public void onResponse(IapResponse data) 
		   {
			 try 
			 {
				 Log.d("testLog", " PaymentRequest response");
				JSONObject jo = new JSONObject(data.getContentToString());
				JSONObject result = jo.getJSONObject("result");
				String code = result.getString("code");
				 // Only result code 0000 counts as success and forwards the whole result object;
				 // any other code is passed on as the error text.
				 if(code.equals("0000"))
				 {
					 Log.d("testLog", " PaymentRequest ok");
					 _unitySender.CallUnity(UNITY_PLUGIN_NAME, "REP_PAYMENT", result.toString());
				 }
				 else
				 {
					 Log.d("testLog", " PaymentRequest error" + code);
					 _unitySender.CallUnity(UNITY_PLUGIN_NAME, "REP_PAYMENT_ERROR", code);
				 }
			 } 
			 catch (Exception e) 
			 {
				// Unparseable content or a missing result or code field ends up here, and the
				// exception message becomes the error text.
				e.printStackTrace();
				Log.d("testLog"," PaymentRequest error" + e.getMessage());
				_unitySender.CallUnity(UNITY_PLUGIN_NAME, "REP_PAYMENT_ERROR", e.getMessage());
			 }
		}

		 @Override
		 public void onError(String reqId, String errCode, String errMsg) 
		 {
			  Log.d("testLog"," PaymentRequest error" + errMsg);
			 _unitySender.CallUnity(UNITY_PLUGIN_NAME, "REP_PAYMENT_ERROR",errCode);
		 }
		});
			
		// The return value covers only dispatch: a null bundle or an empty req.id yields -1 plus
		// an error report, otherwise 0, and payment outcomes come only through the callback.
		if (req == null) 
		{
			Log.d("testLog"," PaymentRequest error req null");
			_unitySender.CallUnity(UNITY_PLUGIN_NAME, "REP_PAYMENT_ERROR","req null");
			this.ret_code = -1;
			return this.ret_code;
		} 
		else 
		{
			String mRequestId = req.getString("req.id");

			if ((mRequestId == null) || (mRequestId.length() == 0)) 
			{
				Log.d("testLog"," PaymentRequest error extra null");					
				// The plugin's resMessage, which may be null, is passed to Unity as the error
				// text.
				_unitySender.CallUnity(UNITY_PLUGIN_NAME, "REP_PAYMENT_ERROR",req.getString("resMessage"));
				this.ret_code = -1;
			}
		}
		
		return this.ret_code;
	} 
	
}
