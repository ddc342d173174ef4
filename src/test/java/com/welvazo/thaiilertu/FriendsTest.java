/*
 * Exercises the friend request, friends list and friend-group screens, mixing UI actions with
 * direct calls to the server through TestSupport.call. Helpers create accounts with family name X,
 * send and accept requests, add groups, and pull ids out of the XML answers with regular
 * expressions. Because login changes which account later calls act for, the order of login calls
 * in each test decides whose data is read. List helpers read rows through the adapter's getView,
 * and the dialog helpers act on the latest AlertDialog that ShadowDialog reports. GroupsTest
 * reuses many of these static helpers.
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.TestSupport.call;
import static com.welvazo.thaiilertu.TestSupport.login;
import static com.welvazo.thaiilertu.TestSupport.nextStarted;
import static com.welvazo.thaiilertu.TestSupport.titleButton;
import static com.welvazo.thaiilertu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.thaiilertu.activity.AddFriend;
import com.welvazo.thaiilertu.activity.Friends;
import com.welvazo.thaiilertu.activity.ManageFriendGroups;
import com.welvazo.thaiilertu.activity.Requests;
import com.welvazo.thaiilertu.activity.Settings;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.widget.PullToRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
/** Friend requests, friends and a friend's groups, each from its screen, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Image data passed to the server's saveImage; the result becomes an account's imageUrl, so a
	 * request row has a picture to load.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

	@Before
	public void setUp() {
		// Preferences are cleared before each test so no stored setting leaks from one test into
		// the next.
		TestSupport.server();
		TestSupport.prefs().edit().clear().commit();
	}

	@Test
	public void addFriendSendsARequestFromFriendsPlus() {
		String a = account("Ann"), b = account("Bob");
		// Logged in as the sender, the "+" title button of Friends must start AddFriend. That
		// intent is taken with nextStarted and actually started.
		login(b, "pw");
		Friends friends = TestSupport.start(Friends.class);
		titleButton(friends, "+").performClick();
		AddFriend add = TestSupport.start(AddFriend.class, nextStarted(friends));

		// An unknown e-mail gives the "User not found" alert. A known e-mail sends the request,
		// returns to Friends and finishes AddFriend.
		TestSupport.type(add, R.id.addfriend_txtEmail, "nobody@mail.example");
		add.sendRequest(add.findViewById(R.id.addfriend_btnSendRequest));
		assertEquals("User not found", TestSupport.alertMessage());

		TestSupport.type(add, R.id.addfriend_txtEmail, a);
		add.sendRequest(add.findViewById(R.id.addfriend_btnSendRequest));
		assertEquals(Friends.class.getName(), nextStarted(add).getComponent().getClassName());
		assertTrue(add.isFinishing());
		// The request is checked from the receiving side: after logging in as the receiver, the
		// request list XML must name the sender.
		login(a, "pw");
		assertTrue(call(Constants.URL_GET_REQUESTS, "ilertu.user.requests-list", PAGE0).contains("<name>Bob X</name>"));
	}

	@Test
	public void requestsAreAcceptedOrRejectedFromSettings() {
		String a = account("Ann"), b = account("Bob"), c = account("Cid");
		// Only the first asker gets an image, so the first row's picture can be compared with what
		// its row view shows.
		TestSupport.server().findUser(b).imageUrl = TestSupport.server().saveImage(PNG);
		ask(b, a);
		ask(c, a);
		login(a, "pw");
		Settings settings = TestSupport.start(Settings.class);
		settings.manageRequests(null);
		Requests requests = TestSupport.start(Requests.class, nextStarted(settings));
		ListView lv = (ListView) requests.findViewById(R.id.lv_requests);
		// Rows arrive after the server answers and the adapter is null until then, so the
		// condition tests for null before counting.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals(List.of("Bob X", "Cid X"), names(lv, R.id.requests_txtName));
		Requests.Request first = (Requests.Request) lv.getAdapter().getItem(0);
		waitFor(() -> first.getImage() != null);
		// assertSame checks that the row's ImageView holds the very drawable object loaded for the
		// Request item.
		assertSame(first.getImage(), ((ImageView) row(lv, 0).findViewById(R.id.requests_image)).getDrawable());

		// Each answered request leaves the list, so the remaining request is back at position 0
		// for the second answer.
		answer(lv, 0, 0); // accept Bob
		waitFor(() -> lv.getAdapter().getCount() == 1);
		answer(lv, 0, 1); // reject Cid
		waitFor(() -> lv.getAdapter().getCount() == 0);

		// The outcome is checked from all three accounts: the accepted pair are friends on both
		// sides, the rejected asker has no friendship, and no request element remains.
		String mine = friendsList("");
		assertTrue(mine.contains("Bob X"));
		assertFalse("a rejected request makes no friendship", mine.contains("Cid X"));
		assertFalse(call(Constants.URL_GET_REQUESTS, "ilertu.user.requests-list", PAGE0).contains("<request "));
		login(b, "pw");
		assertTrue(friendsList("").contains("Ann X"));
		login(c, "pw");
		assertFalse(friendsList("").contains("Ann X"));
	}

	@Test
	public void noRequestToOneselfOrToAFriend() {
		String a = account("Ann"), b = account("Bob");
		// befriend leaves the answerer logged in, so AddFriend acts for that account, and its own
		// e-mail triggers the "yourself" alert.
		befriend(b, a);
		AddFriend add = TestSupport.start(AddFriend.class);
		TestSupport.type(add, R.id.addfriend_txtEmail, a);
		add.sendRequest(null);
		assertEquals("You cannot send a request to yourself", TestSupport.alertMessage());
		TestSupport.type(add, R.id.addfriend_txtEmail, "");
		// With the e-mail cleared and the friend's phone entered, the lookup by phone must also
		// detect the existing friendship. The screen stays open.
		TestSupport.type(add, R.id.addfriend_txtPhone, TestSupport.server().findUser(b).phone);
		add.sendRequest(null);
		assertEquals("You are already friends", TestSupport.alertMessage());
		assertFalse(add.isFinishing());
	}

	@Test
	public void friendsSetPermissionsChangeGroupsAndDelete() {
		String a = account("Ann"), b = account("Bob"), c = account("Cid");
		String bobId = befriend(b, a);
		befriend(c, a);
		Settings settings = TestSupport.start(Settings.class);
		settings.manageFriends(null);
		Friends friends = TestSupport.start(Friends.class, nextStarted(settings));
		ListView lv = (ListView) friends.findViewById(R.id.lv_friends);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals(List.of("Bob X", "Cid X"), names(lv, R.id.friends_txtName));
		// Both friends start ticked, and each tick mirrors that friend's permission flag in the
		// friends XML.
		assertEquals(List.of(true, true), ticks(lv, R.id.friends_cb));

		// Clicking the first row's checkbox changes that one permission; settle waits out the
		// request's progress dialog before the server is read.
		row(lv, 0).findViewById(R.id.friends_cb).performClick();
		settle();
		assertTrue(friendsList("Bob").contains("<permission>false</permission>"));
		assertTrue(friendsList("Cid").contains("<permission>true</permission>"));
		assertEquals(List.of(false, true), ticks(lv, R.id.friends_cb));

		// Block-all unticks every row and stores every permission as false. Clicking it again
		// ticks every row and restores every permission to true. The waits check the row count as
		// well as the ticks.
		CheckBox blockAll = (CheckBox) friends.findViewById(R.id.friends_cbBlockAllFriends);
		blockAll.performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2 && !ticks(lv, R.id.friends_cb).contains(true));
		assertFalse(friendsList("").contains("<permission>true"));
		blockAll.performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2 && !ticks(lv, R.id.friends_cb).contains(false));
		assertFalse(friendsList("").contains("<permission>false"));

		// An item click opens a choice dialog. Item 0 starts ManageFriendGroups with the friend's
		// id as the friendId extra; item 1 asks for deletion, which the positive button confirms.
		lv.performItemClick(row(lv, 0), 0, 0);
		shadowOf(latest()).clickOnItem(0); // change groups
		Intent groups = nextStarted(friends);
		assertEquals(ManageFriendGroups.class.getName(), groups.getComponent().getClassName());
		assertEquals(bobId, groups.getStringExtra("friendId"));

		lv.performItemClick(row(lv, 0), 0, 0);
		shadowOf(latest()).clickOnItem(1); // delete
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(List.of("Cid X"), names(lv, R.id.friends_txtName));
		assertFalse(friendsList("").contains("Bob X"));
		login(b, "pw");
		// The deleted friend no longer lists the first account either, so deletion removes the
		// friendship on both sides.
		assertFalse("the friendship ends on both sides", friendsList("").contains("Ann X"));
	}

	@Test
	public void friendsArePagedAndSearched() {
		String a = account("Ann");
		// 21 friends are one more than the first page of 20 rows, so only the footer refresh
		// brings in the 21st.
		for (int i = 1; i <= 21; i++) {
			ask(account("Pal" + i), a);
		}
		login(a, "pw");
		acceptAll();
		Friends friends = TestSupport.start(Friends.class);
		ListView lv = (ListView) friends.findViewById(R.id.lv_friends);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		friends.onFooterRefresh((PullToRefresh) friends.findViewById(R.id.friends_mainview));
		waitFor(() -> lv.getAdapter().getCount() == 21);
		assertEquals("Pal21 X", names(lv, R.id.friends_txtName).get(20));
		// The footer refresh has just loaded the full list, so searchWhileDragged can scroll to
		// its end before searching.
		searchWhileDragged(friends, lv, R.id.friends_txtSearch, "pal", 20);

		// "pal2" matches Pal2, Pal20 and Pal21, so the list shrinks to three rows.
		TestSupport.type(friends, R.id.friends_txtSearch, "pal2");
		enter(friends, R.id.friends_txtSearch);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals(List.of("Pal2 X", "Pal20 X", "Pal21 X"), names(lv, R.id.friends_txtName));
	}

	@Test
	public void aFriendsGroupsAreTickedAndStored() {
		String a = account("Ann"), b = account("Bob");
		String bobId = befriend(b, a);
		addGroup("Work", "");
		String family = addGroup("Family", bobId);
		String club = addGroup("Club", "");
		ManageFriendGroups screen = TestSupport.start(ManageFriendGroups.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageFriendGroups.class).putExtra("friendId", bobId));
		ListView lv = (ListView) screen.findViewById(R.id.lv_groups);
		// The expected order puts the ticked group first, then Work and Club in the order they
		// were created.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		assertEquals(List.of("Family", "Work", "Club"), names(lv, R.id.groups_txtName));
		assertEquals(List.of(true, false, false), ticks(lv, R.id.groups_cb));

		// Club is ticked by an item click and Family is unticked through its own checkbox, so both
		// ways of changing a tick are covered.
		lv.performItemClick(row(lv, 2), 2, 2); // tick Club
		row(lv, 0).findViewById(R.id.groups_cb).performClick(); // untick Family
		enter(screen, R.id.managefriendgroups_txtSearch); // a new search keeps each group once, as ticked
		waitFor(() -> lv.getAdapter().getCount() == 3);
		// After the new search, the ticked Club leads and the now unticked Family moves behind
		// Work.
		assertEquals(List.of("Club", "Work", "Family"), names(lv, R.id.groups_txtName));
		assertEquals(List.of(true, false, false), ticks(lv, R.id.groups_cb));
		// Done saves the ticks and finishes the screen. The stored friend must then list Club and
		// not Family.
		titleButton(screen, TestSupport.string(R.string.done)).performClick();
		waitFor(screen::isFinishing);
		String stored = call(Constants.URL_GET_FRIEND, "ilertu.user.friends-get", "<friend id=\"" + bobId + "\"/>");
		assertTrue(stored.contains("<group id=\"" + club + "\">"));
		assertFalse(stored.contains("<group id=\"" + family + "\">"));
	}

	// ---- helpers ----

	static final String PAGE0 = "<keywords><lastPageNumber>0</lastPageNumber></keywords>";

	/** A new account with the given first name and family name "X"; returns its e-mail (password "pw"). */
	static String account(String given) {
		String email = TestSupport.newEmail(given.toLowerCase());
		// System.nanoTime gives each account a different phone string.
		TestSupport.createAccount(email, "pw", given, "X", String.valueOf(System.nanoTime()));
		return email;
	}

	/** The asker sends a friend request to the other account. */
	static void ask(String asker, String other) {
		login(asker, "pw");
		call(Constants.URL_ADD_FRIEND, "ilertu.user.friends-add", "<newRequest><email>" + other + "</email><phone></phone></newRequest>");
	}

	/** Makes the two accounts friends, leaving the answerer logged in; returns the asker's id. */
	static String befriend(String asker, String answerer) {
		// login returns the account's id, which is kept as the asker's id. Because ask logs in as
		// the asker again, the answerer is logged in afterwards only because of the later login.
		String id = login(asker, "pw");
		ask(asker, answerer);
		login(answerer, "pw");
		acceptAll();
		return id;
	}

	/** The logged-in account accepts every request sent to it. */
	static void acceptAll() {
		String list;
		// The request list is fetched again after each round of answers, looping until the XML
		// holds no request element, so requests beyond the first batch are still accepted.
		while ((list = call(Constants.URL_GET_REQUESTS, "ilertu.user.requests-list", PAGE0)).contains("<request ")) {
			// Each match captures the numeric id: request id="17" gives "17", which is sent back
			// with accept set to true.
			Matcher m = Pattern.compile("request id=\"(\\d+)\"").matcher(list);
			while (m.find()) {
				call(Constants.URL_RESPONSE_TO_REQUEST, "ilertu.user.requests-response", "<request id=\"" + m.group(1) + "\"><accept>true</accept></request>");
			}
		}
	}

	/** Adds a group of the logged-in account with the given member (or none); returns its id. */
	static String addGroup(String name, String memberId) {
		// An empty memberId sends an empty friends element; otherwise the element holds one friend
		// with that id.
		String friends = memberId.isEmpty() ? "" : "<friend id=\"" + memberId + "\"/>";
		// The new group's id is the first group id attribute in the server's answer. assertTrue
		// fails the test when the answer holds none.
		Matcher m = Pattern.compile("group id=\"(\\d+)\"").matcher(call(Constants.URL_ADD_GROUP, "ilertu.user.friendgroups-add",
				"<group><name>" + name + "</name><friends>" + friends + "</friends></group>"));
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Page 0 of the logged-in account's friends, filtered by keyword; an empty keyword leaves the
	 * list unfiltered.
	 */
	static String friendsList(String keyword) {
		return call(Constants.URL_GET_FRIENDS, "ilertu.user.friends-list",
				"<keywords><friendKeyword>" + keyword + "</friendKeyword><lastPageNumber>0</lastPageNumber></keywords>");
	}

	/** Clicks a request row, picks accept (0) or reject (1) and confirms. */
	static void answer(ListView lv, int position, int choice) {
		lv.performItemClick(row(lv, position), position, position);
		// clickOnItem picks accept or reject in the choice dialog. The dialog latest() then
		// returns is the confirmation, whose positive button sends the answer.
		shadowOf(latest()).clickOnItem(choice);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits until the progress dialog of the last request has gone. */
	static void settle() {
		// No dialog at all, or any dialog other than a showing ProgressDialog, ends the wait.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	/** Presses Enter in a search field. */
	static void enter(Activity activity, int id) {
		// Only an ACTION_DOWN Enter event is sent, so the keyword must already be typed into the
		// field.
		activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Scrolls the list to its last row, searches and drags the list while the answer loads: it shows its first rows. */
	static void searchWhileDragged(Activity screen, ListView lv, int searchId, String keyword, int count) {
		// The last index is taken before scrolling as the position the first drag must reveal.
		int last = lv.getAdapter().getCount() - 1;
		// A dy of -2000 moves the finger up and scrolls toward the end. The +100 drag is made
		// after the search is sent and before its answer is awaited.
		drag(lv, -2000);
		waitFor(() -> lv.getLastVisiblePosition() == last);
		TestSupport.type(screen, searchId, keyword);
		enter(screen, searchId);
		drag(lv, 100);
		waitFor(() -> lv.getAdapter().getCount() == count && !lv.isLayoutRequested());
		assertEquals("a new search shows its first results", 0, lv.getFirstVisiblePosition());
	}

	/** A finger put down in the middle of the list, moved by dy and lifted there a second later. */
	private static void drag(ListView lv, int dy) {
		// Events go to the root view, so the list's centre is computed in window coordinates from
		// its location plus half its width and height.
		int[] at = new int[2];
		lv.getLocationInWindow(at);
		int x = at[0] + lv.getWidth() / 2, y = at[1] + lv.getHeight() / 2;
		View window = lv.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves of dy/4 each, 10 ms apart. With dy -2000 they reach y-500, y-1000, y-1500 and
		// y-2000, and the UP at 1000 ms lifts the finger at y-2000.
		for (int step = 1; step <= 4; step++) {
			window.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, x, y + dy * step / 4, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a fresh row each call, so reads and clicks
		// act on that new view, not on a child the list is showing.
		return lv.getAdapter().getView(position, null, lv);
	}

	static List<String> names(ListView lv, int id) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			names.add(((TextView) row(lv, i).findViewById(id)).getText().toString());
		}
		return names;
	}

	/**
	 * The checked state of each row's checkbox, read from freshly built rows in adapter order.
	 */
	static List<Boolean> ticks(ListView lv, int id) {
		List<Boolean> ticks = new ArrayList<Boolean>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ticks.add(((CheckBox) row(lv, i).findViewById(id)).isChecked());
		}
		return ticks;
	}
}
