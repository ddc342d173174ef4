/*
 * Checks the Home navigation grid and the Settings screen under Robolectric, creating and logging
 * in a fresh account before every test. Grid cells are clicked through the adapter, and the intent
 * each one starts is read back with nextStarted. Settings buttons are found by walking the content
 * view and matching their text, so the tests depend on the shown strings. Entries registered with
 * the shadow package manager decide which app answers the store link, and a country list file
 * under stubs/data supplies the expected country names. The language test restores the default
 * Locale afterwards.
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvazo.thaiilertu.activity.Emergencies;
import com.welvazo.thaiilertu.activity.Friends;
import com.welvazo.thaiilertu.activity.Groups;
import com.welvazo.thaiilertu.activity.Home;
import com.welvazo.thaiilertu.activity.Index;
import com.welvazo.thaiilertu.activity.RegisteredServices;
import com.welvazo.thaiilertu.activity.Requests;
import com.welvazo.thaiilertu.activity.Settings;
import com.welvazo.thaiilertu.activity.UAndI;
import com.welvazo.thaiilertu.activity.WebViewOnly;
import com.welvazo.thaiilertu.activity.WhereRU;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import server.ReplacementServer;

/** The Home grid and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

	@Before
	public void signIn() {
		TestSupport.server();
		prefs().edit().clear().commit();
		String email = TestSupport.newEmail("settings");
		// Taking nanoTime modulo 1000000000 gives a phone number of at most nine digits that
		// differs from one run to the next.
		String phone = String.valueOf(System.nanoTime() % 1000000000L);
		TestSupport.createAccount(email, "secret1", "Set", "Tings", phone);
		TestSupport.login(email, "secret1");
	}

	@Test
	public void homeGridShowsItsSevenItemsAndOpensEach() {
		Home home = TestSupport.start(Home.class);
		GridView grid = (GridView) home.findViewById(R.id.gv_nav);
		// Each pair is the expected label and icon of a cell, in grid order. Icons are compared by
		// ConstantState because separately loaded drawables of one resource are different objects
		// that share it.
		int[][] items = { { R.string.icall, R.drawable.home_emergency }, { R.string.ilert, R.drawable.home_lert },
				{ R.string.whereru, R.drawable.home_whereru }, { R.string.uandi, R.drawable.home_uandi },
				{ R.string.thai_m_services, R.drawable.thai_service }, { R.string.thai_sms_services, R.drawable.thai_service },
				{ R.string.whatis, R.drawable.home_whatis } };
		ListAdapter adapter = grid.getAdapter();
		assertEquals(items.length, adapter.getCount());
		for (int i = 0; i < items.length; i++) {
			View cell = adapter.getView(i, null, grid);
			assertEquals(TestSupport.string(items[i][0]),
					((TextView) cell.findViewById(R.id.categories_txtCategoryName)).getText().toString());
			assertEquals(home.getResources().getDrawable(items[i][1]).getConstantState(),
					((ImageView) cell.findViewById(R.id.categories_image)).getDrawable().getConstantState());
		}

		// The first four cells each start one of the app's activities; the remaining three cells
		// are checked one by one below.
		Class<?>[] screens = { Emergencies.class, RegisteredServices.class, WhereRU.class, UAndI.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), click(home, i).getComponent().getClassName());
		}

		// No store app answers market: here, so the store's web page is opened (a browser answers).
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=org.me.thai";
		// With only a browser registered, the cell opens the web link. Once a store app also
		// answers the market link, the same cell opens that link instead.
		answer(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "browser");
		assertEquals(web, click(home, 4).getDataString());
		answer(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.me.thai")), "store");
		assertEquals("market://details?id=org.me.thai", click(home, 4).getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// The SMS help and what-is cells start WebViewOnly with a url extra. Starting WebViewOnly
		// with those intents shows each cell's label as its title.
		Intent sms = click(home, 5);
		assertEquals("http://www.thaiairways.com/mobile/en/help/smshelp_en.htm", sms.getStringExtra("url"));
		assertEquals(TestSupport.string(R.string.thai_sms_services), TestSupport.title(TestSupport.start(WebViewOnly.class, sms)));
		Intent whatIs = click(home, 6);
		assertEquals("http://www.app.example/whatis.html", whatIs.getStringExtra("url"));
		assertEquals(TestSupport.string(R.string.whatis), TestSupport.title(TestSupport.start(WebViewOnly.class, whatIs)));
	}

	@Test
	public void settingsHasAWordedButtonForEachJobAndAboutOpensTheSite() {
		Settings settings = TestSupport.start(Settings.class);
		assertEquals(TestSupport.string(R.string.settings), TestSupport.title(settings));
		List<Button> buttons = new ArrayList<Button>();
		// android.R.id.content holds the inflated layout, so the recursive walk finds every
		// Button, nested ones included. Seven are expected, none with blank text.
		collectButtons((ViewGroup) settings.findViewById(android.R.id.content), buttons);
		assertEquals(7, buttons.size());
		for (Button b : buttons) {
			assertFalse(b.getText().toString().trim().isEmpty());
		}

		// About opens the home page with ACTION_VIEW; the other three buttons each start their own
		// screen.
		press(settings, R.string.about_welvazo);
		Intent about = TestSupport.nextStarted(settings);
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://homepage.example/", about.getDataString());

		press(settings, R.string.requests);
		assertEquals(Requests.class.getName(), TestSupport.nextStarted(settings).getComponent().getClassName());
		press(settings, R.string.friends);
		assertEquals(Friends.class.getName(), TestSupport.nextStarted(settings).getComponent().getClassName());
		press(settings, R.string.groups);
		assertEquals(Groups.class.getName(), TestSupport.nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void tellAFriendBySmsOrEmailWithTheIcon() throws Exception {
		Settings settings = TestSupport.start(Settings.class);
		// Tell a friend offers a two-item choice. Item 0 builds an SMS intent with the message as
		// sms_body; item 1 builds a chooser whose EXTRA_INTENT is the mail.
		press(settings, R.string.tell_a_friend);
		shadowOf(latestAlert()).clickOnItem(0);
		Intent sms = TestSupport.nextStarted(settings);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(TestSupport.string(R.string.tell_a_friend_message), sms.getStringExtra("sms_body"));

		press(settings, R.string.tell_a_friend);
		shadowOf(latestAlert()).clickOnItem(1);
		// The chooser's inner mail intent carries the subject, the text, and the icon as a file
		// Uri under external storage.
		Intent mail = TestSupport.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(TestSupport.string(R.string.tell_a_friend_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(TestSupport.string(R.string.tell_a_friend_message), mail.getStringExtra(Intent.EXTRA_TEXT));
		File png = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("temp.png", png.getName());
		assertEquals(android.os.Environment.getExternalStorageDirectory().getCanonicalFile(),
				png.getParentFile().getCanonicalFile());
		// Only the first four bytes are read, and they must match the PNG file signature, showing
		// an image was written.
		byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
		assertTrue(Arrays.equals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head));

		// storage where the icon can't be written: the mail goes without it
		png.delete();
		// A directory now sits at the icon's path, so the icon cannot be written there. The mail
		// must still carry its text, with no EXTRA_STREAM.
		new File(png, "taken").mkdirs();
		press(settings, R.string.tell_a_friend);
		shadowOf(latestAlert()).clickOnItem(1);
		mail = TestSupport.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(TestSupport.string(R.string.tell_a_friend_message), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(null, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void selectCountryOffersTheServerListWithTheCurrentOneAndStoresTheChoice() throws Exception {
		// JP is stored first so the dialog's checked position can be compared with Japan's index.
		prefs().edit().putString("pref_country", "JP").commit();
		Settings settings = TestSupport.start(Settings.class);
		press(settings, R.string.country);
		// The wait skips any progress dialog and needs an AlertDialog that already has its items,
		// since the country list comes from the server.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems() != null);
		AlertDialog dialog = latestAlert();

		List<String> names = new ArrayList<String>();
		// The expected names come from the same file: lines starting with # and blank lines are
		// skipped, and the second |-separated field is taken, so "MY|Malaysia" gives "Malaysia".
		for (String line : Files.readAllLines(new File("stubs/data/countries.txt").toPath())) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				names.add(line.split("\\|")[1]);
			}
		}
		List<String> shown = new ArrayList<String>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			shown.add(item.toString());
		}
		assertEquals(names, shown);
		assertEquals(names.indexOf("Japan"), dialog.getListView().getCheckedItemPosition());

		// Choosing Malaysia stores its code MY at once.
		shadowOf(dialog).clickOnItem(names.indexOf("Malaysia"));
		assertEquals("MY", prefs().getString("pref_country", ""));
	}

	@Test
	public void anEmptyCountryListLeavesTheStoredCountryAlone() {
		prefs().edit().putString("pref_country", "JP").commit();
		Settings settings = TestSupport.start(Settings.class);
		// The replacement's answer when its country file holds no country.
		settings.onRequestCompleted(ReplacementServer.ok("<countries></countries>"));
		shadowOf(Looper.getMainLooper()).idle();
		// Either no dialog was ever shown or the latest one is closed, and the stored country is
		// still JP.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("JP", prefs().getString("pref_country", ""));
	}

	@Test
	public void selectLanguageStoresItAppliesTheLocaleAndReopensIndex() {
		// The default Locale is global to the JVM, so it is saved here and restored in finally to
		// keep later tests in their own language.
		Locale before = Locale.getDefault();
		try {
			prefs().edit().putString("pref_language", "th").commit();
			Settings settings = TestSupport.start(Settings.class);
			press(settings, R.string.language);
			AlertDialog dialog = latestAlert();
			assertEquals(Arrays.asList("English", "Thai"), Arrays.asList(shadowOf(dialog).getItems()).stream()
					.map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
			// The stored "th" preselects item 1, Thai.
			assertEquals(1, dialog.getListView().getCheckedItemPosition());

			// Choosing English stores "en", changes both the default locale and the activity's
			// configuration locale, and restarts Index with FLAG_ACTIVITY_CLEAR_TOP.
			shadowOf(dialog).clickOnItem(0);
			assertEquals("en", prefs().getString("pref_language", ""));
			assertEquals("en", Locale.getDefault().getLanguage());
			assertEquals("en", settings.getResources().getConfiguration().locale.getLanguage());
			Intent index = TestSupport.nextStarted(settings);
			assertEquals(Index.class.getName(), index.getComponent().getClassName());
			assertTrue((index.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		} finally {
			Locale.setDefault(before);
		}
	}

	private static Intent click(Home home, int position) {
		GridView grid = (GridView) home.findViewById(R.id.gv_nav);
		// The clicked view is a freshly built cell, and both its position and id are the cell's
		// index.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return TestSupport.nextStarted(home);
	}

	/** Lets an activity of the named package answer the intent. */
	private static void answer(Intent intent, String name) {
		// A ResolveInfo holding only a package and an activity name is enough for the shadow
		// package manager to report the intent as handled.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "example." + name;
		info.activityInfo.name = "example." + name + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Clicks the layout's button that shows this string (its android:onClick handler runs). */
	private static void press(Activity screen, int text) {
		List<Button> buttons = new ArrayList<Button>();
		collectButtons((ViewGroup) screen.findViewById(android.R.id.content), buttons);
		for (Button b : buttons) {
			// Text is matched exactly against the string resource and the first matching button is
			// clicked; if none matches, the test fails.
			if (b.getText().toString().equals(TestSupport.string(text))) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + TestSupport.string(text));
	}

	/**
	 * Children are visited depth-first in order. A Button is added without looking inside it; any
	 * other ViewGroup is searched further.
	 */
	private static void collectButtons(ViewGroup group, List<Button> into) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				into.add((Button) child);
			} else if (child instanceof ViewGroup) {
				collectButtons((ViewGroup) child, into);
			}
		}
	}

	private static AlertDialog latestAlert() {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; only a
		// showing, non-progress alert ends the wait.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
