/*
 * Screen for sending a friend request. The user enters an email and a phone number, and
 * sendRequest turns them into an XML fragment that a background RequestTask posts.
 * onRequestCompleted parses the reply. A reply carrying an error element is shown through
 * Utils.alertError, and any other parsed reply closes this screen and opens the Friends list. The
 * header's left button takes the same way back to Friends without sending anything.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import com.welvazo.thaiilertu.common.Validator;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddFriend extends BaseActivity implements AsyncActivity {

    AlertDialog mAlertDialog;

	SharedPreferences preferences;
	
	EditText txtEmail;
	EditText txtMobile;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
    	Validator.Validate(this,preferences);

        txtEmail = (EditText) findViewById(R.id.addfriend_txtEmail);
        txtMobile = (EditText) findViewById(R.id.addfriend_txtPhone);
    }
    
	/**
	 * Both inputs pass through htmlEncode so markup characters cannot break the request; an email
	 * typed as a&b becomes a&amp;b inside the email element. Empty fields are sent as empty
	 * elements, with no check here.
	 */
	public void sendRequest(View v) {
		String filter = "<newRequest>";
		filter += "<email>" + TextUtils.htmlEncode(txtEmail.getText().toString()) + "</email>";
		filter += "<phone>" + TextUtils.htmlEncode(txtMobile.getText().toString()) + "</phone>";
		filter += "</newRequest>";
		
		String msg = Utils.genRequestBody("ilertu.user.friends-add", preferences, filter);
		RequestTask task = new RequestTask();
		task.setListener(this);
		// This activity is registered as the listener, so the reply comes back to
		// onRequestCompleted.
		task.execute(new String[] { Constants.URL_ADD_FRIEND, msg});
    }

	@Override
	public void onRequestCompleted(String results) {
		// A null reply does nothing and leaves the form as it was. Parse failures are only logged.
		if(results != null) {
			   DocumentBuilderFactory dbf = Utils.newDocumentBuilderFactory();
			   try {

				   DocumentBuilder db = dbf.newDocumentBuilder();
				   InputSource is = new InputSource(new StringReader(results));
				   Document doc = db.parse(is);
				   
				   NodeList nodes = doc.getElementsByTagName("error");
				   // Any error element anywhere in the reply counts as failure. Without one, the
				   // request is taken as accepted and the screen returns to Friends.
				   if(nodes.getLength() > 0) {
					   Utils.alertError(this, doc, mAlertDialog);
				   } else {
					   finish();
					   Intent i = new Intent(AddFriend.this,Friends.class);
					   startActivity(i);
				   }

			   } catch (Exception e) {
			        e.printStackTrace();
			   }
		}
	}
	
    @Override
    public void onPause() {
        // Dismissing here keeps a still-open dialog from outliving the activity's window.
        if(mAlertDialog != null) mAlertDialog.dismiss();
        super.onPause();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.act_addfriend;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
        mButton.setText(getString(R.string.friends));
        mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent i = new Intent(AddFriend.this,Friends.class);
				startActivity(i);
			}
		});

        TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
        mTextView.setText(getString(R.string.new_request));
	}
}
