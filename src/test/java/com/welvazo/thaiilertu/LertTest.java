/*
 * Drives the lert screens end to end under Robolectric against the server reached through
 * TestSupport. Each test builds its data (accounts, friendships, groups, lerts) through direct
 * server calls, then starts activities, clicks their views and checks maps, lists, dialogs, toasts
 * and the server's lert lists. The helpers share one session: account, as and every helper built
 * on as sign an account in, and that account stays signed in, so the order of helper calls decides
 * whose view the next activity or call sees. here() supplies the device position, while sendLert
 * always places a lert at 13.8, 100.6.
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welvazo.thaiilertu.activity.FindU;
import com.welvazo.thaiilertu.activity.Home;
import com.welvazo.thaiilertu.activity.Lert;
import com.welvazo.thaiilertu.activity.Lert2Friends;
import com.welvazo.thaiilertu.activity.Lert2Groups;
import com.welvazo.thaiilertu.activity.LertDetails;
import com.welvazo.thaiilertu.activity.RegisteredServices;
import com.welvazo.thaiilertu.activity.UAndI;
import com.welvazo.thaiilertu.activity.WhereRU;
import com.welvazo.thaiilertu.common.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Sending a lert (Lert, Lert2Friends, Lert2Groups), U and I, lert details, who receives a lert, Where R U and Find U. */
@RunWith(RobolectricTestRunner.class)
public class LertTest {

	@Before
	public void setUp() {
		// The server is touched before each test, and preferences are cleared so values one test
		// stores, such as the phone number checked later, do not leak into the next.
		server();
		prefs().edit().clear().commit();
	}

	@Test
	public void lertFromILertShowsMyPlaceAndSendsNotePhotoAndPlace() throws Exception {
		String[] ann = account("Ann", "Lee", "0811111111");
		// Set before the screen starts so that its first location lookup already finds this fix.
		here(13.75, 100.5);
		RegisteredServices ilert = start(RegisteredServices.class);
		ListView services = rows(ilert, R.id.lv_registeredServices, 2);
		clickRow(services, 0);
		shadowOf(dialog()).clickOnItem(0); // the lert option
		Lert lert = start(Lert.class, nextStarted(ilert));

		GoogleMap map = map(lert, R.id.lert_map);
		// The marker appears later than the activity start, so the test waits for it rather than
		// reading the map at once.
		waitFor(() -> map.getMarkers().size() == 1);
		MarkerOptions me = map.getMarkers().get(0);
		assertEquals("You are here", me.getTitle());
		// assertAt compares the exact decimal text, so the marker must sit at precisely 13.75,
		// 100.5 and not merely near it.
		assertAt(13.75, 100.5, me.getPosition());
		assertNotNull(me.getIcon());
		assertAt(13.75, 100.5, map.getCameraPosition().target);
		assertEquals(17, map.getCameraPosition().zoom, 0);
		// The coordinates are shown with six decimals, so 13.75 is rendered as 13.750000, with a
		// tab between the two parts.
		assertEquals("Latitude: 13.750000\tLongitude: 100.500000", text(lert, R.id.lert_locationDetails));
		// The camera is moved away to 1, 1 at zoom 3 first, so the next assertion proves the
		// my-location button really brings it back rather than it never having moved.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 3));
		lert.findViewById(R.id.myMapLocationButton).performClick();
		assertAt(13.75, 100.5, map.getCameraPosition().target);

		lert.changeImage(null);
		shadowOf(dialog()).clickOnItem(0); // take a photo
		Intent camera = shadowOf(lert).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a 40 by 30 thumbnail in the "data" extra, which must end up as
		// a bitmap in the lert image view.
		shadowOf(lert).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertTrue(((ImageView) lert.findViewById(R.id.lert_image)).getDrawable() instanceof BitmapDrawable);
		lert.changeImage(null);
		shadowOf(dialog()).clickOnItem(1); // from the gallery
		Intent gallery = shadowOf(lert).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A real PNG file is written because the gallery path is resolved through the content
		// resolver to a file path that the screen then decodes.
		File picked = File.createTempFile("picked", ".png");
		Files.write(picked.toPath(), Base64.getDecoder().decode(png()));
		Uri uri = Uri.parse("content://gallery.example/images/7");
		// Every column read from this cursor yields the temp file's path, so whatever column the
		// screen asks for, it reaches the picked file.
		shadowOf(lert.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndexOrThrow(String column) { return 0; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return picked.getPath(); }
			public boolean isNull(int column) { return true; }
			public void close() {}
		});
		shadowOf(lert).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		// Width 8 comes from the 8 by 8 image that png() writes, so this proves the gallery image
		// replaced the 40 by 30 camera bitmap.
		assertEquals(8, ((BitmapDrawable) ((ImageView) lert.findViewById(R.id.lert_image)).getDrawable()).getBitmap().getWidth());
		// The angle brackets check escaping: the sent XML must carry them as &lt; and &gt; inside
		// the note element.
		type(lert, R.id.lert_txtMessage, "Flat tyre <km 12>");
		lert.shareToFb(null);
		assertTrue(((CheckBox) lert.findViewById(R.id.lert_cbShareToFb)).isChecked());

		// Sending is done under Ann, who was signed in by account and has a phone, so no phone
		// prompt appears here.
		titleButton(lert, string(R.string.lert)).performClick();
		assertEquals(string(R.string.lert_successful), alertMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(RegisteredServices.class.getName(), nextStarted(lert).getComponent().getClassName());
		// lerts signs Ann in again and reads her sent lerts; the image URL check shows the picked
		// photo was uploaded and linked.
		String sent = lerts(ann, "out");
		assertTrue(sent, sent.contains("<note>Flat tyre &lt;km 12&gt;</note><imageUrl>http://api.notifyhub.example/images/"));
		assertTrue(sent, sent.contains("<latitude>13.75</latitude><longitude>100.5</longitude>"));
	}

	@Test
	public void lertFromUAndIAsksForThePhoneAndSharesWithChosenFriendsAndAllGroups() {
		// Ann is created last and gets 3 named friends plus 18 more, 21 in all, one more than the
		// 20 rows the first page shows.
		String[] bob = account("Bob", "Chan", ""), cat = account("Cat", "Dee", ""), dan = account("Dan", "Eve", "");
		String[] ann = account("Ann", "Lee", "");
		befriend(ann, bob);
		befriend(ann, cat);
		befriend(ann, dan);
		for (int i = 0; i < 18; i++) {
			befriend(ann, account("Friend", "No" + i, ""));
		}
		// Family holds only Dan, so choosing all groups reaches Dan while Cat is reached by
		// neither choice.
		group(ann, "Family", dan);
		here(13.75, 100.5);
		UAndI uandi = start(UAndI.class);
		titleButton(uandi, string(R.string.lert)).performClick();
		// Ann has no phone number, which later makes sending ask for one.
		Lert lert = start(Lert.class, nextStarted(uandi));

		lert.shareToFriends(null);
		Intent toFriends = shadowOf(lert).getNextStartedActivity();
		Lert2Friends friends = start(Lert2Friends.class, toFriends);
		assertEquals(View.VISIBLE, friends.findViewById(R.id.lert2friends_searchPanel).getVisibility());
		// 20 rows on the first page; the footer refresh loads the 21st friend.
		ListView list = rows(friends, R.id.lv_friends, 20);
		friends.onFooterRefresh(null);
		rows(friends, R.id.lv_friends, 21);
		type(friends, R.id.lert2friends_txtSearch, "bob");
		FriendsTest.enter(friends, R.id.lert2friends_txtSearch);
		// The search runs asynchronously, so the test waits until the list shrinks to the single
		// match.
		waitFor(() -> list.getAdapter().getCount() == 1);
		clickRow(list, 0);
		titleButton(friends, string(R.string.done)).performClick();
		// The Lert2Friends result is handed back by hand, since Robolectric does not deliver it to
		// the calling activity itself.
		shadowOf(lert).receiveResult(toFriends, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		lert.shareToFriends(null); // the ticked friend comes first
		Lert2Friends again = start(Lert2Friends.class, shadowOf(lert).getNextStartedActivity());
		// The reopened list shows the first page of 20 again, with the chosen friend moved to the
		// top and still ticked.
		ListView ticked = rows(again, R.id.lv_friends, 20);
		View first = row(ticked, 0);
		assertEquals("Bob Chan", ((TextView) first.findViewById(R.id.friends_txtName)).getText().toString());
		assertTrue(((CheckBox) first.findViewById(R.id.friends_cb)).isChecked());

		lert.shareToGroups(null);
		Intent toGroups = shadowOf(lert).getNextStartedActivity();
		Lert2Groups groups = start(Lert2Groups.class, toGroups);
		rows(groups, R.id.lv_groups, 1);
		groups.shareToAllGroups(null);
		// Choosing all groups hides the group search panel, as there is nothing left to pick.
		assertEquals(View.GONE, groups.findViewById(R.id.lert2groups_searchPanel).getVisibility());
		titleButton(groups, string(R.string.done)).performClick();
		shadowOf(lert).receiveResult(toGroups, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());

		titleButton(lert, string(R.string.lert)).performClick();
		AlertDialog askPhone = dialog();
		assertEquals("Please input your phone number", shadowOf(askPhone).getTitle().toString());
		((EditText) shadowOf(askPhone).getView()).setText("0899999999");
		askPhone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(string(R.string.lert_successful), alertMessage());
		// The entered number is both stored locally and saved on the server account.
		assertEquals("0899999999", prefs().getString(Constants.PREF_USER_TEL_NO, ""));
		assertEquals("0899999999", server().findUser(ann[0]).phone);
		// These calls switch the signed-in account each time; only the ids are compared, so the
		// session change does not matter here.
		String id = id(lerts(ann, "out"));
		// Bob was chosen by name and Dan is in a group, while Cat is Ann's friend but was neither
		// chosen nor in a group.
		assertTrue(received(bob).contains(id) && received(dan).contains(id) && !received(cat).contains(id));
	}

	@Test
	public void lertWithoutALastKnownPlaceSaysNoGpsLocation() {
		account("Ann", "Lee", "0811111111");
		// A serviceId extra marks the lert as coming from a registered service.
		Lert lert = start(Lert.class, new Intent().putExtra("serviceId", "1"));
		assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, lert.findViewById(R.id.lert_locationDetails).getVisibility());
		ShadowToast.reset();
		// The my-location button repeats the same toast instead of moving the map, and no marker
		// is ever added.
		lert.findViewById(R.id.myMapLocationButton).performClick();
		assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
		assertTrue(map(lert, R.id.lert_map).getMarkers().isEmpty());
	}

	@Test
	public void uAndIListsLertsToMeAndFromMePagedAndOpensThem() throws Exception {
		String[] ann = account("Ann", "Lee", ""), bob = account("Bob", "Chan", "");
		befriend(ann, bob);
		for (int i = 1; i <= 21; i++) {
			// Only the 21st, and so newest, lert carries an image; the others pass the text null
			// as their image source.
			sendLert(ann, "note " + i, i == 21 ? png() : "null", ALL_FRIENDS);
		}
		sendLert(bob, "mine", "null", ALL_FRIENDS);
		as(bob);
		UAndI uandi = start(UAndI.class, nextStarted(fromHome(3)));
		// 21 lerts to Bob exceed one page, so 20 rows show until the footer refresh adds the last
		// one.
		ListView list = rows(uandi, R.id.lv_uandilerts, 20);
		// The image loads after the row exists, so the test waits until the first row's image is a
		// bitmap.
		waitFor(() -> ((ImageView) row(list, 0).findViewById(R.id.uandilerts_imageLert)).getDrawable() instanceof BitmapDrawable);
		View first = row(list, 0);
		assertEquals("Ann Lee", ((TextView) first.findViewById(R.id.uandilerts_txtName)).getText().toString());
		// The newest lert, note 21, comes first.
		assertEquals("note 21", ((TextView) first.findViewById(R.id.uandilerts_txtNote)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.uandilerts_txtDate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		uandi.onFooterRefresh(null);
		rows(uandi, R.id.lv_uandilerts, 21);

		// Switching to lerts from me leaves only Bob's own "mine".
		uandi.getI(null);
		rows(uandi, R.id.lv_uandilerts, 1);
		assertEquals("mine", ((TextView) row(list, 0).findViewById(R.id.uandilerts_txtNote)).getText().toString());
		clickRow(list, 0);
		Intent details = nextStarted(uandi);
		assertEquals(LertDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("out", details.getStringExtra("type"));
		// The details intent carries the id of Bob's sent lert along with the type "out".
		assertEquals(id(lerts(bob, "out")), details.getStringExtra("lertId"));
		titleButton(uandi, string(R.string.lert)).performClick();
		Intent lert = nextStarted(uandi);
		assertEquals(Lert.class.getName(), lert.getComponent().getClassName());
		assertEquals(string(R.string.uandi), lert.getStringExtra("redirectTo"));
	}

	@Test
	public void lertDetailsShowsTheLertAndReachesItsSender() throws Exception {
		String[] ann = account("Ann", "Lee", "0811111111"), bob = account("Bob", "Chan", "");
		befriend(ann, bob);
		// Ann has a phone so that the call button on the details screen can dial it.
		String id = sendLert(ann, "Help", png(), ALL_FRIENDS);
		as(bob);
		UAndI uandi = start(UAndI.class);
		clickRow(rows(uandi, R.id.lv_uandilerts, 1), 0);
		LertDetails details = start(LertDetails.class, nextStarted(uandi));
		GoogleMap map = map(details, R.id.map);
		// The map marker and the downloaded image both arrive after start, so the test waits for
		// both together.
		waitFor(() -> map.getMarkers().size() == 1
				&& ((ImageView) details.findViewById(R.id.lertdetails_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Ann Lee", title(details));
		assertEquals("Help", text(details, R.id.lertdetails_txtNote));
		// 13.8, 100.6 is where sendLert places every lert.
		assertAt(13.8, 100.6, map.getMarkers().get(0).getPosition());
		assertNotNull(map.getMarkers().get(0).getIcon());
		assertAt(13.8, 100.6, map.getCameraPosition().target);

		details.makeCall(null);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0811111111", call.getDataString());
		details.sendEmail(null);
		// The started intent wraps the e-mail intent in EXTRA_INTENT, as a chooser does, and the
		// recipient is the sender's e-mail.
		Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ann[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		details.displayFullSizeImage(null);
		Dialog preview = ShadowDialog.getLatestDialog();
		ImageView full = (ImageView) preview.findViewById(R.id.previewimage_image);
		waitFor(() -> full.getDrawable() instanceof BitmapDrawable);
		// Tapping the full-size image closes the preview dialog.
		full.performClick();
		assertFalse(preview.isShowing());

		details.getDirections(null);
		// No here() yet in this test, so directions have no start point and only show the toast.
		assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
		here(13.75, 100.5);
		details.getDirections(null);
		// Start is my fix, 13.75, 100.5, and destination the lert's place, 13.8, 100.6.
		assertEquals("https://maps.google.com/maps?saddr=13.75,100.5&daddr=13.8,100.6",
				shadowOf(details).getNextStartedActivity().getDataString());

		as(ann); // my own lert: no call or e-mail
		LertDetails mine = start(LertDetails.class,
				new Intent().putExtra("lertId", id).putExtra("type", "out"));
		assertEquals(View.GONE, mine.findViewById(R.id.lertdetails_btnCall).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.lertdetails_btnEmail).getVisibility());
	}

	@Test
	public void aLertReachesAllFriendsChosenFriendsOrGroupMembersAndNoStranger() {
		String[] ann = account("Ann", "Lee", ""), bob = account("Bob", "Chan", ""), cat = account("Cat", "Dee", "");
		String[] eve = account("Eve", "Fox", "");
		befriend(ann, bob);
		befriend(ann, cat);
		// Family holds only Cat, so a lert shared with that group reaches Cat alone.
		String family = group(ann, "Family", cat);
		String toAll = sendLert(ann, "all", "null", ALL_FRIENDS);
		String toBob = sendLert(ann, "bob", "null", "<friends all=\"false\"><friend id=\"" + bob[1] + "\"/></friends><groups all=\"false\"/>");
		String toFamily = sendLert(ann, "family", "null", "<friends all=\"false\"/><groups all=\"false\"><group id=\"" + family + "\"/></groups>");
		// received lists newest first, so a later lert comes before toAll.
		assertEquals(Arrays.asList(toBob, toAll), received(bob));
		assertEquals(Arrays.asList(toFamily, toAll), received(cat));
		// Eve is no one's friend, so she receives none of the three lerts.
		assertEquals(Arrays.asList(), received(eve));

		as(eve); // a stranger opening one of them
		// Opening a lert shared only with others answers with a "Lert not found" alert for Eve.
		start(LertDetails.class, new Intent().putExtra("lertId", toAll).putExtra("type", "in"));
		assertEquals("Lert not found", alertMessage());
	}

	@Test
	public void whereRUShowsMeAndFindUShowsWhereAFriendLastWas() {
		// Ann gets Bob plus 20 more friends, 21 in all, so Find U pages 20 then 21.
		String[] bob = account("Bob", "Chan", ""), ann = account("Ann", "Lee", "");
		befriend(ann, bob);
		for (int i = 0; i < 20; i++) {
			befriend(ann, account("Friend", "No" + i, ""));
		}
		// Bob's lert is shared with nobody, yet its place is what Find U shows for him.
		sendLert(bob, "here", "null", "<friends all=\"false\"/><groups all=\"false\"/>");
		// The regex captures the lert's share time up to the next tag, to match the marker title
		// later.
		Matcher time = Pattern.compile("<shareDateTime>([^<]+)<").matcher(lerts(bob, "out"));
		time.find();
		as(ann);
		here(13.75, 100.5);
		// Grid position 2 on Home leads to Where R U.
		WhereRU where = start(WhereRU.class, nextStarted(fromHome(2)));
		GoogleMap map = map(where, R.id.lert_map);
		waitFor(() -> map.getMarkers().size() == 1);
		assertEquals("You are here", map.getMarkers().get(0).getTitle());
		assertAt(13.75, 100.5, map.getMarkers().get(0).getPosition());
		assertAt(13.75, 100.5, map.getCameraPosition().target);
		assertEquals(17, map.getCameraPosition().zoom, 0);

		titleButton(where, string(R.string.findu)).performClick();
		Intent toFindU = shadowOf(where).getNextStartedActivity();
		FindU find = start(FindU.class, toFindU);
		ListView list = rows(find, R.id.lv_u, 20);
		find.onFooterRefresh(null);
		rows(find, R.id.lv_u, 21);
		type(find, R.id.findu_txtSearch, "bob");
		FriendsTest.enter(find, R.id.findu_txtSearch);
		waitFor(() -> list.getAdapter().getCount() == 1);
		clickRow(list, 0);
		titleButton(find, string(R.string.done)).performClick();
		// The Find U result is delivered to Where R U by hand, as Robolectric does not do it.
		shadowOf(where).receiveResult(toFindU, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());

		waitFor(() -> map.getMarkers().size() == 2);
		// Index 0 stays my own marker, so Bob's marker is the second.
		MarkerOptions friend = map.getMarkers().get(1);
		// The friend's title is the name, a dash and the share time of his lert.
		assertEquals("Bob Chan - " + time.group(1), friend.getTitle());
		assertAt(13.8, 100.6, friend.getPosition());
	}

	@Test
	public void aFriendWhoSharedNoPlaceOrBlocksMeShowsNoLocation() {
		String[] bob = account("Bob", "Chan", ""), cat = account("Cat", "Dee", ""), ann = account("Ann", "Lee", "");
		befriend(ann, bob);
		befriend(ann, cat);
		sendLert(bob, "here", "null", ALL_FRIENDS);
		// This runs under Bob, the last account signed in by sendLert, so Bob denies Ann
		// permission to see his place.
		call(Constants.URL_UPDATE_FRIEND_PERMISSION, "ilertu.user.friends-permission",
				"<friend id=\"" + ann[1] + "\"><permission>false</permission></friend>");
		as(ann);
		WhereRU where = start(WhereRU.class);
		// Bob blocks Ann and Cat never sent a lert, so both picks end in the same no-location
		// toast.
		for (String[] friend : new String[][] { bob, cat }) {
			// Resetting first means the waitFor sees a toast from this pick, not the one left by
			// the previous pick.
			ShadowToast.reset();
			titleButton(where, string(R.string.findu)).performClick();
			// The friend is picked by a result built here, so the Find U screen itself is not
			// started.
			shadowOf(where).receiveResult(shadowOf(where).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("friendId", friend[1]).putExtra("friendName", "X").putExtra("friendImage", ""));
			waitFor(() -> string(R.string.no_friend_location).equals(ShadowToast.getTextOfLatestToast()));
		}
		// No here() was set, so not even my own marker is on the map.
		assertEquals(0, map(where, R.id.lert_map).getMarkers().size());
	}

	@Test
	public void withEveryLocationProviderOffLertAndWhereRUOpenAndFindUStillShowsAFriend() {
		String[] bob = account("Bob", "Chan", ""), ann = account("Ann", "Lee", "");
		befriend(ann, bob);
		sendLert(bob, "here", "null", ALL_FRIENDS);
		as(ann);
		// Turning off every provider checks the screens cope when no location source is enabled.
		for (String provider : locations().getAllProviders()) {
			shadowOf(locations()).setProviderEnabled(provider, false);
		}
		// With no extras the lert counts as coming from iLert, so the title button reads iLert.
		Lert lert = start(Lert.class); // no extras: a lert from iLert
		assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
		assertNotNull(titleButton(lert, string(R.string.ilert)));

		ShadowToast.reset();
		WhereRU where = start(WhereRU.class);
		assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
		titleButton(where, string(R.string.findu)).performClick();
		shadowOf(where).receiveResult(shadowOf(where).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("friendId", bob[1]).putExtra("friendName", "Bob Chan").putExtra("friendImage", ""));
		GoogleMap map = map(where, R.id.lert_map);
		waitFor(() -> map.getMarkers().size() == 1);
		// The friend's marker is the only one, since my own place is unknown with every provider
		// off.
		assertAt(13.8, 100.6, map.getMarkers().get(0).getPosition());
	}

	@Test
	public void aFriendOrGroupTickedAndFoundAgainShowsTickedAndUnticksForGood() {
		String[] bob = account("Bob", "Chan", ""), ann = account("Ann", "Lee", "");
		befriend(ann, bob);
		group(ann, "Family", bob);
		Lert lert = start(Lert.class, new Intent().putExtra("serviceId", "1"));
		lert.shareToFriends(null);
		Lert2Friends friends = start(Lert2Friends.class, shadowOf(lert).getNextStartedActivity());
		tickFindAgainUntick(friends, R.id.lv_friends, R.id.lert2friends_txtSearch, R.id.friends_cb, "bob");
		titleButton(friends, string(R.string.done)).performClick();
		// Ticking and then unticking in the searched list leaves the returned selection empty.
		assertTrue(shadowOf(friends).getResultIntent().getParcelableArrayListExtra("selectedFriends").isEmpty());

		lert.shareToGroups(null);
		Lert2Groups groups = start(Lert2Groups.class, shadowOf(lert).getNextStartedActivity());
		tickFindAgainUntick(groups, R.id.lv_groups, R.id.lert2groups_txtSearch, R.id.groups_cb, "fam");
		titleButton(groups, string(R.string.done)).performClick();
		assertTrue(shadowOf(groups).getResultIntent().getParcelableArrayListExtra("selectedGroups").isEmpty());
	}

	@Test
	public void directionsWithoutAFixNeitherCrashNorLeaveTheGpsOn() {
		String[] ann = account("Ann", "Lee", ""), eve = account("Eve", "Fox", "");
		String id = sendLert(ann, "Help", "null", ALL_FRIENDS);
		// Eve is signed in and the lert is not shared with her, so it is not found.
		as(eve); // a lert not shared with me: its map is never shown
		Intent toDetails = new Intent().putExtra("lertId", id).putExtra("type", "in");
		ActivityController<LertDetails> left = Robolectric.buildActivity(LertDetails.class, toDetails).setup();
		assertEquals("Lert not found", alertMessage());
		left.get().getDirections(null);
		assertEquals("No GPS Location", ShadowToast.getTextOfLatestToast());
		// Tearing the activity down must leave no location listener behind.
		left.pause().stop().destroy();
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());

		as(ann); // my own lert: tap directions, then a fix comes
		LertDetails details = start(LertDetails.class, new Intent().putExtra("lertId", id).putExtra("type", "out"));
		// The title appears once the lert is loaded, so directions are asked only after that.
		waitFor(() -> "Ann Lee".equals(title(details)));
		// With no fix yet, asking for directions waits for one by listening for location updates.
		details.getDirections(null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.75);
		fix.setLongitude(100.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(fix);
		// Once the simulated fix arrives, the listener must be removed.
		waitFor(() -> shadowOf(locations()).getLocationUpdateListeners().isEmpty());
		details.getDirections(null);
		// The second request uses the fix that arrived, 13.75, 100.5.
		assertEquals("https://maps.google.com/maps?saddr=13.75,100.5&daddr=13.8,100.6",
				shadowOf(details).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNewSearchWhileTheListIsDraggedShowsItsFirstResults() {
		String[] ann = account("Ann", "Lee", "");
		// Each of 12 pals is both a friend and the only member of a group named Team plus the
		// number, so every search below matches 12 rows.
		for (int i = 0; i < 12; i++) {
			String[] pal = account("Pal", "No" + i, "");
			befriend(ann, pal);
			group(ann, "Team" + i, pal);
		}
		// group last signed in the last pal, so Ann is signed in again before the screens open.
		as(ann);
		FindU find = start(FindU.class);
		FriendsTest.searchWhileDragged(find, rows(find, R.id.lv_u, 12), R.id.findu_txtSearch, "pal", 12);
		Lert lert = start(Lert.class, new Intent().putExtra("serviceId", "1"));
		lert.shareToFriends(null);
		Lert2Friends friends = start(Lert2Friends.class, shadowOf(lert).getNextStartedActivity());
		FriendsTest.searchWhileDragged(friends, rows(friends, R.id.lv_friends, 12), R.id.lert2friends_txtSearch, "pal", 12);
		lert.shareToGroups(null);
		Lert2Groups groups = start(Lert2Groups.class, shadowOf(lert).getNextStartedActivity());
		FriendsTest.searchWhileDragged(groups, rows(groups, R.id.lv_groups, 12), R.id.lert2groups_txtSearch, "team", 12);
	}

	// ---- helpers ----

	private static final String PW = "secret1", ALL_FRIENDS = "<friends all=\"true\"/><groups all=\"false\"/>";

	/** A new account {e-mail, id}, signed in. */
	private static String[] account(String given, String family, String phone) {
		// newEmail yields a fresh address from the given name, so repeated names do not clash.
		String email = newEmail(given.toLowerCase());
		createAccount(email, PW, given, family, phone);
		// The login answer is used as the account id, the second element used in friend, group and
		// permission calls.
		return new String[] { email, login(email, PW) };
	}

	private static void as(String[] account) {
		login(account[0], PW);
	}

	private static void befriend(String[] a, String[] b) {
		// The request goes out by e-mail under a, its id is read from the answer, and b then
		// accepts it; b stays signed in.
		as(a);
		String request = id(call(Constants.URL_ADD_FRIEND, "ilertu.user.friends-add",
				"<newRequest><email>" + b[0] + "</email><phone></phone></newRequest>"));
		as(b);
		call(Constants.URL_RESPONSE_TO_REQUEST, "ilertu.user.requests-response",
				"<request id=\"" + request + "\"><accept>true</accept></request>");
	}

	private static String group(String[] owner, String name, String[] member) {
		// The group is created with exactly one member and its id returned; the owner stays signed
		// in.
		as(owner);
		return id(call(Constants.URL_ADD_GROUP, "ilertu.user.friendgroups-add",
				"<group><name>" + name + "</name><friends><friend id=\"" + member[1] + "\"/></friends></group>"));
	}

	/** Sends a lert at 13.8, 100.6 as Lert does; returns its id. */
	private static String sendLert(String[] from, String note, String image, String sharing) {
		as(from);
		// The note is pasted into the XML unescaped, and sharing is a raw friends and groups
		// fragment such as ALL_FRIENDS; the sender stays signed in.
		return id(call(Constants.URL_LERT, "ilertu.lerts-add", "<lert><note>" + note
				+ "</note><image><imageSource>" + image + "</imageSource><postType>1</postType></image><location>"
				+ "<latitude>13.8</latitude><longitude>100.6</longitude><satelliteNumber/><accuracy>5.0</accuracy>"
				+ "<accuracyMeters/><accuracyYards/></location><share><service id=\"\"/><social shareToFacebook=\"false\""
				+ " shareToTwitter=\"false\" />" + sharing + "</share></lert>"));
	}

	private static String lerts(String[] account, String direction) {
		// direction is "in" or "out"; page 0 asks for the first page, and the account stays signed
		// in afterwards.
		as(account);
		return call(Constants.URL_GET_LERTS, "ilertu.lerts-list", "<keywords><direction>" + direction
				+ "</direction><lastPageNumber>0</lastPageNumber></keywords>");
	}

	/** The ids of the lerts shared with me, newest first. */
	private static List<String> received(String[] account) {
		List<String> ids = new ArrayList<String>();
		// Each lert element's id is collected in the order the answer lists them.
		Matcher m = Pattern.compile("<lert id=\"([^\"]+)\"").matcher(lerts(account, "in"));
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/** The first id attribute in an answer. */
	private static String id(String answer) {
		// Matches the first id attribute on any element; the assertion fails with the whole answer
		// as its message if none is found.
		Matcher m = Pattern.compile("id=\"([^\"]+)\"").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	private static String png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 8 RGB image, all pixels zero, encoded as PNG then Base64.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Ticks the only row, finds it again by a search (it shows ticked) and unticks it there. */
	private static void tickFindAgainUntick(Activity screen, int listId, int searchId, int cbId, String keyword) {
		// The list must hold exactly one row, the single friend or group.
		ListView list = rows(screen, listId, 1);
		clickRow(list, 0);
		type(screen, searchId, keyword);
		FriendsTest.enter(screen, searchId);
		// After the search the same single row must show again, now found by keyword.
		rows(screen, listId, 1);
		// The row keeps its tick across the search.
		assertTrue(((CheckBox) row(list, 0).findViewById(cbId)).isChecked());
		// The second click unticks it, which must hold when the screen returns its selection.
		clickRow(list, 0);
	}

	/** My last known place, for every provider. */
	private static void here(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Every provider gets the same fix, so a screen finds it whichever provider it asks.
		for (String provider : manager.getAllProviders()) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			// Accuracy 5 and the current time make the fix look recent and precise.
			location.setAccuracy(5);
			location.setTime(System.currentTimeMillis());
			shadowOf(manager).setLastKnownLocation(provider, location);
		}
	}

	/** Home, with the grid item at the given position clicked. */
	private static Home fromHome(int position) {
		Home home = start(Home.class);
		android.widget.GridView grid = (android.widget.GridView) home.findViewById(R.id.gv_nav);
		// The position doubles as the item id, and the clicked view comes fresh from the adapter.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return home;
	}

	private static GoogleMap map(android.support.v4.app.FragmentActivity activity, int id) {
		// Casts the fragment found under the given id to a map fragment to reach its map.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/** The list, once its adapter holds the given number of rows. */
	private static ListView rows(Activity activity, int id, int count) {
		ListView list = (ListView) activity.findViewById(id);
		// Waits for an exact count, so a list with more rows than expected keeps the wait going
		// instead of passing.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static AlertDialog dialog() {
		// The latest dialog shown is assumed to be an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void assertAt(double latitude, double longitude, LatLng place) {
		// Joining the values into text, for example "13.75,100.5", compares the exact decimals and
		// prints both pairs on failure.
		assertEquals(latitude + "," + longitude, place.latitude + "," + place.longitude);
	}

	private static View row(ListView list, int position) {
		// A fresh row is built from the adapter with no view to reuse, so it reflects the
		// adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(ListView list, int position) {
		// The position doubles as the row id in the click.
		list.performItemClick(row(list, position), position, position);
	}
}
