/*
 * Stand-in for the T store billing SDK, which can't be had here. A payment request is answered
 * as unpaid unless a test's own call to setPaid(true) lets the store take the payment.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class IapPlugin {
	public interface RequestCallback {
		void onResponse(IapResponse data);

		void onError(String reqId, String errCode, String errMsg);
	}

	private static final AtomicInteger requests = new AtomicInteger();
	private static boolean paid = false;
	private final String mode;

	private IapPlugin(String mode) {
		this.mode = mode;
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin(mode);
	}

	/** For tests only: whether the user pays when asked. */
	public static void setPaid(boolean pays) {
		paid = pays;
	}

	/** Returns the request's id at once and answers through the callback afterwards. */
	public Bundle sendPaymentRequest(String params, final RequestCallback callback) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		final String reqId = mode + "-" + requests.incrementAndGet();
		final String appId = values.get("appid");
		final String productId = values.get("product_id");
		final boolean pays = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (appId == null || appId.isEmpty() || productId == null || productId.isEmpty()) {
					callback.onError(reqId, "1001", "appid and product_id are required");
					return;
				}
				try {
					JSONObject result = new JSONObject();
					result.put("code", pays ? "0000" : "9100");
					result.put("message", pays ? "purchase completed" : "payment was not made");
					result.put("product", productId);
					result.put("txid", pays ? reqId : "");
					callback.onResponse(new IapResponse(new JSONObject().put("result", result).toString()));
				} catch (Exception e) {
					callback.onError(reqId, "9999", e.getMessage());
				}
			}
		});
		Bundle req = new Bundle();
		req.putString("req.id", reqId);
		return req;
	}
}
