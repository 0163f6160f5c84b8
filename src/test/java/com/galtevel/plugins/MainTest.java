/*
 * Launches Main through its launcher intent, with a fake billing store bound in place of the Play
 * Store billing service. Background work is then allowed to settle before push registration,
 * billing setup, foreground tracking and each button's route to its plugin are checked. Billing
 * results are read from BillingPluginService debug log lines, and started activities from Main's
 * shadow. @After stops billing so that its connection does not carry over to the next test.
 */
package com.galtevel.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingStore;
import com.fennelia.common.Hosts;
import com.fennelia.inapppurchase.BillingPluginService;
import com.fennelia.inapppurchase.BillingProxyActivity;
import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.sdk.social.LoginActivity;
import com.fennelia.sdk.social.google.GoogleLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openudid.OpenUDID_manager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the sample app as its launcher does, then presses each of its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void stopBilling() throws Exception {
		Hosts.stopBilling();
	}

	private ActivityController<Main> start() throws Exception {
		// The store lists one product, and any bind to the billing service action is answered with
		// this store.
		BillingStore store = new BillingStore(app);
		store.listProduct("com.galtevel.plugins.premium", "Premium", "All levels", "$1.99");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Store"), store);
		// The package manager's launch intent must target Main, so the test starts the app the way
		// a launcher would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, launch).setup();
	}

	/**
	 * Idles the looper 100 times with 10 ms sleeps, about 1 s in total, so callbacks posted from
	 * background work can run. There is no exit condition.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the last debug message under BillingPluginService's tag that starts with the prefix,
	 * or null if none does.
	 */
	private static String billingLog(String prefix) {
		String found = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BillingPluginService.class.getName()))
			if (item.type == Log.DEBUG && item.msg.startsWith(prefix)) found = item.msg;
		return found;
	}

	/**
	 * Clicks the button, idles the looper and returns the next started activity, or null if none
	 * was started.
	 */
	private static Intent press(Main main, int button) {
		main.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void startsRegistersAndTracksTheForeground() throws Exception {
		ActivityController<Main> controller = start();
		Main main = controller.get();
		settle();
		// The push registration id is stored in Main's "Main" preferences, and the sample app
		// sends nothing to Unity.
		assertNotNull(main.getSharedPreferences("Main", Context.MODE_PRIVATE).getString(PushNotifications.PROPERTY_REG_ID, null));
		assertNotNull(billingLog("Setup successful."));
		assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
		assertTrue(PushNotifications.isInForeground());
		assertTrue(OpenUDID_manager.isInitialized());
		assertTrue(Hosts.unityMessages().isEmpty());

		controller.pause();
		assertFalse(PushNotifications.isInForeground());
	}

	@Test
	public void eachButtonReachesItsPlugin() throws Exception {
		Main main = start().get();
		settle();

		press(main, R.id.loadProductsPlugin);
		settle();
		assertTrue(billingLog("Requested products: ").contains("\"identifier\":\"com.galtevel.plugins.premium\""));

		// The purchase button opens BillingProxyActivity for android.test.purchased with action 1.
		Intent proxy = press(main, R.id.purchaseProductPlugin);
		assertEquals(BillingProxyActivity.class.getName(), proxy.getComponent().getClassName());
		assertEquals("android.test.purchased", proxy.getStringExtra("productId"));
		assertEquals(1, proxy.getIntExtra("action", 0));

		proxy = press(main, R.id.purchaseNoConsumableProductPlugin);
		assertEquals(BillingProxyActivity.class.getName(), proxy.getComponent().getClassName());
		// The non-consumable list is logged as a JSON array, and consumeAllProductsPlugin empties
		// it again.
		assertEquals("Products no consumables setted: [\"android.test.purchased\"]", billingLog("Products no consumables"));

		press(main, R.id.consumeAllProductsPlugin);
		assertEquals("Products no consumables setted: []", billingLog("Products no consumables"));

		press(main, R.id.showDialog);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Premium", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.dismiss();

		assertEquals(GoogleLoginActivity.class.getName(), press(main, R.id.googleSignIn).getComponent().getClassName());

		Intent login = press(main, R.id.facebookLogin);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("read", login.getStringExtra("type"));
		// Facebook login uses the "read" type with these two permissions, in this order.
		assertArrayEquals(new String[] { "read_stream", "read_friendlists" }, login.getStringArrayExtra("permissions"));

		press(main, R.id.dispose);
		// After dispose, exactly one service connection has been unbound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
