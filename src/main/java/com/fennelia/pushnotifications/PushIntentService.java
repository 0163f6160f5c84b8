/*
 * Handles incoming Google Cloud Messaging intents on the service's worker thread and turns each
 * one into either a status-bar notification or a queued JSON entry for Unity. Send-error and
 * deleted messages always become a notification. A regular message becomes a notification only
 * while `PushNotifications.isInForeground()` is false. While the app is in the foreground, the
 * message is added to `PushNotifications.notifications` when running on Unity, and is only logged
 * otherwise. A tapped notification opens `FenneliaUnityPlayerActivity` carrying the message
 * extras. The wake lock taken by the broadcast receiver is released in every case, including when
 * handling throws.
 */
package com.fennelia.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.sdk.FenneliaUnityPlayerActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushIntentService extends IntentService 
{
	private static final String TAG = PushIntentService.class.getName();
    /**
     * Every notification is posted under this fixed id, so a new one replaces any notification
     * still showing instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Reassigned from the system service on each `sendNotification` call.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    
    public PushIntentService() 
    {
        // The name labels the worker thread; `IntentService` delivers intents to `onHandleIntent`
        // one at a time on that thread.
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
		try
		{
	    	Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
	        // The message type is what decides which branch below handles the extras.
	        String messageType = gcm.getMessageType(intent);
		
			// getExtras() can return null; such an intent is skipped.
			if (extras != null && !extras.isEmpty())  
			{
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
	            {
	            	sendNotification(intent, extras);
	            }
	            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
	            {
	            	sendNotification(intent, extras);
	            }
	            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	            {
	            	// Reads the static flag that `PushNotifications.resume`/`pause` toggle.
	            	if( PushNotifications.isInForeground())
	            	{
	            		Log.i(TAG, "UnitySendMessage: " + extras.toString());
	            		// Outside Unity, a foreground message is logged and then dropped.
	            		if(AppHelper.isRunningOnUnity())
	            			PushNotifications.notifications.add(PushUtils.buildJsonNotification(extras));
	            	}            		
	            	else
	            	{
	            		Log.i(TAG, "Received: " + extras.toString());
	            		sendNotification(intent, extras);
	            	}
	            }
			}
		}
		finally
		{
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			PushBroadcastReceiver.completeWakefulIntent(intent);
		}
    }
    
    private void sendNotification(Intent intent, Bundle extras) 
    {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources appR = this.getResources();
        // `getIdentifier` returns 0 when no drawable has that name, so `gcm_icon` is preferred and
        // `app_icon` is the fallback.
        int iconId = appR.getIdentifier("gcm_icon", "drawable", this.getPackageName());
        if(iconId == 0)
        	iconId = appR.getIdentifier("app_icon", "drawable", this.getPackageName());

        Intent resultIntent = new Intent(this, FenneliaUnityPlayerActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an instance already on top receives the intent instead
        // of a new instance being stacked on it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
        resultIntent.putExtra(PushNotifications.EXTRA_MESSAGE, extras);
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the tap delivers the latest message.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Prepare Notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
       	// The title is the app label; the collapsed and expanded text are both the `alert` extra.
       	mBuilder.setSmallIcon(iconId)
                .setContentTitle(getApplicationName(getApplicationContext()))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("alert")))
                .setContentText(extras.getString("alert"));

        mBuilder.setContentIntent(pIntent);
 
        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification when it is tapped; the default sound and vibration
        // are added on top of the builder's settings.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        // Set ID and Notify
        mNotificationManager.notify(NOTIFICATION_ID, notification);
        
   }
    
    public static boolean isEmpty(String string) 
    {
        return string == null || string.equals("");
    }
    
    private String getApplicationName(Context context) 
    {
        // Resolves the application's label resource id into its string.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }
}
