/*
 * Sign-in screen that sends the typed username and password to the server and, when the reply has
 * a user element, stores the login data and opens Home. signIn builds the request, and RequestTask
 * passes the reply to onRequestCompleted, which shows any error element in a dialog instead. A
 * user name already in the preferences sends the user straight to Home when the screen is created.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignIn extends BaseActivity implements AsyncActivity {
	EditText txtUsername;
	EditText txtPassword;
	AlertDialog mAlertDialog;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		
		// A stored user name means a login already exists, so Home opens at once; this activity is
		// not finished and still sets up its fields below.
		if (!preferences.getString(Constants.PREF_USER_NAME, "").equals("")) {
			Intent myIntent = new Intent(SignIn.this, Home.class);
			startActivity(myIntent);
		}

		txtUsername = (EditText) findViewById(R.id.signin_txtUsername);
		txtPassword = (EditText) findViewById(R.id.signin_txtPassword);
	}

	public void signIn(View view) {
		// The message template is filled in order with the method name, the HTML-encoded username
		// and password, the saved language and country (or their defaults), and two empty strings;
		// encoding keeps characters like & or < in the credentials from breaking the markup.
		String msg = String.format(Constants.MSG,
									"ilertu.user-sign-in", 
									TextUtils.htmlEncode(txtUsername.getText().toString()),
									TextUtils.htmlEncode(txtPassword.getText().toString()),
									preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE), 
									preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY),
									"",
									"");
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(new String[] { Constants.URL_SIGN_IN, msg });
	}

	public void forgotPassword(View view) {
		Intent myIntent = new Intent(SignIn.this, ForgotPassword.class);
		startActivity(myIntent);
	}

	public void joinNow(View view) {
		Intent myIntent = new Intent(SignIn.this, SignUp.class);
		startActivity(myIntent);
	}

	@Override
	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory dbFactory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(results)));
				
				// An error element is shown by Utils.alertError and ends the sign-in.
				if(doc.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, doc, mAlertDialog);
				}
				else {
					NodeList listOfItems = doc.getElementsByTagName("user");
				    int total = listOfItems.getLength();
				    
				    // Only the first user element is used; with no user and no error, nothing
				    // happens and the screen stays open.
				    if (total > 0) {
				        Element userItem = (Element) listOfItems.item(0);
				        // Login data is saved to the preferences before Home opens.
				        Utils.saveLoginInformation(userItem, preferences);
				        Intent myIntent = new Intent(SignIn.this, Home.class);
						startActivity(myIntent);
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_signin;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.app_name));
		mButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The title button finishes sign-in and opens Index, so Back from Index does not
				// return here.
				SignIn.this.finish();
				Intent myIntent = new Intent(SignIn.this, Index.class);
	        	SignIn.this.startActivity(myIntent);
			}
		});
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.sign_in));
	}
}
