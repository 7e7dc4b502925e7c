package com.ixberel.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * 플레이스토어에서 어플리케이션을 다운로드한 사용자의 어트리뷰션을 수행하기 위한 클래스입니다.
 * 
 * AndroidManifest.xml 파일에 아래와 같이 등록한 후,
 * 함께 호출할 receiver의 클래스명을 meta-data 태그의 값으로 등록합니다.
 * 이 때 등록하는 receiver는 반드시 BroadcastReceiver를 상속한 클래스이어야 합니다.<br>
 * 
 * 
 * <pre>
 * &lt;receiver android:name=&quot;com.ixberel.api.InstallTrackingReceiver&quot; exported=&quot;true&quot;&gt;
 * 	&lt;intent-filter&gt;
 * 		&lt;action android:name=&quot;com.android.vending.INSTALL_REFERRER&quot; /&gt;
 * 	&lt;/intent-filter&gt;
 * 	&lt;meta-data android:name=&quot;???&quot; android:value=&quot;???&quot;/&gt;
 * 	&lt;meta-data android:name=&quot;[패티]BroadcastReceiver&quot; android:value=&quot;실제 구현 명시적 클래스네임&quot;/&gt;
 * &lt;/receiver&gt;
 * </pre>
 */
public class InstallTrackingReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		// Handle referrer tracking

		String referrer = "";

		// With no extras the stored referrer is "". With extras that lack the key, getString gives
		// null.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			referrer = extras.getString(Constants.kReferrer);
		}

		// The referrer is saved before contacting the server, so it is kept even if the meta-data
		// or network step fails.
		SharedPreferences pref = context.getSharedPreferences(
				Constants.kPrefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Constants.kReferrer, referrer);
		editor.commit();

		try {
			// HttpRequest signs with its static client key, so the key is set before sendReferrer
			// runs. Any failure here is only logged, and forwarding still happens.
			JSONObject jObj = Utility.decryptManifestMetaData(context);
			int gameid = jObj.getInt(Constants.kManifestKeyGameid);
			// HttpRequest 클래스의 클라이언트 키를 설정
			HttpRequest.setClientKey(jObj.getString(Constants.kManifestKeyClientKey));
			Utility.sendReferrer(context, "install", gameid);
		} catch (Exception ex) {
			Log.e(Constants.kTAG, "Failed to send referrer to server: " + ex.getMessage());
		}

		// Forward the intent to every receiver named in this receiver's meta-data
		try {
			// If this receiver declares no meta-data, metaData is null. The resulting exception is
			// caught below, and nothing is forwarded.
			ActivityInfo actInfo = context.getPackageManager()
					.getReceiverInfo(
							new ComponentName(context, getClass().getName()),
							PackageManager.GET_META_DATA);
			Bundle actData = actInfo.metaData;
			// Every meta-data value is taken as a class name, including entries that are not
			// receivers. A bad entry is logged and the rest are still tried. Each class needs a
			// public no-argument constructor and gets the same context and intent synchronously.
			for (String key : actData.keySet()) {
				String clName = actData.getString(key);
				try {
					BroadcastReceiver o = (BroadcastReceiver) Class.forName(
							clName).newInstance();
					o.onReceive(context, intent);
				} catch (Throwable t) {
					Log.e(Constants.kTAG, "Failed to forward to " + clName + ": " + t.getMessage());
				}
			}
		} catch (Exception e) {
			Log.e(Constants.kTAG, "Failed to load meta-data: " + e.getMessage());
		}
	}
}
