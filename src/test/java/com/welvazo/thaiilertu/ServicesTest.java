/*
 * Exercises the registered-services list, the category grid, the service catalogue, the
 * add-service form and the service-details screen under Robolectric, against the web service that
 * TestSupport.server() starts. Each test signs in a new account, seeds registrations by sending
 * add-service calls directly through register, then starts a screen and waits on the main looper
 * for its background requests to fill the views. Private helpers read list rows through the
 * adapter, tap rows and the options dialogs they open, type searches, tap a field's clear icon and
 * synthesize pull gestures on PullToRefresh. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each helper expects the dialog it reads to be the newest one
 * shown.
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.thaiilertu.activity.AddService;
import com.welvazo.thaiilertu.activity.Categories;
import com.welvazo.thaiilertu.activity.Home;
import com.welvazo.thaiilertu.activity.Lert;
import com.welvazo.thaiilertu.activity.RegisteredServices;
import com.welvazo.thaiilertu.activity.ServiceDetails;
import com.welvazo.thaiilertu.activity.Services;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.widget.PullToRefresh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** iLert (registered services), categories, the catalogue, adding a service and its details. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Runs before each test. The order matters: the server must be up before createAccount and
	 * login send to it, and login stores the user into prefs, which call() and the screens read;
	 * clearing prefs first drops a login left by an earlier test, and newEmail's nanoTime suffix
	 * gives every test its own account, so one test's registrations never show in another's lists.
	 */
	@Before
	public void signIn() {
		server();
		prefs().edit().clear().commit();
		String email = newEmail("svc");
		createAccount(email, "pw123456", "Somchai", "Jaidee", "0811111111");
		login(email, "pw123456");
	}

	@Test
	public void iLertFromHomeListsRegisteredServicesAndTheirOptions() {
		register("3", "POL-1001", "AB-1234");
		Home home = start(Home.class);
		((GridView) home.findViewById(R.id.gv_nav)).performItemClick(null, 1, 1);
		// started both checks that Home launched RegisteredServices and hands back that same
		// intent to start the screen with.
		RegisteredServices a = start(RegisteredServices.class, started(home, RegisteredServices.class));
		ListView list = (ListView) a.findViewById(R.id.lv_registeredServices);
		// Three rows although only one registration was sent: the test expects two entries to be
		// listed for every new account, with the registered service third.
		assertEquals(Arrays.asList("THAI Contact Center", "Tourist Assistance Center", "Siam Motor Insurance"),
				rows(list, 3, R.id.registeredservices_txtServiceName));
		// Row 2 is the accepted registration, so it is expected to offer all six options in this
		// order.
		assertEquals(Arrays.asList(string(R.string.lert), string(R.string.call), string(R.string.view_service_info),
				string(R.string.goto_service_site), string(R.string.delete), string(R.string.cancel)), options(list, 2));
		// choose looks the option up by its label, not by a fixed index, so this holds even where
		// a row offers fewer options.
		assertEquals("3", choose(a, list, 2, R.string.lert, Lert.class).getStringExtra("serviceId"));
		// The call and site options start intents outside the app, so a null type makes choose
		// take the next intent without checking its class.
		Intent call = choose(a, list, 2, R.string.call, null);
		assertEquals(Intent.ACTION_CALL + " tel:+6620001001", call.getAction() + " " + call.getData());
		assertEquals("3", choose(a, list, 2, R.string.view_service_info, ServiceDetails.class).getStringExtra("serviceId"));
		Intent site = choose(a, list, 2, R.string.goto_service_site, null);
		assertEquals(Intent.ACTION_VIEW + " http://www.siam-motor.example", site.getAction() + " " + site.getData());
		// Row 1 opening a different site shows that each row's options act on that row's own
		// service.
		assertEquals("http://www.tourist-help.example", choose(a, list, 1, R.string.goto_service_site, null).getDataString());
		// A null text picks the header's image button, which the test expects to lead to
		// Categories.
		titleButton(a, null).performClick();
		started(a, Categories.class);
	}

	@Test
	public void onlyAcceptedServicesLertAndDeleteRemovesAllButPermanentOnes() {
		// Service 3 gets a second field that does not match, and service 7 gets no fields, so
		// neither is expected to be accepted.
		register("3", "POL-1001", "wrong");
		register("7", "", "");
		RegisteredServices a = start(RegisteredServices.class);
		ListView list = (ListView) a.findViewById(R.id.lv_registeredServices);
		// Four rows: the two listed for every account plus the two registrations.
		rows(list, 4, R.id.registeredservices_txtServiceName);
		assertTrue(options(list, 0).contains(string(R.string.lert)));
		// Row 0 offers lert but not delete, so it is one of the entries that cannot be removed.
		assertFalse(options(list, 0).contains(string(R.string.delete)));
		assertFalse(options(list, 2).contains(string(R.string.lert)));
		assertFalse(options(list, 3).contains(string(R.string.lert)));

		options(list, 3);
		// Row 3 lacks lert, so delete sits one place higher than on an accepted row, at index 3;
		// the confirmation message checked next proves that index is delete.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals(string(R.string.confirm_delete_service), alertMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the positive button the list reloads with the fourth row gone.
		assertEquals(Arrays.asList("THAI Contact Center", "Tourist Assistance Center", "Siam Motor Insurance"),
				rows(list, 3, R.id.registeredservices_txtServiceName));

		// Deleting service 1 by a direct call is expected to answer with an error element, and the
		// next line checks it is still listed, so removal is refused by the web service and not
		// only hidden in the dialog.
		assertTrue(call(Constants.URL_DELETE_SERVICE, "ilertu.user.services-delete", "<service id=\"1\"/>").contains("<error>"));
		assertTrue(registered().contains("THAI Contact Center"));
	}

	@Test
	public void registeredServicesPageSearchAndReload() {
		// Ids 3 to 23 are 21 registrations; with the two default entries that makes 23, more than
		// the first page of 20.
		for (int id = 3; id <= 23; id++) {
			register(String.valueOf(id), "", "");
		}
		RegisteredServices a = start(RegisteredServices.class);
		ListView list = (ListView) a.findViewById(R.id.lv_registeredServices);
		PullToRefresh ptr = (PullToRefresh) a.findViewById(R.id.registeredservices_mainview);
		rows(list, 20, R.id.registeredservices_txtServiceName);
		// Pulling up at the list's end triggers the footer, which loads the last 3 rows.
		pull(ptr, list, false);
		assertEquals("Northern Trekking Rescue", rows(list, 23, R.id.registeredservices_txtServiceName).get(22));
		// A second footer pull with every row loaded is expected to show no new dialog: the latest
		// one stays the very same object.
		Dialog last = ShadowDialog.getLatestDialog();
		pull(ptr, list, false);
		assertSame(last, ShadowDialog.getLatestDialog());

		EditText search = (EditText) a.findViewById(R.id.registeredservices_txtSearch);
		search(search, "hospital");
		// The expected matches include a row whose name lacks the keyword, so the search matches
		// on more than the displayed name.
		assertEquals(Arrays.asList("Riverside Hospital", "Pattaya Beach Hospital", "Khon Kaen City Hospital", "Golden Life Insurance"),
				rows(list, 4, R.id.registeredservices_txtServiceName));
		clear(search);
		// Clearing the search goes back to the first page of 20, not the 23 rows loaded before.
		rows(list, 20, R.id.registeredservices_txtServiceName);

		// Service 3 is deleted behind the screen, then a header pull reloads; the row at index 2,
		// which held service 3, is expected to show the next service, polled because the reload
		// runs in the background.
		call(Constants.URL_DELETE_SERVICE, "ilertu.user.services-delete", "<service id=\"3\"/>");
		pull(ptr, list, true);
		waitFor(() -> "Bangkok Travel Insurance".equals(rows(list, 20, R.id.registeredservices_txtServiceName).get(2)));
	}

	@Test
	public void categoriesOpenServicesOfACategoryOrAll() {
		Categories a = start(Categories.class);
		GridView grid = (GridView) a.findViewById(R.id.gv_categories);
		// Categories arrive asynchronously, so the grid is polled until its adapter holds all
		// four.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		assertEquals("Hospitals", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.categories_txtCategoryName)).getText().toString());
		grid.performItemClick(null, 1, 1);
		// Tile position 1 is expected to open the category with id "2".
		assertEquals("2", started(a, Services.class).getStringExtra("categoryId"));
		titleButton(a, string(R.string.services)).performClick();
		// The header's services button opens the full catalogue, which is why it carries no
		// categoryId.
		assertFalse(started(a, Services.class).hasExtra("categoryId"));
	}

	@Test
	public void servicesOfACategoryAreSearchedAndOpenAddService() {
		Services a = open(Services.class, "categoryId", "1");
		// With a categoryId extra the screen shows the category title rather than the plain
		// services title.
		assertEquals(string(R.string.cat_services), title(a));
		ListView list = (ListView) a.findViewById(R.id.lv_services);
		assertEquals(Arrays.asList("Siam Motor Insurance", "Bangkok Travel Insurance", "Andaman Home Insurance", "Golden Life Insurance", "Lanna Health Insurance"),
				rows(list, 5, R.id.services_txtServiceName));
		search((EditText) a.findViewById(R.id.services_txtSearch), "travel");
		assertEquals(Arrays.asList("Bangkok Travel Insurance"), rows(list, 1, R.id.services_txtServiceName));
		click(list, 0);
		// The tapped row is at position 0 but the intent carries service id "4", so the id comes
		// from the row's data, not its position.
		assertEquals("4", started(a, AddService.class).getStringExtra("serviceId"));
	}

	@Test
	public void allServicesArePagedAndTheSearchCleared() {
		Services a = start(Services.class);
		assertEquals(string(R.string.services), title(a));
		ListView list = (ListView) a.findViewById(R.id.lv_services);
		PullToRefresh ptr = (PullToRefresh) a.findViewById(R.id.services_mainview);
		rows(list, 20, R.id.services_txtServiceName);
		pull(ptr, list, false);
		// One footer pull brings the catalogue from 20 to 21 rows, the last being the new one.
		assertEquals("Northern Trekking Rescue", rows(list, 21, R.id.services_txtServiceName).get(20));
		EditText search = (EditText) a.findViewById(R.id.services_txtSearch);
		search(search, "tow");
		assertEquals(Arrays.asList("Highway Tow Service", "Phuket Tow Service", "Hat Yai Car Rescue"), rows(list, 3, R.id.services_txtServiceName));
		clear(search);
		rows(list, 20, R.id.services_txtServiceName);
	}

	@Test
	public void addServiceWithPolicyAndPlateIsAcceptedAndNeedsBothFields() {
		AddService a = addService("3");
		assertEquals("Siam Motor Insurance", text(a, R.id.addservice_txtViewName));
		assertEquals("Claims and on-the-spot help for insured cars.", text(a, R.id.addservice_txtViewDesc));
		// The form is expected to replace the noimg placeholder with the service's downloaded
		// image.
		loadedImage((ImageView) a.findViewById(R.id.addservice_image));
		EditText field1 = (EditText) a.findViewById(R.id.addservice_txtField1), field2 = (EditText) a.findViewById(R.id.addservice_txtField2);
		assertEquals(string(R.string.policy_no) + "/" + string(R.string.plate_no), field1.getHint() + "/" + field2.getHint());
		assertTrue(field1.getVisibility() == View.VISIBLE && field2.getVisibility() == View.VISIBLE);
		// Service 3 takes two fields and no profile fields, so the first-name field stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.addservice_txtFirstName).getVisibility());

		field1.setText("pol-1002");
		// Only one of the two required fields is filled, so verifying must stop at a prompt and
		// send no registration, which the next assertion checks.
		titleButton(a, string(R.string.verify_now)).performClick();
		assertEquals(string(R.string.input_service_details), alertMessage());
		assertFalse(registered().contains("Siam Motor Insurance"));

		field2.setText("CD-5678");
		// The policy number was typed in lower case, yet the test expects it to be accepted.
		assertEquals(string(R.string.service_accepted), verify(a));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(a, RegisteredServices.class);
	}

	@Test
	public void addServiceWithHospitalNumberUpdatesTheProfileFirst() {
		// Service 5 takes one hospital-number field plus the user's profile, which is loaded after
		// the form appears, hence the wait.
		AddService a = addService("5");
		EditText field1 = (EditText) a.findViewById(R.id.addservice_txtField1);
		assertEquals(string(R.string.hn_no), field1.getHint().toString());
		waitFor(() -> a.findViewById(R.id.addservice_txtFirstName).getVisibility() == View.VISIBLE);
		// The id-card value equals the phone because createAccount sends the phone as idCard; the
		// birthday is the one createAccount always sends.
		assertEquals("Somchai Jaidee 0811111111 0811111111 01/01/1990", text(a, R.id.addservice_txtFirstName) + " " + text(a, R.id.addservice_txtLastName)
				+ " " + text(a, R.id.addservice_txtIdCard) + " " + text(a, R.id.addservice_txtMobileNo) + " " + text(a, R.id.addservice_txtBirthday));
		assertEquals(View.GONE, a.findViewById(R.id.addservice_txtField2).getVisibility());
		type(a, R.id.addservice_txtFirstName, "Somsak");
		field1.setText("HN-0002");
		assertEquals(string(R.string.service_accepted), verify(a));
		// Verifying is expected to save the edited first name to the profile, as the get-profile
		// answer shows.
		assertTrue(call(Constants.URL_GET_PROFILE, "ilertu.user-get", "").contains("<given>Somsak</given>"));
	}

	@Test
	public void statusIsWaitingWithoutRecordsAndRejectedWithoutAMatch() {
		// Service 7 has no fields to check, so verifying it is expected to report the service as
		// added, and its status later reads waiting.
		assertEquals(string(R.string.service_added), verify(addService("7")));
		AddService a = addService("3");
		type(a, R.id.addservice_txtField1, "POL-1001");
		type(a, R.id.addservice_txtField2, "CD-5678");
		assertEquals(string(R.string.service_rejected), verify(a));
		assertEquals(string(R.string.status_waiting), details("7").get(2));
		assertEquals(string(R.string.status_rejected), details("3").get(2));
		// A direct add for service 4 with a lower-case first field and an arbitrary second one is
		// expected to answer responseStatus 1.
		assertTrue(register("4", "trv-3003", "any").contains("<responseStatus>1</responseStatus>"));
	}

	@Test
	public void serviceDetailsShowNameDescriptionImageAndStatus() {
		register("3", "POL-1001", "AB-1234");
		assertEquals(Arrays.asList("Siam Motor Insurance", "Claims and on-the-spot help for insured cars.", string(R.string.status_accepted)),
				details("3"));
	}

	/**
	 * Sends the add-service call as the stored login and returns the raw XML answer; empty strings
	 * send empty field elements.
	 */
	private static String register(String id, String field1, String field2) {
		return call(Constants.URL_ADD_SERVICE, "ilertu.user.services-add", "<service id=\"" + id + "\"><inputField1>" + field1
				+ "</inputField1><inputField2>" + field2 + "</inputField2></service>");
	}

	private static String registered() {
		// An empty keyword with lastPageNumber 0 asks for the first page of the list; callers only
		// check whether a name appears in the answer.
		return call(Constants.URL_GET_REGISTERED_SERVICES, "ilertu.user.services-list",
				"<keywords><serviceKeyword></serviceKeyword><lastPageNumber>0</lastPageNumber></keywords>");
	}

	private static AddService addService(String id) {
		AddService a = open(AddService.class, "serviceId", id);
		// The verify button is awaited because the form is only usable once the service has
		// loaded.
		waitFor(() -> titleButton(a, string(R.string.verify_now)).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Taps verify_now and returns the message of the dialog that tells the answer. */
	private static String verify(AddService a) {
		titleButton(a, string(R.string.verify_now)).performClick();
		// the request's ProgressDialog can show an empty message: wait for the answer's dialog
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return alertMessage();
	}

	/** Name, description and status that ServiceDetails shows for a registered service, once its image is loaded. */
	private static List<String> details(String id) {
		ServiceDetails a = open(ServiceDetails.class, "serviceId", id);
		// The status text is filled last by the load, so it is awaited before the image and the
		// other texts are read.
		waitFor(() -> !text(a, R.id.servicedetails_txtViewStatus).isEmpty());
		loadedImage((ImageView) a.findViewById(R.id.servicedetails_image));
		return Arrays.asList(text(a, R.id.servicedetails_txtViewName), text(a, R.id.servicedetails_txtViewDesc), text(a, R.id.servicedetails_txtViewStatus));
	}

	/** Waits for the image view to show the downloaded image instead of noimg. */
	private static void loadedImage(ImageView image) {
		// A BitmapDrawable alone could still be the placeholder, so the resource the drawable was
		// created from must also differ from noimg.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.noimg);
	}

	private static <T extends Activity> T open(Class<T> type, String extra, String value) {
		// Builds an explicit intent carrying one string extra, the way the screens receive ids.
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, value));
	}

	private static Intent started(Activity a, Class<?> type) {
		Intent intent = nextStarted(a);
		// getComponent is null for an intent that names no class, so this method suits in-app
		// screens only; choose falls back to nextStarted for outside intents.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the list to hold count rows and returns the text of each row's nameId. */
	private static List<String> rows(ListView list, int count, int nameId) {
		// The count must match exactly, so this also waits out partial loads; waitFor fails after
		// its 15-second limit if the count never matches.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// getView with a null convertView builds a fresh row for each position, independent of
			// which rows are on screen.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(nameId)).getText().toString());
		}
		return names;
	}

	private static void click(AdapterView<?> list, int row) {
		// Passes a freshly built row view, with the row as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps a row and returns the items of the options dialog it opens. */
	private static List<CharSequence> options(ListView list, int row) {
		click(list, row);
		// Assumes the tap opened a dialog; whatever dialog is newest is read.
		return Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
	}

	/** Picks an option of a row and returns the intent it starts (of the given activity, if any). */
	private static Intent choose(Activity a, ListView list, int row, int option, Class<?> type) {
		int index = options(list, row).indexOf(string(option));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		return type == null ? nextStarted(a) : started(a, type);
	}

	private static void search(EditText search, String keyword) {
		search.setText(keyword);
		// Only the key-down of Enter is sent; the screen is expected to start its search on it.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Taps the clear icon at the right end of a search field. */
	private static void clear(EditText search) {
		// Index 2 of the compound drawables is the right one, which must be present for the tap
		// below to land on it.
		assertTrue(search.getCompoundDrawables()[2] != null);
		// A point 5 pixels from the right edge lies on the clear icon; down then up completes the
		// tap.
		touch(search, MotionEvent.ACTION_DOWN, search.getWidth() - 5, 5);
		touch(search, MotionEvent.ACTION_UP, search.getWidth() - 5, 5);
		assertEquals("", search.getText().toString());
	}

	/** Pulls the list down at its top (header) or up at its end (footer). */
	private static void pull(PullToRefresh ptr, ListView list, boolean down) {
		// Selecting the first or last row puts the list at the edge the pull needs, and the
		// measure and layout apply that at the list's current size before the gesture.
		list.setSelection(down ? 0 : list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Down drags from y 100 to 1000, a 900-pixel pull on the header; up drags from 1000 to
		// 100, onto the footer.
		int from = down ? 100 : 1000, to = down ? 1000 : 100;
		touch(ptr, MotionEvent.ACTION_DOWN, 50, from);
		touch(ptr, MotionEvent.ACTION_MOVE, 50, to);
		touch(ptr, MotionEvent.ACTION_UP, 50, to);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; recycle returns the event to
		// the pool once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
