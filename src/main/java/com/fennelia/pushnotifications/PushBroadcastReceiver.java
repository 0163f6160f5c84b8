package com.fennelia.pushnotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each to PushIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class PushBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// An explicit component in this app's own package, so only PushIntentService gets the
		// message.
		ComponentName service = new ComponentName(context.getPackageName(), PushIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
		// Marks an ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
