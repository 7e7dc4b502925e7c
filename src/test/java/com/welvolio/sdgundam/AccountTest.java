/*
 * Drives the game activity's account calls the way the engine does and reads each reply from the
 * recorded Unity messages, against a local ApiServer. launch rebuilds the activity and resets the
 * recorder to model a fresh app start over the same stored preferences. That lets tests check what
 * survives a restart: stored guests, sessions, auto-login and taken emails.
 */
package com.welvolio.sdgundam;

import android.app.Activity;

import com.ixberel.api.Pati;
import com.ixberel.apiserver.ApiServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Credentials shared by signup, login and migration, with AutoLogin off.
	 */
	private static final String MEMBER = "{\"email\":\"pilot@example.com\",\"password\":\"zaku2\",\"AutoLogin\":0}";
	/**
	 * Support-page prefix. The logged-in uid is appended, and GoogleActivityTest shows the page
	 * without it when no one is logged in.
	 */
	private static final String CS_PAGE = "http://ask.gamepublisher.example/cs_page/?gameid=1001&market=GOOG&ver=1.0&uid=";
	private ApiServer server;
	private DeviceInfoActivity activity;

	@Before
	public void start() throws Exception {
		server = ApiServer.start();
		launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** A new start of the app: a new SDK instance over the same stored data. */
	private void launch() {
		activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		// Test mode must follow the build, because the activity's start-up initializes the SDK.
		Pati.getInstance().setTestMode();
		// Start-up messages are cleared so later awaits see only replies to the test's calls.
		Unity.reset();
	}

	private String guestRegist() throws Exception {
		activity.CallGuestRegist(activity, "{}");
		String uid = new JSONObject(Unity.await("REP_GUEST_REGIST")).getString("uid");
		// Reset after reading so the next await cannot match this reply.
		Unity.reset();
		return uid;
	}

	private void signUp() throws Exception {
		activity.CallRegist(activity, MEMBER);
		Unity.await("REP_REGIST_ACC_SUCCESS");
		Unity.reset();
	}

	@Test
	public void guestRegistRetriesOverStoredGuest() throws Exception {
		activity.CallCheckAccount(activity);
		// No stored account gives "0". After guest registration it gives "1".
		assertEquals("0", Unity.await("REP_CHECK_ACCOUNT"));
		String first = guestRegist();
		activity.CallCheckAccount(activity);
		assertEquals("1", Unity.await("REP_CHECK_ACCOUNT"));

		launch();
		// Registering a guest again after a restart creates a new uid rather than reusing the
		// stored guest.
		assertNotEquals(first, guestRegist());
	}

	@Test
	public void guestLoginUsesStoredGuestElseSession() throws Exception {
		activity.CallGuestLogin(activity);
		// With no stored guest and no session, guest login fails with -105.
		assertEquals("-105", Unity.await("LOGIN_ERROR"));

		String uid = guestRegist();
		launch();
		activity.CallGuestLogin(activity);
		// After a restart, guest login resumes the stored guest's uid.
		assertEquals(uid, new JSONObject(Unity.await("REP_GUEST_LOGIN")).getString("uid"));
	}

	@Test
	public void signUpRefusesTakenEmail() throws Exception {
		signUp();
		launch();
		activity.CallRegist(activity, MEMBER);
		// Signing up again with a taken email gives -102.
		assertEquals("-102", Unity.await("REGIST_ERROR"));
	}

	@Test
	public void emailLoginAndAutoLogin() throws Exception {
		signUp();
		launch();
		activity.CallLogin(activity, "{\"email\":\"pilot@example.com\",\"password\":\"gouf\",\"AutoLogin\":0}");
		// A wrong password gives -101.
		assertEquals("-101", Unity.await("LOGIN_ERROR"));
		Unity.reset();
		activity.CallLogin(activity, MEMBER);
		String uid = new JSONObject(Unity.await("REP_LOGIN")).getString("uid");

		launch();
		// AutoLogin 1 with empty credentials logs in as the account saved by the earlier login,
		// and the same uid comes back.
		activity.CallLogin(activity, "{\"email\":\"\",\"password\":\"\",\"AutoLogin\":1}");
		assertEquals(uid, new JSONObject(Unity.await("REP_LOGIN")).getString("uid"));
		activity.CallCSWebOpen(activity);
		assertEquals(CS_PAGE + uid, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void guestMigration() throws Exception {
		String uid = guestRegist();
		activity.CallMigrationAlreadyMember(activity, MEMBER);
		// Migrating to an existing member echoes the JSON it was given, and the support page keeps
		// the guest's uid.
		assertEquals(MEMBER, Unity.await("REP_GUEST_MIGRATION"));
		activity.CallCSWebOpen(activity);
		assertEquals(CS_PAGE + uid, shadowOf(activity).getNextStartedActivity().getDataString());
		Unity.reset();
		activity.CallMigration(activity, MEMBER);
		// Migrating to a new account with a taken email gives -102, while a new email is accepted
		// and echoed.
		assertEquals("-102", Unity.await("GUEST_MIGRATION_ERROR"));
		Unity.reset();
		activity.CallMigration(activity, "{\"email\":\"new@example.com\",\"password\":\"gm\"}");
		assertEquals("{\"email\":\"new@example.com\",\"password\":\"gm\"}", Unity.await("REP_GUEST_MIGRATION"));
	}

	@Test
	public void jsonWithoutItsFieldsGetsOnlyTheError() throws Exception {
		String[][] calls = { { "CallRegist", "REGIST_ERROR" }, { "CallLogin", "REGIST_ERROR" },
			{ "CallMigration", "GUEST_MIGRATION_ERROR" }, { "CallMigrationAlreadyMember", "GUEST_MIGRATION_ERROR" },
			{ "CallChangePassword", "CHANGE_PASS_ERROR" }, { "CallForgotPassword", "FORGOT_PASS_ERROR" } };
		// The three activity variants must behave the same. Each is built and put into test mode,
		// and its start-up error is awaited before the reset so it is not counted.
		for (Class<? extends Activity> store : Arrays.asList(DeviceInfoActivity.class,
				com.welvolio.sdgundam.n.DeviceInfoActivity.class, com.welvolio.sdgundam.t.DeviceInfoActivity.class)) {
			Activity a = Robolectric.buildActivity(store).setup().get();
			Pati.getInstance().setTestMode();
			Unity.await("ShowXignCodeError");
			Unity.reset();
			List<String> expected = new ArrayList<String>();
			for (String[] call : calls) {
				// Reflection calls each method with the activity and an empty JSON object that has
				// none of the expected fields.
				store.getMethod(call[0], Activity.class, String.class).invoke(a, a, "{}");
				expected.add(call[1] + " -999");
			}
			// The sleep and looper idle let any async replies arrive. The exact list then proves
			// each call sent only its -999 error, in order.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			List<String> got = new ArrayList<String>();
			for (String[] m : UnityPlayer.messages) {
				got.add(m[1] + " " + m[2]);
			}
			assertEquals(store.getName(), expected, got);
		}
	}

	@Test
	public void changePassword() throws Exception {
		signUp();
		activity.CallChangePassword(activity, "{\"curPassword\":\"gouf\",\"newPassword\":\"dom\"}");
		// A wrong current password gives -104, and success replies with an empty string.
		assertEquals("-104", Unity.await("CHANGE_PASS_ERROR"));
		activity.CallChangePassword(activity, "{\"curPassword\":\"zaku2\",\"newPassword\":\"dom\"}");
		assertEquals("", Unity.await("REP_CHANGE_PASS"));
	}

	@Test
	public void forgotPassword() throws Exception {
		signUp();
		activity.CallForgotPassword(activity, "{\"email\":\"nobody@example.com\"}");
		// An unknown email gives -103, and a known one replies with an empty string.
		assertEquals("-103", Unity.await("FORGOT_PASS_ERROR"));
		activity.CallForgotPassword(activity, "{\"email\":\"pilot@example.com\"}");
		assertEquals("", Unity.await("REP_FORGOT_PASS"));
	}

	@Test
	public void logout() throws Exception {
		guestRegist();
		activity.CallLogout(activity);
		// A guest cannot use the member logout, but the guest logout works and clears the stored
		// account.
		assertEquals("guest unavailable", Unity.await("LOGOUT_ERROR"));
		activity.CallLogoutGuest(activity);
		assertEquals("Logout", Unity.await("LOGOUT_SUCCESS"));
		activity.CallCheckAccount(activity);
		assertEquals("0", Unity.await("REP_CHECK_ACCOUNT"));

		launch();
		signUp();
		activity.CallCheckAccount(activity);
		assertEquals("1", Unity.await("REP_CHECK_ACCOUNT"));
		Unity.reset();
		activity.CallLogout(activity);
		// A member logs out with the same "Logout" reply, and the account check drops back to "0".
		assertEquals("Logout", Unity.await("LOGOUT_SUCCESS"));
		activity.CallCheckAccount(activity);
		assertEquals("0", Unity.await("REP_CHECK_ACCOUNT"));
	}
}
