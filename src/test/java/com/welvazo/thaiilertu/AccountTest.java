/*
 * Robolectric tests that drive the account activities through their views and dialogs, then check
 * both the server's stored users and the login kept in prefs(). Screens are chained by taking the
 * intent one activity started with nextStarted and starting the next activity from it. Dialogs are
 * answered through ShadowDialog.getLatestDialog, and ok() idles the main looper so work posted by
 * a button runs before the assertions. Background requests are awaited with waitFor or settle().
 */
package com.welvazo.thaiilertu;

import static com.welvazo.thaiilertu.TestSupport.alertMessage;
import static com.welvazo.thaiilertu.TestSupport.createAccount;
import static com.welvazo.thaiilertu.TestSupport.newEmail;
import static com.welvazo.thaiilertu.TestSupport.nextStarted;
import static com.welvazo.thaiilertu.TestSupport.prefs;
import static com.welvazo.thaiilertu.TestSupport.server;
import static com.welvazo.thaiilertu.TestSupport.start;
import static com.welvazo.thaiilertu.TestSupport.string;
import static com.welvazo.thaiilertu.TestSupport.text;
import static com.welvazo.thaiilertu.TestSupport.titleButton;
import static com.welvazo.thaiilertu.TestSupport.type;
import static com.welvazo.thaiilertu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.welvazo.thaiilertu.activity.ChangePassword;
import com.welvazo.thaiilertu.activity.EditProfile;
import com.welvazo.thaiilertu.activity.ForgotPassword;
import com.welvazo.thaiilertu.activity.Home;
import com.welvazo.thaiilertu.activity.Index;
import com.welvazo.thaiilertu.activity.SignIn;
import com.welvazo.thaiilertu.activity.SignUp;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Thaiilertu;
import com.welvazo.thaiilertu.fb.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import server.User;

/** The account screens (sign up, sign in, Facebook, forgot/change password, profile, sign out) against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		server();
		// Clearing the preferences removes any stored login. Without this, Index and SignIn jump
		// straight to Home, as signInFromIndexStoresLoginAndStoredLoginSkipsToHome shows.
		prefs().edit().clear().commit();
		// With no Facebook test account, the Facebook button starts nothing and creates no user,
		// as the first half of facebookSignInFromIndex checks.
		Facebook.setTestAccount(null, null);
	}

	@Test
	public void signUpWithGenderBirthdayAndPhotoGoesHome() {
		Index index = start(Index.class);
		index.signUp(null);
		SignUp signUp = start(SignUp.class, nextStarted(index));
		String email = newEmail("signup");

		Spinner gender = (Spinner) signUp.findViewById(R.id.signup_spinnerGender);
		// The spinner holds exactly two genders. Item 1 is the R.array.genders entry that the
		// server later stores as "Female".
		assertEquals(2, gender.getCount());
		assertEquals(signUp.getResources().getStringArray(R.array.genders)[1], gender.getItemAtPosition(1));
		gender.setSelection(1);
		// The birthday field opens its DatePickerDialog on a touch, so a single ACTION_DOWN event
		// is dispatched instead of a click.
		signUp.findViewById(R.id.signup_txtBirthday).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 4 is May. The field then shows 07/05/1990 in
		// day/month/year order.
		picker.updateDate(1990, 4, 7);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07/05/1990", text(signUp, R.id.signup_txtBirthday));

		// Registers the Gallery provider below under authority gallery.test, so the picked content
		// URIs resolve to its rows.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		signUp.changeImage(null);
		// Item 1 of the photo-source dialog opens the gallery picker (ACTION_GET_CONTENT); item 0,
		// used below, opens the camera.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
		ImageView photo = (ImageView) signUp.findViewById(R.id.signup_imageViewPhoto);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		// The image path set by this first pick is kept, so the failed changes below can be
		// checked against it.
		String path = ((Thaiilertu) signUp.getApplication()).getImagePath();

		// a picked file that is no picture, and a cancelled camera, keep the photo
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		signUp.changeImage(null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
		shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
		signUp.changeImage(null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// A cancelled camera returns no data intent at all.
		shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(path, ((Thaiilertu) signUp.getApplication()).getImagePath());

		signUp.changeImage(null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(signUp).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a 200x160 bitmap in the "data" extra, the way an image-capture
		// intent returns its thumbnail.
		shadowOf(signUp).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888)));

		fill(signUp, email, "secret1", "secret1");
		titleButton(signUp, string(R.string.done)).performClick();
		assertEquals(string(R.string.sign_up_success), alertMessage());
		User user = server().findUser(email);
		assertEquals(user.id, prefs().getString(Constants.PREF_USER_ID, ""));
		assertEquals(email, prefs().getString(Constants.PREF_USER_NAME, ""));
		// The password is kept in the preferences exactly as typed.
		assertEquals("secret1", prefs().getString(Constants.PREF_PASSWORD, ""));
		// Spinner index 1 reaches the server as "Female", and the birthday keeps the screen's
		// dd/MM/yyyy text.
		assertEquals("Female", user.gender);
		assertEquals("07/05/1990", user.birthday);
		assertFalse(user.imageUrl.isEmpty());
		// Only after the success alert is dismissed is Home started.
		ok();
		assertEquals(Home.class.getName(), nextStarted(signUp).getComponent().getClassName());
	}

	@Test
	public void signUpMismatchSendsNothingAndTakenEmailShowsServerError() {
		SignUp signUp = start(SignUp.class);
		String email = newEmail("taken");
		// The passwords differ, so the app rejects the form itself; the null lookup confirms
		// nothing reached the server.
		fill(signUp, email, "secret1", "secret2");
		titleButton(signUp, string(R.string.done)).performClick();
		assertEquals(string(R.string.confirm_password_mismatched), alertMessage());
		ok();
		assertNull(server().findUser(email));

		// Registering the same e-mail first makes the next sign-up fail on the server. The
		// server's message is shown verbatim.
		createAccount(email, "other", "Taken", "Already", "0811111111");
		fill(signUp, email, "secret1", "secret1");
		titleButton(signUp, string(R.string.done)).performClick();
		assertEquals("E-mail already registered", alertMessage());
		// A failed sign-up stores no login.
		assertEquals("", prefs().getString(Constants.PREF_USER_NAME, ""));
	}

	@Test
	public void signInFromIndexStoresLoginAndStoredLoginSkipsToHome() {
		String email = newEmail("signin");
		// createAccount gets the password in XML-escaped form while the user types the raw pw<&in.
		// Sign-in succeeds only if both reach the server as the same password.
		createAccount(email, "pw&lt;&amp;in", "Sign", "In", "0822222222");
		Index index = start(Index.class);
		index.signIn(null);
		SignIn signIn = start(SignIn.class, nextStarted(index));
		type(signIn, R.id.signin_txtUsername, email);
		type(signIn, R.id.signin_txtPassword, "pw<&in");
		signIn.findViewById(R.id.signin_btnSignIn).performClick();
		assertEquals(Home.class.getName(), nextStarted(signIn).getComponent().getClassName());
		assertEquals(server().findUser(email).id, prefs().getString(Constants.PREF_USER_ID, ""));
		assertEquals("pw<&in", prefs().getString(Constants.PREF_PASSWORD, ""));
		assertEquals("0822222222", prefs().getString(Constants.PREF_USER_TEL_NO, ""));

		// With the login now stored, opening Index or SignIn again starts Home at once.
		assertEquals(Home.class.getName(), nextStarted(start(Index.class)).getComponent().getClassName());
		assertEquals(Home.class.getName(), nextStarted(start(SignIn.class)).getComponent().getClassName());
	}

	@Test
	public void signedOutHomeGoesToSignIn() {
		// setUp cleared the preferences, so Home finds no login and sends the user to SignIn.
		assertEquals(SignIn.class.getName(), nextStarted(start(Home.class)).getComponent().getClassName());
	}

	@Test
	public void signInWithWrongOrMissingCredentialsShowsServerError() {
		String email = newEmail("wrong");
		createAccount(email, "right", "Wrong", "Pass", "0833333333");
		SignIn signIn = start(SignIn.class);
		// A wrong password, empty fields and an unknown e-mail all get the same server message.
		String[][] tries = { { email, "wrong" }, { "", "" }, { newEmail("nobody"), "right" } };
		for (String[] credentials : tries) {
			type(signIn, R.id.signin_txtUsername, credentials[0]);
			type(signIn, R.id.signin_txtPassword, credentials[1]);
			signIn.signIn(null);
			assertEquals("Invalid username or password", alertMessage());
			ok();
		}
		// After all three failures, no screen was started and no login was stored.
		assertNull(shadowOf(signIn).getNextStartedActivity());
		assertEquals("", prefs().getString(Constants.PREF_USER_NAME, ""));
	}

	@Test
	public void facebookSignInFromIndex() throws Exception {
		Index index = start(Index.class);
		// The user count is taken so the first click can be shown to create no account.
		int accounts = server().users.size();
		index.findViewById(R.id.index_imageBtnSignInFb).performClick();
		// settle() gives any background Facebook work time to finish before checking that nothing
		// happened.
		settle();
		assertNull(shadowOf(index).getNextStartedActivity());
		assertEquals(accounts, server().users.size());

		// nanoTime makes the Facebook id, username and token differ from those of users made in
		// earlier tests.
		String n = String.valueOf(System.nanoTime()), email = newEmail("fb");
		// saveImage stores the icon and returns the URL, which serves as the profile picture.
		String picture = server().saveImage(iconBase64());
		Facebook.setTestAccount("token" + n, "{\"id\":\"fb" + n + "\",\"username\":\"fbuser" + n
				+ "\",\"first_name\":\"Somchai\",\"last_name\":\"Jaidee\",\"birthday\":\"07/05/1990\","
				+ "\"gender\":\"male\",\"email\":\"" + email + "\",\"picture\":{\"data\":{\"url\":\"" + picture
				+ "\",\"is_silhouette\":false}}}");
		index.findViewById(R.id.index_imageBtnSignInFb).performClick();
		// With a test account set, the same click signs in and opens Home. The server user is
		// built from the profile JSON.
		assertEquals(Home.class.getName(), nextStarted(index).getComponent().getClassName());
		User user = server().findUser(email);
		assertEquals("fb" + n, user.facebookId);
		assertEquals("Somchai", user.given);
		assertFalse(user.imageUrl.isEmpty());
		assertEquals(email, prefs().getString(Constants.PREF_USER_NAME, ""));
		// The preferences hold the password the server keeps for this Facebook-made user.
		assertEquals(user.password, prefs().getString(Constants.PREF_PASSWORD, ""));

		// signing out ends the Facebook sign-in too: the reopened Index stays
		Home home = start(Home.class);
		home.showAccOptions(null);
		// Item 2 of the account options is sign-out. Its confirmation text is read but not checked
		// here; OK confirms it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		alertMessage();
		ok();
		Index again = start(Index.class, nextStarted(home));
		// Four 500 ms rounds give a lingering Facebook session time to start a sign-in again. The
		// assertion checks that none does.
		for (int i = 0; i < 4; i++) {
			settle();
		}
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void facebookSignInFromAStoredSessionWithAShortProfile() {
		String n = String.valueOf(System.nanoTime()), email = newEmail("fbshort");
		// This profile lacks username, birthday, gender and last name; the birthday is stored
		// empty.
		Facebook.setTestAccount("token" + n, "{\"id\":\"fb" + n + "\",\"first_name\":\"Short\",\"email\":\"" + email
				+ "\",\"picture\":{\"data\":{\"url\":\"http://api.notifyhub.example/images/0\",\"is_silhouette\":false}}}");
		Facebook stored = new Facebook("");
		stored.setAccessToken("token" + n);
		// Saving a token through SessionStore before Index starts makes Index open Home without
		// any click. The token reaches the server as the user's facebookToken.
		SessionStore.save(stored, RuntimeEnvironment.getApplication());
		Index index = start(Index.class);
		assertEquals(Home.class.getName(), nextStarted(index).getComponent().getClassName());
		User user = server().findUser(email);
		assertEquals("Short", user.given);
		assertEquals("", user.birthday);
		assertEquals("token" + n, user.facebookToken);
	}

	@Test
	public void forgotPasswordResetsAMatchingPair() {
		String email = newEmail("forgot");
		createAccount(email, "old-pw", "Forgot", "Pass", "1100200300400");
		SignIn signIn = start(SignIn.class);
		signIn.forgotPassword(null);
		ForgotPassword forgot = start(ForgotPassword.class, nextStarted(signIn));
		type(forgot, R.id.forgotpassword_txtEmail, email);
		titleButton(forgot, string(R.string.reset)).performClick();
		// The e-mail alone is refused by the app with require_all_fields.
		assertEquals(string(R.string.require_all_fields), alertMessage());
		ok();

		// createAccount's last argument serves as both ID card and mobile number (editProfile
		// shows both fields equal), so this e-mail and ID card form a matching pair.
		type(forgot, R.id.forgotpassword_txtIdCard, "1100200300400");
		titleButton(forgot, string(R.string.reset)).performClick();
		assertEquals(string(R.string.password_reset), alertMessage());
		ok();
		assertEquals(Index.class.getName(), nextStarted(forgot).getComponent().getClassName());
		// A direct sign-in with the old password now returns an <error> reply, which shows the
		// reset replaced it.
		assertTrue(new RequestTask().SendRequest(Constants.URL_SIGN_IN, String.format(Constants.MSG,
				"ilertu.user-sign-in", email, "old-pw", "EN", "TH", "", "")).contains("<error>"));
	}

	@Test
	public void forgotPasswordWithUnknownPairShowsServerError() {
		String email = newEmail("unknown");
		createAccount(email, "keep-pw", "Unknown", "Pair", "1100200300999");
		ForgotPassword forgot = start(ForgotPassword.class);
		type(forgot, R.id.forgotpassword_txtEmail, email);
		type(forgot, R.id.forgotpassword_txtIdCard, "9999999999999");
		titleButton(forgot, string(R.string.reset)).performClick();
		assertEquals("No account has this e-mail and ID card", alertMessage());
		// A failed reset leaves the stored password unchanged.
		assertEquals("keep-pw", server().findUser(email).password);
	}

	@Test
	public void changePasswordFromHomeAccountOptions() {
		String email = newEmail("change");
		createAccount(email, "old-pw", "Change", "Pass", "0844444444");
		TestSupport.login(email, "old-pw");
		// accountOption(1) opens ChangePassword from Home's account options.
		ChangePassword change = start(ChangePassword.class, accountOption(1));
		// Each row pairs with the message at the same index. The first three rows get the app's
		// own strings; the wrong current password gets the server's text.
		String[][] tries = { { "", "new-pw", "new-pw" }, { "old-pw", "", "" }, { "old-pw", "new-pw", "other" },
				{ "bad-pw", "new-pw", "new-pw" } };
		String[] messages = { string(R.string.current_password_empty), string(R.string.new_password_empty),
				string(R.string.confirm_password_mismatched), "The current password is wrong" };
		for (int i = 0; i < tries.length; i++) {
			changePassword(change, tries[i]);
			assertEquals(messages[i], alertMessage());
			ok();
		}
		// None of the four tries changed the password on the server.
		assertEquals("old-pw", server().findUser(email).password);

		changePassword(change, new String[] { "old-pw", "new-pw", "new-pw" });
		assertEquals(string(R.string.password_changed), alertMessage());
		// A successful change updates both the preferences and the server.
		assertEquals("new-pw", prefs().getString(Constants.PREF_PASSWORD, ""));
		assertEquals("new-pw", server().findUser(email).password);
		ok();
		assertEquals(Home.class.getName(), nextStarted(change).getComponent().getClassName());
	}

	@Test
	public void editProfileFillsFromServerAndUpdates() throws Exception {
		String email = newEmail("profile");
		createAccount(email, "pw", "Edit", "Profile", "0855555555");
		// Giving the user a stored picture makes the screen load a photo from the server.
		server().findUser(email).imageUrl = server().saveImage(iconBase64());
		TestSupport.login(email, "pw");
		EditProfile edit = start(EditProfile.class, accountOption(0));
		// waitFor polls until the background profile fetch has filled the form.
		waitFor(() -> text(edit, R.id.editprofile_txtFirstName).equals("Edit"));
		assertEquals("Profile", text(edit, R.id.editprofile_txtLastName));
		assertEquals("0855555555", text(edit, R.id.editprofile_txtIdCard));
		assertEquals("0855555555", text(edit, R.id.editprofile_txtMobileNo));
		// createAccount takes no birthday or gender, so these are the values the server returns
		// for such an account.
		assertEquals("01/01/1990", text(edit, R.id.editprofile_txtBirthday));
		assertEquals("Male", text(edit, R.id.editprofile_btnGender));
		ImageView photo = (ImageView) edit.findViewById(R.id.editprofile_imageViewPhoto);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

		edit.findViewById(R.id.editprofile_btnGender).performClick();
		AlertDialog genders = (AlertDialog) ShadowDialog.getLatestDialog();
		// The gender dialog preselects the current value, Male at index 0. Clicking item 1
		// switches the button to Female.
		assertEquals(0, genders.getListView().getCheckedItemPosition());
		shadowOf(genders).clickOnItem(1);
		assertEquals("Female", text(edit, R.id.editprofile_btnGender));
		type(edit, R.id.editprofile_txtMobileNo, "0866666666");
		edit.findViewById(R.id.editprofile_btnUpdate).performClick();
		assertEquals(string(R.string.profile_updated), alertMessage());
		User user = server().findUser(email);
		assertEquals("Female", user.gender);
		assertEquals("0866666666", user.phone);
		// The new mobile number is also copied into the preferences.
		assertEquals("0866666666", prefs().getString(Constants.PREF_USER_TEL_NO, ""));
	}

	@Test
	public void signOutFromHomeRemovesLoginTellsServerAndOpensIndex() {
		String email = newEmail("signout");
		createAccount(email, "pw", "Sign", "Out", "0877777777");
		TestSupport.login(email, "pw");
		Home home = start(Home.class);
		GridView grid = (GridView) home.findViewById(R.id.gv_nav);
		// Home's grid has seven categories. Building row 0 checks that the adapter gives a label
		// and an icon.
		assertEquals(7, grid.getCount());
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals(string(R.string.icall), ((TextView) row.findViewById(R.id.categories_txtCategoryName)).getText());
		assertTrue(((ImageView) row.findViewById(R.id.categories_image)).getDrawable() != null);

		home.showAccOptions(null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		// Sign-out asks for confirmation first; the login is removed only after OK.
		assertEquals(string(R.string.confirm_signout), alertMessage());
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The sign-out request is checked through the text written to System.out while OK is
		// handled.
		System.setOut(new PrintStream(log, true));
		try {
			ok();
			assertEquals("", prefs().getString(Constants.PREF_USER_NAME, ""));
			assertEquals("", prefs().getString(Constants.PREF_PASSWORD, ""));
			assertEquals("", prefs().getString(Constants.PREF_USER_ID, ""));
			Intent next = nextStarted(home);
			assertEquals(Index.class.getName(), next.getComponent().getClassName());
		} finally {
			// Restored in finally, so a failed assertion does not leave output redirected for
			// later tests.
			System.setOut(out);
		}
		assertTrue(log.toString().contains("/hybrid/user/sign-out ilertu.user-sign-out"));
		// Home finishes itself after opening Index.
		assertTrue(home.isFinishing());
	}

	/** Clicks OK on the latest dialog. */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the OK button posted, such as a follow-up dialog or a started
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens Home's account options and picks item i; returns the started intent. */
	private static Intent accountOption(int i) {
		Home home = start(Home.class);
		// The account image button opens the same options dialog that showAccOptions shows.
		home.findViewById(R.id.home_imgBtnAccount).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		return nextStarted(home);
	}

	private static void changePassword(ChangePassword change, String[] fields) {
		type(change, R.id.changepassword_txtCurrent, fields[0]);
		type(change, R.id.changepassword_txtNew, fields[1]);
		type(change, R.id.changepassword_txtConfirm, fields[2]);
		change.findViewById(R.id.changepassword_btnChange).performClick();
	}

	private static void fill(SignUp signUp, String email, String password, String confirm) {
		type(signUp, R.id.signup_txtFirstName, "Malee");
		type(signUp, R.id.signup_txtLastName, "Suksai");
		type(signUp, R.id.signup_txtIdCard, "3100100100100");
		type(signUp, R.id.signup_txtMobileNo, "0899999999");
		type(signUp, R.id.signup_txtEmail, email);
		type(signUp, R.id.signup_txtPassword, password);
		type(signUp, R.id.signup_txtConfirmPassword, confirm);
	}

	private static String iconBase64() throws Exception {
		// MIME Base64 of the app icon, the form saveImage takes; the encoder breaks lines every 76
		// characters.
		return Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
	}

	/** The device's picture gallery: the app icon, turned 90 degrees, as item 1; any other item is a file that is no picture. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION });
			// Id 1 maps to icon.png; any other id maps to pom.xml, which is no image.
			String file = "1".equals(uri.getLastPathSegment()) ? "src/main/res/drawable/icon.png" : "pom.xml";
			// Each query returns one row holding the file's absolute path and an orientation of 90
			// degrees.
			cursor.addRow(new Object[] { new File(file).getAbsolutePath(), 90 });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/png, even the pom.xml row, so the screen must find out by
			// decoding.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writing is never needed by the tests; insert, delete and update do nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Lets background work finish: idles the main looper for a while. */
	private static void settle() {
		// Runs for 500 ms of wall-clock time, idling the looper about every 20 ms, so results
		// posted from background threads get handled.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being ignored.
				throw new AssertionError(e);
			}
		}
	}
}
