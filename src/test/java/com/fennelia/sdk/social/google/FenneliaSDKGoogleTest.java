/*
 * Tests Google sign-in through GoogleLoginActivity. signIn() initialises the plugin with a client
 * id, builds the activity from the intent the game started, and captures the sign-in screen intent
 * that the activity starts for a result. answer() returns a result for that intent, checks that
 * the activity finishes, and parses the "OnGoogleStatus" JSON. Each answer finishes the login
 * activity, so the second test calls signIn() again before its second answer.
 */
package com.fennelia.sdk.social.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.fennelia.common.Hosts;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKGoogleTest {

	private Activity login;
	private Intent screen;

	/** signIn() starts GoogleLoginActivity, which starts the sign-in screen with the client id. */
	private void signIn() throws Exception {
		Activity game = Hosts.unity();
		// The client id passed here is expected back as the audience of the returned id token.
		FenneliaSDKGoogle.init("client-42");
		FenneliaSDKGoogle.signIn();
		login = Robolectric.buildActivity(GoogleLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		assertNotNull(FenneliaSDKGoogle.getGoogleApiClient());
		screen = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(GoogleSignInApi.ACTION_SIGN_IN, screen.getAction());
	}

	/** The sign-in screen answers; then the game has a status and the activity finishes. */
	private JSONObject answer(int resultCode, Intent data) throws Exception {
		shadowOf(login).receiveResult(screen, resultCode, data);
		assertTrue(login.isFinishing());
		return new JSONObject(Hosts.sent("OnGoogleStatus"));
	}

	@Test
	public void signingInReportsTheAccountWithAnIdTokenForTheClient() throws Exception {
		signIn();
		// GoogleSignInApi.signIn builds the result data for this screen intent and account.
		JSONObject status = answer(Activity.RESULT_OK, GoogleSignInApi.signIn(screen, "player@example.com"));
		assertEquals("SIGN_IN_SUCCESS", status.getString("eventName"));
		JSONObject account = new JSONObject(status.getString("message"));
		assertEquals("player@example.com", account.getString("email"));
		// idToken is URL-safe Base64 text that decodes to JSON claims, and their "aud" must equal
		// the client id given to init.
		String claims = new String(Base64.decode(account.getString("idToken"), Base64.URL_SAFE));
		assertEquals("client-42", new JSONObject(claims).getString("aud"));
	}

	@Test
	public void backingOutCancelsAndAFailedSignInIsAnError() throws Exception {
		signIn();
		assertEquals("SIGN_IN_CANCEL", answer(Activity.RESULT_CANCELED, null).getString("eventName"));
		signIn();
		// A canceled result with no data maps to SIGN_IN_CANCEL, while RESULT_OK carrying failure
		// data maps to SIGN_IN_ERROR.
		assertEquals("SIGN_IN_ERROR", answer(Activity.RESULT_OK, GoogleSignInApi.fail(7)).getString("eventName"));
	}
}
