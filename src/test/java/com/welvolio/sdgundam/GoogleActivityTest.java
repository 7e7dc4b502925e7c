/*
 * Checks the game activity's own behavior under Robolectric: SDK start-up, foreground tracking,
 * the start-up licence error, store and device information, the progress dialog, web and support
 * pages, and purchase-plugin callbacks. Each test resets the Unity recorder, then builds and
 * resumes a new activity, and reads answers from the recorded messages.
 */
package com.welvolio.sdgundam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {
	private ActivityController<DeviceInfoActivity> controller;
	private DeviceInfoActivity activity;

	@Before
	public void launch() {
		// The reset comes before the build so start-up messages are captured for the tests.
		Unity.reset();
		controller = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startInitsSdkAndTracksForeground() {
		assertTrue(ShadowLog.getLogsForTag("ProjectG_GCM").stream()
				.anyMatch(l -> l.msg.equals("Pati SDK init success")));
		// The static foreground flag follows resume and pause, and stays false after destroy.
		assertTrue(AlarmReceiver.m_IsForeground);
		controller.pause();
		assertFalse(AlarmReceiver.m_IsForeground);
		controller.resume();
		assertTrue(AlarmReceiver.m_IsForeground);
		controller.pause().stop().destroy();
		assertFalse(AlarmReceiver.m_IsForeground);
	}

	@Test
	public void refusedLicenceReachesUnityAndToast() throws Exception {
		// The start-up licence error is sent to Unity and also shown as a toast once the main
		// looper runs.
		assertEquals("Illegal program has been detected by XIGNCODE3.", Unity.await("ShowXignCodeError"));
		ShadowLooper.idleMainLooper();
		assertEquals("Illegal program has been detected by XIGNCODE3.", ShadowToast.getTextOfLatestToast());
		activity.CallCookie(activity);
		// With no session cookie the reply is the text "null".
		assertEquals("null", Unity.await("SetCookie"));
	}

	@Test
	public void storeInfo() throws Exception {
		JSONObject store = new JSONObject(activity.GetStore(activity));
		assertEquals("google", store.getString("store"));
		// The key spelling must match what the activity writes.
		assertEquals("com.welvolio.sdgundam", store.getString("packegeName"));
		activity.NStoreInit("APP1", "KEY1");
		// The two-argument await names the receiving object and the method.
		JSONObject init = new JSONObject(Unity.await("NIAPUnityPlugin", "CallBackInit"));
		assertEquals("APP1", init.getString("appCode"));
		assertEquals("KEY1", init.getString("ipaKey"));
	}

	@Test
	public void deviceInfo() throws Exception {
		activity.CallPhoneNumber(activity);
		// These are Robolectric's defaults for phone number, operator, device id and country.
		assertEquals("00000000000", Unity.await("SetPhoneNumber"));
		activity.CallNetworkOperator(activity);
		assertEquals("", Unity.await("SetNetworkOperator"));
		activity.CallOSVer(activity);
		assertEquals(Build.VERSION.RELEASE, Unity.await("SetOSVer"));
		activity.CallDeviceModel(activity);
		// The model is reported as manufacturer and model joined by a slash.
		assertEquals(Build.MANUFACTURER + "/" + Build.MODEL, Unity.await("SetDeviceModel"));
		activity.CallDeviceID(activity);
		assertEquals("None", Unity.await("SetDeviceID"));
		activity.CallCountry(activity);
		assertEquals("", Unity.await("SetCountry"));

		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// (13·60+5)·60+7 = 47107 seconds are added to 20000 whole days, so in UTC the seconds
			// since midnight are 47107. The default zone is restored afterwards.
			SystemClock.setCurrentTimeMillis(((13 * 60 + 5) * 60 + 7) * 1000L + 86400000L * 20000);
			assertEquals(47107, activity.CallGetSystemSecond(activity));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void progressDialogShowsAndHides() {
		activity.CallShowProgressBar(activity, "Loading");
		ShadowLooper.idleMainLooper();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading", shadowOf(dialog).getMessage().toString());
		// Hiding needs a looper idle before isShowing turns false.
		activity.CallHideProgressBar(activity);
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webAndCsPages() {
		activity.CallWebOpen(activity, "http://game.example/notice");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://game.example/notice", web.getDataString());
		activity.CallCSWebOpen(activity);
		// With no one logged in, the support page has no uid parameter.
		assertEquals("http://ask.gamepublisher.example/cs_page/?gameid=1001&market=GOOG&ver=1.0",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void niapCallbacksForward() throws Exception {
		activity.onReceivedLicenses(new NIAPResult(NIAPRequestType.PRODUCT_LICENSES, NIAPResultType.SUCCESS,
				"{\"licenses\":[]}", null));
		// Fields are joined by the separator: request code (PL or PI), result index (SUCCESS 0,
		// ERROR 1), JSON, and then the error text, which is empty when the error is null.
		assertEquals("PL(*^o^*)0(*^o^*){\"licenses\":[]}(*^o^*)",
				Unity.await("NIAPUnityPlugin", "onReceivedLicenses"));
		activity.onPaymentCompleted(new NIAPResult(NIAPRequestType.PRODUCT_INFOS, NIAPResultType.ERROR, "{}", "x"));
		assertEquals("PI(*^o^*)1(*^o^*){}(*^o^*)x", Unity.await("NIAPUnityPlugin", "onPaymentCompleted"));
	}
}
