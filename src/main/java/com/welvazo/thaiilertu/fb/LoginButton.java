/*
 * A button that signs in to or out of Facebook, depending on whether the held session is valid.
 * The sign-in result is saved to SessionStore and reported through SessionEvents, as are the
 * logout steps.
 */
package com.welvazo.thaiilertu.fb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Facebook sign-in button: signed out, a click signs in with the given permissions;
 * signed in, a click signs out. The results go out through SessionEvents.
 */
public class LoginButton extends Button {
	private Activity mActivity;
	private int mActivityCode;
	private Facebook mFb;
	private String[] mPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before the button does anything: the click listener is attached only here, and it
	 * uses the session object, activity and permissions given.
	 */
	public void init(final Activity activity, final int activityCode, final Facebook fb, final String[] permissions) {
		mActivity = activity;
		mActivityCode = activityCode;
		mFb = fb;
		mPermissions = permissions;
		setOnClickListener(new ButtonOnClickListener());
	}

	private final class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (mFb.isSessionValid()) {
				// The begin and finish events come before and after both the logout and the
				// clearing of the stored session.
				SessionEvents.onLogoutBegin();
				mFb.logout(getContext());
				SessionStore.clear(getContext());
				SessionEvents.onLogoutFinish();
			} else {
				mFb.authorize(mActivity, mPermissions, mActivityCode, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// The session is saved before the success event, so it is already stored when
			// listeners hear of the success.
			SessionStore.save(mFb, getContext());
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}
	}
}
