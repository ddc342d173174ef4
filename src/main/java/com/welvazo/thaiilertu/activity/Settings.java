/*
 * Settings screen whose handlers open other screens, share the app by SMS or email, and change the
 * saved language and country in the shared preferences. Language choices come from a resource
 * array split into display names and keys. Country choices come from a server request whose reply
 * reaches onRequestCompleted, which uses currentTask to recognise the country list. Open dialogs
 * are held in mAlertDialog so that onPause can dismiss them.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Settings extends BaseActivity implements AsyncActivity {
	/**
	 * Tag stored in currentTask when the country list is requested; it is the only task value the
	 * reply handler acts on.
	 */
	private final static int GET_COUNTRIES = 0;
	
	String[] languages;
	/**
	 * Display names and keys split from each languages entry; the same index links a name to its
	 * key.
	 */
	String[] languageValues;
	String[] languageKeys;
	/**
	 * Country names and codes from the last country reply, index-aligned so that a dialog
	 * selection index maps to its code.
	 */
	String[] countries;
	String[] countryCodes;
	SharedPreferences preferences;
	AlertDialog mAlertDialog;
	Button mButton;
	TextView mTextView;
	/**
	 * Which request the pending reply belongs to; set only by selectCountry.
	 */
	int currentTask;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
   	 	super.onCreate(savedInstanceState);
   	 	
   	 	languages = getResources().getStringArray(R.array.languages);
   	 	languageValues = new String[languages.length];
   	 	languageKeys = new String[languages.length];
   	 	// Each entry is split at "-" into display name and key, so an entry like "English-en"
   	 	// gives "English" and "en"; every entry must contain a "-", or index 1 does not exist.
   	 	for(int i=0; i<languages.length; i++) {
   	 		languageValues[i] = languages[i].split("-")[0];
   	 		languageKeys[i] = languages[i].split("-")[1];
   	 	}
   	 	preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
   	 	Validator.Validate(this, preferences);
   	 	
   	 	// mButton and mTextView are assigned only in setTitle, and they are used right after
   	 	// super.onCreate, so setTitle has to have run by then.
   	 	mButton.setText(getString(R.string.home));
   	 	mTextView.setText(getString(R.string.settings));
	}
	
	
	public void aboutWelvazo(View view){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example/"));
		startActivity(browserIntent);
	}
	
	public void tellAFriend(View view){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.tell_a_friend));
		
		// The choice index passed to onClick follows this order: 0 is SMS, 1 is email, 2 is
		// cancel.
		String[] types = new String[] {getString(R.string.sms), getString(R.string.email), getString(R.string.cancel)};
		alertDialogBuilder.setItems(types, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    	
		    	switch (which) {
			    	case 0:
			    		// The SMS app is chosen by MIME type, with the message prefilled through
			    		// sms_body.
			    		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			    		smsIntent.putExtra("sms_body", getString(R.string.tell_a_friend_message)); 
			    		smsIntent.setType("vnd.android-dir/mms-sms");
			    		Settings.this.startActivity(smsIntent);
			    	break;
			    	
			    	case 1:
			    		// The app icon is decoded at full ARGB_8888 quality and written to a
			    		// temporary PNG so it can be attached through a file URI.
			    		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		    			bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    			Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.icon, bitmapFactoryOptions);
		    			File tempFile = saveTemp(bitmap);
		    			// without the temp image the mail goes without its attachment
		    			Uri fileUri = tempFile != null ? Uri.fromFile(tempFile) : null;
		    			
		    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    			emailIntent.setType("image/*");
		    			// The intent names one compose activity directly; if starting it fails
		    			// with ActivityNotFoundException, a short toast reports that no email
		    			// client is available.
		    			emailIntent.setClassName(  "com.google.android.gm" , "com.google.android.gm.ComposeActivityGmail" ) ; 
		    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_subject));
		    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tell_a_friend_message));
		    			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
		    			try {
		    			    startActivity(Intent.createChooser(emailIntent, "Send"));
		    			} catch (ActivityNotFoundException ex) {
		    			    Toast.makeText(Settings.this, getString(R.string.no_email_client),  Toast.LENGTH_SHORT).show();
		    			}
			    	break;
			    	
			    	case 2:
			    		dialog.cancel();
			    	break;
		    	}
		    }
		});

		// Kept in mAlertDialog so onPause can dismiss it.
		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}
	
	/**
	 * Writes the bitmap as temp.png at the root of external storage and returns that file, or null
	 * if writing fails.
	 */
	private File saveTemp(Bitmap bmp) {
		String fileName = "temp";
 		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
 		new File(extStorageDirectory).mkdirs();
 		File file = new File(extStorageDirectory, fileName + ".png");
 		// An older temp.png is deleted first so the new image replaces it completely.
 		if(file.exists()) {
 			file.delete();
 			file = new File(extStorageDirectory, fileName + ".png");
 		}
 		OutputStream outStream = null;
 		try {
 	    	outStream = new FileOutputStream(file);
 	    	// PNG is lossless, so compress ignores the quality value 100.
 	    	bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
 	    	outStream.flush();
 	    	outStream.close();
 		} catch (Exception e) {
 			e.printStackTrace();
 			// Any exception while writing yields null, and the caller must then send without a
 			// file.
 			file = null;
 		}
 		return file;
 	}
	
	public void selectCountry(View view){
		String msg = Utils.genRequestBody("ilertu.countries-list", preferences);
		RequestTask task = new RequestTask();
		// currentTask is set before the request starts so the reply handler knows to build the
		// country dialog.
		this.currentTask = Settings.GET_COUNTRIES;
		task.setListener(this);
		task.execute(new String[] { Constants.URL_GET_COUNTRIES, msg });
	}
	
	public void selectLanguage(View view){
		// The saved language defaults to "en"; if no key matches it, the dialog preselects the
		// first entry.
		String language = preferences.getString(Constants.PREF_LANGUAGE, "en");
		int index = 0;
		for(int i=0; i<languageKeys.length; i++) {
			if(languageKeys[i].equals(language)) {
				index = i;
				break;
			}
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.please_select)).setSingleChoiceItems(languageValues, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int index) {
		    	// The tapped index gives the key, which becomes the default locale and the
		    	// resource configuration, so resources loaded afterwards use that language.
		    	String language = languageKeys[index];
		    	Locale locale = new Locale(language);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    	
		    	SharedPreferences.Editor editor = preferences.edit();
	    	    editor.putString(Constants.PREF_LANGUAGE, language);
	    	    // commit writes synchronously, so the new language is stored before Index starts.
	    	    editor.commit();
		    	dialog.dismiss();
		    	
		    	Intent myIntent = new Intent(Settings.this, Index.class);
		    	// CLEAR_TOP closes the activities above an existing Index in the task, so screens
		    	// built in the old language are removed.
		    	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	Settings.this.startActivity(myIntent);
		    }
		});

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}
	
	public void manageRequests(View view){
		// Requests is started without REORDER_TO_FRONT, unlike Friends and Groups, which bring an
		// existing instance forward.
		Intent myIntent = new Intent(Settings.this, Requests.class);
	 	Settings.this.startActivity(myIntent);
	}
	
	
	public void manageFriends(View view){
		Intent myIntent = new Intent(Settings.this, Friends.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	 	Settings.this.startActivity(myIntent);
	}
	
	public void manageGroups(View view){
		Intent myIntent = new Intent(Settings.this, Groups.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	 	Settings.this.startActivity(myIntent);
	}
	
	@Override 
	public void onPause() {
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory dbFactory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(results)));
				// An error element takes precedence: Utils.alertError shows it and nothing else in
				// the reply is processed.
				if(doc.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, doc, mAlertDialog);
				}
				else if(this.currentTask == Settings.GET_COUNTRIES) {
					NodeList listOfItems = doc.getElementsByTagName("country");
				    // An empty country list opens no dialog and leaves countries and countryCodes
				    // as they were.
				    if(listOfItems.getLength() > 0) {
				    	int total = listOfItems.getLength();
				    	countries = new String[total];
				    	countryCodes = new String[total];
				    	int selectedCountry = 0;
				    	// The saved country code is compared case-insensitively with each id; with
				    	// no match the first country is preselected.
				    	String currentCountry = preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY);
				    	for(int i = 0; i < total; i++) {
				    		Element countriesItem = (Element) listOfItems.item(i);
					        
					        String id = countriesItem.getAttribute("id");
					        String name = countriesItem.getElementsByTagName("name").item(0).getTextContent();
					        
					        countryCodes[i] = id;
					        countries[i] = name;
					        if(id.equalsIgnoreCase(currentCountry)) {
					        	selectedCountry = i;
					        }
					    }
				    	
				    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setTitle(getString(R.string.please_select)).setSingleChoiceItems(countries, selectedCountry, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int index) {
						    	// Selecting a country saves its code at once; unlike a language
						    	// change, no other screen is reopened.
						    	String country = countryCodes[index];
						    	
						    	SharedPreferences.Editor editor = preferences.edit();
					    	    editor.putString(Constants.PREF_COUNTRY, country);
					    	    editor.commit();
						    	dialog.dismiss();
						    }
						});

						mAlertDialog = alertDialogBuilder.create();
						mAlertDialog.show();
				    }
				}
			} catch (Exception e) {
				// Parse failures are only logged and no dialog opens.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_settings;
	}
	
	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.home));
		mButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The Home button finishes Settings before opening Home, so Back from Home does
				// not return here.
				Settings.this.finish();
				Intent myIntent = new Intent(Settings.this, Home.class);
	        	Settings.this.startActivity(myIntent);
			}
		});
		mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.settings));
	}
}
