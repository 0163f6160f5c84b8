package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (Google Play services), which is not here: it gives this
 * app a registration id for a sender and tells the type of a message that arrived.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The registration id of this app for the sender. */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0) throw new IOException("INVALID_SENDER");
		// The same package and sender always give the same id here, while GCM issues ids over the
		// network.
		return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senderId).getBytes()).toString();
	}

	/** The message's "message_type" extra; a plain message when there is none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
