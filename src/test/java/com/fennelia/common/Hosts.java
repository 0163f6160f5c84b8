package com.fennelia.common;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.fennelia.inapppurchase.BillingPlugin;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Puts the plug-ins on the Unity host or on an activity set through AppHelper, as a fresh app. */
public class Hosts {

	/**
	 * Resets AppHelper's private fields by reflection, so these names must match AppHelper's;
	 * nothing is left from an earlier test.
	 */
	public static Activity unity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		set("currentActivity", null);
		set("isUnityApp", true);
		UnityPlayer.currentActivity = activity;
		return activity;
	}

	public static Activity app() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared so no Unity activity is left from an earlier test.
		UnityPlayer.currentActivity = null;
		AppHelper.setActivity(activity);
		return activity;
	}

	/** Stops billing as Unity does, from its own thread, which has a looper of its own. */
	public static void stopBilling() throws InterruptedException {
		Thread unity = new Thread(() -> {
			// A Handler made on this thread needs this looper.
			Looper.prepare();
			BillingPlugin.StopInAppBilling();
		});
		unity.start();
		// Waits, so billing is stopped before the caller goes on.
		unity.join();
	}

	/** What the game received through UnitySendMessage, as "target.method(message)". */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			if (item.type == Log.INFO) messages.add(item.msg);
		return messages;
	}

	/** The message last sent to the game object "Fennelia" through method, or null. */
	public static String sent(String method) {
		String sent = null;
		// "Fennelia." and "(" make 10 characters: for "Fennelia.Foo(x)", substring(13, 14) gives
		// "x". When sent more than once, the last wins.
		for (String message : unityMessages())
			if (message.startsWith("Fennelia." + method + "("))
				sent = message.substring(method.length() + 10, message.length() - 1);
		return sent;
	}

	private static void set(String name, Object value) throws Exception {
		Field field = AppHelper.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
