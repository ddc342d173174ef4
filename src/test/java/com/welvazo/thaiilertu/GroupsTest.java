/*
 * Tests the group list and the add/edit group screen under Robolectric, reusing FriendsTest's
 * static helpers for accounts, friendships, row reads and dialogs. Groups and friendships are set
 * up through direct server calls. The screens' lists, ticks and title buttons are then driven, and
 * the outcome is read back as XML through groupsList and group. One test logs in as a second
 * account, checks that the first account's group can be neither read nor changed, then logs back
 * in to confirm the group is intact.
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.FriendsTest.account;
import static com.welvazo.thaiilertu.FriendsTest.addGroup;
import static com.welvazo.thaiilertu.FriendsTest.befriend;
import static com.welvazo.thaiilertu.FriendsTest.enter;
import static com.welvazo.thaiilertu.FriendsTest.latest;
import static com.welvazo.thaiilertu.FriendsTest.names;
import static com.welvazo.thaiilertu.FriendsTest.row;
import static com.welvazo.thaiilertu.FriendsTest.searchWhileDragged;
import static com.welvazo.thaiilertu.FriendsTest.ticks;
import static com.welvazo.thaiilertu.TestSupport.call;
import static com.welvazo.thaiilertu.TestSupport.login;
import static com.welvazo.thaiilertu.TestSupport.nextStarted;
import static com.welvazo.thaiilertu.TestSupport.titleButton;
import static com.welvazo.thaiilertu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.welvazo.thaiilertu.activity.Groups;
import com.welvazo.thaiilertu.activity.ManageGroup;
import com.welvazo.thaiilertu.activity.Settings;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.widget.PullToRefresh;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Groups and adding or editing a group, each from its screen, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.prefs().edit().clear().commit();
	}

	@Test
	public void groupsAreEditedDeletedAndAddedFromSettings() {
		login(account("Ann"), "pw");
		// addGroup returns the id that the edit intent must carry as its groupId extra.
		String alpha = addGroup("Alpha", "");
		addGroup("Beta", "");
		Settings settings = TestSupport.start(Settings.class);
		settings.manageGroups(null);
		Groups groups = TestSupport.start(Groups.class, nextStarted(settings));
		ListView lv = (ListView) groups.findViewById(R.id.lv_groups);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals(List.of("Alpha", "Beta"), names(lv, R.id.groups_txtName));

		// Item 0 of the row's dialog starts ManageGroup to edit the group; item 1 deletes it once
		// the positive button confirms.
		lv.performItemClick(row(lv, 0), 0, 0);
		shadowOf(latest()).clickOnItem(0); // edit
		Intent edit = nextStarted(groups);
		assertEquals(ManageGroup.class.getName(), edit.getComponent().getClassName());
		assertEquals(alpha, edit.getStringExtra("groupId"));

		lv.performItemClick(row(lv, 1), 1, 1);
		shadowOf(latest()).clickOnItem(1); // delete
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(List.of("Alpha"), names(lv, R.id.groups_txtName));
		assertFalse(groupsList("").contains("Beta"));

		// The "+" button starts ManageGroup with no groupId extra, which is how adding differs
		// from editing.
		titleButton(groups, "+").performClick();
		Intent add = nextStarted(groups);
		assertEquals(ManageGroup.class.getName(), add.getComponent().getClassName());
		assertNull(add.getStringExtra("groupId"));
	}

	@Test
	public void aGroupIsAddedAndEditedWithTickedFriends() {
		String a = account("Ann");
		// befriend leaves each answerer logged in, so the first account is logged in afterwards
		// and both friendships are its own.
		String bob = befriend(account("Bob"), a), cid = befriend(account("Cid"), a);
		// Started without a groupId, ManageGroup shows the add title and lists both friends
		// unticked.
		ManageGroup add = TestSupport.start(ManageGroup.class);
		assertEquals(TestSupport.string(R.string.add_group), TestSupport.title(add));
		ListView lv = (ListView) add.findViewById(R.id.lv_friends);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals(List.of("Bob X", "Cid X"), names(lv, R.id.friends_txtName));
		assertEquals(List.of(false, false), ticks(lv, R.id.friends_cb));
		TestSupport.type(add, R.id.addgroup_txtName, "Family");
		lv.performItemClick(row(lv, 1), 1, 1); // tick Cid
		titleButton(add, TestSupport.string(R.string.done)).performClick();
		assertEquals(Groups.class.getName(), nextStarted(add).getComponent().getClassName());
		// The pattern spans the whole answer and keeps only the id captured before the name
		// Family, so this relies on the answer arriving as a single line.
		String id = groupsList("").replaceAll(".*<group id=\"(\\d+)\"><name>Family</name>.*", "$1");
		assertTrue(group(id).contains("<friends><friend id=\"" + cid + "\">"));

		ManageGroup edit = TestSupport.start(ManageGroup.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageGroup.class).putExtra("groupId", id));
		// With a groupId, the screen loads the group: it shows the edit title, fills in the name,
		// and lists the member first and ticked.
		assertEquals(TestSupport.string(R.string.edit_group), TestSupport.title(edit));
		ListView lv2 = (ListView) edit.findViewById(R.id.lv_friends);
		waitFor(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 2);
		assertEquals("Family", TestSupport.text(edit, R.id.addgroup_txtName));
		assertEquals(List.of("Cid X", "Bob X"), names(lv2, R.id.friends_txtName));
		assertEquals(List.of(true, false), ticks(lv2, R.id.friends_cb));
		row(lv2, 0).findViewById(R.id.friends_cb).performClick(); // untick Cid
		lv2.performItemClick(row(lv2, 1), 1, 1); // tick Bob
		// After the member is unticked and the other friend ticked, a new search puts the ticked
		// friend first and still lists each friend only once.
		enter(edit, R.id.addgroup_txtSearch); // a new search keeps each friend once, as ticked
		waitFor(() -> lv2.getAdapter().getCount() == 2);
		assertEquals(List.of("Bob X", "Cid X"), names(lv2, R.id.friends_txtName));
		assertEquals(List.of(true, false), ticks(lv2, R.id.friends_cb));
		TestSupport.type(edit, R.id.addgroup_txtName, "Kin");
		titleButton(edit, TestSupport.string(R.string.done)).performClick();
		assertEquals(Groups.class.getName(), nextStarted(edit).getComponent().getClassName());
		String stored = group(id);
		// Saving stores the new name with only the newly ticked friend; the earlier member's id no
		// longer appears anywhere in the group.
		assertTrue(stored.contains("<name>Kin</name><friends><friend id=\"" + bob + "\">"));
		assertFalse(stored.contains("\"" + cid + "\""));
	}

	@Test
	public void oneCannotReadOrChangeAnotherAccountsGroups() {
		String a = account("Ann");
		// befriend leaves its answerer logged in, so once setup ends the second account is logged
		// in and the screens below act for it.
		String bob = befriend(account("Bob"), a);
		String mine = addGroup("Secret", bob);
		String other = account("Eve");
		String eveFriend = befriend(account("Fay"), other);

		Groups groups = TestSupport.start(Groups.class);
		ListView lv = (ListView) groups.findViewById(R.id.lv_groups);
		waitFor(() -> lv.getAdapter() != null);
		// The second account owns no groups, so its list is empty and does not include the first
		// account's group.
		assertEquals(0, lv.getAdapter().getCount());
		TestSupport.start(ManageGroup.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageGroup.class).putExtra("groupId", mine));
		// Opening the first account's group by id only gives the "Group not found" alert.
		assertEquals("Group not found", TestSupport.alertMessage());
		// Renaming, deleting, and assigning the group to the caller's own friend each come back
		// with an error element.
		assertTrue(call(Constants.URL_UPDATE_GROUP, "ilertu.user.friendgroups-update",
				"<group id=\"" + mine + "\"><name>Mine</name><friends/></group>").contains("<error>"));
		assertTrue(call(Constants.URL_DELETE_GROUP, "ilertu.user.friendgroups-delete",
				"<group id=\"" + mine + "\"/>").contains("<error>"));
		assertTrue(call(Constants.URL_UPDATE_FRIEND_GROUPS, "ilertu.user.friends-groups-update",
				"<friend id=\"" + eveFriend + "\"><groups><group id=\"" + mine + "\"/></groups></friend>").contains("<error>"));

		login(a, "pw");
		// Back as the owner, the group keeps its name and member, so none of the refused calls
		// changed it.
		assertTrue(group(mine).contains("<name>Secret</name><friends><friend id=\"" + bob + "\">"));
	}

	@Test
	public void groupsArePagedAndSearched() {
		login(account("Ann"), "pw");
		// 25 groups: the first page shows 20 and the footer refresh adds the other 5.
		for (int i = 1; i <= 25; i++) {
			addGroup("Team" + i, "");
		}
		Groups groups = TestSupport.start(Groups.class);
		ListView lv = (ListView) groups.findViewById(R.id.lv_groups);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		groups.onFooterRefresh((PullToRefresh) groups.findViewById(R.id.groups_mainview));
		waitFor(() -> lv.getAdapter().getCount() == 25);
		assertEquals("Team25", names(lv, R.id.groups_txtName).get(24));
		searchWhileDragged(groups, lv, R.id.groups_txtSearch, "team", 20);

		// "team2" matches Team2 and Team20 to Team25, so the list shrinks to seven rows.
		TestSupport.type(groups, R.id.groups_txtSearch, "team2");
		enter(groups, R.id.groups_txtSearch);
		waitFor(() -> lv.getAdapter().getCount() == 7);
		assertEquals(List.of("Team2", "Team20", "Team21", "Team22", "Team23", "Team24", "Team25"), names(lv, R.id.groups_txtName));
	}

	/**
	 * Page 0 of the logged-in account's groups, filtered by keyword; an empty keyword leaves the
	 * list unfiltered.
	 */
	static String groupsList(String keyword) {
		return call(Constants.URL_GET_GROUPS, "ilertu.user.friendgroups-list",
				"<keywords><groupKeyword>" + keyword + "</groupKeyword><lastPageNumber>0</lastPageNumber></keywords>");
	}

	/**
	 * One group's XML, including its name and friends, as the logged-in account may read it.
	 */
	static String group(String id) {
		return call(Constants.URL_GET_GROUP, "ilertu.user.friendgroups-get", "<group id=\"" + id + "\"/>");
	}
}
