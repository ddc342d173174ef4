package com.welvazo.thaiilertu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.welvazo.thaiilertu.R;

/**
 * Shows act_splash for about three seconds, then opens Index and closes itself.
 */
public class Splash extends Activity {

	private Thread mSplashThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_splash);
		
		final Splash splashScreen = this;
		// The thread that waits before leaving the splash screen
		mSplashThread = new Thread() {
			@Override
			public void run() {
				try {
					// wait needs the thread's own monitor. Nothing notifies it, so only the
					// timeout or an interrupt ends it.
					synchronized (this) {
						// Wait given period of time
						wait(3000);
					}
				} catch (InterruptedException ex) {
				}
				// the user left the splash screen with back: the app stays closed
				if (isFinishing()) {
					return;
				}
				// Finishing keeps back from Index from returning here.
				finish();
				
				// Run next activity
				Intent intent = new Intent(splashScreen, Index.class);
				startActivity(intent);
			}
		};

		mSplashThread.start();
	}


	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Consumes every touch, so tapping does not skip the wait.
		return true;
	}
}
