/*
 * Shows a searchable list of emergency contacts for the country stored in preferences, reading
 * rows from a local database through EmergencyDao. On the first run for a country, it seeds a
 * fixed set of rows, then asks the server for changes since the stored sync time. The server's XML
 * reply is parsed in onRequestCompleted, each entry is saved to the database, the new sync time is
 * stored, and the list is reloaded. The emergencies field is the list the adapter and click
 * handler read, so every reassignment of it is followed by render().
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

public class Emergencies extends BaseActivity implements AsyncActivity {

	/**
	 * Reassigned by each query (initial load, search, clear, sync result), never modified in
	 * place; render() must run after each reassignment so the adapter and click listener see the
	 * new list.
	 */
	private List<Emergency> emergencies = new ArrayList<Emergency>();
	private EmergenciesAdapter adapter;

	private String country;
	private String language;

	private EmergencyDao emergencyDao;

	/**
	 * Empty means no sync time is stored for this country; it is sent to the server by syncData as
	 * the point to fetch changes from.
	 */
	String lastUpdated;

	AlertDialog mAlertDialog;
	SharedPreferences preferences;
	ListView mListView;
	EditText txtSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		country = preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY);
		language = preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE);
		// The key carries the country suffix, so each country keeps its own sync time; for country
		// "TH" the key is PREF_EMERGENCIES_LATEST_SYNC_TIME + "TH".
		lastUpdated = preferences.getString(Constants.PREF_EMERGENCIES_LATEST_SYNC_TIME
				+ country, "");

		emergencyDao = new EmergencyDao(Emergencies.this);

		txtSearch = (EditText) findViewById(R.id.emergencies_txtSearch);
		mListView = (ListView) findViewById(R.id.lv_emergencies);

		if (lastUpdated.equals("")) {
			// Initial data
			fixData();
			emergencies = emergencyDao.getEmergencies("", country, false);
			// Only the field changes here, not the stored preference, so this placeholder is what
			// syncData sends as the last-sync value on this first run; the preference is written
			// only after a successful sync.
			lastUpdated = "This value is used just to clear flag";
		} else {
			// Get data from DB
			emergencies = emergencyDao.getEmergencies("", country, false);
		}

		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);

		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				} else {
					// setCompoundDrawables draws with the drawable's current bounds, so the bounds
					// are set to the icon's intrinsic size first or it would not show.
					deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(),
							deleteIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, deleteIcon, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		txtSearch.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checking ACTION_DOWN keeps the search from running twice, since Enter sends both
				// a down and an up event. Returning true consumes the key so the EditText does not
				// also handle it.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					emergencies = emergencyDao.getEmergencies(txtSearch
							.getText().toString(), country, false);
					render();

					return true;
				}
				return false;
			}
		});

		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(
				txtSearch, deleteIcon) {

			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				// Tapping the right-hand delete icon resets the search: the text is emptied, the
				// icon removed, and the full list for the country reloaded. Returning false leaves
				// the touch to other handlers as well.
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);
				emergencies = emergencyDao.getEmergencies("", country, false);
				render();
				return false;
			}
		});

		// The list is first drawn from local data; syncData then refreshes it asynchronously if a
		// connection is available.
		render();
		syncData();
	}

	/**
	 * Builds a new adapter over the current list on each call rather than updating the old one.
	 * The third argument is true when country and language match ignoring case, e.g. "TH" and
	 * "th".
	 */
	public void render() {
		adapter = new EmergenciesAdapter(this, emergencies,
				country.equalsIgnoreCase(language));
		ListView list = (ListView) findViewById(R.id.lv_emergencies);
		list.setAdapter(adapter);

		// Each entry is given the adapter so its image load can refer back to the list being
		// shown.
		for (Emergency emergency : emergencies) {
			emergency.loadImage(adapter);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row with id "8" opens SubEmergencies instead of dialing; every other row
				// starts a call. For tel "1155" the URI is "tel:1155".
				if (emergencies.get(position).getId().equals("8")) {
					Intent i = new Intent(Emergencies.this,
							SubEmergencies.class);
					startActivity(i);
				} else {
					String uri = "tel:"
							+ emergencies.get(position).getTel();
					// ACTION_CALL places the call directly rather than opening the dialer, which
					// on Android needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Seeds the database with fixed rows, all with country "TH", an image URL and an empty local
	 * image path. It is called only when no sync time is stored for the current country, and the
	 * caller then reads rows filtered by that country.
	 */
	public void fixData() {
		Emergency objEmergency;

		objEmergency = new Emergency("1", "TH", "Emergency Call", "",
				"Emergency Call", "",
				"http://static.example/emergencyimages/_temp_thai_new_001.png", "", "191");
		emergencyDao.saveEmergency(objEmergency);

		objEmergency = new Emergency("2", "TH", "Tourist Police Division", "",
				"Tourist Police Division", "",
				"http://static.example/emergencyimages/_temp_thai_new_002.png", "", "1155");
		emergencyDao.saveEmergency(objEmergency);

		objEmergency = new Emergency("3", "TH", "Highway Police Division", "",
				"Highway Police Division", "",
				"http://static.example/emergencyimages/_temp_thai_new_003.png", "", "1193");
		emergencyDao.saveEmergency(objEmergency);

		objEmergency = new Emergency("4", "TH", "Emergency Medical Services",
				"", "Emergency Medical Services", "",
				"http://static.example/emergencyimages/_temp_thai_new_004.png", "", "1669");
		emergencyDao.saveEmergency(objEmergency);

		objEmergency = new Emergency("5", "TH",
				"National Disaster Warning Center", "",
				"National Disaster Warning Center", "",
				"http://static.example/emergencyimages/_temp_thai_new_005.png", "", "192");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("6", "TH", "TAT (Tourist Information)",
				"", "TAT (Tourist Information)", "",
				"http://static.example/emergencyimages/_temp_thai_new_006.png", "", "1672");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("7", "TH", "Bangkok Tourist Information",
				"", "Bangkok Tourist Information", "",
				"http://static.example/emergencyimages/_temp_thai_new_007.png", "", "+662257612");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("8", "TH", "THAI Airways International",
				"", "THAI Airways International", "",
				"http://static.example/emergencyimages/_temp_thai_new_008.png", "", "+663561111");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("9", "TH", "Suvarnabhumi Airport",
				"", "Suvarnabhumi Airport", "",
				"http://static.example/emergencyimages/_temp_thai_new_009.png", "", "+661321888");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("10", "TH", "State Railway of Thailand",
				"", "State Railway of Thailand", "",
				"http://static.example/emergencyimages/_temp_thai_new_010.png", "", "1690");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("11", "TH", "BTS (Skytrain)",
				"", "BTS (Skytrain)", "",
				"http://static.example/emergencyimages/_temp_thai_new_011.png", "", "+666176000");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("12", "TH", "MRT (Subway)",
				"", "MRT (Subway)", "",
				"http://static.example/emergencyimages/_temp_thai_new_012.png", "", "+666245200");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("12", "TH", "MRT (Subway)",
				"", "MRT (Subway)", "",
				"http://static.example/emergencyimages/_temp_thai_new_012.png", "", "+666245200");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("13", "TH", "BMTA (Bangkok Bus)",
				"", "BMTA (Bangkok Bus)", "",
				"http://static.example/emergencyimages/_temp_thai_new_013.png", "", "1348");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("14", "TH", "TCL (Intercity Bus)",
				"", "TCL (Intercity Bus)", "",
				"http://static.example/emergencyimages/_temp_thai_new_014.png", "", "1490");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("15", "TH", "Marine Department",
				"", "Marine Department", "",
				"http://static.example/emergencyimages/_temp_thai_new_015.png", "", "1190");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("16", "TH", "Thailand Post",
				"", "Thailand Post", "",
				"http://static.example/emergencyimages/_temp_thai_new_016.png", "", "1545");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("17", "TH", "Weather Information",
				"", "Weather Information", "",
				"http://static.example/emergencyimages/_temp_thai_new_017.png", "", "1182");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("18", "TH", "Current Local Time",
				"", "Current Local Time", "",
				"http://static.example/emergencyimages/_temp_thai_new_018.png", "", "181");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("19", "TH", "FM 100 (Community Radio)",
				"", "FM 100 (Community Radio)", "",
				"http://static.example/emergencyimages/_temp_thai_new_019.png", "", "1137");
		emergencyDao.saveEmergency(objEmergency);
		
		objEmergency = new Emergency("20", "TH", "FM 91 (Community Radio)",
				"", "FM 91 (Community Radio)", "",
				"http://static.example/emergencyimages/_temp_thai_new_020.png", "", "1644");
		emergencyDao.saveEmergency(objEmergency);
		
		// Name fields are given as Unicode escapes followed by a Latin suffix; they are stored as
		// written.
		objEmergency = new Emergency("21", "TH",
				"\u0e23\u0e48\u0e27\u0e21\u0e14\u0e49\u0e27\u0e22\u0e0a\u0e48\u0e27\u0e22\u0e01\u0e31\u0e19 (Community Radio)",
				"",
				"\u0e23\u0e48\u0e27\u0e21\u0e14\u0e49\u0e27\u0e22\u0e0a\u0e48\u0e27\u0e22\u0e01\u0e31\u0e19 (Community Radio)",
				"",
				"http://static.example/emergencyimages/_temp_thai_new_021.png", "", "1677");
		emergencyDao.saveEmergency(objEmergency);
		
	}

	public void syncData() {
		// Without a connection nothing is requested and the list stays as loaded from the
		// database.
		if (Utils.checkConnection(this) == true) {
			try {
				// The country is wrapped in a country element and passed as the request filter,
				// together with the last sync time.
				String filter = "<country>" + country + "</country>";
				String msg = Utils.genRequestBody("ilertu.emergencyServices-list", preferences, filter, lastUpdated);
				RequestTask task = new RequestTask();
				// This activity is registered as the task's listener, so the reply is handled by
				// onRequestCompleted.
				task.setListener(this);
				task.execute(Constants.URL_GET_EMERGENCIES, msg);
			}catch (Exception e) {
				e.printStackTrace();
				Utils.alert(this, "Error: " + e.getMessage(),
						mAlertDialog);
			}
		} else {
			Utils.alert(this, getString(R.string.no_internet_connection),
					mAlertDialog);
		}
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored: no alert is shown and the list and sync time stay as they
		// were.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			DocumentBuilder builder;
			try {

				builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(
						new StringReader(results)));

				// Any error element in the reply means failure; its content is shown by
				// Utils.alertError and nothing is saved.
				if (document.getElementsByTagName("error").getLength() <= 0) {
					// Save emergencies to local database
					NodeList nodes = document.getElementsByTagName("emergencyService");

					for (int i = 0; i < nodes.getLength(); i++) {

						Element element = (Element) nodes.item(i);
						String id = element.getAttribute("id");
						// Each child is read with item(0); if a tag is missing, item(0) returns
						// null, and the resulting exception is caught below, so later entries and
						// the new sync time are not saved.
						String name = element.getElementsByTagName("name").item(0).getTextContent();
						String desc = element.getElementsByTagName("desc").item(0).getTextContent();
						String nameDialect = element.getElementsByTagName("dialectName").item(0).getTextContent();
						String descDialect = element.getElementsByTagName("dialectDesc").item(0).getTextContent();
						String imageUrl = element.getElementsByTagName("imageUrl").item(0).getTextContent();
						String tel = element.getElementsByTagName("phone").item(0).getTextContent();

						// Cut extension file
						String extension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);

						String path = String.format(Constants.FOLDER_EMERGENCIES_IMAGES, country);
						String imageDir = Environment.getExternalStorageDirectory().getPath() + path;
						// For id "3" and an image URL ending in ".png", the extension is "png" and
						// the path is imageDir + "3.png".
						String imagePath = imageDir + id + "." + extension;

						File file = new File(imagePath);
						// Entries whose resolved image path would fall outside the image folder,
						// such as an id containing "../", are skipped and not saved.
						if (!isInsideDirectory(new File(imageDir), file)) {
							continue;
						}
						// Any existing file at this path is removed before the record is saved
						// with that path.
						file.delete();

						Emergency objEmergency = new Emergency(id, country, name, desc, nameDialect, descDialect, imageUrl, imagePath,tel);
						emergencyDao.saveEmergency(objEmergency);
					}

					// Save lastUpdated to preferences
					lastUpdated = document.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(Constants.PREF_EMERGENCIES_LATEST_SYNC_TIME + country,lastUpdated);
					editor.commit();
					
					emergencies = emergencyDao.getEmergencies("", country, false);
					render();
				}else {
					Utils.alertError(this, document, mAlertDialog);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The
	 * trailing separator keeps a sibling such as "/data/img2/x" from matching the folder
	 * "/data/img". getCanonicalPath can throw IOException, and that propagates to the caller.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	@Override
	public void onPause() {
		// The alert is closed when the activity is paused so it is not left attached to a window
		// that is going away.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The DAO is created in onCreate, and the null check covers the case where the activity is
		// destroyed before that assignment runs.
		if (emergencyDao != null)
			emergencyDao.close();

		super.onDestroy();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_emergencies;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		// The top-left button only finishes this activity, returning to whichever screen started
		// it.
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.home));
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.emergencies));
	}
}
