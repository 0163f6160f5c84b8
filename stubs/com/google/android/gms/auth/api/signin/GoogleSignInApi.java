package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google sign-in (Play services), which is not here. getSignInIntent starts its
 * sign-in screen; signIn and fail are that screen's answers, which come back to the caller's
 * onActivityResult: the account when the user signed in, an error status when sign-in failed,
 * and nothing when the user backed out.
 */
public class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	private static final String EXTRA_CLIENT_ID = "clientId", EXTRA_STATUS = "status", EXTRA_EMAIL = "email", EXTRA_ID_TOKEN = "idToken";

	public Intent getSignInIntent(GoogleApiClient client) {
		GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
		return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_CLIENT_ID, options.getServerClientId());
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null) return null;
		int status = data.getIntExtra(EXTRA_STATUS, 0);
		GoogleSignInAccount account = status == 0 ? new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)) : null;
		return new GoogleSignInResult(account, new com.google.android.gms.common.api.Status(status));
	}

	/** The sign-in screen's answer when the user signs in as email: an id token for the client asked for. */
	public static Intent signIn(Intent signInIntent, String email) throws JSONException {
		String claims = new JSONObject().put("aud", signInIntent.getStringExtra(EXTRA_CLIENT_ID)).put("email", email).toString();
		// The token is unsigned base64 of the claims here, while Google's id tokens are signed
		// JWTs.
		String idToken = Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		return new Intent().putExtra(EXTRA_STATUS, 0).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_ID_TOKEN, idToken);
	}

	/** The sign-in screen's answer when sign-in failed with statusCode. */
	public static Intent fail(int statusCode) {
		return new Intent().putExtra(EXTRA_STATUS, statusCode);
	}
}
