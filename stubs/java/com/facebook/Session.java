// Stand-in for the Facebook SDK's com.facebook.Session, not the real SDK: only the active-session
// holder the app clears on sign-out. Nothing here opens a Session, so none is ever active.
package com.facebook;

public class Session {
	private static Session sActiveSession;

	public static Session getActiveSession() { return sActiveSession; }
	public static void setActiveSession(Session session) { sActiveSession = session; }
	/**
	 * Empty here; the SDK closes the session and clears its cached token.
	 */
	public void closeAndClearTokenInformation() {}
}
