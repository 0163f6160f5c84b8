package com.fennelia.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.pushnotifications.PushUtils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: keeps push notifications' foreground state with its lifecycle and queues
 * the message of the notification it was opened from for getRemoteNotifications.
 */
public class FenneliaUnityPlayerActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Queued on create and on each new intent, since a running activity gets later
		// notifications through onNewIntent.
		queueMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Later getIntent calls see this intent, not the one that created the activity.
		setIntent(intent);
		queueMessage(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PushNotifications.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PushNotifications.resume();
	}

	private void queueMessage(Intent intent)
	{
		Bundle message = intent.getBundleExtra(PushNotifications.EXTRA_MESSAGE);
		// Intents without a message, such as a plain launch, queue nothing.
		if (message != null)
			PushNotifications.notifications.add(PushUtils.buildJsonNotification(message));
	}
}
