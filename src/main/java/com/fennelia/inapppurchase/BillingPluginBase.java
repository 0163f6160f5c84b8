package com.fennelia.inapppurchase;

import android.app.Activity;
import android.util.Log;

import com.fennelia.common.AppHelper;

/**
 * Holds the one BillingPlugin that the static entry points run through, and runs their work on
 * the activity's UI thread: Unity calls the entry points from its own thread.
 */
public class BillingPluginBase {

	/**
	 * Named after BillingPlugin so the base and the subclass log under one tag.
	 */
	protected static final String TAG = BillingPlugin.class.getName();

	private static BillingPlugin instance;

	/**
	 * Synchronized so two first calls from different threads still create only one instance.
	 */
	protected static synchronized BillingPlugin instance() {
		if (instance == null) instance = new BillingPlugin();
		return instance;
	}

	protected Activity getActivity() {
		return AppHelper.getActivity();
	}

	/** Runs the work on the UI thread, logging rather than throwing what it raises. */
	protected void runSafelyOnUiThread(final Runnable work) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (Exception e) {
					// Exceptions are logged and dropped here; Errors still reach the UI thread.
					Log.e(TAG, "Billing operation failed: " + e.getMessage(), e);
				}
			}
		});
	}
}
