/*
 * Tests the SDK end to end under Robolectric against a local ApiServer. It covers init checks,
 * push token upload, push messages and the lock-screen dialog, install referrers, login, signup
 * and unregister rules, device id digests, and HTTP signing, session, error-code and certificate
 * handling. Each test starts a new server, builds the launch activity so the app initializes the
 * SDK, puts the singleton Pati into test mode and clears recorded Unity messages. Async outcomes
 * are awaited with latches or by polling the log.
 */
package com.ixberel.api;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ixberel.apiserver.ApiServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welvolio.sdgundam.DeviceInfoActivity;
import com.welvolio.sdgundam.Unity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatiSdkTest {
	private ApiServer server;
	private Application app;
	private Pati pati;

	@Before
	public void start() throws Exception {
		server = ApiServer.start();
		app = RuntimeEnvironment.getApplication();
		// Building the launch activity runs the app's own start-up, which initializes the SDK
		// before the singleton is fetched.
		Robolectric.buildActivity(DeviceInfoActivity.class).setup();
		pati = Pati.getInstance();
		// Test mode points requests at the local server. httpRules calls it again at the end to
		// undo its base-URL changes.
		pati.setTestMode();
		// Clears the messages that start-up recorded so each test sees only its own.
		Unity.reset();
	}

	@After
	public void stop() {
		// Stopping the server frees its ports for the next test's server.
		server.stop();
	}

	/** Runs a request on this thread; gives the result, or "code msg" on failure. */
	private static Object request(String url, JSONObject body) {
		// A one-slot array lets the anonymous callback write a result that the enclosing method
		// reads.
		final Object[] out = new Object[1];
		new HttpRequest(url, true, body) {
			@Override
			public void onSuccess(Object res) {
				out[0] = res;
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				out[0] = errorCode + " " + errorMsg;
			}
		}.run();
		return out[0];
	}

	/**
	 * One latch-backed recorder serves both login and unregister. failure holds "code msg", or
	 * "none" on unregister success, so each outcome is a single string assertion.
	 */
	private static class LoginResult implements Callback.Login, Callback.Unregister {
		final CountDownLatch done = new CountDownLatch(1);
		JSONObject result;
		String failure;

		public void onLoginSuccess(int uid, int timestamp, String authToken, JSONObject otherInfos) {
			result = otherInfos;
			done.countDown();
		}

		public void onLoginFailure(int errorCode, String errorMsg) {
			failure = errorCode + " " + errorMsg;
			done.countDown();
		}

		public void onUnregisterSuccess() {
			failure = "none";
			done.countDown();
		}

		public void onUnregisterFailure(int errorCode, String errorMsg) {
			failure = errorCode + " " + errorMsg;
			done.countDown();
		}

		LoginResult await() throws InterruptedException {
			// The assertion fails the test if no callback arrives within five seconds.
			assertTrue(done.await(5, TimeUnit.SECONDS));
			return this;
		}
	}

	private LoginResult login(AuthInfo auth) throws Exception {
		LoginResult r = new LoginResult();
		pati.login(false, auth, r);
		return r.await();
	}

	private static boolean logged(String msg) {
		// Exact match on the SDK's log tag. Tests poll it because some follow-up requests finish
		// on pool threads after the awaited callback.
		return ShadowLog.getLogsForTag("PatiPublishSDK").stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void initFailsWithoutClientDataOrPermission() throws Exception {
		// The package info is edited in place, so the next Pati reads the changed permissions and
		// meta-data.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String[] requested = info.requestedPermissions;
		info.requestedPermissions = Arrays.stream(requested)
			.filter(p -> !p.equals("android.permission.WAKE_LOCK")).toArray(String[]::new);
		// Without WAKE_LOCK init fails. Restoring the original array and succeeding shows that
		// permission alone caused it.
		assertFalse(new Pati(app).initSDK());
		info.requestedPermissions = requested;
		assertTrue(new Pati(app).initSDK());

		info.applicationInfo.metaData.remove("com.ixberel.api.encryptedClientData");
		// Without the encrypted client data, decryption yields null and init fails.
		assertFalse(new Pati(app).initSDK());
	}

	@Test
	public void pushTokenIsSentOnceAfterLogin() throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
			.setPackage(app.getPackageName()).putExtra("registration_id", "token-1"));
		// Delivers the registration broadcast. The token is stored, but nothing is sent because no
		// one is logged in yet.
		ShadowLooper.idleMainLooper();
		assertEquals("token-1", pati.getPushToken());
		assertFalse(logged("register push token succeeded."));

		login(new AuthInfo().setGuest());
		// Polls up to 50 times at 100 ms, about five seconds, for the upload that follows login.
		for (int i = 0; i < 50 && !logged("register push token succeeded."); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged("register push token succeeded."));
		// Re-sending the same token is detected and skipped.
		pati.addPushToken();
		assertTrue(logged("push token is not changed."));
	}

	@Test
	public void pushMessageShowsNotificationAndToastOrLockScreenActivity() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
			.putExtra("title", "Event").putExtra("msg", "Double EXP today");
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the device unlocked, the first broadcast posts one notification and shows msg as a
		// toast.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Event", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
		assertEquals("Double EXP today", ShadowToast.getTextOfLatestToast());

		// With the keyguard in restricted input mode, the same broadcast is expected to start
		// NotificationActivity instead.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
		// The activity is built from the started intent so it gets the JSON extra the receiver
		// made from title and msg.
		NotificationActivity shown = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Double EXP today", shadowOf(dialog).getMessage().toString());
		// Pressing OK should launch the app's launch activity and finish the dialog host.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(shown).getNextStartedActivity();
		assertEquals(DeviceInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Event", new JSONObject(open.getStringExtra("notificationContent")).getString("title"));
		assertTrue(shown.isFinishing());
	}

	public static class ForwardTarget extends BroadcastReceiver {
		/**
		 * Static so the test can read the intent from the instance the framework creates.
		 */
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	public void referrerIsStoredForwardedAndSentWithNextLogin() throws Exception {
		// Adds forward meta-data naming ForwardTarget to the installed receiver entry, so the
		// install broadcast is relayed to it.
		for (ActivityInfo receiver : shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).receivers) {
			if (receiver.name.equals(InstallTrackingReceiver.class.getName())) {
				receiver.metaData = new Bundle();
				receiver.metaData.putString("forward", ForwardTarget.class.getName());
			}
		}
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
			.putExtra("referrer", "utm_source=ad");
		app.sendBroadcast(install);
		ShadowLooper.idleMainLooper();
		assertEquals("utm_source=ad", ForwardTarget.received.getStringExtra("referrer"));
		// The referrer is stored under the referrer key for the next login to report.
		assertEquals("utm_source=ad", app.getSharedPreferences(Constants.kPrefFileName, 0).getString("referrer", null));
		for (int i = 0; i < 50 && server.referrers.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// The install broadcast alone produces exactly one server entry, for the install event.
		assertEquals(Arrays.asList("install:utm_source=ad"), new ArrayList<>(server.referrers));

		login(new AuthInfo().setGuest());
		// The next login reports the stored referrer as a login event, the server's second entry,
		// and then removes it from preferences.
		assertEquals("login:utm_source=ad", server.referrers.get(1));
		assertNull(app.getSharedPreferences(Constants.kPrefFileName, 0).getString("referrer", null));
	}

	@Test
	public void kakaoLoginUpdatesProfileAndOnlyKakaoUnregisters() throws Exception {
		// Before any login isGuest is false. Guest login returns a guest token and turns on guest
		// status and auto-login.
		assertFalse(pati.isGuest());
		assertTrue(login(new AuthInfo().setGuest()).result.has("guesttoken"));
		assertTrue(pati.isGuest());
		assertTrue(pati.isEnableAutoLogin());
		LoginResult refused = new LoginResult();
		pati.unregister(refused);
		// Unregister is refused for a guest with -701.
		assertEquals("-701 guest unavailable", refused.await().failure);

		// The line number is set before the setKakao-style login. The first reply still has an
		// empty phone, and the later profile update stores it, so the second login returns it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		assertEquals(777L, new AuthInfo().setKakao(777L, "access", "refresh").getUid());
		LoginResult kakao = new LoginResult();
		pati.loggedInKakaoUid(777L, "access", "refresh", kakao);
		assertEquals("", kakao.await().result.getString("phone"));
		assertFalse(pati.isGuest());
		for (int i = 0; i < 50 && !logged("update profile succeeded."); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged("update profile succeeded."));
		kakao = new LoginResult();
		pati.loggedInKakaoUid(777L, "access", "refresh", kakao);
		assertEquals("01012345678", kakao.await().result.getString("phone"));
		LoginResult unregistered = new LoginResult();
		pati.unregister(unregistered);
		// An account logged in through loggedInKakaoUid can unregister, and the recorder notes
		// that as "none".
		assertEquals("none", unregistered.await().failure);
	}

	@Test
	public void patiAccountCannotUnregister() throws Exception {
		final CountDownLatch signedUp = new CountDownLatch(1);
		// A Pati email signup also enables auto-login, but unregister answers -700 for it.
		pati.signupPati(new AuthInfo().setPati("pilot@example.com", "zaku2"), new Callback.SignupPati() {
			public void onSignupSuccess(int uid, int timestamp, String authToken, JSONObject otherInfos) {
				signedUp.countDown();
			}

			public void onSignupFailure(int errorCode, String errorMsg) {
			}
		});
		assertTrue(signedUp.await(5, TimeUnit.SECONDS));
		assertTrue(pati.isEnableAutoLogin());
		LoginResult refused = new LoginResult();
		pati.unregister(refused);
		assertEquals("-700 not supported yet", refused.await().failure);
	}

	@Test
	public void deviceIdDigests() {
		String mac = "02:00:00:00:00:00";
		// The match shows the telephony id is null here, so the Wi-Fi MAC is what gets hashed.
		assertEquals(Utility.hashDataWithAlgorithm(mac, "MD5"), pati.getDeviceIdInMd5());
		assertEquals(32, pati.getDeviceIdInMd5().length());
		assertEquals(40, pati.getDeviceIdInSha1().length());
	}

	@Test
	public void httpRules() throws Exception {
		// A wrong client key makes the server reject the signature with -100. The real key is
		// restored right after.
		HttpRequest.setClientKey("another-key");
		assertEquals("-100 invalid signature", request("/c/1001/guestlogin", new JSONObject()));
		HttpRequest.setClientKey(ApiServer.CLIENT_KEY);

		assertTrue(request("/c/1001/guestlogin", new JSONObject()) instanceof JSONObject);
		// Finds the stored session cookie by its prefix among the SDK's preference values.
		String session = app.getSharedPreferences("PatiPublishSDKPref", 0).getAll().values().stream()
			.filter(v -> String.valueOf(v).startsWith("PATISESSION=")).findFirst().get().toString();
		assertTrue(request("/c/1001/refreshauth", null) instanceof JSONObject);
		HttpRequest.setSessionCookie(null);
		HttpRequest.clearCookie();
		// With both the session cookie and the cookie store cleared, the server demands login with
		// -105. Setting the stored session back restores access.
		assertEquals("-105 login required", request("/c/1001/refreshauth", null));
		HttpRequest.setSessionCookie(session);
		assertTrue(request("/c/1001/refreshauth", null) instanceof JSONObject);

		// Every one of three unknown-path calls gives -804, so the code does not change on
		// repeated failures.
		for (int i = 0; i < 3; i++) {
			assertTrue(((String) request("/c/1001/nothing", null)).startsWith("-804 "));
		}

		// A plain HTTP server returns 200 with an HTML body, so the client fails to parse it and
		// reports -800.
		HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18081), 0);
		notJson.createContext("/", ex -> {
			byte[] body = "<html>maintenance</html>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		notJson.start();
		HttpRequest.setTestMode("http://127.0.0.1:18081");
		assertTrue(((String) request("/c/1001/guestlogin", null)).startsWith("-800 "));
		notJson.stop(0);

		HttpRequest.setTestMode("https://127.0.0.1:" + ApiServer.HTTPS_PORT);
		assertTrue(request("/c/1001/guestlogin", null) instanceof JSONObject);
		// A second HTTPS server with a different key store serves the same ApiServer handler, so
		// only the certificate differs. That yields -807, which shows the client checks the pinned
		// certificate.
		HttpsServer other = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18444), 0);
		other.setHttpsConfigurator(new HttpsConfigurator(ApiServer.sslContext("src/test/resources/other.p12", "changeit")));
		other.createContext("/", server);
		other.start();
		HttpRequest.setTestMode("https://127.0.0.1:18444");
		try {
			assertTrue(((String) request("/c/1001/guestlogin", null)).startsWith("-807 "));
		} finally {
			other.stop(0);
			pati.setTestMode();
		}
	}
}
