// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook), not the real SDK: nobody is
// signed in, so authorize() fails unless a test has handed over an account with setTestAccount();
// then it takes that account's token and completes. The token and its expiry live in this object.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	/** The account a test signed in with: its token and its Graph "me" profile JSON. */
	static String sTestToken, sTestMe;
	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
	}

	/** Not called back here. */
	public interface ServiceListener {}

	public Facebook(String appId) {}

	/** Test hook: the account the next authorize() signs in with (null token: nobody). */
	public static void setTestAccount(String token, String meJson) {
		sTestToken = token;
		sTestMe = meJson;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		if (sTestToken == null) {
			listener.onFacebookError(new FacebookError("No Facebook account signed in"));
			return;
		}
		setAccessToken(sTestToken);
		setAccessExpires(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
		listener.onComplete(new Bundle());
	}

	/**
	 * Empty here; the SDK completes a pending login from this result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		// Always false here: no token refresh is ever started.
		return false;
	}

	public void logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() { return mAccessToken; }
	public void setAccessToken(String token) { mAccessToken = token; }
	public long getAccessExpires() { return mAccessExpires; }
	public void setAccessExpires(long time) { mAccessExpires = time; }
}
