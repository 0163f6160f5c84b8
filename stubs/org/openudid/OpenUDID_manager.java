package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Replacement for the OpenUDID library, which no registry serves: this device's OpenUDID, a
 * random 64-bit hex id made once and kept in the app's preferences.
 */
public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID;

	/** Loads the kept id, or makes and keeps a new one. */
	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = String.format("%016x", new BigInteger(64, new SecureRandom()));
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		// The id is set at once here, while the library sets it asynchronously.
		openUDID = id;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
