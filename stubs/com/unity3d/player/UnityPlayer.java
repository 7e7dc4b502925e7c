/*
 * Stand-in for the Unity engine's player, which is not rebuilt here. It records every message
 * that the Java side sends to the game's scripts, in order, and prints it; its view is a plain
 * View and its lifecycle calls do nothing.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** Every message Unity received, as {object, method, message}. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	private final View view;

	public UnityPlayer(ContextWrapper context) {
		view = new View(context);
		view.setFocusable(true);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		messages.add(new String[] { object, method, message });
		System.out.println("Unity <- " + object + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public View getView() {
		return view;
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return view.onKeyMultiple(keyCode, count, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return view.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return view.onKeyUp(keyCode, event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return view.onTouchEvent(event);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void quit() {
	}
}
