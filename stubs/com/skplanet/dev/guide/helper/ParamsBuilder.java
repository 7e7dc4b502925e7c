/*
 * Stand-in for the T store billing SDK's helper: builds the "key=value&..." parameter string
 * that IapPlugin.sendPaymentRequest reads.
 */
package com.skplanet.dev.guide.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamsBuilder {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ParamsBuilder put(String key, String value) {
		params.put(key, value);
		return this;
	}

	public String build() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
		}
		return sb.toString();
	}
}
