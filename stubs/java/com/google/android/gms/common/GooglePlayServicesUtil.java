// Stand-in for Google Play services' GooglePlayServicesUtil, not the real library: the services
// are always available, and the error dialog is a plain empty Dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/**
	 * Always SUCCESS, unlike the library.
	 */
	public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) { return new Dialog(activity); }
}
