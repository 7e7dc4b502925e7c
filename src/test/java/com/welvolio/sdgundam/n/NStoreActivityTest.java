/*
 * Robolectric tests of the n store DeviceInfoActivity. They cover what startup does, billing
 * answers reaching Unity, and messages shown as toasts. Billing answers go to the NIAPUnityPlugin
 * object as one string of fields joined by the separator (*^o^*). Every test starts from a cleared
 * message list and a freshly set-up activity.
 */
package com.welvolio.sdgundam.n;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.welvolio.sdgundam.Unity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NStoreActivityTest {
	private ActivityController<DeviceInfoActivity> controller;
	private DeviceInfoActivity activity;

	@Before
	public void launch() {
		Unity.reset();
		controller = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startBuildsPlayerViewAndStartsSecurity() throws Exception {
		assertTrue(ShadowLog.getLogsForTag("ProjectG_GCM").stream()
				.anyMatch(l -> l.msg.equals("Pati SDK init success")));
		assertTrue(shadowOf(activity).getContentView().hasFocus());
		// Startup is expected to report the XIGNCODE3 error to DeviceManager, the object that the
		// one-argument await uses.
		assertEquals("Illegal program has been detected by XIGNCODE3.", Unity.await("ShowXignCodeError"));
		// The n package's AlarmReceiver flag is expected to follow the activity's resume and
		// pause.
		assertTrue(AlarmReceiver.m_IsForeground);
		controller.pause();
		assertFalse(AlarmReceiver.m_IsForeground);
		controller.resume();
		assertTrue(AlarmReceiver.m_IsForeground);
		assertEquals("nstore", new org.json.JSONObject(activity.GetStore(activity)).getString("store"));
	}

	@Test
	public void storeAnswersReachUnity() throws Exception {
		activity.checkAppstoreLoggedIn();
		assertEquals("N", Unity.await("NIAPUnityPlugin", "onReceivedAppstoreLoggedIn"));

		// The product is registered in the billing stub before the request; "unknown" is left
		// unregistered.
		NIAPActivity.sellProduct("gem100", "100 gems", 1100);
		activity.requestProductInfos(new String[] { "gem100", "unknown" });
		String infos = Unity.await("NIAPUnityPlugin", "onReceivedProductInfos");
		// The separator is escaped because *, ^ and parentheses are regex metacharacters. The
		// limit -1 keeps the trailing empty field, so "PI(*^o^*)0(*^o^*){…}(*^o^*)" splits into 4
		// fields; without it the last field would be dropped and the length would be 3.
		String[] fields = infos.split("\\(\\*\\^o\\^\\*\\)", -1);
		assertEquals(4, fields.length);
		assertEquals("PI", fields[0]);
		assertEquals("0", fields[1]);
		assertEquals("gem100", new org.json.JSONObject(fields[2]).getJSONArray("productInfos")
				.getJSONObject(0).getString("productCode"));
		assertEquals("", fields[3]);

		activity.requestProductLicenses(new String[] { "gem100" });
		// The licence answer has the same four-field layout and an empty licenses array.
		assertEquals("PL(*^o^*)0(*^o^*){\"licenses\":[]}(*^o^*)", Unity.await("NIAPUnityPlugin", "onReceivedLicenses"));
	}

	@Test
	public void messagesShowAsToasts() {
		activity.showErrorMessage("PI", "{\"message\":\"store unavailable\"}");
		// Runs queued main-looper tasks before the latest toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals("store unavailable", ShadowToast.getTextOfLatestToast());
		// Text that is not JSON gets the fixed Korean fallback message instead of a message field.
		activity.showErrorMessage("PI", "not json");
		ShadowLooper.idleMainLooper();
		assertEquals("알 수 없는 오류가 발생하였습니다.", ShadowToast.getTextOfLatestToast());
		activity.showResultMessage("PL", "0", "{}", "note");
		ShadowLooper.idleMainLooper();
		// "PL" is expected to map to its request description in NIAPRequestType, and result code
		// "0" to the success header; the extra text is appended last.
		assertEquals("[ 성공 ]\n요청타입 : 면허 요청\n결과 : {}\nextra : note", ShadowToast.getTextOfLatestToast());
		activity.showResultMessage(true);
		ShadowLooper.idleMainLooper();
		assertEquals("결과 : true", ShadowToast.getTextOfLatestToast());
	}
}
