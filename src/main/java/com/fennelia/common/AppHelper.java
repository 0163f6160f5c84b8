/*
 * Keeps the Activity the plugins use for contexts: getActivity returns the one given to
 * setActivity, or else falls back to UnityPlayer.currentActivity, and any setActivity call also
 * makes isRunningOnUnity report false from then on.
 */
package com.fennelia.common;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AppHelper {
	
	private static final String module = AppHelper.class.getName();
	
	private static Activity currentActivity;
	private static boolean isUnityApp = true;
	
	public static Activity getActivity()
	{
		Activity activity;
		if (currentActivity != null)
		{
			activity = currentActivity;
		}
		else
		{
			Log.d(module, "getActivity : " + UnityPlayer.currentActivity.getLocalClassName());
			activity = UnityPlayer.currentActivity;
		}
		return activity;  
	}

	public static void setActivity(Activity activity)
	{
		isUnityApp = false;
    	currentActivity = activity;
	}

	public static boolean isRunningOnUnity()
	{
		return isUnityApp;
	}

}
