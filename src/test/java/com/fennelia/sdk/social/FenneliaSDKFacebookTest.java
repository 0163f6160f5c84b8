/*
 * Drives the Facebook plugin through the Facebook SDK under Robolectric. Each test calls
 * FenneliaSDKFacebook statics, builds the LoginActivity or DialogActivity the game asked to start,
 * and answers it. It then reads the JSON status the plugin sent under "OnFacebookStatus", whose
 * eventName names the outcome and whose message carries details. Tokens are cached before init,
 * because init is where the plugin looks for them. setUp clears the SDK's static context and
 * active session so that no session carries over between tests.
 */
package com.fennelia.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.fennelia.common.Hosts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKFacebookTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Activity game;

	@Before
	public void setUp() throws Exception {
		// Facebook's servers are not here: the SDK is pointed at this machine
		Settings.setFacebookDomain("localhost");
		game = Hosts.unity();
		// a fresh app: the SDK keeps the first application it saw, and its active session
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
	}

	private static JSONObject status() throws Exception {
		return new JSONObject(Hosts.sent("OnFacebookStatus"));
	}

	/** Facebook's login screen, as LoginActivity started it; its answer goes back to login. */
	private static void loginScreenAnswers(Activity login, int resultCode) {
		// This checks that LoginActivity launched the SDK's own com.facebook.LoginActivity, which
		// is a different class from the plugin's LoginActivity in this package.
		assertEquals(com.facebook.LoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The answer uses DEFAULT_AUTHORIZE_ACTIVITY_CODE, the request code the session waits on,
		// with no data intent. Idling the looper then lets the session callback report to the
		// game.
		shadowOf(login).callOnActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts LoginActivity as openSessionWithPermissions or reauthorizeSessionWithPermissions does. */
	private Activity login() {
		// The plugin asked the game to start LoginActivity for a result. That recorded intent is
		// turned into a real activity, and the looper is idled so that work posted during setup
		// has run before the caller checks the status.
		Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	/**
	 * Writes a token into the SDK's preference cache with an expiry 3600000 ms (one hour) ahead
	 * and the public_profile permission, so that init finds an unexpired token.
	 */
	private void cacheToken(String token) {
		Bundle cached = new Bundle();
		TokenCachingStrategy.putToken(cached, token);
		TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600000));
		TokenCachingStrategy.putPermissions(cached, Arrays.asList("public_profile"));
		new SharedPreferencesTokenCachingStrategy(app).save(cached);
	}

	@Test
	public void aCachedTokenOpensTheSessionSilentlyAndClosingClearsIt() throws Exception {
		cacheToken("cached-token");
		FenneliaSDKFacebook.init("123", "fennelia");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertEquals("cached-token", FenneliaSDKFacebook.getAccessToken());
		// No plugin log line under TAG may contain the token text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FenneliaSDKFacebook.TAG))
			assertFalse(item.msg.contains("cached-token"));

		// The session is already open, so asking for the read permission "email" needs no Facebook
		// screen. LoginActivity reports success and finishes straight away.
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] { "email" }, "read");
		Activity login = login();
		assertEquals("OPEN_SESSION_SUCCESS", status().getString("eventName"));
		assertTrue(login.isFinishing());

		Session closed = FenneliaSDKFacebook.session;
		// Closing leaves the old session closed, puts a new session object in its place and
		// empties the token cache.
		FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
		assertTrue(closed.isClosed());
		assertNotSame(closed, FenneliaSDKFacebook.session);
		assertFalse(FenneliaSDKFacebook.isSessionOpen());
		assertFalse(SharedPreferencesTokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(app).load()));
	}

	@Test
	public void anSdk2TokenIsClearedAndOpensTheSession() throws Exception {
		// A token under "access_token" in the "facebook-session" preferences is picked up by init,
		// which removes it from that file and opens the session with it.
		app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", "sdk2-token").commit();
		FenneliaSDKFacebook.init("123", "fennelia");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertEquals("sdk2-token", FenneliaSDKFacebook.getAccessToken());
	}

	@Test
	public void facebookLoginScreenAnswersReachTheGame() throws Exception {
		FenneliaSDKFacebook.init("123", "fennelia");
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] { "read_stream" }, "read");
		Activity login = login();
		loginScreenAnswers(login, Activity.RESULT_CANCELED);
		assertEquals("OPEN_SESSION_CANCEL", status().getString("eventName"));
		assertTrue(login.isFinishing());

		// The second attempt calls init again before asking for publish permissions.
		FenneliaSDKFacebook.init("123", "fennelia");
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] { "publish_actions" }, "publish");
		// RESULT_OK without a data intent is reported as OPEN_SESSION_ERROR, not as success.
		loginScreenAnswers(login(), Activity.RESULT_OK);
		assertEquals("OPEN_SESSION_ERROR", status().getString("eventName"));
	}

	@Test
	public void reauthorizingAsksForTheNewPermissions() throws Exception {
		cacheToken("cached-token");
		FenneliaSDKFacebook.init("123", "fennelia");
		// With a cached session, reauthorizing for publish_actions reaches Facebook's screen, and
		// cancelling there gives REAUTHORIZE_SESSION_CANCEL.
		FenneliaSDKFacebook.reauthorizeSessionWithPermissions(new String[] { "publish_actions" }, "publish");
		Activity login = login();
		loginScreenAnswers(login, Activity.RESULT_CANCELED);
		assertEquals("REAUTHORIZE_SESSION_CANCEL", status().getString("eventName"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void aLoginThatCannotStartReportsTheErrorAndCloses() throws Exception {
		FenneliaSDKFacebook.init("123", "fennelia");
		// No token was cached, so reauthorizing reports an error as soon as LoginActivity starts,
		// and the activity finishes without showing any Facebook screen.
		FenneliaSDKFacebook.reauthorizeSessionWithPermissions(new String[] { "publish_actions" }, "publish");
		Activity login = login();
		assertEquals("REAUTHORIZE_SESSION_ERROR", status().getString("eventName"));
		assertTrue(login.isFinishing());

		// Asking for a publish permission with the "read" type also fails before any screen is
		// shown.
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] { "publish_actions" }, "read");
		login = login();
		assertEquals("OPEN_SESSION_ERROR", status().getString("eventName"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void graphRequestErrorsComeBackUnderTheCallback() throws Exception {
		FenneliaSDKFacebook.init("123", "fennelia");
		FenneliaSDKFacebook.requestWithGraphPath("me", "{\"fields\":\"id\"}", "GET", "OnMe");
		// The request goes to localhost and finishes asynchronously, so this polls up to about 5
		// s. The failure is reported with eventName set to the callback name "OnMe" and a
		// non-empty message.
		for (int i = 0; i < 500 && Hosts.sent("OnFacebookStatus") == null; i++) Thread.sleep(10);
		assertEquals("OnMe", status().getString("eventName"));
		assertTrue(status().getString("message").length() > 0);
	}

	@Test
	public void aFeedDialogReportsThePostOrTheCancel() throws Exception {
		cacheToken("cached-token");
		FenneliaSDKFacebook.init("123", "fennelia");
		FenneliaSDKFacebook.dialog("feed", "{\"link\":\"http://example.com\"}", "OnFeed");
		Intent started = shadowOf(game).getNextStartedActivity();
		Activity dialog = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
		WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=10_20");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OnFeed", status().getString("eventName"));
		assertEquals("10_20", new JSONObject(status().getString("message")).getString("params"));
		assertTrue(dialog.isFinishing());
	}

	/**
	 * Searches the view tree depth first and returns the first WebView found, or null if there is
	 * none.
	 */
	private static WebView findWebView(android.view.View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
