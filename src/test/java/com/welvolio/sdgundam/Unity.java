package com.welvolio.sdgundam;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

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
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			String message = find(object, method);
			if (message != null) {
				return message;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Unity got no " + object + "." + method);
	}

	public static String await(String method) throws InterruptedException {
		return await("DeviceManager", method);
	}

	public static boolean got(String method) {
		return find("DeviceManager", method) != null;
	}

	private static String find(String object, String method) {
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				if (m[0].equals(object) && m[1].equals(method)) {
					return m[2] == null ? "null" : m[2];
				}
			}
		}
		return null;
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
