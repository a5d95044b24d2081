// Stand-in for the Google Cloud Messaging client: makes and keeps its own registration token
// on the device and classifies received push intents; it contacts no service.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	/** A message sent to the app. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** The service dropped messages that were waiting for the device. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** A message the app sent upstream could not be delivered. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** Action of the broadcast that carries a push message to the app. */
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/** Extra that names the kind of a received intent; a plain message has none. */
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	/** Private preferences file of this stand-in, where the tokens are kept. */
	private static final String PREFS_NAME = "gcm_stand_in";
	private static final String KEY_TOKEN_PREFIX = "token:";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	/**
	 * Answers the client of the context's application: one per process on a device; a host that
	 * makes a new application in the same process (a fresh install) gets a new client.
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new GoogleCloudMessaging(app);
		}
		return sInstance;
	}

	/**
	 * Registers the app for the given senders and answers its registration token. The token is
	 * made the first time for a set of senders and kept, so the same install gets the same
	 * token again.
	 */
	public String register(String... senderIds) throws IOException {
		String[] senders = senderIds.clone();
		Arrays.sort(senders);
		String key = KEY_TOKEN_PREFIX + String.join(",", senders);

		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String token = prefs.getString(key, null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "")
						+ UUID.randomUUID().toString().replace("-", "");
				if (!prefs.edit().putString(key, token).commit()) {
					throw new IOException("the registration token could not be stored");
				}
			}
			return token;
		}
	}

	/**
	 * Answers the kind of a received push intent: the value of its {@code message_type} extra,
	 * or {@link #MESSAGE_TYPE_MESSAGE} when there is none. Answers null for an intent that is
	 * not a push broadcast.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
