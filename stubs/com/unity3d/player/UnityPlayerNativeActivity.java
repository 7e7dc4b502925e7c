/*
 * Stand-in for Unity's host activity: a plain Activity that shows its own UnityPlayer's view.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer unityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unityPlayer = new UnityPlayer(this);
		setContentView(unityPlayer.getView());
	}
}
