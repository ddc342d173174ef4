/*
 * Static publish-subscribe hub for Facebook session events. Callers register through the add
 * methods into two class-wide lists. Each on... method then calls the matching callback on every
 * registered listener, in the order the listeners were added.
 */
package com.welvazo.thaiilertu.fb;

import java.util.LinkedList;

/**
 * Tells the registered listeners when a Facebook sign-in succeeds or fails
 * and when a sign-out begins and ends.
 */
public class SessionEvents {
	/**
	 * Shared by every caller, these lists keep listeners in the order they were added. Adding the
	 * same listener twice makes each event reach it twice.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
