package com.fennelia.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingStore;
import com.fennelia.common.Hosts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {

	/**
	 * Purchases signed with KEYS verify against PUBLIC_KEY; purchases signed with OTHER_KEYS
	 * don't.
	 */
	private static final KeyPair KEYS = keyPair(), OTHER_KEYS = keyPair();
	/**
	 * The X.509-encoded public key as one line of Base64, the form IabHelper decodes into an RSA
	 * key.
	 */
	private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

	private Activity game;
	private BillingStore store;

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		game = Hosts.unity();
		store = new BillingStore(RuntimeEnvironment.getApplication());
		store.listProduct("premium", "Premium", "All levels", "$1.99");
		store.listProduct("noads", "No ads", "No more ads", "$0.99");
	}

	@After
	public void stopBilling() throws Exception {
		Hosts.stopBilling();
		assertNull(BillingPlugin.getBillingService());
	}

	private void start(String key) throws Exception {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric binds the billing intent to store only through this mapping. Without start,
		// binding fails as it would on a device without the store, which the last test relies on.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Store"), store);
		BillingPlugin.StartInAppBilling(key);
	}

	private static void settle() throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before the test fails instead of
		// hanging.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			BillingPluginService service = BillingPlugin.getBillingService();
			// Done when billing is stopped or no operation is running.
			if (service == null || !service.isOperationInProgress()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("billing operation did not end");
	}

	/** Buys sku through BillingProxyActivity; the store's purchase screen gives the answer. */
	private Activity purchase(String sku, int resultCode, Callable<Intent> answer) throws Exception {
		BillingPlugin.PurchaseProduct(sku);
		// PurchaseProduct doesn't open the store itself; it starts BillingProxyActivity with an
		// intent that carries the sku and the PURCHASE_PRODUCT action.
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(sku, started.getStringExtra("productId"));
		assertEquals(BillingPlugin.PURCHASE_PRODUCT, started.getIntExtra("action", 0));
		Activity proxy = Robolectric.buildActivity(BillingProxyActivity.class, started).setup().get();
		// If there is no intent sender request, the proxy never reached the purchase screen, so no
		// result is delivered and only settle runs.
		ShadowActivity.IntentSenderRequest screen = shadowOf(proxy).getLastIntentSenderRequest();
		// The answer is computed only here, e.g. store.pay signing the purchase with a chosen key,
		// or null for no data.
		if (screen != null) shadowOf(proxy).callOnActivityResult(screen.requestCode, resultCode, answer.call());
		settle();
		return proxy;
	}

	private static JSONObject purchased() throws Exception {
		// Hosts.sent returns the latest ProductPurchased message and passes over earlier ones.
		return new JSONObject(Hosts.sent("ProductPurchased"));
	}

	@Test
	public void requestProductsRightAfterStartAnswersWithTheKnownProducts() throws Exception {
		start(PUBLIC_KEY);
		// Sent before settle, while setup may still be running. The answer lists only products the
		// store knows, so unknown is absent.
		BillingPlugin.RequestProducts(new String[] { "premium", "unknown" });
		settle();

		JSONObject answer = new JSONObject(Hosts.sent("ProductsRequested"));
		assertTrue(answer.getBoolean("success"));
		JSONArray products = answer.getJSONArray("products");
		assertEquals(1, products.length());
		assertEquals("premium", products.getJSONObject(0).getString("identifier"));
		assertEquals("All levels", products.getJSONObject(0).getString("description"));
		assertEquals("$1.99", products.getJSONObject(0).getString("priceLocale"));
	}

	@Test
	public void aPaidConsumableIsConsumedThenReported() throws Exception {
		start(PUBLIC_KEY);
		// Lets setup finish so the purchase finds the helper ready.
		settle();
		Activity proxy = purchase("premium", Activity.RESULT_OK, () -> store.pay("premium", KEYS.getPrivate()));

		JSONObject result = purchased();
		assertEquals("success", result.getString("status"));
		assertEquals("premium", result.getString("identifier"));
		// transactionId carries the order id, which BillingStore starts with order.
		assertTrue(result.getString("transactionId").startsWith("order."));
		// The receipt is JSON text that includes the public key the purchase was checked against.
		assertEquals(PUBLIC_KEY, new JSONObject(result.getString("receipt")).getString("base64PublicKey"));
		// A consumed purchase is no longer owned.
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// The proxy finishes itself once the purchase is reported.
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void aNonConsumableIsReportedAndStaysOwned() throws Exception {
		start(PUBLIC_KEY);
		settle();
		BillingPlugin.SetNoConsumableProducts(new String[] { "premium" });
		// The game is told the new list as a JSON array.
		assertEquals("[\"premium\"]", Hosts.sent("ProductsNoConsumablesSetted"));
		purchase("premium", Activity.RESULT_OK, () -> store.pay("premium", KEYS.getPrivate()));

		assertEquals("success", purchased().getString("status"));
		// A non-consumable isn't consumed, so premium is still owned.
		assertEquals("[premium]", store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
	}

	@Test
	public void purchasesThatAreNotPaidOrNotVerifiedFail() throws Exception {
		start(PUBLIC_KEY);
		settle();
		// A cancel is reported with its sku even though the screen returns no data.
		purchase("premium", Activity.RESULT_CANCELED, () -> null);
		assertEquals("cancel", purchased().getString("status"));
		assertEquals("premium", purchased().getString("identifier"));

		// signed with a key that is not the app's: the purchase check refuses it
		purchase("noads", Activity.RESULT_OK, () -> store.pay("noads", OTHER_KEYS.getPrivate()));
		assertEquals("error", purchased().getString("status"));
		assertEquals("noads", purchased().getString("identifier"));

		// A sku the store doesn't list must end in an error report with success false.
		purchase("unknown", Activity.RESULT_OK, () -> null);
		assertEquals("error", purchased().getString("status"));
		assertFalse(purchased().getBoolean("success"));
	}

	@Test
	public void aSecondOperationWhileOneRunsIsRefusedWithAToast() throws Exception {
		start(PUBLIC_KEY);
		settle();
		BillingPlugin.PurchaseProduct("premium");
		// Setting up the proxy launches the store's purchase screen, so the first purchase now
		// holds the operation.
		Robolectric.buildActivity(BillingProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(game).getNextStartedActivity().getAction());

		BillingPlugin.PurchaseProduct("noads");
		// The refused purchase starts no proxy; the player is shown a toast instead.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals("Another operation is in progress. Please wait.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownedPurchasesLeftOutOfTheNoConsumablesAreConsumed() throws Exception {
		// Paid before billing starts, so premium is already owned when setup reads the inventory.
		store.pay("premium", KEYS.getPrivate());
		start(PUBLIC_KEY);
		settle();
		// With an empty no-consumables list, every owned purchase counts as consumable, so premium
		// is consumed and reported as a successful purchase.
		BillingPlugin.SetNoConsumableProducts(new String[0]);
		settle();

		assertEquals("[]", Hosts.sent("ProductsNoConsumablesSetted"));
		assertEquals("premium", purchased().getString("identifier"));
		assertEquals("success", purchased().getString("status"));
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void anOwnedPurchaseThatDoesNotVerifyFailsTheProductRequest() throws Exception {
		// An owned purchase signed with the wrong key makes the inventory check fail the whole
		// product request, which is reported with success false and a message.
		store.pay("premium", OTHER_KEYS.getPrivate());
		start(PUBLIC_KEY);
		settle();
		BillingPlugin.RequestProducts(new String[] { "premium" });
		settle();

		JSONObject answer = new JSONObject(Hosts.sent("ProductsRequested"));
		assertFalse(answer.getBoolean("success"));
		assertTrue(answer.getString("message").length() > 0);
	}

	@Test
	public void withoutTheStoreOrAfterDisposeCallsFailQuietly() throws Exception {
		// With no bind mapping the service never connects, and requests get no answer at all
		// rather than a failure.
		BillingPlugin.StartInAppBilling(PUBLIC_KEY);
		settle();
		BillingPlugin.RequestProducts(new String[] { "premium" });
		settle();
		assertNull(Hosts.sent("ProductsRequested"));
		// Runs the after-test check mid-test, so the second half starts with billing stopped.
		stopBilling();

		start(PUBLIC_KEY);
		settle();
		// dispose unbinds the one connection, and later requests are dropped silently.
		BillingPlugin.dispose();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		BillingPlugin.RequestProducts(new String[] { "premium" });
		settle();
		assertNull(Hosts.sent("ProductsRequested"));
	}
}
