/*
 * Shows a push message as a dialog that can appear over the lock screen, then opens the app with
 * that message attached. The intent extra is parsed as JSON, its title and msg fill a dialog that
 * cannot be dismissed, and OK starts the package's launch activity carrying the raw text before
 * finishing this activity.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import org.json.JSONObject;

/**
 * Shows a push message over the lock screen. OK opens the app as the notification does.
 */
public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags are added in onCreate, before the dialog is built, so the window can show
		// above the keyguard and wake the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The raw extra is kept in a final local because the OK listener below forwards it
		// unchanged.
		final String content = getIntent().getStringExtra(NotificationReceiver.kBroadCastMessage);
		JSONObject jObj;
		try {
			jObj = new JSONObject(content);
		} catch (Exception e) {
			// A null or malformed extra falls back to an empty object, so optString gives an empty
			// title and message instead of the activity failing.
			jObj = new JSONObject();
		}

		new AlertDialog.Builder(this)
			.setTitle(jObj.optString("title"))
			.setMessage(jObj.optString("msg"))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
					// SINGLE_TOP reuses the launch activity if it is already on top instead of
					// stacking a second copy.
					startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The unparsed JSON travels under notificationContent; the test reads its
					// title back from the started intent.
					startIntent.putExtra("notificationContent", content);
					startActivity(startIntent);
					// Finishing here removes the lock-screen host once the app has been asked to
					// start.
					finish();
				}
			})
			.show();
	}
}
