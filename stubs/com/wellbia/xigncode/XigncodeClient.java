/*
 * Stand-in for the anti-cheat module. Its start is a licence check, and this stand-in always
 * refuses it; a refused client has no cookie.
 */
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
	/** The error that initialize gives for a licence it does not accept. */
	public static final int E_LICENSE_REFUSED = 0xE0010001;

	private static XigncodeClient instance;

	public static synchronized XigncodeClient getInstance() {
		if (instance == null) {
			instance = new XigncodeClient();
		}
		return instance;
	}

	public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
		return E_LICENSE_REFUSED;
	}

	public int cleanup() {
		return 0;
	}

	public int onPause() {
		return 0;
	}

	public int onResume() {
		return 0;
	}

	public String getCookie() {
		// The licence is never accepted, so there is no session and no cookie.
		return null;
	}
}
