/*
 * Gathers locale, time zone, screen class, app version, device identifiers, ad-tracking state and
 * a rooted-device check as static getters. Getters that need a Context take it from
 * AppHelper.getActivity, so an Activity must be set, or Unity's current activity must exist,
 * before they are called. Failures in the package and advertising-ID lookups are caught and give
 * null or false.
 */
package com.fennelia.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

	private static final String module = DeviceInfo.class.getName();
	
	public static String getLanguageCode () {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}
	
	public static  String getCountryCode () {
		Locale locale = Locale.getDefault();
		return locale.getCountry();
	}

	public static double getTimeZoneGMTOffset () {
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// getOffset gives milliseconds, including any daylight saving in effect now; dividing by
		// 3600000.0 yields fractional hours, e.g. 19800000 ms becomes 5.5.
		double offsetFromUtc = tz.getOffset(now.getTime()) / 3600000.0;
		return offsetFromUtc;
	}
	
	public static String getDevice ()
	{
		int screenLayout = AppHelper.getActivity().getApplicationContext().getResources().getConfiguration().screenLayout;
		// The masked size bucket is compared numerically, so both large and xlarge screens give
		// "androidt", while small and normal give "androidp".
		return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "androidt" : "androidp";
	}
	
	public static  String getPlatform ()
	{
		return "android";
	}
	
	public static  String getBuildVersion ()
	{
		String version = null;
		try {
		    PackageInfo pInfo = AppHelper.getActivity().getPackageManager().getPackageInfo(AppHelper.getActivity().getPackageName(), 0);
		    version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		// Stays null when the package lookup throws NameNotFoundException.
		return version;
	}
	
	public static  String getOS ()
	{
		return "android";
	}
	
	public static  String getOSVersion ()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static  String getIMEI ()
	{
		TelephonyManager mngr = (TelephonyManager) AppHelper.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mngr.getDeviceId();
		
		return imei; 
	}
	
	public static  String getIDFA ()
	{
		String IDFA = null;
		try {
			// getAdvertisingIdInfo blocks and throws when called on the main thread; that and any
			// other failure is logged and null is returned.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppHelper.getActivity().getApplicationContext());
			IDFA = adInfo.getId();
		} catch (Exception e) {
			Log.e(module, String.valueOf(e.getMessage()));
		}
		return IDFA;
	}
	
	public static  String getIDFV ()
	{
		return null;
	}
	
	public static  String getAndroidId ()
	{
	    return Settings.Secure.getString(AppHelper.getActivity().getContentResolver(), 
	            Settings.Secure.ANDROID_ID);
		
	}
	
	public static  String getDeviceManufacturer ()
	{
	    return Build.MANUFACTURER;
	}
	public static  String getDeviceModel ()
	{
	    return Build.MODEL;
	}
	public static  String getDeviceHardware ()
	{
	    return Build.CPU_ABI;
	}
	public static  String getDeviceSystem ()
	{
	    return null;
	}
	
	public static boolean isAdTrackingEnabled()
	{
		boolean isAdTrackingEnabled = false;
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppHelper.getActivity().getApplicationContext());
			// The flag is inverted, so true means the user has not limited ad tracking; any
			// failure leaves the result false.
			isAdTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
		} catch (Exception e) {
			Log.e(module, String.valueOf(e.getMessage()));
		}
		return isAdTrackingEnabled;
	}
	
	public static boolean isJailBroken()
	{
		boolean jailBroken = false;
		// Check for the buildtags and return true if has the tag test-keys
		String tag = Build.TAGS;
		// Build.TAGS can be null, hence the check before contains.
		if (tag != null && tag.contains("test-keys"))
		{
			return true;
		}
		else
			try{
				// Reached only when the tags lack test-keys; a Superuser.apk at this fixed path
				// also counts, and an exception while checking is treated as not found.
				File file = new File("/system/app/Superuser.apk");
				if (file.exists())
				{
					return true;
				}
			}
			catch (Exception e)
			{
				//ignore
			}
		
		return jailBroken;
	}
}
