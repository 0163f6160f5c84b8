/*
 * Wraps Google Play's billing service behind callback-style operations that share one busy flag.
 * startSetup binds the service, and only an OK answer to isBillingSupported marks the helper set
 * up; every later operation first checks that and that dispose hasn't run. flagStartAsync and
 * flagEndAsync bracket each operation. Inventory queries and consumes make their blocking service
 * calls on a new thread and post the result to the main looper. A purchase holds the flag from
 * launchPurchaseFlow until handleActivityResult. Inventory queries that arrive while busy are
 * queued and replayed only through processPendingInventoryQueries.
 */
package com.fennelia.inapppurchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Helper around Google Play's in-app billing service (API version 3): binds the service, reads the
 * inventory, runs the purchase flow and consumes purchases. One operation runs at a time, its
 * result reaching the listener on the main thread; an inventory query asked for meanwhile waits in
 * a queue until processPendingInventoryQueries. A purchase is reported only when its signed data
 * verifies against the app's public key.
 */
public class IabHelper {
	private static final String TAG = IabHelper.class.getName();

	/**
	 * 0 and 3 are store response codes; the negative codes are made by this helper for failures
	 * the store didn't report, so the two ranges never collide in an IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Every service call passes version 3 and item type inapp, so subscriptions are never read.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * The Bundle key under which the store's replies carry their code; it is read only by
	 * getResponseCode.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/** The sku of the purchase under way. */
	public String productId;
	/** The app's public key, that purchases are verified against. */
	public String mSignatureBase64;

	private final Context mContext;
	/**
	 * Brings worker threads' results back to the main thread, so flagEndAsync and the listeners
	 * run there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Deferred inventory queries, oldest first. Each entry re-calls queryInventoryAsync with its
	 * original arguments, so it can queue itself again if an operation is running by then.
	 */
	private final Queue<Runnable> mPendingQueries = new LinkedList<Runnable>();
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mSetupPending is true only between startSetup and finishSetup; mDisposed is set once by
	 * dispose and never cleared.
	 */
	private boolean mDebugLog, mSetupPending, mSetupDone, mDisposed;
	/**
	 * Volatile so that a change made on one thread is seen by reads on others, e.g. through
	 * isAsyncInProgress.
	 */
	private volatile boolean mAsyncInProgress;
	/**
	 * The running operation's name, used only in log and exception messages.
	 */
	private String mAsyncOperation = "";
	/**
	 * The request code of the purchase under way; handleActivityResult ignores results that carry
	 * any other code.
	 */
	private int mRequestCode;
	/**
	 * Set only while a launched purchase screen's answer is awaited, and cleared by the result, by
	 * a failed launch or by dispose; a null value makes handleActivityResult refuse stray results.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Keeps the application context rather than ctx itself, so the helper holds no reference to an
	 * activity.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// A second startSetup, while one is pending or after one has finished, throws, so a helper
		// only ever makes one service connection.
		if (mSetupDone || mSetupPending) throw new IllegalStateException("IAB helper is already set up.");
		mSetupPending = true;
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mService stays null until onServiceConnected runs again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// never called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				// Defaults to billing unavailable, which is the answer when asInterface yields no
				// service.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				finishSetup(listener, response);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing answers the intent, e.g. on a device without the
		// store app. Setup then fails at once, on the caller's thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Nulled so that dispose doesn't unbind a connection that was never bound.
			mServiceConn = null;
			finishSetup(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}
	}

	private void finishSetup(OnIabSetupFinishedListener listener, int response) {
		mSetupPending = false;
		// Only response 0 marks the helper set up. A response of 3 or -1001 leaves mSetupDone
		// false, so later operations throw from checkSetupDone.
		mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
		logDebug("Setup finished with response " + response);
		listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing service unavailable on device."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Reads the owned purchases and, when querySkuDetails is set, the details of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		// Queues while setup is pending or another operation runs; a queued query runs only when
		// processPendingInventoryQueries is called.
		if (mSetupPending || mAsyncInProgress) {
			logDebug("Inventory query waits for " + (mSetupPending ? "setup" : mAsyncOperation));
			mPendingQueries.add(new Runnable() {
				@Override
				public void run() {
					queryInventoryAsync(querySkuDetails, moreSkus, listener);
				}
			});
			return;
		}
		// Reached only after setup has finished; if setup failed, this throws instead of queueing.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The blocking calls run on a new thread. flagEndAsync runs on the main looper before the
		// listener does, so the listener may start the next operation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				// Sku details are fetched only when asked for; a null list skips getSkuDetails.
				final IabResult result = queryInventory(querySkuDetails ? moreSkus : null, inventory);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						// After dispose the flag still clears, but the result is dropped without
						// calling the listener.
						if (!mDisposed) listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/** Runs the next inventory query that waited for another operation, if none is running now. */
	public void processPendingInventoryQueries() {
		// Runs at most one queued query per call, so callers must call it again after each
		// operation ends.
		if (mSetupPending || mAsyncInProgress) return;
		Runnable next = mPendingQueries.poll();
		if (next != null) next.run();
	}

	private IabResult queryInventory(List<String> moreSkus, Inventory inventory) {
		try {
			// A null continuation token means only the first page of owned purchases is read.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists run in parallel, item i being signed by signature i. One purchase that
			// fails verification fails the whole query with -1003, though purchases added before
			// it stay in the inventory.
			for (int i = 0; i < data.size(); i++) {
				if (!verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i)))
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchase signatures).");
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
				// Keyed by sku, so two purchases of the same sku keep only the last one.
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			if (moreSkus != null) {
				Bundle query = new Bundle();
				// Copied into an ArrayList because putStringArrayList takes that type.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				response = getResponseCode(details);
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails product = new SkuDetails(json);
					inventory.mSkuMap.put(product.getSku(), product);
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			// A purchase or details entry that isn't valid JSON ends the query with -1002.
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	/** Starts the store's purchase screen for sku; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// Throws if another operation holds the flag. On success the flag stays set until
		// handleActivityResult, or until the failure path below.
		flagStartAsync("launchPurchaseFlow");
		// Kept for the verification failure message in handleActivityResult.
		productId = sku;
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, because its answer arrives later through
				// handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// Returning here leaves the operation in progress until the screen answers.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// On any failure the flag is released and the listener is told at once, with no purchase.
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the purchase screen's answer; false when the result is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no purchase is awaited, are left for
		// the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared and marked done before the listener runs, so a repeated result is refused and
		// the listener may start another operation.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// The checks run in this order, so a cancel is reported as a cancel even without data.
		// RESULT_OK with a non-zero code n in the extras gives response n.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature.");
			} else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + productId + ".");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult consumed;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					consumed = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult result = consumed;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						if (!mDisposed) listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/** Unbinds the billing service; the helper can't be used afterwards. */
	public void dispose() {
		// Only a bound connection is unbound, since a failed bind has already nulled mServiceConn.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		// mAsyncInProgress is left as it is; a worker thread that is still running posts its
		// result, which the mDisposed check then drops.
		mDisposed = true;
		mSetupDone = false;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
		// Queued inventory queries are dropped without their listeners being called.
		mPendingQueries.clear();
	}

	private void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IAB helper was disposed of.");
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void flagStartAsync(String operation) {
		// The only guard against overlapping operations: a second start throws rather than waits.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/** The store's response code; a bundle without one means OK. */
	private static int getResponseCode(Bundle bundle) {
		// A null bundle also counts as OK. Integer and Long codes both read through Number, and
		// any other type becomes -1002.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (code == null) return BILLING_RESPONSE_RESULT_OK;
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/** True when signature is the SHA1withRSA signature of signedData by the key's owner. */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			// The key is the Base64 form of an X.509 public key. Any decoding, key or signature
			// error is caught below and yields false, so a malformed key fails every purchase
			// rather than throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	private void logDebug(String message) {
		if (mDebugLog) Log.d(TAG, message);
	}
}
