/*
 * Activity that registers itself with AppHelper, starts push, billing, Google and Facebook setup
 * in onCreate, then wires each button to one plugin call. The billing buttons exercise a product
 * request, purchases with and without a non-consumable list, a reset of that list, and dispose.
 * Lifecycle hooks forward pause and resume to PushNotifications.
 */
package com.galtevel.plugins;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.fennelia.common.AppHelper;
import com.fennelia.inapppurchase.BillingPlugin;
import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.sdk.social.FenneliaSDKFacebook;
import com.fennelia.sdk.social.google.FenneliaSDKGoogle;
import com.fennelia.silent.SilentPlugin;
import com.fennelia.utilities.FenneliaUI;

public class Main extends Activity {
	private static final String TAG = Main.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Must precede the plugin calls below, which obtain their Activity through AppHelper; it
		// also makes AppHelper report that the app is not running on Unity.
		AppHelper.setActivity(this);
		
		PushNotifications.registerForRemoteNotifications("YOUR_GCM_SENDER_ID");
		// Called on the UI thread, which already has a Looper, so the Looper.prepare inside
		// startInAppBilling throws and is swallowed.
		BillingPlugin.StartInAppBilling("YOUR_BASE64_ENCODED_PUBLIC_KEY");

		FenneliaSDKGoogle.init("YOUR_GOOGLE_CLIENT_ID");
		FenneliaSDKFacebook.init("YOUR_FACEBOOK_APP_ID", "fennelia");

		Button bd = (Button) findViewById(R.id.dispose);
		bd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only forwards to the service's dispose; the BillingPlugin field is not cleared.
				BillingPlugin.dispose();
			}

		});

		Button blpp = (Button) findViewById(R.id.loadProductsPlugin);
		blpp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] productIdentifiers = new String[2];
				productIdentifiers[0] = "com.galtevel.plugins.premium";
				productIdentifiers[1] = "com.galtevel.plugins.premium.noconsumable";
				BillingPlugin.RequestProducts(productIdentifiers);
			}
		});
		

		Button bppp = (Button) findViewById(R.id.purchaseProductPlugin);
		bppp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty non-consumable list is set before buying the test product, so that
				// product is not listed as non-consumable.
				String[] productIdentifiers = new String[0];
				BillingPlugin.SetNoConsumableProducts(productIdentifiers);
				BillingPlugin.PurchaseProduct("android.test.purchased");
			}
		});
		
		Button bpncpp = (Button) findViewById(R.id.purchaseNoConsumableProductPlugin);
		bpncpp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same purchase, but the product is first listed as non-consumable.
				String[] productIdentifiers = new String[1];
				productIdentifiers[0] = "android.test.purchased";
				BillingPlugin.SetNoConsumableProducts(productIdentifiers);
				BillingPlugin.PurchaseProduct("android.test.purchased");
			}
		});
		
		Button bcapp = (Button) findViewById(R.id.consumeAllProductsPlugin);
		bcapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] productIdentifiers = new String[0];
				// Sets the empty list without buying anything.
				BillingPlugin.SetNoConsumableProducts(productIdentifiers);
			}
		});
		Button bsd = (Button) findViewById(R.id.showDialog);
		bsd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// JSON with a title, a message, a cancel button naming its target and function,
				// and an otherButtons array whose entries each carry a title, target and function.
				String params = "{\"title\":\"My Title\",\"message\":\"My Body Message\",\"cancelButtonTitle\":\"Cancel\",\"cancelTarget\":\"Panel\",\"cancelFunction\":\"OnCancelBuyPremium\",\"otherButtons\":[{\"title\":\"Premium\",\"target\":\"Panel\",\"function\":\"OnMoreInfo\"},{\"title\":\"Update\",\"target\":\"Panel\",\"function\":\"OnUpdate\"}]}";
				
				FenneliaUI.showAlertDialog(params);
			}
		});
		
		Button bgs = (Button) findViewById(R.id.googleSignIn);
		bgs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FenneliaSDKGoogle.signIn();
			}
		});
		
		Button bfl = (Button) findViewById(R.id.facebookLogin);
		bfl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] permissions = new String[2];
				
				permissions[0] = "read_stream";
				permissions[1] = "read_friendlists";
				
				// Requests the two permissions with the "read" kind.
				FenneliaSDKFacebook.openSessionWithPermissions(permissions, "read");
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PushNotifications.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PushNotifications.resume();
		
		// The returned value is ignored.
		SilentPlugin.getPlatformDeviceId();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

}
