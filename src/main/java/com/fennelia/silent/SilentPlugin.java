/*
 * Provides a device id kept in a properties file on external storage. getPlatformDeviceId first
 * reads the DeviceId entry from .fennelia/device-data.properties. If that gives null or an empty
 * string, it gets an id from OpenUDID_manager and writes it back, so later calls and later
 * launches can read the stored value. Storage-state checks gate both the read and the write. Their
 * failures and id-generation errors are logged and yield null instead of throwing.
 */
package com.fennelia.silent;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.fennelia.common.AppHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.openudid.OpenUDID_manager;

public class SilentPlugin {
	private static final String module = SilentPlugin.class.getName();
	private static final long sleepTime = 20;
	/**
	 * Counts polling rounds in generateDeviceId; it is static and not reset in the shown code, so
	 * the 50-round limit is shared across all calls.
	 */
	private static int count = 0;
	
	public static String getPlatformDeviceId(){
		String deviceId = getDeviceId();
		
		// An empty string is treated like a missing id, so a blank DeviceId entry also triggers
		// generation.
		if(deviceId == null || deviceId.equals("")){
						
			deviceId = generateDeviceId();
			// Storing is best effort: a failed write is only logged, and the generated id is still
			// returned.
			if(deviceId != null) storeDeviceId(deviceId);
			else Log.e(module, "Can't generate a device Id");
		}else
			Log.i(module, "Already platform device registered: deviceId = "+deviceId);
		
		return deviceId;
	}
	
	private static String getDeviceId(){
		
		if (isExternalStorageReadable()) {
			
			File sdCard = Environment.getExternalStorageDirectory();            
            File file = new File(sdCard.getAbsolutePath() +"/.fennelia/device-data.properties");

            if(file.exists()){
            
            	Properties p = new Properties();
            	
            	InputStream is = null;
            	
            	try{
            		is  = new FileInputStream(file);
            	}catch(Exception e){}
            	
            	try{            		
	            	// If the file exists but cannot be opened, a device-data.properties resource
	            	// next to this class is read instead; load errors are ignored, leaving p empty
	            	// and the result null.
	            	if(is == null) is = SilentPlugin.class.getResourceAsStream("device-data.properties");
	                
	                p.load(is);
            	}catch(Exception e){}
                                
                return p.getProperty("DeviceId");
                
            }else 
            	Log.e(module, "File device-data.properties not exists.");
                    
        }else
        	Log.e(module, "External storage is not readable.");
		
		return null;
	}
	
	private static void storeDeviceId(String deviceId){
		
		if (isExternalStorageWritable()) {
			
	        File sdCard = Environment.getExternalStorageDirectory();
	        
	        File file = null,  dir = new File(sdCard.getAbsolutePath() + "/.fennelia");

	        // mkdirs runs only when the directory is missing, and a failed create skips the write.
	        if (!dir.exists() && !dir.mkdirs())
	        	 Log.e(module, "Directory Fennelia not created");
	        else{
	        
	        	file = new File(dir, "device-data.properties");

	        	try{

	        		Properties props = new Properties();
	        		props.setProperty("DeviceId", deviceId);
	        		OutputStream os = new FileOutputStream(file);        		        		
	        		props.store(os, "Device-data properties");

	        	}catch(FileNotFoundException e){
	        		e.printStackTrace();
	        		Log.i(module, "File device-data not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the manifest?");
	        	} catch (IOException e) {
	        		Log.e(module, "Error writing device-data: "+e.getMessage());
	        	}
	        }
		}else
			Log.e(module, "External storage is not writable.");
	}
	
	private static String generateDeviceId(){
		try{
			
			Activity activity = AppHelper.getActivity();

			// Starts generating a new OpenUDID if necessary and polls until it is ready.
			if(!OpenUDID_manager.isInitialized()){

				OpenUDID_manager.sync(activity);

				// The loop waits up to 50 rounds of 20 ms, about one second, for the id to be
				// ready; getOpenUDID is then called whether or not it became ready.
				while( !OpenUDID_manager.isInitialized() && count++ < 50 ) {
					Thread.sleep(sleepTime);
				}
			}

			return OpenUDID_manager.getOpenUDID();

		} catch (Exception e) {
			// Any exception, including an interrupt during the sleep, ends in a null id.
			Log.e(module, "Error generating device Id: "+e.getMessage());
		}
		
		return null;
	}
	
	
	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED allows writing, while the read check below also accepts
	    // MEDIA_MOUNTED_READ_ONLY.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available to at least read */
	private static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
}
