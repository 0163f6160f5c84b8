package com.fennelia.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static state for GCM registration, foreground tracking and the queue of messages received while
 * the app was in the foreground.
 */
public class PushNotifications 
{
	static String TAG = "PushNotifications";
	
	private static final String module = PushNotifications.class.getName();
	
	public static final String PROPERTY_REG_ID = "registration_id";
    static final String PROPERTY_APP_VERSION = "appVersion";
	
    public static final String PUSH_EXTRA_DATA = "com.fennelia.PushData";
    public static final String EXTRA_MESSAGE = "message";

    static String SENDER_ID;
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static GoogleCloudMessaging gcm;
    static String regid;
    
    private static int _count;
    private static boolean _isInForeground;
    /**
     * Written from the IntentService worker thread and drained from the Unity side; the list is
     * synchronized, and draining holds its lock so nothing is added between the copy and the clear.
     */
    public static List<String> notifications = Collections.synchronizedList(new ArrayList<String>());
    
    public static void registerForRemoteNotifications(String senderId)
    {
    	Log.i(module, "registerForRemoteNotifications");
    	SENDER_ID = senderId;
    	
    	gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());
        regid = getRegistrationId(AppHelper.getActivity());
        // An empty id means there is no stored registration or the app version changed, so a fresh
        // registration is needed.
        if(regid == null || regid.equals(""))
        {
        	registerInBackground();
        }
        else
		{
			Log.i(module, "Already registered: registrationId = " + regid);
			//Call to your Unity callback
			if(AppHelper.isRunningOnUnity())
				UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
		}
    }
    
    public static void clearNotifications()
    {
    	NotificationManager notificationManager = (NotificationManager) AppHelper.getActivity(). getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancelAll();
    	_count = 0;
    }
    
    /**
     * pause and resume must be driven by the host activity lifecycle; until resume is first
     * called, the app counts as in the background.
     */
    public static void pause()
    {
    	Log.i(module, "pause");
    	_isInForeground = false;
    }
    	
    public static void resume()
    {
    	Log.i(module, "resume");
    	_isInForeground = true;
    }
    
    public static boolean isInForeground()
    {
    	return _isInForeground;
    }
    
    /**
     * Post-increment: the first call returns 0, and clearNotifications resets the sequence.
     */
    public static int getNotificationId()
    {
    	return _count++;
    }
    
	/**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    protected static String getRegistrationId(Context context) 
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.equals("")) 
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Any version change, including Integer.MIN_VALUE for a missing stored version, forces
        // re-registration.
        if (registeredVersion != currentVersion) 
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) 
    {
        // The context argument is ignored; the preferences file is named after the current
        // activity's simple class name, so another activity class would not find the stored id.
        return AppHelper.getActivity().getSharedPreferences(AppHelper.getActivity().getClass().getSimpleName(), Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) 
    {
        try 
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    protected static  void registerInBackground() 
    {
        new AsyncTask<Void, Void, String>() 
        {
            @Override
            protected String doInBackground(Void... params) 
            {
                String msg = "";
                try 
                {
                	// gcm may still be null if registerInBackground runs before
                	// registerForRemoteNotifications.
                	if (gcm == null) 
                	{
                        gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(AppHelper.getActivity(), regid);
                } 
                catch (IOException ex) 
                {
                    // On failure nothing is stored, so the next registerForRemoteNotifications
                    // call retries.
                    msg = "Error :" + ex.getMessage();
                    Log.e(TAG ,msg);
                }
                catch(Exception e)
                {
                	Log.e(TAG, e.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) 
            {
            }
        }.execute(null, null, null);
    }
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    protected static boolean checkPlayServices() 
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppHelper.getActivity());
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, AppHelper.getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            else 
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private static void storeRegistrationId(Context context, String regId) 
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        
        //Call to your Unity callback
        if(AppHelper.isRunningOnUnity())
        	UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
    }
    
    
    /**
     * Returns the queued payloads and empties the queue, so each message is delivered once; an
     * empty queue gives an empty array.
     */
    public static String[] getRemoteNotifications()
    {
    	synchronized (notifications)
    	{
    		String[] result = new String[notifications.size()];
    		result = notifications.toArray(result);
    		notifications.clear();
    		return result;
    	}
    }
}
