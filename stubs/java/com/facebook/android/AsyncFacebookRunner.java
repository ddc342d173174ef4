// Stand-in for the Facebook Android SDK's AsyncFacebookRunner, not the real SDK: request("me", …)
// answers, on a background thread as the real runner does, the profile JSON of the account handed
// over with Facebook.setTestAccount(), when the Facebook object holds that account's token.
package com.facebook.android;

import android.os.Bundle;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) { mFacebook = facebook; }

	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		final String token = mFacebook.getAccessToken();
		new Thread() {
			@Override
			public void run() {
				// Answers only "me", from the test account, unlike the SDK's Graph calls.
				if (!"me".equals(graphPath)) listener.onFacebookError(new FacebookError("Unknown path " + graphPath), null);
				else if (token == null || !token.equals(Facebook.sTestToken) || Facebook.sTestMe == null)
					listener.onFacebookError(new FacebookError("Invalid OAuth access token"), null);
				else listener.onComplete(Facebook.sTestMe, null);
			}
		}.start();
	}
}
