package com.fennelia.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.fennelia.inapppurchase.util.IabHelper;
import com.fennelia.inapppurchase.util.IabResult;
import com.fennelia.inapppurchase.util.Inventory;
import com.fennelia.inapppurchase.util.Purchase;
import com.fennelia.inapppurchase.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges in-app billing to Unity. Results are sent as JSON strings to the "Fennelia" object:
 * ProductsRequested, ProductPurchased and ProductsNoConsumablesSetted.
 */
public class BillingPluginService {
    private static final String TAG = BillingPluginService.class.getName();

    /**
     * Static and shared by every instance. Each construction replaces it, and the listeners of all
     * instances read whichever helper is current.
     */
    private static IabHelper mHelper;

    static final int RC_REQUEST = 10001;

    /**
     * Owned "inapp" purchases, from the initial inventory and from successful purchases. An entry
     * is removed once its consumption finishes.
     */
    private ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    /**
     * FIFO queue of purchases to consume. Index 0 is always the one being consumed, and
     * onConsumeFinished removes it.
     */
    private ArrayList<Purchase> consumePendings = new ArrayList<Purchase>();
    /**
     * SKUs never consumed. It stays empty until setNoConsumableProducts, so until then every
     * "inapp" purchase is consumed.
     */
    private String[] noConsumables = {};

    boolean isConsumeStartOpPending = false;

    private String base64EncodedPublicKey;

    private Activity currentActivity;

    public static final int IABHELPER_INVALID_DEVELOPER_PAYLOAD = -1011;

    /**
     * The key must be stored before the helper is built from it. Setup is asynchronous, and the
     * owned inventory is queried only after setup succeeds.
     */
    public BillingPluginService(String pKey, Activity activity) {
        this.setPublicKey(pKey);
        this.setActivity(activity);

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity.getApplicationContext(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

    }

    public void dispose() {
        mHelper.dispose();
    }

    public void setPublicKey(String pKey) {
        base64EncodedPublicKey = pKey;
    }

    public void setActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getActivity() {
        return currentActivity;
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (result.isFailure() || mHelper == null) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Remember the owned in-app items
            for (String sku : inventory.getAllOwnedSkus()) {
                Purchase purchase = inventory.getPurchase(sku);
                Log.d(TAG,purchase.toString());

                // Only "inapp" items are tracked; other item types are skipped.
                if(purchase.getItemType().equals("inapp")){
                    purchases.add(purchase);
                }
            }

            mHelper.processPendingInventoryQueries();
        }
    };
    /**
     * Answers requestProducts. Unity gets a ProductsRequested message on failure too, with success
     * false and the result message.
     */
    IabHelper.QueryInventoryFinishedListener mGotRequestListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (result.isFailure() || mHelper == null) {
                Map map = new HashMap<String, Object>();
                map.put("success", false);
                map.put("message", result.getMessage());

                String productJson = Json.toJson(map).toString();

                Log.d(TAG, "Requested products: " + productJson);

                // check if we're running on Unity
                if (AppHelper.isRunningOnUnity()) {
                    // Tell Unity that the inventory result is ready
                    UnityPlayer.UnitySendMessage("Fennelia", "ProductsRequested", productJson);
                }

                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            ArrayList<Map<String, Object>> skuList = new ArrayList<Map<String, Object>>();

            for (String sku : inventory.getAllDetailsSkus()) {
                SkuDetails product = inventory.getSkuDetails(sku);
                Log.d(TAG,product.toString());

                Map map = new HashMap<String, Object>();
                map.put("identifier", product.getSku());
                map.put("description", product.getDescription());
                // Holds the formatted price string from getPrice, not a locale.
                map.put("priceLocale", product.getPrice());

                skuList.add(map);
            }

            Map<String,Object> returnedMap = new HashMap<String, Object>();
            returnedMap.put("success", true);
            returnedMap.put("message", "");
            returnedMap.put("products", skuList);

            String productJson = Json.toJson(returnedMap).toString();

            Log.d(TAG, "Requested products: " + productJson);

            // check if we're running on Unity
            if (AppHelper.isRunningOnUnity()) {
                // Tell Unity that the inventory result is ready
                UnityPlayer.UnitySendMessage("Fennelia", "ProductsRequested", productJson);
            }
            mHelper.processPendingInventoryQueries();
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            String productJson;
            Map<String, Object> map = new HashMap<String, Object>();
            // Set from the result up front, so every failure branch below sends success false.
            map.put("success", result.isSuccess());

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
                    map.put("status", "cancel");
                }
                else {
                    map.put("status", "error");
                }

                map.put("message", result.getMessage());
                // The identifier comes from the helper and is included only when it has one.
                if(mHelper.productId != null) {
                    map.put("identifier", mHelper.productId);
                }

                productJson = Json.toJson(map).toString();

                Log.d(TAG, "Purchased product: " + productJson);

                // check if we're running on Unity
                if (AppHelper.isRunningOnUnity()) {
                    // Tell Unity that the purchase result is ready
                    UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productJson);
                }

                // Close the proxy activity after these errors
                if(result.getResponse() == -1009 ||
                        result.getResponse() == IabHelper.IABHELPER_SEND_INTENT_FAILED ||
                        result.getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION ||
                        result.getResponse() == 7 ||
                        result.getResponse() == 6){
                    currentActivity.finish();
                }

                return;
            }


            // This is an extra measure of safety, except that it's not 100%
            // foolproof.
            // now if it verifies correctly

            else if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");

                map.put("message", "Error purchasing. Authenticity verification failed.");
                map.put("status", "error");
                if(mHelper.productId != null) {
                    map.put("identifier", mHelper.productId);
                }

                productJson = Json.toJson(map).toString();

                Log.d(TAG, "Purchased product: " + productJson);

                // check if we're running on Unity
                if (AppHelper.isRunningOnUnity()) {
                    // Tell Unity that the purchase result is ready
                    UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productJson);
                }

                return;
            }

            Log.d(TAG, "Purchase successful.");

            // A successful purchase of any other item type is neither recorded nor reported to
            // Unity.
            if (purchase.getItemType().equals("inapp")) {
                purchases.add(purchase);

                // Consumables are reported to Unity only when consumption finishes, from
                // mConsumeFinishedListener. Non-consumables are reported here straight away with
                // their receipt.
                if (!Arrays.asList(noConsumables).contains(purchase.getSku())) {
                    consumePendings.add(purchase);
                    consumeFirstPending();
                }
                else{
                    map.put("success", result.isSuccess());
                    map.put("message",result.getMessage());
                    map.put("identifier", purchase.getSku());
                    map.put("status", "success");
                    map.put("transactionId",purchase.getOrderId());

                    // The receipt is serialised to a JSON string and then nested as a string
                    // value. Unity has to parse it a second time.
                    Map receiptMap = new HashMap<String, Object>();
                    receiptMap.put("base64PublicKey", mHelper.mSignatureBase64);
                    receiptMap.put("signedData",purchase.getOriginalJson());
                    receiptMap.put("signature",purchase.getSignature());

                    String receiptJson = Json.toJson(receiptMap).toString();
                    map.put("receipt", receiptJson);

                    productJson = Json.toJson(map).toString();

                    Log.d(TAG, "Purchased product: " + productJson);

                    // check if we're running on Unity
                    if (AppHelper.isRunningOnUnity()) {
                        // Tell Unity that the purchase result is ready
                        UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productJson);
                    }

                    mHelper.processPendingInventoryQueries();
                }
            }
        }
    };

    public boolean isOperationInProgress() {
        return mHelper.isAsyncInProgress();
    }

    public void requestProducts(String[] identifiers) {
        // The identifiers must be non-null; Arrays.asList throws on a null array.
        mHelper.queryInventoryAsync(true, Arrays.asList(identifiers), mGotRequestListener);
    }

    public void purchaseProduct(String identifier) {

        // This value will be returned in result inapp success message, can be used to verify the purchase
        String DeveloperPayload = "";
        // The proxy activity set through setActivity hosts the flow, and RC_REQUEST is the code
        // handleActivityResult receives back.
        mHelper.launchPurchaseFlow(currentActivity, identifier, RC_REQUEST, mPurchaseFinishedListener, DeveloperPayload);
    }

    /**
     * Replaces the non-consumable list and queues every owned purchase whose SKU is not in it. It
     * then starts consuming and echoes the list back to Unity.
     */
    public void setNoConsumableProducts(String[] identifiers) {
        noConsumables = identifiers;

        for(Purchase purchase : purchases){
            if (!Arrays.asList(noConsumables).contains(purchase.getSku())) {
                consumePendings.add(purchase);
            }
        }

        if(!consumePendings.isEmpty()) {
            consumeFirstPending();
        }

        String productJson = Json.toJson(identifiers).toString();
        Log.d(TAG, "Products no consumables setted: " + productJson);

        // check if we're running on Unity
        if (AppHelper.isRunningOnUnity()) {
            UnityPlayer.UnitySendMessage("Fennelia", "ProductsNoConsumablesSetted", productJson);
        }
    }

    /**
     * Starts consuming only the head of the queue. The next one is started from
     * mConsumeFinishedListener, so consumptions run one after another.
     */
    private void consumeFirstPending(){
        if (!consumePendings.isEmpty()) {
            Purchase purchase = consumePendings.get(0);
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("success", result.isSuccess());
            map.put("message",result.getMessage());
            map.put("identifier", purchase.getSku());
            map.put("status", "success");
            // Reads the queue head, relying on it still being the purchase whose consumption just
            // finished.
            map.put("transactionId",consumePendings.get(0).getOrderId());

            Map receiptMap = new HashMap<String, Object>();
            receiptMap.put("base64PublicKey", mHelper.mSignatureBase64);
            receiptMap.put("signedData",purchase.getOriginalJson());
            receiptMap.put("signature",purchase.getSignature());

            String receiptJson = Json.toJson(receiptMap).toString();
            map.put("receipt", receiptJson);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
                // Only the status changes. "success" still carries the result's own flag.
                map.put("status", "error");
            }

            Log.d(TAG, "End consumption flow.");

            int removedIndex = -1;

            // Removes only the first purchase with a matching SKU, even if several share it.
            for(int i = 0; i < purchases.size(); i++) {
                Purchase p = purchases.get(i);
                if(p.getSku().equals(purchase.getSku())) {
                    removedIndex = i;
                    break;
                }
            }

            String productJson;

            if(removedIndex != -1) {
                purchases.remove(removedIndex);

                productJson = Json.toJson(map).toString();
                Log.d(TAG, "Purchased product: " + productJson);

                if (AppHelper.isRunningOnUnity()) {
                    UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productJson);
                }
            }
            else{
                // Reported as an error even when the consumption itself succeeded.
                Log.e(TAG,"Error purchasing: "+purchase.getSku()+" not found in the list of products purchased.");

                map.put("success", false);
                map.put("message","Error purchasing: "+purchase.getSku()+" not found in the list of products purchased.");
                map.put("status", "error");

                productJson = Json.toJson(map).toString();
                Log.d(TAG, "Purchased product: " + productJson);

                if (AppHelper.isRunningOnUnity()) {
                    // Tell Unity that the purchase result is ready
                    UnityPlayer.UnitySendMessage("Fennelia", "ProductPurchased", productJson);
                }

            }

            // The head is dropped whether consumption succeeded or failed. A failed consumption is
            // reported but not retried.
            consumePendings.remove(0);
            Log.d(TAG,"Removed consume product: "+purchase.getSku());

            if(!consumePendings.isEmpty()) {
                consumeFirstPending();
            }
            else{
                mHelper.processPendingInventoryQueries();
            }
        }
    };

    /**
     * Returns false when there is no helper or it did not handle the result, so the caller can
     * fall back to default handling.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return false;
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }

        return false;
    }

    /** Verifies the developer payload of a purchase. */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        Log.d(TAG, "verifyDeveloperPayload: " + payload);

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a purchase
         * and verifying it here might seem like a good approach, but this will
         * fail in the case where the user purchases an item on one device and
         * then uses your app on a different device, because on the other device
         * you will not have access to the random string you originally
         * generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different
         * between them, so that one user's purchase can't be replayed to
         * another user.
         *
         * 2. The payload must be such that you can verify it even when the app
         * wasn't the one who initiated the purchase flow (so that items
         * purchased by the user on one device work on other devices owned by
         * the user).
         *
         * Using your own server to store and verify developer payloads across
         * app installations is recommended.
         */

        return true;
    }
}
