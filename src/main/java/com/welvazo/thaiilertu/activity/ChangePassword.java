/*
 * Lets a signed-in user replace their password. changePassword reads three text fields, checks
 * them in order and sends an XML request through a RequestTask, whose reply comes back to
 * onRequestCompleted. If the parsed reply has an error element, Utils.alertError shows it.
 * Otherwise the password from the first user element is stored in the preferences file, and a
 * dialog that cannot be cancelled leads to Home. The preferences field is set in onCreate before
 * any request, and mAlertDialog is shared by the reply handler and onPause.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChangePassword extends BaseActivity implements AsyncActivity {
	
	SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		Validator.Validate(this,preferences);
	}
	
	public void changePassword(View view){
		String current = ((EditText)findViewById(R.id.changepassword_txtCurrent)).getText().toString();
		String newPass = ((EditText)findViewById(R.id.changepassword_txtNew)).getText().toString();
		String confirm = ((EditText)findViewById(R.id.changepassword_txtConfirm)).getText().toString();
		
		// Only the first failing check is reported, in this order: empty current password, empty
		// new password, then a mismatch. For example, current "a", new "b", confirm "c" reports
		// only the mismatch, and an empty confirm with a non-empty new password also fails the
		// equality test.
		if(current.equals("")){
			Utils.alert(this, getString(R.string.current_password_empty),mAlertDialog);
		} else if(newPass.equals("")){
			Utils.alert(this, getString(R.string.new_password_empty),mAlertDialog);
		}else if(!newPass.equals(confirm)){
			Utils.alert(this, getString(R.string.confirm_password_mismatched),mAlertDialog);
		} else{
			// The fragment is joined with no line breaks, keeping the tab characters inside the
			// string. Both passwords go through TextUtils.htmlEncode so characters such as < or &
			// stay valid XML text.
			String filter = "";
			filter += "\t<user id=\""+preferences.getString(Constants.PREF_USER_ID, "")+"\">";
			filter +="\t\t<changedPassword>";
			filter +="\t\t\t<newPassword>"+TextUtils.htmlEncode(newPass)+"</newPassword>";
			filter +="\t\t\t<oldPassword>"+TextUtils.htmlEncode(current)+"</oldPassword>";
			filter +="\t\t</changedPassword>";
			filter +="\t</user>";
			String msg = Utils.genRequestBody("ilertu.user-password-change", preferences, filter);
			// The request runs asynchronously, and this activity registers as listener so the
			// reply arrives in onRequestCompleted.
			RequestTask task = new RequestTask();
			task.setListener(this);
			task.execute(Constants.URL_UPDATE_PASSWORD,msg);
		}
		
	}
	
	AlertDialog.Builder alertDialogBuilder;
	/**
	 * Stays null until the success dialog is built; that value is what Utils.alert and
	 * Utils.alertError receive.
	 */
	AlertDialog mAlertDialog;
    @Override
	public void onRequestCompleted(String results) {
		// A null result skips all handling, so no preference changes and no dialog appears.
		if(results != null){
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try{
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));
				// Any error element anywhere in the reply takes precedence over user data.
				if(document.getElementsByTagName("error").getLength() > 0){
					Utils.alertError(this,document,mAlertDialog);
				}else{
					NodeList listOfItems = document.getElementsByTagName("user");
					int totalElements = listOfItems.getLength();
					// A reply with neither an error nor a user element leaves everything as it
					// was.
					if(totalElements > 0){
						Element user = (Element) listOfItems.item(0);
						// If the user element has no password child, item(0) returns null and
						// getTextContent throws into the catch below, so nothing is stored and no
						// dialog is shown.
						String password = user.getElementsByTagName("password").item(0).getTextContent();
						SharedPreferences preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = preferences.edit();
				        editor.putString(Constants.PREF_PASSWORD, password);
				        // commit writes synchronously, so the new password is saved before the
				        // dialog appears.
				        editor.commit();
				        
				        alertDialogBuilder = new AlertDialog.Builder(this);
						// Because the dialog cannot be cancelled, OK is the only way on; it starts
						// Home without finishing this activity.
						alertDialogBuilder.setMessage(R.string.password_changed)
							.setCancelable(false)
				            .setPositiveButton(R.string.ok,
				            		new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int id) {
				            		Intent intent = new Intent(ChangePassword.this, Home.class);
				                    startActivity(intent);
				            	}
				            });
						mAlertDialog = alertDialogBuilder.create();
				    	mAlertDialog.show();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
    @Override
    public void onPause(){
    	// Dismissing a shown dialog on pause keeps it from outliving the activity window.
    	if(mAlertDialog != null)
    		mAlertDialog.dismiss();
    	super.onPause();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.act_changepassword;
	}
	
	@Override
	protected void setTitle() {
		// The header gets a left button that finishes this screen and a centered title.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.home));
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.change_password));
	}
}
