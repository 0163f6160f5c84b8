/*
 * Holds static Google sign-in state: the client id set by init and a GoogleApiClient set through
 * its setter, with getters for both. signIn starts GoogleLoginActivity from the current activity.
 * onStatus packs an event name and a message into JSON and forwards it to Unity's Fennelia object
 * when running under Unity.
 */
package com.fennelia.sdk.social.google;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class FenneliaSDKGoogle {
	private static String clientId;
	private static String TAG = FenneliaSDKGoogle.class.getName();
	private static GoogleApiClient mGoogleApiClient;

	public static String getClientId() {
		return clientId;
	}

	public static void init(String _clientId) {
		clientId = _clientId;
	}

	public static void signIn() {
		Log.d(TAG, "Sign In!!!");
		Intent i = new Intent(AppHelper.getActivity(), GoogleLoginActivity.class);
		Bundle bundle = new Bundle();
		i.putExtras(bundle);
		AppHelper.getActivity().startActivity(i);
	}

	public static void onStatus(String eventName, String message) {
		// The map is sent as a JSON object with eventName and message keys; outside Unity it is
		// only logged.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("eventName", eventName);
		map.put("message", message);

		Log.d(TAG, "Sending Unity Message to Fennelia - OnGoogleStatus with data: " + Json.toJson(map).toString());

		if (AppHelper.isRunningOnUnity())
			UnityPlayer.UnitySendMessage("Fennelia", "OnGoogleStatus", Json.toJson(map).toString());
	}

	public static GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	public static void setGoogleApiClient(GoogleApiClient gApiClient) {
		mGoogleApiClient = gApiClient;
	}
}
