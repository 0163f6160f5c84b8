package com.google.android.gms.common.api;

/** Stand-in for a Play services API that a GoogleApiClient is built with, taking options O. */
public final class Api<O> {
}
