/*
 * Robolectric tests of the t store DeviceInfoActivity. They cover startup, and payments made
 * through TStoreIAB whose answers reach the TStoreUnityPlugin object. Whether a payment succeeds
 * depends on IapPlugin's static paid flag, which the tests set and reset themselves.
 */
package com.welvolio.sdgundam.t;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.iap.unity.TStoreIAB;
import com.welvolio.sdgundam.Unity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TStoreActivityTest {
	private ActivityController<DeviceInfoActivity> controller;
	private DeviceInfoActivity activity;

	@Before
	public void launch() {
		Unity.reset();
		controller = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * setPaid is static, so a test that leaves it true would make payments succeed in the tests
	 * that run after it.
	 */
	@After
	public void unpaid() {
		IapPlugin.setPaid(false);
	}

	@Test
	public void startInitsSdkAndStartsSecurity() throws Exception {
		assertTrue(ShadowLog.getLogsForTag("ProjectG_GCM").stream()
				.anyMatch(l -> l.msg.equals("Pati SDK init success")));
		assertEquals("Illegal program has been detected by XIGNCODE3.", Unity.await("ShowXignCodeError"));
		assertTrue(AlarmReceiver.m_IsForeground);
		controller.pause();
		assertFalse(AlarmReceiver.m_IsForeground);
		assertEquals("tstore", new JSONObject(activity.GetStore(activity)).getString("store"));
	}

	@Test
	public void unpaidThenPaidPayment() throws Exception {
		activity.TStoreInit(" app0001 ", "unused");
		// The IAB instance is given the activity as its context before any payment request is
		// made.
		TStoreIAB.instance().SetContext(activity);
		// The call itself returns 0 even when the payment fails; the failure only arrives through
		// Unity as REP_PAYMENT_ERROR with code 9100.
		assertEquals(0, TStoreIAB.instance().PaymentRequest("0900001"));
		assertEquals("9100", Unity.await("TStoreUnityPlugin", "REP_PAYMENT_ERROR"));

		// Unity.await returns the first matching message, so the earlier one must be cleared
		// before the next answer is awaited.
		Unity.reset();
		IapPlugin.setPaid(true);
		TStoreIAB.instance().PaymentRequest("0900001");
		JSONObject result = new JSONObject(Unity.await("TStoreUnityPlugin", "REP_PAYMENT"));
		assertEquals("0000", result.getString("code"));
		assertEquals("0900001", result.getString("product"));

		Unity.reset();
		// A blank product id is expected to be rejected with error 1001 even though the plugin is
		// paid.
		TStoreIAB.instance().PaymentRequest(" ");
		assertEquals("1001", Unity.await("TStoreUnityPlugin", "REP_PAYMENT_ERROR"));
	}
}
