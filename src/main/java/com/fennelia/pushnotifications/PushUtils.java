package com.fennelia.pushnotifications;

import android.os.Bundle;

import com.fennelia.common.Json;

import java.util.HashMap;
import java.util.Map;

public class PushUtils
{
	/**
	 * The message's extras as one JSON object, the form getRemoteNotifications hands to the game.
	 */
	public static String buildJsonNotification(Bundle extras)
	{
		Map<String, Object> notification = new HashMap<String, Object>();
		// Every extra keeps its key; Json.toJson converts the values, and the HashMap keeps no key
		// order.
		for (String key : extras.keySet())
			notification.put(key, extras.get(key));
		return Json.toJson(notification);
	}
}
