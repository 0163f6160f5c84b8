package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host that loads these plug-ins and is not here: it holds the
 * game's current activity and logs each message the plug-ins send to the game.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// The message is only logged here, while Unity calls the method on the game object.
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
