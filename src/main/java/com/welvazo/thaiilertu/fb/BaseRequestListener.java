package com.welvazo.thaiilertu.fb;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * A Graph request listener that logs errors; subclasses handle the response in onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		// Only Facebook errors are handled here; the other callbacks are left to subclasses.
		Log.e("Facebook", e.getMessage());
	}
}
