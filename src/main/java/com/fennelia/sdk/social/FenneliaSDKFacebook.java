/*
 * Static bridge between Unity and the Facebook Android SDK session API. `init` builds the shared
 * `session`. During `init`, it also migrates any token cached by the older SDK 2.0 store and
 * reopens a session whose token was loaded from cache. Login, reauthorization and dialogs are
 * handed to `LoginActivity` and `DialogActivity` through intent extras. Graph calls run on a
 * `RequestThread`. Results go back to the Unity object "Fennelia" via `onStatus` as JSON. `init`
 * must run first, because most methods dereference `session` directly.
 */
package com.fennelia.sdk.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FenneliaSDKFacebook 
{
	
	public static String TAG = "GamedonisSocialFacebook";
	/**
	 * Gates every `log` call; error paths also go through `log`, so turning this off silences them
	 * too.
	 */
	private static Boolean PRINT_LOG = true;
	
	/**
	 * Read by `DialogActivity` and replaced on every `_init`, including the one triggered by
	 * closing the session.
	 */
	public static Session            session;
	public static Facebook           facebook;
	public static LoginActivity      facebookLoginActivity;

    /**
     * Kept so `closeSessionAndClearTokenInformation` can rebuild the session with the same id.
     */
    private static String appID;
    private static String urlSchemeSuffix;
	
	public static void log(String summary)
	{
		if(PRINT_LOG)
			Log.d(TAG, summary);
	}
    
	public static void init(String appID, String urlSchemeSuffix) 
	{
	  log("INFO - InitFunction, appID: " + appID);
	  
      FenneliaSDKFacebook.appID 			= appID;
      FenneliaSDKFacebook.urlSchemeSuffix 	= urlSchemeSuffix;

      _init(appID);
	}
	
	/**
	 * Builds a session for `appID`, migrates a leftover SDK 2.0 token if one exists, and then
	 * publishes the session in the static field. If the builder loaded a cached token, the session
	 * is then opened from it.
	 */
	private static void _init(String appID)
	{
		Context context = AppHelper.getActivity();
		
      // The builder picks up any token the SDK has cached, which shows up below as state
      // CREATED_TOKEN_LOADED.
      Session session = new Session.Builder(context).setApplicationId(appID).build();

      // If the session was previously open, then the SDK 2.0 token would have been migrated to SDK 3.0
      // see if there's a cached SDK 2.0 token available, and if so, close the session using that token
      // to clean out SDK 2.0's knowledge of this app
      SharedPreferences sdk2SavedSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
      String sdk2Token = sdk2SavedSession.getString("access_token", null);
  	  
      if (sdk2Token != null)
      {
          log("INFO - InitFunction, SDK 2.0 token detected");
        SharedPreferences.Editor sharedPrefEditor = sdk2SavedSession.edit();
        // The old token is removed before the migration attempt, so later `_init` calls do not
        // migrate it again even if opening fails.
        sharedPrefEditor.putString("access_token", null);
        sharedPrefEditor.commit();
  
        // Only the token string is known from the old store; the other fields are left null.
        AccessToken accessToken 	= AccessToken.createFromExistingAccessToken(sdk2Token, null, null, null, null);
  
        try 
        {
          // open and close the session using the token in order to clear out SDK 2.0 cached auth token
          session.open(accessToken, new Session.StatusCallback() 
          {
            @Override
            public void call(Session session, SessionState state, Exception exception) 
            {
              // Opening is asynchronous; this callback only logs, except that a successful open
              // also becomes the active session.
              if (exception != null)
            	  log("INFO - InitFunction, Session migration failed with error: " + exception.toString());
              else 
              {
            	  Session.setActiveSession(session);
                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) 
                	log("INFO - InitFunction, Session opened from migrated token, the token have been updated");
                else
                	log("INFO - InitFunction, Session opened from migrated token");
              }
            }
          });
        }
        catch (UnsupportedOperationException e) 
        {
          String errorMsg = e != null ? e.toString() : "null exception";
          log("INFO - InitFunction, Session migration failed with error: " + errorMsg);
        }
      }

      // Published whether or not the migration above succeeded.
      FenneliaSDKFacebook.session = session;
      log("INFO - InitFunction, session=" + FenneliaSDKFacebook.session);
      
      // Only a session whose token came from cache is reopened here; otherwise it stays unopened
      // until `LoginActivity` runs.
      if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) 
      {
        Session.setActiveSession(session);
        log("INFO - cachedAccessToken loaded");
      
        try
        {
          // Opens with no open request, relying on the cached token.
          session.openForRead(null);
        } 
        catch (UnsupportedOperationException e) 
        {
          String errorMsg = e != null ? e.toString() : "null exception";
          log( "ERROR - Couldn't open session from cached token: " + errorMsg);
        }
      }
	}
    
    
    public static boolean isSessionOpen() 
    {
        // Returns false before `init` has created a session.
        return (session != null && session.isOpened());
    }
    
    
    public static void openSessionWithPermissions(String[] permissions, String type)
    {
		// The permissions are copied element by element into a fresh array, which is then sent as
		// an intent extra.
		final String[] permissionsOk = new String[permissions.length];
		for(int i = 0; i < permissions.length; i++)
			permissionsOk[i] = permissions[i];
		
		Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);

		Bundle bundle = new Bundle();
		// The open path packs its extras into a Bundle, while the reauthorize path puts them
		// directly on the intent and adds `reauthorize=true`.
		bundle.putString("type", type);
		bundle.putStringArray("permissions", permissionsOk);
		i.putExtras(bundle);

		AppHelper.getActivity().startActivity(i);
    }
    
    public static void reauthorizeSessionWithPermissions(String[] permissions, String type)
    {
		final String[] permissionsOk = new String[permissions.length];
		for(int i = 0; i < permissions.length; i++)
			permissionsOk[i] = permissions[i];
		
		Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);

		i.putExtra("permissions", permissionsOk);
		i.putExtra("reauthorize", true);
		i.putExtra("type", type);

		AppHelper.getActivity().startActivity(i);    	
    }
    
    public static void closeSessionAndClearTokenInformation() 
    {
      // A session that is already closed is left as is. Otherwise it is closed, its token is
      // cleared, and `_init` installs a fresh session, so `session` is never left closed by this
      // path.
      if (!session.isClosed()) 
      {
        session.closeAndClearTokenInformation();
        Log.i(TAG, "Facebook Session Closed");
        _init(appID);
      }

    }
    
    public static void requestWithGraphPath(String graphPath, String parameters, String httpMethod, String callback)
    {
    	// `parameters` is a JSON object string; null or empty gives a null bundle.
    	Bundle bundle 			= getBundleFromMap(parameters);
    	// The request runs on its own thread, off the caller's thread.
    	RequestThread thread 	= new RequestThread(graphPath, bundle, httpMethod, callback);
    	thread.start();
    }
    
    public static void dialog(String method, String parameters, String callback)
    {
    	Bundle bundle 			= getBundleFromMap(parameters);
    	
    	Intent i = new Intent(AppHelper.getActivity(), DialogActivity.class);
    	i.putExtra(DialogActivity.extraPrefix + ".method", method);
    	i.putExtra(DialogActivity.extraPrefix + ".parameters", bundle);
    	i.putExtra(DialogActivity.extraPrefix + ".callback", callback);
    	AppHelper.getActivity().startActivity(i);
    }

    public static String getAccessToken()
    {
    	return session.getAccessToken();
    }
    
    public static void onStatus(String eventName, String message)
    {
    	// For example, the callback "cb" with a cancel gives `{"eventName":"cb","message":"{
    	// \"cancel\": true }"}`.
    	Map<String, String> data = new HashMap<String, String>();
    	data.put("eventName", eventName);
    	data.put("message", message);
    	
		// Outside Unity the status is built but never delivered.
		if (AppHelper.isRunningOnUnity())
		{
			UnityPlayer.UnitySendMessage("Fennelia", 
										 "OnFacebookStatus", 
										 Json.toJson(data).toString());
	    	
		}
    }

	/**
	 * Converts a JSON object string into a Bundle by checking each value's runtime type. The first
	 * matching `instanceof` branch wins. Values of other types, such as nested objects, arrays or
	 * nulls, are skipped. For example `{"title":"Hi","ok":true}` yields a String `title` and a
	 * boolean `ok`.
	 */
	private static Bundle getBundleFromMap(String parameters)
	{
		Bundle bundle = null;
    	// Null or empty input returns null instead of an empty bundle.
    	if (parameters != null && parameters.length() > 0)
    	{
    		bundle 					  = new Bundle();
    	  	Map<String, Object> mapParameters = Json.fromJson(parameters, Map.class);
    	  	Iterator<Map.Entry<String, Object>> iter = mapParameters.entrySet().iterator();
    	  	while(iter.hasNext())
    	  	{
    	  		Map.Entry<String, Object> entry = iter.next();
    	  		Object val = entry.getValue();
    	  		
    	  		if (val instanceof String)
    	  		{
    	  			bundle.putString(entry.getKey(), (String)val);
    	  		}
    	  		else if (val instanceof Boolean)
    	  		{
    	  			bundle.putBoolean(entry.getKey(), (Boolean)val);
    	  		}
    	  		else if (val instanceof Byte)
    	  		{
    	  			bundle.putByte(entry.getKey(), (Byte)val);
    	  		}
    	  		else if (val instanceof Long)
    	  		{
    	  			bundle.putLong(entry.getKey(), (Long)val);
    	  		}
    	  		else if (val instanceof Double)
    	  		{
    	  			bundle.putDouble(entry.getKey(), (Double)val);
    	  		}
    	  		else if (val instanceof Integer)
    	  		{
    	  			bundle.putDouble(entry.getKey(), (Integer)val);
    	  		}
    	  		else if (val instanceof Float)
    	  		{
    	  			bundle.putFloat(entry.getKey(), (Float)val);
    	  		}
    	  		else if (val instanceof Short)
    	  		{
    	  			bundle.putShort(entry.getKey(), (Short)val);
    	  		}    	  		
    	  	}
    	}
    	return bundle;
	}
}
