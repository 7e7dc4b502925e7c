/*
 * Wraps the XIGNCODE client as a lazily created singleton. Init must run first, because it stores
 * the activity and the Unity sender, and every report to Unity goes through that sender. The
 * lifecycle methods pass straight through to the client. Each detection, including a failed
 * initialize, sends the same fixed message to the DeviceManager object.
 */
package com.security.xigncode;

import android.app.Activity;

import com.obtaRel.IUnitySender;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

public class XignCode implements XigncodeClientSystem.Callback
{

	private static XignCode _instance = null;
	private int Xincode_Err = 0;
	private Activity m_targetActivity = null;
	private IUnitySender m_unitySender = null;
	public static XignCode instance() {
		if( _instance == null ) {
			_instance = new XignCode();			
		}
		return _instance;
	}
	
	/**
	 * Returns true when initialize reports a nonzero error, after reporting it to Unity; returns
	 * false on success.
	 */
	public boolean Init( Activity checktarget, IUnitySender sender)
	{
		m_targetActivity = checktarget;
		m_unitySender = sender;

		XigncodeClient xclient = XigncodeClient.getInstance();
		
		Xincode_Err = xclient.initialize( m_targetActivity, "YOUR_XIGNCODE_LICENSE", "", this );
		
		if( Xincode_Err != 0 )
		{				
			OnHackDetected(Xincode_Err, "InitFail");
			return true;
		}
		
		return false;
	}
	public void onDestroy() {
		XigncodeClient.getInstance().cleanup();
	}

	public void onPause() {
		XigncodeClient.getInstance().onPause();
	}

	public void onResume() {
		XigncodeClient.getInstance().onResume();
	}
	
	/**
	 * code and msg are ignored, so every detection produces identical text.
	 */
	public void OnHackDetected(int code, String msg)  
	{   
		
		m_unitySender.CallUnity("DeviceManager", "ShowXignCodeError", "Illegal program has been detected by XIGNCODE3.");
	} 

	public int SendPacket(byte[] packet)  
	{   
	   return 0;  
	} 

	public void OnLog(String msg)  
	{             
	}
	
	public void CallCookie(Activity activity){
		String cookie = XigncodeClient.getInstance().getCookie();
		m_unitySender.CallUnity("DeviceManager", "SetCookie", cookie);
	}
}
