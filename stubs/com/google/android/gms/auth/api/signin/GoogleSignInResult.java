package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Stand-in for the outcome of a Google sign-in: its status and, on success, the account. */
public class GoogleSignInResult {
	private final Status status;
	private final GoogleSignInAccount account;

	public GoogleSignInResult(GoogleSignInAccount account, Status status) {
		this.account = account;
		this.status = status;
	}

	public boolean isSuccess() {
		return status.isSuccess();
	}

	public Status getStatus() {
		return status;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
