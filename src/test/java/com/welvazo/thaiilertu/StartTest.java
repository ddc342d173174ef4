/*
 * Checks the launch path: the package's launch intent must name Splash, Splash must start Index,
 * and Index's header must show the app name. server() runs first so requests made by these screens
 * reach the local web service.
 */
package com.welvazo.thaiilertu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.welvazo.thaiilertu.activity.Index;
import com.welvazo.thaiilertu.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the app: the launcher activity leads to Index with its title. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToIndexWithItsTitle() {
		TestSupport.server();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());

		Splash splash = TestSupport.start(Splash.class, launch);
		Intent next = TestSupport.nextStarted(splash);
		assertEquals(Index.class.getName(), next.getComponent().getClassName());

		Index index = TestSupport.start(Index.class, next);
		String title = TestSupport.title(index);
		// Prints the reached screen and title to the test output for a reader to see.
		System.out.println("Reached screen: " + index.getClass().getSimpleName() + ", title: " + title);
		assertEquals(TestSupport.string(R.string.app_name), title);
	}
}
