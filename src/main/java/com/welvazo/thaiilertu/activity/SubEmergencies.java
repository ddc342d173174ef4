/*
 * Shows the office contact numbers for the country saved in preferences, lets the user filter them
 * by a search term and places a phone call when an entry is tapped. onCreate reads country and
 * language, seeds built-in contacts when no sync time is stored, loads the list from EmergencyDao,
 * renders it and then calls syncData. syncData sends a request through RequestTask;
 * onRequestCompleted parses the XML reply, saves each entry, stores the sync time, reloads the
 * list and renders again. The emergencies list is shared state: every query replaces it, and
 * render and the click listener both read it.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.adapter.EmergenciesAdapter;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.RightDrawableOnTouchListener;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.dao.EmergencyDao;
import com.welvazo.thaiilertu.entity.Emergency;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements AsyncActivity so that RequestTask can hand the server reply back through
 * onRequestCompleted.
 */
public class SubEmergencies extends BaseActivity implements AsyncActivity {

	private EmergenciesAdapter adapter;
	private EmergencyDao emergencyDao;
	/**
	 * Holds the list currently shown. The click listener looks entries up by list position, so
	 * this must be the same list that render passed to the adapter.
	 */
	private List<Emergency> emergencies = new ArrayList<Emergency>();
	
	/**
	 * Passed to the Utils alert helpers; onPause dismisses it when it is not null.
	 */
	AlertDialog mAlertDialog;
	ListView mListView;
	EditText txtSearch;
	
	SharedPreferences preferences;
	String country, language;
	/**
	 * Sync time sent with each request and stored per country; an empty value makes onCreate seed
	 * the built-in contacts.
	 */
	String lastUpdated;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Preferences are read first because the country picks the preference key, the DAO query
		 // and the image folder.
		 preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
			country = preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY);
			language = preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE);
			
		
		// An empty value means this country was never synced, which triggers seeding of the
		// built-in contacts. The key is not the one of Emergencies, whose sync would otherwise
		// stop the office contacts from ever being seeded.
		lastUpdated = preferences.getString("pref_emergencies_latest_sync_time_sub"+country,"");
		emergencyDao = new EmergencyDao(this);
		txtSearch = (EditText) findViewById(R.id.emergencies_txtSearch);
		mListView = (ListView) findViewById(R.id.lv_emergencies);
		if (lastUpdated.equals("")) {			
			// first run: seed the built-in contacts
			fixData();
			emergencies = emergencyDao.getEmergencies("",
					country, true);
			// Only this field changes here. The preference is written only by onRequestCompleted,
			// so if no sync succeeds, the seeding runs again on the next launch.
			lastUpdated = "This value is used just to clear flag";
		} else {
			emergencies  = emergencyDao.getEmergencies("",
					country, true);
		}

		// One drawable is shared by the text watcher, which shows it, and the touch listener,
		// which reacts to taps on it.
		final Drawable clearIcon = this.getResources().getDrawable(R.drawable.delete);
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// show the clear icon only while there is text
				if (txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				} else {
					// setCompoundDrawables draws nothing useful unless the drawable has bounds, so
					// they are set to the icon's intrinsic size first.
					clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),clearIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, clearIcon, null);
				}
			}
		});
		txtSearch.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Reacting only to the key-down of Enter runs the search once per press rather
				// than again on key-up; returning true consumes the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					emergencies = emergencyDao.getEmergencies(txtSearch.getText().toString(),	country, true);
					render();
					return true;
				}
				return false;
			}
		});

		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch,clearIcon) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				// Clearing the text also resets the list to every entry for the country, the same
				// query onCreate uses.
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);
				emergencies = emergencyDao.getEmergencies("",country, true);
				render();
				return false;
			}
		});
		
		// Rendering before the sync shows the local data while the request is still running.
		render();
		syncData();
	}
	
	/**
	 * bind emergencyService and listen to onclick
	 */
	public void render() {
		// A new adapter is built on every render. The flag is true when country and language match
		// ignoring case, for example "TH" and "th".
		adapter = new EmergenciesAdapter(this, emergencies,	 country.equalsIgnoreCase(language));
		
		ListView listView = (ListView) findViewById(R.id.lv_emergencies);
		listView.setAdapter(adapter);
		for (Emergency emergency : emergencies) {
			// Each entry gets the adapter so its image load can be tied to the list being
			// displayed.
			emergency.loadImage(adapter);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both branches dial the entry's number with ACTION_CALL, which places the call
				// directly and requires the call-phone permission.
				if(emergencies.get(position).getId().equals("8")){
					Intent callIntent = new Intent(Intent.ACTION_CALL);
		            callIntent.setData(Uri.parse("tel:"+emergencies.get(position).getTel()));
		            startActivity(callIntent);
				} else {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
		            callIntent.setData(Uri.parse("tel:"+emergencies.get(position).getTel()));
		            startActivity(callIntent);
				}
			}
		});
	}
	
	/**
	 * Saves the built-in office contacts to the local database.
	 */
	public void fixData(){
		// Six fixed entries, ids 22 to 27, are saved for country TH with the same image URL.
		Emergency emergency9 = new Emergency("22", "TH", "THAI Contact Center", "", "THAI Contact Center", "", "http://images.example/emergencyimages/_temp_thai_new_008.png", "", "+6620000001", true);
		emergencyDao.saveEmergency(emergency9);
		Emergency emergency10 = new Emergency("23", "TH", "Royal Orchid Plus", "", "Royal Orchid Plus", "", "http://images.example/emergencyimages/_temp_thai_new_008.png", "", "+6620000001", true);
		emergencyDao.saveEmergency(emergency10);
		Emergency emergency11 = new Emergency("24", "TH", "Royal Orchid Holidays", "", "Royal Orchid Holidays", "", "http://images.example/emergencyimages/_temp_thai_new_008.png", "", "+6620000002", true);
		emergencyDao.saveEmergency(emergency11);
		Emergency emergency12 = new Emergency("25", "TH", "Lost & Found", "", "Lost & Found", "", "http://images.example/emergencyimages/_temp_thai_new_008.png", "", "+6620000003", true);
		emergencyDao.saveEmergency(emergency12);
		Emergency emergency13 = new Emergency("26", "TH", "Cargo Call Center", "", "Cargo Call Center", "", "http://images.example/emergencyimages/_temp_thai_new_008.png", "", "+6620000004", true);
		emergencyDao.saveEmergency(emergency13);
		Emergency emergency14 = new Emergency("27", "TH", "Puff & Pie", "", "Puff & Pie", "", "http://images.example/emergencyimages/_temp_thai_new_008.png", "", "+6620000005", true);
		emergencyDao.saveEmergency(emergency14);
	}
	
	public void syncData() {
		// Without a connection, only an alert is shown and no request is sent.
		if (Utils.checkConnection(this)) {
			try {
				String filter = "<country>" + country + "</country>";

				// The request body carries the country filter and the current lastUpdated value.
				String msg = Utils.genRequestBody("ilertu.emergencyServices-list", preferences, filter, lastUpdated);
				RequestTask task = new RequestTask();
				task.setListener(this);
				// The URL and body are the task arguments; because this activity is the listener,
				// the reply arrives in onRequestCompleted.
				task.execute(Constants.URL_GET_EMERGENCIES, msg);

			} catch (Exception e) {
				e.printStackTrace();
				Utils.alert(this, "Error: " + e.getMessage(), mAlertDialog);
			}
		} else {
			Utils.alert(this,
					getString(R.string.no_internet_connection), mAlertDialog);
		}
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored without any message.
		if (null != results) {
			DocumentBuilderFactory dbf = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(
						results)));
				// If any error element appears anywhere in the reply, nothing is saved and only
				// the error alert is shown.
				int length = doc.getElementsByTagName("error").getLength();

				// no error element in the response
				if (length <= 0) {

					NodeList nodeList_entry = doc.getElementsByTagName("emergencyService");
					
					for (int i = 0; i < nodeList_entry.getLength(); i++) {	

						// Emergency Atribut
						Element element = (Element) nodeList_entry.item(i);
						String id = element.getAttribute("id");
						// If a child tag is missing, item(0) returns null and the outer catch ends
						// the whole loop. Entries saved before that point stay, but the sync time
						// is not stored.
						String name  = element.getElementsByTagName("name").item(0).getTextContent();
						String desc  = element.getElementsByTagName("desc").item(0).getTextContent();
						String localName  = element.getElementsByTagName("dialectName").item(0).getTextContent();
						String localDesc  = element.getElementsByTagName("dialectDesc").item(0).getTextContent();
						String imageUrl  = element.getElementsByTagName("imageUrl").item(0).getTextContent();
						String tel  = element.getElementsByTagName("phone").item(0).getTextContent();
			
						// Image path
						String ext = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
						String folderPath = String.format(Constants.FOLDER_EMERGENCIES_IMAGES, country);
						String folder = Environment.getExternalStorageDirectory().getPath() + folderPath;
						String path = folder + id + "." + ext;
						File file = new File(path);
						// Skips any entry whose id would resolve to a path outside the country
						// folder, such as an id containing "../".
						if (!isInsideFolder(new File(folder), file)) {
							continue;
						}
						// Removes any file already at that path; if there is none, delete just
						// returns false.
						file.delete();
						
						// Save Emergencies
						Emergency emergency = new Emergency(id, country, name, desc, localName, localDesc, imageUrl, path, tel);
						emergencyDao.saveEmergency(emergency);

						
					}
					// The sync time is stored only after every entry has been processed, under the
					// per-country key that onCreate reads.
					lastUpdated = doc.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("pref_emergencies_latest_sync_time_sub"+country, lastUpdated);
					editor.commit();
					
					// Reloads with an empty filter, so any search term still typed is not applied
					// to the refreshed list.
					emergencies = emergencyDao.getEmergencies("", country, true);
					render();

				} else { // With Error code
					Utils.alertError(this, doc, mAlertDialog);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares canonical paths so that ".." and links are resolved first. Appending the separator
	 * keeps "/a/img" from matching a file in "/a/img2".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}
	
	@Override
	public void onPause() {
		// Dismissing on pause keeps a dialog from outliving the visible activity.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Closes the DAO when the activity is destroyed.
		if (emergencyDao != null) {
			emergencyDao.close();
		}
		super.onDestroy();
	}	
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_emergencies;

	}

	@Override
	protected void setTitle() {
		// The header gets a back button that finishes the activity and a centred title.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.back));
		mButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SubEmergencies.this.finish();
			}
		});

		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText("THAI Office");
	}
	
}
