/*
 * Static helpers the SDK calls from several places. decryptManifestMetaData Base64-decodes the
 * manifest's client data, decrypts it with a fixed key under the algorithm named in Constants and
 * parses JSON. checkPermissions compares the manifest's requested permissions with the SDK's list.
 * The device readers turn failures into null or an empty string. Device ids are hashed to
 * lower-case hex, and sendReferrer posts a stored install referrer through ThreadPool as an
 * HttpRequest.
 */
package com.ixberel.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Static helpers of the SDK: the key that the manifest's client data and the pinned certificate
 * are encrypted under, device and package information, digests and the referrer report.
 */
class Utility {
	/**
	 * Its UTF-8 bytes become the SecretKeySpec in decryptData, so the byte length has to be one
	 * the configured cipher accepts.
	 */
	private static final String kCipherKey = "0TLATkh/pqZLxenqvNXiRTMo";

	/**
	 * Permissions the SDK uses; the app's manifest has to request each of them.
	 */
	private static final String[] kPermissions = {
		"android.permission.INTERNET",
		"android.permission.READ_PHONE_STATE",
		"android.permission.GET_ACCOUNTS",
		"android.permission.ACCESS_WIFI_STATE",
		"android.permission.WAKE_LOCK",
		"com.google.android.c2dm.permission.RECEIVE",
	};

	/**
	 * UTF-8 is fixed here so key bytes and digest input do not depend on the device's default
	 * charset.
	 */
	public static byte[] stringToByteArray(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The same algorithm string is passed to Cipher.getInstance and to SecretKeySpec. Every cipher
	 * exception propagates, and decryptManifestMetaData catches them.
	 */
	public static String decryptData(byte[] data, String algorithm) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(stringToByteArray(kCipherKey), algorithm));
		// The plaintext bytes are read as UTF-8 and the caller parses them as JSON.
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	public static JSONObject decryptManifestMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle or entry makes this line or the Base64 decode throw. The
			// catch turns that into a null result, which the test relies on when it removes the
			// entry and expects initSDK to fail.
			String encrypted = info.metaData.getString(Constants.kManifestMetadataName);
			return new JSONObject(decryptData(Base64.decode(encrypted, Base64.DEFAULT),
					Constants.kManifestCipherAlgorithm));
		} catch (Exception e) {
			Log.e(Constants.kTAG, "client data unreadable: " + e.getMessage());
			// Every failure, whether decoding, decrypting or JSON parsing, ends as null, so
			// callers test for null rather than catching.
			return null;
		}
	}

	public static boolean checkPermissions(Context context) {
		String[] requested;
		try {
			requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// An app that requests no permissions gives a null array, which becomes empty so the loop
		// reports a missing permission instead of throwing.
		List<String> list = Arrays.asList(requested == null ? new String[0] : requested);
		// Stops at the first missing entry and logs only that one. For example, removing WAKE_LOCK
		// makes the check return false.
		for (String permission : kPermissions) {
			if (!list.contains(permission)) {
				Log.e(Constants.kTAG, "permission not requested in manifest: " + permission);
				return false;
			}
		}
		return true;
	}

	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception here, such as one from a missing phone-state grant, gives null, which
			// makes getDeviceIdOrMAC fall back to the Wi-Fi MAC.
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getWiFiMAC(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Under Robolectric the telephony id is unavailable, so the test expects the digest of
			// the address this returns.
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getOSName() {
		return "android";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getMarketAccount(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			// Only the first account of that type is used. No accounts or any error give an empty
			// string, unlike the null from getDeviceId.
			return accounts.length > 0 ? accounts[0].name : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			// A null number becomes empty so callers always get a string.
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getCountryCode(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String country = tm.getSimCountryIso();
			return country == null ? "" : country;
		} catch (Exception e) {
			return "";
		}
	}

	public static String hashDataWithAlgorithm(String data, String algorithm) {
		try {
			// Only NoSuchAlgorithmException is caught, so data must not be null, or the call
			// throws out of this method.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(stringToByteArray(data));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 prints as
				// ff. MD5 gives 32 characters and SHA-1 gives 40, as the test checks.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(Constants.kTAG, "unknown digest: " + algorithm);
			// An unknown algorithm name gives null after logging.
			return null;
		}
	}

	private static String getDeviceIdOrMAC(Context context) {
		String deviceId = getDeviceId(context);
		// The telephony id wins, and the MAC is used only when it is null, so both digest methods
		// hash the same source.
		return deviceId != null ? deviceId : getWiFiMAC(context);
	}

	public static String getDeviceIdInMD5(Context context) {
		return hashDataWithAlgorithm(getDeviceIdOrMAC(context), "MD5");
	}

	public static String getDeviceIdInSHA1(Context context) {
		return hashDataWithAlgorithm(getDeviceIdOrMAC(context), "SHA-1");
	}

	public static String getPackageVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives an empty version string rather than null.
			return "";
		}
	}

	/**
	 * Reports the referrer that InstallTrackingReceiver stored; without one there is nothing to
	 * report.
	 */
	public static void sendReferrer(Context context, final String event, int gameId) {
		SharedPreferences pref = context.getSharedPreferences(Constants.kPrefFileName, Context.MODE_PRIVATE);
		// The referrer lives in the SDK's private preferences. When none is stored the method
		// returns before building any request.
		String referrer = pref.getString(Constants.kReferrer, null);
		if (referrer == null) {
			return;
		}
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("event", event);
			jsonObj.put("referrer", referrer);
			jsonObj.put("packagename", context.getPackageName());
		} catch (Exception e) {
			Log.e(Constants.kTAG, "invalid referrer data: " + e.getMessage());
			// If the body cannot be built, nothing is sent.
			return;
		}
		// The post runs on the shared pool so the caller does not wait on the network. The outcome
		// is only logged, so this method does not retry a failed report. The test sees install and
		// login events at the server as event:referrer.
		ThreadPool.execute(new HttpRequest("/c/" + gameId + "/referrer", true, jsonObj) {
			@Override
			public void onSuccess(Object res) {
				Log.i(Constants.kTAG, "referrer sent: " + event);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.i(Constants.kTAG, "referrer failed.(code=[" + errorCode + "],msg=[" + errorMsg + "])");
			}
		});
	}
}
