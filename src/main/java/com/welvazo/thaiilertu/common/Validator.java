package com.welvazo.thaiilertu.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welvazo.thaiilertu.activity.SignIn;

/**
 * The Validator class.
 * <p>
 * Checks whether the user has signed in.
 * </p>
 */
public class Validator {
  
  /**
   * Validate that user has login or not;
   * @param context the current context
   * @param prefs store user data
   */
  public static void Validate(Context context, SharedPreferences prefs) {
    // A missing or empty stored user name means the user is not signed in. The calling screen
    // stays open underneath SignIn.
    if (prefs.getString(Constants.PREF_USER_NAME, "").equals("")) {
      // redirect user to SignIn screen
      Intent i = new Intent(context, SignIn.class);
      context.startActivity(i);
    }
  }
}
