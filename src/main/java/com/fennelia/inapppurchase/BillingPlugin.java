/*
 * Static entry points forward to the singleton from instance(), which drives one shared
 * BillingPluginService held in a static field. StartInAppBilling must run first: until it
 * succeeds, product requests only log, and purchase or non-consumable calls do nothing. Requests
 * and non-consumable updates pass their arguments through small Runnable subclasses run on the UI
 * thread, while a purchase launches BillingProxyActivity.
 */
package com.fennelia.inapppurchase;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class BillingPlugin extends BillingPluginBase {
	

	public static String base64EncodedPublicKey = null;
	/**
	 * Null until startInAppBilling builds a service, and null again after StopInAppBilling.
	 */
	private static BillingPluginService mBillingService = null;

	public static final int PURCHASE_PRODUCT = 1;

	public static BillingPluginService getBillingService() {
		return mBillingService;
	}

	public static void StartInAppBilling(String base64EncodedPublicKey) {
		BillingPlugin.base64EncodedPublicKey = base64EncodedPublicKey;
		BillingPlugin.instance().startInAppBilling(base64EncodedPublicKey);
	}
	
	protected void startInAppBilling(String base64EncodedPublicKey) {
		// Repeated start calls keep the existing service, even though the static key field was
		// already overwritten.
		if (mBillingService == null) {
			try {
				// Gives the calling thread a Looper; on a thread that already has one, such as the
				// UI thread, prepare throws and the throw is ignored.
				Looper.prepare();
			} catch (Throwable e) {
			}
			try {
				mBillingService = new BillingPluginService(base64EncodedPublicKey, getActivity());
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error: " + e.getMessage());
			}
		}
	}
	
	public static void RequestProducts(String[] productIdentifiers) 
	{
		instance().requestProducts(productIdentifiers);
	}

	protected void requestProducts(String[] productIdentifiers) {

		if (mBillingService == null) {
			Log.i(TAG, "Billing not initialized");
		}
		else
		{
			mBillingService.setActivity(getActivity());
			
			runSafelyOnUiThread(new MyRunnableRequest(productIdentifiers) {
				@Override
				public void run() {
					mBillingService.requestProducts(productIdentifiers);
				}
			});
		}
	}
	
	public static void PurchaseProduct(String productId) 
	{
		instance().purchaseProduct(productId);
	}
	
	protected void purchaseProduct(String productId) 
	{
		if (mBillingService != null)
		{
			// A busy service rejects the call with a log line and a toast instead of queueing it.
			if (!mBillingService.isOperationInProgress()) {
				runSafelyOnUiThread(new MyRunnablePurchase(productId) {
					@Override
					public void run() {
	
						// BillingProxyActivity starts the purchase from the productId and action
						// extras; action 1 is PURCHASE_PRODUCT.
						Intent proxyStarter = new Intent(getActivity(), BillingProxyActivity.class);
						proxyStarter.putExtra("productId", productId);
						proxyStarter.putExtra("action", BillingPlugin.PURCHASE_PRODUCT);
						getActivity().startActivity(proxyStarter);
					}
				});
	
			} 
			else {
				Log.d(TAG, "PurchaseProduct: Another operation is in progress. Please wait.");
				Toast.makeText(getActivity(), "Another operation is in progress. Please wait.", Toast.LENGTH_LONG).show();
				
			}
		}
	}
	
	public static void SetNoConsumableProducts(String[] productIdentifiers) 
	{
		instance().setNoConsumableProducts(productIdentifiers);
	}
	
	protected void setNoConsumableProducts(String[] productIdentifiers) 
	{
		if (mBillingService != null)
		{
			mBillingService.setActivity(getActivity());
			
			if (!mBillingService.isOperationInProgress()) {
				runSafelyOnUiThread(new MyRunnableRequest(productIdentifiers) {
					@Override
					public void run() {
						mBillingService.setNoConsumableProducts(productIdentifiers);
					}
				});
	
			} 
			else {
				Log.d(TAG, "SetNoConsumableProducts: Another operation is in progress. Please wait.");
				Toast.makeText(getActivity(), "Another operation is in progress. Please wait.", Toast.LENGTH_LONG).show();
				
			}
		}
	}

	//MyRunnableRequest
	private static class MyRunnableRequest implements Runnable {
		/**
		 * Each subclass's run reads this field, which holds the caller's array itself, not a copy.
		 */
		protected final String[] productIdentifiers;

		MyRunnableRequest(String[] productIdentifiers) {
			this.productIdentifiers = productIdentifiers;
		}

		@Override
		public void run() {}
	}
	
	private static class MyRunnablePurchase implements Runnable {
		protected final String productId;

		MyRunnablePurchase(String productId) {
			this.productId = productId;
		}

		@Override
		public void run() {}
	}

	public static void StopInAppBilling() {
		if (mBillingService != null) {
			// Drops the reference without calling dispose, then quits the calling thread's Looper
			// if it has one.
			mBillingService = null;
			if (Looper.myLooper() != null)
				Looper.myLooper().quit();
		}
	}

	public static void dispose() {
		// Leaves mBillingService set, so later calls still reach the same service object.
		if (mBillingService != null)
			mBillingService.dispose();
	}
}
