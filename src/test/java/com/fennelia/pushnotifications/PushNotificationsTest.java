/*
 * Checks how the push-notification plugin handles registration and incoming messages under
 * Robolectric. A fake GCM broadcast is sent to the app, and the service intent the receiver starts
 * is run by hand. The test then inspects the game's message queue, the notification manager or the
 * stored registration. setUp empties the game queue, and each test calls resume or pause before a
 * message arrives, because the foreground state decides whether a message is queued or shown as a
 * notification.
 */
package com.fennelia.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fennelia.common.Hosts;
import com.fennelia.sdk.FenneliaUnityPlayerActivity;
import com.galtevel.plugins.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * The game activity from Hosts.unity(); its "Activity" preferences hold the stored
	 * registration.
	 */
	private Activity game;
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		game = Hosts.unity();
		// Reading the queue empties it, as the foreground test shows when a second read returns
		// nothing, so each test starts with no leftover messages.
		PushNotifications.getRemoteNotifications();
	}

	/** A GCM message reaches PushBroadcastReceiver, which hands it to PushIntentService. */
	private void receive(String messageType) {
		// The action and the package category match a GCM delivery, and "alert" is the field the
		// tests read back. message_type is added only when given, so null stands for an ordinary
		// message.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("alert", "Hello");
		if (messageType != null) message.putExtra("message_type", messageType);
		app.sendBroadcast(message);
		// The receiver runs only when the main looper is idled, and only after that does a started
		// service appear.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushIntentService.class.getName(), handed.getComponent().getClassName());
		// Robolectric only records started services, so the recorded intent is run here through
		// the service synchronously.
		Robolectric.buildIntentService(PushIntentService.class, handed).handleIntent();
	}

	/**
	 * Registration finishes asynchronously. This polls up to 500 times with 10 ms sleeps (about 5
	 * s), idling the looper between tries so posted callbacks run, and it returns null if no token
	 * reached the game.
	 */
	private String registered() throws InterruptedException {
		for (int i = 0; i < 500 && Hosts.sent("SetDeviceTokenForRemoteNotifications") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return Hosts.sent("SetDeviceTokenForRemoteNotifications");
	}

	@Test
	public void registrationIsStoredAndSentAgainUntilTheAppVersionChanges() throws Exception {
		PushNotifications.registerForRemoteNotifications("sender-1");
		String id = registered();
		assertNotNull(id);
		SharedPreferences prefs = game.getSharedPreferences("Activity", Context.MODE_PRIVATE);
		// The registration id and the app version it was obtained under are both stored, and the
		// version is expected to be 1 at first.
		assertEquals(id, prefs.getString(PushNotifications.PROPERTY_REG_ID, null));
		assertEquals(1, prefs.getInt(PushNotifications.PROPERTY_APP_VERSION, 0));

		PushNotifications.registerForRemoteNotifications("sender-1");
		// With a stored id and an unchanged version, the second call still sends the token to the
		// game, so exactly two messages are seen.
		assertEquals(2, Hosts.unityMessages().size());

		// Raising versionCode to 2 makes the stored registration stale. The loop waits up to about
		// 5 s for a fresh registration to record the new version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		PushNotifications.registerForRemoteNotifications("sender-1");
		for (int i = 0; i < 500 && prefs.getInt(PushNotifications.PROPERTY_APP_VERSION, 0) != 2; i++) Thread.sleep(10);
		assertEquals(2, prefs.getInt(PushNotifications.PROPERTY_APP_VERSION, 0));
	}

	@Test
	public void inTheForegroundAMessageIsQueuedForTheGameOnce() throws Exception {
		PushNotifications.resume();
		receive(null);

		String[] queued = PushNotifications.getRemoteNotifications();
		assertEquals(1, queued.length);
		assertEquals("Hello", new JSONObject(queued[0]).getString("alert"));
		// Reading emptied the queue, and while in the foreground nothing went to the notification
		// manager.
		assertEquals(0, PushNotifications.getRemoteNotifications().length);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void inTheBackgroundANotificationOpensTheGameWithTheMessage() throws Exception {
		PushNotifications.pause();
		assertFalse(PushNotifications.isInForeground());
		receive(null);

		Notification shown = shadowOf(notifications).getNotification(PushIntentService.NOTIFICATION_ID);
		assertEquals("Galtevel Plugins", shadowOf(shown).getContentTitle().toString());
		assertEquals("Hello", shadowOf(shown).getContentText().toString());
		assertEquals(R.drawable.app_icon, shown.icon);

		// The notification's pending intent is launched as a tap would launch it. The new activity
		// becomes the current UnityPlayer activity, switches to the foreground and queues the
		// message it carries.
		Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
		ActivityController<FenneliaUnityPlayerActivity> opened = Robolectric.buildActivity(FenneliaUnityPlayerActivity.class, tapped).setup();
		assertSame(opened.get(), UnityPlayer.currentActivity);
		assertTrue(PushNotifications.isInForeground());
		assertEquals("Hello", new JSONObject(PushNotifications.getRemoteNotifications()[0]).getString("alert"));

		opened.newIntent(tapped);
		// The read above emptied the queue, so this single entry is the message that onNewIntent
		// queued again.
		assertEquals(1, PushNotifications.getRemoteNotifications().length);
		opened.pause();
		assertFalse(PushNotifications.isInForeground());
	}

	@Test
	public void sendErrorsNotifyAndClearingCancelsAllAndRestartsTheIds() throws Exception {
		PushNotifications.resume();
		receive("send_error");
		// The two special message types arrive while in the foreground, yet together they leave
		// one notification.
		receive("deleted_messages");
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());

		// An id is taken first, so the 0 afterwards shows that clearNotifications restarted the
		// counter.
		PushNotifications.getNotificationId();
		PushNotifications.clearNotifications();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(0, PushNotifications.getNotificationId());
	}
}
