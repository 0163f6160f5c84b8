/*
 * A short-lived activity that hosts the billing flow. On creation it starts the billing service
 * from the stored public key if none exists, makes itself the service's current activity, and
 * launches the purchase flow for a purchase action. The result delivered back to this activity is
 * forwarded to the service, and the activity then finishes.
 */
package com.fennelia.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class BillingProxyActivity extends Activity {
    private static final String TAG = BillingProxyActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "launching proxy Activity");

        try {
            // Billing is started only when no service exists yet and a key was stored; otherwise
            // the existing service is reused.
            if (BillingPlugin.getBillingService() == null && BillingPlugin.base64EncodedPublicKey != null) {
                BillingPlugin.StartInAppBilling(BillingPlugin.base64EncodedPublicKey);
            }

            if(BillingPlugin.getBillingService() != null) {
                // Set the current activity for the billing service
                BillingPlugin.getBillingService().setActivity(this);

                // get action type parameter
                int actionId = this.getIntent().getExtras().getInt("action");
                // Only the purchase action is handled; any other action id launches nothing.
                switch (actionId) {
                    case BillingPlugin.PURCHASE_PRODUCT:
                        String productId = this.getIntent().getExtras().getString("productId");
                        BillingPlugin.getBillingService().purchaseProduct(productId);
                        break;
                }
            }
            else {
                Toast.makeText(this,
                        "Unable to start the Billing Service", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Unable to start the Billing Service");
            }
        }
        catch(IllegalStateException e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(this,e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        catch(Exception e) {
            // This also catches a NullPointerException when the intent carries no extras, which is
            // only logged.
            Log.e(TAG, "Unexpected error: " + e.getMessage());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whether or not the service handles the result, the activity finishes afterwards.
        Log.i(TAG, "proxy onActivityResult intercepted. resultCode: " + resultCode);

        // The result goes to the base class when there is no service, or when the service does not
        // claim the request code.
        if (BillingPlugin.getBillingService() == null){
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (!BillingPlugin.getBillingService().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

        // closes this activity afterwards
        finish();
    }
}
