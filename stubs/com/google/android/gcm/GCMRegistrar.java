/*
 * Stand-in for the GCM client library and Google's push service, which can't be had here.
 * register() makes a registration id from the app and the sender ids, keeps it, and delivers the
 * REGISTRATION broadcast to the app's receivers as the service would; unregister() forgets it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Arrays;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level is checked here. The GCM library's checkDevice also throws when the
		// Google Services Framework package is missing.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + packageName);
		}
		boolean declared = false;
		if (info.permissions != null) {
			for (PermissionInfo p : info.permissions) {
				declared |= permission.equals(p.name);
			}
		}
		if (!declared || info.requestedPermissions == null
				|| !Arrays.asList(info.requestedPermissions).contains(permission)) {
			throw new IllegalStateException("Application does not declare and use permission " + permission);
		}
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			Intent intent = new Intent(action).setPackage(packageName);
			if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action);
			}
		}
	}

	/**
	 * Returns the kept id as it is. The library's version also clears it, and gives an empty
	 * string, once the app's version code has changed.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					(context.getPackageName() + ":" + String.join(",", senderIds)).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("APA91");
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			regId = sb.toString();
		} catch (Exception e) {
			deliver(context, new Intent(ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
			return;
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_REG_ID).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	private static void deliver(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
