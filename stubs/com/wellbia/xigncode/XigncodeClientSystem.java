/*
 * Stand-in for the anti-cheat module: the callback that its client reports through.
 */
package com.wellbia.xigncode;

public class XigncodeClientSystem {
	public interface Callback {
		void OnHackDetected(int code, String msg);

		int SendPacket(byte[] packet);

		void OnLog(String msg);
	}
}
