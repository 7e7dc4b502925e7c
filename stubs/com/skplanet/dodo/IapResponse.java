/*
 * Stand-in for the T store billing SDK: the answer to a payment request.
 */
package com.skplanet.dodo;

public class IapResponse {
	private final String content;

	IapResponse(String content) {
		this.content = content;
	}

	public String getContentToString() {
		return content;
	}
}
