// Stand-in for the Facebook Android SDK's FacebookError, not the real SDK: the error that the
// stand-in Facebook and AsyncFacebookRunner report.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) { super(message); }
}
