/*
 * Robolectric tests of the push paths in the google store's DeviceInfoActivity and in the n and t
 * store packages. They cover the GCM registration token reaching Unity's SetToken, a received push
 * posting a notification, and a local alarm being scheduled and then cancelled. They also check
 * that each store's AlarmReceiver posts only while it is in the background. The tests drive shared
 * static state directly: the PackegeName fields, the m_IsForeground flags and the message list
 * that Unity.reset clears.
 */
package com.welvolio.sdgundam;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private DeviceInfoActivity activity;
	private Application app;

	@Before
	public void launch() throws Exception {
		Unity.reset();
		activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
		app = RuntimeEnvironment.getApplication();
		// Any intent services that the launch started are run here, and the second reset then
		// drops their messages. Unity.await returns the first matching message, so without this a
		// test could read a SetToken left over from startup.
		Unity.runStartedServices(app);
		Unity.reset();
	}

	@Test
	public void registrationReachesSetToken() throws Exception {
		// Unregistering first clears any id kept from an earlier registration. Once the service
		// has run, the unregistered callback is expected to send an empty token.
		activity.CallUnRegisterGCM(activity);
		Unity.runStartedServices(app);
		assertEquals("", Unity.await("SetToken"));

		Unity.reset();
		activity.CallRegisterGCM(activity);
		// In the GCMRegistrar stub, the REGISTRATION broadcast only reaches GCMBroadcastReceiver,
		// which starts GCMIntentService. Robolectric does not run started services by itself, so
		// SetToken can only appear after runStartedServices.
		assertFalse("registration is asynchronous", Unity.got("SetToken"));
		Unity.runStartedServices(app);
		String token = Unity.await("SetToken");
		// The prefix comes from the id that the GCMRegistrar stub builds.
		assertTrue(token.startsWith("APA91"));

		Unity.reset();
		activity.CallRegisterGCM(activity);
		// No services are run this time, so the token must come from the id kept by the first
		// registration.
		assertEquals("the stored id is sent at once", token, Unity.await("SetToken"));
	}

	@Test
	public void pushMessagePostsNotificationForEachStore() {
		Class<?>[] services = { GCMIntentService.class, com.welvolio.sdgundam.n.GCMIntentService.class,
				com.welvolio.sdgundam.t.GCMIntentService.class };
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// As in a process that the push itself started: no activity has run onCreate.
		DeviceInfoActivity.PackegeName = "";
		com.welvolio.sdgundam.n.DeviceInfoActivity.PackegeName = "";
		com.welvolio.sdgundam.t.DeviceInfoActivity.PackegeName = "";
		// Nothing clears the NotificationManager between stores, so the notifications add up:
		// after store i the count is i + 1 (for example, 3 after the t store).
		for (int i = 0; i < services.length; i++) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("GCMTitle", "Title " + i).putExtra("GCMMessage", "Message " + i);
			// The cast is needed because buildIntentService takes a Class whose type extends
			// IntentService, and the array holds Class<?>.
			@SuppressWarnings("unchecked")
			Class<IntentService> type = (Class<IntentService>) services[i];
			// handleIntent calls onHandleIntent directly; in the stub base class a RECEIVE action
			// goes to onMessage.
			Robolectric.buildIntentService(type, push).create().handleIntent();
			List<Notification> posted = shadowOf(nm).getAllNotifications();
			assertEquals(i + 1, posted.size());
			String title = "Title " + i, text = "Message " + i;
			// anyMatch is used because the earlier stores' notifications are still in the list;
			// the icon must be the app_icon drawable.
			assertTrue(posted.stream().anyMatch(n -> title.equals(shadowOf(n).getContentTitle().toString())
					&& text.equals(shadowOf(n).getContentText().toString()) && n.icon == appIcon()));
		}
	}

	@Test
	public void localAlarmIsSetAndCancelled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long before = System.currentTimeMillis();
		// The arguments are a title, a text, a 60000 ms delay and the id 7 that is later used for
		// removal.
		activity.CallAddLocalGCM(activity, "Energy", "Your energy is full", 60000L, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// before is read ahead of the call, so a trigger computed as "now + 60000" inside the call
		// cannot be earlier than before + 60000.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000L);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("Energy", intent.getStringExtra("GCMTitle"));
		assertEquals("Your energy is full", intent.getStringExtra("GCMMessage"));

		// Removal is matched by id: 8 was never added, so the alarm for 7 must still be pending.
		activity.CallRemoveLocalGCM(activity, 8);
		assertNotEquals(null, alarms.peekNextScheduledAlarm());
		activity.CallRemoveLocalGCM(activity, 7);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void alarmPostsOnlyInBackgroundForEachStore() {
		BroadcastReceiver[] receivers = { new AlarmReceiver(), new com.welvolio.sdgundam.n.AlarmReceiver(),
				new com.welvolio.sdgundam.t.AlarmReceiver() };
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent alarm = new Intent().putExtra("GCMTitle", "Energy").putExtra("GCMMessage", "Full");
		// Each store's AlarmReceiver has its own static flag, so all three must be set.
		AlarmReceiver.m_IsForeground = true;
		com.welvolio.sdgundam.n.AlarmReceiver.m_IsForeground = true;
		com.welvolio.sdgundam.t.AlarmReceiver.m_IsForeground = true;
		for (BroadcastReceiver receiver : receivers) {
			receiver.onReceive(app, alarm);
		}
		assertEquals(0, shadowOf(nm).size());

		AlarmReceiver.m_IsForeground = false;
		com.welvolio.sdgundam.n.AlarmReceiver.m_IsForeground = false;
		com.welvolio.sdgundam.t.AlarmReceiver.m_IsForeground = false;
		// One notification per receiver: the count is 1, 2, 3 as the receivers run.
		for (int i = 0; i < receivers.length; i++) {
			receivers[i].onReceive(app, alarm);
			assertEquals(i + 1, shadowOf(nm).getAllNotifications().size());
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Energy", shadowOf(n).getContentTitle().toString());
		assertEquals("Full", shadowOf(n).getContentText().toString());
		for (Notification posted : shadowOf(nm).getAllNotifications()) {
			assertEquals(appIcon(), posted.icon);
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name. The assert stops a missing drawable from
	 * letting notifications that have icon 0 pass the comparison.
	 */
	private int appIcon() {
		int id = app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName());
		assertNotEquals(0, id);
		return id;
	}
}
