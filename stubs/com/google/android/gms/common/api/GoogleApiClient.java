package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' API client, which is not here: it holds the APIs, with their
 * options, that it was built with.
 */
public class GoogleApiClient {
	private final Map<Api<?>, Object> apis;

	private GoogleApiClient(Map<Api<?>, Object> apis) {
		this.apis = apis;
	}

	public <O> O getApiOptions(Api<O> api) {
		@SuppressWarnings("unchecked")
		O options = (O) apis.get(api);
		return options;
	}

	public static class Builder {
		private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();

		/**
		 * The context goes unused here, unlike in the real builder.
		 */
		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
