package com.welvazo.thaiilertu.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.welvazo.thaiilertu.common.Constants;

/**
 * Keeps the Facebook access token and its expiry in the preferences.
 */
public class SessionStore {

	public static void save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Constants.PREF_FB_KEY, Context.MODE_PRIVATE).edit();
		editor.putString(Constants.PREF_FB_TOKEN, session.getAccessToken());
		editor.putLong(Constants.PREF_FB_EXPIRES, session.getAccessExpires());
		editor.putLong(Constants.PREF_FB_LAST_UPDATE, System.currentTimeMillis());
		// commit() writes synchronously, so a restore right after this reads the new values.
		editor.commit();
	}

	/**
	 * Puts the saved token and expiry back into the Facebook object.
	 * @return true if the restored session is valid
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(Constants.PREF_FB_KEY, Context.MODE_PRIVATE);
		// With nothing saved, the token comes back as null and the expiry as 0.
		session.setAccessToken(savedSession.getString(Constants.PREF_FB_TOKEN, null));
		session.setAccessExpires(savedSession.getLong(Constants.PREF_FB_EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		// This clears every key in the PREF_FB_KEY file, not only the three that save writes.
		context.getSharedPreferences(Constants.PREF_FB_KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
