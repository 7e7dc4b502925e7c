/*
 * Starts the local API server stub and launches the chosen activity, then puts the Pati SDK in
 * test mode. It then calls the store methods in the order a game session would. The server is
 * stopped in finally, so its loopback ports are freed even when a call throws.
 */
package com.welvolio.sdgundam;

import android.app.Activity;

import com.ixberel.api.Pati;
import com.ixberel.apiserver.ApiServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Unity's part: launches the store activity that -Dstore names (google, nstore or tstore)
 * from the manifest and calls its methods by name, as the game's scripts do. The Unity stand-in
 * prints every message that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() throws Exception {
		// Any value other than nstore or tstore, or no -Dstore at all, falls through to the google
		// store activity.
		String store = System.getProperty("store", "google");
		Class<? extends Activity> type = store.equals("nstore") ? com.welvolio.sdgundam.n.DeviceInfoActivity.class
				: store.equals("tstore") ? com.welvolio.sdgundam.t.DeviceInfoActivity.class
				: DeviceInfoActivity.class;
		ApiServer server = ApiServer.start();
		try {
			Activity activity = Robolectric.buildActivity(type).setup().get();
			Pati.getInstance().setTestMode();
			System.out.println("GetStore -> " + call(activity, "GetStore"));
			call(activity, "CallOSVer");
			call(activity, "CallDeviceModel");
			call(activity, "CallCountry");
			call(activity, "CallAddLocalGCM", "Energy", "Your energy is full", 60000L, 7);
			call(activity, "CallCheckAccount");
			int before = UnityPlayer.messages.size();
			call(activity, "CallGuestRegist", "{}");
			// The answer to the guest registration may come later, so this polls the message count
			// 50 times at 100 ms (up to 5 s). It carries on whether or not a message arrived.
			for (int i = 0; i < 50 && UnityPlayer.messages.size() == before; i++) {
				Thread.sleep(100);
			}
			call(activity, "CallCheckAccount");
			// Runs tasks still queued on the main looper, so that messages they post are delivered
			// before the server stops.
			ShadowLooper.idleMainLooper();
		} finally {
			server.stop();
		}
	}

	/**
	 * Picks the first public method with the given name that takes one more parameter than args,
	 * and passes the activity itself as the first argument. For example, CallAddLocalGCM with four
	 * args matches a five-parameter method, and the boxed 60000L and 7 are unboxed by invoke. If
	 * two overloads have the same count, whichever getMethods lists first wins.
	 */
	private static Object call(Activity activity, String name, Object... args) throws Exception {
		for (Method m : activity.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length + 1) {
				Object[] all = new Object[args.length + 1];
				all[0] = activity;
				System.arraycopy(args, 0, all, 1, args.length);
				return m.invoke(activity, all);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
