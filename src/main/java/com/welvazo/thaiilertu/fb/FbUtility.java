/*
 * Application subclass whose static fields hold a shared Facebook client and asynchronous request
 * runner.
 */
package com.welvazo.thaiilertu.fb;

import android.app.Application;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

public class FbUtility extends Application {
	public static Facebook mFacebook;
    public static AsyncFacebookRunner mAsyncRunner;
}
