package com.welvolio.sdgundam;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** What the tests read of Unity's side, and Android's part in running started services. */
public final class Unity {
	public static void reset() {
		UnityPlayer.messages.clear();
	}

	/** The first message to object.method, waiting up to 5 s for it. */
	public static String await(String object, String method) throws InterruptedException {
		return await(object, method, 1).get(0);
	}

	public static String await(String method) throws InterruptedException {
		return await("DeviceManager", method);
	}

	/** The first count messages to object.method, in order, waiting up to 5 s for them. */
	public static List<String> await(String object, String method, int count) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			List<String> found = find(object, method);
			if (found.size() >= count) {
				return found.subList(0, count);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Unity got no " + count + " of " + object + "." + method);
	}

	public static boolean got(String method) {
		return !find("DeviceManager", method).isEmpty();
	}

	private static List<String> find(String object, String method) {
		List<String> found = new ArrayList<String>();
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				if (m[0].equals(object) && m[1].equals(method)) {
					found.add(m[2] == null ? "null" : m[2]);
				}
			}
		}
		return found;
	}

	/** Runs the intent services that the app started, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices(Application app) throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<android.app.IntentService> type = (Class<android.app.IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(type, intent).create().handleIntent();
		}
	}
}
