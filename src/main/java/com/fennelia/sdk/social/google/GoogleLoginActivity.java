/*
 * Builds a sign-in client that asks for an id token and the email, gives that client to
 * FenneliaSDKGoogle, and opens the sign-in screen once. onActivityResult maps the answer to one of
 * three statuses: a cancel, a success with a JSON payload, or an error carrying the status code.
 */
package com.fennelia.sdk.social.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.common.Json;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs Google sign-in for an id token of FenneliaSDKGoogle's client id, reports the outcome through
 * FenneliaSDKGoogle.onStatus, and then finishes itself.
 */
public class GoogleLoginActivity extends Activity {
	private static final String TAG = GoogleLoginActivity.class.getName();
	private static final int RC_SIGN_IN = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestIdToken makes the signed-in account carry an id token issued for that client id,
		// which is the token the success payload passes on.
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(FenneliaSDKGoogle.getClientId()).requestEmail().build();
		GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, options).build();
		// Handed over on every onCreate, so after a recreation FenneliaSDKGoogle gets the new
		// activity's client.
		FenneliaSDKGoogle.setGoogleApiClient(client);

		// Recreated after a configuration change, the sign-in screen is already up.
		if (savedInstanceState == null)
			startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), RC_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored, and the activity stays open.
		if (requestCode != RC_SIGN_IN) return;

		// No result means the user backed out of the sign-in screen.
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
		if (result == null) {
			FenneliaSDKGoogle.onStatus("SIGN_IN_CANCEL", "OK");
		} else if (result.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			Map<String, Object> signedIn = new HashMap<String, Object>();
			signedIn.put("email", account.getEmail());
			signedIn.put("idToken", account.getIdToken());
			// The payload is a JSON object with keys email and idToken.
			FenneliaSDKGoogle.onStatus("SIGN_IN_SUCCESS", Json.toJson(signedIn));
		} else {
			Log.e(TAG, "Sign-in failed with status " + result.getStatus().getStatusCode());
			FenneliaSDKGoogle.onStatus("SIGN_IN_ERROR", "Sign-in failed with status " + result.getStatus().getStatusCode());
		}
		// Each answer to the sign-in request, whether cancel, success or error, finishes the
		// activity after it is reported.
		finish();
	}
}
