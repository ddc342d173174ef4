/*
 * Drives the Emergencies and SubEmergencies activities under Robolectric and checks three things:
 * what their list view shows, which rows EmergencyDao holds, and the sync time strings kept in
 * shared preferences. Every test starts from cleared preferences. The sync-time key is SYNC_TIME
 * plus a suffix: "TH" for the main list and "_subTH" for the office list. The private helpers read
 * each list row as "name number", click a row and return the intent it started, press Enter in the
 * search field, and wait either for a stored sync time or for the latest dialog to close. Only one
 * test changes server data, and it puts the original entry back in a finally block.
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.thaiilertu.activity.Emergencies;
import com.welvazo.thaiilertu.activity.SubEmergencies;
import com.welvazo.thaiilertu.dao.EmergencyDao;
import com.welvazo.thaiilertu.entity.Emergency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Emergency numbers and the THAI office numbers: seeding, sync with the replacement, search, calls. */
@RunWith(RobolectricTestRunner.class)
public class EmergenciesTest {

	/**
	 * Prefix of the preference key that holds the last sync time. Tests append the country code
	 * "TH" or the suffix "_subTH" to it.
	 */
	private static final String SYNC_TIME = "pref_emergencies_latest_sync_time";

	/**
	 * TestSupport.server() is called before each test. Clearing the preferences means no language,
	 * country or sync time carries over from an earlier test, so every start of Emergencies begins
	 * unsynced.
	 */
	@Before
	public void setUp() {
		TestSupport.server();
		prefs().edit().clear().commit();
	}

	@Test
	public void withoutConnectionTheBuiltInNumbersAreSavedListedAndNoConnectionIsSaid() {
		// With every network cleared and no active network info, the screen cannot sync, so the
		// list must come from numbers built into the app.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		Emergencies screen = TestSupport.start(Emergencies.class);

		assertEquals(TestSupport.string(R.string.no_internet_connection), TestSupport.alertMessage());
		assertEquals(TestSupport.string(R.string.emergencies), TestSupport.title(screen));
		List<String> rows = rows(screen);
		// Finding 21 rows both on screen and from the DAO query shows the built-in numbers were
		// written to the database, not only displayed.
		assertEquals(21, rows.size());
		assertEquals("Emergency Call 191", rows.get(0));
		assertEquals(21, new EmergencyDao(screen).getEmergencies("", "TH", false).size());
		// An empty sync time for TH shows that nothing was recorded as synced while offline.
		assertEquals("", prefs().getString(SYNC_TIME + "TH", ""));
	}

	@Test
	public void syncSavesTheServerNumbersShowsLocalNamesAndTheNextStartReadsTheDatabase() {
		// With the Thai language set, the first row changes to its local name once the sync has
		// stored the server's names, which is why the second wait checks that text.
		prefs().edit().putString("pref_language", "th").commit();
		Emergencies screen = TestSupport.start(Emergencies.class);
		TestSupport.waitFor(() -> synced("TH"));
		TestSupport.waitFor(() -> rows(screen).get(0).equals("เหตุด่วนเหตุร้าย 191"));
		assertEquals(21, rows(screen).size());

		// These later starts do not wait for a sync, so their rows come from the stored data.
		// Switching the language between starts flips the first row between the English name and
		// the local name.
		prefs().edit().putString("pref_language", "en").commit();
		assertEquals("Emergency Call 191", rows(TestSupport.start(Emergencies.class)).get(0));
		prefs().edit().putString("pref_language", "th").commit();
		assertEquals("เหตุด่วนเหตุร้าย 191", rows(TestSupport.start(Emergencies.class)).get(0));
	}

	@Test
	public void aSecondSyncAfterAChangeOnTheServerSavesOnlyTheChange() {
		Emergencies first = TestSupport.start(Emergencies.class);
		TestSupport.waitFor(() -> synced("TH"));
		EmergencyDao dao = new EmergencyDao(first);
		// Entry 3 is edited only in the local database before the second start. Its text surviving
		// while entry 2 takes the server's new name shows the sync applied just the server-side
		// change.
		dao.saveEmergency(new Emergency("3", "TH", "Edited here", "", "", "", "", "", "1193"));
		TestSupport.server().putEmergency("TH", "2", "Tourist Police Hotline", "1156");
		// The finally block restores entry 2 on the shared server, so the search tests still find
		// "Tourist Police Division 1155".
		try {
			Emergencies second = TestSupport.start(Emergencies.class);
			TestSupport.waitFor(() -> rows(second).contains("Tourist Police Hotline 1156"));
			assertTrue(rows(second).contains("Edited here 1193"));
			assertEquals(21, rows(second).size());
		} finally {
			TestSupport.server().putEmergency("TH", "2", "Tourist Police Division", "1155");
		}
	}

	@Test
	public void searchWithEnterListsMatchesAndTheClearIconRestoresTheList() {
		Emergencies screen = synced(TestSupport.start(Emergencies.class));
		EditText search = (EditText) screen.findViewById(R.id.emergencies_txtSearch);
		// Index 2 of getCompoundDrawables is the right-hand drawable, which is the clear icon; it
		// stays null while the field is empty.
		assertNull(search.getCompoundDrawables()[2]);

		enter(screen, "police");
		assertEquals(Arrays.asList("Tourist Police Division 1155", "Highway Police Division 1193"), rows(screen));
		assertNotNull(search.getCompoundDrawables()[2]);

		// An ACTION_UP two pixels inside the right edge, at half the height, lands on the clear
		// icon. It must empty the field, remove the icon and bring back all 21 rows.
		long now = SystemClock.uptimeMillis();
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2,
				search.getHeight() / 2, 0));
		assertEquals("", search.getText().toString());
		assertNull(search.getCompoundDrawables()[2]);
		assertEquals(21, rows(screen).size());
	}

	@Test
	public void searchMatchesNameLocalNameOrNumber() {
		prefs().edit().putString("pref_language", "th").commit();
		Emergencies screen = synced(TestSupport.start(Emergencies.class));

		// In Thai, a local-name keyword, an English-name keyword and a number each find their
		// rows, and a keyword with no match leaves the list empty.
		enter(screen, "ตำรวจ");
		assertEquals(Arrays.asList("ตำรวจท่องเที่ยว 1155", "ตำรวจทางหลวง 1193"), rows(screen));
		enter(screen, "Highway");
		assertEquals(Arrays.asList("ตำรวจทางหลวง 1193"), rows(screen));
		enter(screen, "1669");
		assertEquals(Arrays.asList("การแพทย์ฉุกเฉิน 1669"), rows(screen));
		enter(screen, "no such");
		assertEquals(0, rows(screen).size());
	}

	@Test
	public void tappingANumberCallsItAndThaiAirwaysOpensTheOfficeNumbers() {
		Emergencies screen = synced(TestSupport.start(Emergencies.class));
		Intent call = click(screen, "Emergency Call 191");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:191", call.getDataString());

		// Unlike the numbered rows, this row's tap starts SubEmergencies instead of placing a
		// call.
		Intent thai = click(screen, "THAI Airways International +663561111");
		assertEquals(SubEmergencies.class.getName(), thai.getComponent().getClassName());
	}

	@Test
	public void thaiOfficeListsSearchesCallsAndSyncsItsOwnNumbers() {
		Intent intent = click(synced(TestSupport.start(Emergencies.class)), "THAI Airways International +663561111");
		SubEmergencies office = TestSupport.start(SubEmergencies.class, intent);
		assertEquals("THAI Office", TestSupport.title(office));
		assertEquals(Arrays.asList("THAI Contact Center +6620000001", "Royal Orchid Plus +6620000001",
				"Royal Orchid Holidays +6620000002", "Lost & Found +6620000003", "Cargo Call Center +6620000004",
				"Puff & Pie +6620000005"), rows(office));

		// Waiting for the office screen's own sync, then finding a time under the _subTH key,
		// shows the office numbers keep a separate sync time and still give six rows.
		synced(office);
		assertTrue(synced("_subTH"));
		assertEquals(6, rows(office).size());
		enter(office, "orchid");
		assertEquals(Arrays.asList("Royal Orchid Plus +6620000001", "Royal Orchid Holidays +6620000002"), rows(office));
		Intent call = click(office, "Royal Orchid Holidays +6620000002");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+6620000002", call.getDataString());

		// The row is saved with the extra true argument, and the edited name then appears on a
		// fresh SubEmergencies start, so that screen lists what the database holds.
		new EmergencyDao(office).saveEmergency(new Emergency("27", "TH", "Puff & Pie shop", "", "", "", "", "",
				"+6620000005", true));
		assertTrue(rows(TestSupport.start(SubEmergencies.class)).contains("Puff & Pie shop +6620000005"));
	}

	/** The list as shown: each row's name and number. */
	private static List<String> rows(Activity screen) {
		// Each row is built with getView and a null convertView, so its text comes from what the
		// adapter fills in rather than from views currently on screen. For example, a name
		// "Emergency Call" with tel "191" gives "Emergency Call 191".
		ListView list = (ListView) screen.findViewById(R.id.lv_emergencies);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.emergencies_txtName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.emergencies_txtTel)).getText());
		}
		return rows;
	}

	private static Intent click(Activity screen, String row) {
		ListView list = (ListView) screen.findViewById(R.id.lv_emergencies);
		// The position is the adapter index of the row with that exact shown text.
		// performItemClick runs the list's item listener, and nextStarted returns the intent that
		// listener started.
		int position = rows(screen).indexOf(row);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return TestSupport.nextStarted(screen);
	}

	private static void enter(Activity screen, String text) {
		EditText search = (EditText) screen.findViewById(R.id.emergencies_txtSearch);
		search.setText(text);
		// Only an ACTION_DOWN Enter event is sent, and the text set just before it is the keyword
		// the search uses.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Whether a sync time is stored under the key with this suffix. */
	private static boolean synced(String suffix) {
		// A synced value has a four-digit year, two-digit month and day, a space, and two-digit
		// hours, minutes and seconds. An empty or differently shaped value counts as not synced.
		return prefs().getString(SYNC_TIME + suffix, "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
	}

	/** Waits for the screen's sync (its progress dialog) to end, so that it doesn't redraw the list later. */
	private static <T extends Activity> T synced(T screen) {
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return screen;
	}
}
