package com.welvazo.thaiilertu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.StringReader;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import server.ReplacementServer;

/** Starts the replacement web service for the tests and drives the app's screens. */
public final class TestSupport {

	/**
	 * A static field, so one replacement is shared by every test in the JVM.
	 */
	private static ReplacementServer server;

	private TestSupport() {
	}

	/** The replacement, started once per test JVM, with this JVM's HTTP proxy pointed at it. */
	public static ReplacementServer server() {
		if (server == null) {
			server = ReplacementServer.start(0);
		}
		// The proxy is applied again on every call, not only when the server is first started.
		server.proxyThisJvm();
		return server;
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Deadline of 15 s. Each round idles the main looper so results posted by background
		// threads are delivered, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted wait fails the test.
				throw new AssertionError(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume. The idle afterwards runs
		// whatever it posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The intent of the next activity that the given one started, waiting for it. */
	public static Intent nextStarted(Activity activity) {
		// The array lets the lambda keep the intent, since getNextStartedActivity consumes it.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for a shown alert dialog and returns its message. */
	public static String alertMessage() {
		// ProgressDialog extends AlertDialog, so it is excluded explicitly. A null message means a
		// dialog of items only.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The text in the centre of the activity's title bar. */
	public static String title(Activity activity) {
		ViewGroup header = (ViewGroup) activity.findViewById(R.id.header);
		for (int i = 0; i < header.getChildCount(); i++) {
			View child = header.getChildAt(i);
			// Button extends TextView, hence the exclusion. Returns null when the header has no
			// plain TextView.
			if (child instanceof TextView && !(child instanceof Button)) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

	/** Creates an account on the replacement, as SignUp sends it, and returns the answer. */
	public static String createAccount(String email, String password, String given, String family, String phone) {
		// The phone number doubles as the idCard, and the birthday is always 01/01/1990. Values
		// are not escaped.
		String user = "<user><idCard>" + phone + "</idCard><name><given>" + given + "</given><family>" + family
				+ "</family></name><gender>Male</gender><phone>" + phone + "</phone><birthday>01/01/1990</birthday>"
				+ "<authen><username>" + email + "</username><password>" + password + "</password></authen>"
				+ "<image><imageSource>null</imageSource><postType>1</postType></image></user>";
		return new RequestTask().SendRequest(Constants.URL_SIGN_UP,
				String.format(Constants.MSG, "ilertu.user-sign-up", "", "", "EN", "TH", "", user));
	}

	/** Signs in on the replacement and stores the login as SignIn does; returns the user id. */
	public static String login(String email, String password) {
		String answer = new RequestTask().SendRequest(Constants.URL_SIGN_IN,
				String.format(Constants.MSG, "ilertu.user-sign-in", email, password, "EN", "TH", "", ""));
		try {
			// Any failure, including an answer without a user element, becomes an assertion error
			// carrying the raw answer.
			Element user = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(answer))).getElementsByTagName("user").item(0);
			Utils.saveLoginInformation(user, prefs());
			return user.getAttribute("id");
		} catch (Exception e) {
			throw new AssertionError("sign-in failed: " + answer, e);
		}
	}

	/** Sends one call as the stored login, the way the app's screens build it. */
	public static String call(String url, String type, String filter) {
		// This uses the login stored in prefs, so login must have run first.
		return new RequestTask().SendRequest(url, Utils.genRequestBody(type, prefs(), filter));
	}

	/** A fresh e-mail address for an account of one test. */
	public static String newEmail(String name) {
		// nanoTime keeps the addresses of tests in the same run apart.
		return name + System.nanoTime() + "@mail.example";
	}

	/** The title bar's button that shows this text (text null: its image button). */
	public static View titleButton(Activity activity, String text) {
		ViewGroup header = (ViewGroup) activity.findViewById(R.id.header);
		for (int i = 0; i < header.getChildCount(); i++) {
			View child = header.getChildAt(i);
			// ImageButton is not a Button, so the two branches never match the same child.
			if (text == null ? child instanceof ImageButton
					: child instanceof Button && text.equals(((Button) child).getText().toString())) {
				return child;
			}
		}
		throw new AssertionError("no title button " + text);
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
