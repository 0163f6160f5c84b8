package com.fennelia.openudid;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.openudid.OpenUDID_manager;

public class OpenUDIDPlugin 
{
	private static final long sleepTime = 20;
	private static int count = 0;
		
	/**
	 * Returns null when anything throws, including an interrupted sleep; callers must handle a
	 * null ID.
	 */
	public static String getOpenUDID()
	{
		String openUDID = null;
		try
		{
			Activity act = UnityPlayer.currentActivity;
			//Get the last device UDID values (early init of the plugin)
			if (!OpenUDID_manager.isInitialized())
			{
		        OpenUDID_manager.sync(act);
		        //Sleep this thread until OpenUDID is updated.
		        while (!OpenUDID_manager.isInitialized() && count++ < 50)
		        	Thread.sleep(sleepTime);
			}
			openUDID = OpenUDID_manager.getOpenUDID();
		} catch(Exception e) {}
        return openUDID;
	}
}
